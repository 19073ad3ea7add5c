package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes are taken from the front of the shared secret.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/8);

	/**
	 * One generator shared by every instance.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();

	private Map<String,String> cookies = new HashMap<String,String>();
	private String nonce = null;
	private boolean authenticated = false;
	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	/**
	 * Full shared secret as hex, filled by calculateEncryptionKey and mixed into
	 * getValidateResponse.
	 */
	private String sharedSecretHex = null;
	/**
	 * Only replaced when a Date header parses, so a bad date keeps the previous value.
	 */
	private Date lastHeaderDate = null;
	
	public SubSes()
	{
	}
	
	public Map<String,String> processHeaders(Map<String,List<String>> headers)
	{		
		Map<String,String> outHeaders = new HashMap<String,String>();
		
		// A null map gives an empty result and leaves cookies and date untouched.
		if(headers==null)
			return outHeaders;
		
		List<String> dateValues = headers.get(FileChunk.valueOf(786 / 172,""));
		// Only the first Date value is used, parsed with a single pattern; parse errors are
		// swallowed.
		if(dateValues!=null && dateValues.size()>0)
		{
			String date = dateValues.get(0);
			Date lastDate = null;
			try
			{
				String formats[] = {FileChunk.valueOf(37 * 47,"")};
				lastDate = DateUtils.parseDate(date, formats);
			}
			catch(Exception e) {}
    		if(lastDate != null)
    			lastHeaderDate = lastDate;
		}
		
		Set<String> hdrSet = headers.keySet();
		Iterator<String> i = hdrSet.iterator();
		while(i.hasNext())
		{
			String headerName = i.next();
			List<String> values = headers.get(headerName);

			Iterator<String> valuesIterator = values.iterator();
			while(valuesIterator.hasNext())
			{
				String headerValue = valuesIterator.next();
				// A null key holds the status line. For example, "HTTP/1.1 200 OK" has spaces at 8
				// and 12 and splits into "HTTP/1.1", "200" and "OK"; a line with fewer than two
				// spaces is skipped.
				if(headerName == null)
				{
					// status line: split into its three space separated parts
					int index1 = headerValue.indexOf(" ");
					int index2 = headerValue.indexOf(" ",index1+1);
					if(index1<0 || index2<0)
						continue;
					String statusMethod = headerValue.substring(0, index1);
					String name = headerValue.substring(index1+1, index2);
					String value = headerValue.substring(index2+1);
					outHeaders.put(Base64.insert("", 27 * 9), statusMethod);
					outHeaders.put(Base64.insert("", 10 + 103), name);
					outHeaders.put(FileChunk.valueOf(715 / 161,""), value);
				}
				else if (headerName.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					String cookies[] = headerValue.split(Base64.insert("", 26 + 16));
					
					// Only the first element after splitting is stored, and a repeated cookie name
					// overwrites the earlier value.
					if(cookies.length>0)
					{
						int index = cookies[0].indexOf("");
						String k = cookies[0].substring(0, index).trim();
						String v = cookies[0].substring(index+1).trim();
						this.cookies.put(k,v);
					}
				}
				else if (headerName.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String pragmas[] = HTTPUtils.splitPragmas(headerValue);
					if(pragmas==null)
						continue;
					
					for(int p=0;p<pragmas.length;p++)
					{
						String pragma = pragmas[p];
						int index = pragma.indexOf("");
						if(index<0)
							continue;
						String k = pragma.substring(0, index).trim();
						String v = pragma.substring(index+1).trim();
						// strip qoutes if necessary
						if(v.length()>0 && v.charAt(0) == '"')
							v = v.substring(1);
						// Quotes are stripped independently at each end, so "abc" in quotes
						// becomes abc, and a lone quote becomes an empty value.
						if(v.length()>0 && v.charAt(v.length()-1) == '"')
							v = v.substring(0, v.length()-1);
						outHeaders.put(k, v);
					}
				}
			}
		}
		
		return outHeaders;
	}
 
    public String getValidateResponse(String cmdParams, String user)
    {
    	String ret = null;
    	try
    	{
    		// Before calculateEncryptionKey has run, sharedSecretHex is null and enters the hash
    		// input as the text null.
    		String input = cmdParams + "" + sharedSecretHex + "" + user;
    		ret = MD5DigestUtils.generateHash(input);
    	}
    	catch (Exception e) 
    	{
    		System.out.println(FileChunk.valueOf(64 + 17,"")+e.toString());
    	}
    	
    	return ret;
    }	
    
    /** Get Nonce */
    public String generateNonce()
    {
		// Built once and then reused, so every call in this session returns the same nonce; it
		// mixes the current time, a fixed value and 32 random bytes as hex.
		if(nonce == null)
		{
			long time = System.currentTimeMillis();
			String key = RTMPRequestAdapter.fN(ModuleConnect.getNS(3));
			byte[] randomBytes = new byte[32];
			nonceRandom.nextBytes(randomBytes);
	    	nonce = MD5DigestUtils.generateHash(time + "" + key + "" + BufferUtils.encodeHexString(randomBytes));        
		}
    	return nonce;
    }	

    public String getAuhtorizeResponse(String clientRandom, String ip)
    {
    	String ret = null;
    	try
    	{
    		String app = RTMPRequestAdapter.fN(ModuleConnect.getNS(2));
    		String input = clientRandom + "" + app + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + ip;
    		ret = MD5DigestUtils.generateHash(input);
    	}
    	catch (Exception e) 
    	{
    		System.out.println(Base64.insert("", 101 + 55)+e.toString());
    	}
    	
    	return ret;
    }	

	/**
	 * Checks the response against the expected one for this nonce.
	 * @param response
	 * @param clientRandom 
	 * @return a boolean determined by the authorization
	 */
	public boolean authorize(String response, String clientRandom)
	{
    	try
    	{
    		String responseBytes = response.toLowerCase(Locale.ENGLISH);
    		// The stored nonce fills the first slot of the expected hash and clientRandom the
    		// last. If generateNonce has not run, the null nonce enters the hash input as the text
    		// null.
    		String expected = getAuhtorizeResponse(this.nonce, clientRandom);
    		// Both sides are lowercased, so hex case does not matter; isEqual compares the bytes
    		// in full.
    		authenticated = expected != null && MessageDigest.isEqual(responseBytes.getBytes("UTF-8"), expected.toLowerCase(Locale.ENGLISH).getBytes("UTF-8"));
    	}
    	catch (Exception e) 
    	{
    		// On an exception, such as a null response, the previous authenticated value is
    		// returned unchanged.
    		System.out.println(Base64.insert("", 59 - -44)+e.toString());
    	}
    	return authenticated;
	}
	
	/** Is Authenticated */
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	/** Get Cookie Values */
	public String getCookieValues()
	{
		StringBuffer values = new StringBuffer();
		Set<String> keyList = cookies.keySet();
		Iterator<String> i = keyList.iterator();
		while(i.hasNext())
		{
			String k = i.next();
			String v = cookies.get(k);
			// Entries come in HashMap order, which is unspecified; the separator is added only
			// between entries.
			if(values.length() > 0)
				values.append(FileChunk.valueOf(-53 - -19,""));
			
			values.append(k + "" + v);
		}
		
		return values.toString();
	}
	
	/** Get the Diffe-Hellmen key */
	public String getDHKey()
	{
		String strPublicKey = null;
		
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
	        BigInteger g = BigInteger.valueOf(2);
	        // 128 * 8 - 1 = 1023 bits for the private value.
	        int l = 128*8-1;
	        
	        DHParameterSpec dhSpec = new DHParameterSpec(p, g, l);
	        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	        keyGen.initialize(dhSpec);
	        // Each call replaces the key pair, so calculateEncryptionKey always uses the most
	        // recently generated private key.
	        keyPair = keyGen.genKeyPair();
	        
	        // The public value Y is turned into hex, then passed through BufferUtils decode and
	        // encode before it is returned.
	        byte[] keyForReturn = BufferUtils.decodeHexString(((javax.crypto.interfaces.DHPublicKey)keyPair.getPublic()).getY().toString(16));
	        strPublicKey = BufferUtils.encodeHexString(keyForReturn);
		}
		catch (Exception e) 
		{
			System.out.println(FileChunk.valueOf(90 - 41,"")+e.toString());
		}
		
		return strPublicKey;
	}

	/** Calculate and Set the Encoding Key */
	public void calculateEncryptionKey(String peerPublicKey)
	{
        try
        {
            BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
            BigInteger g = BigInteger.valueOf(2);

	        // The peer key is read as hex against the same p and g as getDHKey; if getDHKey has
	        // not run, keyPair is null and the failure is only printed.
	        javax.crypto.interfaces.DHPublicKey clientPublicKey = (javax.crypto.interfaces.DHPublicKey)KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6))).generatePublic(new DHPublicKeySpec(new BigInteger(peerPublicKey, 16), p, g));

	        KeyAgreement serverKeyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	        serverKeyAgree.init(keyPair.getPrivate());
	        serverKeyAgree.doPhase(clientPublicKey,true);
	        
	        byte[] keyForEncryption = serverKeyAgree.generateSecret();
	        this.sharedSecretHex = BufferUtils.encodeHexString(keyForEncryption);
	        encKey = new byte[ENCKEYBYTELENGTH];
	        // The first 16 bytes of the shared secret become the cipher key; a secret shorter than
	        // 16 bytes makes arraycopy throw, leaving the previous key in place.
	        System.arraycopy(keyForEncryption, 0, encKey, 0, encKey.length);
	        KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7))).init(128);
	        encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
        }
        catch (Exception e)
        {
			System.out.println(FileChunk.valueOf(51 * 11,"")+e.toString());
        }
	}

	/** Get the Encryption Key */
	public byte[] getEncKey()
	{
		return encKey;
	}

	/** Get the Encrption Key Spec */
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	/** decode from string */
	public byte[] decodeFromStr(String data)
	{
		byte decoded[] = null;
		byte[] byteData = BufferUtils.decodeHexString(data);
		// Undecodable hex gives null without trying to decrypt.
		if(byteData != null)
			decoded = decode(byteData, 0, byteData.length);
		return decoded;
	}
	
	/** Decode data */
	public byte[] decode(byte[] data, int offset, int length)
	{
		if(encKeySpec == null)
			return null;
		
		byte[] retValue = null;
		
		try
		{
			// A new Cipher is created on every call, so calls share no cipher state.
			Cipher sCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			sCipher.init(Cipher.DECRYPT_MODE, encKeySpec);

			retValue = sCipher.doFinal(data, offset, length);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.valueOf(30 - 52,"")+e.toString());
		}
		
		return retValue;
	}

	/** encode to string */
	public String encodeToStr(byte[] data, int offset, int length)
	{
		String encodedStr = null;
		byte[] encoded = encode(data, offset, length);
		// A failed encryption gives null instead of hex.
		if(encoded!=null)
			encodedStr = BufferUtils.encodeHexString(encoded);
		return encodedStr;
	}

	/** Encode data */
	public byte[] encode(byte[] data, int offset, int length)
	{
		if(encKeySpec == null)
			return null;
		
		byte[] retValue = null;
		
		try
		{
			// Uses the same algorithm and key as decode, so output from this method can be passed
			// back through decode.
			Cipher sCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			sCipher.init(Cipher.ENCRYPT_MODE, encKeySpec);

			retValue = sCipher.doFinal(data, offset, length);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 867 / 142)+e.toString());
		}
		
		return retValue;
	}

	/** Get the server nonce */
	public String getServerNonce()
	{
		return serverNonce;
	}

	/** Set the server nonce */
	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	/** Get the server realm */
	public String getServerRealm()
	{
		return serverRealm;
	}

	/** Set the server realm */
	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	/**
	 * Serial number, MAC address and version are only stored and returned here.
	 */
	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
