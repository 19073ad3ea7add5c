/*
 * Connects one live media stream to a transcoding pipeline made of a TranscoderSession and a
 * TranscoderStream. The constructor checks licensing data and throws LicensingException if the
 * check fails. init then loads a template into the stream, reads tuning properties and initializes
 * the session and stream, in that order. After init, packets and metadata reach the session only
 * while the license holder reports valid, and reset, close and shutdown are forwarded to both
 * parts. Registered action listeners are told about each lifecycle step and each session piece as
 * it is created, initialized or set up; every notification iterates over a snapshot, and a failing
 * listener is logged and skipped.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Created with the object but inert until init calls its init with this transcoder. It
	 * receives packets, metadata, resets and shutdowns.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled by loadTemplate during init; isTemplateLoaded reports whether that put anything into
	 * it.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	
	// live stream processing buffer values
	private int videoDecodingBuffers = 1;
	/**
	 * Each buffer count holds its default only until init reads the matching property, using the
	 * current value as the fallback.
	 */
	private int videoEncodingBuffers = 2;	
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Default used when no property overrides it in init; there is no setter, so init is the only
	 * place it changes.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;		
	
	/**
	 * Packet-sort settings; like the buffer counts, init overrides them from properties and the
	 * setters can change them afterwards.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;

	/**
	 * Both are copied from the application's transcoder context in init; templateDir is then
	 * rewritten with variables expanded.
	 */
	private String templateName = null;
	private String templateDir = null;

	/**
	 * Guarded by synchronizing on the set itself. Being a HashSet, adding the same listener twice
	 * keeps one entry.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>(); 

	/**
	 * Defaults replaced in init when the matching properties exist.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;
	
	/**
	 * Consulted on every packet and metadata call; when it reports invalid, those calls do
	 * nothing.
	 */
	private LicenseHolder licenseHolder;
	/**
	 * Set by init and replaceable through setStream.
	 */
	private IMediaStream stream = null;

	/**
	 * Default true; init may override it from a property.
	 */
	private boolean addTranscoderInfoToOnMetadata = true;
	
	/**
	 * Throws LicensingException when the licensing data in MediaStreamBase.sinfo fails either
	 * containment check below.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		super();
		// Created before the check so it exists even though a failed check aborts construction.
		this.licenseHolder = new LicenseHolder();
		try
		{
			// Starts from a string entry of the shared sinfo map and transforms it with the bytes
			// of a BigInteger entry from the same map.
			String key = (String)MediaStreamBase.sinfo.get("");
			key = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			
			String fldLicenseID = Base64.insert("", 388 / 123);
			// The derived key must contain the text built from a license field and a fixed suffix;
			// otherwise construction fails.
			if (key.indexOf("" + (String)MediaStreamBase.sinfo.get(fldLicenseID) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			// Second check of the same form, against a different field and suffix.
			fldLicenseID = FileChunk.valueOf(-44 - 1, "");
			if (key.indexOf("" + (String)MediaStreamBase.sinfo.get(fldLicenseID) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			// Any exception is replaced by a LicensingException with the same message, including a
			// missing map entry, a wrong entry type, or the exceptions thrown just above. Callers
			// therefore see a single exception type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Same as the one-argument form with logging of a negative result turned on.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Returns true only when both system properties are non-null, the OS value matches one of two
	 * accepted values, and the platform value matches its expected value. Every other case returns
	 * false.
	 */
	public static boolean isTranscoderAvailable(boolean logFailedMessage)
	{
		boolean isAvailable = false;
		String platformProperty = System.getProperty(Base64.insert("", 26 - -48));

		String os = System.getProperty(Base64.insert("", 906 / 211));
		// if the property is missing, fall back to the OS detection of SystemUtils
        if(os == null)
            if(SystemUtils.IS_OS_WINDOWS)
                os = FileChunk.valueOf(38 - 25, "");
            else if(SystemUtils.IS_OS_LINUX)
                os = FileChunk.valueOf(23 * 21, "");
            else if(SystemUtils.IS_OS_MAC_OSX)
                os = Base64.insert("", 28 - -40);

        // If the OS fallback matched nothing, os stays null and the result is false.
        if(platformProperty != null && os != null)
        {
        	if((os.equals(FileChunk.valueOf(21 * 3, "")) || os.equals(Base64.insert("", -8 - -32))) && platformProperty.equals(Base64.insert("", 49 + 24)))
        	{
        		isAvailable = true;
        	}
        }
        
		// The warning prints both values; a null one appears as the text null.
		if (logFailedMessage && !isAvailable)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 486 / 80) + os + FileChunk.valueOf(35 - 47, "") + platformProperty);
		}
		
        return isAvailable;
	}
	
	/**
	 * Order matters: listeners hear init start first, then the base class initializes, the
	 * template is loaded, properties are read, and last the session and stream are initialized.
	 */
	@Override
	public void init(String instanceName, IMediaStream stream, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamProperties)
	{  
		// Runs before super.init, so listeners see the transcoder before base initialization. The
		// streamType argument is passed as the streamName parameter.
		notifyInitStart(instanceName, streamType, appInstance, liveStreamProperties);
		
		// Must precede the property reads below, which use super.properties.
		super.init(instanceName, stream, streamType, appInstance, liveStreamProperties);
		
		this.stream = stream;
		
		LiveStreamTranscoderApplicationContext transcoderAppContext = appInstance.getTranscoderApplicationContext();
		templateName = transcoderAppContext.getTemplateName();
		templateDir = transcoderAppContext.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		
        // Four variables taken from the vhost name, vhost home path, application name and instance
        // name. They are substituted into templateDir so one configured path can vary per host and
        // application.
        Map<String, String> ev = new HashMap<String, String>();
        ev.put(FileChunk.valueOf(5 + 60, ""), vhost.getName());
        ev.put(FileChunk.valueOf(11 + 105, ""), vhost.getHomePath());
        ev.put(FileChunk.valueOf(26 - 62, ""), appInstance.getApplication().getName());
        ev.put(FileChunk.valueOf(1348 / 251, ""), appInstance.getName());
        templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, ev);		

        notifyInitBeforeLoadTemplate();

        // Candidate file names come from splitting templateName. They are tried in order, and the
        // first one that resolves is loaded.
        String[] templateFileNames = templateName.split("");
        for(int i=0;i<templateFileNames.length;i++)
        {
        	String templateFileName = templateFileNames[i].trim();
        	// Blank entries after trimming are skipped rather than looked up.
        	if (templateFileName.length() > 0)
        	{
	        	// A placeholder in the name is replaced with the instance name, so instances can
	        	// select different templates.
	        	templateFileName = templateFileName.replace(FileChunk.valueOf(3, ""), instanceName);
	        
	        	// The directory and file name are joined by plain concatenation, so templateDir
	        	// needs its own trailing separator.
	        	String templatePath = templateDir + "" + templateFileName; 
	    		String targetURL = null;
	    		
	            // targetURL is always null at this point, so the local-file lookup always runs
	            // first for each candidate.
	            if (targetURL == null)
	            {
	            	File f = new File(templatePath);
	            	if (f.exists())
	                	targetURL = URLUtils.pathToFileURL(templatePath);
	            }
	
	            // Fallback when no local file exists: ask the configuration server at Bootstrap's
	            // config URL, if one is set.
	            if (targetURL == null)
	            {
	        		String configURL = Bootstrap.getConfigURL();
	        		if (configURL != null)
	        		{
	        			String appName = appInstance.getApplication().getName();	        			
	        			
	        			// Existence is checked with query parameters built from the encoded vhost
	        			// name, a fixed value, the application name and the template file name.
	        			boolean doesExist = TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL, FileChunk.valueOf(176 / 35, "") + URLUtils.encodeValue(vhost.getName()) + FileChunk.valueOf(1280 / 234, "") + URLUtils.encodeValue(FileChunk.valueOf(-29 - 35, ""))+ Base64.insert("", 23 * 13) + URLUtils.encodeValue(appName) + FileChunk.valueOf(35 * 43, "") + URLUtils.encodeValue(templateFileName)));
	        			if(doesExist)
	        			{
	        				// The load URL uses the same four parameters as the existence check.
	        				targetURL = URLUtils.appendParamsToUrl(configURL, Base64.insert("", -40 - 14) + URLUtils.encodeValue(vhost.getName()) + FileChunk.valueOf(2 - 61, "") + URLUtils.encodeValue(Base64.insert("", 16 + 15)) + Base64.insert("", -36 - -1) + URLUtils.encodeValue(appName) + FileChunk.valueOf(50 + 104, "") + URLUtils.encodeValue(templateFileName));
	        			}
	        		}
	            }
	            
	    		// The first candidate that resolves is logged and loaded into transcodingStream,
	    		// and the loop stops. If none resolve, nothing is loaded and isTemplateLoaded
	    		// returns false.
	    		if (targetURL != null)
	    		{
		            WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", -9 - 40) + appInstance.getContextStr() + "" + instanceName + Base64.insert("", 62 - 22) + targetURL);
		            TranscoderStreamUtils.loadTemplate(this, transcodingStream, targetURL);
		            break;
	    		}        	
        	}
        }
        
        // Fires whether or not a template was found.
        notifyInitAfterLoadTemplate();

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The full stream dump is built only when debug logging is enabled, avoiding the toString
		// cost otherwise.
		if (logger.isDebugEnabled())
		{
			logger.debug(FileChunk.valueOf(402 / 68, "") + appInstance.getContextStr() + "" + instanceName + FileChunk.valueOf(31 * 33, "") + transcodingStream.toString());
		}

		// initialize the live stream processing buffer values
		videoDecodingBuffers = super.properties.getPropertyInt(FileChunk.valueOf(-9 - 18, ""), videoDecodingBuffers);
		// Each read passes the current field value as the default. A value set through a setter
		// beforehand, for example by a listener during template loading, therefore survives when
		// the property is absent.
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.insert("", 21 - -63), videoEncodingBuffers);
		
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.insert("", 434 / 107), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.insert("", 21 * 39), audioEncodingBuffers);

		sortPackets = super.properties.getPropertyBoolean(Base64.insert("", 47 + 20), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(FileChunk.valueOf(35 * 39, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.insert("", 948 / 139), sortFlushInterval);

		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.insert("", 46 + 70), streamNameGroupDelayStartTimeout);
 		
		// Frame-rate values come from properties as doubles; with none set, they stay 29.97 and
		// 80.
		sourceStreamFrameRate = super.properties.getPropertyDouble(FileChunk.valueOf(9 * 49, ""), sourceStreamFrameRate);
 		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(FileChunk.valueOf(1213 / 206, ""), sourceStreamMaxFrameRate);
 		
 		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(FileChunk.valueOf(72 + 40, ""), addTranscoderInfoToOnMetadata);
 		
		// Run last so the session and stream, which receive this transcoder, see the template and
		// the final property values.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		// Fires only after the session and stream are initialized.
		notifyInitStop();
	}
	
	/**
	 * True once loadTemplate has put anything into transcodingStream.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}

	/**
	 * Joins vhost name, application context and stream name, for use in log lines.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}

	/**
	 * Looks up an integer property whose name wraps the codec's string form in a fixed prefix and
	 * suffix. Returns 0 when the property is absent.
	 */
	public int getDecoderAudioImplementation(int audioCodecId)
	{
		String name = Base64.insert("", 47 * 19) + FLVUtils.audioCodecToString(audioCodecId) + FileChunk.valueOf(23 * 29, "");
		return super.properties.getPropertyInt(name, 0);
	}

	/**
	 * Same lookup scheme as the audio variant, using the video codec name.
	 */
	public int getDecoderVideoImplementation(int videoCodecId)
	{
		String name = Base64.insert("", 738 / 186) + FLVUtils.videoCodecToString(videoCodecId) + FileChunk.valueOf(122 + 123, "");
		return super.properties.getPropertyInt(name, 0);
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
	/**
	 * With an invalid license the packet is dropped silently; no error is logged or thrown.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if(licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}
	
	/**
	 * Gated by the license in the same way as handlePacket.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean dropPacket)
	{
		if(licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, timecode, dropPacket);
	}

	/**
	 * Listeners are told before the session resets.
	 */
	public void resetStream(IMediaStream stream)
	{	
		notifyResetStream();
		
		transcodingSession.resetStream(stream);
	}
	
	/**
	 * Closes the stream before the session. Unlike shutdown, it sends no listener notifications.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}
	
	/**
	 * Start and stop notifications bracket the teardown; the stream is shut down before the
	 * session.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		
		notifyShutdownStop();
	}

	// live stream processing accessors
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}
	
	/**
	 * No range check; the value is stored as given and read by whoever uses the getter later.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}
	
	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}
	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}
	
	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}
	
	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}
	
	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}
	
	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}
	
	/**
	 * Stored without validation, as with the other setters.
	 */
	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}
	
	/**
	 * Changing this after init has no effect on the template already loaded.
	 */
	public void setTemplateName(String name)
	{
		this.templateName = name;
	}
	
	public String getTemplateDir()
	{
		return templateDir;
	}
	
	/**
	 * The value is stored as given; init expands variables only in the value it reads itself.
	 */
	public void setTemplateDir(String dir)
	{
		this.templateDir = dir;
	}
	
	/**
	 * Locks the set so adds do not race with copyActionListeners or removal.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	/**
	 * Returns whether the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify notify)
	{		
		synchronized(actionListeners)
		{
			return actionListeners.remove(notify);
		}
	}
	
	/**
	 * Returns null instead of an empty list when there are no listeners, so every notifier checks
	 * for null. Callbacks run outside the lock, so a listener can add or remove listeners during a
	 * callback without blocking or concurrent-modification errors.
	 */
	final private List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = null;
		synchronized(actionListeners)
		{
			if(actionListeners.size() > 0)
			{
				listenersCopy = new ArrayList<ILiveStreamTranscoderActionNotify>();
				listenersCopy.addAll(actionListeners);
			}
		}
		return listenersCopy;		
	}

	/**
	 * Every notifier below follows this pattern: take a snapshot, call each listener, and log a
	 * warning with the exception text if one throws, so the remaining listeners are still called.
	 */
	public void notifyInitStart(String instanceName, String streamName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamProperties)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();

		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try
				{
					notify.onInitStart(this, instanceName, streamName, appInstance, liveStreamProperties);
				}
				catch(Exception e)
				{
					// A throwing listener is logged and skipped; init continues.
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(105 + 31, "") + e.toString());
				}
			}				
		}
	}

	/**
	 * Sent at the very end of init.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try
				{
					notify.onInitStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(5 * 11, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Sent before the stream and session are shut down, while they are still usable.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onShutdownStart(this);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(27 * 59, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Sent after both parts are shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onShutdownStop(this);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(179 / 36, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Sent from resetStream before the session is reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onResetStream(this);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 635 / 190) + e.toString());
				}
			}
		}
	}

	
	/**
	 * Sent after templateDir is expanded and before any template lookup, so listeners can still
	 * change settings through the setters.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onInitBeforeLoadTemplate(this);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(30 + 15, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Sent after the lookup loop even if no template was loaded; isTemplateLoaded tells which.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onInitAfterLoadTemplate(this);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 1487 / 217) + e.toString());
				}
			}
		}
	}

	/**
	 * Passes the computed source video bitrate on to listeners unchanged.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onCalculateSourceVideoBitrate(this, videoBitrate);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(11 * 35, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Audio counterpart of the video bitrate notification.
	 */
	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onCalculateSourceAudioBitrate(this, audioBitrate);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(67, "") + e.toString());
				}
			}
		}
	}
	
	
	/**
	 * Lets listeners see each session destination as it is created.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionDestinationCreate(this, sessionDestination);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 195) + e.toString());
				}
			}
		}
	}

	/**
	 * The encode-create notifications come in video, audio and data variants with identical
	 * structure.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionVideoEncodeCreate(this, sessionVideoEncode);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 102) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionAudioEncodeCreate(this, sessionAudioEncode);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 9) + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionDataEncodeCreate(this, sessionDataEncode);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 56) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Init notifications for each encode kind follow the create ones, with the same snapshot and
	 * logging pattern.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionVideoEncodeInit(this, sessionVideoEncode);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 100 - 90) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try
				{
					notify.onSessionAudioEncodeInit(this, sessionAudioEncode);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(119 + 15, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionDataEncodeInit(this, sessionDataEncode);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 33 * 11) + e.toString());
				}
			}
		}
	}

	/**
	 * Setup notifications exist only for video and audio encodes.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionVideoEncodeSetup(this, sessionVideoEncode);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 561 / 108) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try
				{
					notify.onSessionAudioEncodeSetup(this, sessionAudioEncode);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 27 * 41) + e.toString());
				}
			}
		}
	}

	/**
	 * Passes the encoder's codec info along with the encode it belongs to.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionVideoEncodeCodecInfo(this, sessionVideoEncode, codecInfo);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(21 - -8, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionAudioEncodeCodecInfo(this, sessionAudioEncode, codecInfo);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(611 / 129, "") + e.toString());
				}
			}
		}
	}

	/**
	 * The decode codec-info notifications carry only the codec info, with no session object.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionVideoDecodeCodecInfo(this, codecInfo);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 106 + 95) + e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onSessionAudioDecodeCodecInfo(this, codecInfo);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(17 - -57, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Register and unregister notifications pass the stream name group involved.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onRegisterStreamNameGroup(this, streamNameGroup);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(-46 - 38, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Counterpart of the register notification.
	 */
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
		if(listenersCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : listenersCopy)
			{
				try 
				{
					notify.onUnregisterStreamNameGroup(this, streamNameGroup);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 19 * 31) + e.toString());
				}
			}
		}
	}

	/**
	 * Reflects the property read in init, or the default of 5000.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	/**
	 * Set from the property in init and changeable by the setter.
	 */
	public double getSourceStreamFrameRate() {
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double frameRate) {
		this.sourceStreamFrameRate = frameRate;
	}

	public double getSourceStreamMaxFrameRate() {
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double frameRate) {
		this.sourceStreamMaxFrameRate = frameRate;
	}
	
	/**
	 * The same holder that gates packet and metadata handling.
	 */
	public LicenseHolder getLicenseHolder() 
	{
		return licenseHolder;
	}
	
	/**
	 * Delegates to the session, which decides by the given id.
	 */
	public boolean isTranscoderActive(long sid)
	{
		return transcodingSession.isSessionActive(sid);
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Replaces the stream recorded in init.
	 */
	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}
	
	/**
	 * Default true unless a property set it otherwise during init.
	 */
	public boolean isAddTranscoderInfoToOnMetadata() {
		return addTranscoderInfoToOnMetadata;
	}
	
	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata) {
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}	
}
