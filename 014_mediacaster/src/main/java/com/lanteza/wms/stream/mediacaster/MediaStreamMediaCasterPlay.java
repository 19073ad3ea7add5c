/*
 * Plays a live stream whose data comes from a media caster. init reads the caster type from the
 * parent stream's properties and looks up that type's definition on the virtual host. Start and
 * switch register this player with the application's caster stream map, and close unregisters it,
 * but only when the parent is marked as caster play. Both play overloads look up the caster stream
 * by an id built from the parent's name, packetizer and repeater, then hand it to the live play
 * base class. init must run first, since the other methods use the fields it fills.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept when the parent has no properties or the property read in init is
	 * absent.
	 */
	protected String mediaCasterType = Base64.insert("", 454/67);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);

		WMSProperties streamProps = getParent().getProperties();
		if (streamProps != null)
			mediaCasterType = streamProps.getPropertyStr(Base64.insert("",490/143), mediaCasterType);

		IApplicationInstance appInstance = streamMap.getAppInstance();

		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A missing definition is only logged; init carries on, and the field stays null for the
		// later register and unregister calls.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if(mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.valueOf(105+87,"")+mediaCasterType);
		}
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.valueOf(-22-50,""));

		// Registration comes before the base start, so the player is already in the caster map
		// when playback begins.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("",919/185));

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.valueOf(13+75,""));

		// Unregistering happens after the base close, the reverse of the order used in startPlay.
		super.close();

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream outStream, AMFObj vidhdr, AMFObj audhdr, AMFObj metahdr, long[] timeInfo)
	{
		// Get the Media Caster stream
		IMediaStream parentStream = getParent();
		// The id is built the same way in both play overloads, so both find the same caster stream
		// in the parent's stream map.
		String mediaCasterStreamName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		// If the caster stream is not in the map, the method returns 0 and writes nothing to
		// outStream.
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(mediaCasterStreamName);

		// If we don't have the stream, we're done
		if (mediaCasterStream == null)
			return 0;

		// Call the real play method
		return super.play(mediaCasterStream, outStream, vidhdr, audhdr, metahdr, timeInfo);
	}

	public boolean play()
	{
		// Get the Media Caster stream
		IMediaStream parentStream = getParent();
		String mediaCasterStreamName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		// A missing caster stream returns false; there is no fallback to the parent stream.
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(mediaCasterStreamName);

		// If we don't have the stream, we're done
		if (mediaCasterStream == null)
			return false;

		// Call the real play method
		return super.play(mediaCasterStream);
	}
}
