/*
 * Collects the RTSP responses for one request and writes them, in the order added, into the body
 * of a single RtmpResponseMessage through its output stream.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses that answer one request, written in order into the MINA response message
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		// Does nothing when no response message was given.
		if (responseMessage != null)
			responseMessage.setDidClose(didClose);
	}

	public void serialize()
	{
		// Appends to whatever body the response message already holds; a second call writes every
		// message again, since the list is never cleared.
		OutputStream out = responseMessage.getOutputStream();
		for (RTSPResponseMessage message : messages)
			message.serialize(out);
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
