/*
 * Builds a de-packetizer from an RTPDePacketizerItem. It merges the item's properties, then the
 * application instance's RTP properties, so instance keys win. It then loads the item's base class
 * by name, optionally wraps the instance in a wrapper class named in the merged properties, and
 * calls setProperties before init. Exceptions are caught and logged, so callers must handle a null
 * result.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	/**
	 * With no application instance, only the item's properties apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		return createInstance(rtpContext, dePacketizerItem, null); 
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		
		try
		{
			WMSProperties rtpProperties = new WMSProperties();
			
			if(dePacketizerItem != null)
				rtpProperties.putAll(dePacketizerItem.getProperties());
			if(appInstance!=null)
				rtpProperties.putAll(appInstance.getRTPProperties());
	
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
			
			// A wrapper class that fails to load is logged and dropped, and the bare de-packetizer
			// is still built.
			String rtpDePacketizerWrapperClass = rtpProperties.getPropertyStr(Base64.insert("", -38 + 69));
			if(rtpDePacketizerWrapperClass!=null)
			{
				try
				{
					Class<?> c = Class.forName(rtpDePacketizerWrapperClass);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)c.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.insert("", 409 / 61) + rtpDePacketizerWrapperClass + Base64.insert("", 41 * 39) + e.toString());
					e.printStackTrace();
					rtpDePacketizerWrapper = null;
				}
			}
			
			 String rtpDePacketizerClass = dePacketizerItem.getBaseClass();
			 try
			 {
			    Class<?> c = Class.forName(rtpDePacketizerClass);
			    if (c == null)
			    {
			     WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.insert("", 6 + 123) + rtpDePacketizerWrapperClass + "");
			    }
			    else
			    {
			     rtpDePacketizer = ((IRTPDePacketizer)c.newInstance());
			    }
			 }
			 catch (Exception e)
			 {
			     // A LicensingException leaves the result null without any log entry.
			     if (!(e instanceof LicensingException))
			    {
			    	WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.insert("", 62 + 91) + rtpDePacketizerClass + FileChunk.valueOf(-44 + 83, "") + e.toString());
			    	e.printStackTrace();
			    }
			 }
			 
			 if(rtpDePacketizer!=null)
			 {
				 // The wrapper takes the de-packetizer's place, so setProperties and init are
				 // called on the wrapper.
				 if(rtpDePacketizerWrapper!=null)
				 {
					 rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					 rtpDePacketizer = rtpDePacketizerWrapper;
				 }
				 
				 // set properties
				 rtpDePacketizer.setProperties(rtpProperties);
				
				 // allow de-packetizer to init
				 rtpDePacketizer.init(rtpContext, dePacketizerItem);
			 }
			 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.valueOf(-40 - 24, "") + e.toString());
			e.printStackTrace();
		}
		
		return rtpDePacketizer;
	}
}
