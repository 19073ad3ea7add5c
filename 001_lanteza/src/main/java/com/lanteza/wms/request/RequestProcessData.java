/*
 * Parses incoming bytes from one client connection as RTMP-style chunked messages and routes each
 * completed message. Bytes left over from the previous call are glued in front of the new bytes.
 * Each chunk header is decoded against a per-chunk-stream AMFObj, which builds up the message body
 * across calls. A finished audio, video or data message is fed to the client's media stream.
 * Control messages update the chunk size, buffer time or ping state. Command, data and
 * shared-object messages become RequestFunction entries, and any that are still partial are parked
 * on the client for the next call.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Stateless holder of the parser; all state between calls lives on the Client (leftover bytes,
 * partial functions, per-chunk-stream AMFObjs, receive chunk size).
 */
public class RequestProcessData
{

	/**
	 * Window of 250 ticks on each side of a 24-bit timecode wrap, used when a full header arrives
	 * just after the absolute timecode has rolled over.
	 */
	public static final long TIMEROLLOVERSLOP = 0xFAL;

	/**
	 * A byte range to parse: bytes from index up to, but not including, myDataLen in myData.
	 */
	public static class ContentChunk
	{
		public byte myData[] = null;
		/**
		 * This is an end offset, not a count: for data taken straight from the I/O buffer it is
		 * inIndex + length.
		 */
		public int myDataLen = 0;
		public int index = 0;

		public ContentChunk()
		{
		}
	}

	/**
	 * Logs, closes the client's session (ignoring any close failure) and removes the client from
	 * the vhost by id; it does nothing when either argument is null.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(com.lanteza.util.Base64.insert("", 45 - 47));
		if (vhost != null && client != null)
		{
			IoSession session = client.getIoSession();
			if (session != null)
			{
				try
				{
					session.close();
				}
				catch (Exception e)
				{
				}
			}
			vhost.removeClient(client.getClientId());
		}
		return;
	}

	/**
	 * Parses length bytes starting at inIndex in byteBuffer's backing array, appending new or
	 * completed request functions to reqFunctions. byteBuffer is always released on return, so
	 * callers must not touch it afterwards.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer byteBuffer, int inIndex, int length, List<RequestFunction> reqFunctions)
	{
		boolean sentErrorMessage = false;

		try
		{
			byte[] fillBytes = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			// Leftover state is taken and cleared up front; it is saved again near the end only if
			// this call also stops short inside a chunk.
			client.clearLeftOverData();

			byteBuffer.position(0);
			int index = inIndex;

			byte[] ioBuf = byteBuffer.array();
			ContentChunk chunks[];

			if (fillBytes != null)
			{
				// The saved leftover knew how many bytes finish its chunk. Example: 10 leftover
				// bytes, 5 missing, length 20 gives a 15-byte merged first range plus a second
				// range over the other 15 new bytes; if missing equals length only the merged
				// range exists.
				if (leftOverMissing > 0 && leftOverMissing <= length)
				{
					chunks = new ContentChunk[leftOverMissing < length ? 2 : 1];

					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = fillBytes.length + leftOverMissing;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(fillBytes, 0, chunks[0].myData, 0, fillBytes.length);
					System.arraycopy(ioBuf, index, chunks[0].myData, fillBytes.length, leftOverMissing);

					if (chunks.length > 1)
					{
						chunks[1] = new ContentChunk();
						chunks[1].myDataLen = inIndex + length;
						chunks[1].myData = ioBuf;
						chunks[1].index = inIndex + leftOverMissing;
					}
				}
				else
				{
					// The missing count is unknown (0, for example after a short header) or
					// exceeds the new bytes, so all new bytes are appended to the leftover and
					// parsed as one range.
					chunks = new ContentChunk[1];

					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = fillBytes.length + length;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(fillBytes, 0, chunks[0].myData, 0, fillBytes.length);
					System.arraycopy(ioBuf, index, chunks[0].myData, fillBytes.length, length);
				}
			}
			else
			{
				// With no leftover the I/O array is parsed in place without copying.
				chunks = new ContentChunk[1];

				chunks[0] = new ContentChunk();
				chunks[0].myDataLen = inIndex + length;
				chunks[0].myData = ioBuf;
				chunks[0].index = inIndex;
			}

			// Partial functions from earlier calls go back into reqFunctions and are indexed by
			// wmsNumber, so continuation chunks can find them.
			Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();

			Map<Integer, RequestFunction> cfs = client.getPartialFunctions();
			for (Integer key : cfs.keySet())
			{
				partialFunctions.put(key, cfs.get(key));
				reqFunctions.add(cfs.get(key));
			}
			client.clearPartialFunctions();

			// One AMFObj per chunk-stream number, kept on the client so a message can span calls;
			// the list is indexed by wmsNumber and may hold nulls.
			List<AMFObj> reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = (appInstance != null ? streams = appInstance.getStreams() : null);

			// Local copy of the receive chunk size; a type 1 message changes it for the rest of
			// this call and writes it back to the client.
			int ChunkSize = client.getReceiveChunkSize();

			IMediaStream mediaStream = null;
			// Caches the last stream id looked up, so consecutive media messages on the same
			// stream skip the lookup.
			int lastStreamSrc = -1;

			int id = -1;
			AMFObj obj = null;
			int lastId = -1;

			for (int i = 0; i < chunks.length; i++)
			{
				index = chunks[i].index;
				byte data[] = chunks[i].myData;
				int dataLen = chunks[i].myDataLen;

				int correctHeaderSize = 0;
				int wmsNumber = 0;
				int thisNeeded = 0;

				do
				{
					// Start of the current chunk header; every short-data break rewinds index here
					// so the whole chunk is saved as leftover.
					int haveCount = index;

					correctHeaderSize = 0;
					wmsNumber = 0;
					thisNeeded = 0;

					int dataSize = 0;
					int tbyte;
					int headerSize;
					int tmpChunkSize;

					// The top two bits pick the header length. Example: first byte 0x43 has bits
					// 0x40, giving an 8-byte header on chunk stream 3.
					switch (((data[index] & 0xC0)))
					{
						case 0x00:
							correctHeaderSize = 12;
							break;
						case 0x40:
							correctHeaderSize = 8;
							break;
						case 0x80:
							correctHeaderSize = 4;
							break;
						case 0xC0:
							correctHeaderSize = 1;
							break;
						default:
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = com.lanteza.util.Base64.insert("", -30 - -21);

							String chunkData = "";
							int maxlen = 128;
							if (haveCount >= 0)
							{
								if (maxlen > dataLen - haveCount)
									maxlen = dataLen - haveCount;
								if (maxlen > 0)
									chunkData = BufferUtils.encodeHexString(data, haveCount, maxlen);
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.valueOf(19 * 59, "")+client.getClientId()+
									""+flashVer+
									FileChunk.valueOf(61 + 98, "")+
									(data[index] & 0xC0)+com.lanteza.util.Base64.insert("", 1154 / 183)+chunkData);
							if (sentErrorMessage == false)
								sentErrorMessage = true;
							disconnectClient(vhost, client);
					}

					// ----- Read wmsNumber -------
					tbyte = (data[index] & 0x3F);
					// Low values 0 and 1 mean the chunk-stream number follows in one or two more
					// bytes, offset by 0x40; values 2..63 are the number itself.
					if (tbyte <= 1)
					{
						index++;
						dataSize += tbyte+1;
						// If the extended id bytes are not all here, rewind and stop; thisNeeded
						// stays 0, so the next call appends all of its bytes to the leftover.
						if (index + dataSize > dataLen)
						{
							index = haveCount;
							break;
						}
						wmsNumber = 0x40 + BufferUtils.byteArrayToInt(data, index, dataSize, true);
						index += (dataSize-1);
					}
					else
					{
						wmsNumber = tbyte;
					}

					// The AMFObj is fetched only when the stream number changes, creating it and
					// padding the list with nulls up to that index if needed.
					if (lastId != wmsNumber)
					{
						obj = null;
						if (wmsNumber < reqAMFObjs.size())
							obj = reqAMFObjs.get(wmsNumber);
						if (obj == null)
						{
							obj = new AMFObj(wmsNumber,client.getObjectEncoding());
							if (reqAMFObjs.size() <= wmsNumber )
							{
								while (reqAMFObjs.size() < wmsNumber)
									reqAMFObjs.add(null);
								reqAMFObjs.add(obj);
							}
							else
							{
								reqAMFObjs.set(wmsNumber, obj);
							}
						}
						lastId = wmsNumber;
					}

					headerSize = 0xff & correctHeaderSize;

					// The whole header must be present before any field is read; otherwise the
					// chunk is deferred.
					int spaceNeeded = headerSize + dataSize;
					if (index + spaceNeeded > dataLen)
					{
						index = haveCount;
						break;
					}
					index += 1;

					long rawTimeCode = -1;
					// Headers of 4 bytes or more carry a 3-byte timecode; the value 0xFFFFFF flags
					// a 4-byte extended timecode after the header.
					if (headerSize >= 4)
					{
						rawTimeCode = BufferUtils.byteArrayToInt(data, index, 3, false);
						obj.setLongTimecode(rawTimeCode == 0xFFFFFF);
						index += 3;
					}
					// Headers of 8 bytes or more also set the message size (3 bytes) and type (1
					// byte); 1-byte headers reuse what the AMFObj already holds.
					if (headerSize >= 8)
					{
						int dataTypeId;
						tmpChunkSize = BufferUtils.byteArrayToInt(data, index, 3, false);
						index += 3;
						obj.setSize(tmpChunkSize);
						dataTypeId = 0xff & data[index];
						index += 1;
						obj.setType(dataTypeId);
					}
					// Only the 12-byte header carries the 4-byte stream id.
					if (headerSize == 12)
					{
						int dataSrc = BufferUtils.byteArrayToInt(data, index, 4, true);
						index += 4;
						obj.setSrc(dataSrc);
					}
					// The extended timecode replaces the 3-byte value, and is needed before any
					// body byte can be read.
					if (obj.isLongTimecode())
					{
						if (index + 4 > dataLen)
						{
							index = haveCount;
							break;
						}
						rawTimeCode = BufferUtils.byteArrayToLong(data, index, 4, false);
						index += 4;
					}

					int src = obj.getSrc();
					int type = obj.getType();
					int size = obj.getSize();
					tmpChunkSize = ChunkSize;
					// A header of 4 bytes or more starts a new message, so any partly collected
					// body on this chunk stream is dropped.
					if (headerSize >= 4)
						obj.clearByteContainer();
					// Bytes still missing from the message body; negative means more data was
					// collected than the declared size.
					thisNeeded = obj.getSize() - obj.getByteContainerLevel();

					if (thisNeeded < 0)
					{
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = FileChunk.valueOf(17 * 37, "");
						String chunkData = "";
						int maxlen = 128;
						if (haveCount >= 0)
						{
							if (maxlen > dataLen - haveCount)
								maxlen = dataLen - haveCount;
							if (maxlen > 0)
								chunkData = BufferUtils.encodeHexString(data, haveCount, maxlen);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.valueOf(93 - 13, "") + client.getClientId() + "" + flashVer + FileChunk.valueOf(29 + 23, "") + headerSize + "" + obj.getByteContainerLevel() + "" + chunkData);
						if (sentErrorMessage == false)
							sentErrorMessage = true;
						disconnectClient(vhost, client);
						thisNeeded = 0;
					}

					// A chunk body is the smaller of the chunk size and the bytes still missing.
					// Example: chunk size 128 and 40 bytes missing give a 40-byte body.
					if (tmpChunkSize > thisNeeded)
					{
						tmpChunkSize = thisNeeded;
					}

					// Body incomplete: thisNeeded becomes the number of bytes still missing from
					// this chunk, which the next call uses to split its input. Example: a 128-byte
					// body with 100 bytes present leaves 28.
					boolean leftOver = (index + tmpChunkSize > dataLen);
					if (leftOver)
					{
						thisNeeded = tmpChunkSize - (dataLen - index);
						index = haveCount;
						break;
					}
					else
					{
						// A 1-byte header has no timecode and reuses the stored value; a 4- or
						// 8-byte header stores its value, which is treated as a delta below.
						if (rawTimeCode == -1)
						{
							rawTimeCode = obj.getTimecode();
						}
						else
						{
							if (headerSize < 12 && !obj.isLongTimecode())
								obj.setTimecode(rawTimeCode);
						}
						// The absolute timecode is updated only on a message's first chunk, not on
						// continuation chunks.
						if (obj.isByteContainerEmpty())
						{
							long absTimecode = obj.getAbsTimecode();

							String debugString = "";

							if (obj.isLongTimecode())
							{
								obj.setAbsTimecodeLong(rawTimeCode);
								debugString += FileChunk.valueOf(1085 / 183, "");
							}
							else if (headerSize == 12)
							{
								// Example: absolute 0x1000010 (floor 0x1000000, low part 16) with
								// raw 0xFFFFF0 is a late pre-wrap value, so the result is
								// 0x1000000 - 0x1000000 + 0xFFFFF0 = 0xFFFFF0 rather than a jump
								// forward.
								long tc = obj.getAbsTimecode();
								long tcFloor = tc & ~0xFFFFFFL;
								long tcCeil = tc & 0x000000FFFFFFL;
								// time codes just past a 24-bit rollover must not overwrite the high bits
								if (tcFloor > 0 && tcCeil <= TIMEROLLOVERSLOP && rawTimeCode >= 0xFFFFFFL - TIMEROLLOVERSLOP + 1)
								{
									long tmpAbsTimecode = tcFloor - 0xFFFFFFL - 1 + rawTimeCode;
									obj.setAbsTimecodeLong(tmpAbsTimecode);
									debugString += FileChunk.valueOf(17 * 55, "");
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.valueOf(59 * 23, "")+tcFloor+com.lanteza.util.Base64.insert("", 49 * 45)+tcCeil+FileChunk.valueOf(1365 / 232, "") + rawTimeCode + com.lanteza.util.Base64.insert("", 35 + 45) + tmpAbsTimecode);
								}
								else
								{
									// Otherwise the 24-bit value sets the absolute timecode
									// directly, and it also seeds the stored delta when the
									// absolute timecode was still 0.
									obj.setAbsTimecodeShort(rawTimeCode);
									if (absTimecode == 0)
										obj.setTimecode(rawTimeCode);
									debugString += com.lanteza.util.Base64.insert("", 35 * 27);
								}
							}
							else
							{
								// 4- and 8-byte headers add their delta to the running absolute
								// timecode.
								obj.incAbsTimecode(rawTimeCode);
								debugString += com.lanteza.util.Base64.insert("", -14 - 13);
							}
						}

						AMFObjChunk amfObjChunk = null;
						List<AMFObjChunk> amfObjChunks = null;

						// A client-wide chunk counter is stamped on the object so idle streams can
						// be measured.
						long reqChunkCounter = client.incAndGetLastReqChunkCounter();
						obj.addChunk(data, index, tmpChunkSize);
						obj.incByteContainerLevel(tmpChunkSize);
						obj.setChunkCounter(reqChunkCounter);
						boolean byteContainerFull = obj.isByteContainerFull();
						// Once the declared size is reached the collected chunks are taken for
						// dispatch and the object is reset for the next message.
						if (byteContainerFull)
						{
							amfObjChunks = obj.getChunks();
							if (amfObjChunks.size() > 0)
								amfObjChunk = amfObjChunks.get(0);
							obj.clearByteContainer();
							obj.setLongTimecode(false);
						}

						// Every 100th chunk, total the partly collected bytes. Only streams with
						// ids above 63 that did not receive this chunk count as blocked.
						if (reqChunkCounter % 100 == 0)
						{
							long totalPendingReadBytes = 0;
							long totalBlockedPendingReadBytes = 0;
							long oldestPending = 0;
							for (AMFObj pendingObj : reqAMFObjs)
							{
								if (pendingObj != null)
								{
									long pendingBytes = pendingObj.getByteContainerLevel();
									if (pendingBytes <= 0)
										continue;

									totalPendingReadBytes += pendingBytes;

									if (pendingObj.getChunkCounter() == reqChunkCounter)
										continue;

									if (pendingObj.getId() > 63)
									{
										long pendingInterval = reqChunkCounter - pendingObj.getChunkCounter();
										if (pendingInterval > oldestPending)
											oldestPending = pendingInterval;
										totalBlockedPendingReadBytes += pendingBytes;
									}
								}
							}

							long maxBlockedPendingBytes = client.getMaximumPendingReadBytes();
							// If the blocked bytes exceed a positive client limit the client is
							// disconnected; a limit of 0 or less turns the check off.
							if (maxBlockedPendingBytes > 0 && totalBlockedPendingReadBytes > maxBlockedPendingBytes)
							{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = FileChunk.valueOf(27 * 45, "");
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.valueOf(29 * 63, "")+client.getClientId()+"" + flashVer + com.lanteza.util.Base64.insert("", 11 - 43) + type + FileChunk.valueOf(-10 - 53, "") + obj.getSize() + FileChunk.valueOf(270 / 63, "") + totalBlockedPendingReadBytes + "" + maxBlockedPendingBytes);
								disconnectClient(vhost, client);
							}
						}

						if (!byteContainerFull)
							;
						else
						{
							// Stream Data
							if (type == 8 || type == 9 || type == 18 || type == 15)
							{
								// Audio (8), video (9) and data (18, 15) messages go to the media
								// stream named by src, but only when src is positive.
								if (src > 0)
								{
									// The stream is looked up again only when src changes. A
									// stream owned by another client is discarded, and
									// lastStreamSrc resets, so the next message retries the
									// lookup.
									if (src != lastStreamSrc)
									{
										mediaStream = streams.getStream(client, src);
									}
									if (mediaStream != null)
									{
										IClient tmpClient = mediaStream.getClient();
										if (tmpClient != null)
										{
											// Make sure we have the correct stream for this client
											if (tmpClient.getClientId() != client.getClientId())
											{
												mediaStream = null;
											}
										}
									}

									if (mediaStream != null)
									{
										lastStreamSrc = src;
										size = obj.getSize();
										if (type == 8)
										{
											mediaStream.setAudioSize(size);
											mediaStream.setAudioTC(obj.getAbsTimecode());
											mediaStream.setHeaderSize(headerSize);
											mediaStream.startAudioPacket();
											Iterator<AMFObjChunk> itraudio = amfObjChunks.iterator();
											while (itraudio.hasNext())
											{
												AMFObjChunk tmpObj = itraudio.next();
												mediaStream.addAudioData(tmpObj.buffer, tmpObj.offset, tmpObj.len);
											}
										}
										else if (type == 9)
										{
											mediaStream.setVideoSize(size);
											mediaStream.setVideoTC(obj.getAbsTimecode());
											mediaStream.setHeaderSize(headerSize);
											mediaStream.startVideoPacket();
											Iterator<AMFObjChunk> itrsiz = amfObjChunks.iterator();
											while (itrsiz.hasNext())
											{
												AMFObjChunk tmpObj = itrsiz.next();
												mediaStream.addVideoData(tmpObj.buffer, tmpObj.offset, tmpObj.len);
											}
										}
										else if (type == 18 || type == 15)
										{
											mediaStream.setDataType(type);
											mediaStream.setDataSize(size);
											mediaStream.setDataTC(obj.getAbsTimecode());
											mediaStream.setHeaderSize(headerSize);
											mediaStream.startDataPacket();
											Iterator<AMFObjChunk> itrsdata = amfObjChunks.iterator();
											while (itrsdata.hasNext())
											{
												AMFObjChunk tmpObj = itrsdata.next();
												mediaStream.addDataData(tmpObj.buffer, tmpObj.offset, tmpObj.len);
											}
										}
										// Estimated wire bytes: body, one header, and one byte per
										// extra chunk. Example: size 300, chunk 128, header 12
										// gives 300 + 12 + 2 = 314.
										int bytesRead = size + headerSize + (size / ChunkSize);
										client.incrementMediaInBytes(bytesRead);
										mediaStream.incrementMediaInBytes(bytesRead);
									}
									else
									{
										lastStreamSrc = -1;
									}
								}
							}

							// Types 18 and 15 reach this block as well, so they also become
							// request functions after being passed to the stream.
							if (type != 8 && type != 9)
							{
								// 0x01 -- chunk size
								if (type == 0x01)
								{
									if (amfObjChunk != null)
									{
										// The new chunk size is read from the first chunk; a value
										// of 0 or less is ignored, but the current size is still
										// written back to the client.
										int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
										if (newChunkSize > 0)
											ChunkSize = newChunkSize;
									}
									client.setReceiveChunkSize(ChunkSize);
								}
								// 0x03 -- aknowledgement
								else if (type == 0x03)
								{
									int tmp = 0;
									if (amfObjChunk != null)
									{
										tmp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
									}
								}
								// 0x04 -- Command Messages
								else if (type == 0x04)
								{
									int cmdmsg_id = 0;
									if (amfObjChunk != null)
									{
										// The first 2 bytes hold the event id; event fields follow
										// at offset 2.
										cmdmsg_id = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
									}
									if (cmdmsg_id == 3)
									{ /* SetBufferTime */

										int idsrc = 0;
										int bufferTime = 0;
										if (amfObjChunk != null)
										{
											idsrc = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
											bufferTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
										}

										// Stream id 0 sets the client-wide buffer time; any other
										// id is turned into a type 20 request function aimed at
										// that stream.
										if (idsrc == 0)
										{
											client.setBufferTime(bufferTime);
										}
										else
										{
											// The synthesized command carries a name string,
											// transaction 0.0, an empty item and the buffer time
											// as a double, and is sent on the same chunk stream
											// number.
											AMFDataList amfData = new AMFDataList();
											amfData.add(new AMFDataItem(FileChunk.valueOf(69 + 112, "")));
											amfData.add(new AMFDataItem(0.0));
											amfData.add(new AMFDataItem());
											amfData.add(new AMFDataItem((double) bufferTime));
											byte[] byteData = amfData.serialize();

											RequestFunction reqFunc = new RequestFunction();
											reqFunc.setSize(byteData.length);
											reqFunc.setSrc(idsrc);
											reqFunc.setType(20);
											reqFunc.setTimecode(obj.getAbsTimecode());
											reqFunc.setWmsNumber(wmsNumber);
											reqFunc.addData(byteData, 0, byteData.length);
											reqFunctions.add(reqFunc);
										}
									}
									else if (cmdmsg_id == 6)
									{ /* PingRequest */
										int timestamp = 0;
										if (amfObjChunk != null)
										{
											timestamp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
										}

										byte[] rawPing = new byte[] {};
										// A ping request queues a response function built from
										// rawPing on the client's outgoing list.
										ResponseFunction rf = new ResponseFunction(client);
										rf.addBytes(rawPing);
										client.getRespFunctions().add(rf);

									}
									else if (cmdmsg_id == 7)
									{ /* PingResponse */
										int timestamp = 0;
										if (amfObjChunk != null)
										{
											timestamp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
										}

										// A ping response hands its timestamp to the client's ping
										// tracking.
										client.handlePingResult(timestamp, true);
									}
								}
								// 0x14 + 0x11 -- Commands and Functions with parameters
								else if (type == 20 || type == 17 // Command
										|| type == 18 || type == 15 || type == 19 // Data
										|| type == 16)// Shared Object
								{
									// Command, data and shared-object messages are collected into
									// RequestFunction objects keyed by chunk-stream number.
									Integer key = Integer.valueOf(wmsNumber);
									RequestFunction reqFunc = partialFunctions.get(key);

									// A declared size of 0 or less is logged with a hex dump of
									// the first chunk, and the client is disconnected.
									if (obj.getSize() <= 0)
									{
										String flashVer = client.getFlashVer();
										if (flashVer == null)
											flashVer = com.lanteza.util.Base64.insert("", 15 - -10);
										String chunkData = "";
										int maxlen = 0;
										if (haveCount >= 0)
										{
											if (amfObjChunks != null)
											{
												if (amfObjChunk != null)
												{
													maxlen = amfObjChunk.len;
													chunkData = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
												}
											}
										}
										WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.valueOf(-42 - -28, "") + client.getClientId() + "" + flashVer + FileChunk.valueOf(-40 - 62, "") + type + FileChunk.valueOf(1117 / 234, "") + obj.getSize() + "" + chunkData);
										if (sentErrorMessage == false)
											sentErrorMessage = true;
										disconnectClient(vhost, client);

									}

									// A fresh RequestFunction is created whether or not a partial
									// one exists for this key.
									boolean createReqFunction = (reqFunc == null ? true : false);

									if (!createReqFunction)
									{
										// an existing partial function is replaced as well
										createReqFunction = true;
									}

									if (createReqFunction)
									{
										reqFunc = new RequestFunction();
										reqFunc.setSize(obj.getSize());
										reqFunc.setSrc(obj.getSrc());
										reqFunc.setType(type);
										reqFunc.setTimecode(obj.getAbsTimecode());
										reqFunc.setWmsNumber(wmsNumber);
										reqFunc.setHeaderSize(headerSize);

										partialFunctions.put(key, reqFunc);
										// Only functions with a positive size are returned, though
										// every new one is first recorded under its key.
										if (obj.getSize() > 0)
											reqFunctions.add(reqFunc);
									}

									if (reqFunc != null)
									{
										// Every collected chunk is appended in order; a full
										// message is then dropped from the partial map.
										Iterator<AMFObjChunk> itrchunk = amfObjChunks.iterator();
										while (itrchunk.hasNext())
										{
											AMFObjChunk tmpObj = itrchunk.next();
											reqFunc.addData(tmpObj.buffer, tmpObj.offset, tmpObj.len);
										}
										if (byteContainerFull)
										{
											partialFunctions.remove(key);
										}
									}
									else
									{
										WMSLoggerFactory.getLogger(RequestProcessData.class).error(com.lanteza.util.Base64.insert("", 55 * 45));
										if (sentErrorMessage == false)
											sentErrorMessage = true;
									}

								}
							}
						}
					}
					index += tmpChunkSize;
				} while (index < dataLen);

				if (index < dataLen)
					client.setLeftOverData(data, index, (dataLen - index), thisNeeded);

			}

			// remove partial buffers after packet data has been added
			Iterator<RequestFunction> removeRequestFunctionsIterator = reqFunctions.iterator();
			// Functions reporting isPartial are moved from the returned list back onto the client,
			// so the next call resumes them.
			while (removeRequestFunctionsIterator.hasNext())
			{
				RequestFunction reqFuction = removeRequestFunctionsIterator.next();
				if (reqFuction.isPartial())
				{
					client.addPartialFunction(new Integer(reqFuction.getWmsNumber()), reqFuction);
					removeRequestFunctionsIterator.remove();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed, so the caller sees a normal return;
			// reqFunctions may then be half filled.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.valueOf(867 / 140, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit, including after a disconnect inside the loop.
			byteBuffer.release();
		}
		return;
	}

}
