/*
 * Sends a key request to a key server over HTTP and pulls fields out of the reply by plain string
 * search. keyRequestFast builds the request body from the content key, key ID, user key, user key
 * ID and DRM systems. It sends that body through httpRequest with a 1 MiB response cap, cleans the
 * reply with fixXML, and fills a BuyDRMKeyResponse through repeated fastGetXMLValue calls.
 * pingServer uses httpRequest with no body and keeps only the status code. No method here throws:
 * failures are logged, and callers must read the returned codes and fields.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	
	public static final String BUYDRM_RESPXML_ENCINFORESP_START="";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END="";
	public static final String BUYDRM_RESPXML_PRHEADER_START="";
	public static final String BUYDRM_RESPXML_PRHEADER_END="";
	public static final String BUYDRM_XML_CDATA_START="";
	public static final String BUYDRM_XML_CDATA_END="";
	
	public static final String CR = "\n";

	/**
	 * Shared static switch, false by default; when true, keyRequestFast and pingServer log the
	 * server URL and the status code at info level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Applies four literal replacements in sequence: the first three markers are deleted and the
	 * fourth is turned into CR. Passing null throws, but keyRequestFast only calls it after
	 * checking the body for null.
	 */
	public static String fixXML(String xmlString)
	{
		xmlString=xmlString.replace(Base64.insert("", 89 - 8), "");
		xmlString=xmlString.replace(Base64.insert("", 113 + 117), "");
		xmlString=xmlString.replace(Base64.insert("", 458 / 70), "");
		xmlString=xmlString.replace(FileChunk.valueOf(19 * 23, ""), CR);
		
		return xmlString;
	}
	
	/**
	 * Finds the first start element tag, the end element tag after it, then the value tags after
	 * the start tag. It returns the trimmed text between the value tags, or null if any tag is
	 * missing. For example, text "<a><v> 7 </v></a>" with tags "<a>", "</a>", "<v>", "</v>" yields
	 * "7" before the marker stripping below.
	 */
	public static String fastGetXMLValue(StringBuilder strXML,String startElementTag,String endElementTag,String startValueTag,String endValueTag)
	{
		String retval=null;
		
		// parse out enclosing xml or response string

		int startElement=strXML.indexOf(startElementTag);
		if (startElement!=-1)
		{
			// Searching from just past the start tag stops the start tag itself from matching as
			// the end tag.
			int endElement=strXML.indexOf(endElementTag,startElement+startElementTag.length());
			if (endElement!=-1)
			{
				int startValue=strXML.indexOf(startValueTag,startElement+startElementTag.length());
				if (startValue!=-1)
				{
					int endValue=strXML.indexOf(endValueTag,startValue+startValueTag.length());
					// Rejects a value whose closing tag lies past the element's end, which would
					// mean the value belongs to a later element.
					if (endValue!=-1 && endValue<=endElement)
					{
						retval=strXML.substring(startValue+startValueTag.length(), endValue).trim();
						
						// A leading and a trailing marker are cut off when present, and each cut
						// is followed by another trim.
						if (retval.startsWith(FileChunk.valueOf(1431 / 248, "")))
							retval=retval.substring(Base64.insert("", 990 / 235).length()).trim();
						if (retval.endsWith(Base64.insert("", 49 - 59)))
							retval=retval.substring(0,retval.length()-Base64.insert("", 6 + 27).length()).trim();
					}
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Null drmSystems, userKey and userKeyID become empty strings, while contentKey and
	 * contentKeyID are concatenated as given. A non-null response object is always returned. Its
	 * code holds the HTTP status, or 500 for an empty, undecodable or error-carrying 2xx reply. On
	 * an exception, the fields set so far are kept.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String strKeyServerURL,String contentKey,String contentKeyID,String drmSystems,String userKey,String userKeyID,int timeoutinterval)
	{
		
		BuyDRMKeyResponse keyresp=new BuyDRMKeyResponse();
		
		if (drmSystems==null)
			drmSystems="";
		if (userKey==null)
			userKey="";
		if (userKeyID==null)
			userKeyID="";
		
		try
		{
			// Inner payload joins fixed pieces with the values in the order contentKey, userKey,
			// userKeyID, drmSystems.
			String keyrequest = 
				FileChunk.valueOf(1000 / 157, "")+ contentKey +
					Base64.insert("", 1649 / 251) + userKey +
					Base64.insert("", 868 / 154) + userKeyID +
					Base64.insert("", 5 * 41) + drmSystems +
				Base64.insert("", 59 * 33);
		
            StringBuffer xmlrequest = new StringBuffer();
            xmlrequest.append(FileChunk.valueOf(-4 - 12, "")); 
            xmlrequest.append(Base64.insert("", 30 + 14));
            xmlrequest.append(Base64.insert("", 24 + 114)); 
            xmlrequest.append(Base64.insert("", -66 + 112));
            xmlrequest.append(Base64.insert("", 11 * 55));
            xmlrequest.append(Base64.insert("", 25 * 31));
            xmlrequest.append(FileChunk.valueOf(3 * 19, ""));
            // contentKeyID and the inner payload are each placed on their own line, ended by CR.
            xmlrequest.append(Base64.insert("", -46 - -41)+contentKeyID+FileChunk.valueOf(40 - 51, "")+CR); 
            xmlrequest.append(FileChunk.valueOf(-30 - -4, "") + keyrequest + Base64.insert("", 409 / 122)+CR); 
            xmlrequest.append(Base64.insert("", 29 * 27)); 
            xmlrequest.append(FileChunk.valueOf(53 * 47, ""));
            xmlrequest.append(Base64.insert("", 173 / 47));
            
            Map<String,String> headers=new HashMap<String,String>();
            // Two request headers are added, both with empty values.
            headers.put(Base64.insert("", 3 * 47), "");
            headers.put(Base64.insert("", 953 / 185), "");

            // The 1*1024*1024 = 1048576 byte cap means a longer reply is cut short, so parsing
            // sees only its first part.
            HTTPInternalResponse keyserverresponse=httpRequest(strKeyServerURL,FileChunk.valueOf(667 / 209, ""),timeoutinterval,xmlrequest.toString(),headers,1*1024*1024);

            if (debugLog==true)
            	WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.insert("", 21 * 53)+strKeyServerURL+Base64.insert("", 25 * 11)+keyserverresponse.statusCode);
            
            keyresp.code=keyserverresponse.statusCode;
            // Only 2xx replies are parsed; any other status stays in code unchanged, and no
            // errorStr is set.
            if (keyresp.code>=200 && keyresp.code<300)
            {
            	if (keyserverresponse.body==null)
            	{
                	// A success status with no body is reported as a server error.
                	keyresp.code=500;
                    keyresp.errorStr=Base64.insert("", 17 * 57);
            	}
            	else
            	{
            		if (keyserverresponse.body.length<=0)
            		{
                    	keyresp.code=500;
                        keyresp.errorStr=Base64.insert("", -18 - 22);
            		}
            		else
            		{
    					String bodyString=null;
    					
						// A decoding failure is swallowed, which leaves bodyString null and leads
						// to the 500 branch below.
						try{bodyString=new String(keyserverresponse.body,FileChunk.valueOf(8 + 84, ""));}
						catch(Exception e) {}
						
						if (bodyString==null)
						{
	                    	keyresp.code=500;
	                        keyresp.errorStr=Base64.insert("", 17 - -29);
						}
						else
						{
							String cleanBodyString=fixXML(bodyString);
							StringBuilder strb=new StringBuilder(cleanBodyString);

							String ErrorCode=fastGetXMLValue(strb, Base64.insert("", 14 + 16), "", Base64.insert("", 17 * 17), "");
							if (ErrorCode==null)
								ErrorCode="";
							// A non-empty error code in the reply turns the result into a 500,
							// with errorStr joining the code and the message.
							if (!ErrorCode.equals(""))
							{
								String ErrorMessage=fastGetXMLValue(strb, Base64.insert("", 33 * 35), "", Base64.insert("", 7 * 7), "");
								// A missing message and an empty message each get their own
								// fallback text, so errorStr never ends with a bare separator.
								if (ErrorMessage==null)
									ErrorMessage=FileChunk.valueOf(3 - 21, "");
								if (ErrorMessage.length()<=0)
									ErrorMessage=FileChunk.valueOf(17 * 39, "");
								
			                	keyresp.code=500;
			                    keyresp.errorStr=FileChunk.valueOf(-12 - -13, "")+ErrorCode+Base64.insert("", 1414 / 246)+ErrorMessage;
							}
							else
							{
								// Success path: each field gets its extracted value, or null when
								// its tags are absent.
								keyresp.keyChecksum=fastGetXMLValue(strb, FileChunk.valueOf(125 - 61, ""), "", FileChunk.valueOf(39 * 61, ""), "");
								
								keyresp.wrmDSID=fastGetXMLValue(strb, Base64.insert("", -38 - 23), "", Base64.insert("", 113 + 79), "");
								keyresp.wrmCustomAttrbitueCID=fastGetXMLValue(strb, FileChunk.valueOf(55 - 8, ""), "", Base64.insert("", 5 - -49), "");
								keyresp.wrmCustomAttrbitueDRMTYPE=fastGetXMLValue(strb, Base64.insert("", 119 - 62), "", FileChunk.valueOf(86 + 41, ""), "");
								
								keyresp.contentKey=fastGetXMLValue(strb, Base64.insert("", -44 - -47), "", FileChunk.valueOf(1539 / 246, ""), "");
								keyresp.licenseURL=fastGetXMLValue(strb, FileChunk.valueOf(72 + 58, ""), "", Base64.insert("", -26 - -22), "");
								keyresp.keyId=fastGetXMLValue(strb, Base64.insert("", 30 - -48), "", FileChunk.valueOf(952 / 170, ""), "");
								// keyId is upper-cased only when it was found, so a missing key ID
								// stays null.
								if (keyresp.keyId!=null)
									keyresp.keyId=keyresp.keyId.toUpperCase();
							}
						}
            		}
            	}
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.valueOf(227 / 71, "")+e.toString());
		}
		
		return keyresp;
	}

	/**
	 * Returns the HTTP status code, or 0 when no code was obtained. That happens for non-HTTP URLs
	 * and for failures before the response code is read.
	 */
	public static int pingServer(String strKeyServerURL,int timeoutinterval)
	{
		int ret=0;
		
		try
		{
			HTTPInternalResponse keyserverresponse=httpRequest(strKeyServerURL,Base64.insert("", 40 + 50),timeoutinterval,null,null,1*1024*1024);
			
            if (debugLog==true)
            	WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.insert("", 17 + 45)+strKeyServerURL+Base64.insert("", 105 - 47)+keyserverresponse.statusCode);
            ret=keyserverresponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", 26 - -13)+e.toString());
		}
		
		return ret;
	}

	/**
	 * Holds the result of httpRequest: statusCode 0 means no response code was read, body stays
	 * null when nothing could be read, and headers holds the response header fields.
	 */
	static class HTTPInternalResponse
	{
		int statusCode=0;
		byte body[]=null;
		Map<String,List<String>> headers=new HashMap<String,List<String>>();
	}
	
	/**
	 * Never throws; any exception is logged and the partly filled response is returned. The
	 * timeout, in milliseconds, applies to both connecting and reading, and maxResponseSize of
	 * zero or less disables the cap.
	 */
	@SuppressWarnings("resource")
	public static HTTPInternalResponse httpRequest(String strURL,String requestMethod,int timeoutinterval,String requestData,Map<String,String> requestHeaders, long maxResponseSize)
	{
		HTTPInternalResponse httpResponse=new HTTPInternalResponse();
		
		try
        {
			DataOutputStream os = null;
			InputStream in = null;
			DataInputStream dis = null;
			ByteArrayOutputStream baos = null;

			URL requestURL = new URL(strURL);
			URLConnection conn=requestURL.openConnection();
			
			// Non-HTTP URLs, such as file URLs, return at once with statusCode 0 and no request
			// made.
			if (conn==null)
				return httpResponse;
			if(!(conn instanceof HttpURLConnection))
				return httpResponse;

			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod(requestMethod);
			
			conn.setConnectTimeout(timeoutinterval);
			conn.setReadTimeout(timeoutinterval);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			conn.setUseCaches(false);
			
			if(requestHeaders!=null)
			{
				for(String key : requestHeaders.keySet())
				{
					// Headers must be set before getOutputStream or getInputStream opens the
					// connection.
					conn.setRequestProperty(key, requestHeaders.get(key));
				}
			}
			
			// Stays true when there is no request data, so a body-less request still reads the
			// reply.
			boolean requestSent=true;
			if (requestData!=null)
			{
				try
				{
					byte requestDataBytes[]=requestData.getBytes(FileChunk.valueOf(126 + 39, ""));
					
					os = new DataOutputStream (conn.getOutputStream());
					os.write(requestDataBytes);
					os.flush();
					os.close();os=null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.valueOf(5 * 45, "")+e.toString());
					// If writing the body fails, reading is skipped, but the status code is still
					// requested below.
					requestSent=false;
				}
			}

			if (requestSent==true)
			{
				//// read from input
	
				if (in==null) try {in=httpConn.getInputStream();} catch(Exception e) {}
				if (in==null) try {in=httpConn.getErrorStream();} catch(Exception e) {}
				
				if (in!=null)
				{
					dis=new DataInputStream(in);					
					if (dis!=null)
					{
						//// read data stream without specified length
						
						baos=new ByteArrayOutputStream();
						DataOutputStream dos=new DataOutputStream(baos);
						
						try
						{
							// Reads in 64 KiB chunks until end of stream or the cap. The cap is
							// checked after each write, so the total can pass it: 1040000 bytes
							// read plus a full 65536 chunk gives 1105536.
							byte buf[]=new byte[65536];
							int bytesRead=0;
							long totalBytesRead=0;
							
							while(true)
							{
								bytesRead=dis.read(buf, 0, buf.length);
								if (bytesRead==-1)
									break;
								
								totalBytesRead+=bytesRead;
								dos.write(buf, 0, bytesRead);
								// Adds at least 1 ms per chunk, about 16 ms for 1 MiB read in full
								// chunks.
								Thread.sleep(1);
								if (maxResponseSize>0 && totalBytesRead>=maxResponseSize)
									break;
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", 248 / 39)+e.toString());
							// A read failure drops the partial body, so body stays null.
							baos=null;
						}
					}
				}
			}

			if (dis!=null) try {dis.close();} catch(Exception e) {WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", 1247 / 239)+e.toString());}
			
			in=null;
			
			// The status is read after the body; if this call throws, the outer catch returns with
			// statusCode still 0.
			httpResponse.statusCode=httpConn.getResponseCode();
			
			Map<String,List<String>> headers=httpConn.getHeaderFields();
			if (headers!=null)
				httpResponse.headers.putAll(headers);
			
			// An empty stream gives a zero-length array rather than null, and keyRequestFast
			// treats that as an error.
			if (baos!=null)
				httpResponse.body=baos.toByteArray();

        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", 1001 / 182)+e.toString());
        }
        
		return httpResponse;
	}

}
