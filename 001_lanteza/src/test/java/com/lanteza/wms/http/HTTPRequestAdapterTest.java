/*
 * Drives one HTTP request through HTTPRequestAdapter.service to the provider registered on the
 * request's HostPort, then checks the response body. The provider is configured and initialized
 * before it is added. The request carries the raw header bytes and the path the provider answers,
 * with no body.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPRequestAdapterTest
{
	@Test
	public void providerOfTheHostPortAnswers()
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		// The filter "*" lets the provider take any path; init runs after the filter is set.
		provider.setRequestFilters("*");
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(provider);

		byte[] header = "GET /ServerVersion HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(header));
		// The body buffer holds only the header, so the header length is its full size and the
		// content length is 0.
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setHostPort(hostPort);
		request.setPath("ServerVersion");
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");

		HTTPRequestAdapter.service(request, response);

		ByteBuffer body = response.getBody();
		// The body is read from its current position up to its limit; the build number must appear
		// somewhere in the reply text.
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		assertTrue(new String(bytes).contains(String.valueOf(ReleaseInfo.getBuildNumber())));
	}
}
