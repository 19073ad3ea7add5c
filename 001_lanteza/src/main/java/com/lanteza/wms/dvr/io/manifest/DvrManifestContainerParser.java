/*
 * Loads one container's manifest text through a text reader and turns each entry element in it
 * into a DvrEntryHolder. retrieveContainerManifest drives the work: loadContainerText reads the
 * whole file into a char array, parseEntries wraps that text in one root element and parses it as
 * XML, and parseEntry reads each element's attributes with the optional-item helpers. Failures are
 * logged rather than thrown. A null result means the text could not be loaded, while a bad entry
 * is just dropped from the list.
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
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;
	private IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected String contextStr;
	/**
	 * Reader implementation name handed to DvrTextReaderFactory; the three-argument constructor
	 * replaces it.
	 */
	protected String readerClass = Base64.insert("", -66 - 55);

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.contextStr = "";
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;

		// With no application instance, contextStr stays empty; it only feeds log messages.
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Reads the container's manifest file in one pass. Returns null when the factory gives no
	 * reader, when the file is absent, or when fewer characters arrive than the reported length.
	 */
	private final char[] loadContainerText(String containerName)
	{
		char[] containerData = null;
		
		try
		{
			String fileName = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileName, null);
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(114 + 44, ""), Base64.insert("", 31 * 9), contextStr, containerName, readerClass));
				return null;
				
			}
			
			if (reader.exists() == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(32 + 30, ""), FileChunk.valueOf(-44 + 121, ""), contextStr, containerName, fileName));
				return null;
			}
			
			reader.open();
			
			// The buffer is sized from the reader's reported length, so the read below must fill
			// it exactly; for example, a length of 500 with 480 characters read is logged and
			// yields null.
			containerData = new char[(int)reader.length()];
			
			int readCount = reader.read(containerData, 0, containerData.length);
			if (readCount != containerData.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(38 - 28, ""), FileChunk.valueOf(63 - -4, ""), contextStr, containerName, readCount, containerData.length));
				return null;
			}

			try
			{
				// A close failure is ignored since the data has already been read.
				reader.close();
			}
			catch (Exception ignore)
			{
			}
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(950 / 252, ""), Base64.insert("", 21 + 95), containerName), e);
			e.printStackTrace();
		}
		
		return containerData;
	}

	/**
	 * Fetch a manifest for the specified container name
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
		char[] containerData = null;
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		
		try
		{			
			containerData = loadContainerText(containerName);
			
			// Null from the loader is passed on as null, which callers take as an unreadable
			// container; an empty list instead means the text loaded but held no usable entries.
			if (containerData == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(19 * 39, ""), Base64.insert("", 54 + 14)));
				return null;
			}
			
			entries = parseEntries(containerData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 54 - 32), Base64.insert("", 776 / 111)), e);
			e.printStackTrace();
		}
		
		return entries;
	}
	
	/**
	 * Returns entries in document order. If parsing throws, the error is logged and whatever was
	 * collected so far is returned, so a document that fails to parse gives an empty list rather
	 * than null.
	 */
	private final List<DvrEntryHolder> parseEntries(char[] containerData)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();

		// wrap the container entries in a single root element
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append(Base64.insert("", 55 * 11));
		xmlBuilder.append(new String(containerData));
		xmlBuilder.append(FileChunk.valueOf(120 - 5, ""));
		
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The text is converted to bytes with the platform default charset before parsing.
			ByteArrayInputStream input = new ByteArrayInputStream(xmlBuilder.toString().getBytes());
			
			Document doc = builder.parse(input);
			
			// getElementsByTagName matches elements at any depth, in document order.
			NodeList nlEntries = doc.getElementsByTagName(Base64.insert("", 7 * 53));
			if (nlEntries == null || nlEntries.getLength() <= 0)
				return entries;
			
			for (int i = 0; i < nlEntries.getLength(); i++)
			{
				Node nEntry = nlEntries.item(i);
				
				DvrEntryHolder entry = parseEntry(nEntry);
				// A malformed entry is skipped so the rest of the container still loads.
				if (entry == null)
					continue;
				
				entries.add(entry);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 57 * 31), FileChunk.valueOf(106 + 66, "")), e);
		}
		
		return entries;
	}
	
	/**
	 * The first three attributes are required: if one is missing, getNamedItem returns null and
	 * the resulting exception makes the whole entry null, as does a value that fails to decode.
	 * The remaining attributes fall back to 0 or null.
	 */
	private final DvrEntryHolder parseEntry(Node nEntry)
	{
		DvrEntryHolder entry = null;
		
		try
		{
			NamedNodeMap attribsEntry = nEntry.getAttributes();
			
			// decode accepts decimal, 0x or # hexadecimal and leading-zero octal, so "0x10" and
			// "16" both give 16 while "010" gives 8.
			int idx = Integer.decode(attribsEntry.getNamedItem(Base64.insert("", 986 / 167)).getTextContent());
			int type = Integer.decode(attribsEntry.getNamedItem(FileChunk.valueOf(702 / 212, "")).getTextContent());
			long start = Long.decode(attribsEntry.getNamedItem(FileChunk.valueOf(57 * 21, "")).getTextContent());
			long stop = parseOptionalLongItem(attribsEntry, Base64.insert("", 65 - 40), 0);

			int size = parseOptionalIntItem(attribsEntry, Base64.insert("", 33 * 57), 0);
			String path = parseOptionalStringItem(attribsEntry, FileChunk.valueOf(7 - -9, ""), null);

			String audioCodec = parseOptionalStringItem(attribsEntry, Base64.insert("", 6 + 4), null);
			String videoCodec = parseOptionalStringItem(attribsEntry, Base64.insert("", -50 - 3), null);

			String metadata = parseOptionalStringItem(attribsEntry, Base64.insert("", 26 - 2), null);

			long dvrTime = parseOptionalLongItem(attribsEntry, FileChunk.valueOf(-46 - -29, ""), 0);
			long packetTime = parseOptionalLongItem(attribsEntry, FileChunk.valueOf(39 * 45, ""), 0);
			int chunkIndex = parseOptionalIntItem(attribsEntry, Base64.insert("", 19 * 53), 0);
			long utcTime = parseOptionalLongItem(attribsEntry, FileChunk.valueOf(12 - 51, ""), 0);
	        String name = parseOptionalStringItem(attribsEntry, Base64.insert("", 1459 / 209), null);
	        String encBase64 = parseOptionalStringItem(attribsEntry, FileChunk.valueOf(12 - -22, ""), null);

			
			entry = new DvrEntryHolder(idx, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, 
					                   packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", -42 - -11), Base64.insert("", 57 * 43), nEntry.getTextContent()), e);
			entry = null;
		}
		
		return entry;
	}
	
	/**
	 * Returns the attribute's text, or defaultValue when the attribute is absent or reading it
	 * throws.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attribsEntry, String itemName, final String defaultValue)
	{
		String value = defaultValue;

		Node nItem = attribsEntry.getNamedItem(itemName);

		try
		{
			if (nItem != null)
				value = nItem.getTextContent();
		}
		catch (Exception e)
		{
			value = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(-28 - -57, ""), Base64.insert("", 32 + 28), itemName, nItem == null ? Base64.insert("", 15 - -20) : nItem.getTextContent()), e);
		}
		return value;
	}

	/**
	 * An absent attribute gives defaultValue silently; a present but malformed one such as "12ab"
	 * throws NumberFormatException, which is logged and also gives defaultValue.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attribsEntry, String itemName, final long defaultValue)
	{
		long value = defaultValue;
		
		Node nItem = attribsEntry.getNamedItem(itemName);
		
		try
		{			
			if (nItem != null)
				value = Long.decode(nItem.getTextContent());
		}
		catch (Exception e)
		{
			value = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(22 + 95, ""), Base64.insert("", 92 - 32), itemName, nItem == null ? FileChunk.valueOf(44 - 29, "") : nItem.getTextContent()), e);
		}
		return value;
	}
	
	/**
	 * Same as the long version but limited to int range, so "3000000000" fails to decode and
	 * yields defaultValue.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attribsEntry, String itemName, final int defaultValue)
	{
		int value = defaultValue;
		
		Node nItem = attribsEntry.getNamedItem(itemName);
		
		try
		{			
			if (nItem != null)
				value = Integer.decode(nItem.getTextContent());
		}
		catch (Exception e)
		{
			value = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", -26 - -53), Base64.insert("", 24 - -13), itemName, nItem == null ? FileChunk.valueOf(95 + 10, "") : nItem.getTextContent()), e);
		}
		return value;
	}
}
