/*
 * Relays DVR repeater items from a local live packetizer to a player's output stream, acting as
 * the live player for a repeater stream. init reads the packetizer and repeater names and the
 * heartbeat and logging settings. The first play call may lock repeater streams, which close
 * releases. Each later play call finds the packetizer, fetches either its initial items or the
 * items after the last sequence sent, and writes each serialized item as a chunked message through
 * packetOutput. nextSequence, lastPacketizerId, lastSendTime, the warning flags and the work
 * buffer carry state from one play call to the next.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;
	
	private boolean loggingEnabled = false;	
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to fetch from on the next pass: -1 after a reset, otherwise one past the last item
	 * sent.
	 */
	private long nextSequence = -1;
	
	/**
	 * Scratch space for chunk header bytes; checkWorkBuffer grows it to the client's chunk size.
	 */
	private byte[] workBuffer = null;
	private int chunkSize = 0;
	/**
	 * Starts at -1 so that the first play call always takes the initial-items path.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init; decides whether the first play call locks repeater streams.
	 */
	private boolean packetizerPresent = false; 
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * These two flags keep each warning to one log line until a pass succeeds and sets them back
	 * to true.
	 */
	private boolean warnOnMissing = true;
	private boolean encryptionSecretWarning = true;
	/**
	 * Milliseconds of silence allowed before a heartbeat item is added; zero or less turns
	 * heartbeats off.
	 */
	private int heartBeatInterval = 4000;
	/**
	 * Stays -1 until something has been sent, so no heartbeat goes out before the first real item.
	 */
	private long lastSendTime = -1;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamsManager)
	{
		super.init(stream, streamsManager);
		this.stream = stream;
		
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		this.appInstance = streamsManager.getAppInstance();
		WMSProperties appProperties = this.appInstance.getDvrProperties();
		
		// The DVR properties may override the heartbeat interval and the logging flag; the field
		// values serve as defaults.
		this.heartBeatInterval = appProperties.getPropertyInt(FileChunk.valueOf(11 - -43, ""), this.heartBeatInterval);
		this.loggingEnabled = appProperties.getPropertyBoolean(Base64.insert("", 61 - 41), this.loggingEnabled);

		// The check uses the repeater name, not the packetizer name.
		this.packetizerPresent = appInstance.containsLiveStreamPacketizer(this.repeaterName); 

		if (loggingEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 207 / 53), FileChunk.valueOf(364 / 96, ""), getContextStr(), this.packetizerName, this.repeaterName, this.packetizerPresent));
	}

	@Override
	public void close()
	{
		// Releases the locks taken on the first play call before the parent class closes.
		streamLock.unlockRepeaterStreams(appInstance); 
		super.close();
	}

	/**
	 * The buffer is replaced only when it is missing or too small, so it never shrinks, and its
	 * old contents are dropped when it grows.
	 */
	protected void checkWorkBuffer(int newWorkBufferSize)
	{
		boolean setWorkBuffer = false;
		if (workBuffer==null)
			setWorkBuffer = true;
		else if (workBuffer.length<newWorkBufferSize)
			setWorkBuffer = true;
		
		if (setWorkBuffer)
			workBuffer = new byte[newWorkBufferSize];			
	}
	
	/**
	 * These play overloads do no work; output goes only through the five-argument play below.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
	
	public int play(IMediaStream stream, OutputStream outStream, AMFObj rtpAMFObj, AMFObj amfAudio, AMFObj amfVideo, long[] streamTime)
	{
	    return 0;
	}

	/**
	 * Returns the bytes counted by sendRepeaterItems; it returns 0 when no packetizer is found,
	 * when the store cannot play, or when nothing is due.
	 */
	public int play(OutputStream outStream, AMFObj amfHeader, AMFObj amfData, AMFObj amfSplit, long[] streamTime)
	{
		int bytesOutput = 0;

		// Runs once: it maps the stream name to an origin name and locks the repeater streams
		// before the first fetch.
		if (firstPlay)
		{
			if (loggingEnabled)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 415 / 75), FileChunk.valueOf(49 * 3, ""), getContextStr(), this.packetizerPresent));
			if (packetizerPresent)
			{
				String streamName = stream.getName(); 
				String originName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String rtpMediaCasterName = Base64.insert("", 123 + 95);
				streamLock.lockRepeaterStreams(originName, appInstance, this.packetizerName, this.repeaterName, rtpMediaCasterName);
			}
			firstPlay=false;
		}
		
		Client client = (Client)stream.getClient();
		// The chunk size is read on every call, so the work buffer follows any change the client
		// makes.
		chunkSize = client.getSendChunkSize();
		checkWorkBuffer(chunkSize);
		
		try
		{
			String streamName = stream.getName(); 
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true); 
	        
	        // A missing packetizer only clears the warning flag; nothing is logged here.
	        if (packetizer==null)
	        {
	        	if (warnOnMissing)
					warnOnMissing = false;
	        
	        	return 0;
	        }
	        else if (packetizer instanceof DvrStreamManagerBase)
	        {
				IDvrStreamManager dvrStreamManager = (IDvrStreamManager)packetizer; 
				IDvrStreamStore defaultDvrStreamStore = dvrStreamManager.getDefaultStreamingStore();
				
				// A missing or unplayable store logs one warning and sends nothing until a later
				// pass succeeds.
				if (defaultDvrStreamStore==null || !defaultDvrStreamStore.canPlay())
				{
		        	if (warnOnMissing)
		        	{
		        		String ctxStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName; 
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(69 + 71, ""), Base64.insert("", 116 + 90), ctxStr, defaultDvrStreamStore));
		        		warnOnMissing = false;
		        	}
				}
				else
				{
					String encryptionRepeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					// An encrypted store with no shared secret logs one error and sends nothing.
					if (StringUtils.isEmpty(encryptionRepeaterSharedSecret) && defaultDvrStreamStore.hasEncryption())
					{
				    	if (encryptionSecretWarning)
				    	{
				    		String ctxStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName; 
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 70 - 12), FileChunk.valueOf(9 * 19, ""), ctxStr, Base64.insert("", 19 * 17)));
				    		encryptionSecretWarning = false;
				    	}
					}
					else
					{
			        	// Re-arms both warnings so that a later failure is logged again.
			        	warnOnMissing = true;
			        	encryptionSecretWarning = true;
			        	
						List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();
						int currentPacketizerId = packetizer.getLiveStreamPacketizerId();
						
						// A changed packetizer id, including the -1 on the first call, restarts
						// the feed. A message goes first, chosen by whether an earlier packetizer
						// had been seen, and the initial items follow.
						if (lastPacketizerId!=currentPacketizerId)
						{
							if (loggingEnabled)
								WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(15 * 59, ""), FileChunk.valueOf(632 / 203, ""), stream.getContextStr(), lastPacketizerId, currentPacketizerId));
							nextSequence = -1;
							DvrRepeaterHolder message = DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId>0 ? Base64.insert("", 82 - 48) : Base64.insert("", 1264 / 188));
							repeaterItems.add(message);
							
							dvrStreamManager.getInitialRepeaterItems(repeaterItems);
						}
						else
						{
							// Same packetizer: fetches only the items from nextSequence onward.
							dvrStreamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
						}
						lastPacketizerId = currentPacketizerId;
						
						// A heartbeat is due only when nothing is pending, something was sent
						// before, the manager is active and the interval has passed. Example: with
						// an interval of 4000, a last send at 10000 and a current time of 14500,
						// the gap of 4500 is more than 4000, so a heartbeat item is added and
						// fetched.
						if (heartBeatInterval>0 && repeaterItems.size()==0)
						{
							if (lastSendTime>0 && (System.currentTimeMillis()-lastSendTime)>heartBeatInterval && dvrStreamManager.isActive())
							{
								dvrStreamManager.addRepeaterHeartBeatItem();
								dvrStreamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
							}				
						}
										
						int repeaterItemCount = repeaterItems.size();
						if (repeaterItemCount>0)
						{
							bytesOutput += sendRepeaterItems(repeaterItems, encryptionRepeaterSharedSecret, outStream, amfHeader, amfData, amfSplit, streamTime);

							// Uses the sequence of the last item in the list; if the last sequence
							// was 41, the next fetch starts at 42.
							nextSequence = repeaterItems.get(repeaterItemCount-1).getSequence()+1;
							// Updated only when items go out, so the heartbeat timer measures
							// silence.
							lastSendTime = System.currentTimeMillis();
						}
					}
				}
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 203 / 50)+e.toString());
			e.printStackTrace();
		}		
		
	    return bytesOutput;
	}
	
	/**
	 * Serializes each item with the shared secret and skips items that serialize to null. The
	 * first exception ends the loop, so the remaining items are not sent.
	 */
	private int sendRepeaterItems(List<DvrRepeaterHolder> repeaterItems, String encryptionRepeaterSharedSecret, OutputStream outStream, AMFObj amfHeader, AMFObj amfData, AMFObj amfSplit, long[] streamTime)
	{
	    int bytesOutput = 0;
		
		try
		{
	        for (DvrRepeaterHolder repeaterItem : repeaterItems)
	        {
	        	DvrRepeaterHolderSerialized serializedRepeaterItem =  repeaterItem.serialize(encryptionRepeaterSharedSecret);
	        	if (serializedRepeaterItem==null)
	        		continue;

	        	byte[] header = serializedRepeaterItem.getHeader();
	        	int hOffset = serializedRepeaterItem.getHoffset();
	        	int hLen = serializedRepeaterItem.getHlen();

	        	byte[] data = serializedRepeaterItem.getData();
	        	int dOffset = serializedRepeaterItem.getDoffset();
	        	int dLen = serializedRepeaterItem.getDlen();

	        	long timecode = serializedRepeaterItem.getTimecode();
	        	int type = serializedRepeaterItem.getType();

	            packetOutput(outStream, header, hOffset, hLen, data, dOffset, dLen, timecode, type, amfHeader, workBuffer, chunkSize);
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(118 + 20, "")+e.toString());
		}

		return bytesOutput;
	}
	
	/**
	 * Writes one message in RTMP chunk form, with the header region followed by the data region.
	 * amf holds this chunk stream's previous timecode, stream id, size and type, and the new
	 * header is built against those values. Returns the bytes written.
	 */
	public int packetOutput(OutputStream outStream, byte[] header, int hOffset, int hLen, byte[] data, int dOffset, int dLen, long timecode, int abortMsg, AMFObj amf, byte[] workBuff, int chunkSize)
	{
		int size = 0;
		
		try
		{
			int baseId= amf.getId();
			int src = 1;
			int videoFullSize = hLen + dLen;
			boolean first = amf.isNew();
			long amftimecode = timecode;
			boolean timecodeNew = first;
			IFasterByteArrayWriteReference faster = null;
			if (outStream instanceof IFasterByteArrayWriteReference)
				faster = (IFasterByteArrayWriteReference)outStream;
			
			// Sends an absolute timecode when amf is new or the timecode went backwards, and a
			// delta otherwise. Example: a previous value of 1000 and a new value of 1040 send 40,
			// while a new value of 900 sends 900.
			if (!first)
			{
				if (amftimecode < amf.getAbsTimecode())
					timecodeNew = true;
			}
			
			if (timecodeNew)
				amftimecode = timecode;
			else
				amftimecode = timecode-amf.getAbsTimecode();
		
			amf.setAbsTimecodeLong(timecode);

			first = timecodeNew;

			amf.setNew(false);
			
			int ofs = 1;
			workBuff[0] = (byte) (0xFF & baseId);
			// The stream id is written little-endian into bytes 8–11, which forces a full header.
			if (first || amf.getSrc() != src)
			{
				workBuff[8] = (byte) (0xFF & src);
				workBuff[9] = (byte) (0xFF & (src >> 8));
				workBuff[10] = (byte) (0xFF & (src >> 16));
				workBuff[11] = (byte) (0xFF & (src >> 24));
				amf.setSrc(src);
				ofs += 4;
				first = true;
			}

			if (!first && amf.getSize() == videoFullSize)
			{
			}
			// Byte 7 holds the message type passed in as abortMsg. The 24-bit big-endian length
			// covers header plus data.
			workBuff[4] = (byte) (0xFF & (videoFullSize >> 16));
			workBuff[5] = (byte) (0xFF & (videoFullSize >> 8));
			workBuff[6] = (byte) (0xFF & (videoFullSize));
			workBuff[7] = (byte) (abortMsg);

			amf.setSize(videoFullSize);
			amf.setType(abortMsg);
			ofs += 4;


			// hasTimecode is already true, so the length, type and timecode fields are always
			// written. ofs therefore ends at 8 with 3+4 bytes, or at 12 when the stream id is
			// added.
			boolean hasTimecode = true;
			boolean hasAbsTimecode = false;
			if (hasTimecode || amf.getTimecode() != amftimecode || amf.isLastSentAbsTimecode())
			{
				// Keeps the timecode to 24 bits and writes 0xFFFFFF as 0, because in RTMP that
				// value means an extended timestamp follows.
				long mask24bits = 0xFFFFFF;
				long amftimecodemod = amftimecode & mask24bits;
				if (amftimecodemod == mask24bits)
					amftimecodemod = 0;
				workBuff[1] = (byte) (0xFF & (amftimecodemod >> 16));
				workBuff[2] = (byte) (0xFF & (amftimecodemod >> 8));
				workBuff[3] = (byte) (0xFF & amftimecodemod);

				// Stores 0 after an absolute timecode and the delta otherwise.
				amf.setTimecode(timecodeNew ? 0 : amftimecode);
				ofs += 3;
				hasTimecode = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String hsize = Base64.insert("", 54 + 91) + ofs;

				if(ofs <= 4)
					WMSLoggerFactory.getLogger(null).error(hsize);
				else
					WMSLoggerFactory.getLogger(null).info(hsize);
			}

			amf.setLastSentAbsTimecode(timecodeNew);
			
			// Chunk stream ids of 64 or more use a 2- or 3-byte basic header: the format bits plus
			// 0 or 1, then id minus 64, low byte first. Example: id 70 gives the bytes [fmt, 6],
			// and id 400 gives extid 336, which is [fmt+1, 0x50, 0x01].
			if (baseId >= 64)
			{
				int extid = baseId - 64;
				int extsize = 2;
				if (extid > 255)
					extsize = 3;
				byte[] startchunk = new byte[extsize];
				// first byte carries the RTMP chunk header type for the basic header size in ofs
				switch (ofs)
				{
				case 1:
					startchunk[0] = (byte) (192+(extsize-2));
					break;
				case 4:
					startchunk[0] = (byte) (128+(extsize-2));
					break;
				case 8:
					startchunk[0] = (byte) (64+(extsize-2));
					break;
				case 12:
					startchunk[0] = (byte) (0+(extsize-2));
					break;
				}

				startchunk[1] = (byte) (0xFF & extid);
				if (extsize == 3)
					startchunk[2] = (byte) (0xFF & (extid >> 8));
				if (faster!=null)
				{
					faster.write(startchunk, 0, extsize, true);
                    // The fast writer gets a new array holding the message header from index 1
                    // onward, not workBuff itself.
                    byte[] rtmpTmp=new byte[ofs-1];
                    System.arraycopy(workBuff, 1, rtmpTmp, 0, ofs-1);
                    faster.write(rtmpTmp, 0, rtmpTmp.length, true);

				}
				else
				{
					outStream.write(startchunk, 0, extsize);
					outStream.write(workBuff, 1, ofs-1);
				}
				
				// Counts the ofs-1 message header bytes plus the extended basic header.
				size += ofs + extsize - 1;
			}
			else
			{
				// Ids below 64 carry the format bits in the top two bits of byte 0; a 12-byte
				// header leaves them as 00.
				switch (ofs)
				{
				case 1:
					workBuff[0] |= 0xC0;
					break;
				case 4:
					workBuff[0] |= 0x80;
					break;
				case 8:
					workBuff[0] |= 0x40;
					break;
				}
				if (faster!=null)
				{
                    byte[] rtmpTmp=new byte[ofs];
                    System.arraycopy(workBuff, 0, rtmpTmp, 0, ofs);
                    faster.write(rtmpTmp, 0, rtmpTmp.length, true);
				}
				else
					outStream.write(workBuff, 0, ofs);
				
				size += ofs;
			}

			if (hasAbsTimecode)
			{
				workBuff[0] = (byte) ((amftimecode >> 24) & 0xFF);
				workBuff[1] = (byte) ((amftimecode >> 16) & 0xFF);
				workBuff[2] = (byte) ((amftimecode >> 8) & 0xFF);
				workBuff[3] = (byte) (amftimecode & 0xFF);
				if (faster!=null)
				{
                    byte[] rtmpTmp=new byte[4];
                    System.arraycopy(workBuff, 0, rtmpTmp, 0, 4);
                    faster.write(rtmpTmp, 0, rtmpTmp.length, true);
				}
				else
					outStream.write(workBuff, 0, 4);
                
				size = 4;
			}

			// Sends the payload in pieces of at most chunkSize bytes, draining the header region
			// before the data region. Every piece after the first is preceded by a format-3 basic
			// header. Example: hLen 5, dLen 300 and chunkSize 128 give pieces of 128 (5 header
			// bytes plus 123 data bytes), 128 and 49.
			if (videoFullSize > 0)
			{
				int blocklen = videoFullSize;
				int hcrsent = 0;
				int dcrsent = 0;

				do
				{
					if (hcrsent + dcrsent > 0)
					{
						if (baseId >= 64)
						{
							int extid = baseId - 64;
							int extsize = 2;
							if (extid > 255)
								extsize = 3;

							workBuff[0] = (byte) (192 + (extsize-2));
							workBuff[1] = (byte) (0xFF & extid);
							if (extsize == 3)
								workBuff[2] = (byte) (0xFF & (extid >> 8));

							if (faster!=null)
							{
                                byte[] rtmpTmp=new byte[extsize];
                                System.arraycopy(workBuff, 0, rtmpTmp, 0, extsize);
                                faster.write(rtmpTmp, 0, rtmpTmp.length, true);
							}
							else
								outStream.write(workBuff, 0, extsize);

							size += extsize;
						}
						else
						{
							workBuff[0] = (byte) (0xFF & baseId | 0xC0);
							if (faster!=null)
							{
                                byte[] rtmpTmp=new byte[1];
                                System.arraycopy(workBuff, 0, rtmpTmp, 0, 1);
                                faster.write(rtmpTmp, 0, rtmpTmp.length, true);								
							}
							else
								outStream.write(workBuff, 0, 1);

							size++;
						}

						if (hasAbsTimecode)
						{
							workBuff[0] = (byte) ((amftimecode >> 24) & 0xFF);
							workBuff[1] = (byte) ((amftimecode >> 16) & 0xFF);
							workBuff[2] = (byte) ((amftimecode >> 8) & 0xFF);
							workBuff[3] = (byte) (amftimecode & 0xFF);
							
							if (faster!=null)
							{
	                            byte[] rtmpTmp=new byte[4];
	                            System.arraycopy(workBuff, 0, rtmpTmp, 0, 4);
	                            faster.write(rtmpTmp, 0, rtmpTmp.length, true);	
							}
							else
								outStream.write(workBuff, 0, 4);

							size = 4;
						}
					}

					int cr = chunkSize;
					// Caps the piece at the bytes still unsent.
					if (cr > videoFullSize - (hcrsent + dcrsent))
						cr = videoFullSize - (hcrsent + dcrsent);

					if (cr > 0)
					{
						if (hcrsent < hLen)
						{
							int l = cr;
							if (l > hLen - hcrsent)
								l = hLen - hcrsent;
							
							if (faster!=null)
								faster.write(header, hOffset+hcrsent, l, true);
							else
								outStream.write(header, hOffset+hcrsent, l);

							hcrsent += l;
							size += l;
							cr -= l;
						}

						// Whatever room is left in the piece after the header bytes is filled from
						// the data region.
						if (cr > 0)
						{
							if (dcrsent < dLen)
							{
								int l = cr;
								if (l > dLen - dcrsent)
									l = dLen - dcrsent;
								
								if (faster!=null)
									faster.write(data, dOffset+dcrsent, l, true);
								else
									outStream.write(data, dOffset+dcrsent, l);

								dcrsent += l;
								size += l;
								cr -= l;
							}
						}
					}
				} while (hcrsent + dcrsent < blocklen);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 6 - -29) + e.toString());
			e.printStackTrace();
		}

		return size;

	}
	
	/**
	 * Joins the application name, the instance name and the stream name; a fixed text replaces the
	 * first two when there is no application instance.
	 */
	public String getContextStr()
	{
		String ctxStr;
		
		if (appInstance!=null)
			ctxStr = appInstance.getApplication().getName()+""+appInstance.getName()+"";
		else
			ctxStr = FileChunk.valueOf(35 * 41, "");
		if (stream!=null)
			ctxStr += stream.getName();

		return ctxStr;
	}
}
