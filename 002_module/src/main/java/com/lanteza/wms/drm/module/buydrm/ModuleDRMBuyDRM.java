/*
 * Serves encryption keys to a streaming application: when an HTTP session or live packetizer asks
 * for a key, the stream name is looked up through BuyDRMKeyCache and the returned key data is
 * copied into the request's CupertinoEncInfo or PlayReadyKeyInfo. onAppStart must run before any
 * key callback, because it reads the properties, picks either a mapper class or a map file for
 * stream names, fills envMap, creates the cache and starts a daemon BuyDRMWorker. All four key
 * callbacks follow the same path: check the protocol flag and isSetupGood, look up the key, branch
 * on the response status, notify listeners and, only on a found key, register a license on the
 * stream. On some failure statuses a random key that points at failLicenseURL can be installed
 * instead, and onAppStop stops the worker.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{

	public static final String BUYDRM_SERVICEURL = "";
	public static final String CR = "\n";

	/**
	 * Initial value is only a default; onAppStart replaces it with the matching property when one
	 * is set, and isSetupGood rejects every request while it is null.
	 */
	private String serviceUrl = FileChunk.valueOf(13 - 20, "");
	/**
	 * Stays null unless the property is set; in that case onAppStart logs an error but keeps
	 * going, and isSetupGood then fails every key request.
	 */
	private String userKey = null;
	private String serverKey = FileChunk.valueOf(51 * 19, "");

	/**
	 * Prefix of the MD5 input in keyIdGenSharedSecret; if left null, Java string concatenation
	 * puts the text "null" into the hash input instead.
	 */
	private String keyIdGenSharedSecret = null;

	private IApplicationInstance appInstance = null;

	/**
	 * Standard variables filled in onAppStart; callers needing to add entries should use
	 * copyEnvMap so this shared map stays unchanged.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();

	/**
	 * Set only when no mapper class property exists and a map file path property does; with
	 * neither this nor streamNameToKeyInfo set, isSetupGood is false.
	 */
	private File streamMapFilePtr = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	/**
	 * Monitor handed out by getLock and entered by isServerAvailable.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker once, when onAppStart starts it.
	 */
	private int workInterval = 250;
	/**
	 * 30 * 60 * 1000 gives 1,800,000.
	 */
	private int cacheTimeout = 30 * 60 * 1000;
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When false, lookup failures leave the caller's key info untouched; when true, statuses 3 and
	 * 5 get a random key.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = Base64.insert("", 17 * 63);
	private int requestTimeout = 5000;
	private int connectTimeout = 5000;
	/**
	 * Mapper instance loaded by class name in onAppStart; when present, the map file property is
	 * not read.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Seeded in the constructor with the current time; used only by keyIdGenRandom, while
	 * setFakeKey makes its own SecureRandom.
	 */
	private Random random = null;
	/**
	 * Guarded by synchronizing on the set itself; being a HashSet, adding an equal listener twice
	 * keeps one entry.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	private boolean logKeyInfo = true;

	/**
	 * These two flags let each protocol be turned off; a disabled protocol's callbacks return
	 * before any lookup or logging.
	 */
	private boolean smoothStreamingEnabled = true;
	private boolean cupertinoEnabled = true;

	public ModuleDRMBuyDRM() throws LicensingException
	{
		// Construction fails with LicensingException unless a text built from
		// MediaStreamBase.sinfo entries contains two expected markers; any exception raised while
		// checking, such as a missing entry causing a null or cast failure, is also turned into
		// LicensingException.
		try
		{
			// verify the module license
			String ut = (String) MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get("");
			// otext is derived from the BigInteger's bytes together with ut, and both marker
			// searches run on it.
			String otext = RTMPRequestAdapter.fS(bi.toByteArray(), ut);
			int ix = otext.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.insert("", -41 - -2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x85)));
			// The second marker is tested only after the first one is found; missing either one
			// throws.
			if (ix >= 0)
			{
				ix = otext.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.insert("", 44 - -32)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x8b)));
				if (ix < 0)
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			else
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

		// Reached only when the check passes, so a failed construction never seeds random.
		random = new Random(System.currentTimeMillis());
	}


	public void onAppStart(IApplicationInstance appInstance)
	{
		// Stored first because every later step and every key callback logs and looks up through
		// this instance.
		this.appInstance = appInstance;

		getLogger().info(Base64.insert("", 94 + 80) + appInstance.getContextStr() + "");

		// pull the properties
		WMSProperties props = appInstance.getProperties();

		// Each read passes the current field as the default, so the field initializers apply
		// wherever a property is absent.
		serviceUrl = props.getPropertyStr(FileChunk.valueOf(47 * 21, ""), serviceUrl);
		userKey = props.getPropertyStr(FileChunk.valueOf(53 * 17, ""), userKey);
		serverKey = props.getPropertyStr(Base64.insert("", 70 + 85), serverKey);
		debugLog = props.getPropertyBoolean(Base64.insert("", 116 + 42), debugLog);
		logKeyInfo = props.getPropertyBoolean(Base64.insert("", 390 / 108), logKeyInfo);

		pathDelimiter = props.getPropertyStr(Base64.insert("", 4 - 21), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.insert("", 2 - -50), nameDelimiter);
		workInterval = props.getPropertyInt(Base64.insert("", 122 - 66), workInterval);
		cacheTimeout = props.getPropertyInt(FileChunk.valueOf(29 * 9, ""), cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(Base64.insert("", 657 / 213), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.insert("", 417 / 80), failLicenseURL);
		requestTimeout = props.getPropertyInt(FileChunk.valueOf(34 - -51, ""), requestTimeout);
		connectTimeout = props.getPropertyInt(Base64.insert("", 63 * 27), connectTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(FileChunk.valueOf(77 - 68, ""), keyIdGenSharedSecret);

		smoothStreamingEnabled = props.getPropertyBoolean(Base64.insert("", 87 + 31), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(FileChunk.valueOf(50 - 46, ""), cupertinoEnabled);

		// Optional list of listener class names; each trimmed, non-empty piece is loaded by
		// reflection through addActionListener(String), and blank pieces are skipped.
		String propVal = props.getPropertyStr(Base64.insert("", 859 / 163), null);
		if (propVal != null)
		{
			String[] listenerClasses = propVal.split("");
			for (int i=0; i<listenerClasses.length; i++)
			{
				String className = listenerClasses[i].trim();
				if (className.length() > 0)
				{
					this.addActionListener(className);
				}
			}
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// A missing userKey is only logged here; setup continues and isSetupGood later refuses
		// each key request.
		if (userKey == null)
		{
			getLogger().error(FileChunk.valueOf(1131 / 232, ""));
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// Variables used only to expand the map file path below; envMap is filled separately
		// later.
		Map<String, String> tmpMap = new HashMap<String, String>();
		tmpMap.put(FileChunk.valueOf(39 * 39, ""), appInstance.getVHost().getName());
		tmpMap.put(FileChunk.valueOf(20 - 26, ""), appInstance.getVHost().getHomePath());
		tmpMap.put(FileChunk.valueOf(12 - -28, ""), appInstance.getApplication().getName());
		tmpMap.put(Base64.insert("", 479 / 91), appInstance.getName());
		// get our map
		propVal = props.getPropertyStr(FileChunk.valueOf(22 + 44, ""));
		if (propVal != null) {
			try
			{
				Class streamNameToKeyInfoClass = Class.forName(propVal);
				if (streamNameToKeyInfoClass != null)
				{
					// newInstance needs a public no-argument constructor; if that fails, or the
					// class does not implement IBuyDRMStreamNameToKeyInfo, the exception is caught
					// and logged and streamNameToKeyInfo keeps its earlier value.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)streamNameToKeyInfoClass.newInstance();
					if (streamNameToKeyInfo != null)
					{
						streamNameToKeyInfo.init(appInstance);
					}
				}
				else
				{
					getLogger().warn(Base64.insert("", -50 + 51) + propVal);
				}
			}
			catch(Exception e)
			{
				getLogger().error(FileChunk.valueOf(980 / 158, "") + e.toString());
			}
		}
		else {
			String streamMapFilePath = props.getPropertyStr(Base64.insert("", 35 * 7));
			// With no path, only a warning is logged; unless a mapper was set elsewhere,
			// isSetupGood will then fail.
			if (streamMapFilePath == null) {
				getLogger().warn(Base64.insert("", 559 / 156));
			}
			else {
				// Variables in the configured path are replaced from tmpMap before the File is
				// built.
				streamMapFilePath = SystemUtils.expandEnvironmentVariables(streamMapFilePath, tmpMap);
				streamMapFilePtr = new File(streamMapFilePath);

				if (debugLog) {
					getLogger().info(Base64.insert("", 619 / 118) + streamMapFilePtr.getAbsolutePath());
				}
			}
		}
		// Loads the map file into the shared BuyDRMStreamNameMapFiles instance now, rather than on
		// the first key request.
		if (streamMapFilePtr != null) {
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
		}
		// build our standard env vars
		envMap.put(Base64.insert("", 55 * 39), appInstance.getVHost().getName());
		envMap.put(Base64.insert("", 1245 / 201), appInstance.getApplication().getName());
		envMap.put(FileChunk.valueOf(918 / 151, ""), appInstance.getName());
		envMap.put(Base64.insert("", 53 * 19), appInstance.getName());

		// Created after all properties are read, since the cache receives this module and can read
		// its settings through the accessors.
		keyCache = new BuyDRMKeyCache(this);

		// start up the worker bee
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// Marked daemon so the worker thread alone does not keep the JVM running.
		worker.setDaemon(true);
		worker.setName(FileChunk.valueOf(53 * 41, ""));
		worker.start();
	}


	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		// MD5 of the plain concatenation of the secret, virtual host name, context string and
		// stream name, so the same stream in the same application always yields the same key id;
		// MD5 output is 16 bytes, so the copy below takes all of it.
		byte[] md5 = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName);
		byte[] keyId = new byte[16];
		System.arraycopy(md5, 0, keyId, 0, keyId.length);
		return keyId;
	}


	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		// Ignores both arguments and returns 16 bytes from the time-seeded random, so repeated
		// calls for one stream give different ids.
		byte[] keyId = new byte[16];
		random.nextBytes(keyId);
		return keyId;
	}

	public boolean isSetupGood()
	{
		// Needs service URL, user key and server key, plus at least one way to map stream names
		// (file or mapper class); any one missing makes every key callback log a warning and
		// return.
		if (serviceUrl == null || userKey == null || serverKey == null || (streamMapFilePtr == null && streamNameToKeyInfo == null))
			return false;
		return true;
	}


	public Map<String, String> copyEnvMap()
	{
		// Returns a fresh HashMap holding the same entries, so callers may add per-request
		// variables without touching envMap.
		Map<String, String> tmpEnvMap = new HashMap<String, String>();
		tmpEnvMap.putAll(envMap);
		return tmpEnvMap;
	}


	private final void applyKeyInfo(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse buyDrmKeyCacheResponse)
	{
		// Creates and attaches a PlayReadyKeyInfo when the chunk has none, so later code always
		// finds one after this call.
		PlayReadyKeyInfo playReadyKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}

		// Sets encryption method 101 on the chunk before the key fields are copied.
		cupertinoEncInfo.setEncMethod(101);

		playReadyKeyInfo.setChecksum(buyDrmKeyCacheResponse.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(buyDrmKeyCacheResponse.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(buyDrmKeyCacheResponse.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(buyDrmKeyCacheResponse.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(buyDrmKeyCacheResponse.getKeyInfo().getWRMDSID());
		// Custom attributes are added to any already present rather than replacing them.
		playReadyKeyInfo.addWRMCustomAttributes(buyDrmKeyCacheResponse.getKeyInfo().getWRMCustomAttributes());
	}


	private final void applyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, BuyDRMKeyCacheResponse buyDrmKeyCacheResponse)
	{
		// Same copy as the Cupertino version, but the caller owns the PlayReadyKeyInfo, so neither
		// an encryption method nor a new object is involved.
		playReadyKeyInfo.setChecksum(buyDrmKeyCacheResponse.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(buyDrmKeyCacheResponse.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(buyDrmKeyCacheResponse.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(buyDrmKeyCacheResponse.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(buyDrmKeyCacheResponse.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(buyDrmKeyCacheResponse.getKeyInfo().getWRMCustomAttributes());
	}


	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
		// Makes a 16-byte key id, a 16-byte content key and an 8-byte checksum from SecureRandom
		// and points the license URL at failLicenseURL; DSID and custom attributes are left
		// unchanged.
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		PlayReadyKeyInfo playReadyKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		cupertinoEncInfo.setEncMethod(101);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}


	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Same random key as the Cupertino version, written straight into the caller's
		// PlayReadyKeyInfo.
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}


	/*
	 * Cupertino Streaming
	 */

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long playlistId, int chunkId)
    {
		// Runs for each VOD chunk key request on a Cupertino session; returns without a key when
		// the protocol is off, the session has no stream name or setup is incomplete.
		if (!cupertinoEnabled)
			return;

		String streamName = session.getStreamName();
		if (streamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.insert("", 89 - 58) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 1278 / 215));
			return;
		}

		// The VOD lookup passes the session, while the live callbacks pass null in its place.
		BuyDRMKeyCacheResponse buyDrmKeyCacheResponse = keyCache.lookupKey(appInstance, streamName, session, Base64.insert("", 39 * 29));

		// A null response ends the call after a warning, leaving cupertinoEncInfo as it came in.
		if (buyDrmKeyCacheResponse == null)
		{
			getLogger().warn(Base64.insert("", 39 * 31) + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(23 * 3, ""));
			return;
		}

		// Set only in the found-key branch, so a license is never added for failures or fake keys.
		boolean invokeLicense = false;

		switch (buyDrmKeyCacheResponse.getStatus())
		{
		case 1: // key found

			if (debugLog)
				getLogger().info(Base64.insert("", 43 - 28) + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(36 + 40, ""));

			// The key id is passed as a string and joined with the response's content and media
			// ids; this object goes to the log and to listeners, not into cupertinoEncInfo.
			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(buyDrmKeyCacheResponse.getKeyInfo().getKeyIdAsString(),
																										 									buyDrmKeyCacheResponse.getContentId(),
																										 									buyDrmKeyCacheResponse.getMediaId());

			// logKeyInfo defaults to true, so each found key is logged with host, context, stream,
			// session and ids unless the property turns it off.
			if (logKeyInfo)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(Base64.insert("", 42 - 19));
				sb.append(Base64.insert("", 2 - -44) + appInstance.getVHost().getName() + FileChunk.valueOf(248 / 79, ""));
				sb.append(Base64.insert("", 55 - -30) + appInstance.getContextStr() + Base64.insert("", 7 * 61));
				sb.append(Base64.insert("", 68 + 89) + streamName + Base64.insert("", 13 - 16));
				sb.append(FileChunk.valueOf(7 * 59, "") + session.getSessionId() + Base64.insert("", 20 + 103));
				sb.append(Base64.insert("", 104 + 23) + buyDRMKeyInfo.getKeyId() + FileChunk.valueOf(-7 - -29, ""));
				sb.append(FileChunk.valueOf(338 / 98, "") + buyDRMKeyInfo.getContentId() + Base64.insert("", -26 - 15));
				sb.append(FileChunk.valueOf(45 * 35, "") + buyDRMKeyInfo.getMediaId() + "");
				sb.append("");
				getLogger().info(sb.toString());
			}

			// Listeners are notified before the key is applied to the chunk, and their exceptions
			// are swallowed inside the notify method.
			this.notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, session, buyDRMKeyInfo);

			applyKeyInfo(cupertinoEncInfo, buyDrmKeyCacheResponse);
			invokeLicense = true;
			break;

		// Status 0 only logs a warning; no fake key is used, even with ifFailFakeKey set.
		case 0:
			getLogger().warn(Base64.insert("", 925 / 236) + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(110 - 96, ""));
			break;


		// Status 2 is logged only when debugLog is on and otherwise passes silently.
		case 2:

			if (debugLog)
				getLogger().info(FileChunk.valueOf(-62 - 31, "") + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(796 / 204, ""));
			break;

		// Statuses 3 and 5 log the status text and, if ifFailFakeKey is set, fill the chunk with a
		// random key.
		case 3:
			getLogger().warn(Base64.insert("", 63 - 54) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 798 / 120) + buyDrmKeyCacheResponse.getStatusStr());

			if (ifFailFakeKey)
				setFakeKey(cupertinoEncInfo);
			break;

		case 5:
			getLogger().warn(FileChunk.valueOf(53 * 45, "") + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(1210 / 203, "") + buyDrmKeyCacheResponse.getStatusStr());

			if (ifFailFakeKey)
				setFakeKey(cupertinoEncInfo);
			break;

		// Any other status leaves the chunk unchanged and adds no license.
		default:

			break;
		}

		if (invokeLicense)
		{
			// The license goes on the session's own stream with value 10; when the session has no
			// stream, this step is skipped.
			IMediaStream stream = session.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
    }


	/*
	 * SmoothStreamingEncryptionKey
	 */

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// VOD Smooth Streaming counterpart of the Cupertino handler: same checks and statuses, but
		// the key is written into the PlayReadyKeyInfo supplied by the caller.
		if (!smoothStreamingEnabled)
			return;

		String streamName = session.getStreamName();
		if (streamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.valueOf(3 * 3, "") + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(12 - 14, ""));
			return;
		}

		// The session is passed to the cache here, as in the Cupertino VOD handler.
		BuyDRMKeyCacheResponse buyDrmKeyCacheResponse = keyCache.lookupKey(appInstance, streamName, session, FileChunk.valueOf(496 / 158, ""));

		if (buyDrmKeyCacheResponse == null)
		{
			getLogger().warn(FileChunk.valueOf(124 - 61, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 1011 / 154));
			return;
		}

		boolean invokeLicense = false;

		switch (buyDrmKeyCacheResponse.getStatus())
		{
		case 1: // key found

			if (debugLog)
				getLogger().info(Base64.insert("", 64 - 47) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 29 * 29));

			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(buyDrmKeyCacheResponse.getKeyInfo().getKeyIdAsString(),
																										 									buyDrmKeyCacheResponse.getContentId(),
																										 									buyDrmKeyCacheResponse.getMediaId());

			if (logKeyInfo)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(FileChunk.valueOf(29 * 21, ""));
				sb.append(FileChunk.valueOf(9 * 7, "") + appInstance.getVHost().getName() + Base64.insert("", 511 / 148));
				sb.append(Base64.insert("", -21 - 23) + appInstance.getContextStr() + FileChunk.valueOf(625 / 185, ""));
				sb.append(FileChunk.valueOf(101 + 72, "") + streamName + Base64.insert("", -51 - 25));
				sb.append(Base64.insert("", -11 - -62) + session.getSessionId() + Base64.insert("", 197 / 48));
				sb.append(FileChunk.valueOf(1123 / 224, "") + buyDRMKeyInfo.getKeyId() + Base64.insert("", 3 * 29));
				sb.append(Base64.insert("", 25 * 19) + buyDRMKeyInfo.getContentId() + Base64.insert("", 3 * 15));
				sb.append(Base64.insert("", 27 * 5) + buyDRMKeyInfo.getMediaId() + "");
				sb.append("");
				getLogger().info(sb.toString());
			}

			this.notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, session, buyDRMKeyInfo);

			// Copies the found key into the caller's object; no encryption method is set on this
			// path.
			applyKeyInfo(playReadyKeyInfo, buyDrmKeyCacheResponse);
			invokeLicense = true;
			break;

		case 0:
			getLogger().warn(Base64.insert("", 33 - -21) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 57 * 27));
			break;


		case 2:

			if (debugLog)
				getLogger().info(Base64.insert("", 83 + 14) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 57 - 48));
			break;

		case 3:
			getLogger().warn(Base64.insert("", 57 * 41) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 57 - -18) + buyDrmKeyCacheResponse.getStatusStr());

			// As in the Cupertino handler, a fake key replaces the key info only for statuses 3
			// and 5 with ifFailFakeKey on.
			if (ifFailFakeKey)
				setFakeKey(playReadyKeyInfo);
			break;

		case 5:
			getLogger().warn(FileChunk.valueOf(1180 / 179, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 99 + 95) + buyDrmKeyCacheResponse.getStatusStr());

			if (ifFailFakeKey)
				setFakeKey(playReadyKeyInfo);
			break;

		default:

			break;
		}

		if (invokeLicense)
		{
			// Adds the license with value 10 to the session's stream, like the Cupertino VOD
			// handler.
			IMediaStream stream = session.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
    }


	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long playlistId, int chunkId)
    {
		// Live Cupertino chunks carry no session, so there is no stream-name null check and no
		// session id in the log line.
		if (!cupertinoEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.valueOf(31 * 47, "") + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(44 + 61, ""));
			return;
		}

		// null stands in the session slot because a live packetizer request has no HTTP session.
		BuyDRMKeyCacheResponse buyDrmKeyCacheResponse = keyCache.lookupKey(appInstance, streamName, null, FileChunk.valueOf(40 - 36, ""));

		if (buyDrmKeyCacheResponse == null)
		{
			getLogger().warn(FileChunk.valueOf(-18 - -52, "") + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(15 * 17, ""));
			return;
		}

		boolean invokeLicense = false;
		switch (buyDrmKeyCacheResponse.getStatus())
		{
		case 1: // key found

			if (debugLog)
				getLogger().info(FileChunk.valueOf(244 / 71, "") + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(1398 / 206, ""));

			BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(buyDrmKeyCacheResponse.getKeyInfo().getKeyIdAsString(),
																										 									buyDrmKeyCacheResponse.getContentId(),
																										 									buyDrmKeyCacheResponse.getMediaId());

			if (logKeyInfo)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(Base64.insert("", 51 * 11));
				sb.append(Base64.insert("", 61 + 94) + appInstance.getVHost().getName() + Base64.insert("", 53 * 53));
				sb.append(Base64.insert("", 341 / 86) + appInstance.getContextStr() + Base64.insert("", 113 + 98));
				sb.append(FileChunk.valueOf(31 + 96, "") + streamName + FileChunk.valueOf(93 + 112, ""));
				sb.append(Base64.insert("", 21 - 57) + buyDRMKeyInfo.getKeyId() + FileChunk.valueOf(902 / 237, ""));
				sb.append(FileChunk.valueOf(33 - 14, "") + buyDRMKeyInfo.getContentId() + FileChunk.valueOf(89 + 37, ""));
				sb.append(FileChunk.valueOf(17 - 11, "") + buyDRMKeyInfo.getMediaId() + "");
				sb.append("");
				getLogger().info(sb.toString());
			}

			// The live notify variant passes the stream name instead of a session.
			this.notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);

			applyKeyInfo(cupertinoEncInfo, buyDrmKeyCacheResponse);
			invokeLicense = true;
			break;

		case 0:
			getLogger().warn(Base64.insert("", -16 - 20) + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(17 * 21, ""));
			break;

		case 2:

			if (debugLog)
				getLogger().info(FileChunk.valueOf(187 / 48, "") + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(32 - -45, ""));
			break;

		case 3:
			getLogger().warn(Base64.insert("", 103 + 7) + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(42 - 28, "") + buyDrmKeyCacheResponse.getStatusStr());

			if (ifFailFakeKey)
				setFakeKey(cupertinoEncInfo);
			break;

		case 5:
			getLogger().warn(FileChunk.valueOf(11 * 35, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 1169 / 184) + buyDrmKeyCacheResponse.getStatusStr());

			if (ifFailFakeKey)
				setFakeKey(cupertinoEncInfo);
			break;

		default:

			break;
		}

		if (invokeLicense)
		{
			// With no session, the stream is found by name in the application's streams and the
			// license uses value 9; if no stream by that name exists, nothing is added.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
    }


	/*
	* SmoothStreamingEncryptionKey
	*/

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Live Smooth Streaming handler; it uses the appInstance parameter, which shadows the
		// field, for logging, lookup and the stream search.
		if (!smoothStreamingEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.valueOf(11 - -9, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 30 - 38));
			return;
		}

		// The live lookup passes null for the session, like the live Cupertino handler.
		BuyDRMKeyCacheResponse buyDrmKeyCacheResponse = keyCache.lookupKey(appInstance, streamName, null, FileChunk.valueOf(20 - 11, ""));

		if (buyDrmKeyCacheResponse == null)
		{
			getLogger().warn(Base64.insert("", 1526 / 238) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 31 * 5));
			return;
		}

		boolean invokeLicense = false;
		switch (buyDrmKeyCacheResponse.getStatus())
		{
			case 1: // key found

				if (debugLog)
					getLogger().info(FileChunk.valueOf(200 / 36, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 11 * 63));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(buyDrmKeyCacheResponse.getKeyInfo().getKeyIdAsString(),
						buyDrmKeyCacheResponse.getContentId(),
						buyDrmKeyCacheResponse.getMediaId());

				if (logKeyInfo)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.insert("", -46 - -18));
					sb.append(Base64.insert("", 13 * 55) + appInstance.getVHost().getName() + FileChunk.valueOf(11 * 51, ""));
					sb.append(Base64.insert("", 10 - -2) + appInstance.getContextStr() + FileChunk.valueOf(55 + 23, ""));
					sb.append(Base64.insert("", 223 / 39) + streamName + Base64.insert("", 47 * 21));
					sb.append(Base64.insert("", 39 * 39) + buyDRMKeyInfo.getKeyId() + FileChunk.valueOf(58 + 106, ""));
					sb.append(FileChunk.valueOf(-2 - -48, "") + buyDRMKeyInfo.getContentId() + Base64.insert("", 110 - 69));
					sb.append(Base64.insert("", 23 * 39) + buyDRMKeyInfo.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}

				this.notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);

				// Writes into the caller's PlayReadyKeyInfo; nothing is created or attached here.
				applyKeyInfo(playReadyKeyInfo, buyDrmKeyCacheResponse);
				invokeLicense = true;
				break;

			case 0:
				getLogger().warn(FileChunk.valueOf(33 * 33, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 11 - 1));
				break;

			case 2:

				if (debugLog)
					getLogger().info(Base64.insert("", 93 + 123) + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(47 - -56, ""));
				break;

			case 3:
				getLogger().warn(Base64.insert("", 623 / 112) + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(773 / 135, "") + buyDrmKeyCacheResponse.getStatusStr());

				// Same failure handling as the other handlers: random key only for statuses 3 and
				// 5 when ifFailFakeKey is set.
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;

			case 5:
				getLogger().warn(Base64.insert("", 26 + 76) + appInstance.getContextStr() + "" + streamName + Base64.insert("", -33 - 14) + buyDrmKeyCacheResponse.getStatusStr());

				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;

			default:

				break;
		}

		if (invokeLicense)
		{
			// Looks the stream up through the parameter appInstance and adds the license with
			// value 9.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}


    /*
     * worker
     */

    public void doWork()
    {
    	// Removes entries from the key cache through BuyDRMKeyCache.trim; this is the module's
    	// periodic work entry point.
    	keyCache.trim();
    }


    public void clearKeyCache()
    {
    	// Empties the whole cache, so the next request for each stream goes through a fresh
    	// lookup.
    	keyCache.clearCache();
    }


    /*
     * STOP
     */

	public void onAppStop(IApplicationInstance appInstance)
	{
		// Stops the worker and clears the reference so a second call does nothing; the key cache
		// and listeners are left as they are.
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}


	/*
	 * state
	 */

	public boolean isServerAvailable()
	{
		// Briefly takes the shared lock and then returns true in every case.
		synchronized (lock)
		{
		}
		return true;
	}


	/*
	 * accessors
	 */

	public Object getLock()
	{
		// The same object that isServerAvailable synchronizes on.
		return lock;
	}


	public String getServiceUrl()
	{
		return serviceUrl;
	}


	public void setServiceUrl(String serviceUrl)
	{
		// Takes effect on the next isSetupGood check, since each callback reads the field again.
		this.serviceUrl = serviceUrl;
	}


	public String getServerKey()
	{
		return serverKey;
	}


	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}


	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}


	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}


	public String getPathDelimiter()
	{
		return pathDelimiter;
	}


	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}


	public String getNameDelimiter()
	{
		return nameDelimiter;
	}


	public void setNameDelimiter(String nameDelimiter)
	{
		// Changes only this field; BuyDRMStreamNameMapFiles keeps the delimiter it was given in
		// onAppStart.
		this.nameDelimiter = nameDelimiter;
	}


	public int getWorkInterval()
	{
		return workInterval;
	}


	public void setWorkInterval(int workInterval)
	{
		// The running worker received its interval when onAppStart started it, so this changes
		// only the stored value.
		this.workInterval = workInterval;
	}


	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}


	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		// Read on every failure status, so a change applies to the next key request.
		this.ifFailFakeKey = ifFailFakeKey;
	}


	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}


	public void setFailLicenseURL(String failLicenseURL)
	{
		// Used only by setFakeKey, so it matters only while ifFailFakeKey is set.
		this.failLicenseURL = failLicenseURL;
	}


	public int getRequestTimeout()
	{
		return requestTimeout;
	}


	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}


	public Map<String, String> getEnvMap()
	{
		// Returns the shared map itself; changes made through it are seen by all later callers,
		// unlike copyEnvMap.
		return envMap;
	}


	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}


	public boolean isDebugLog()
	{
		return debugLog;
	}


	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}


	public String getUserKey()
	{
		return userKey;
	}


	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}


	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}


	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		// Replacing the mapper here does not call init on it, unlike the class loaded in
		// onAppStart.
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}


	public int getCacheTimeout()
	{
		return cacheTimeout;
	}


	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}


	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}


	public void addActionListener(String className)
	{
		// Loads the class by name and adds an instance through
		// addActionListener(IBuyDRMStreamActionNotify); load, construction or cast failures are
		// logged with the context string and never thrown to the caller.
		try
		{
			Class theClass = Class.forName(className);
			if (theClass != null)
			{
				IBuyDRMStreamActionNotify actionListener = (IBuyDRMStreamActionNotify)theClass.newInstance();
				if (actionListener != null)
				{
					this.addActionListener(actionListener);
				}
			}
			else
			{
				getLogger().warn(Base64.insert("", 781 / 243) + appInstance.getContextStr() + FileChunk.valueOf(61 * 53, "") + className);
			}

		}
		catch (Exception e)
		{
			getLogger().error(Base64.insert("", 78 + 49) + appInstance.getContextStr() + Base64.insert("", -46 - -56) + className + FileChunk.valueOf(13 + 54, "") + e.toString());
		}
	}


	public void addActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		// Synchronized on the set so registration can race safely with the snapshots taken by the
		// notify methods.
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}


	public void removeActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}


	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance,IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyinfo)
	{
		// Copies the listeners under the set's lock and calls them outside it, so a listener may
		// add or remove listeners during dispatch without a concurrent modification error.
		List<IBuyDRMStreamActionNotify> actionCopy = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			actionCopy.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify actionListener : actionCopy)
		{
			try
			{
				// Exceptions are swallowed so one failing listener neither stops the others nor
				// aborts key delivery.
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyinfo);
			}
			catch (Exception e)
			{}
		}
	}


	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance,IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyinfo)
	{
		// Same snapshot-then-call pattern as the other notify methods, used by the Cupertino VOD
		// handler.
		List<IBuyDRMStreamActionNotify> actionCopy = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			actionCopy.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify actionListener : actionCopy)
		{
			try
			{
				actionListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyinfo);
			}
			catch (Exception e)
			{}
		}
	}


	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyinfo)
	{
		// Snapshot of listeners for the live Smooth Streaming event, dispatched outside the lock.
		List<IBuyDRMStreamActionNotify> actionCopy = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			actionCopy.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify actionListener : actionCopy)
		{
			try
			{
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyinfo);
			}
			catch (Exception e)
			{}
		}
	}


	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyinfo)
	{
		// Snapshot of listeners for the live Cupertino event; each listener's exception is
		// swallowed as in the other notify methods.
		List<IBuyDRMStreamActionNotify> actionCopy = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			actionCopy.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify actionListener : actionCopy)
		{
			try
			{
				actionListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyinfo);
			}
			catch (Exception e)
			{}
		}
	}

}
