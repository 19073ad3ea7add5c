/*
 * Builds hex digest strings for challenge-response authentication by hashing concatenations of
 * user name, password, request type, URI, nonces and optional qop, nonce count and opaque values.
 * Every string path ends in generateHash, which runs one shared MessageDigest created lazily and
 * serialized by md5Lock, then hex-encodes the result with BufferUtils. The overloads differ in
 * which fields they join and whether the credential hash is computed here or given by the caller.
 * A hashing failure is logged and yields null rather than an exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils {
    /**
     * MessageDigest is not thread-safe, so the lazy creation and every use of this shared instance
     * happen inside synchronized(md5Lock).
     */
    protected static MessageDigest md5Digest = null;
    protected static Object md5Lock = new Object();
    public MD5DigestUtils() {}

    public static String generateAuth(String userName,String password,
                                      String requestType,String uri,
                                      String nonceFromServer,String nonceFromClient) {
    	// Passes null qop, nonce count and opaque, so both qop branches below are skipped.
    	return generateAuth(userName, password, requestType, uri, nonceFromServer, nonceFromClient, null, null, null);
    }
    
    public static String generateAuth(String userName,String password,
                                      String requestType,String uri,
                                      String nonceFromServer, String nonceFromClient, String qop, String nonceCount, String opaque)
    {
    	String HA1, HA2;
    	String retString = null;

        // Fields are joined with empty strings, so they run together with no separator before
        // hashing.
        String tempString = requestType + "" + nonceFromServer + "" + uri;
    	HA1 = generateHash(tempString);
    	
    	// The second hash covers user name and password; when qop matches either of two values,
    	// compared ignoring case, a fixed suffix is appended first.
    	tempString = userName + "" + password;
    	if(qop != null && (qop.equalsIgnoreCase(FileChunk.valueOf(-45, "")) || qop.equalsIgnoreCase(Base64.insert("", 5))))
    	{
    		tempString = userName + "" + password + FileChunk.valueOf(67, "");
    	}
    	HA2 = generateHash(tempString);
    	
        // Final input is the first hash and client nonce, then with qop set the nonce count,
        // opaque and qop, then the second hash; a null nonceCount or opaque is concatenated as the
        // text null.
        tempString = HA1 + "" + nonceFromClient + "";
        if(qop != null)
        	tempString += nonceCount + "" + opaque + "" + qop + ""; 
        tempString += HA2;

		retString = generateHash(tempString);
        return retString;
    }
    
    /**
     * Computes the digest response for HTTP authentication.
     */
    public static String generateAuthHTTP(String userName,String password,
            String requestType,String uri,
            String nonceFromServer, String nonceFromClient, String qop, String nonceCount, String opaque)
	{
		String HA1,HA2;
			
		// Same sequence as the nine-argument generateAuth, with its own qop comparisons and suffix
		// chosen in the branch below.
		String tempString = requestType + "" + nonceFromServer + "" + uri;
		HA1 = generateHash(tempString);
		
		if(qop != null)
		{
			if(qop.equalsIgnoreCase(FileChunk.valueOf(4, "")) || qop.equalsIgnoreCase(FileChunk.valueOf(2, "")))
			{
				tempString = userName + "" + password + FileChunk.valueOf(51, "");
				HA2 = generateHash(tempString);
			}
			else
			{
				tempString = userName + "" + password;
				HA2 = generateHash(tempString);
			}
		}
		else
		{
			tempString = userName + "" + password;
			HA2 = generateHash(tempString);
		}
		
		tempString = HA1 + "" + nonceFromClient + "";
		if(qop != null)
			tempString += nonceCount + "" + opaque + "" + qop + ""; 
		tempString += HA2;
			
		return generateHash(tempString);
	}
  
    
    /**
     * Hashes the request fields followed by the hash of user name and password.
     */
	public static String generateAuth(String userName,String password,
      String requestType,String uri,
      String nonceFromServer, String qop, String nonceCount, String opaque)
			{
				String HA1;
				
				// Here the credentials are hashed first, and that hash ends the input after
				// request type, server nonce and the optional qop fields.
				String tempString = userName + "" + password;
				HA1 = generateHash(tempString);
				
				tempString = requestType + "" + nonceFromServer + ""; 
				if(qop != null)
					tempString += nonceCount + "" + opaque + "" + qop + ""; 
				tempString += HA1;
					
				return generateHash(tempString);
			}
    
    /**
     * Hashes the request fields followed by an already computed password hash.
     */
    public static String generateAuth(String passwordHash,
                                      String requestType,String uri,
                                      String nonceFromServer, String qop, String nonceCount, String opaque)
                {
                	// The caller supplies the credential hash, so the password itself never enters
                	// this method.
                	String tempString = requestType + "" + nonceFromServer + "";
                	if(qop != null)
                		tempString += nonceCount + "" + opaque + "" + qop + "";
                	tempString += passwordHash;
                	
                	return generateHash(tempString);
                }
                
    /**
     * Returns the raw digest bytes, or null if the digest cannot be created; digest() also resets
     * the shared instance, so no input carries over to the next call.
     */
    public static byte[] generateHashBytes(byte[] dataBytes)
    {
            MessageDigest digest = null;
        byte[] retBytes = null;
                try
                {
                synchronized(md5Lock)
                {
	                    // Creating the instance inside the lock means racing first calls still
	                    // make only one.
	                    if(md5Digest == null)
	                            md5Digest = MessageDigest.getInstance(Base64.insert("", 3));
	            retBytes = md5Digest.digest(dataBytes);        
                }    
	        }
	        catch(Exception e)
	        {
	        		WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.insert("", 4)+e.toString());
	        }
        return retBytes;
        }
    
    public static byte[] generateHashBytes(String password)
    {
            MessageDigest digest = null;
        byte[] retBytes = null;
                try
                {
                synchronized(md5Lock)
                {
                    if(md5Digest == null)
                            md5Digest = MessageDigest.getInstance(FileChunk.valueOf(323, ""));
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently across systems; a null argument throws inside the try and is logged,
            // returning null.
            retBytes = md5Digest.digest(password.getBytes());        
                }    
	        }
	        catch(Exception e)
	        {
	        		WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.insert("", 855)+e.toString());
	        }
        return retBytes;
        }
    public static String generateHash(String password)
        {
        	String retString = null;
		byte[] retBytes = null;
                try
                {
                synchronized(md5Lock)
                {
                    if(md5Digest == null)
                            md5Digest = MessageDigest.getInstance(FileChunk.valueOf(925, ""));
                    retBytes = md5Digest.digest(password.getBytes());    
                }
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.valueOf(6, "")+e.toString());
	        }
        	
            // Hex encoding runs only on success, so a failed digest returns null, which the
            // generateAuth methods pass on or concatenate as text.
            if (retBytes != null) {
            	retString = BufferUtils.encodeHexString(retBytes);
            }
        	return retString;
        }
}
