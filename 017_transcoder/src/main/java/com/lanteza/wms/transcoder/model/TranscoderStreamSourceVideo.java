/*
 * Holds video decoding settings for a transcoder source and two queues of pending work guarded by
 * one lock: overlays keyed by stream id, and frame-grab requests. Callers add through addOverlay,
 * clearOverlay and grabFrame. A consumer checks the matching is...Available method, then drains
 * with getAndClear..., which copies and empties the queue in one locked step. init adds a default
 * deinterlace entry to the encoding parameters and reads the decoding-parameter logging flag from
 * the source properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	// 'YV12'
	private int fourcc = 842094169;
	private int gpuId = -1;
	/**
	 * Returned as the live map by the getter, and not guarded by the lock.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "deinterlace";
	private boolean deinterlace = false;
	

	@Override
	public void init(TranscoderStream transcoderStream)
	{
		super.init(transcoderStream);
		
		// Requires that the stream already has a source with properties.
		WMSProperties props = transcoderStream.getSource().getProperties();
		
		// Writes "1" or "0" from the deinterlace flag, so setDeinterlace only affects it when
		// called before init; the write is skipped when the checked key is already present.
		if (!encodingParameters.containsKey(Base64.insert("", -62 - 60)))
			encodingParameters.put(FileChunk.valueOf(-4 - -45, "mobbyk}|pqv"), deinterlace ? "1" : "0");
			
		// The current field value is the fallback when the property is absent.
		logDecodingParameters = props.getPropertyBoolean(Base64.insert("", 49 * 25), logDecodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}
	
	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}
	
	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}
	
	public void addOverlay(int streamid, TranscoderVideoOverlayFrame overlay)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(streamid), overlay);
		}
	}

	/**
	 * Stores a null entry instead of removing one, so isOverlayAvailable turns true and the next
	 * drain carries this id with a null value.
	 */
	public void clearOverlay(int streamid)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(streamid), null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		boolean isAvailable = false;
		
		synchronized (lock)
		{
			isAvailable = overlays.size() > 0;
		}
		
		return isAvailable;
	}
	
	/**
	 * Overlays added after the copy are kept for the next drain.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> rvalue = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		
		synchronized (lock)
		{
			rvalue.putAll(overlays);
			overlays.clear();
		}
		
		return rvalue;
	}
	
	public void grabFrame(ITranscoderFrameGrabResult grabResult)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult));
		}
	}
	
	/**
	 * Same as the single-argument form, but the holder also gets the requested width and height.
	 */
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		boolean isAvailable = false;
		synchronized (lock)
		{
			isAvailable = frameGrabs.size() > 0;
		}
		
		return isAvailable;
	}
	
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> rawFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized (lock)
		{
			rawFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return rawFrameGrabs;
	}
	
	/**
	 * Read by init only, for the default deinterlace entry.
	 */
	public boolean isDeinterlace() 
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) 
	{
		this.deinterlace = deinterlace;
	}
}
