/*
 * Passes an incoming request to the HTTP providers configured on its host port. One request
 * wrapper and one response wrapper are built and shared by every provider tried. Providers are
 * tried in list order: null ones are skipped, as are IHTTPProvider2 instances that reject the
 * path. The first remaining provider handles the request. If that provider throws, the error is
 * logged and the next one is tried. With no host port, no provider list or no accepting provider,
 * nothing is handled.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
  public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
  {
    HostPort hostPort = requestMessage.getHostPort();
    List providers = hostPort == null ? null : hostPort.getHttpProviders();
    if (providers != null) {
      HTTPRequest request = new HTTPRequest(requestMessage);
      HTTPStreamerResponse response = new HTTPStreamerResponse(responseMessage);

      String path = requestMessage.getPath();

      // the first provider that accepts the path handles the request
      for (Iterator iterator = providers.iterator(); iterator.hasNext(); ) {
        try {
          IHTTPProvider provider = (IHTTPProvider)iterator.next();
          // A provider that is not an IHTTPProvider2 has no canHandle check, so it accepts every
          // path that reaches it.
          if ((provider == null) || (
            ((provider instanceof IHTTPProvider2)) && 
            (!((IHTTPProvider2)provider)
            .canHandle(path))))
            continue;
          provider.onHTTPRequest(requestMessage.getVHost(), request, response);
          // Returning here stops the loop, so providers later in the list never see a request that
          // was handled without an exception.
          return;
        } catch (Exception e) {
          WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.insert("", 55 - 20) + e.toString());
          e.printStackTrace();
        }
      }
    }
  }
}
