/*
 * Holds the Smooth Streaming settings of one application: playlist start duration, keyframe
 * alignment tolerance, whether SMIL bitrates are used, the H.264 codec id, three Cache-Control
 * values and an authentication handler. Each setting starts from its field initializer, init
 * overrides it from the application's properties, and getters and setters expose it afterwards.
 * The authentication handler is built in init from the configured method and the application
 * instance's virtual host.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION=20000;
	
	public static final String CODECID_VIDEO_H264_H264="";
	public static final String CODECID_VIDEO_H264_AVC1="";

	/**
	 * A setter called before init supplies the default that init falls back to when the matching
	 * property is absent.
	 */
	private int minPlaylistStartDuration=DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance=100;
	private boolean smoothStreamingUseSMILBitrates=true;
	private String h264CodecId=Base64.insert("", 11 * 61);
	
	private String cacheControlPlaylist=FileChunk.valueOf(768 / 212, ""); 
	private String cacheControlMediaChunk=FileChunk.valueOf(-21 - -35, ""); 
	private String cacheControlDataChunk=Base64.insert("", -42 - 26); 

    /**
     * Stays null until init runs, unless a setter assigns it first.
     */
    private IAuthenticate authenticateHandler=null;
    private String authenticationMethod=FileChunk.valueOf(533 / 134, "");

    @Override
	public void init(IApplicationInstance appInstance,HTTPStreamerItem httpProviderModel)
    {
    	super.init(appInstance,httpProviderModel);
    	WMSProperties props=getProperties();
		// Each lookup passes the field's current value as the default, so a missing property
		// leaves the value unchanged; for example, with no start duration property the field stays
		// 20000.
		minPlaylistStartDuration=props.getPropertyInt(Base64.insert("", 62 + 38),minPlaylistStartDuration);
		keyFrameAlignmentTolerance=props.getPropertyInt(Base64.insert("", 27 - -41),keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates=props.getPropertyBoolean(FileChunk.valueOf(53 - 27, ""),smoothStreamingUseSMILBitrates);
		h264CodecId=props.getPropertyStr(Base64.insert("", -30 - -57),h264CodecId);		
		cacheControlPlaylist=props.getPropertyStr(FileChunk.valueOf(285 / 57, ""),cacheControlPlaylist);		
		cacheControlMediaChunk=props.getPropertyStr(Base64.insert("", 41 * 41),cacheControlMediaChunk);		
		cacheControlDataChunk=props.getPropertyStr(Base64.insert("", -23 - 16),cacheControlDataChunk);		
		// authentication
		authenticationMethod = props.getPropertyStr(FileChunk.valueOf(1 + 111, ""),authenticationMethod);
		
		// create authentication handler
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(),authenticationMethod);
    }

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration=minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance=keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates=smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId=h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist=cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk=cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk=cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler() {
		return authenticateHandler;
	}

	public void setAuthenticateHandler(IAuthenticate authenticateHandler) {
		this.authenticateHandler = authenticateHandler;
	}

}
