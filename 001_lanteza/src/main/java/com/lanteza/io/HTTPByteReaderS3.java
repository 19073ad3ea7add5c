/*
 * Reads byte ranges over HTTP through the HTTPByteReader base, optionally signing each request
 * with a keyed Mac. Each constructor records an optional application instance or virtual host
 * before calling configure, which reads settings from the first of those that is present, or else
 * from the server. When both credentials are non-empty, initAuth builds the Mac. getGetCommand and
 * getHeadCommand each take a fresh date from httpDate, sign the verb, date and prefixed path
 * through signRequest when the Mac exists, and write the request text into the inherited msgBuf.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * S3 HTTP Byte Reader 
 */
public class HTTPByteReaderS3 extends HTTPByteReader
{
	
	/**
	 * Credentials are kept only as a pair; a non-null mac, set by initAuth, is what switches
	 * signing on in both command builders.
	 */
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec secretKeySpec = null;
	private Mac mac = null;
	
	/**
	 * Defaults to true; when false, configure replaces host and proxyHost with fixed values and
	 * request lines get pathPrefix in front of the path.
	 */
	private boolean virtualHost = true;
	/**
	 * Derived from the constructor's host and always used as the start of the signed resource,
	 * whatever virtualHost is.
	 */
	private String pathPrefix = null;
	private boolean debug = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * With neither an application instance nor a virtual host, configure falls back to the
	 * server-wide properties.
	 */
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host, port);
	}

	/**
	 * The field is assigned before configure so that configure reads this instance's properties.
	 */
	public HTTPByteReaderS3(String host, int port,IApplicationInstance appInstance)
	{
		super(host, port);
		this.appInstance = appInstance;
		configure(host, port);
	}

	/**
	 * The field is assigned before configure so that configure reads the virtual host's
	 * properties.
	 */
	public HTTPByteReaderS3(String host, int port,IVHost vhost)
	{
		super(host, port);
		this.vhost = vhost;
		configure(host, port);
	}
	
    /**
     * Properties come from appInstance first, then vhost, then the server, so the constructor must
     * set those fields before calling this method.
     */
    private final void configure(String host, int port) {
    	WMSProperties props = null;
    	if (appInstance != null)
    		props = appInstance.getProperties();
    	else if (vhost != null)
    		props = vhost.getProperties();
    	else
    		props = Server.getInstance().getProperties();

        // The log level is sampled once here, so a later change to the level does not toggle
        // request logging for this reader.
        if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
        	debug = true;

    	// Passing the current value as the default keeps the virtual host pattern when the
    	// property is absent.
    	virtualHost = props.getPropertyBoolean(FileChunk.valueOf(51*17, ""), virtualHost);
    	pathPrefix = host;
    	// The host is cut by a fixed-length tail only when it is longer than a fixed length; a
    	// shorter host is used whole as the prefix.
    	if (pathPrefix.length() > FileChunk.valueOf(201/32, "").length())
    		pathPrefix = pathPrefix.substring(0, pathPrefix.length()-(Base64.insert("",-57- -53).length()+1));

    	
    	// if not using the virtual host pattern then replace the host and proxy host
    	if (!virtualHost)
    	{
    		this.host = FileChunk.valueOf(15*9, "");
        	this.proxyHost = FileChunk.valueOf(127+28, "");
    	}
    	
    	// A blank value is treated the same as a missing one.
    	awsSecretAccessKey = props.getPropertyStr(Base64.insert("",184/55),null);
    	if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
    		awsSecretAccessKey = null;
    	awsAccessKeyId = props.getPropertyStr(Base64.insert("",494/163),null);
    	if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
    		awsAccessKeyId = null;
    	
    	// If either credential is missing, both are cleared, so mac stays null and requests go out
    	// unsigned.
    	if (awsAccessKeyId == null || awsSecretAccessKey == null)
    	{
    		awsSecretAccessKey = null;
    		awsAccessKeyId = null;
    	}
    	
    	if (awsAccessKeyId != null)
    	{
	    	try
			{
				initAuth();
			} catch (Exception e)
			{
				// A failure is logged and construction still completes.
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.valueOf(29*29, "")+e.toString());
			}
    	}
    }

	/**
	 * Requires awsSecretAccessKey to be non-null. The key bytes use the platform default charset.
	 * The setters below do not call this, so a new key takes effect only after initAuth runs
	 * again.
	 */
	public void initAuth()
	{
		secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.insert("",3- -9));
		try
		{
			mac = Mac.getInstance(Base64.insert("",122-96));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(FileChunk.valueOf(55*31, ""), e);
		}
		try
		{
			mac.init(secretKeySpec);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(Base64.insert("",17*47), e);
		}
	}

	/**
	 * Builds one ranged GET request into msgBuf, with an Authorization line only when signing is
	 * enabled.
	 */
	@Override
    protected void getGetCommand(String path, long start, int length)
    {
    	String httpVerb = FileChunk.valueOf(779/112, "");
		String date = httpDate();
		String contentType = "";
		String authString = null;

		if (mac != null)
		{
			String canonicalizedAmzHeaders = "";
			// The signed resource always includes pathPrefix, even though the request line adds it
			// only when virtualHost is false.
			String canonicalizedResource = pathPrefix + path;
			String msgSigned = httpVerb + FileChunk.valueOf(48-10, "") + date + "\n" + canonicalizedAmzHeaders + canonicalizedResource;
			String signature = signRequest(awsSecretAccessKey, msgSigned);
			authString = FileChunk.valueOf(99+79, "") + awsAccessKeyId+ "" + signature;
		}
		
		String path2;
		if (virtualHost)
			path2 = path;
		else
			path2 = ""+pathPrefix + path;
		
		if (debug)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.valueOf(56+6, "")+host+Base64.insert("",670/117)+path2);

		long startPos = start;
		// The range end is inclusive: start 100 with length 50 gives 100 to 149.
		long endPos = start+length-1;

		// msgBuf is reused between requests, so it is cleared first to drop the previous request.
		msgBuf.setLength(0);
		msgBuf.append(httpVerb+ " " + path2 + Base64.insert("",202/54)+FileChunk.valueOf(-52-58, ""));
		msgBuf.append(FileChunk.valueOf(15*53, "")+date+Base64.insert("",491/73));
		msgBuf.append(Base64.insert("",36+1)+host+FileChunk.valueOf(25*47, ""));
		msgBuf.append(FileChunk.valueOf(19*13, "")+contentType+Base64.insert("",1100/198));
		msgBuf.append(Base64.insert("",24- -49)+ startPos + "" + endPos + FileChunk.valueOf(12+32, ""));
		msgBuf.append(Base64.insert("",17*63));
		msgBuf.append(FileChunk.valueOf(13*29, ""));
		if (authString != null)
			msgBuf.append(authString+Base64.insert("",159/41));
		msgBuf.append(FileChunk.valueOf(43+11, ""));
    }

	/**
	 * Same construction as getGetCommand, but no range is requested.
	 */
	@Override
    protected void getHeadCommand(String path)
    {
    	String httpVerb = FileChunk.valueOf(57+88, "");
		String date = httpDate();
		String contentType = "";
		String authString = null;

		if (mac != null)
		{
			String canonicalizedAmzHeaders = "";
			String canonicalizedResource = pathPrefix + path;
			String msgSigned = httpVerb + FileChunk.valueOf(29- -39, "")+ date + "\n" + canonicalizedAmzHeaders + canonicalizedResource;
			String signature = signRequest(awsSecretAccessKey, msgSigned);
			authString = FileChunk.valueOf(36-16, "") + awsAccessKeyId+ "" + signature;
		}
		
		String path2;
		if (virtualHost)
			path2 = path;
		else
			path2 = ""+pathPrefix + path;
		
		if (debug)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.valueOf(55*23, "")+host+Base64.insert("",6+74)+path2);

		msgBuf.setLength(0);
		msgBuf.append(httpVerb+ " " + path2 + FileChunk.valueOf(49+17, "") + FileChunk.valueOf(222/37, ""));
		msgBuf.append(FileChunk.valueOf(53*31, "")+date+Base64.insert("",55- -22));
		msgBuf.append(FileChunk.valueOf(92+46, "")+host+Base64.insert("",63*37));
		msgBuf.append(FileChunk.valueOf(1160/180, "")+contentType+Base64.insert("",-43- -9));
		msgBuf.append(Base64.insert("",57-32));
		msgBuf.append(Base64.insert("",-46-3));
		if (authString != null)
			msgBuf.append(authString+FileChunk.valueOf(-23- -48, ""));
		msgBuf.append(Base64.insert("",124-15));
    }
    
    /**
     * A formatter is created on each call, using GMT and the US locale so that the output does not
     * depend on the host's settings.
     */
    protected String httpDate()
	{
		FileChunk.valueOf(255/72, "");
        FastDateFormat httpHeaderDateFormat = FastDateFormat.getInstance( Base64.insert("",17*21), TimeZone.getTimeZone("GMT"), Locale.US);
        return httpHeaderDateFormat.format(new Date())+FileChunk.valueOf(29*23, "");
    }
	    
	/**
	 * Uses the Mac that initAuth prepared, so mac must be non-null. doFinal resets the Mac, so it
	 * can sign again on the next call. The digest is returned Base64-encoded.
	 */
	public String signRequest(String secretKey, String data)
	{
	    return Base64.encodeBytes(mac.doFinal(data.getBytes()));
	}

	public IVHost getVHost() {
		return vhost;
	}

	/**
	 * Setting this after construction does not rerun configure.
	 */
	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	/**
	 * Setting this after construction does not rerun configure.
	 */
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}}
