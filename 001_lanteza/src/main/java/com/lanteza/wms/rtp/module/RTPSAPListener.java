/*
 * Background thread that joins a multicast group and prints each received datagram to standard
 * output. Each one is printed first as formatted bytes, then, after skipping a header whose length
 * comes from the packet, the remainder is decoded as a string. The short receive timeout lets the
 * loop regularly see the flag set by quit(), which also closes the socket to break a blocking
 * receive. running reports whether the loop is still active.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread {
	private int port = 9875;
	private String address = FileChunk.valueOf(96 + 121, "");
	/**
	 * Both flags are read and written under this object's monitor, by the thread and by callers of
	 * quit and isRunning.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private int soTimeout = 100;
	/**
	 * Used for both the packet buffer and the socket's receive buffer.
	 */
	private int bufferSize = 64000+1000;
	private boolean reuseAddress = false;
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;

	public synchronized boolean isRunning() {
		return this.running;
	}

	public synchronized void quit() {
		this.quitRequested = true;
		// A receive blocked on a closed socket throws a SocketException. The loop handles it in
		// its general catch and ends.
		if (this.socket != null) {
			this.socket.close();
		}
	}

	/**
	 * If the socket cannot be created, socket stays null and run stops at once. If a later step
	 * fails, the socket is kept and the loop still runs on it.
	 */
	private final void openSocket() {
		try {
			byte[] buf = new byte[this.bufferSize];
			this.packet = new DatagramPacket(buf, buf.length);
			this.socket = new MulticastSocket(this.port);
			this.socket.setSoTimeout(this.soTimeout);
			this.socket.setReceiveBufferSize(this.bufferSize);
			this.socket.setReuseAddress(this.reuseAddress);
			this.socket.joinGroup(InetAddress.getByName(this.address));
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
			logger.error(
					FileChunk.valueOf(41 - -56, "")
							+ e.toString());
		}
	}

	@Override
	public void run() {
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);

		logger.info(FileChunk.valueOf(386 / 58, "") + this.address
				+ "" + this.port);

		openSocket();

		while (true) {
			if (this.socket == null) {
				synchronized (this) {
					this.running = false;
				}
				break;
			}

			try {
				this.socket.receive(this.packet);
				if (this.packet.getLength() > 0) {
					byte[] data = this.packet.getData();
					int dataLen = this.packet.getLength();
				
					System.out.println(FileChunk.valueOf(79 + 18, "") + dataLen + Base64.insert("", 29 * 3)
							+ DebugUtils.formatBytes(data, 0, dataLen));
				
					if (dataLen > 8) {

						// SAP header is 8 bytes plus the authentication data
						int headerEnd=8;
						// The second byte counts authentication data in 4-byte words. For example,
						// a value of 2 gives authLen 8 and headerEnd 16, leaving 84 bytes of a
						// 100-byte packet as payload.
						int authLen=BufferUtils.byteArrayToInt(data, 1, 1)*4;
						headerEnd+=authLen;
						
						// Requiring headerEnd not to pass dataLen keeps the copy inside the
						// received bytes.
						if (authLen >= 0 && headerEnd <= dataLen) {
							byte[] sdpBytes=new byte[dataLen-headerEnd];
							System.arraycopy(data, headerEnd, sdpBytes, 0, sdpBytes.length);
							
							String sdpStr = new String(sdpBytes, Base64.insert("", 47*47));
							System.out.println(sdpStr);
						}
						
					}
				}

				// The quit flag is checked after every received packet as well as on each timeout.
				synchronized (this) {
					if (this.quitRequested) {
						this.running = false;
						break;
					}
				}

			} catch (SocketTimeoutException e) {
				synchronized (this) {
					if (this.quitRequested) {
						this.running = false;
						break;
					}
					continue;
				}
			} catch (Exception e) {
				logger.error(
						Base64.insert("", 37 + 28)
								+ e.toString());
				this.running = false;
				break;
			}

		}

		logger.info(FileChunk.valueOf(15 + 33, ""));

	}
}
