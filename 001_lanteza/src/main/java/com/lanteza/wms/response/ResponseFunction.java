/*
 * Builds one outgoing message from an AMF body list, from prepared bytes or from a raw buffer, and
 * writes it to a stream in chunks of at most chunkSize body bytes. Each message has a channel
 * number (retAMFNumber, or the id of an attached AMFObj), a type, a source id and a timecode.
 * Without an AMFObj every message gets a full 12-byte header; with one, the header is shortened
 * against the source the AMFObj kept from the previous message. ResponseFunctions queues these
 * objects and calls write in order.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction
{
	private AMFDataList body = null;
	private byte[] messageBytes = null;
	private ByteBuffer byteBuffer = null;

	private long timecode = 0L;
	private int src = 0;
	/**
	 * Defaults are type 20 and channel 3, kept unless a create method or a setter changes them.
	 */
	private int type = 20;
	private int retAMFNumber = 3;
	
	/**
	 * When true, ResponseFunctions.output stops taking queued functions after this one.
	 */
	public boolean doBreak = false;
	private AMFObj amfObject=null;
	private IClient client = null;
	private INetConnection netConnection = null;
	private boolean forceAMF0 = false;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}
	
	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
	
	/**
	 * Takes the channel number from the AMFObj's id; write also prefers that id over retAMFNumber
	 * whenever an AMFObj is set.
	 */
	public ResponseFunction(INetConnection netConnection, AMFObj amfObject)
	{
		this.doBreak = false;
		this.amfObject = amfObject;
		this.retAMFNumber = amfObject.getId();
		this.netConnection = netConnection;
	}
	
	public ResponseFunction(IClient client, AMFObj amfObject)
	{
		this.doBreak = false;
		this.amfObject = amfObject;
		this.retAMFNumber = amfObject.getId();	
		this.client = client;
	}

	/**
	 * Output goes to the stream's client when it has one, otherwise to its net connection; with
	 * neither, write reads the object encoding from the AMFObj.
	 */
	public ResponseFunction(IMediaStream stream, AMFObj amfObject)
	{
		this.doBreak = false;
		this.amfObject = amfObject;
		this.retAMFNumber = amfObject.getId();

		if(stream.getClient()!=null)
			this.client = stream.getClient();
		else if(stream.getNetConnection()!=null)
			this.netConnection = stream.getNetConnection();
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * The body is the name, the invoke id and one item built with no value; a name matched by
	 * needsAMF0 forces AMF0 regardless of the client's encoding.
	 */
	public void createDefaultMessage(String functionName, double invokeID)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(functionName));
		this.body.add(new AMFDataItem(invokeID));
		this.body.add(new AMFDataItem());
		
		if(needsAMF0(functionName))
		{
			setForceAMF0(true);
		}
	}

	/**
	 * Same as createDefaultMessage but without the trailing item, so further values are appended
	 * with addBody.
	 */
	public void createConnectMessage(String functionName, double invokeID)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(functionName));
		this.body.add(new AMFDataItem(invokeID));
		
		if(needsAMF0(functionName))
		{
			setForceAMF0(true);
		}
	}

	public void createSeekMessage(String type)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(type));
		
		if(needsAMF0(type))
		{
			setForceAMF0(true);
		}
	}

	public void createPlayStatusMessage(String type)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(type));
		
		if(needsAMF0(type))
		{
			setForceAMF0(true);
		}
	}

	public void setMessageBytes(byte[] messageBytes)
	{
		this.messageBytes = messageBytes;
	}

	/**
	 * Uses the buffer's whole backing array, ignoring its position and limit.
	 */
	public void createBroadcastMessage(ByteBuffer buffer)
	{
		this.messageBytes = buffer.array();
	}

	/**
	 * Status 0 selects type 19 and any other status selects type 16; the channel becomes 4, and
	 * source and timecode are reset to 0.
	 */
	public void createSOMessage(byte[] data, int status)
	{
		this.messageBytes = data;
		this.src = 0;
		this.type = status == 0 ? 19 : 16;
		this.timecode = 0;
		this.retAMFNumber = 4;
	}

	/**
	 * Type 9 on channel 3, with the stream id as source and ts as timecode.
	 */
	public void createEnhancedSeekMessage(byte[] data, int streamID, int ts)
	{
		this.messageBytes = data;
		this.src = streamID;
		this.type = 9;
		this.timecode = ts;
		this.retAMFNumber = 3;
	}
	
	/**
	 * Needs a create method to have built the body first; body is null until then.
	 */
	public void addBody(AMFData data)
	{
		this.body.add(data);
	}
	
	public void setBody(int i, AMFData data)
	{
		this.body.set(i,data);
	}

	/**
	 * A buffer set here wins over the body and the message bytes in write, and is sent as is, with
	 * no header and no chunking.
	 */
	public void addBytes(byte[] data)
	{
		this.byteBuffer = ByteBuffer.wrap(data);
	}

	public void setRetAMFNumber(int amfNumber)
	{
		this.retAMFNumber = amfNumber;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
	}

	public int write(OutputStream os, int chunkSize)
	{
		return write(os, false, chunkSize);
	}

	public boolean isForceAMF0()
	{
		return forceAMF0;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}
	
	/**
	 * A match against any of the three fixed names makes write skip the object-encoding lookup.
	 */
	private final boolean needsAMF0(String functionName)
	{
		return (functionName.equals(FileChunk.valueOf(-8 - 39, "")) || functionName.equals(Base64.insert("", 82 - 49)) || functionName.equals(Base64.insert("", 29 - 52)));
	}

	/**
	 * Returns the number of bytes written, headers included; on an exception it logs it and
	 * returns the count written so far. Message bytes beat the body, and with neither nothing is
	 * written and 0 is returned.
	 */
	public int write(OutputStream os, boolean forceSendHeader, int chunkSize)
	{
		int ret = 0;
		
		try
		{
			int srcID = 0;
			if (byteBuffer != null)
			{
				byte[] messageBytes = byteBuffer.array();
				os.write(messageBytes);
				ret += messageBytes.length;
			}
			else if (this.body != null || messageBytes != null)
			{
				AMFDataList body = this.body;
				long timecode = this.timecode;
				int amfNum = ((amfObject==null)?this.retAMFNumber:amfObject.getId());
				srcID = src;
				int type = this.getType();
				int bodyLen = 0;
				
				byte[] bytes = null;
				if (messageBytes != null)
				{
					bytes = messageBytes;
					bodyLen = messageBytes.length;
				}
				else if (body != null)
				{
					byte[] flagBytes = null;
					int objectEncoding = 0;
					if(!isForceAMF0())
					{
						if(client!=null)
							objectEncoding=client.getObjectEncoding();
						else if(netConnection!=null)
							objectEncoding=netConnection.getObjectEncoding();
						else if(amfObject!=null)
							objectEncoding=amfObject.getObjectEncoding();
					}

					AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
					
					if (objectEncoding > 0)
					{
						// With a non-zero object encoding, type 20 becomes 17 and type 19 becomes
						// 16, and the serialized body gets a leading zero flag byte; other types
						// keep their type and get no flag.
						if(type == 20)
						{
							type = 17;
							flagBytes = new byte[1];
							flagBytes[0] = 0;
							ctx.setTargetEncoding(objectEncoding);
						}
						else if(type == 19)
						{
							type = 16;
							flagBytes = new byte[1];
							flagBytes[0] = 0;
							ctx.setTargetEncoding(objectEncoding);
						}
					}
					
					bytes = body.serialize(ctx,flagBytes);
					bodyLen = bytes.length;
				}
				
				byte[] header = new byte[12];

				boolean extTimecode = false;
				
				// A full header is always sent here, and the channel's AMFObj from the client or
				// connection, if found, records this message's source, size, type and timecode.
				if (amfObject == null)
				{
					AMFObj amfObj = null;
					if(client!=null)
						amfObj = client.getResponseAMFObj(amfNum);
					else if(netConnection!=null)
						amfObj = netConnection.getResponseAMFObj(amfNum);
					
					if (amfObj != null)
					{
						amfObj.setSrc(srcID);
						amfObj.setSize(bodyLen);
						amfObj.setType(type);
						amfObj.setTimecode(timecode);
					}

					// Timecodes from 0xFFFFFF up do not fit in three bytes, so the field holds
					// 0xFFFFFF and the full four-byte timecode follows the header; 20000000, for
					// example, takes this path.
					if (timecode >= 16777215L)
					{
						header[1] = (byte) 0xFF;
						header[2] = (byte) 0xFF;
						header[3] = (byte) 0xFF;
						extTimecode = true;
					}
					else
					{
						header[1] = (byte) (0xFF & (timecode >> 16));
						header[2] = (byte) (0xFF & (timecode >> 8));
						header[3] = (byte) (0xFF & timecode);
					}

					header[4] = (byte) (0xFF & (bodyLen >> 16));
					header[5] = (byte) (0xFF & (bodyLen >> 8));
					header[6] = (byte) (0xFF & bodyLen);
					header[7] = (byte) (type & 0xFF);

					// The source id is the only field stored low byte first; the length and the
					// timecode are high byte first.
					header[8] = (byte) (0xFF & srcID);
					header[9] = (byte) (0xFF & (srcID >> 8));
					header[10] = (byte) (0xFF & (srcID >> 16));
					header[11] = (byte) (0xFF & (srcID >> 24));
					
					// Channels 64 and up replace header byte 0 with a two-byte field holding the
					// channel minus 64, or three bytes when that exceeds 255, high byte last:
					// channel 400 gives 336 and the bytes 1, 0x50, 0x01.
					if (amfNum >= 64)
					{
						int tAMFNum = amfNum - 64;
						byte headerType = 0;						
						int headerSize = (tAMFNum > 255) ? 3 : 2;
						byte[] amfIDField = new byte[headerSize];
						amfIDField[0] = (byte) (headerType + (amfIDField.length - 2));
						amfIDField[1] = (byte) (0xFF & tAMFNum);

						if (amfIDField.length == 3)
							amfIDField[2] = (byte) (0xFF & (tAMFNum >> 8));

						os.write(amfIDField, 0, amfIDField.length);
						os.write(header, 1, header.length - 1);
						ret += (header.length - 1 + amfIDField.length);
					}
					else
					{
						header[0] = (byte) (0xFF & amfNum);

						os.write(header);
						ret += header.length;
					}
					
					if(extTimecode)
					{
						header[0] = (byte) (0xFF & (timecode >> 24));
						header[1] = (byte) (0xFF & (timecode >> 16));
						header[2] = (byte) (0xFF & (timecode >> 8));
						header[3] = (byte) (0xFF & timecode);
						os.write(header, 0, 4);
						ret += 4;
					}
				}
				else
				{
					// forceSendHeader makes this count as new; clearing the AMFObj's new flag
					// means the next message on it is compared with this one.
					boolean isNew = amfObject.isNew() | forceSendHeader;

					amfObject.setNew(false);

					int headerSize = 1;
					header[0] = (byte) (0xFF & amfNum);

					// A new message or a changed source adds the four source bytes, and any
					// message that takes this branch is then treated as new.
					if (isNew || amfObject.getSrc() != srcID)
					{
						header[8] = (byte) (0xFF & srcID);
						header[9] = (byte) (0xFF & (srcID >> 8));
						header[10] = (byte) (0xFF & (srcID >> 16));
						header[11] = (byte) (0xFF & (srcID >> 24));
						amfObject.setSrc(srcID);
						headerSize += 4;
						isNew = true;
					}

					// the length and type fields are always sent
					if (!isNew && amfObject.getSize() == bodyLen && amfObject.getType() == type)
					{
					}

					header[4] = (byte) (0xFF & (bodyLen >> 16));
					header[5] = (byte) (0xFF & (bodyLen >> 8));
					header[6] = (byte) (0xFF & bodyLen);
					header[7] = (byte) type;
					amfObject.setSize(bodyLen);
					amfObject.setType(type);
					// Length, type and timecode are written every time, so headerSize ends at 8
					// when the source is unchanged and the message is not new, or at 12 otherwise.
					headerSize += 4;

					if (true || amfObject.getTimecode() != timecode)
					{
						if (timecode >= 16777215L)
						{
							header[1] = (byte) 0xFF;
							header[2] = (byte) 0xFF;
							header[3] = (byte) 0xFF;
							extTimecode = true;
						}
						else
						{
							header[1] = (byte) (0xFF & (timecode >> 16));
							header[2] = (byte) (0xFF & (timecode >> 8));
							header[3] = (byte) (0xFF & timecode);
						}
						amfObject.setTimecode(timecode);
						headerSize += 3;
					}

					if (AMFObj.AMFDEBUGHEADERSIZE)
					{
						String msg = Base64.insert("", -19 - -31) + headerSize;
						if (headerSize <= 4)
							WMSLoggerFactory.getLogger(null).error(msg);
						else
							WMSLoggerFactory.getLogger(null).info(msg);
					}

					if (amfNum >= 64)
					{
						int tAMFNum = amfNum - 64;
						int hSize = (tAMFNum > 255) ? 3 : 2;
						byte[] amfIDField = new byte[hSize];

						// The top two bits of the first byte mark the header size: 0 for 12 bytes,
						// 0x40 for 8, 0x80 for 4 and 0xC0 for 1, while the low bits hold 0 or 1
						// for the two-byte or three-byte channel form.
						switch (headerSize)
						{
							case 1:
								amfIDField[0] = (byte) (192 + (hSize - 2));
								break;
							case 4:
								amfIDField[0] = (byte) (128 + (hSize - 2));
								break;
							case 8:
								amfIDField[0] = (byte) (64 + (hSize - 2));
								break;
							case 12:
								amfIDField[0] = (byte) (0 + (hSize - 2));
								break;
							default:
								break;
						}
						amfIDField[1] = (byte) (0xFF & tAMFNum);

						if (hSize == 3)
							amfIDField[2] = (byte) (0xFF & (tAMFNum >> 8));

						os.write(amfIDField, 0, hSize);
						// headerSize - 1 header bytes from index 1 follow the channel field, so an
						// 8-byte header sends timecode, length and type but no source.
						os.write(header, 1, headerSize - 1);
						ret += headerSize - 1 + hSize;
					}
					else
					{
						switch (headerSize)
						{
							case 1:
							{
								header[0] |= 0xC0;
							}
							break;
							case 4:
							{
								header[0] |= 0x80;
							}
							break;
							case 8:
							{
								header[0] |= 0x40;
							}
							break;
							default:
								break;
						}

						os.write(header, 0, headerSize);
						ret+=headerSize;
					}

					if(extTimecode)
					{
						header[0] = (byte) (0xFF & (timecode >> 24));
						header[1] = (byte) (0xFF & (timecode >> 16));
						header[2] = (byte) (0xFF & (timecode >> 8));
						header[3] = (byte) (0xFF & timecode);
						os.write(header, 0, 4);
						ret += 4;
					}
				}

				// The body goes out in slices of at most chunkSize bytes, and chunkSize must be
				// positive for the loop to advance. Every slice after the first is preceded by a
				// one-byte-form header with the 0xC0 bits set and, for large timecodes, by the
				// four extended timecode bytes again. A 300-byte body with chunkSize 128 goes out
				// as 128, 128 and 44 bytes, with two such headers. An empty body still runs the
				// loop once and writes no body bytes.
				int curBytePos = 0;
				int bytesToRead = bytes.length;
			
				do
				{
					if (curBytePos > 0)
					{
						int headerSize = 1;
						int amfNumAdj = amfNum;

						if (amfNumAdj >= 64)
						{
							amfNumAdj -= 64;
							headerSize = (amfNumAdj > 255) ? 3 : 2;
							byte[] amfIDField = new byte[headerSize];

							amfIDField[0] = (byte) (0xC0 + headerSize - 2);
							amfIDField[1] = (byte) (0xFF & amfNumAdj);

							if (amfIDField.length == 3)
								amfIDField[2] = (byte) (0xFF & (amfNumAdj >> 8));
							os.write(amfIDField);
							ret+=amfIDField.length;
						}
						else
						{
							byte amf0[] = new byte[1];
							amf0[0] = (byte) (0xFF & amfNumAdj);
							amf0[0] |= 0xC0;
							os.write(amf0);
							ret+=amf0.length;
						}
						
						if(extTimecode)
						{
							header[0] = (byte) (0xFF & (timecode >> 24));
							header[1] = (byte) (0xFF & (timecode >> 16));
							header[2] = (byte) (0xFF & (timecode >> 8));
							header[3] = (byte) (0xFF & timecode);
							os.write(header, 0, 4);
							ret += 4;
						}
					}
					int bytesToSend = chunkSize;
					if (bytesToSend > bytesToRead - curBytePos)
						bytesToSend = bytesToRead - curBytePos;

					os.write(bytes, curBytePos, bytesToSend);
					ret+=bytesToSend;

					curBytePos += bytesToSend;
				} while (curBytePos != bytesToRead);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(FileChunk.valueOf(759 / 148, "") + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

}
