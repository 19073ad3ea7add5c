/*
 * Answers an authenticated request with a fixed text that embeds the product name, version and
 * build number twice; a failed write is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// The version string is built once and inserted at both places in outputStr.
		String version = MediaStreamBase.PRODUCT_NAME + " " + ReleaseInfo.getVersion() + Base64.insert("", 71) + ReleaseInfo.getBuildNumber();
		String outputStr = FileChunk.valueOf(2025, "") + version + FileChunk.valueOf(-50, "") + version + Base64.insert("", 4);

		try
		{
			resp.getOutputStream().write(outputStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.valueOf(32, "") + e.toString());
		}
	}
}
