/*
 * Binds one RTP track's port to a UDP transport taken from the track's stream, writes outgoing
 * packets to the transport session and hands received datagrams to an IRTPMessageHandler. setTrack
 * must come before bind, since bind reaches the vhost, app instance and transport through the
 * track, and bind releases any earlier binding first. The transport then calls sessionOpened and
 * sessionClosed, which set the session that sendResponse writes to, and handleMessage for each
 * incoming datagram. sendResponse decides once, on its first write, whether output is held back
 * for RTSP interleaving instead of going out over UDP.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = Base64.insert("", 399 / 82);
	private String outIpAddress = Base64.insert("", 59 * 55);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Time-to-live handed to the transport on each bind; a value set with setTTL only takes effect
	 * at the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Address returned by the transport's bind; non-null means bound, and unbind passes it back to
	 * release the binding.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * Set once, by the first sendResponse that finds a session; the states are described there.
	 */
	private int interleaveState = 0;
	/**
	 * Copied from the stream at every bind, so a value given to setBlockUDPOut before bind is
	 * overwritten.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		// The per-direction multicast flags come from the addresses themselves; the separate
		// multicast argument only selects which transport getUDPTransport returns.
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public IUDPTransport getUDPTransport()
	{
		// Needs the track to be set; the stream picks the transport by the multicast flag.
		return track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}
		
	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	public void bind(int mode)
	{
		try
		{
			// The previous binding is released before a new one is taken.
			if (boundAddress != null)
				unbind();
			
			IUDPTransport udpTransport = getUDPTransport();

	        IVHost vHost = track.getVHost();

			udpTransport.setRTPContext(vHost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			
			// Optional multicast interface read from the app instance's RTP properties; a missing
			// app instance or property leaves it null, and a failed lookup is logged as a warning
			// and also leaves it null.
			InetAddress mia = null;
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
			        String multicastInterfaceAddress = appInstance.getRTPProperties().getPropertyStr(Base64.insert("", 60 - -63),null);
			        if (multicastInterfaceAddress != null)
			        	mia = InetAddress.getByName(multicastInterfaceAddress);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.insert("", 61 - 17)+e.toString());
			}

			udpTransport.setMulticastInterfaceAddress(mia);
	        
	        // mode 1 uses the incoming datagram config, anything else the outgoing one
	        RTPUDPDatagramConfig udpDatagramConfig = null;
	        if (mode == 1)
	        	udpDatagramConfig = vHost.getRTPDatagramConfigIncoming();
	        else
	        	udpDatagramConfig = vHost.getRTPDatagramConfigOutgoing();
	        
			// blockUDPOut is refreshed from the stream just before binding, so sendResponse
			// follows the stream's setting at bind time.
			RTPStream stream = track.getRTPStream();
			if (stream != null)
				blockUDPOut = stream.isBlockUDPOut();
	        // An exception anywhere above lands in the outer catch with boundAddress still null,
	        // because any earlier binding was already released.
	        boundAddress = udpTransport.bind(udpDatagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, mode);
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.valueOf(29 * 31,"")+e.toString());
			e.printStackTrace();
        }
	}

	public void unbind()
	{
		try
		{
			// Does nothing when not bound; the finally clears boundAddress even if the transport's
			// unbind throws, so a later bind will not try to release it again.
			if (boundAddress != null)
			{
				IUDPTransport udpTransport = getUDPTransport();
				udpTransport.unbind(boundAddress);
			}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.valueOf(362 / 117,"")+e.toString());
        }
        finally
        {
        	boundAddress = null;
        }
	}
	
	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Uses only the outgoing connection; while it is null the call does nothing, and exceptions
	 * are swallowed without logging.
	 */
	public void sendMessage(byte[] message, int length, int offset)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(message, length, offset);
		}
		catch (Exception e)
		{
		}
	}

	public void sendResponse(byte[] response)
	{
		sendResponse(response,0,response.length,null);
	}

	public void sendResponse(byte[] response, int offset, int length)
	{
		sendResponse(response,offset,length,null);
	}	
	
	public void sendResponse(byte[] response, int offset, int length, SocketAddress addr)
	{
		// Locks on this, the same monitor as sessionOpened and sessionClosed, so the session
		// cannot be swapped or cleared in the middle of a write.
		synchronized(this)
		{
			if (transportSession == null)
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.valueOf(15 * 53,""));
			else
			{
				// interleaveState:
				// <0 - not interleaved
				//  0 -	unknown, not been written yet
				// >0 - should be interleaved, nothing is written over udp
				if (interleaveState > 0)
				{
					return;
				}
				else if (interleaveState == 0)
				{
					// Decided once, on the first write with a session. For example, a play-mode
					// stream with forced RTSP interleaving sets the state to 1, and this call and
					// every later one return without writing. Any other stream sets -1. The track
					// must be set by this point.
					RTPStream stream = track.getRTPStream();
					if (stream.isModePlay() && stream.isForceRTSPInterleaved())
					{
						interleaveState = 1;
						return;
					}
					else
					{
						interleaveState = -1;

						if (blockUDPOut)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.insert("", 647 / 210));
						}
					}
				}
				
				try
				{
					// By here interleaveState is always -1, because the other states returned
					// above, so the datagram is written exactly when blockUDPOut is false; write
					// failures are logged, not thrown.
					if (!blockUDPOut || interleaveState >= 0)
						transportSession.write(response, offset, length, addr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.valueOf(27 * 33,"")+e.toString());
				}
			}
		}
	}
	
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		transportSession = session;
		
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				// Managed delivery is configured only when both delay and count are positive and
				// the session is a Mina session whose stream has an app instance. The two values
				// are then stored as Integer attributes on the underlying Mina session. For
				// example, delay 0 with count 5 leaves the session untouched.
				int udpmsDelay = stream.getUDPManagedDeliveryDelay();
				int udpmsCount = stream.getUDPManagedDeliveryCount();
				
				if (udpmsDelay > 0 && udpmsCount > 0) 
				{
					if (session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = stream.getAppInstance();
						
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.insert("", 1067 / 199)+appInstance.getContextStr() + ""+stream.getStreamName()+FileChunk.valueOf(80 + 90,"")+udpmsCount+FileChunk.valueOf(-44 - 26,"")+udpmsDelay);
							RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session;
							minaSession.session.setAttribute(Base64.insert("", 31 * 7),new Integer(udpmsDelay));
							minaSession.session.setAttribute(FileChunk.valueOf(1102 / 161,""),new Integer(udpmsCount));
						}
					}
				}
				
			}
		}
	}
	
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		// With no session, sendResponse logs at debug level and drops each packet until a new
		// session opens.
		transportSession = null;
	}
	
	public void handleMessage(SocketAddress remoteAddress, Object message)
	{
		try
		{
			// A message that is not a ByteBuffer throws here and is logged. The handler receives
			// the backing array from index 0 up to the buffer's limit, regardless of its position,
			// and with no handler set the datagram is dropped.
			ByteBuffer bb = (ByteBuffer)message;
			if (handler != null)
			{
				byte data[] = bb.array();
				handler.handleMessage(remoteAddress, data, 0, bb.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.insert("", 56 + 32)+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
}
