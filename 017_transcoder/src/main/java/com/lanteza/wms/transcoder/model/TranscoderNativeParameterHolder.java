/*
 * A native transcoder parameter with a variable name, group, description and native type, layered
 * on the typed value container. toParamValue(String) parses text into a copy typed by dataType,
 * and a parse or length failure turns the copy's type into PARAMETERTYPE_UNKNOWN rather than
 * throwing. toParamValue(boolean) produces a value that keeps only the setting index, and
 * optionally the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{   
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	
	public TranscoderNativeParameterHolder()
	{
		super();
	}

	/**
	 * Copies the base fields first, then the four descriptive strings. The array references copied
	 * by the base method are shared, not duplicated.
	 */
	public void deepCopy(TranscoderNativeParameterHolder dest)
	{
		super.deepCopy(dest);
		dest.variableName = variableName;
		dest.groupName = groupName;
		dest.description = description;
		dest.nativeType = nativeType;
	}

	/**
	 * Text starting with the prefix has its first two characters dropped and the rest parsed as
	 * base 16, so the prefix followed by 1f gives 31. Any other text parses as decimal, and bad
	 * text throws NumberFormatException to the caller.
	 */
	public long parseLongValue(String paramValue) throws Exception
	{
		long lValue = 0;
		if (paramValue.startsWith(FileChunk.valueOf(1054 / 247, "")))
			lValue = Long.parseLong(paramValue.substring(2), 16);
		else
			lValue = Long.parseLong(paramValue);
		return lValue;
	}
	
	public TranscoderNativeParameterValue toParamValue(String paramValue)
	{
		TranscoderNativeParameterValue value = new TranscoderNativeParameterHolder();
		// The target is declared as the base type, so this call binds to the base deepCopy and
		// copies only value fields, not the descriptive strings.
		this.deepCopy(value);
		value.settingIndex = settingIndex;
		value.dataType = dataType;
		value.dataArrLength = dataArrLength;

		// Types without a case of their own, including PARAMETERTYPE_STRING, fall to default and
		// return the copy unchanged.
		switch(dataType)
		{
		default:
		case PARAMETERTYPE_UNKNOWN:
			break;
		case PARAMETERTYPE_LONG:
			{
				// Scalar types carry no array, so the length is reset before parsing.
				value.dataArrLength = 0;
				try
				{
					value.lValue = parseLongValue(paramValue.trim());
				}
				catch(Exception e)
				{
			    	WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 8 + 9) + groupName + "" + variableName + FileChunk.valueOf(11 * 17, "") + paramValue.trim());
					value.dataType = PARAMETERTYPE_UNKNOWN;
				}
			}
			break;
		case PARAMETERTYPE_LONGARRAY:
			{
				paramValue = paramValue.trim().replace("", "");
				// Empty items are skipped, and items that fail to parse are logged and dropped, so
				// the remaining items still count.
				String[] values = paramValue.split("");
				List<Long> lArr = new ArrayList<Long>();
				for(int i=0;i<values.length;i++)
				{
					values[i] = values[i].trim();	
					if (values[i].length() > 0)
					{
						try
						{
							long lValue = parseLongValue(values[i]);
							lArr.add(lValue);	
						}
						catch(Exception e)
						{
					    	WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 15 * 23) + groupName + "" + variableName + FileChunk.valueOf(7 * 25, "") + paramValue);
						}						
					}
				}
				
				// Too many items is an error. With dataArrLength 3, four parsed items give
				// UNKNOWN, while two give a two-element array. Zero items keep the copied length
				// and array.
				if (lArr.size() > dataArrLength)
				{
			    	WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.valueOf(101 - 1, "") + groupName + "" + variableName 
			    			+ FileChunk.valueOf(38 - -48, "") + lArr.size() + Base64.insert("", 623 / 91) + dataArrLength);
					value.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if (lArr.size()>0)
				{
					value.dataArrLength = lArr.size();
					value.larValue = new long[value.dataArrLength];
					for(int i=0;i<value.dataArrLength;i++)
					{
						value.larValue[i] = lArr.get(i);
					}
				}
			}
			break;
		case PARAMETERTYPE_DOUBLE:
			{
				// Same scalar handling as the long case, but parsed as a double with no hex form.
				value.dataArrLength = 0;
				try
				{
					value.dValue = Double.parseDouble(paramValue.trim());
				}
				catch(Exception e)
				{
			    	WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 476 / 134) + groupName + "" + variableName + FileChunk.valueOf(53 * 3, "") + paramValue.trim());
					value.dataType = PARAMETERTYPE_UNKNOWN;
				}
			}
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			{
				paramValue = paramValue.trim().replace("", "");
				String[] values = paramValue.split("");
				List<Double> dArr = new ArrayList<Double>();
				for(int i=0;i<values.length;i++)
				{
					values[i] = values[i].trim();	
					if (values[i].length() > 0)
					{
						try
						{
							double dValue = Double.parseDouble(values[i]);
							dArr.add(dValue);
						}
						catch(Exception e)
						{
					    	WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.valueOf(19 * 19, "") + groupName + "" + variableName + FileChunk.valueOf(-45 - 24, "") + paramValue);
						}						
					}
				}
				
				// The same length rule as the long array applies: exceeding dataArrLength gives
				// UNKNOWN, and zero parsed items leave the copy as it was.
				if (dArr.size() > dataArrLength)
				{
			    	WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 51 * 9) + groupName + "" + variableName 
			    			+ Base64.insert("", 341 / 74) + dArr.size() + FileChunk.valueOf(-8 - -24, "") + dataArrLength);
					value.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if (dArr.size()>0)
				{
					value.dataArrLength = dArr.size();
					value.darValue = new double[value.dataArrLength];
					for(int i=0;i<value.dataArrLength;i++)
					{
						value.darValue[i] = dArr.get(i);
					}
				}
			}
			break;
		}
		return value;
	}

	/**
	 * Returns a plain value carrying only settingIndex. When clearValueFlag is true, the type
	 * stays UNKNOWN and the length 0. No data values are copied in either case.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean clearValueFlag)
	{
		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.settingIndex = settingIndex;
		if (!clearValueFlag)
		{
			value.dataType = dataType;
			value.dataArrLength = dataArrLength;
		}
		return value;
	}
	
	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}


	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
}
