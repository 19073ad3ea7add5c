/*
 * Serves a signed, encrypted command channel over MINA. Each decoded request reaches
 * messageReceived, which checks it with validateRequest when authentication is on. It then looks
 * up the lowercased action query parameter in the shared CommandInterfaceCommandHandler, invokes
 * the matching command and writes back a response. Validation rebuilds a digest from the request
 * line, a date header, the content length and the server admin GUID, and compares it with the
 * second token of a signature header. A 16-byte key derived from that digest decrypts the request
 * body and is stored on the response, so the reply body is encrypted with the same key.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	/**
	 * Default allowed clock drift in milliseconds, since it is compared directly with the
	 * difference of two Date.getTime() values; 60000 is one minute.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Zero or a negative value turns off the date check, because validateRequest only tests drift
	 * when this is greater than zero.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived never calls validateRequest, so no encryption key is set and
	 * response bodies go out as the command wrote them.
	 */
	private boolean authEnabled = true;
	
	/**
	 * FastDateFormat is thread-safe, so this single GMT formatter can be shared by every session.
	 */
	private FastDateFormat httpDateFormat = FastDateFormat.getInstance(Base64.insert("", 505 / 122), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		// The handler is fetched once, but it is a shared object, so commands registered on it
		// later are still found.
		commandHandler = server.getCommandInterfaceCommandHandler();
		
		WMSProperties serverProps = this.server.getProperties();
		// Each property falls back to the field's current value when absent, so the constants
		// above act as defaults.
		messageDateTolerance = serverProps.getPropertyInt(FileChunk.valueOf(-64 - -32, ""), messageDateTolerance);
		authEnabled = serverProps.getPropertyBoolean(Base64.insert("", -60 - 28), authEnabled);
	}

	public void sessionCreated(IoSession session) 
	{

	}

	public void sessionOpened(IoSession session) 
	{
		// Integer division gives (10000 + 999) / 1000 = 10, so both-idle events fire after 10
		// seconds; sessionIdle ignores them.
		session.setIdleTime(IdleStatus.BOTH_IDLE, (1000 * 10 + 999) / 1000);
	}

	public void sessionClosed(IoSession session) throws Exception 
	{

	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{

	}

	public String getHTTPDate()
	{
		return httpDateFormat.format(new Date()) + Base64.insert("", 662 / 138);
	}
	
	/**
	 * Hashes the GUID followed by the request digest and keeps the first 16 bytes as key material,
	 * so the chosen digest must yield at least 16 bytes. It returns null if the algorithm or
	 * encoding lookup throws, and validateRequest then rejects any request that has a body.
	 */
	private static byte[] deriveKey(String adminGUID, String msgDigest)
	{
		byte derivedKey[] = null;

		try
		{
			String concat = adminGUID + "" + msgDigest;
			
			MessageDigest md = MessageDigest.getInstance(FileChunk.valueOf(5 * 13, ""));

			byte[] sha = md.digest(concat.getBytes(FileChunk.valueOf(11 - 32, "")));
			if (sha != null)
			{
				derivedKey = new byte[16];
				System.arraycopy(sha, 0, derivedKey, 0, derivedKey.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("", 118 + 28) + e.toString());
		}

		return derivedKey;		
	}
	
	/**
	 * Returns the digest of the string as a hex string, or null when the digest cannot be
	 * computed; validateRequest treats null as a signature mismatch.
	 */
	private static String md5Hex(String str)
	{
		String hexStr = null;
		byte digest[] = null;

		try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.valueOf(79 + 39, ""));
			digest = md.digest(str.getBytes(Base64.insert("", 19 * 5)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.valueOf(10 - -37, "") + e.toString());
		}

		if (digest != null)
			hexStr = BufferUtils.encodeHexString(digest);

		return hexStr;
	}

	/**
	 * A new SimpleDateFormat is built on every call because that class is not thread-safe, unlike
	 * the shared formatter used by getHTTPDate.
	 */
	public static String httpDate()
	{
    SimpleDateFormat sdf = new SimpleDateFormat(Base64.insert("", 11 * 25), Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone(FileChunk.valueOf(102 + 110, "")));
    return sdf.format(new Date()) + FileChunk.valueOf(35 * 7, "");		
	}

	/**
	 * Returns null instead of throwing on unparsable input, after logging it; validateRequest
	 * rejects the request on null.
	 */
	public static Date parseHTTPDate(String httpDate)
	{
		Date parsedDate = null;
    SimpleDateFormat sdf = new SimpleDateFormat(FileChunk.valueOf(-62 - -50, ""), Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone(Base64.insert("", 86 + 20)));
    try
    {
    	parsedDate = sdf.parse(httpDate);
    }
    catch (Exception e)
    {
    	WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.valueOf(11 * 25, "") + httpDate + Base64.insert("", 63 * 45) + e.toString());
    }
    return parsedDate;	
	}
	
	/**
	 * Any cipher failure, such as a wrong key length or bad padding, is logged and yields null,
	 * which validateRequest turns into a rejection.
	 */
	private static byte[] decrypt(byte derivedKey[], byte data[])
	{
		byte decrypted[] = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(derivedKey, Base64.insert("", 58 - -6));
			Cipher cipher = Cipher.getInstance(FileChunk.valueOf(49 * 55, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decrypted = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.valueOf(-29 - -56, "") + e.toString());
		}
		return decrypted;
	}	

	/**
	 * Mirrors decrypt with the same key and algorithm lookup; on failure it returns null and the
	 * caller leaves the body unchanged.
	 */
	private static byte[] encrypt(byte derivedKey[], byte data[])
	{
		byte encrypted[] = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(derivedKey, Base64.insert("", 935 / 162));
			Cipher cipher = Cipher.getInstance(FileChunk.valueOf(499 / 154, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.valueOf(31 * 63, "") + e.toString());
		}
		return encrypted;
	}

	/**
	 * Returns true only when every step below passes; any early return or exception leaves the
	 * result false. On success, the request body has been replaced by its plaintext.
	 */
	private final boolean validateRequest(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		boolean isValid = false;

		try
		{
			String serverAdminGUID = ((Server) server).getAdminGUID();
			if (serverAdminGUID == null)
				return false;

			String method = requestMessage.getMethod();
			if (method == null)
				return false;

			String path = requestMessage.getPath();
			if (path == null)
				return false;

			String httpVersion = requestMessage.getProtocolStr();
			if (httpVersion == null)
				return false;

			String httpDate = requestMessage.getHeader(Base64.insert("", 41 * 15));
			if (httpDate == null)
				return false;

			long contentLength = requestMessage.getContentLength();
			Date date = parseHTTPDate(httpDate);
			if (date == null)
				return false;

			// Drift is absolute, so both late and early dates count. With a tolerance of 60000, a
			// request dated 90 s ago gives 90000 and is rejected, while one 30 s ahead gives 30000
			// and passes.
			long serverTime = new Date().getTime();
			long drift = Math.abs(serverTime - date.getTime());
			if (messageDateTolerance > 0 && drift > messageDateTolerance)
			{
				// outside of the accepted message date range
				return false;
			}

			// Clients must build this exact newline-joined string, using the date header text as
			// sent rather than the parsed value; changing the order or the separators breaks every
			// signed client.
			String msgDigest = md5Hex(method + "\n" + path  + "\n" + httpVersion + "\n" + httpDate + "\n" + contentLength + "\n" + serverAdminGUID);
			
			// derive a key from the signature digest (used to decrypt the request body and encrypt the response body)
			byte derivedKey[] = deriveKey(serverAdminGUID, msgDigest);
			// The key goes on the response before the signature is checked, so messageReceived can
			// encrypt whatever body the reply ends up with.
			if (responseMessage != null)
				responseMessage.setEncryptionKey(derivedKey);

			// parse the signature header
			String signatureHeader = requestMessage.getHeader(Base64.insert("", 924 / 217));
			if (signatureHeader == null)
				return false;

			// Splitting on single spaces means that for "X abc" parts[1] is "abc", but a double
			// space gives an empty second token, which fails the comparison.
			String parts[] = signatureHeader.trim().split(" ");
			if (parts.length < 2)
				return false;

			// is signature incorrect?
			if (msgDigest == null || !MessageDigest.isEqual(parts[1].getBytes("UTF-8"), msgDigest.getBytes("UTF-8")))
				return false;

			// is decryption needed?
			if (contentLength > 0)
			{
				if (derivedKey == null)
					return false;	// key is null

				byte data[] = requestMessage.getBody();
				if (data == null)
					return false;	// body is null

				byte decrypted[] = decrypt(derivedKey, data);
				if (decrypted == null)
					return false;	// decrypted body is null
				// Commands later see only the decrypted bytes.
				requestMessage.setBody(decrypted);
			}

			isValid = true;
		}
		catch (Exception e)
		{
			// Unexpected exceptions, for example from the cast to Server, are logged and leave the
			// request invalid.
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.valueOf(23 * 23, "") + e.toString());
		}

		return isValid;
	}

	/**
	 * Objects that are not CommandInterfaceRequestMessage are dropped without any reply.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		boolean isRequest = message instanceof CommandInterfaceRequestMessage;
		if (!isRequest)
			return;

		CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage) message;
		CommandInterfaceResponseMessage responseMessage = null;

		requestMessage.setIoSession(session);
		responseMessage = new CommandInterfaceResponseMessage();

		// The same 404 code answers an auth failure, a missing action and an unknown action alike.
		int responseCode = 404;

		if (authEnabled && !validateRequest(requestMessage, responseMessage))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.valueOf(1425 / 223, ""));
			responseMessage.setResponseCode(responseCode);
		}
		else
		{
			// The action is lowercased before lookup, so only aliases registered in lowercase can
			// ever match.
			String queryActionStr = requestMessage.getQueryParam(FileChunk.valueOf(45 * 5, ""));
			if (queryActionStr == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.valueOf(23 - -60, ""));
				responseMessage.setResponseCode(responseCode);
			}
			else
			{
				String action = queryActionStr.toLowerCase();

				// The first registered command under this alias whose canHandle accepts the
				// request wins.
				ICommandInterfaceCommand command = commandHandler.getCommand(action, requestMessage);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.valueOf(-20 - -37, "") + action);
					responseMessage.setResponseCode(responseCode);
				}
				else
				{
					try
					{
						command.invoke(requestMessage, responseMessage);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.insert("", 55 * 33) + e.toString());
						// A throwing command yields 500, but the response is still encrypted and
						// written below.
						responseMessage.setResponseCode(500);
					}
				}
			}
		}

		if (responseMessage != null)
		{
			byte data[] = responseMessage.getBody();
			byte encryptionKey[] = responseMessage.getEncryptionKey();
			// Encryption happens only when a key was set, that is, when validateRequest got as far
			// as deriving one.
			if (data != null && encryptionKey != null)
			{
				byte encrypted[] = encrypt(encryptionKey, data);
				if (encrypted != null)
				{
					responseMessage.setBody(encrypted);
				}
			}

			try
			{
				session.write(responseMessage);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.valueOf(5 * 3, "") + e.toString());
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception closes the session without sending a response.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Read on every request, so a change applies to the next message validated.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
}
