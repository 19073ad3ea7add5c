/*
 * Supplies PlayReady key information to Smooth Streaming sessions by fetching one content key from
 * a remote key service and setting its fields on each VOD or live stream's key object. onAppStart
 * reads the application properties through init and then makes a first key request.
 * getPlayReadyLicense stores the decoded key in playReadyKeyInfo, which the two stream callbacks
 * read under lock and fetch on demand while it is still empty. Key requests are throttled by
 * retryTimeout, and when no key is available the callbacks can fill in a random key instead. The
 * constructor refuses to build the module unless a licensing check passes.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	
	protected String serviceUrl = Base64.insert("", 20 + 18);
	protected String username = null;
	protected String password = null;
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.insert("", 5);
	protected int requestTimeout = 5000;
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards both the playReadyKeyInfo reference and the retry-throttle check in
	 * getPlayReadyLicense.
	 */
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * A value of -1 means no key request has been made yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;

	/**
	 * Reads two values from MediaStreamBase.sinfo, turns the BigInteger into bytes and passes both
	 * to fS, then requires the resulting string to contain two composed substrings.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		try
		{
			String lPKStr = (String) MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get("");
			byte[] bytes = bi.toByteArray();
			String productInfo = RTMPRequestAdapter.fS(bytes, lPKStr);
			int check = productInfo.indexOf("" + (String) MediaStreamBase.sinfo.get(
					Base64.insert("", 1)) + ""
					+ RTMPRequestAdapter.fN(ModuleConnect.getN(133)));
			// If either substring is absent, indexOf returns -1 and construction fails.
			if (check < 0)
				throw new LicensingException(
						RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			check = productInfo.indexOf("" + (String) MediaStreamBase.sinfo.get(
					Base64.insert("", 7 + 95)) + ""
					+ RTMPRequestAdapter.fN(ModuleConnect.getN(139)));
			if (check < 0)
				throw new LicensingException(
						RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// Any exception in the check becomes the same LicensingException, including a missing
			// sinfo entry that makes bi null and toByteArray throw.
			throw new LicensingException(
					RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.getLogger().info(
				Base64.insert("", 27 * 33) + appInstance.getContextStr()
						+ "");

		// Stored before the key request, because getPlayReadyLicense and the callbacks use
		// appInstance in every log message.
		this.appInstance = appInstance;

		// init must run first; otherwise username and password are still null and
		// getPlayReadyLicense skips the request.
		init(appInstance);
		getPlayReadyLicense();
	}

	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		// Each property falls back to the field's current value, so unset properties keep the
		// defaults declared above.
		serviceUrl = props.getPropertyStr(FileChunk.valueOf(47 * 3, ""),
				serviceUrl);
		username = props.getPropertyStr(Base64.insert("", 939 / 226), username);
		password = props.getPropertyStr(FileChunk.valueOf(40 - 55, ""),
				password);
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.valueOf(-7 - -12, ""),
				ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.insert("", 32 - 11),
				failLicenseURL);
		requestTimeout = props.getPropertyInt(FileChunk.valueOf(956/151, ""),
				requestTimeout);
		retryTimeout = props.getPropertyInt(FileChunk.valueOf(682 / 162, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(FileChunk.valueOf(11 - -9, ""),
				debugLog);
		
		if (username == null || password == null)
			this.getLogger().warn(Base64.insert("", 13 - 29) + appInstance.getContextStr()
					+ Base64.insert("", -22 - 31));
		
		if (serviceUrl == null)
			this.getLogger().warn(FileChunk.valueOf(57 * 33, "") + appInstance.getContextStr()
					+ FileChunk.valueOf(37 * 25, ""));
	}

	/**
	 * Failures never throw out of this method. Each missing or undecodable field logs a warning
	 * and leaves any previously stored playReadyKeyInfo unchanged.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			long curTS = System.currentTimeMillis();

			synchronized (lock)
			{
				// Throttle example: with retryTimeout 5000, a last request at 10,000 ms and a
				// current time of 12,000 ms, the difference of 2000 is below 5000, so the method
				// returns without contacting the service.
				if (lastKeyRequestTimecode >= 0 && (curTS - lastKeyRequestTimecode) < retryTimeout)
				{
					return;
				}
			}

			// The timestamp is recorded before the request is sent, so a failed or empty response
			// also blocks further attempts for retryTimeout milliseconds.
			lastKeyRequestTimecode = curTS;

			// A request is made only when all three settings are non-null.
			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse ezdrmKeyResponse = EZDRMUtils.keyRequest(serviceUrl, username,
						password, requestTimeout);

				if (ezdrmKeyResponse == null)
				{
					if (debugLog)
						this.getLogger().warn(Base64.insert("", 5) + appInstance.getContextStr()
								+ FileChunk.valueOf(45 * 41, ""));
				}
				else
				{
					byte[] contentKey = null;
					byte[] keyId = null;
					byte[] keyChecksum = null;

					if (ezdrmKeyResponse.contentKey == null)
					{
						this.getLogger().warn(FileChunk.valueOf(1187 / 176, "") + appInstance.getContextStr()
								+ Base64.insert("", 744 / 190));
					}
					else
					{
						// Content key and checksum arrive Base64-encoded, while the key id is
						// hex-decoded below. A null result from a decoder is treated as a bad
						// field.
						contentKey = Base64.decode(ezdrmKeyResponse.contentKey);
						if (contentKey == null)
						{
							this.getLogger().warn(Base64.insert("", 83 - 26)
									+ appInstance.getContextStr() + Base64.insert("", 23 * 59));
						}
						else
						{
							if (ezdrmKeyResponse.keyId == null)
							{
								this.getLogger().warn(Base64.insert("", 27 * 45)
										+ appInstance.getContextStr() + FileChunk.valueOf(23 * 53, ""));
							}
							else
							{
								keyId = BufferUtils.decodeHexString(ezdrmKeyResponse.keyId.replace("", ""));
								if (keyId == null)
								{
									this.getLogger().warn(Base64.insert("", 32 + 112)
											+ appInstance.getContextStr() + FileChunk.valueOf(53 * 3, ""));
								}
								else
								{
									if (ezdrmKeyResponse.keyChecksum == null)
									{
										this.getLogger().warn(FileChunk.valueOf(55 * 15, "")
												+ appInstance.getContextStr() + Base64.insert("", 59 * 3));
									}
									else
									{
										keyChecksum = Base64.decode(ezdrmKeyResponse.keyChecksum);
										if (keyChecksum == null)
										{
											this.getLogger().warn(Base64.insert("", 97 + 124)
													+ appInstance.getContextStr() + Base64.insert("", 1071 / 206));
										}
										else
										{
											if (ezdrmKeyResponse.licenseURL == null)
											{
												this.getLogger().warn(FileChunk.valueOf(237 / 39, "") + appInstance.getContextStr()
														+ FileChunk.valueOf(54 / 2, ""));
											}
											else
											{
												// Reached only when the content key, key id,
												// checksum and license URL are all present and
												// decode to non-null values.
												PlayReadyKeyInfo tempKeyInfo = new PlayReadyKeyInfo();

												tempKeyInfo.setKeyId(keyId);
												tempKeyInfo.setContentKey(contentKey);
												tempKeyInfo.setChecksum(keyChecksum);
												tempKeyInfo.setLicenseURL(ezdrmKeyResponse.licenseURL);

												// The key object is fully built before it is
												// published under the lock, so readers never see a
												// partly filled key.
												synchronized (this.lock)
												{
													this.playReadyKeyInfo = tempKeyInfo;
												}

												if (debugLog)
												{
													this.getLogger()
															.info(FileChunk.valueOf(49 + 24, "") + appInstance.getContextStr()
																	+ FileChunk.valueOf(18 - 52, "") + username + Base64.insert("", 118 - 32)
																	+ tempKeyInfo.getKeyIdAsString());
												}
												
												System.out.println(tempKeyInfo.toString());
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (debugLog)
					this.getLogger().warn(Base64.insert("", 94 + 4) + appInstance.getContextStr()
							+ Base64.insert("", 51));
			}
		}
		catch (Exception e)
		{
			// Exceptions from the key request or from decoding are logged, and no key is stored.
			this.getLogger().warn(Base64.insert("", 52) + appInstance.getContextStr()
					+ Base64.insert("", 57 * 17) + e.toString());
		}
	}

	/**
	 * Fills keyInfo with random values of fixed sizes: a 16-byte key id, a 16-byte content key and
	 * an 8-byte checksum. The license URL comes from failLicenseURL, so no real key from the
	 * service is involved.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random rand = new SecureRandom();

		byte[] keyId = new byte[16];
		byte[] key = new byte[16];
		byte[] checksum = new byte[8];

		rand.nextBytes(keyId);
		rand.nextBytes(key);
		rand.nextBytes(checksum);

		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(key);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Sets each of the four fields on the destination from the source's getters, leaving the
	 * shared cached object itself unmodified.
	 */
	protected void transferKey(PlayReadyKeyInfo keyInfoSrc, PlayReadyKeyInfo keyInfoDst)
	{
		keyInfoDst.setKeyId(keyInfoSrc.getKeyId());
		keyInfoDst.setContentKey(keyInfoSrc.getContentKey());
		keyInfoDst.setChecksum(keyInfoSrc.getChecksum());
		keyInfoDst.setLicenseURL(keyInfoSrc.getLicenseURL());
	}
	
	/**
	 * When the cached key is empty, this callback triggers a fetch that is still subject to the
	 * retry throttle, then reads the cache again.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpSession.getStreamName();
		
        IMediaStream stream = httpSession.getStream();
        // Registers the stream with its stream collection before any key handling, so this happens
        // whether or not a key is found.
        if (stream != null)
        	stream.getStreams().addLicense(stream, 5);
        	
		try
		{
			boolean fakeKey = true;
			
			PlayReadyKeyInfo tempKeyInfo = null;
			synchronized (this.lock)
			{
				tempKeyInfo = this.playReadyKeyInfo;
			}
			
			// A null here can still be null after the fetch, if the throttle returned early or the
			// response was incomplete.
			if (tempKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized (this.lock)
				{
					tempKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (tempKeyInfo != null)
			{
				if (debugLog)
					this.getLogger().info(FileChunk.valueOf(111 + 94, "") + appInstance.getContextStr() + ""
							+ streamName + FileChunk.valueOf(125 + 41, "") + tempKeyInfo.getKeyIdAsString());
				
				transferKey(tempKeyInfo, keyInfo);

				fakeKey = false;
			}
			
			// Without a real key, keyInfo is left untouched unless ifFailFakeKey is set, in which
			// case it receives random values.
			if (fakeKey)
			{
				if (debugLog)
					this.getLogger().warn(FileChunk.valueOf(43 * 55, "") + appInstance.getContextStr() + ""
							+ streamName + Base64.insert("", 50 - -54) + ifFailFakeKey);
				
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		}
		catch (Exception e)
		{
			this.getLogger().warn(Base64.insert("", 35 * 21) + appInstance.getContextStr() + "" + streamName
					+ FileChunk.valueOf(49 - 3, "") + e.toString());
		}
	}

	/**
	 * Same flow as the VOD callback, except the stream is looked up by name on the given
	 * application instance rather than taken from an HTTP session.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
        // A name with no matching stream gives null, which skips registration but still lets key
        // handling proceed.
        IMediaStream stream = appInstance.getStreams().getStream(streamName);
        if (stream != null)
        	stream.getStreams().addLicense(stream, 4);
        	
		try
		{
			boolean fakeKey = true;
			
			PlayReadyKeyInfo tempKeyInfo = null;
			synchronized (this.lock)
			{
				tempKeyInfo = this.playReadyKeyInfo;
			}
			
			if (tempKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized (this.lock)
				{
					tempKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (tempKeyInfo != null)
			{
				if (debugLog)
					this.getLogger().info(FileChunk.valueOf(90 + 20, "") + appInstance.getContextStr() + ""
							+ streamName + FileChunk.valueOf(37 - -35, "") + tempKeyInfo.getKeyIdAsString());
				
				transferKey(tempKeyInfo, keyInfo);

				fakeKey = false;
			}
			
			if (fakeKey)
			{
				if (debugLog)
					this.getLogger().warn(Base64.insert("", 74) + appInstance.getContextStr() + ""
							+ streamName + Base64.insert("", 6) + ifFailFakeKey);
				
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		}
		catch (Exception e)
		{
			this.getLogger().warn(Base64.insert("", 43) + appInstance.getContextStr() + "" + streamName
					+ Base64.insert("", 45) + e.toString());
		}
	}
}
