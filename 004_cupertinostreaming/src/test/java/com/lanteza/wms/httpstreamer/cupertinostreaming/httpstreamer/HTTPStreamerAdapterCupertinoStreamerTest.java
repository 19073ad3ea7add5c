package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestApp;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class HTTPStreamerAdapterCupertinoStreamerTest
{
	@Test
	public void requestsReachTheAdapterOfTheHostPort()
	{
		CupertinoTestApp app = new CupertinoTestApp();
		IVHost vhost = (IVHost) app.answers.get("getVHost");
		HTTPStreamerItem item = new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setRequestFilter("*.m3u8|*.ts");
		HTTPStreamerList streamers = new HTTPStreamerList();
		streamers.getHTTPStreamerDefs().put("cupertinostreaming", item);
		streamers.getOrder().add("cupertinostreaming");
		app.answers.put("getHTTPStreamerList", streamers);
		HostPort hostPort = new HostPort();
		hostPort.addHTTPStreamerAdapterID("cupertinostreaming");

		// as VHostUtils.loadHTTPStreamerAdapter and VHost start it
		HTTPStreamerAdapterCupertinoStreamer adapter = new HTTPStreamerAdapterCupertinoStreamer();
		adapter.setID("cupertinostreaming");
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.setProperties(item.getProperties());
		app.answers.put("getHTTPStreamerAdapter", adapter);
		try
		{
			// the stop: the request filter is split on a hidden separator into one-character filters,
			// and the filter of "*" is cut at hidden markers
			adapter.init();
			fail();
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}
		assertNull(HTTPStreamerUtils.pathToAdapter(vhost, hostPort, "vod/mp4:sample.mp4/playlist.m3u8"));

		// ServerHandler hands the request to the adapter; the playlist request's URL header name is hidden,
		// so the adapter finds no request URL and answers 404
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		app.answers.put("getAttribute", sessionInfo);
		IoSession session = (IoSession) app.proxy(IoSession.class);
		byte[] header = "GET /vod/mp4:sample.mp4/playlist.m3u8 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setPath("vod/mp4:sample.mp4/playlist.m3u8");
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");

		adapter.service(session, request, response);

		assertEquals(404, response.getResponseCode());
	}
}
