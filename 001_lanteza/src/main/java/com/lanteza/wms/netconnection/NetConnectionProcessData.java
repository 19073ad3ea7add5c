/*
 * Parses RTMP chunks from newly read bytes, joined after any bytes left over from the previous
 * call. Each chunk header updates the per-chunk-stream AMFObj kept on the connection, and the
 * payload slice is appended to it. A complete audio, video or data message goes to a media stream.
 * Control messages change the chunk size or answer user control events. Command-type messages
 * become RequestFunctions run through NetConnectionProcessFunctions. A cut-off chunk is saved as
 * leftover data, and partial functions are parked on the connection.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * nRead counts the new bytes, which sit just before inBuf's limit. Complete messages are
	 * handled within the call, and requestFunctions keeps only non-partial entries at the end.
	 * Exceptions are logged and swallowed, and inBuf is released on every exit.
	 */
	public static void processNextRequest(INetConnection netConnection, ByteBuffer inBuf, int streamId, int nRead, List requestFunctions)
	{
		try
		{
			int offset = 0;
			
			byte[] inBytes=null;
			int nReadNew = 0;
			
			//if we have leftover data from the last read handle it first.
			byte[] leftOverBytes = netConnection.getLeftOverData();
			netConnection.clearLeftOverData();
			
			// Leftover bytes go first, followed by the new bytes copied from limit-nRead; offset
			// stays 0 and nReadNew is the combined length.
			if(leftOverBytes != null)
			{
				nReadNew = leftOverBytes.length+nRead;
				inBytes = new byte[nReadNew];
				System.arraycopy(leftOverBytes, 0, inBytes, 0, leftOverBytes.length);
				inBuf.position(inBuf.limit()-nRead);
				inBuf.get(inBytes, leftOverBytes.length, nRead);
			}
			else
			{
				nReadNew = nRead;
				try
				{
					// Without leftover data, the backing array is parsed in place. offset starts
					// at limit-nRead and nReadNew becomes limit, an end index rather than a count:
					// limit 300 and nRead 100 give offset 200 and end 300.
					inBytes = inBuf.array();
					offset = inBuf.limit()-nRead;
					nReadNew += offset;
				}
				catch(Exception e) {}
				
				if(inBytes == null)
				{
					inBytes = new byte[nRead];
					inBuf.position(inBuf.limit()-nRead);
					inBuf.get(inBytes);
				}
			}
	
			int messageHeaderLength = 0;
			
			AMFObj amfObj = null;
			int lastWmsNumber = -1;
			RequestFunction func = null;
			
			boolean closed = false;
	
			// Functions left partial by the previous call are seeded back by wmsNumber, so the
			// rest of their chunks can find them.
			Map updatedFunctions = new HashMap();
			Map partialFunctions = netConnection.getPartialFunctions();
			Iterator iter = partialFunctions.keySet().iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer)iter.next();
				updatedFunctions.put(key, partialFunctions.get(key));
				requestFunctions.add(partialFunctions.get(key));
			}
			netConnection.clearPartialFunctions();
			
			List reqAMFObjs = netConnection.getReqAMFObjs();
	
			MediaStreamMap streams = netConnection.getStreams();
			IMediaStream mediaStream = null;
			int lastDataSrc = -1;
			
			int dataPos = 0;
			int messageOffset = 0;
			
			int receiveChunkSize = (int)netConnection.getReceiveChunkSize();
			int chunkSize = 0;
			int wmsNumber = 0;
	
			do
			{
				// dataPos marks the start of this chunk; every leftover break rewinds offset to
				// it, so the whole chunk is parsed again once more bytes arrive.
				dataPos = offset;
				messageHeaderLength = 1;
	
				// The top two bits of the first byte select the header format: 0x00 gives 12
				// bytes, 0x40 eight, 0x80 four and 0xC0 just the basic byte. For example, 0x43
				// means an 8-byte header on chunk stream 3.
				switch(((int)inBytes[offset])&0xC0)
				{
					case 0:
						messageHeaderLength = 12;
						break;
					case 0x40:
						messageHeaderLength = 8;
						break;
					case 0x80:
						messageHeaderLength = 4;
						break;
					case 0xC0:
						messageHeaderLength = 1;
						break;
					default:
						String h = Integer.toHexString(inBytes[offset]&0xFF);
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.valueOf(57*13,"")+h+Base64.insert("", 18+43)+offset);
						if(!closed)
						{
							closed = true;
							netConnection.close();
						}
						break;
				}
	
				messageOffset = 0;
	
				wmsNumber = inBytes[offset]&0x3f;
	
				if(wmsNumber <= 1)
				{
					offset++;
	
					messageOffset += wmsNumber+1;
	
					if(offset+messageOffset > nReadNew)
					{
						offset = dataPos;
						//leftover
						break;
					}
	
					// Low six bits of 0 or 1 mean one or two extra bytes hold the number minus 64,
					// so 0x00 followed by 0x05 gives stream 69. The next line leaves offset on the
					// last id byte, so the shared offset++ below steps past the basic header in
					// both forms.
					wmsNumber = 64+BufferUtils.byteArrayToInt(inBytes, offset, messageOffset, true);
					offset += messageOffset-1;
				}
	
				// Each chunk stream keeps its own AMFObj in reqAMFObjs, indexed by wmsNumber, so
				// fields that shorter headers omit come from earlier chunks on that stream. The
				// list is padded with nulls so set can reach the index.
				if(lastWmsNumber != wmsNumber)
				{
					amfObj = wmsNumber < reqAMFObjs.size()?(AMFObj)reqAMFObjs.get(wmsNumber):null;
					if(amfObj == null)
					{
						amfObj = new AMFObj(wmsNumber, netConnection.getObjectEncoding());
						while(reqAMFObjs.size() <= wmsNumber)
						{
							reqAMFObjs.add(null);
						}
						reqAMFObjs.set(wmsNumber, amfObj);
					}
	
					lastWmsNumber = wmsNumber;
				}
	
				if(offset+messageHeaderLength+messageOffset > nReadNew)
				{
					offset = dataPos;
					//leftover
					break;
				}
	
				offset++;
				
				long inBufTimestamp = -1;
	
				// Headers of four or more bytes carry a 3-byte timestamp; the value 0xffffff flags
				// a 4-byte extended timestamp after the header.
				if(messageHeaderLength >= 4)
				{
					inBufTimestamp = (long)BufferUtils.byteArrayToInt(inBytes, offset,3,false);
					amfObj.setLongTimecode(inBufTimestamp == 0xffffff);
					offset += 3;
				}
				
				if(messageHeaderLength >= 8)
				{
					chunkSize = BufferUtils.byteArrayToInt(inBytes, offset,3,false);
					offset+=3;
					amfObj.setSize(chunkSize);
					amfObj.setType(inBytes[offset]&0xff);
					offset++;
				}
	
				if(messageHeaderLength == 12)
				{
					amfObj.setSrc(BufferUtils.byteArrayToInt(inBytes, offset, 4, true));
					offset+=4;
				}
	
				// The long-timecode flag stays on the AMFObj, so later 1-byte-header chunks of the
				// same message also read an extended timestamp until the message completes.
				if(amfObj.isLongTimecode())
				{
					if(offset + 4 > nReadNew)
					{
						offset = dataPos;
						//leftover
						break;
					}
					inBufTimestamp = BufferUtils.byteArrayToLong(inBytes, offset, 4, false);
					amfObj.setTimecode(inBufTimestamp);
					offset += 4;
				}
				
				int dataSrc = amfObj.getSrc();
				int dataType = amfObj.getType();
				// The payload size is the receive chunk size, capped by what the message still
				// needs: with chunk size 128 and a 300-byte message, the chunks carry 128, 128 and
				// 44 bytes.
				int packetRemaining = receiveChunkSize;
				
				// A header with a timestamp starts a new message, so any bytes partly collected on
				// this stream are dropped.
				if(messageHeaderLength >= 4)
					amfObj.clearByteContainer();
	
				int byteContainerRemaining = amfObj.getSize()-amfObj.getByteContainerLevel();
				if(byteContainerRemaining < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", -2 - 2)+byteContainerRemaining);
					if(!closed)
					{
						closed = true;
						netConnection.close();
						break;
					}
					byteContainerRemaining = 0;
				}
	
				if(packetRemaining > byteContainerRemaining)
					packetRemaining = byteContainerRemaining;
	
				// Nothing of this chunk has been stored yet, so rewinding to dataPos lets the next
				// call parse it whole.
				if(offset+packetRemaining > nReadNew)
				{
					offset = dataPos;
					//leftover
					break;
				}
	
				// A 1-byte header has no timestamp, so the stored timecode is reused; for deltas
				// this repeats the previous delta.
				if(inBufTimestamp == -1)
					inBufTimestamp = amfObj.getTimecode();
				else if(messageHeaderLength < 12 && !amfObj.isLongTimecode())
					amfObj.setTimecode(inBufTimestamp);
				
				// The absolute timecode changes only on the first chunk of a message, while its
				// byte container is still empty.
				if(amfObj.isByteContainerEmpty())
				{
					long oldTimecode = amfObj.getAbsTimecode();
					String oldTimecodeStr = "";
					if(amfObj.isLongTimecode())
					{
						amfObj.setAbsTimecodeLong(inBufTimestamp);
						oldTimecodeStr = FileChunk.valueOf(47 + 88,"");
					}
					else
					{
						if(messageHeaderLength == 12)
						{
							long timecode1 = amfObj.getAbsTimecode();
							long timecode1m = timecode1&~0xffffffL;
							long timecode1l = timecode1&0x00ffffffL;
							// 24-bit timestamp wrapped around: keep the upper bits from the previous timecode
							if(timecode1m > 0 && timecode1l <= 250 && inBufTimestamp >= 0x00ffff06)
							{
								// Example: a previous absolute 0x01000064 (upper part 0x01000000,
								// low 100) and an incoming 0x00ffff10 give
								// 0x01000000-0x01000000+0x00ffff10 = 0x00ffff10, just before the
								// wrap.
								long timecode = timecode1m-0x01000000+inBufTimestamp;
								amfObj.setAbsTimecodeLong(timecode);
								oldTimecodeStr = Base64.insert("", -21 -55);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.insert("", 79 + 74)+timecode1m+FileChunk.valueOf(57 - -41,"")+timecode1l+FileChunk.valueOf(27 + 43,"")+inBufTimestamp+Base64.insert("", 98 + 88)+timecode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(inBufTimestamp);
								oldTimecodeStr = Base64.insert("",  1018 / 169);
								if(oldTimecode == 0)
								{
									amfObj.setTimecode(inBufTimestamp);
								}
							}
						}
						else
						{
							amfObj.incAbsTimecode(inBufTimestamp);
							oldTimecodeStr = FileChunk.valueOf(55 * 61,"");
						}
					}
				}
				List amfObjChunks = null;
				AMFObjChunk currentAMFObjChunk = null;
				amfObj.addChunk(inBytes, offset, packetRemaining);
				amfObj.incByteContainerLevel(packetRemaining);
				boolean byteContainerFull = amfObj.isByteContainerFull();
				// The chunk list is taken before clearByteContainer resets the object for the next
				// message; currentAMFObjChunk, the first slice, is where control messages read
				// their fields.
				if(byteContainerFull)
				{
					amfObjChunks = amfObj.getChunks();
					if(amfObjChunks.size() > 0)
					{
						currentAMFObjChunk = (AMFObjChunk)amfObjChunks.get(0);
					}
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}
	
				if(byteContainerFull)
				{
					// Audio (0x08), video (0x09) and data (0x12, 0x0f) on a non-zero message
					// stream go to a media stream; the two data types also reach the function
					// handling below.
					if((dataType == 0x08 || dataType == 0x09 || dataType == 0x12 || dataType == 0x0f) && dataSrc > 0)
					{
						// The stream lookup is reused while messages share a stream id, and a
						// target stream set on the connection takes precedence. netConnection must
						// be a NetConnection, or the cast fails into the outer catch.
						if(dataSrc != lastDataSrc)
						{
							IMediaStream stream = ((NetConnection)netConnection).getTargetStream();
							mediaStream = stream != null ? stream : streams.getStream(netConnection,dataSrc);
						}
						
						if(mediaStream != null)
						{
							lastDataSrc = dataSrc;
							int dataSize = amfObj.getSize();
							if(dataType == 0x08)
							{
								mediaStream.setAudioSize(dataSize);
								mediaStream.setAudioTC(amfObj.getAbsTimecode());
								mediaStream.startAudioPacket();
								Iterator iterator = amfObjChunks.listIterator();
								while(iterator.hasNext())
								{
									AMFObjChunk amfObjChunk = (AMFObjChunk)iterator.next();
									mediaStream.addAudioData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
									((NetConnection)netConnection).incrementMediaInBytes(amfObjChunk.len);
								}
							}
							else if(dataType == 0x09)
							{
								mediaStream.setVideoSize(dataSize);
								mediaStream.setVideoTC(amfObj.getAbsTimecode());
								mediaStream.startVideoPacket();
								Iterator iterator = amfObjChunks.listIterator();
								while(iterator.hasNext())
								{
									AMFObjChunk amfObjChunk = (AMFObjChunk)iterator.next();
									mediaStream.addVideoData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
									((NetConnection)netConnection).incrementMediaInBytes(amfObjChunk.len);
								}
							}
							else if(dataType == 0x12 || dataType == 0x0f)
							{
								mediaStream.setDataType(dataType);
								mediaStream.setDataSize(dataSize);
								mediaStream.setDataTC(amfObj.getAbsTimecode());
								mediaStream.startDataPacket();
								Iterator iterator = amfObjChunks.listIterator();
								while(iterator.hasNext())
								{
									AMFObjChunk amfObjChunk = (AMFObjChunk)iterator.next();
									mediaStream.addDataData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
									((NetConnection)netConnection).incrementMediaInBytes(amfObjChunk.len);
								}
							}
						}
						else
						{
							//reset last dataSrc
							lastDataSrc = -1;
						}
					}
	
					if(dataType != 0x08 && dataType != 0x09)
					{
						if(dataType == 0x01)
						{
							if(currentAMFObjChunk != null)
								receiveChunkSize = BufferUtils.byteArrayToInt(currentAMFObjChunk.buffer, currentAMFObjChunk.offset);
							netConnection.setReceiveChunkSize(receiveChunkSize);
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.insert("", 117 + 54)+receiveChunkSize);
						}
						else if(dataType == 0x03)
						{
							// value is read but not used
							if(currentAMFObjChunk != null)
								BufferUtils.byteArrayToInt(currentAMFObjChunk.buffer, currentAMFObjChunk.offset);
						}
						else if(dataType == 0x04)
						{
							int eventCode = 0;
							if(currentAMFObjChunk != null)
								eventCode = BufferUtils.byteArrayToInt(currentAMFObjChunk.buffer, currentAMFObjChunk.offset,2);
	
							// Event 0x0003 carries a 4-byte stream number and a 4-byte value held
							// as transactionId. They become a synthetic four-item AMF command of
							// type 0x14 on that stream, run at once.
							if(eventCode == 0x0003)
							{
								int streamNumber = 0;
								int transactionId = 0;
								if(currentAMFObjChunk != null)
								{
									streamNumber = BufferUtils.byteArrayToInt(currentAMFObjChunk.buffer, currentAMFObjChunk.offset+2,4);
									transactionId = BufferUtils.byteArrayToInt(currentAMFObjChunk.buffer, currentAMFObjChunk.offset+6,4);
								}
								
								AMFDataList amfDataList = new AMFDataList();
								amfDataList.add(new AMFDataItem(FileChunk.valueOf(118 + 20,"")));
								amfDataList.add(new AMFDataItem((double)0));
								amfDataList.add(new AMFDataItem());
								amfDataList.add(new AMFDataItem((double)transactionId));
								
								byte[] outBytes = amfDataList.serialize();
								
								RequestFunction func2 = new RequestFunction();
								func2.setSize(outBytes.length);
								func2.setSrc(streamNumber);
								func2.setType(0x14);
								func2.setTimecode(amfObj.getAbsTimecode());
								func2.setWmsNumber(wmsNumber);
								func2.addData(outBytes, 0, outBytes.length);
									
								List functions = new ArrayList();
								functions.add(func2);
								
								NetConnectionProcessFunctions.processFunctions(netConnection, functions);
							}
							else if(eventCode == 0x0006)
							{
								int streamNumber = 0;
								if(currentAMFObjChunk != null)
									streamNumber = BufferUtils.byteArrayToInt(currentAMFObjChunk.buffer, currentAMFObjChunk.offset+2,4);
								
								byte[] outBytes = new byte[] {};
								
								ResponseFunction responseFunction = new ResponseFunction(netConnection);
								responseFunction.addBytes(outBytes);
								
								netConnection.getRespFunctions().add(responseFunction);
							}
							else if(eventCode == 0x0007)
							{
								int streamNumber = 0;
								if(currentAMFObjChunk != null)
									streamNumber = BufferUtils.byteArrayToInt(currentAMFObjChunk.buffer, currentAMFObjChunk.offset+2,4);
								
								netConnection.handlePingResult(streamNumber, true);
							}
						}
						else if(dataType == 0x14 || dataType == 0x11 || dataType == 0x12 || dataType == 0x0f || dataType == 0x13 || dataType == 0x10)
						{
							func = (RequestFunction)updatedFunctions.get(new Integer(wmsNumber));
							if(amfObj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.valueOf(244 / 40,"")+dataType+Base64.insert("", 57 + 109)+amfObj.getSize());
								if(!closed)
								{
									closed = true;
									netConnection.close();
									break;
								}			
							}
							
							boolean isFunctionFound = func == null;
							if(!isFunctionFound)
								isFunctionFound = true;
							
							if(isFunctionFound)
							{
								func = new RequestFunction();
								func.setSize(amfObj.getSize());
								func.setSrc(amfObj.getSrc());
								func.setType(dataType);
								func.setTimecode(amfObj.getAbsTimecode());
								func.setWmsNumber(wmsNumber);
								updatedFunctions.put(new Integer(wmsNumber),func);
								if(amfObj.getSize() > 0)
									requestFunctions.add(func);
							}
							
							if(func != null)
							{
								Iterator iterator = amfObjChunks.listIterator();
								while(iterator.hasNext())
								{
									AMFObjChunk amfObjChunk = (AMFObjChunk)iterator.next();
									func.addData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
								}
		
								if(byteContainerFull)
								{
									List functions = new ArrayList();
									functions.add(func);
									// Complete functions run at once and are dropped from both
									// collections, so only partial ones remain for the final scan.
									NetConnectionProcessFunctions.processFunctions(netConnection, functions);
									
									requestFunctions.remove(func);
									updatedFunctions.remove(new Integer(wmsNumber));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.valueOf(-55 - 49,""));
							}
						}
					}
	
	
				}
				offset+=packetRemaining;
			}
			while(offset < nReadNew);
			
			// Only a break leaves offset short of the end; the tail from dataPos is saved and
			// prepended on the next call.
			if(offset < nReadNew)
			{
				netConnection.setLeftOverData(inBytes, offset, nReadNew-offset);
			}
			
			// Functions still marked partial move to the connection keyed by wmsNumber, where the
			// seeding step of the next call picks them up.
			iter = requestFunctions.iterator();
			while(iter.hasNext())
			{
				func = (RequestFunction)iter.next();
				if(func.isPartial())
				{
					netConnection.addPartialFunction(new Integer(func.getWmsNumber()), func);
					iter.remove();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.insert("", 14 + 68)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			inBuf.release();
		}
	}

}
