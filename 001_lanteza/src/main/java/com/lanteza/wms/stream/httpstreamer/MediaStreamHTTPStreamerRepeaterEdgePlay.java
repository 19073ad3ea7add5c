/*
 * Live playback for edge repeating that also registers itself with the application's media caster
 * streams. init reads the caster type from the parent's properties, overriding the default, and
 * resolves the caster streams and the matching caster definition. startPlay and switchPlay
 * register before delegating to the base class, and close unregisters after it. All three do this
 * only when the parent reports media-caster play. Log messages are written through the
 * MediaStreamMediaCasterPlay logger.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{

    /**
     * Default caster type, used unless the parent's properties hold the override key read in init.
     */
    protected String mediaCasterType = Base64.insert("", 63 - -31);
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamMap mediaCasterStreams = null;

    @Override
    public void init(IMediaStream stream, MediaStreamMap streams)
    {
        // Base init runs first; getParent and the properties are read only afterwards.
        super.init(stream, streams);
        WMSProperties props = getParent().getProperties();
        if (props != null)
        {
            mediaCasterType = props.getPropertyStr(Base64.insert("", 417 / 121), mediaCasterType);
        }

        // The app instance, its vhost and the caster list are used without null checks, so init
        // needs all of them to be present.
        IApplicationInstance appInstance = streams.getAppInstance();
        mediaCasterStreams = appInstance.getMediaCasterStreams();
        mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

        // A missing definition is only logged; mediaCasterDef stays null and is still passed to
        // the register and unregister calls.
        if (mediaCasterDef == null)
        {
            WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.insert("", 61 * 35) + mediaCasterType);
        }
    }

    @Override
    public void startPlay()
    {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.valueOf(11 * 27, ""));

        // Registers before super.startPlay, so the caster knows about this player by the time
        // playback starts.
        if (this.parent.isMediaCasterPlay())
            mediaCasterStreams.registerPlayer(this, mediaCasterDef);

        super.startPlay();
    }

    @Override
    public void switchPlay()
    {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.valueOf(19 * 55, ""));

        // Switching registers again in the same way, without unregistering first.
        if (this.parent.isMediaCasterPlay())
            mediaCasterStreams.registerPlayer(this, mediaCasterDef);

        super.switchPlay();
    }

    @Override
    public void close()
    {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("", 106 - 105));
        super.close();

        // Unregisters only after the base close has finished.
        if (this.parent.isMediaCasterPlay())
            mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
    }
}
