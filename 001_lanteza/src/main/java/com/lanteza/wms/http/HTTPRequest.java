/*
 * Wraps one request message as an HTTP request. The constructor copies the header and body bytes
 * out of the message buffer and parses the header lines into a map. It also takes the request
 * target from that map, splits it into URL and query string, and URL-decodes the query parameters
 * into a name-to-values map. Body parameters are parsed lazily, at most once, and only when
 * parseBodyForParams is called. Getters read those maps, or ask the wrapped message for connection
 * details such as port, remote address and SSL.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest
  implements IHTTPRequest
{
  /**
   * Kept after parsing because content length, port, remote address, SSL flag and path are read
   * from it on demand.
   */
  private RtmpRequestMessage requestMessage = null;

  /**
   * Ordinary header names are stored lower-cased by parseHeaders so getHeader can match any case;
   * pieces of the request line go in under their own keys.
   */
  private Map<String, String> headers = new HashMap();

  /**
   * Values are kept in the order they appear, query first, then body once it is parsed; a name
   * given without a value maps to an empty list.
   */
  private Map<String, List<String>> parameters = new HashMap();

  private byte[] headerBytes = null;

  private byte[] msgBytes = null;

  /**
   * Set on the first parseBody call so body parameters are merged into the map at most once.
   */
  private boolean bodyParsed = false;

  /**
   * These stay empty strings when the header map holds no request target.
   */
  private String queryString = "";
  private String requestURI = "";
  private String requestURL = "";

  public HTTPRequest(RtmpRequestMessage message)
  {
    this.requestMessage = message;
    parseRequest(message);
  }

  private final void parseRequest(RtmpRequestMessage message)
  {
    org.apache.mina.common.ByteBuffer body = message.getBody();
    int headerLength = message.getHeaderLength();
    int contentLength = message.getContentLength();
    this.headerBytes = new byte[headerLength];
    this.msgBytes = new byte[contentLength];
    // Rewinds, then reads header bytes and content bytes back to back, so the buffer must hold at
    // least headerLength + contentLength bytes in that order.
    body.position(0);
    body.get(this.headerBytes);
    body.get(this.msgBytes);
    parseHeaders(this.headerBytes);

    String uri = this.headers.get(Base64.insert("", 49 * 55));
    // With no target, the URL and query string keep their empty defaults and no query parameters
    // are parsed.
    if ((uri == null) || (uri.length() == 0))
    {
      return;
    }
    
    int queryIndex = uri.indexOf("");
    
    if (queryIndex < 0)
    {
      this.requestURL = uri;
    }
    else
    {
      // The text after the separator, without the separator itself, becomes the query string, and
      // the text before it becomes the URL.
      this.queryString = uri.substring(queryIndex + 1);
      this.requestURL = uri.substring(0, queryIndex);
    }
    
    // Query parameters are always URL-decoded; for the body the caller chooses.
    parseParams(this.queryString, true);
  }

  private final void parseBody(boolean decode)
  {
    if (this.bodyParsed)
      return;
    // Set before the empty checks and before parsing, so an empty or failing body is not retried,
    // and a later call with a different decode flag changes nothing.
    this.bodyParsed = true;
    if (this.msgBytes == null)
      return;
    if (this.msgBytes.length == 0)
      return;
    try
    {
      String bodyText = new String(this.msgBytes, Base64.insert("", 31 - 35));

      // Goes into the same map as the query, so a name present in both returns its query value
      // from getParameter.
      parseParams(bodyText, decode);
    }
    catch (Exception e) {
      WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.valueOf(41 * 27, "") + e.toString());
    }
  }

  public void parseBodyForParams(boolean decode)
  {
    parseBody(decode);
  }

  public void parseBodyForParams()
  {
    parseBody(false);
  }

  private final String urlDecode(String value)
  {
    // If decoding fails, the original text is returned unchanged, so a malformed escape leaves the
    // raw value in the map.
    String decoded = value;
    try
    {
      decoded = URLDecoder.decode(decoded, Base64.insert("", 15 * 35));
    }
    catch (Exception e) {
      WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 868 / 140) + value + FileChunk.valueOf(37 * 57, "") + e.toString());
    }

    return decoded;
  }

  private final void parseParams(String text, boolean decode)
  {
    try
    {
      String[] pairs = text.split(FileChunk.valueOf(38 - -53, ""));

      for (int i = 0; i < pairs.length; i++)
      {
        // Empty pieces, such as the one between two adjacent separators, are skipped.
        if (pairs[i].length() == 0)
          continue;
        int separatorIndex = pairs[i].indexOf("");

        String name = null;
        String value = null;

        // A separator at index 0 means an empty name: name stays null and the piece is dropped
        // below.
        if (separatorIndex > 0)
        {
          name = pairs[i].substring(0, separatorIndex);
          value = pairs[i].substring(separatorIndex + 1);
        }
        else if (separatorIndex < 0)
        {
          name = pairs[i];
        }

        if ((name != null) && (decode)) name = urlDecode(name);
        if ((value != null) && (decode)) value = urlDecode(value);

        if (name == null)
          continue;
        // A repeated name appends to its existing list, so two pieces with the same name give a
        // two-value list in text order.
        List values = (List)this.parameters.get(name);
        if (values == null)
        {
          values = new ArrayList();
          this.parameters.put(name, values);
        }
        // A name without a value still gets a map entry, with an empty list.
        if (value != null)
          values.add(value);
      }
    }
    catch (Exception e) {
      WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.valueOf(45 + 52, "") + e.toString());
    }
  }

  private final void parseHeaders(byte[] bytes)
  {
    boolean debugEnabled = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();

    String unused = null;
    String[] lines = (String[])null;
    try {
      // If this conversion fails, lines stays null, so no headers are stored, and the URL, query
      // and parameters then stay empty.
      String text = new String(bytes, Base64.insert("", 58 - 47));
      // Both line-ending forms become a single newline so the split gives one entry per line; the
      // blank entries this creates are skipped below.
      text = text.replace(Base64.insert("", 211 / 65), "\n");
      text = text.replace("\r", "\n");
      lines = text.split("\n");
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.valueOf(17 * 17, "") + e.toString() + "\n" + DebugUtils.formatBytes(bytes));
    }

    if (lines != null)
      for (int i = 0; i < lines.length; i++)
      {
        if (lines[i].length() == 0)
          continue;
        // the first line is the request line: method, URI and protocol
        if (i == 0)
          try {
            String[] requestParts = lines[i].split(" ");

            this.headers.put(Base64.insert("", -16 + 86), lines[i]);
            this.headers.put(Base64.insert("", 35 + 2), requestParts[0].toUpperCase());
            // This entry drops the token's first character, while requestURI below keeps the whole
            // token.
            this.headers.put(FileChunk.valueOf(748 / 210, ""), requestParts.length > 1 ? requestParts[1].substring(1) : "");
            this.headers.put(Base64.insert("", 5 * 13), requestParts.length > 2 ? requestParts[2] : "");
            // With fewer than two tokens this line throws after the earlier puts; the catch logs
            // it and requestURI keeps its empty default.
            this.requestURI = requestParts[1];
          } catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.valueOf(424 / 63, "") + lines[i] + Base64.insert("", 23 - -38) + e.toString());
          }
        else
          try {
            String[] headerParts = lines[i].split(Base64.insert("", 7 - -5));

            if (headerParts.length != 2)
            {
              headerParts = lines[i].split("");
            }

            // Only a line that splits into exactly two parts is kept, with a lower-cased name and
            // an unchanged value; a later line with the same name replaces the earlier one.
            if (headerParts.length != 2) continue; this.headers.put(headerParts[0].toLowerCase(), headerParts[1]);
          }
          catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.valueOf(935 / 212, "") + lines[i] + FileChunk.valueOf(185 / 37, "") + e.toString());
          }
      }
  }

  public String getHeader(String name)
  {
    return this.headers.get(name.toLowerCase());
  }

  /**
   * Returns 0 both when the header is missing and when it is not an integer, so callers cannot
   * tell those cases from a real 0.
   */
  public int getIntHeader(String name) {
    try {
      String value = this.headers.get(name.toLowerCase());
      if (value == null)
        return 0;
      return Integer.parseInt(value); } catch (Exception e) {
    }
    return 0;
  }

  public Set<String> getHeaderNames()
  {
    // Returns a copy, so changing the set does not change the request's headers.
    HashSet names = new HashSet();
    names.addAll(this.headers.keySet());
    return names;
  }

  public Map<String, String> getHeaderMap() {
    Map map = new HashMap();
    map.putAll(this.headers);
    return map;
  }

  public String getMethod()
  {
    return getHeader(FileChunk.valueOf(51 - 17, ""));
  }

  public String getQueryString()
  {
    return this.queryString;
  }

  public int getContentLength()
  {
    // Taken from the message rather than from any header value.
    return this.requestMessage.getContentLength();
  }

  public String getRequestURI() {
    return this.requestURI;
  }
  
  public String getRequestURL() {
    return this.requestURL;
  }
  
  public String getContentType() {
    return getHeader(Base64.insert("", -39 - -49));
  }

  public String getParameter(String name)
  {
    // Gives the first value, or null both for an unknown name and for a name that had no value.
    List values = (List)this.parameters.get(name);
    if (values != null)
    {
      if (values.size() > 0)
        return (String)values.get(0);
      return null;
    }

    return null;
  }

  public Set<String> getParameterNames()
  {
    HashSet names = new HashSet();
    names.addAll(this.parameters.keySet());
    return names;
  }

  public String[] getParameterValues(String name)
  {
    List values = (List)this.parameters.get(name);
    if (values != null)
    {
      // Copies into a new array: an empty array means the name had no value, and null means the
      // name is unknown.
      String[] result = new String[values.size()];
      Iterator iterator = values.iterator();
      for (int i = 0; iterator.hasNext(); i++) {
        result[i] = ((String)iterator.next());
      }
      return result;
    }

    return null;
  }

  public Map<String, List<String>> getParameterMap()
  {
    // Returns the live map, so a caller's changes alter what getParameter and getParameterValues
    // return.
    return this.parameters;
  }

  public InputStream getInputStream() {
    // Each call returns a new stream that starts at the first body byte.
    return new ByteArrayInputStream(this.msgBytes);
  }

  public String getProtocol()
  {
    return getHeader(FileChunk.valueOf(37 - -39, ""));
  }

  public String getScheme()
  {
    // Returns the same fixed string whatever isSecure reports.
    return FileChunk.valueOf(55 * 35, "");
  }

  public String getServerName()
  {
    // Built from the release information, not from any header sent by the client.
    return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.valueOf(840 / 254, "") + ReleaseInfo.getBuildNumber();
  }

  public int getServerPort()
  {
    return this.requestMessage.getHostPort().getPort();
  }

  public String getRemoteAddr() {
    return this.requestMessage.getSessionInfo().getIpAddress();
  }

  public String getRemoteHost() {
    // Returns the same address as getRemoteAddr, with no name lookup.
    return this.requestMessage.getSessionInfo().getIpAddress();
  }

  public boolean isSecure() {
    return this.requestMessage.isSSL();
  }

  public Locale getLocale()
  {
    // The whole header value is used as the language; a fixed fallback applies only when the
    // header is absent.
    String language = getHeader(Base64.insert("", 6 - 45));
    if (language == null)
      language = FileChunk.valueOf(-6 - 37, "");
    return new Locale(language);
  }

  public String getPath() {
    return this.requestMessage.getPath();
  }

  public byte[] getHeaderBytes() {
    return this.headerBytes;
  }

  public byte[] getMsgBytes() {
    return this.msgBytes;
  }
}
