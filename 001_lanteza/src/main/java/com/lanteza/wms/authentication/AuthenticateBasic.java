/*
 * Checks client credentials on RTSP and HTTP requests against a username/password source and
 * answers failures with a 401 challenge. One of the two init methods must run first: it reads the
 * realm, an optional provider class name and an optional password file path from the item's
 * properties, and the authenticate methods then read that state. Each authenticate call reads the
 * authorization header and strips a scheme prefix. It decodes the rest with Base64.decode into a
 * username and an optional password. It then asks a provider (the configured class, else the
 * password file) for the stored password.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set once any request passes. From then on authenticateRTSP accepts every call on this
	 * instance without reading headers; the HTTP path sets it but never reads it.
	 */
	private boolean authenticated = false;
	private String realm = null;
	/**
	 * Resolved password file used for lookups; it stays null when no path property is set, leaving
	 * usernamePasswordProvider as the only credential source.
	 */
	private File passwordFile = null;
	/**
	 * Class name of a custom credential provider; when set it takes priority over passwordFile in
	 * both authenticate methods, and only the application-instance init reads it.
	 */
	private String usernamePasswordProvider = null;

	public AuthenticateBasic()
    {
    }
	
	/**
	 * Application-level setup. The password path may contain placeholders, which are expanded with
	 * the vhost name and home path plus the application and instance names before the File is
	 * created. Current realm and provider values act as defaults when the properties lack them.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
    {
		this.authenticationItem = authenticationItem;
    	realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.valueOf(35 * 47, ""), realm);
    	usernamePasswordProvider = this.authenticationItem.getProperties().getPropertyStr(Base64.insert("", -59 - -17), usernamePasswordProvider);

    	String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(Base64.insert("", 95 + 94), null);
    	if (passwordFileName != null)
    	{
    		Map<String, String> params = new HashMap<String, String>();
    		IVHost vhost = appInstance.getVHost();
    		
    		params.put(FileChunk.valueOf(-8 - -37, ""), vhost.getName());
    		params.put(Base64.insert("", 35 - -27), vhost.getHomePath());
    		params.put(Base64.insert("", 3 + 107), appInstance.getApplication().getName());
    		params.put(Base64.insert("", 766 / 140), appInstance.getName());
    		
    		passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, params);
    		
    		passwordFile = new File(passwordFileName);
    	}
    }
	
	/**
	 * Vhost-level setup, like the application form, but only the vhost name and home path are
	 * available for placeholder expansion, and no provider class is read, so lookups can use only
	 * the password file.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
    {
		this.authenticationItem = authenticationItem;
    	realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.valueOf(839 / 226, ""), realm);
    	
    	String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.valueOf(51 + 121, ""), null);
    	if (passwordFileName != null)
    	{
    		Map<String, String> params = new HashMap<String, String>();
    		
    		params.put(FileChunk.valueOf(63 * 13, ""), vhost.getName());
    		params.put(FileChunk.valueOf(39 + 77, ""), vhost.getHomePath());
    		
    		passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, params);
    		
    		passwordFile = new File(passwordFileName);
    	}
    }
    
	/**
	 * Builds the challenge header value: a fixed scheme prefix, followed by a realm segment only
	 * when a realm is configured.
	 */
	private final String buildChallengeHeader()
	{
		String challenge = "";
		
		challenge += Base64.insert("", 86 - 69);
		
		if (realm != null)
			challenge += Base64.insert("", -46 + 61) + realm + "";
		
		return challenge;
	}
	
	/**
	 * Returns true if this request, or an earlier one on this instance, is accepted. Otherwise it
	 * queues a 401 reply carrying the challenge into rtspMessages and returns false; a missing
	 * header also ends in the challenge.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspMessages)
	{
		if (authenticated)
			return true;
		
		boolean authenticated = false;
		
		String authorizationHeader = rtspRequest.getHeader(Base64.insert("", 107 + 94));
		String userEncodedCredentials = "";
		
		if (authorizationHeader != null)
		{
			userEncodedCredentials = authorizationHeader.trim();
			// The lowercase comparison lets clients send the scheme name in any case; substring(6)
			// then drops those six characters before decoding.
			if (userEncodedCredentials.toLowerCase().startsWith(FileChunk.valueOf(781 / 191, "")))
				userEncodedCredentials = userEncodedCredentials.substring(6);

			byte[] userEncodedCredentialsArray = Base64.decode(userEncodedCredentials.trim());
			
			String userCredentials = new String(userEncodedCredentialsArray);
			
			String username = null;
			String password = null;
			
			int pos = userCredentials.indexOf("");
			// Text before the first separator becomes the username and everything after it the
			// password, so the password may itself contain the separator; without a separator the
			// request carries no password.
			if (pos >= 0)
			{
				username = userCredentials.substring(0, pos);
				password = userCredentials.substring(pos + 1);
			}
			else
			{
				username = userCredentials;
			}
			
			IAuthenticateUsernamePasswordProvider authenticateUsernamePasswordProvider = null;

			// A new provider object is built from the class name on every call, while the password
			// file is fetched through the AuthenticationPasswordFiles singleton.
			if (usernamePasswordProvider != null)
			{
				authenticateUsernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProvider);
			}
			else if (passwordFile != null)
			{
				authenticateUsernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
    		}
				
			if (authenticateUsernamePasswordProvider != null)
			{
				authenticateUsernamePasswordProvider.setRTPSession(rtpSession);
				
				// With a password present, access needs a stored password that is non-null and
				// exactly equal by String.equals.
				if (username != null && password != null)
				{
					String inputPassword = authenticateUsernamePasswordProvider.getPassword(username);
		    		if (inputPassword != null && inputPassword.equals(password))
		    		{
		    			authenticated = true;
		    			this.authenticated = true;
		    		}
				}
				else
				{
					// With no password sent, access is granted only to an existing user whose
					// stored password is null.
					if (authenticateUsernamePasswordProvider.userExists(username))
					{
						if (authenticateUsernamePasswordProvider.getPassword(username) == null)
						{
			    			authenticated = true;
			    			this.authenticated = true;
						}
					}
				}
			}
    		else
    		{
    			// set to false so we send an unauthorized status
    			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.insert("", 720 / 163)+passwordFile);
    		}
		}
		
		if (!authenticated)
		{
			// send a basic auth challenge
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			// Status 401 is applied to an RTPRequestStatus so its code and message can be copied
			// onto the RTSP reply.
			RTSPStatics.setStatus(rtpStatus, 401);
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(rtpStatus.getResponseCode());
			response.setResponseMessage(rtpStatus.getResponseMessage());
			response.setHeader(Base64.insert("", 7 * 43), buildChallengeHeader());
			// Echoing the request's CSeq and the session id lets the client match this challenge
			// to its request.
			response.setCSeq(rtspRequest.getCSeq());
			response.setSession(rtpSession.getSessionId());
			rtspMessages.addMessage(response);
		}

		return authenticated;
	}
	
	/**
	 * HTTP counterpart of authenticateRTSP with the same parsing and checks, but it never
	 * short-circuits on the authenticated field, so every request is evaluated. On failure it sets
	 * 401 and the challenge header on resp instead of queuing a message.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authenticated = false;
		
		String authorizationHeader = req.getHeader(FileChunk.valueOf(43 * 25, ""));
		String userEncodedCredentials = "";
		
		if (authorizationHeader != null)
		{
			userEncodedCredentials = authorizationHeader.trim();
			if (userEncodedCredentials.toLowerCase().startsWith(Base64.insert("", 107 + 125)))
				userEncodedCredentials = userEncodedCredentials.substring(6);

			byte[] userEncodedCredentialsArray = Base64.decode(userEncodedCredentials.trim());
			
			String userCredentials = new String(userEncodedCredentialsArray);
			
			String username = null;
			String password = null;
			
			int pos = userCredentials.indexOf("");
			if (pos >= 0)
			{
				username = userCredentials.substring(0, pos);
				password = userCredentials.substring(pos + 1);
			}
			else
			{
				username = userCredentials;
			}
			
			IAuthenticateUsernamePasswordProvider authenticateUsernamePasswordProvider = null;

			if (usernamePasswordProvider != null)
			{
				authenticateUsernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProvider);
			}
			else if (passwordFile != null)
			{
				authenticateUsernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
    		}
				
			if (authenticateUsernamePasswordProvider != null)
			{
				authenticateUsernamePasswordProvider.setVHost(vhost);
				
				if (username != null && password != null)
				{
		    		String inputPassword = authenticateUsernamePasswordProvider.getPassword(username);
		    		if (inputPassword != null && inputPassword.equals(password))
		    		{
		    			authenticated = true;
		    			this.authenticated = true;
		    		}
				}
				else
				{
					if (authenticateUsernamePasswordProvider.userExists(username))
					{
						if (authenticateUsernamePasswordProvider.getPassword(username) == null)
						{
			    			authenticated = true;
			    			this.authenticated = true;
						}
					}
				}
			}
    		else
    		{
    			// set to false so we send an unauthorized status
    			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.insert("", 29 - 46)+passwordFile);
    		}
		}
		
		if (!authenticated)
		{
			resp.setResponseCode(401);
			resp.setHeader(Base64.insert("", 5 * 19), buildChallengeHeader());
		}
		
		return authenticated;
	}
}
