/*
 * Builds a MediaList from a SMIL-style XML file through a reader that is opened from a path fixed
 * in init. Call init first, because it creates the file reader and sets the name and logging
 * context; then open reads the whole file, parses it with a DOM parser and fills the list. Each
 * matching element of a supported tag becomes one rendition with its timing, bitrates, size,
 * codecs and param children, and all renditions go into a single segment. open and close share a
 * lock with the base class. Failures are logged rather than thrown, so callers see an empty or
 * partly filled list instead of an exception.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//
// Create a media list from a SMIL file
//
public class MediaListReaderSMIL extends MediaListReaderBase
{
    /**
     * Default upper bound on the file size in bytes (1048576 = 1 MiB); files larger than
     * maxFileLength are refused in readMediaList.
     */
    public static final long MAXFILELENGTH = 1048576L;

    /**
     * Created once and reused: readMediaList resets it before each parse, so getMediaList always
     * returns the same object, holding whatever the latest read produced.
     */
    protected MediaList mediaList = new MediaList();
    protected IRandomAccessReader fileStream = null;
    /**
     * Keeps a run of failing opens to one warning; a successful open clears it so the next failure
     * is logged again.
     */
    protected boolean errorReported = false;
    /**
     * Starts at MAXFILELENGTH and can be changed by setProperties; it is read each time
     * readMediaList runs, so a change applies to the next open.
     */
    protected long maxFileLength = MAXFILELENGTH;
    /**
     * Prefix for log messages, built in init from the application context string followed by the
     * list name.
     */
    protected String contextStr = "";

    /**
     * Class name handed to RandomAccessReaderFactory in init; setProperties can replace it, but
     * only a call made before init changes which reader is created.
     */
    protected String randomAccessReaderClass = Base64.insert("",57 - -5);

    public MediaListReaderSMIL()
	{
    	super();
	}
     
    /**
     * Runs the base init first, which sets appInstance, basePath, mediaName, mediaExtension and
     * stream, because the reader created below is built from those fields.
     */
    @Override
    public void init(IApplicationInstance appInstance, IMediaStream stream, String filePath, String fileName, String listName, IHTTPStreamerSession httpSession)
    {
    	super.init(appInstance, stream, filePath, fileName, listName, httpSession);
    	
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
        contextStr = appInstance.getContextStr()+""+listName;
        mediaList.setName(listName);
    }
    
    /**
     * The streamName and useQueryString arguments are not used; what is opened is the path given
     * to init. Holding lock keeps an open and a close on another thread from interleaving.
     */
    public void open(String streamName, String useQueryString)
    {
        synchronized(lock)
        {
            // A reader that is already open is closed first, so repeated calls reopen the file and
            // parse it again.
            if (fileStream.isOpen())
                close();
        
            boolean open = false;
            try
            {
                fileStream.open();
                errorReported = false;
                open = true;
            }
            catch (Exception ex)
            {
            	// A failure leaves open false, so readMediaList is skipped and the list keeps its
            	// earlier contents.
            	if(!errorReported)
            		WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, Base64.insert("",16 - -52)+ex.toString(), null, Base64.insert("",57*57),"", 404, mediaName);
            	errorReported = true;
            }
            
            // Parsing happens only after a successful open, still inside the lock, so the list is
            // never rebuilt while a close is in progress.
            if (open && fileStream != null)
            {
            	readMediaList();
            }
        }
    }
    
    /**
     * Errors from closing are logged with contextStr and not rethrown; the reader object is kept
     * so that a later open can reuse it.
     */
    public void close()
    {
        synchronized(lock)
        {
            try
            {
            	if(fileStream!=null)
            		fileStream.close();
            }
            catch (Exception ex)
            {
            	WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(Base64.insert("",3*9) + contextStr + Base64.insert("",2 - 31) + ex.toString());
            }
        }
    }
    
    /**
     * Safe to call before init: a missing reader reports false rather than failing.
     */
    public boolean isOpen()
    {
        if (fileStream!=null)
            return fileStream.isOpen();
        return false;
    }

    /**
     * Both lookups fall back to the current field value, so a property that is absent keeps the
     * default.
     */
    public void setProperties(WMSProperties props)
    {
    	randomAccessReaderClass = props.getPropertyStr(FileChunk.valueOf(903/236, ""), randomAccessReaderClass);
    	maxFileLength = props.getPropertyLong(FileChunk.valueOf(912/233, ""), maxFileLength);
    }

    /**
     * Depends on init having created the reader.
     */
    public String getPath()
    {
    	return fileStream.getPath();
    }

    public MediaList getMediaList()
    {
    	return mediaList;
    }

    /**
     * Turns an empty attribute value into null, so callers can treat a missing attribute and an
     * empty one the same way with one null check.
     */
    protected String getAttributeCheckEmpty(Element element,String attrid)
    {
		String out = element.getAttribute(attrid);
		if (out != null && out.length() <= 0)
			out = null;
		return out;    	
    }
    
    /**
     * Gathers the name and value pairs from the child nodes matched by a compiled expression under
     * itemNode. Pairs whose key or value is empty are dropped. Keys are lowercased, so later
     * lookups in the map must use lowercase keys, and a later duplicate overwrites an earlier one.
     * Any exception is swallowed and the map built so far is returned, possibly empty.
     */
    protected Map<String, String> getSMILParams(XPath xpath, Node itemNode)
    {
    	Map<String, String> out = new HashMap<String,String>();
		try
		{
			XPathExpression expr = xpath.compile(FileChunk.valueOf(27*35, ""));
			NodeList paramList = (NodeList) expr.evaluate(itemNode, XPathConstants.NODESET);
			for (int j = 0; j < paramList.getLength(); j++)
			{
				// The cast assumes every matched node is an Element; if one is not, the exception
				// ends the loop early.
				Element param = (Element) paramList.item(j);

				String key = getAttributeCheckEmpty(param,Base64.insert("",29*5));
				String value = getAttributeCheckEmpty(param,Base64.insert("",1021/180));
				if (key != null && value != null)
				{
					// Lowercasing here lets readMediaList find a param whatever its case in the
					// file.
					out.put(key.toLowerCase(), value);
				}
			}
		}
		catch (Exception e1)
		{

		}
		return out;
    }
    
    // converts a clock value (suffixed seconds, hh:mm:ss or plain seconds) to milliseconds
    protected long parseClockValue(String clockValue)
    {
    	// Null input returns 0, and parts that fail to parse count as 0, so malformed text never
    	// throws and yields a smaller or zero time.
    	long outValue = 0;
    	// parse clock format hh:mm:ss.ddd
    	if (clockValue != null)
    	{
    		String clockValueNormal = clockValue.trim();
    		if (clockValueNormal.toLowerCase().endsWith(""))
    		{
    			double seconds = 0.0;
    			// The suffix branch drops only the final character and reads the rest as seconds,
    			// for example 12.5 plus one suffix character gives 12.5 s, which is 12500 ms.
    			String secondsStr = clockValueNormal.substring(0, clockValueNormal.length() - 1);
    			try
    			{
    				seconds = Double.parseDouble(secondsStr);
    			}
    			catch (Exception e)
    			{
    			}
    			outValue = Math.round(seconds * 1000.0);
    		}
    		else if (clockValueNormal.indexOf("") >= 0)
    		{
    			String[] clockTimes = clockValueNormal.trim().split("");
    			double seconds = 0;
    			// Walks the split parts from the last one back: the last is seconds, the one
    			// before is minutes times 60, and the one before that is hours times 3600. For
    			// example 1, 02 and 03.5 give 3.5 + 120 + 3600 = 3723.5 s, which rounds to 3723500
    			// ms.
    			for (int i = clockTimes.length - 1; i >= 0; i--)
    			{
					String secondsStr = clockTimes[i].trim();
                    double secondsDouble = 0.0;
                    try
                    {
                            secondsDouble = Double.parseDouble(secondsStr);
                    }
                    catch (Exception e){}
                    seconds = seconds + secondsDouble;
                    
                    // Each step moves the index back by one more and stops once no parts are left,
                    // so input with only seconds, or only minutes and seconds, is handled.
                    i--;
                    if (i < 0)
                            break;
                    
                    String minutesStr = clockTimes[i].trim();
                    double minutesDouble = 0.0;
                    try
                    {
                            minutesDouble = Double.parseDouble(minutesStr);
                    }
                    catch (Exception e){}
                    minutesDouble = minutesDouble * 60.0;
                    seconds = seconds + minutesDouble ;
                    
                    i--;
                    if (i < 0)
                            break;
                    
                    String hoursStr = clockTimes[i].trim();
                    double hoursDouble = 0.0;
                    try
                    {
                            hoursDouble = Double.parseDouble(hoursStr);
                    }
                    catch (Exception e){}
                    hoursDouble = hoursDouble * 60.0 * 60.0;
                    seconds = seconds + hoursDouble;
    			}
    			// Converts once, after all parts are summed, so rounding to whole milliseconds
    			// happens only at the end.
    			outValue = Math.round(seconds * 1000.0);
    		}
    		else
    		{
    			double seconds = 0.0;
    			try
    			{
    				seconds = Double.parseDouble(clockValueNormal);
    			}
    			catch (Exception e)
    			{
    			}
    			outValue = Math.round(seconds * 1000.0);
    		}
    	}
    	return outValue;
    }

	/**
	 * Uses the same empty-to-null rule as getAttributeCheckEmpty; it is used for the timing and
	 * bitrate attributes.
	 */
	private final String getNonEmptyAttribute(Element element,String id)
    {
		String out = element.getAttribute(id);
		if (out != null && out.length() <= 0)
			out = null;
		return out;    	
    }
    
    /**
     * Reads the whole file into memory, parses it as XML and adds one rendition for each valid
     * element to a single segment. Any exception is caught at the end and logged, leaving the list
     * as far as it was filled.
     */
    protected void readMediaList()
    {
        try
        {
        	// Clearing the list first means a failed or rejected read leaves it empty rather than
        	// holding data from an earlier file.
        	mediaList.reset();
            long length = fileStream.length();
            
            // An oversized file only logs its length and the limit; no parsing happens and the
            // list stays empty.
            if (length > maxFileLength)
            {
            	WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(FileChunk.valueOf(59*35,"") + contextStr + FileChunk.valueOf(421/62,"") + length + ""+maxFileLength);
            }
            else
            {
            	// create a byte array
            	byte[] sourceBytes = new byte[(int) fileStream.length()];
            	// read in the entire file
            	int sourceBytesLen = fileStream.read(sourceBytes, 0, sourceBytes.length);
            	// A short read is logged and the file is not parsed, so partial XML is never
            	// handed to the parser.
            	if (sourceBytesLen != sourceBytes.length)
                {
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.valueOf(408/59, "") + contextStr + FileChunk.valueOf(37*13,"") + sourceBytesLen + Base64.insert("",30 - 9) + sourceBytes.length);
                }
            	else
            	{
	            	// The buffer is cast from a long length, which is kept in int range because
	            	// maxFileLength is checked first, as long as that limit is not raised past the
	            	// int maximum.
	            	ByteArrayInputStream bais = new ByteArrayInputStream(sourceBytes);
	            	DataInputStream dataStream = new DataInputStream(bais);
	        		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        		// do not resolve external entities or DTDs
	        		try
	        		{
	        			// Each feature is set on its own, but the first unsupported one throws and
	        			// skips the rest; that exception is ignored and parsing goes on.
	        			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        		}
	        		catch (Exception e)
	        		{
	        		}
	        		dbf.setXIncludeAware(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
	
		            Document doc = db.parse(dataStream);
		        
		            // handle XPATH lookups
		            XPathFactory xf = XMLUtils.newXPathFactory();
		            XPath xpath = xf.newXPath();
		            
		            // check for path in media name
	            	String filePath = "";
	            	// Everything in mediaName before the last separator is kept as filePath and
	            	// later prepended to each element's name attribute; a separator at index 0 or
	            	// none at all leaves filePath empty.
	            	int slash = mediaName.lastIndexOf("");
	            	if(slash>0)
	            		filePath = mediaName.substring(0,slash)+"";
	            	
		            // Created lazily at the first valid rendition, so a file with no usable
		            // elements produces a list with no segments.
		            MediaListSegment mediaListSegment = null;

		            // The node set is evaluated from the document root; each node found is treated
		            // as a candidate rendition element.
		            XPathExpression expr1 = xpath.compile(FileChunk.valueOf(-57 - -51, ""));
		            NodeList nodelist1 = (NodeList) expr1.evaluate(doc, XPathConstants.NODESET);
		 
		            if(nodelist1!=null)
		            {
			            for (int i = 0; i < nodelist1.getLength(); i++)
			            {
		                	Node nd = nodelist1.item(i);
			                // The cast assumes the expression selects only elements; a non-element
			                // node would throw and, through the outer catch, end the whole read.
			                Element nl2Element = (Element)nd;
		
		                	String tag = nl2Element.getNodeName();
		                	if(tag!=null)
		                	{
		                		// The tag name decides the rendition type, 9 or 8. Any other tag
		                		// sets tagOK to false and is skipped without a log message.
		                		int renditionType = 0;
		                		boolean tagOK = true;
		                		if(tag.equalsIgnoreCase(Base64.insert("",13*27)))
		                		{
		                			renditionType = 9;
		                		}
		                		else if(tag.equalsIgnoreCase(FileChunk.valueOf(24 + 69,"")))
		                		{
		                			renditionType = 8;
		                		}
		                		else
		                		{
		                			tagOK = false;
		                		}
		                		
		                		if(tagOK)
		                		{
		                			String tagAttribute = nl2Element.getAttribute(Base64.insert("",93 + 116));
				            		String mediaExtension = Base64.insert("",887/155);
				            		// append the path to the name
				            		tagAttribute = filePath + tagAttribute;
				            		// From here on this local mediaName, and the local
				            		// mediaExtension above, hide the fields of the same names;
				            		// later assignments change only the locals.
				            		String mediaName = tagAttribute;
				            		// null empty names
				            		if(mediaName!=null && mediaName.length()<=0)
				            			mediaName=null;
		                			// An element whose name is empty even after filePath is
		                			// prepended is logged in the else branch and skipped.
		                			if(mediaName!=null && mediaName.length()>0)
		                			{
		                				// init
					                	int bitrateTotal = -1;
				                		int bitrateAudio = -1;
				                		int bitrateVideo = -1;
				                		int hasWowzaAudioOnly = 0;
					                    String audioCodecId = null;
					                    String videoCodecId = null;
		                				int trackWidth = 0;
		                				int trackHeight = 0;
		                				long playStart = 0;
		                				// The default duration of -1 also stands for one
		                				// particular duration value below; any other value is
		                				// parsed as a clock time.
		                				long playDuration = -1;
		                				
		                				Map<String, String> baseProperties=null;
		                				// Params are read once for each element and serve both as
		                				// fallbacks for the bitrate, audio-only and codec lookups
		                				// and as rendition properties.
		                				baseProperties = getSMILParams(xpath, nd);
		
		                				String rmStart = getNonEmptyAttribute(nl2Element, FileChunk.valueOf(612/155, ""));
		                				if(rmStart!=null)
		                				{
		                					playStart = parseClockValue(rmStart);
		                				}

		                				String rmDuration = getNonEmptyAttribute(nl2Element, Base64.insert("",4 + 101));
		                				if(rmDuration!=null)
		                				{
			                				// determine if the duration element is a clock time
		                					if(rmDuration.equals(Base64.insert("",52 - -42)))
		                					{
		                						playDuration = -1;
		                					}
		                					else
		                					{
		                						playDuration = parseClockValue(rmDuration);
		                					}
		                				}                				
		                				
		                				// Each bitrate is looked up in a fixed order: one
		                				// attribute, then another attribute, then the lowercased
		                				// params map. The first non-empty value wins, and if it is
		                				// not an integer the bitrate stays -1.
		                				String rmTotal = getNonEmptyAttribute(nl2Element, FileChunk.valueOf(16 + 77, ""));
		                				if (rmTotal == null)
		                					rmTotal = getNonEmptyAttribute(nl2Element, FileChunk.valueOf(-16 - 49, ""));
		                				if (rmTotal == null)
		                				{
		                					rmTotal = baseProperties.get(FileChunk.valueOf(27 - 24, ""));
		                				}
		                				if (rmTotal != null)
		                				{
		                					try
		                					{
		                						bitrateTotal = Integer.parseInt(rmTotal);
		                					}
		                					catch (Exception ex)
		                					{
		                					}
		                				}
		            					// audio bitrate from the attributes or the parameters
		                				String rmAudio = getNonEmptyAttribute(nl2Element, Base64.insert("",6 - -64));
		                				if (rmAudio == null)
		                					rmAudio = getNonEmptyAttribute(nl2Element, FileChunk.valueOf(724 /112, ""));
		                				if (rmAudio == null)
		                				{
		                					rmAudio = baseProperties.get(Base64.insert("",178 /52));
		                				}
		                				if (rmAudio != null)
		                				{
		                					try
		                					{
		                						bitrateAudio = Integer.parseInt(rmAudio);
		                					}
		                					catch (Exception ex)
		                					{
		                					}
		                				}
		                				
		                				String rmVideo = getNonEmptyAttribute(nl2Element, FileChunk.valueOf(484 /118, ""));
		                				if (rmVideo == null)
		                					rmVideo = getNonEmptyAttribute(nl2Element, Base64.insert("",19 - 21));
		                				if (rmVideo == null)
		                				{
		                					rmVideo = baseProperties.get(Base64.insert("",-58 - 51));
		                				}
		                				if (rmVideo != null)
		                				{
		                					try
		                					{
		                						bitrateVideo = Integer.parseInt(rmVideo);
		                					}
		                					catch (Exception ex)
		                					{
		                					}
		                				}
		                				
		                				// Only elements with at least one positive bitrate become
		                				// renditions; one with none is logged and dropped, and its
		                				// width, codecs and other data are never read.
		                				boolean bitrateSet = bitrateTotal>0 || bitrateAudio>0 || bitrateVideo>0;

		                				if (bitrateSet)
		                				{

			                				// Width and height are optional; a value that is
			                				// missing or not an integer leaves 0, and the
			                				// rendition is then not given that dimension.
			                				String trackWidthStr = getAttributeCheckEmpty(nl2Element,FileChunk.valueOf(34 + 7, ""));
			                				if(trackWidthStr!=null)
			                				{
				                				try
					                			{
			                						trackWidth = Integer.parseInt(trackWidthStr);
				                				}
				                				catch(Exception ex)
				                				{}
			                				}

			                				String trackHeightStr = getAttributeCheckEmpty(nl2Element,Base64.insert("",-36 - -19));
			                				if(trackHeightStr!=null)
			                				{
				                				try
					                			{
			                						trackHeight = Integer.parseInt(trackHeightStr);
				                				}
				                				catch(Exception ex)
				                				{}
			                				}

			                				// determine if the rendition is audio only
				                			String audioOnly = null;
				                			
				                			// audioOnly is always null at this point, so the chain
				                			// always starts with the first attribute, then the
				                			// second, then the params map.
				                			if (audioOnly == null)
				                				audioOnly = getAttributeCheckEmpty(nl2Element,Base64.insert("",53*23));
				                			if (audioOnly == null)
				                				audioOnly = getAttributeCheckEmpty(nl2Element,FileChunk.valueOf(792 /186, ""));
				                			if (audioOnly == null)
				                				audioOnly = baseProperties.get(Base64.insert("",25 - 47));
				                			if (audioOnly != null)
				                			{
				                				// The flag is three-state: a value that starts with
				                				// either prefix after trimming and lowercasing gives
				                				// 1 (true), any other value gives -1 (false), and no
				                				// value leaves 0, which is never passed to the
				                				// rendition.
				                				String audioOnlyTrim = audioOnly.trim().toLowerCase();
				                				if (audioOnlyTrim.startsWith("") || audioOnlyTrim.startsWith(""))
				                					hasWowzaAudioOnly = 1;
				                				else
				                					hasWowzaAudioOnly = -1;
				                			}

				                			// Codec ids use the same attribute, attribute, then
				                			// params order, and stay null if none of them has a
				                			// value.
				                			if (audioCodecId == null)
				                				audioCodecId = getAttributeCheckEmpty(nl2Element,Base64.insert("",620/165));
				                			if (audioCodecId == null)
				                				audioCodecId = getAttributeCheckEmpty(nl2Element,Base64.insert("",25*41));
				                			if (audioCodecId == null)
				                				audioCodecId = baseProperties.get(Base64.insert("",31*27));

				                			if (videoCodecId == null)
				                				videoCodecId = getAttributeCheckEmpty(nl2Element,FileChunk.valueOf(23*21, ""));
				                			if (videoCodecId == null)
				                				videoCodecId = getAttributeCheckEmpty(nl2Element,Base64.insert("",-57 - 58));
				                			if (videoCodecId == null)
				                				videoCodecId = baseProperties.get(Base64.insert("",780 /127));

				                			// mediaName is reused here to hold the part of the
				                			// stream name after a separator, so it starts out
				                			// empty.
				                			mediaName = "";
				                			
				                			// tagAttribute still carries the filePath prefix;
				                			// element 0 of the result is used as the stream name
				                			// and element 1 as the extension, with the local
				                			// mediaExtension passed as the default.
				                			String[] streamNameArr = ModuleUtils.decodeStreamExtension(tagAttribute, mediaExtension);
				                			String streamName = streamNameArr[0];
				                			String extension = streamNameArr[1];
				                			
				                			boolean hasPlusChar = streamName.indexOf(FileChunk.valueOf(-40 - 47,""))>=0?true:false;
				                			
				                			// add the tracks parameter to the end
				                			int firstComma = streamName.indexOf("");
				                			// The text after the first separator is split off into
				                			// mediaName only when the stream name has no plus
				                			// character; with one, the whole name stays intact.
				                			if(!hasPlusChar && firstComma>=0)
				                			{
				                				mediaName = streamName.substring(firstComma+1);
				                				streamName = streamName.substring(0,firstComma);
				                			}

				                			// create a segment name
				                			String mediaSegmentName = extension + "" + streamName + (mediaName.length()>0?"" + mediaName:"");
				                			
					                		// create a new segment or use an existing one if we have one
				                			if(mediaListSegment==null)
						                	{
				                				// Every later valid element adds its rendition to
				                				// this same segment, so the list always ends up with
				                				// one segment or none.
				                				mediaListSegment = new MediaListSegment(); 
						                		mediaList.addSegment(mediaListSegment);
						                	}
				                			
				                			// Optional values are set only when they were found or
				                			// are positive, so the rendition keeps its own
				                			// defaults for anything missing.
				                			MediaListRendition rendition = new MediaListRendition();
				                			
				                			rendition.setName(mediaSegmentName);
				                			rendition.setType(renditionType);
				                			rendition.setPlayStart(playStart);
				                			rendition.setPlayDuration(playDuration);
				                			if (bitrateTotal > 0)
				                				rendition.setBitrateTotal(bitrateTotal);
				                			if (bitrateAudio > 0)
				                				rendition.setBitrateAudio(bitrateAudio);
				                			if (bitrateVideo > 0)
				                				rendition.setBitrateVideo(bitrateVideo);
				                			if (hasWowzaAudioOnly != 0)
				                				rendition.setWowzaAudioOnly(hasWowzaAudioOnly > 0);
				        					if (audioCodecId != null)
				        						rendition.setAudioCodecId(audioCodecId);
				        					if (videoCodecId != null)
				        						rendition.setVideoCodecId(videoCodecId);
				        					if (trackWidth > 0)
				        						rendition.setWidth(trackWidth);
				        					if (trackHeight > 0)
				        						rendition.setHeight(trackHeight);
				        					// The properties are requested with true and filled
				        					// with all params only when there are any; params used
				        					// above as fallbacks are copied as well.
				        					if (baseProperties.size() > 0)
				        						rendition.getProperties(true).putAll(baseProperties);
				        					
				        					// Renditions are added in document order.
				        					mediaListSegment.addRendition(rendition);
		                				}
		                				else
		                				{
		                					// Logged and skipped: the element had a name but no
		                					// positive total, audio or video bitrate.
		                					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.valueOf(-57 - -56, "")+contextStr+FileChunk.valueOf(15 - 57, ""));
		                				}
		                			}
		                			else
		                			{
		                				// Logged and skipped: the element had an empty name.
		                				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.insert("",49*15)+contextStr+Base64.insert("",17*3));
		                			}
		                		}
		                	}
			            }
		            }
            	}
            }
        }
        catch (Exception ex)
        {
        	// Exceptions from reading, parsing or evaluating land here and are logged with
        	// contextStr; renditions added before the failure stay in the list.
        	WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.valueOf(1 - 19, "")+contextStr+Base64.insert("",3 - 16)+ex.toString());
        }
    }
}
