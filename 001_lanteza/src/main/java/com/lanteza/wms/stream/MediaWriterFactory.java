/*
 * Creates a media writer by looking up its definition in a MediaWriterList by lowercased name,
 * instantiating the definition's base class by reflection, and attaching the definition and parent
 * stream to it. If the name is unknown or any exception occurs, it logs an error and returns null
 * rather than throwing.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
    public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriterName, IMediaStream parent)
    {
        IMediaWriter mediaWriter = null;
        try
        {
            MediaWriterItem mi = mediaWriterList.getMediaWriterDef(mediaWriterName.toLowerCase());
            if (mi != null)
            {
                // The class needs an accessible no-argument constructor and must implement
                // IMediaWriter; otherwise the exception is caught and null is returned.
                mediaWriter = (IMediaWriter) Class.forName(mi.getBaseClass()).newInstance();
                if (mediaWriter != null)
                {
                    mediaWriter.setMediaWriterItem(mi);
                    mediaWriter.setParent(parent);
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.valueOf(11 * 5, "") + mediaWriterName);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.valueOf(17 * 5, "") + e.toString());
        }

        return mediaWriter;
    }
}
