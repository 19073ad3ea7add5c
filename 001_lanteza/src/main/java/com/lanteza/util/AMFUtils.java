package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public static AMFData[] convertParams(Object params[])
	{
		AMFData[] result = null;
		if (params != null && params.length > 0)
		{
			result = new AMFData[params.length];
			
			for(int i=0;i<params.length;i++)
			{
				Object p = params[i];

				try
				{
					if (p == null)
					{
						result[i] = new AMFDataItem();
					}
					else if (p instanceof Double)
					{
						result[i] = new AMFDataItem(((Double)p).doubleValue());
					}
					else if (p instanceof Float)
					{
						result[i] = new AMFDataItem(((Float)p).doubleValue());
					}
					else if (p instanceof Long)
					{
						result[i] = new AMFDataItem(((Long)p).longValue());
					}
					else if (p instanceof Integer)
					{
						result[i] = new AMFDataItem(((Integer)p).intValue());
					}
					else if (p instanceof Short)
					{
						result[i] = new AMFDataItem(((Short)p).intValue());
					}
					else if (p instanceof Byte)
					{
						result[i] = new AMFDataItem(((Byte)p).intValue());
					}
					else if (p instanceof Number)
					{
						result[i] = new AMFDataItem(((Number)p).doubleValue());
					}
					else if (p instanceof Date)
					{
						result[i] = new AMFDataItem((Date)p);
					}
					else if (p instanceof Boolean)
					{
						result[i] = new AMFDataItem(((Boolean)p).booleanValue());
					}
					else if (p instanceof String)
					{
						result[i] = new AMFDataItem((String)p);
					}
					else if (p instanceof StringBuffer)
					{
						result[i] = new AMFDataItem(((StringBuffer)p).toString());
					}
					else if (p instanceof byte[])
					{
						result[i] = new AMFDataItem((byte[])p);
					}
					else if (p instanceof ByteBuffer)
					{
						result[i] = new AMFDataItem(((ByteBuffer)p).array());
					}
					else if (	p instanceof AMFData || 
								p instanceof AMFDataMixedArray || p instanceof AMFDataArray || p instanceof AMFDataItem ||
								p instanceof AMFDataList || 
								p instanceof AMFDataObj) 
					{
						result[i] = (AMFData)p;
					}
					else
					{
						result[i] = new AMFDataItem(p.toString());
					}
				}
				catch (Exception e) 
				{
					result[i] = new AMFDataItem(FileChunk.valueOf(-20 - -29, "lxyc\u007f"));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(FileChunk.valueOf(40 - -34, ")$\";+=$\u00013!58%mx") + p.getClass().getName()+Base64.insert("6-", -39 - 35)+e.toString());
				}
			}
		}
		return result;
	}	
	
}
