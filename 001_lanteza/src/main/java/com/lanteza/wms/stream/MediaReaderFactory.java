/*
 * Creates a media reader by name. It looks up the lowercased name in the reader list, instantiates
 * the definition's class by reflection, and gives the new reader its item and the item's
 * properties. It then notifies the application instance. Any failure is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
    public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderName)
    {
        IMediaReader mediaReader = null;
        try
        {
            // The key is lowercased first, so only lowercase list keys ever match. A null name
            // throws here and ends in the catch, returning null.
            MediaReaderItem mi = mediaReaderList.getMediaReaderDef(mediaReaderName.toLowerCase());
            if (mi != null)
            {
                // Needs a public no-argument constructor. A missing class, or one that is not an
                // IMediaReader, throws and is logged below.
                mediaReader = (IMediaReader) Class.forName(mi.getBaseClass()).newInstance();
                if (mediaReader != null)
                {
                    mediaReader.setMediaReaderItem(mi);
                    mediaReader.setProperties(mi.getProperties());
                    // With no application instance, the create notification is skipped but the
                    // reader is still returned.
                    if (appInstance != null)
                        appInstance.notifyMediaReaderCreate(mediaReader);
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: media reader not found: " + mediaReaderName);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: " + e.toString());
        }

        return mediaReader;
    }
}
