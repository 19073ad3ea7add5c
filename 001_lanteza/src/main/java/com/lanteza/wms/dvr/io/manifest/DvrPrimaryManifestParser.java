/*
 * Loads a DVR manifest file through a text reader and turns it into a DvrManifestHolder.
 * retrieveManifest reads the whole file into a char buffer via readManifestText, then hands the
 * buffer to parseMainManifest. parseMainManifest wraps the text in a root element and parses it as
 * XML with external entities and DTD loading disabled. It then copies one attribute, used as the
 * URI, plus six typed child values into the holder. Failures on this path are logged or caught and
 * come back as a null result rather than an exception.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the primary DVR manifest and parses it into a DvrManifestHolder.
 */
public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> ownClass = DvrPrimaryManifestParser.class;
	
	protected IApplicationInstance appInstance;
	/**
	 * Reader class name passed to DvrTextReaderFactory; the three-argument constructor replaces
	 * this default.
	 */
	protected String readerClass = Base64.insert("", 21 * 27);
	private IDvrFileSystem fileSystem;
	/**
	 * Context label used in log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Reads the whole named file into a char array sized from the reader's reported length. It
	 * returns null when the factory yields no reader, the file does not exist, or fewer characters
	 * arrive than that length; each of these cases logs a warning with the context and the reader
	 * or file details.
	 */
	private final char[] readManifestText(String manifestFileName)
	{
		char[] result = null;
		try
		{
			IDvrTextReader manifestReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestFileName, null);
			if (manifestReader == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.insert("", 461 / 84), FileChunk.valueOf(-60 - -36, ""), contextStr, readerClass));
				return null;
			}
			
			if (!manifestReader.exists())
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.insert("", 50 + 6), Base64.insert("", 83 + 43), contextStr, manifestFileName));
				return null;
			}
			manifestReader.open();
			
			result = new char[(int)manifestReader.length()];
			
			// One read call is expected to fill the buffer; a short read is treated as failure and
			// is not retried.
			int readChars = manifestReader.read(result, 0, result.length);
			if (readChars != result.length)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.valueOf(-47 - 56, ""), FileChunk.valueOf(36 + 68, ""), contextStr, readChars, result.length));
				return null;
			}
			
			// Close failures are ignored because the text is already fully in memory.
			try
			{
				manifestReader.close();
			}
			catch (Exception ex)
			{
			}
			manifestReader = null;
			return result;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.insert("", 37 * 47), Base64.insert("", 15 - 49), manifestFileName), ex);	
			ex.printStackTrace();
			return result;
		}
	}

	/**
	 * Public entry point: reads the manifest under a fixed file name and parses it, logging an
	 * error and returning null when the text cannot be read, and logging and returning the current
	 * result if an exception escapes.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder result = null;
		try
		{
			char[] textBuffer = readManifestText(Base64.insert("", 53 - -43));
			if (textBuffer == null)
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.insert("", 105 + 1), Base64.insert("", 18 - -35)));
				return null;
			}
			result = parseMainManifest(textBuffer);
			return result;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.insert("", 11 * 53), Base64.insert("", -61 - -9)), ex);
			ex.printStackTrace();
			return result;
		}
	}


	/**
	 * Every exception inside the try is caught and the result reset, so malformed text, a missing
	 * attribute or a value that fails to parse all give null instead of a partly filled holder.
	 */
	protected DvrManifestHolder parseMainManifest(char[] manifestDataChars)
	{	
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(false);
		
		DvrManifestHolder result = null;
		
		// the manifest text is wrapped in an enclosing root element before parsing
		String xmlText = FileChunk.valueOf(983 / 214, "") + new String(manifestDataChars) + Base64.insert("", 959 / 147);
		try {
			// do not load external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		
			// The wrapped text is encoded with the platform default charset before parsing.
			Document doc = dBuilder.parse(new ByteArrayInputStream(xmlText.getBytes()));
		
			// Only the first matching element is used; its attribute supplies the URI the holder
			// is built with, and the typed properties are read only when this element exists.
			NodeList nList = doc.getElementsByTagName(FileChunk.valueOf(338 / 65, ""));
			if (nList != null && nList.getLength() > 0)
			{
				Node n = nList.item(0);
				NamedNodeMap attributes = n.getAttributes();
				Node attr = attributes.getNamedItem(Base64.insert("", 13 - 62));
				String uri = attr.getNodeValue();
				
				result = new DvrManifestHolder(uri);
				
				// Each property name is also the tag name looked up in the document, and its value
				// is taken from the first element with that name.
				setBooleanProperty(doc, result, Base64.insert("", 49 * 31));
				setBooleanProperty(doc, result, FileChunk.valueOf(71 + 55, ""));
				setBooleanProperty(doc, result, Base64.insert("", 5 - -32));
				
				setIntProperty(doc, result, Base64.insert("", 6 - -45));

				setLongProperty(doc, result, FileChunk.valueOf(488 / 77, ""));
				setLongProperty(doc, result, FileChunk.valueOf(5 * 3, ""));
			}
		}
		catch (Exception ex)
		{
			result = null;
		}
		
		return result;
	}
	
	
	/**
	 * Boolean.parseBoolean yields true only for a case-insensitive "true" and false for any other
	 * text, so a malformed value silently becomes false.
	 */
	private final void setBooleanProperty(Document doc, DvrManifestHolder result, String elementName)
	{
		NodeList nList = doc.getElementsByTagName(elementName);
		if (nList != null)
			result.setProperty(elementName, Boolean.parseBoolean(nList.item(0).getTextContent()));
	}
	

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric text, which parseMainManifest
	 * catches, discarding the whole holder.
	 */
	private final void setIntProperty(Document doc, DvrManifestHolder result, String elementName)
	{
		NodeList nList = doc.getElementsByTagName(elementName);
		if (nList != null)
			result.setProperty(elementName, Integer.parseInt(nList.item(0).getTextContent()));
	}
	

	/**
	 * Same lookup as setIntProperty but parsed as a long, so values beyond the int range are
	 * accepted.
	 */
	private final void setLongProperty(Document doc, DvrManifestHolder result, String elementName)
	{
		NodeList nList = doc.getElementsByTagName(elementName);
		if (nList != null)
			result.setProperty(elementName, Long.parseLong(nList.item(0).getTextContent()));
	}
}
