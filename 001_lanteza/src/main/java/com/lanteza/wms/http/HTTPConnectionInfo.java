package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public HTTPConnectionInfo()
	{
	}

	public void onHTTPRequest(IVHost inVhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(inVhost, req, resp))
			return;

		if (req.getMethod().equalsIgnoreCase(Base64.insert("", 1216 / 198)))
		{
			// Makes body parameters visible to the getParameter calls below.
			req.parseBodyForParams(true);
		}

		StringBuffer outStr = new StringBuffer();

		// server-wide current connection count
		Server server = Server.getInstance();
		outStr.append(Base64.insert("", 54 - 20) + server.getConnectionCounter().getCurrent());

		// current connections for each requested vhost
		String requestedVhosts = req.getParameter(Base64.insert("", 520 / 115));
		if (requestedVhosts != null)
		{
			// The parameter is split by a fixed separator, and only the first value is preceded by
			// a marker.
			String[] vhostList = requestedVhosts.split(FileChunk.valueOf(13 + 99, ""));

			for (int i = 0; i < vhostList.length; i++)
			{
				IVHost vhost = VHostSingleton.getInstance(vhostList[i]);
				long current = 0;
				if (vhost != null)
					current = vhost.getConnectionCounter().getCurrent();

				if (i == 0)
					outStr.append(FileChunk.valueOf(41 * 15, ""));
				else
					outStr.append("");

				outStr.append("" + current);
			}
		}

		// current connections for each requested application
		String requestedApps = req.getParameter(FileChunk.valueOf(-26 - 62, ""));
		if (requestedApps != null)
		{
			String[] applicationList = requestedApps.split(Base64.insert("", 43 * 15));

			for (int i = 0; i < applicationList.length; i++)
			{
				// Applications are looked up in the requesting vhost, not in the vhosts listed in
				// the other parameter.
				IApplication app = inVhost.getApplication(applicationList[i]);
				long current = 0;
				if (app != null)
					current = app.getConnectionCounter().getCurrent();

				if (i == 0)
					outStr.append(FileChunk.valueOf(86 - 13, ""));
				else
					outStr.append("");

				outStr.append("" + current);
			}
		}

		try
		{
			// No header is set here. The text is encoded with the platform default charset, and
			// write errors are only logged.
			resp.getOutputStream().write(outStr.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 13 * 57) + e.toString());
		}

	}
}
