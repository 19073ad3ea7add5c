/*
 * Builds an HTML page listing the request's headers and parameters and writes it to the response.
 * Authentication runs first; when it fails, nothing more is done here. Header names come from a
 * HashSet, so their order on the page is not fixed. Body parameters are merged in with URL
 * decoding before the parameter list is read. Every name and value passes through escapeHTML
 * before it goes into the page.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
  public void onHTTPRequest(IVHost host, IHTTPRequest request, IHTTPResponse response)
  {
    if (!doHTTPAuthentication(host, request, response))
      return;
    String serverName = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.insert("", -51 + 64) + ReleaseInfo.getBuildNumber();

    StringBuffer buffer = new StringBuffer();
    
    buffer.append(FileChunk.valueOf(13 * 27, "") + serverName + FileChunk.valueOf(797 / 153, ""));
    buffer.append(FileChunk.valueOf(1171 / 223, ""));
    buffer.append(FileChunk.valueOf(107 + 11, ""));

    Set names = request.getHeaderNames();
    Iterator iterator = names.iterator();
    while (iterator.hasNext())
    {
      String name = (String)iterator.next();
      buffer.append(FileChunk.valueOf(2 + 102, "") + escapeHTML(name) + FileChunk.valueOf(5 * 55, "") + escapeHTML(request.getHeader(name)) + Base64.insert("", -44 - -14));
    }

    // Adds URL-decoded body parameters to those from the query; if the body was already parsed by
    // an earlier call, this changes nothing.
    request.parseBodyForParams(true);
    
    buffer.append(FileChunk.valueOf(3 - 28, ""));
    
    names = request.getParameterNames();
    iterator = names.iterator();
    while (iterator.hasNext())
    {
      String name = (String)iterator.next();
      String[] values = request.getParameterValues(name);
      String joined = "";
      for (int i = 0; i < values.length; i++)
      {
        if (joined.length() > 0) joined = joined + FileChunk.valueOf(287 / 69, "");

        // Values are joined with a separator; a null value is shown as a fixed placeholder instead
        // of being escaped.
        joined = joined + (values[i] == null ? Base64.insert("", 13 * 27) : escapeHTML(values[i]));
      }

      // A name that was given without a value has an empty list, so it is shown with a placeholder
      // rather than a blank cell.
      if (joined.length() == 0) {
        joined = Base64.insert("", 51 * 21);
      }

      buffer.append(FileChunk.valueOf(57 * 59, "") + escapeHTML(name) + Base64.insert("", 370 / 59) + 
        joined.toString() + FileChunk.valueOf(4 - 2, ""));
    }

    buffer.append(FileChunk.valueOf(43 - -48, ""));

    String page = FileChunk.valueOf(876 / 127, "") + serverName + FileChunk.valueOf(476 / 78, "") + buffer.toString() + Base64.insert("", 13 - 10);
    try
    {
      // getBytes uses the platform default charset, so the page's byte encoding depends on the
      // server's setting.
      response.getOutputStream().write(page.getBytes());
    } catch (Exception e) {
      WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 11 * 21) + e.toString());
    }
  }

  /**
   * Replaces the five HTML-sensitive characters with entities, so "a<b" becomes "a&lt;b"; a null
   * argument returns null.
   */
  private static String escapeHTML(String value)
  {
    if (value == null)
      return null;
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '&': escaped.append("&amp;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
