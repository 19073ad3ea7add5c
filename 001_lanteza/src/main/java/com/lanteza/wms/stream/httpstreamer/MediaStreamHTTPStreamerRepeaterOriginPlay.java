/*
 * Live playback used on the origin side of an HTTP streamer repeater. It starts with a
 * NullLivePlayer placeholder, then swaps in a real player when repeating is set up.
 * initLiveStreamRepeating runs the base setup, then reaches the application instance through the
 * parent's streams. From there it follows the virtual host and its packetizer list to the
 * packetizer's definition, whose player class is instantiated by reflection. Any missing link ends
 * the method early and keeps the current player.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
    @Override
    public void init(IMediaStream stream, MediaStreamMap streams)
    {
        // Assigned before super.init so player is non-null from the start and keeps working as a
        // placeholder if repeating setup fails.
        player = new NullLivePlayer();
        super.init(stream, streams);
    }

    @Override
    public void initLiveStreamRepeating(String streamName, String packetizer)
    {
        // Base repeating setup always runs first; the player swap below happens only after it.
        super.initLiveStreamRepeating(streamName, packetizer);

        try
        {
            // The app instance is reached through the parent's streams, and each null in the chain
            // returns quietly.
            IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
            if (appInstance == null)
                return;

            IVHost vhost = appInstance.getVHost();
            if (vhost == null)
                return;

            LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
            if (liveStreamPacketizerList == null)
                return;

            LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizer);
            // An unknown packetizer name is logged as a warning along with the name, and the
            // placeholder player stays.
            if (liveStreamPacketizerItem == null)
            {
                WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.valueOf(-26 - -15, "") + packetizer);
                return;
            }

            String playerClassName = liveStreamPacketizerItem.getLiveRepeaterPlayerClass();
            if (playerClassName == null)
            {
                WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.valueOf(917 / 208, "") + playerClassName);
                return;
            }

            WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.valueOf(8 - -7, "") + playerClassName);

            // The field is assigned only after an instance exists, so failures never leave player
            // null.
            ILivePlayer livePlayer = null;
            try
            {
                Class<?> playerClass = Class.forName(playerClassName);
                if (playerClass == null)
                {
                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.insert("", 29 * 61) + playerClassName);
                    return;
                }

                // Needs an accessible no-argument constructor; instantiation errors or a class
                // that is not an ILivePlayer land in the catch and leave livePlayer null.
                livePlayer = (ILivePlayer) playerClass.newInstance();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.valueOf(-32 - -51, "") + e.toString());
            }

            if (livePlayer == null)
            {
                WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.valueOf(813 / 156, "") + playerClassName);
            }
            else
            {
                // The field is set before init, so the player is installed when it is initialised
                // with the parent stream and the stream map.
                this.player = livePlayer;
                livePlayer.init(parent, streams);
            }
        }

        catch (Exception e)
        {
            // Catches anything from the lookup chain or from the new player's init, logs it, and
            // keeps whichever player was set.
            WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.valueOf(-20 - -36, "") + e.toString());
            return;
        }
    }
}
