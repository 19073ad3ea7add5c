/*
 * A live stream used as an HTTP streamer repeater buffer. It starts with a NullLiveReceiver
 * placeholder, then swaps in a real receiver when repeating is set up. initLiveStreamRepeating
 * runs the base setup, then follows the application instance, its virtual host, and that host's
 * packetizer list to the packetizer's definition. It reads the receiver class name from there and
 * instantiates it by reflection. Any missing link along the way ends the method early and keeps
 * the current receiver.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{

    @Override
    public void init(MediaStreamMap streamMap, int transport, WMSProperties properties)
    {
        // Assigned before super.init so the field is non-null from the start and stays a working
        // placeholder if repeating setup later fails.
        liveReceiver = new NullLiveReceiver();
        super.init(streamMap, transport, properties);
    }

    @Override
    public void initLiveStreamRepeating(String streamName, String packetizer)
    {
        // Base repeating setup always runs first; the receiver swap below happens only after it.
        super.initLiveStreamRepeating(streamName, packetizer);

        try
        {
            // Each null in the app instance, vhost and packetizer list chain returns quietly with
            // no log.
            IApplicationInstance appInstance = getStreams().getAppInstance();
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
            // placeholder receiver stays.
            if (liveStreamPacketizerItem == null)
            {
                WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.valueOf(634 / 152, "") + packetizer);
                return;
            }

            String receiverClassName = liveStreamPacketizerItem.getLiveRepeaterReceiverClass();
            if (receiverClassName == null)
            {
                WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.insert("", 47 * 21) + receiverClassName);
                return;
            }

            WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(FileChunk.valueOf(119 - 14, "") + receiverClassName);

            // This local shadows the field; the field is assigned only once an instance has been
            // created.
            ILiveReceiver liveReceiver = null;
            try
            {
                Class<?> liveReceiverClass = Class.forName(receiverClassName);
                if (liveReceiverClass == null)
                {
                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.insert("", 46 - 26) + receiverClassName);
                    return;
                }

                // Needs an accessible no-argument constructor; instantiation errors or a class
                // that is not an ILiveReceiver land in the catch below and leave the local null.
                liveReceiver = (ILiveReceiver) liveReceiverClass.newInstance();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.insert("", 44 - 14) + e.toString());
            }

            if (liveReceiver == null)
            {
                WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.valueOf(54 + 39, "") + receiverClassName);
            }
            else
            {
                // The field is set before init, so the receiver is already installed when it is
                // initialised with this stream.
                this.liveReceiver = liveReceiver;
                liveReceiver.init(this);
            }

        }

        catch (Exception e)
        {
            // Catches anything from the lookup chain or from the new receiver's init, logs it, and
            // leaves whichever receiver was set.
            WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.valueOf(436 / 107, "") + e.toString());
            return;
        }
    }
}
