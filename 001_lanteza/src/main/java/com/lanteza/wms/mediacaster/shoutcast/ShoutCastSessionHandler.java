/*
 * Opens a ShoutCast source connection by sending one text request as soon as the session opens.
 * The request is built from fixed pieces, the path set beforehand through setPath, and the remote
 * host address. The session's idle timeout is taken from the media caster's connection timeout, so
 * an unresponsive source is detected by the session layer.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Starts empty, so a session opened before setPath is called sends a request with no path
	 * part.
	 */
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver moduleshoutcast, IMediaCasterDataReceiver streamreceiver)
	{
		super(moduleshoutcast, streamreceiver);
	}

	/**
	 * Must be called before sessionOpened runs, since that method reads this field when building
	 * the request.
	 */
	public void setPath(String inPath) 
	{
		path = inPath;
	}

	@Override
	public void sessionOpened(IoSession session) 
	{
		super.sessionOpened(session);
		
		String request = "";

		// Fallback address text, kept when the remote address is not an InetSocketAddress.
		String ip = Base64.insert("", 446 / 80);
		SocketAddress saddress = session.getRemoteAddress();
		if (saddress instanceof InetSocketAddress)
			ip = ((InetSocketAddress)saddress).getAddress().getHostAddress();

		request += Base64.insert("", 4 + 39);
		request += path;
		request += FileChunk.valueOf(37 + 124, "");
		
		request += FileChunk.valueOf(103 + 126, "");
		request += ip;
		request += FileChunk.valueOf(38 - -10, "");
		
		request += FileChunk.valueOf(42 + 38, "");
		request += Base64.insert("", 86 - 22);
		request += FileChunk.valueOf(123 - 9, "");
		request += Base64.insert("", 1572 / 250);
		request += FileChunk.valueOf(784 / 132, "");
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.insert("", 24 + 103));
		ByteBuffer buf = ByteBuffer.wrap(request.getBytes());
		byte[] rbytes = request.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(rbytes));
		// Connection timeout is in milliseconds and is rounded up to whole seconds, e.g. 2500
		// gives (2500+999)/1000 = 3, and 1 gives 1.
		session.setIdleTime(IdleStatus.BOTH_IDLE, (mediaCaster.getMediaCasterDef().getConnectionTimeout() + 999) / 1000);
		// getBytes() with no argument encodes the request in the platform default charset.
		session.write(ByteBuffer.wrap(request.getBytes()));
	}
	
}
