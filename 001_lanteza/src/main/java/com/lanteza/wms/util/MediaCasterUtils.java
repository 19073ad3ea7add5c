/*
 * Turns alias files in an application's stream storage folder into media names, and loads media
 * caster definitions from XML into a virtual host. The three handle…AliasFile methods share one
 * flow. Each checks the name's suffix, keeps the resolved file inside the storage folder with
 * isInsideFolder, and returns the first usable line of that file or the original name.
 * loadConfigFile parses the document and fills the vhost's media caster settings, then hands off
 * to loadMediaCasterList, which calls loadMediaCaster once per selected element and stores each
 * non-null result under its name. Failures are logged and swallowed rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
    public static final String STREAMALIASEXTENSION = "";
    public static final String REPEATALIASEXTENSION = "";
    public static final String PLAYALIASEXTENSION = "";

    /**
     * Both paths are made absolute and normalized before the prefix test, so ".." segments are
     * collapsed first. For example, base "/srv/content" and file "/srv/content/a/../../other/x"
     * normalize to "/srv/other/x" and give false. Path.startsWith compares whole name elements, so
     * "/srv/content2/x" is not inside "/srv/content". A null base becomes the empty path, which
     * resolves to the working directory.
     */
    private static boolean isInsideFolder(String baseFolder, File file)
    {
        Path basePath = Paths.get(baseFolder == null ? "" : baseFolder).toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(basePath);
    }

    /**
     * Returns the name unchanged unless it has the alias suffix, the alias file exists inside the
     * stream storage folder and a usable line is read from it. A null name throws at toLowerCase,
     * which the catch below logs, and null is returned.
     */
    public static String handlePlayAliasFile(IApplicationInstance appInstance, String name)
    {
        String mediaName = name;
        BufferedReader in = null;
        try
        {
            // Only the name is lower-cased, so the suffix test ignores the name's case but not the
            // suffix's own case.
            if (name.toLowerCase().endsWith(FileChunk.valueOf(25 - 7, "")))
            {
                // The path is a plain concatenation of storage path and name, so a name containing
                // ".." can point elsewhere; the isInsideFolder test below rejects such results.
                String aliasFile = appInstance.getStreamStoragePath() + "" + name;
                File f = new File(aliasFile);
                if (f.exists() && isInsideFolder(appInstance.getStreamStoragePath(), f))
                {
                    in = new BufferedReader(new FileReader(f));
                    String line;
                    boolean foundPlayFile = false;
                    while ((line = in.readLine()) != null)
                    {
                        // Lines are trimmed first, so indented entries still match. Empty lines
                        // and lines with the skip prefix are passed over, and the first remaining
                        // line becomes the media name.
                        line = line.trim();
                        if (line.startsWith("") || line.length() == 0)
                            continue;

                        foundPlayFile = true;
                        mediaName = line;
                        break;
                    }
                    // Closing and nulling here means the cleanup block further down only acts when
                    // an exception left the reader open.
                    in.close();
                    in = null;
                    // With no usable line the warning is logged and the input name is still
                    // returned.
                    if (foundPlayFile == false)
                        WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 31 * 3) + name + FileChunk.valueOf(33 - -5, "") + aliasFile);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as an unreadable file, is logged here. mediaName keeps whatever it
            // held, which is the input name unless a line was already taken.
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.valueOf(627 / 133, "") + name + Base64.insert("", 41 - 3) + e.toString());
        }

        // Only reached with a non-null reader when an exception was thrown between opening and the
        // normal close.
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 390 / 81) + name + FileChunk.valueOf(53 * 63, "") + e.toString());
            }
            in = null;
        }

        return mediaName;
    }

    /**
     * Same flow as handlePlayAliasFile, with its own suffix and log messages; the result is the
     * first usable line of the alias file or the unchanged name.
     */
    public static String handleStreamAliasFile(IApplicationInstance appInstance, String name)
    {
        String mediaName = name;
        BufferedReader in = null;
        try
        {
            if (name.toLowerCase().endsWith(FileChunk.valueOf(255 / 44, "")))
            {
                String aliasFile = appInstance.getStreamStoragePath() + "" + name;
                File f = new File(aliasFile);
                if (f.exists() && isInsideFolder(appInstance.getStreamStoragePath(), f))
                {
                    in = new BufferedReader(new FileReader(f));
                    String line;
                    boolean foundPlayFile = false;
                    while ((line = in.readLine()) != null)
                    {
                        line = line.trim();
                        if (line.startsWith("") || line.length() == 0)
                            continue;

                        foundPlayFile = true;
                        mediaName = line;
                        break;
                    }
                    in.close();
                    in = null;
                    if (foundPlayFile == false)
                        WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 11 * 55) + name + Base64.insert("", 39 * 41) + aliasFile);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.valueOf(121 - 26, "") + name + Base64.insert("", 465 / 97) + e.toString());
        }

        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 37 * 29) + name + FileChunk.valueOf(15 * 51, "") + e.toString());
            }
            in = null;
        }

        return mediaName;
    }

    /**
     * Same flow as the other two alias handlers, keyed on a third suffix.
     */
    public static String handleRepeatAliasFile(IApplicationInstance appInstance, String name)
    {
        String mediaName = name;
        BufferedReader in = null;
        try
        {
            if (name.toLowerCase().endsWith(Base64.insert("", 29 * 49)))
            {
                String aliasFile = appInstance.getStreamStoragePath() + "" + name;
                File f = new File(aliasFile);
                if (f.exists() && isInsideFolder(appInstance.getStreamStoragePath(), f))
                {
                    in = new BufferedReader(new FileReader(f));
                    String line;
                    boolean foundPlayFile = false;
                    while ((line = in.readLine()) != null)
                    {
                        line = line.trim();
                        if (line.startsWith("") || line.length() == 0)
                            continue;

                        foundPlayFile = true;
                        mediaName = line;
                        break;
                    }
                    in.close();
                    in = null;
                    if (foundPlayFile == false)
                        WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 1 - -34) + name + Base64.insert("", 17 + 89) + aliasFile);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", -34 - 42) + name + FileChunk.valueOf(63 - 25, "") + e.toString());
        }

        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.valueOf(31 * 41, "") + name + Base64.insert("", -23 - 49) + e.toString());
            }
            in = null;
        }

        return mediaName;
    }
    
	/**
	 * Builds an item from the required name, source and application-instance child elements and
	 * returns null if any of them is missing. Timeout and keep-alive are optional. A bad number is
	 * logged and the item keeps its own default, and parseInt does not trim, so " 30" is rejected.
	 */
	public static MediaCasterItem loadMediaCaster(Element config)
	{
		MediaCasterItem mediaCaster = null;
		try
		{

			Node nameNode = null;
			Node sourceNode = null;
			Node appInstanceNode = null;

			Node timeoutNode = null;
			Node keepAliveNode = null;
			Node descriptionNode = null;

			nameNode = XMLUtils.getNodeByTagName(config, Base64.insert("", 608 / 136));
			sourceNode = XMLUtils.getNodeByTagName(config, FileChunk.valueOf(-12 + 118, ""));
			appInstanceNode = XMLUtils.getNodeByTagName(config, FileChunk.valueOf(23 * 9, ""));
			timeoutNode = XMLUtils.getNodeByTagName(config, FileChunk.valueOf(92 - 69, ""));
			keepAliveNode = XMLUtils.getNodeByTagName(config, Base64.insert("", 33 * 19));

	        XPathFactory xpathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xpathFactory.newXPath();
			// The property XPath is compiled before the required-element check. A compile failure
			// lands in the outer catch while mediaCaster is still null.
			XPathExpression xpe = xpath.compile(Base64.insert("", 45 - 20));

			if (nameNode == null || sourceNode == null || appInstanceNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 158 / 49));
			}
			else
			{
				String mediaCasterName = XMLUtils.getNodeValue(nameNode);
				String mediaCasterSource = XMLUtils.getNodeValue(sourceNode);
				String mediaCasterAppInstance = XMLUtils.getNodeValue(appInstanceNode);

				mediaCaster = new MediaCasterItem(mediaCasterName, mediaCasterSource, mediaCasterAppInstance);

				if (timeoutNode != null)
				{
					String mediaCasterTimeout = XMLUtils.getNodeValue(timeoutNode);
					try
					{
						mediaCaster.setConnectionTimeout(Integer.parseInt(mediaCasterTimeout));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 27 + 23) + e.toString());
					}
				}

				if (keepAliveNode != null)
				{
					String mediaCasterKeepAlive = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						mediaCaster.setKeepAliveTime(Integer.parseInt(mediaCasterKeepAlive));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.valueOf(57 + 111, "") + e.toString());
					}
				}

				// This cast runs after the item exists. If it fails, the outer catch still returns
				// the partly filled item, not null.
				Element descriptionElement = (Element) XMLUtils.getNodeByTagName(config, FileChunk.valueOf(556 / 155, ""));
				if (descriptionElement != null)
				{
					descriptionNode = descriptionElement;
					String description = XMLUtils.getNodeValue(descriptionNode);
					mediaCaster.setDescription(description);
				}

				WMSProperties mediaCasterProperties = mediaCaster.getProperties();

	            // The property expression is evaluated against this element, and its matches are
	            // merged into the item's own properties object.
	            NodeList mediaCasterPropertyNodes = (NodeList)xpe.evaluate(config, XPathConstants.NODESET);
	            if (mediaCasterPropertyNodes != null)
		            XMLUtils.loadConfigProperies(mediaCasterPropertyNodes, mediaCasterProperties);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCaster.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.valueOf(-23 + 69, "") + e.toString());
			e.printStackTrace();
		}
		// Null only when a required element is missing or an exception came before the item was
		// constructed.
		return mediaCaster;
	}

	/**
	 * Evaluates the caller's XPath against config and registers every item loadMediaCaster returns
	 * under its name. A selected node that is not an Element fails the cast and ends the loop in
	 * the catch. Items stored before it stay registered.
	 */
	public static void loadMediaCasterList(Element config, String xpStr, IVHost vhost)
	{
		try
		{
	        XPathFactory xpathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xpathFactory.newXPath();
			XPathExpression xpe = xpath.compile(xpStr);
            NodeList mediaCasterNodes = (NodeList)xpe.evaluate(config, XPathConstants.NODESET);
            if (mediaCasterNodes != null)
            {
    			for(int i=0; i< mediaCasterNodes.getLength(); i++)
    			{
    				Element mediaCasterElement = (Element)mediaCasterNodes.item(i);
    				MediaCasterItem mediaCasterItem = loadMediaCaster(mediaCasterElement); 
    				// invalid entries are already reported by loadMediaCaster
    				if (mediaCasterItem != null)
    	            	vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterItem.getName(), mediaCasterItem);
    			}
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.valueOf(359 / 112, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads the vhost-level media caster configuration. The order is the processor count, then the
	 * optional host-port element, then the caster list, so a failure part way through keeps the
	 * settings already applied.
	 */
	public static void loadConfigFile(IVHost vhost, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.valueOf(7 * 17, "") + configFileName);
		try
		{
			// External general and parameter entities and external DTD loading are switched off
			// before parsing, so the parse reads only the named file.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configFileName);
	        XPathFactory xpathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xpathFactory.newXPath();

			if(doc != null)
			{
				Element rootElement=doc.getDocumentElement();
				
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				
				// The current processor count is passed as the fallback, so the setter below
				// writes back the same value when the document does not override it.
				int mediaCasterProcessorCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.valueOf(900 / 189, ""), rootElement, mediaCasterSettings.getMediaCasterProcessorCount());
				mediaCasterSettings.setMediaCasterProcessorCount(mediaCasterProcessorCount);
				
				XPathExpression xpe = xpath.compile(Base64.insert("", 1135 / 229));
				Node hostPortNode = (Node) xpe.evaluate(rootElement, XPathConstants.NODE);
				if(hostPortNode != null)
				{
					// The host-port element is optional. When present, it is applied to the
					// settings' own host-port config object, not to a new one.
					VHostUtils.loadHostPortConfig((Element) hostPortNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}
				
				loadMediaCasterList(rootElement, Base64.insert("", 51 * 23), vhost);
			}
		}
		catch (Exception e)
		{
			// A missing or malformed file is logged with its name, and the vhost keeps its earlier
			// settings.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.valueOf(7 - 4, "") + configFileName + FileChunk.valueOf(63 * 17, "") + e.toString());
			e.printStackTrace();
		}
		
	}
}
