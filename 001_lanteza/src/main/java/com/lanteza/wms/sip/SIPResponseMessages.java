/*
 * Collects the SIP responses to one request in the order they are added and writes them all into
 * one response message's output stream. serialize writes in add order, so calling it twice writes
 * every message twice, and with no messages it writes nothing. toString joins the messages' text
 * with no separator.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses that answer one request, written in order into the MINA response message
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize()
	{
		// All messages share this one stream, so their bytes are written back to back in list
		// order.
		OutputStream out = responseMessage.getOutputStream();
		for (SIPResponseMessage message : messages)
			message.serialize(out);
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		for (SIPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
