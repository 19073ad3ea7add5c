/*
 * Passes every RTP and RTCP packet and every lifecycle call to a wrapped depacketizer and, while a
 * recording file is open, appends a copy of each packet to it. startup opens the file through the
 * application's stream file mapper and shutdown closes it. The two packet handlers share
 * writeLock, output and startTime. Each record holds an id string, the packet length, the
 * milliseconds since the first recorded packet, and the packet bytes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer packetizer = null;
	private File file = null;
	private RandomAccessFile output = null;
	/**
	 * Guards output and startTime, so writes, opening and closing do not interleave.
	 */
	private Object writeLock = new Object();
	/**
	 * Set by the first packet written, RTP or RTCP, so both kinds share one time base; a packet
	 * 250 ms later is stamped 250.
	 */
	private long startTime = -1;
	
	public WMSProperties getProperties()
	{
		return packetizer.getProperties();
	}
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return packetizer.canHandle(rtpTrack);
	}
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The packet reaches the depacketizer before recording, so a write failure below loses
		// only the copy.
		packetizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		if (output != null)
		{
			synchronized(writeLock)
			{
				try 
				{
					long nowMs = System.currentTimeMillis();
					if (startTime == -1)
						startTime = nowMs;
					long elapsedtMs = nowMs - startTime;
					// Record layout: id, length, elapsed time, then exactly len bytes taken from
					// offset.
					String id = FileChunk.valueOf(742/112,"");
					output.write(id.getBytes());
					output.write(BufferUtils.longToByteArray(len));
					output.write(BufferUtils.longToByteArray(elapsedtMs));
					output.write(bytes,offset,len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(50+126,"") + file + Base64.insert("",904/181) + e.toString());
				}
			}
		}
	}
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Recorded with the same layout as handleRTCPPacket, but with its own id argument.
		packetizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		if (output != null)
		{
			synchronized(writeLock)
			{
				try 
				{
					long nowMs = System.currentTimeMillis();
					if (startTime == -1)
						startTime = nowMs;
					long elapsedtMs = nowMs - startTime;
					String id = FileChunk.valueOf(1158/211,"");
					output.write(id.getBytes());
					output.write(BufferUtils.longToByteArray(len));
					output.write(BufferUtils.longToByteArray(elapsedtMs));
					output.write(bytes,offset,len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(35*59,"") + file + FileChunk.valueOf(557/96,"") + e.toString());
				}
			}
		}		
	}
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		packetizer.init(rtpContext, rtpDePacketizerItem);		
	}
	public void setProperties(WMSProperties properties)
	{
		packetizer.setProperties(properties);
	}
	public void shutdown(RTPTrack rtpTrack)
	{
		packetizer.shutdown(rtpTrack);
		// Once output is null, later packets are only forwarded, not recorded.
		if (output != null)
		{
			synchronized(writeLock)
			{
				try
				{
					output.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("",1580/253) + file + Base64.insert("",44-(-57)) + e.toString());						
				}
				output = null;
			}
			WMSLoggerFactory.getLogger(null).info(Base64.insert("",-11-(-56)) + file);
		}		
	}
	public void startup(RTPTrack rtpTrack)
	{
		packetizer.startup(rtpTrack);
		
		// open requested recording file
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();

				// Stream cam with input port 6970 gives cam6970, so each track on its own port
				// gets its own file.
				String fileName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, fileName, Base64.insert("",-2-(-16)), null);
				if (file != null)
				{
					try
					{
						// An existing file is passed to FileUtils.versionFile before a new one is
						// opened at that path.
						if (file.exists())
							FileUtils.versionFile(file);
						
						synchronized(writeLock)
						{
							// Assigned under writeLock, so the handlers begin writing only once
							// the file is open.
							output = new WowzaRandomAccessFile(file, FileChunk.valueOf(13*57,""));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(25-(-49),"") + file + FileChunk.valueOf(426/120,"") + e.toString());
					}
					// Logged even when opening failed; output then stays null and nothing is
					// recorded.
					WMSLoggerFactory.getLogger(null).info(Base64.insert("",275/71) + file);
				}
			}
		}
	}
	public void setDePacketizer(IRTPDePacketizer rtpDePacketizer)
	{
		packetizer = rtpDePacketizer;
	}
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return packetizer.getReceiverReportHandler();
	}
}
