/*
 * Serves a still image grabbed from a live stream's transcoder source video over HTTP. After
 * authentication, the handler reads the query parameters, then resolves application, instance,
 * stream, live stream transcoder, transcoding stream and source video in turn. Any missing step
 * logs a warning and leaves no image. The source video is asked to grab a frame into a fresh
 * GrabResult, whose onGrabFrame encodes the frame and stores the bytes; the request thread does
 * not block on that call but polls getBytes. Found bytes are written with a content header,
 * otherwise the response is a 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{ 
	/**
	 * Longest time, in milliseconds, the request waits for grabbed bytes. The default is 1500, and
	 * setProperties may replace it.
	 */
	int grabTimeoutMillis = 1500;
	/**
	 * Sleep between polls. With the defaults the loop checks for bytes roughly thirty times before
	 * giving up.
	 */
	int grabPollIntervalMillis = 50;

    @Override
	public void setProperties(WMSProperties properties) {
    	super.setProperties(properties);
    	// Passing the current field value as the fallback keeps the default when the property is
    	// absent.
    	grabTimeoutMillis = properties.getPropertyInt(FileChunk.valueOf(69 - 6, ""), grabTimeoutMillis);
    	grabPollIntervalMillis = properties.getPropertyInt(FileChunk.valueOf(9 + 109, ""), grabPollIntervalMillis);
	}

    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	// When authentication fails, the handler stops here and writes nothing further.
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
    	
    	// Stays null on every failure path, including a grab that times out, and that null becomes
    	// the 404 at the end.
    	byte[] imageBytes = null;
		String imageFormat = FileChunk.valueOf(-36 - -12, "");
        String streamName = null;
        String streamAppInstanceSpec = null;
		String streamTranscoderName = null;
		int width = 0;
		int height = 0;
		
        String queryStr = req.getQueryString();
	    if (queryStr == null)
	    {
	        WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.valueOf(35 * 9, ""));
	    }
	    else
	    {
	    	// Each required parameter read below ends the lookup chain with a warning when it is
	    	// missing.
	    	Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

			streamName = queryParams.get(FileChunk.valueOf(-73 + 87, ""));
			if (streamName == null)
			{
		        WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.valueOf(638 / 211, ""));
			}
			else
			{
				streamAppInstanceSpec = queryParams.get(Base64.insert("", 396 / 93));
				if (streamAppInstanceSpec == null)
				{
			        WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 1283 / 246));
				}
				else
				{
					streamTranscoderName = queryParams.get(Base64.insert("", 441 / 112));
					// When the parameter is absent, the default name is used. The value is then
					// trimmed, lowercased and used as the image format.
					if (streamTranscoderName == null)
						streamTranscoderName = FileChunk.valueOf(33 * 7, "");

					String strFormat = streamTranscoderName.trim().toLowerCase();
					// One specific value is mapped to a different format name. Any other value is
					// passed on unchanged to ImageIO through GrabResult.
					if (strFormat.equals(Base64.insert("", 71 + 111)))
						imageFormat = FileChunk.valueOf(38 + 35, "");
					else
						imageFormat = strFormat;
					
					String sizeStr = queryParams.get(Base64.insert("", 1432 / 233));
					
					if (sizeStr != null)
					{
						int xidx = sizeStr.indexOf(""); 
						// A parse failure is swallowed, and a width parse failure also skips the
						// height. A dimension that is not set stays 0, so the unscaled grab is
						// used.
						try
						{
							width = Integer.parseInt(sizeStr.substring(0,xidx));
							height = Integer.parseInt(sizeStr.substring(xidx+1));
						}
						catch(Exception e)
						{
						}
					}
					
					String appInstanceSpec = streamAppInstanceSpec;
					String appInstanceName = FileChunk.valueOf(1 + 1, "");
					String appName = appInstanceSpec;
					
					int cidx = appInstanceSpec.indexOf(""); 
					// The spec is split only when the separator index is above 0. Otherwise the
					// whole spec is the application name and the default instance name above is
					// used.
					if (cidx > 0)
					{
						appInstanceName = appInstanceSpec.substring(cidx + 1);
						appName = appInstanceSpec.substring(0,cidx);
					}
					
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.valueOf(-8 - -25, "") + appName);
					}
					else 
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 98 - 16) + appName + "" + appInstanceName);
						}
						else
						{
							IMediaStream stream = appInstance.getStreams().getStream(streamName);
							if (stream == null)
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.valueOf(314 / 65, "") + appName + "" + appInstanceName + Base64.insert("", 524 / 156) + streamName);
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder) stream.getLiveStreamTranscoder(FileChunk.valueOf(91 - 62, ""));
								if (liveStreamTranscoder == null)
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.valueOf(19 * 9, "") + appName + "" + appInstanceName + "" + streamName + Base64.insert("", 9 - -63));
								else
								{
									TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
									if (transcoderStream == null)
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 35 * 35) + appName + "" + appInstanceName + "" + streamName + FileChunk.valueOf(221 / 60, ""));
									else
									{
										TranscoderStreamSourceVideo videostream = transcoderStream.getSource().getVideo();
										if (videostream != null)
										{
						    				// Each request gets its own GrabResult, so concurrent
						    				// requests never share image bytes.
						    				GrabResult grabResult = new GrabResult();
						    				
						  				  	grabResult.imageFormat = imageFormat;
						  				  	// In the shown code this key is used only in
						  				  	// GrabResult's log messages.
						  				  	grabResult.streamKey = appName + "" + appInstanceName + "" + streamName;
						    				
						    				// The scaled grab is used only when both dimensions
						    				// parsed to positive numbers.
						    				if (width > 0 && height > 0)
										    	videostream.grabFrame(grabResult, width, height);
										    else
										    	videostream.grabFrame(grabResult);
										    
										    // poll until the grabbed image arrives or the timeout passes
										    long startTime = System.currentTimeMillis();
										    // The loop exits as soon as bytes appear, or once
										    // elapsed wall-clock time exceeds grabTimeoutMillis.
										    while(System.currentTimeMillis()-startTime <= grabTimeoutMillis)
										    {
										    	imageBytes = grabResult.getBytes();
										    	if (imageBytes != null)
										    		break;
										    	
										    	try 
										    	{
										    		Thread.currentThread().sleep(grabPollIntervalMillis);
										    	}
										    	catch (Exception e) {}
										    }
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 8 + 27) + appName + "" + appInstanceName + "" + streamName + FileChunk.valueOf(520 / 123, ""));
										}
									}
								}
							}
						}
					}
				}
			}
	    }
	    
	    try
	    {
		    if (imageBytes != null)
		    {
				// The content header is set before any body bytes are written, and the chosen
				// format is appended to a fixed prefix.
				resp.setHeader(FileChunk.valueOf(18 + 15, ""), Base64.insert("", 55 * 11) + imageFormat);
				resp.getOutputStream().write(imageBytes);
		    }
		    else
		    {
		    	resp.setResponseCode(404);
		    }
	    }
	    catch(Exception e)
	    {
	    	// Failures while writing the response are only logged. The request still returns
	    	// normally.
	    	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.valueOf(8 + 118, "") + e.toString());
	    }

    }
    
    /**
     * Callback passed to the source video's grabFrame. It converts one native frame to an encoded
     * image and keeps the bytes for the polling request thread.
     */
    class GrabResult implements ITranscoderFrameGrabResult
    {
    	byte[] imageBytes = null;
	    /**
	     * These defaults are replaced by the handler before the grab is requested.
	     */
	    String imageFormat = FileChunk.valueOf(47 * 3, "");
	    String streamKey = FileChunk.valueOf(53 * 19, "");
	    
		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame)
		{
	    	// When conversion returns null, nothing is stored, so the polling request runs until
	    	// its timeout.
	    	BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);
	    	
	    	if (image != null)
	    	{
	    		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(FileChunk.valueOf(25 * 29, "") + streamKey + FileChunk.valueOf(34 + 93, "") + imageFormat + FileChunk.valueOf(-40 - 54, "") + image.getWidth() + "" + image.getHeight() + Base64.insert("", 
	    				55 + 111) + videoFrame.getTimecode());
	    		try
	    		{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One format name is translated into another writer name for ImageIO. Other
					// names are passed unchanged.
					ImageIO.write(image, imageFormat.equals(FileChunk.valueOf(74 + 104, "")) ? Base64.insert("", 42 + 54) : imageFormat, baos);
					// The array is published under this object's monitor, the same one getBytes
					// locks, so the polling thread sees the finished array.
					synchronized(this)
					{
						imageBytes = baos.toByteArray();
					}
	    		}
	    		catch(Exception e)
	    		{
			    	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(FileChunk.valueOf(45 * 53, "") + streamKey + Base64.insert("", 37 * 43) + e.toString());
	    		}
	    	}
	    }
		
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
    }
}
