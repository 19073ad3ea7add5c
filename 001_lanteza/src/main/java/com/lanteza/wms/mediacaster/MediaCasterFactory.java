/*
 * Creates a media caster by loading the class named in the definition, instantiating it through
 * its no-argument constructor and calling init with the given arguments. Any exception is logged
 * with the definition name and a stack trace, and the method then returns null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		try
		{
			Class baseMediaCasterClass = Class.forName(mediaCasterDef.getBaseClass());
			
			if (baseMediaCasterClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.insert("", 10)+mediaCasterDef.getBaseClass());
			}
			else
			{
				// newInstance needs an accessible no-argument constructor, and the class must
				// implement IMediaCaster, or an exception reaches the catch below.
				mediaCaster = (IMediaCaster)baseMediaCasterClass.newInstance();
				if (mediaCaster == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", -10)+mediaCasterDef.getBaseClass());
				else
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", -73)+mediaCasterDef.getName()+Base64.insert("", -54)+e.toString());
			e.printStackTrace();
		}
		
		return mediaCaster;
	}
}
