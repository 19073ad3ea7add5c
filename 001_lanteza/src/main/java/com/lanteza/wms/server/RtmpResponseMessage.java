/*
 * Builds a response in memory: status code and reason, ordered headers, and a body held as a list
 * of MINA buffers. Body bytes arrive through one lazily made output stream, which either copies
 * them into an open auto-expanding buffer or appends a caller's array as its own buffer. The open
 * buffer counts its bytes by position until finishCurrent flips it. Body methods and the stream
 * lock this instance, so length, encryption and reading see a consistent list.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.ByteBuffer;

/**
 * A response: response code, headers and the body as a list of buffers. The body is written through
 * getOutputStream(); RtmpResponseEncoder writes the header and then the body list.
 */
public class RtmpResponseMessage
{
	private String vhostName = null;
	private String protocolStr = null;
	private int responseCode = 200;
	private String responseMessage = null;
	/**
	 * Set only by setResponseCode, so the default 200 alone does not make isResponseValid true.
	 */
	private boolean responseCodeSet = false;
	/**
	 * Insertion order is kept, and the encoder writes headers in that order.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	private List<ByteBuffer> bodyList = new ArrayList<ByteBuffer>();
	private ByteBuffer current = null;
	private ResponseOutputStream outputStream = null;

	private int clientId = -1;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	/**
	 * Copy-on-write, so notifying iterates a snapshot even if listeners are added meanwhile.
	 */
	private CopyOnWriteArrayList<IResponseListener> responseListeners = new CopyOnWriteArrayList<IResponseListener>();

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	// body output: bytes are copied into buffers of the body list, or referenced where asked
	class ResponseOutputStream extends OutputStream implements IFasterByteArrayOutputStream, IFasterByteArrayWriteReference
	{
		public void write(int b) throws IOException
		{
			getCurrent(1).put((byte) b);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			if (len <= 0)
				return;
			getCurrent(len).put(b, off, len);
		}

		// reference=true keeps the caller's array in the body list without copying it
		public void write(byte[] b, int off, int len, boolean reference) throws IOException
		{
			if (!reference)
			{
				write(b, off, len);
				return;
			}
			if (len <= 0)
				return;
			synchronized (RtmpResponseMessage.this)
			{
				// Flipping and dropping the open buffer first puts the referenced bytes after
				// everything written so far; the next copied write opens a new buffer behind them.
				finishCurrent();
				bodyList.add(ByteBuffer.wrap(b, off, len));
			}
		}

		public int size()
		{
			return getBodyLength();
		}

		// encrypts what was written so far in place; firstEncrypted leaves the first byte (the RTMPT header byte) as it is
		public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean firstEncrypted)
		{
			synchronized (RtmpResponseMessage.this)
			{
				boolean skip = firstEncrypted;
				for (ByteBuffer b : bodyList)
				{
					// The open buffer is unflipped, so its bytes lie between 0 and position;
					// finished buffers lie between position and limit. E.g. one open buffer with 5
					// bytes and firstEncrypted true encrypts bytes 1 to 4.
					int start = (b == current) ? 0 : b.position();
					int end = (b == current) ? b.position() : b.limit();
					if (skip && end > start)
					{
						start++;
						skip = false;
					}
					if (end > start)
						rtmpEncrypt.encrypt(b.array(), b.arrayOffset() + start, end - start);
				}
			}
		}
	}

	// the buffer being written (in the body list, not yet flipped)
	private synchronized ByteBuffer getCurrent(int need)
	{
		// Capacity is at least 1024 bytes, or the write size if larger; auto-expand lets later
		// writes grow it.
		if (current == null)
		{
			current = ByteBuffer.allocate(Math.max(need, 1024), false);
			current.setAutoExpand(true);
			bodyList.add(current);
		}
		return current;
	}

	private synchronized void finishCurrent()
	{
		// Only the open buffer is flipped; finished buffers are left alone, so a second call does
		// nothing.
		if (current != null)
		{
			current.flip();
			current = null;
		}
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public synchronized OutputStream getOutputStream()
	{
		if (outputStream == null)
			outputStream = new ResponseOutputStream();
		return outputStream;
	}

	// the body buffers, flipped for reading
	public synchronized List<ByteBuffer> getBodyList()
	{
		// Closes the open buffer, so later writes start a new buffer behind it.
		finishCurrent();
		return bodyList;
	}

	// the whole body in one buffer
	public synchronized ByteBuffer getBody()
	{
		List<ByteBuffer> list = getBodyList();
		int len = getBodyLength();
		ByteBuffer out = ByteBuffer.allocate(len, false);
		for (ByteBuffer b : list)
		{
			// Read-only views are copied so the body buffers keep their positions and can still be
			// encoded.
			out.put(b.asReadOnlyBuffer());
		}
		out.flip();
		return out;
	}

	public synchronized int getBodyLength()
	{
		int len = 0;
		// E.g. an open buffer holding 10 bytes plus a referenced 20-byte array give 30.
		for (ByteBuffer b : bodyList)
		{
			if (b == current)
				len += b.position();
			else
				len += b.remaining();
		}
		return len;
	}

	public int getContentLength()
	{
		return getBodyLength();
	}

	public synchronized void clearBody()
	{
		// The output stream stays usable; the next write opens a fresh buffer.
		bodyList.clear();
		current = null;
	}

	public int getHeaderSize()
	{
		// Measures the header's UTF-8 size without writing it.
		return RtmpResponseEncoder.outputHeader(this, null);
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public synchronized void setHeader(String name, String value)
	{
		// A null value removes the header instead of storing null.
		if (value == null)
			headers.remove(name);
		else
			headers.put(name, value);
	}

	public synchronized String getHeader(String name)
	{
		return headers.get(name);
	}

	public synchronized void removeHeader(String name)
	{
		headers.remove(name);
	}

	public synchronized Map<String, String> getHeaders()
	{
		// A copy, so callers can iterate it without holding this lock.
		return new LinkedHashMap<String, String>(headers);
	}

	// a response was made: a response code set or a body written
	public boolean isResponseValid()
	{
		return responseCodeSet || getBodyLength() > 0;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public void addResponseListener(IResponseListener listener)
	{
		// Null and already registered listeners are ignored.
		if (listener != null)
			responseListeners.addIfAbsent(listener);
	}

	public void notifyResponseStart()
	{
		for (IResponseListener listener : responseListeners)
			listener.onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		for (IResponseListener listener : responseListeners)
			listener.onResponseWriteStop(this);
	}
}
