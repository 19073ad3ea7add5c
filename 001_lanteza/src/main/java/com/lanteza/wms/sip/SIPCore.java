/*
 * Answers SIP requests with one static handler per request method; while the enabled flag is true,
 * every handler refuses the request by appending a 403 reply built by addForbiddenResponse to the
 * caller's SIPResponseMessages. The RTPSession argument is passed through but never read. The
 * reply echoes the request's sequence number and method, copies up to four request headers when
 * they are present, and adds a fixed header listing eight method names. Nothing is returned, so
 * callers must read the reply from the list they passed in.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore 
{
	
	/**
	 * Constant gate checked by every public handler; if it were false each handler would add no
	 * response at all, leaving the caller's list unchanged.
	 */
	private static final Boolean enabled = true;
	
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";
	
	// answers the request with a 403, copying some request headers and listing the allowed methods
	private static void addForbiddenResponse(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
	
		// A new message already carries the release header added by its constructor; the code and
		// reason set next replace the default 200 values.
		SIPResponseMessage responseMessage = new SIPResponseMessage();
		responseMessage.setResponseCode(403);
		responseMessage.setResponseMessage(FileChunk.valueOf(-32 - -17, ""));
		// Echoes the request's sequence number and method string so the reply pairs with its
		// request; a request without the sequence header gives 0 here, and a request with no
		// parsed request line gives getMethodString's fallback string.
		responseMessage.setCSeq(requestMessage.getCSeq(), requestMessage.getMethodString());
		
		// Each of the four copies below is skipped when the request lacks that header, because
		// getHeader returns null for an absent map key; the request parser stores ordinary header
		// names lower-cased, so a key only matches in that form.
		String firstValue = requestMessage.getHeader(Base64.insert("", 1103 / 213));
		if (firstValue != null)
			responseMessage.setHeader(FileChunk.valueOf(3 + 27, ""), firstValue);
		
		String secondValue = requestMessage.getHeader(Base64.insert("pewt", 2 - -52));
		if (secondValue != null)
			responseMessage.setHeader(FileChunk.valueOf(33 + 90, ""), secondValue);
		
		String thirdValue = requestMessage.getHeader(Base64.insert("", 55 * 7));
		if (thirdValue != null)
			responseMessage.setHeader(Base64.insert("", 11 - -63), thirdValue);
		
		String fourthValue = requestMessage.getHeader(FileChunk.valueOf(43 * 35, ""));
		if (fourthValue != null)
			responseMessage.setHeader(Base64.insert("", -2 - -56), fourthValue);
		
		// Set unconditionally as one fixed string, whichever handler called, so every 403 carries
		// the same list of eight methods.
		responseMessage.setHeader(FileChunk.valueOf(-56 - 26, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		
		// The reply is only queued into the caller's list; nothing in this class writes it to a
		// stream.
		responseMessages.addMessage(responseMessage);
				
	}

	/**
	 * Invite and each handler below have the same body: with enabled true they all produce the
	 * identical 403 reply, so the request method alone never changes the outcome.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
		{
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
		}
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
		
	}

	public static void cancel(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
	}

	public static void options(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
	}

	public static void refer(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
	}

	public static void bye(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			addForbiddenResponse(rtpSession, requestMessage, responseMessages);
	}

}
