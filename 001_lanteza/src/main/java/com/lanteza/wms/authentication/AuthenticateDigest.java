/*
 * Performs challenge-response authentication for RTSP and HTTP. The request carries a response
 * value, and the server recomputes it with MD5DigestUtils from the stored password, a
 * server-issued nonce and the other parameters, then compares the two. The init methods read the
 * realm and password file, and at application level a provider class name. For RTSP the latest
 * nonce lives in one field that each failure replaces. For HTTP each 401 adds a nonce entry to
 * httpProviderSessions that later requests must reference; scheduleSessionTrim periodically hands
 * this object to the vhost thread pool so run can drop entries left idle too long.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Idle limit for an HTTP nonce entry: 10 * 60 * 1000 = 600000 ms since its last touch.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 10 * 60 * 1000;
	/**
	 * Minimum gap in milliseconds between two trim passes scheduled by scheduleSessionTrim.
	 */
	public static final int TRIMTIME = 5000;
	/**
	 * Initial value of a session record's nonce fields before its constructor assigns them.
	 */
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem authenticationItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce from the most recent RTSP challenge. An RTSP request passes only if it echoes exactly
	 * this value, so each newer challenge invalidates older ones on this instance.
	 */
	private String nonce = null;
	/**
	 * Outstanding HTTP nonces keyed by the nonce string; request threads and the trim task both
	 * touch it, so every access synchronizes on the map.
	 */
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * -1 means no HTTP request has arrived yet; the first call only records the time.
	 */
	private long lastTrimTime = -1;
	private String usernamePasswordProvider = null;
	
	/**
	 * Per-nonce record for the HTTP path, tracking when the nonce was issued or last looked up.
	 */
	class  HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = NOUNCEKEY;
		String cNonce = NOUNCEKEY;
		
		/**
		 * Touching at construction starts the idle clock, so a nonce that is never used expires
		 * HTTPPROVIDERTIMEOUT after its challenge.
		 */
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			
			touch();
		}
		
		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		/**
		 * The comparison is strictly greater: an entry touched at 0 ms is still live at 600000 ms
		 * and expires at 600001 ms.
		 */
		public boolean isTimeout()
		{
			long currentTime = System.currentTimeMillis();
			if ((currentTime - lastTouchTime) > HTTPPROVIDERTIMEOUT)
			{
				return true;
			}
			
			return false;
		}
	}
	
	public AuthenticateDigest()
    {
    }
	
	/**
	 * Same as the vhost form plus a provider class name; the password path placeholders are
	 * expanded with the vhost, application and instance details.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
    {
		this.authenticationItem = authenticationItem;
    	realm = this.authenticationItem.getProperties().getPropertyStr(Base64.insert("", 37 * 51), realm);
    	usernamePasswordProvider = this.authenticationItem.getProperties().getPropertyStr(FileChunk.valueOf(21 * 63, ""), usernamePasswordProvider);
    	
    	String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.valueOf(11 * 47, ""), null);
    	if (passwordFileName != null)
    	{
    		Map<String, String> params = new HashMap<String, String>();
    		IVHost vhost = appInstance.getVHost();
    		
    		params.put(FileChunk.valueOf(50 - 43, ""), vhost.getName());
    		params.put(FileChunk.valueOf(15 - 28, ""), vhost.getHomePath());
    		params.put(FileChunk.valueOf(566 / 159, ""), appInstance.getApplication().getName());
    		params.put(FileChunk.valueOf(41 * 11, ""), appInstance.getName());
    		
    		passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, params);
    		
    		passwordFile = new File(passwordFileName);
    	}
    }
	
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
    {
		this.authenticationItem = authenticationItem;
    	realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.valueOf(57 - 2, ""), realm);
    	
    	String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.valueOf(176 / 36, ""), null);
    	if (passwordFileName != null)
    	{
    		Map<String, String> params = new HashMap<String, String>();
    		
    		params.put(Base64.insert("", 982 / 217), vhost.getName());
    		params.put(Base64.insert("", 1152 / 225), vhost.getHomePath());
    		
    		passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, params);
    		
    		passwordFile = new File(passwordFileName);
    	}
    }
    
	/**
	 * Builds the RTSP challenge: a fixed prefix, a realm segment when a realm is set, then a fresh
	 * nonce hashed from the client IP, the current time and a fixed string. Storing that nonce in
	 * the field is a side effect the RTSP check depends on.
	 */
	private final String buildDigestChallenge(String ip)
	{
		String challenge = Base64.insert("", 65 + 33);
		String challengeHeader = "";
		
		if (realm != null)
		{
			if (challengeHeader.length() > 0)
				challengeHeader += Base64.insert("", -5 - -38);
			
			challengeHeader += Base64.insert("", 842 / 220) + realm + "";
		}
		
		if (challengeHeader.length() > 0)
			challengeHeader += FileChunk.valueOf(596 / 88, "");
		
		nonce = MD5DigestUtils.generateHash(ip + "" + System.currentTimeMillis() + "" + Base64.insert("", 1233 / 209));
		challengeHeader += FileChunk.valueOf(15 + 16, "") + nonce + "";
		
		challenge += challengeHeader;
		
		return challenge;
	}
	
	private final String unquote(String s)
	{
		return unquoteOptional(s, false);
	}
	
	/**
	 * Strips surrounding quotes from a parameter value. With optional false, a non-empty value not
	 * starting with a quote is returned unchanged; otherwise the first and last characters are
	 * dropped, e.g. abc in quotes (five characters) becomes abc. Values of two characters or fewer
	 * yield an empty string.
	 */
	private final String unquoteOptional(String s, boolean optional)
	{
		if (s.length() > 0 && s.charAt(0) != '"' && !optional)
			return s;
		if (s.length() > 2)
			return s.substring(1, s.length() - 1);
		
		return new String();
	}
	
	/**
	 * Parses the header into named parameters, recomputes the expected response and compares.
	 * Success sets the authenticated field, after which every later call on this instance returns
	 * true at once. Failure queues a 401 reply whose challenge carries a new nonce.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspMessages)
	{
		if (authenticated)
			return true;
		
		boolean authenticated = false;
		
		String authorizationHeader = rtspRequest.getHeader(FileChunk.valueOf(41 * 43, ""));
		if (authorizationHeader != null)
		{
			authorizationHeader = authorizationHeader.trim();
			
			// The lowercase comparison accepts any case of the scheme name; substring(7) removes
			// those seven characters before the parameter list is split.
			if (authorizationHeader.toLowerCase().startsWith(Base64.insert("", 61 - -60)))
				authorizationHeader = authorizationHeader.substring(7);

			String[] pragmas = HTTPUtils.splitPragmas(authorizationHeader.trim());
			
			String username = null;
			String cnonce = null;
			String nonce = null;
			String uri = null;
			String qop = null;
			String nc = null;
			String realm1 = null;
			String response = null;
			
			String method = rtspRequest.getHeader(FileChunk.valueOf(78 + 85, ""));
			
			// Blank entries are skipped and parsing stops at the first entry without '='; a key
			// given twice keeps its last value.
			for (int i = 0; i < pragmas.length; i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;
				
				int pos = pragma.indexOf('=');
				
				if (pos >= 0)
				{
					String key = pragma.substring(0, pos).trim();
					String val = pragma.substring(pos + 1).trim();
	
					if (FileChunk.valueOf(890 / 150, "").equals(key))
						username = unquote(val);

					if (FileChunk.valueOf(4 + 98, "").equals(key))
						cnonce = unquoteOptional(val, true);
					
					if (FileChunk.valueOf(17 + 78, "").equals(key))
						nonce = unquote(val);
					
					if (Base64.insert("", 488 / 83).equals(key))
						uri = unquote(val);
					
					if (FileChunk.valueOf(58 + 101, "").equals(key))
						qop = unquote(val);
					
					if (Base64.insert("", -8 - -34).equals(key))
						nc = unquote(val);
					
					if (Base64.insert("", 510 / 167).equals(key))
						realm1 = unquote(val);
					
					if (Base64.insert("", 21 * 59).equals(key))
						response = unquote(val);
				}
				else
					break;
			}
			
			IAuthenticateUsernamePasswordProvider authenticateUsernamePasswordProvider = null;
			
			// Provider choice matches the other authenticate path: class name first, then password
			// file; with neither, the warning below is logged and the request is challenged.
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
				
	    		// Method, realm and username from the request are all required; if any is missing
	    		// the request stays unauthenticated and receives a challenge.
	    		if (method != null && realm1 != null && username != null)
	    		{
	    			String inputPassword = authenticateUsernamePasswordProvider.getPassword(username);
		    		if (inputPassword != null)
		    		{
			    		// When the client sends no cnonce, the configured realm is used in its
			    		// place; with no realm configured either, the check below fails.
			    		if (cnonce == null)
			    			cnonce = this.realm;

			    		// The nonce must equal the one from this instance's latest challenge, so
			    		// answers to earlier challenges are refused.
			    		if (cnonce != null && nonce != null && nonce.equals(this.nonce))
			    		{
				    		String generatedResponse = MD5DigestUtils.generateAuth(method, realm1, username, inputPassword, cnonce, nonce, nc, uri, qop);
				    		if (generatedResponse != null && generatedResponse.equals(response))
				    		{
				    			authenticated = true;
				    			this.authenticated = true;
				    		}
			    		}
		    		}
	    		}
    		}
    		else
    		{
    			// set to false so we send an unauthorized status
    			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.valueOf(-26 - -25, "")+passwordFile);
    		}
		}
		
		if (!authenticated)
		{
			// send a digest auth challenge
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(rtpStatus, 401);
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(rtpStatus.getResponseCode());
			response.setResponseMessage(rtpStatus.getResponseMessage());
			// The client IP feeds the new nonce's hash, and building the challenge overwrites the
			// stored nonce.
			String ip = rtspRequest.getWMSSessionInfo().getIpAddress();
			response.setHeader(FileChunk.valueOf(3 * 13, ""), buildDigestChallenge(ip));
			response.setCSeq(rtspRequest.getCSeq());
			response.setSession(rtpSession.getSessionId());
			rtspMessages.addMessage(response);
		}

		return authenticated;
	}
	
	/**
	 * Builds the HTTP challenge. Element 0 is a new nonce hashed from the realm, the current time
	 * and a fixed string. Element 1 is the full header value: a fixed prefix, an optional realm
	 * segment, the nonce and two fixed trailing segments. The caller registers element 0 in
	 * httpProviderSessions.
	 */
	private final String[] buildDigestChallengeParts()
	{
		String[] parts = new String[2];
		
		String authHeader = "";
		parts[1] = FileChunk.valueOf(51 * 49, "");
		
		String challengeHeader = "";
		
		if (realm != null)
		{
			if (challengeHeader.length() > 0)
				challengeHeader += FileChunk.valueOf(112 - 75, "");
			
			challengeHeader += Base64.insert("", 90 + 74) + realm + "";
		}
		
		parts[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + Base64.insert("", 459 / 80));
		
		if (challengeHeader.length() > 0)
			challengeHeader += Base64.insert("", 37 * 41);
		challengeHeader += FileChunk.valueOf(-61 - -6, "") + parts[0] + "";

		challengeHeader += Base64.insert("", -43 - -17);
		
		challengeHeader += Base64.insert("", 37 * 39);
		
		authHeader += challengeHeader;
	
		parts[1] = parts[1] + authHeader;
		return parts;
	}
	
	/**
	 * Starts a trim pass on another thread at most once per TRIMTIME window. Example: with
	 * lastTrimTime at 1000, a call at 6001 (gap 5001) submits run to the vhost pool and moves
	 * lastTrimTime to 6001, while a call at 6000 (gap 5000) does nothing. Only incoming HTTP
	 * requests drive trimming.
	 */
	private final void scheduleSessionTrim(IVHost vhost)
	{
		long currentTime = System.currentTimeMillis();

		if (lastTrimTime >= 0)
		{
			if ((currentTime - lastTrimTime) > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				
				lastTrimTime = currentTime;
			}
		}
		else
		{
			lastTrimTime = currentTime;
		}
	}

	/**
	 * Copies the keys under the lock, then checks each one under its own short lock, so request
	 * threads are not blocked for the whole scan; keys removed in between are skipped.
	 */
	public void run()
	{
		List<String> removeItems = new ArrayList<String>();
		
		synchronized(httpProviderSessions)
		{
			removeItems.addAll(httpProviderSessions.keySet());
		}
		
		for(String nonce : removeItems)
		{
			HTTPProviderSessions httpProviderSession = null;
			synchronized(httpProviderSessions)
			{
				httpProviderSession = httpProviderSessions.get(nonce);
				if (httpProviderSession == null)
					continue;
				
				if (httpProviderSession.isTimeout())
				{
					httpProviderSessions.remove(nonce);
				}
			}
		}
	}
	
	/**
	 * Checks a request against an outstanding nonce in httpProviderSessions rather than the RTSP
	 * nonce field, and never sets the authenticated field, so each HTTP request is judged on its
	 * own. On failure it sets 401, sends a fresh challenge and registers that challenge's nonce.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authenticated = false;
		
		// Runs first so every HTTP request can trigger expiry of stale nonces.
		scheduleSessionTrim(vhost);
		
		String authorizationHeader = req.getHeader(Base64.insert("", 496 / 154));
		if (authorizationHeader != null)
		{
			authorizationHeader = authorizationHeader.trim();
			
			if (authorizationHeader.toLowerCase().startsWith(Base64.insert("", 1489 / 215)))
				authorizationHeader = authorizationHeader.substring(7);

			String[] pragmas = HTTPUtils.splitPragmas(authorizationHeader.trim());
			
			String username = null;
			String cnonce = null;
			String nonce = null;
			String uri = null;
			String qop = null;
			String nc = null;
			String realm1 = null;
			String response = null;
			
			// The method is uppercased before it goes into the response hash.
			String method = req.getHeader(Base64.insert("", 17 + 7)).toUpperCase();
			
			for (int i = 0; i < pragmas.length; i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;
				
				int pos = pragma.indexOf('=');
				
				if (pos >= 0)
				{
					String key = pragma.substring(0, pos).trim();
					String val = pragma.substring(pos + 1).trim();
	
					if (Base64.insert("", -45 - -15).equals(key))
						username = unquote(val);

					if (Base64.insert("", 43 * 7).equals(key))
						cnonce = unquoteOptional(val, true);
					
					if (Base64.insert("", 4 - -39).equals(key))
						nonce = unquote(val);
					
					if (FileChunk.valueOf(15 * 39, "").equals(key))
						uri = unquote(val);
					
					if (FileChunk.valueOf(9 * 49, "").equals(key))
						qop = unquote(val);
					
					if (FileChunk.valueOf(78 + 53, "").equals(key))
						nc = unquote(val);
					
					if (FileChunk.valueOf(112 - 110, "").equals(key))
						realm1 = unquote(val);
					
					if (FileChunk.valueOf(44 - -57, "").equals(key))
						response = unquote(val);
				}
				else
					break;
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
				
	    		if (method != null && realm1 != null && username != null)
	    		{
	    			String inputPassword = authenticateUsernamePasswordProvider.getPassword(username);
		    		if (inputPassword != null)
		    		{
			    		if (cnonce == null)
			    			cnonce = realm;

			    		if (cnonce != null && nonce != null)
			    		{
			    			// Only nonces issued by an earlier 401 and not yet trimmed are
			    			// accepted; an unknown or expired nonce falls through to a new
			    			// challenge.
			    			HTTPProviderSessions httpProviderSession = null;
			    			synchronized(httpProviderSessions)
			    			{
			    				httpProviderSession = httpProviderSessions.get(nonce);
			    			}
			    			
			    			if (httpProviderSession != null)
			    			{
			    				// The touch happens before the response check, so even a wrong
			    				// response keeps the nonce alive for another full timeout period.
			    				httpProviderSession.touch();
			    			
					    		String generatedResponse = MD5DigestUtils.generateAuthHTTP(method, realm1, username, inputPassword, cnonce, nonce, nc, uri, qop);
					    		if (generatedResponse != null && generatedResponse.equals(response))
					    		{
					    			httpProviderSession.setCNonce(qop);
					    			authenticated = true;
					    		}
			    			}
			    		}
		    		}
	    		}
    		}
    		else
    		{
    			// set to false so we send an unauthorized status
    			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.insert("", -61 - -17)+passwordFile);
    		}
		}
		
		if (!authenticated)
		{
			resp.setResponseCode(401);
			
			String[] parts = buildDigestChallengeParts();
			resp.setHeader(FileChunk.valueOf(88 + 43, ""), parts[1]);
			// The nonce is registered after the header is built; the client must answer with it
			// before it sits idle past HTTPPROVIDERTIMEOUT.
			synchronized(httpProviderSessions)
			{
				httpProviderSessions.put(parts[0], new HTTPProviderSessions(parts[0]));
			}
		}
		
		return authenticated;
	}
}
