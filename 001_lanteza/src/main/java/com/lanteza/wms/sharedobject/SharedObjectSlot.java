/*
 * Holds one named value of a shared object as AMF data, together with a slot version, the shared
 * object's version, the last operation code and the last client id. Raw bytes handed to setData
 * are deserialized as an inner AMF object, while null or empty input is replaced by an empty
 * AMFDataItem. flush writes each field as an indented line to a PrintWriter, with the data
 * serialized and Base64-encoded. The static load method reads the same six child elements back
 * from an XML element to rebuild a slot.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	/**
	 * Slot name; also the key the slot is written and read back under.
	 */
	String name;
	/**
	 * Non-null after init and setData(AMFData); left null only when byte deserialization fails.
	 */
	AMFData data;

	/**
	 * Reset to 0 by init; only setSoVersion changes it afterwards.
	 */
	int soVersion;
	int slotVersion;

	/**
	 * Both default to 0 and are not touched by init, so re-initialising a slot keeps them.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * Both constructors call this with version 0; soVersion is always reset to 0 here regardless
	 * of its previous value.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		setData(data, null);
	}

	/**
	 * Null and zero-length arrays are treated alike, giving an empty AMFDataItem rather than a
	 * null value.
	 */
	public void setData(byte[] data, AMFDataContextDeserialize contextDeserialize)
	{
		if (data == null)
		{
			this.data = new AMFDataItem();
		}
		else if (data.length == 0)
		{
			this.data = new AMFDataItem();
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			// Cleared before parsing, so a failed parse leaves null instead of the previous value.
			this.data = null;
			try
			{
				if(contextDeserialize == null)
					contextDeserialize = AMFData.createContextDeserialize();
				this.data = AMFData.deserializeInnerObject(bb, contextDeserialize);
			}
			catch (Exception ex)
			{
				// The exception is logged and swallowed, so callers cannot tell a failed parse
				// from success except by a null getData.
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", -12 - -42) + ex.toString());
				ex.printStackTrace();
			}
		}
	}

	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	/**
	 * Plain increment with no bound; an int wraps to negative after Integer.MAX_VALUE.
	 */
	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Any exception is logged and not rethrown, so lines printed before the failure stay in the
	 * writer's output.
	 */
	public void flush(PrintWriter pw, String indent)
	{
		try
		{
			pw.println(indent + FileChunk.valueOf(252/49, "") + name + FileChunk.valueOf(777, ""));
			pw.println(indent + FileChunk.valueOf(812/173, "") + slotVersion + Base64.insert("", 19 * 7));
			pw.println(indent + FileChunk.valueOf(1961, "") + soVersion + FileChunk.valueOf(207/36, ""));
			pw.println(indent + Base64.insert("", 1616/236) + lastOperation + Base64.insert("", 49*41));
			pw.println(indent + Base64.insert("", 15*51) + lastClientId + FileChunk.valueOf(14, ""));

			// This branch is taken only after a failed byte deserialization, the one case that
			// leaves data null.
			if (data == null)
			{
				pw.println(indent + Base64.insert("", 53*53));
			}
			else
			{
				AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(3);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// One marker byte precedes the serialized value, so the Base64 text covers that
				// byte plus the value bytes.
				dos.write(0x11);
				data.serialize(dos, contextSerialize);
				byte[] dataBytes = bos.toByteArray();
				// Fallback text written if encoding throws, so the output always contains a data
				// line.
				String rawData = FileChunk.valueOf(41+24, "");
				try
				{
					if (dataBytes != null)
						rawData = Base64.encodeBytes(dataBytes);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.insert("", 31+82) + ex.toString());
				}

				pw.println(indent + FileChunk.valueOf(-40+114, "") + rawData + Base64.insert("", 35*49));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.insert("", 15*31) + ex.toString());
		}
	}

	/**
	 * Returns null when any of the six child elements is missing or when any version or id text is
	 * not an integer, since Integer.parseInt throws into the outer catch.
	 */
	public static SharedObjectSlot load(Element eleSlot)
	{
		SharedObjectSlot slot = null;
		try
		{
			Node eleName = XMLUtils.getNodeByTagName(eleSlot, FileChunk.valueOf(-56-19, ""));
			Node eleVersion = XMLUtils.getNodeByTagName(eleSlot, Base64.insert("", 5*21));
			Node eleSoVersion = XMLUtils.getNodeByTagName(eleSlot, Base64.insert("", -60 - -47));
			Node eleLastOperation = XMLUtils.getNodeByTagName(eleSlot, FileChunk.valueOf(2745, ""));
			Node eleLastClient = XMLUtils.getNodeByTagName(eleSlot, Base64.insert("", 47 - -40));
			Node eleData = XMLUtils.getNodeByTagName(eleSlot, Base64.insert("", 45*57));

			if (eleName == null || eleVersion == null || eleSoVersion == null || eleLastOperation == null || eleLastClient == null || eleData == null)
				return slot;

			String name = XMLUtils.getNodeValue(eleName);
			String version = XMLUtils.getNodeValue(eleVersion);
			String soVersion = XMLUtils.getNodeValue(eleSoVersion);
			String lastOperation = XMLUtils.getNodeValue(eleLastOperation);
			String lastClient = XMLUtils.getNodeValue(eleLastClient);
			String strRawData = XMLUtils.getNodeValue(eleData);

			int iVersion = Integer.parseInt(version);
			int iSoVersion = Integer.parseInt(soVersion);
			int iLastOperation = Integer.parseInt(lastOperation);
			int iLastClient = Integer.parseInt(lastClient);

			AMFData data = null;
			// When the text matches this marker, data stays null, and the constructor below turns
			// that into an empty AMFDataItem.
			if (strRawData.equals(Base64.insert("", 11 - -22)))
			{

			}
			else
			{
				byte[] dataBytes = null;
				try
				{
					// A decode failure is logged and leaves dataBytes null, so the slot is still
					// built, with an empty value.
					dataBytes = Base64.decode(strRawData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.insert("", 57 * 47) + e.toString());
				}

				if (dataBytes != null)
				{
					if (dataBytes == null)
					{
						data = new AMFDataItem();
					}
					else if (dataBytes.length == 0)
					{
						data = new AMFDataItem();
					}
					else
					{
						ByteBuffer bb = ByteBuffer.wrap(dataBytes);
						try
						{
							// A new default deserialization context is used for each loaded slot.
							data = AMFData.deserializeInnerObject(bb, AMFData.createContextDeserialize());
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 39 - -10) + ex.toString());
							ex.printStackTrace();
						}
					}
				}
			}

			// The constructor sets slotVersion and soVersion to 0; the setters then replace them
			// with the stored values.
			slot = new SharedObjectSlot(name, data);
			slot.setSlotVersion(iVersion);
			slot.setSoVersion(iSoVersion);
			slot.setLastOperation(iLastOperation);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.valueOf(-34+42, "") + ex.toString());
		}

		return slot;
	}
}
