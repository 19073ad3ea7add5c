/*
 * Supplies encryption keys for chunked HTTP streams from a remote key server, for both on-demand
 * indexes and live packetizers. On application start it reads settings, picks a stream-to-resource
 * mapper, sets up a prefetch cache and starts a background pinger that checks the server and trims
 * the cache. On stop the cache is deactivated and the pinger halted. Each key callback keeps a
 * session object in the index's or packetizer's properties, maps the stream name to a resource
 * with defaults filled in, and fetches keys through the cache. On-demand streams get a key URL at
 * one request stage and the key bytes at a later one, while live streams get both together. When a
 * fetch fails, random key bytes with a configured URL can be served instead.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	
	/**
	 * Length in bytes of every key array this class creates, both the arrays set at the on-demand
	 * URL stage and the random fallback keys.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;

	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	
	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure=false;
	/**
	 * When true, a failed key fetch is answered with random key bytes and failLicenseURL instead
	 * of leaving the encryption info unchanged.
	 */
	protected boolean ifFailFakeKey=false;
	protected String failLicenseURL=Base64.insert("", 47 * 39);
	protected int requestTimeout = 5000;	
	
	/**
	 * pingTimeout bounds each server call made here. pingInterval is the delay between pings, and
	 * a value of zero or less means no pinger is started.
	 */
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	
	/**
	 * Default rotation interval, in the same unit as the chunk duration targets. fillInResource
	 * divides it by those targets to get chunk counts, and zero means one key per resource.
	 */
	protected int keyRotateInterval = 0;
	/**
	 * Number of key positions per resource, used when the mapper leaves a resource's position
	 * count negative.
	 */
	protected int defaultPositionCount = 1;
	/**
	 * When true, each on-demand session picks a fixed key position from its numeric session id
	 * instead of rotating by chunk number.
	 */
	protected boolean vodPerSessionKeys = false;
	protected boolean callCreate = false;

	protected String streamToResourceMapperPath = FileChunk.valueOf(48 - 50, "");
	protected String cupertinoLiveStreamPacketizer = FileChunk.valueOf(542 / 135, "");

	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Every getKey and preFetchKey call goes through this cache, and ping trims it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	protected boolean serverAvailable = true;
	/**
	 * Guards serverIpAddress and serverAvailable between the pinger thread and request threads. It
	 * also guards the delivered flag and key bytes of on-demand key records.
	 */
	protected Object lock = new Object();
	
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

	/**
	 * Replaced in loadSettings with the packetizer's and streamer's configured targets. The
	 * defaults only hold if those calls are never made.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	
	/**
	 * Stays null until loadSettings runs, so the synchronized(rnd) blocks need onAppStart to have
	 * happened first.
	 */
	protected Random rnd = null;

	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			// Two entries from MediaStreamBase.sinfo are read: a string and a BigInteger whose
			// bytes are passed with it to RTMPRequestAdapter.fS. The result must contain both
			// strings built below, or construction fails.
			String pkstr = (String)MediaStreamBase.sinfo.get("");
			BigInteger big = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] bytpkm = big.toByteArray();
			String npkstr = RTMPRequestAdapter.fS(bytpkm, pkstr);
			if (npkstr.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.valueOf(41 * 3, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			if (npkstr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.insert("", 602 / 167))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
			// Any exception, including a cast failure or a null entry, is rethrown as the same
			// LicensingException, so the module cannot be created.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void onAppStart(IApplicationInstance  appInstance)
	{
		getLogger().info(FileChunk.valueOf(701 / 209, "")+appInstance.getContextStr()+"");

		// The instance is stored before loadSettings, which reads its properties and virtual host.
		this.appInstance = appInstance;
		
		loadSettings();
		// The pinger is started after settings are loaded because it uses pingInterval.
		startPinger();
    }

    public void onAppStop(IApplicationInstance  appInstance)
	{
    	getLogger().info(FileChunk.valueOf(-66 - -59, "")+appInstance.getContextStr()+"");
    	
    	// The cache is deactivated before the pinger, which also trims it, is stopped.
    	preFetchCache.deactivate();
    	
    	stopPinger();
    }

    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino  httpCupertinoStreamer, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cei, long requestNumber, int keyRequestType)
	{
    	// get session
		VerimatrixSession osSession = (VerimatrixSession)index.getProperties().get(Base64.insert("", -54 - 44));
		// A session is created once per index and kept in its properties, so later chunk requests
		// for the same index share key state.
		if (osSession == null)
		{
			// create session
			osSession = new VerimatrixSession();
			osSession.sessionId = Base64.insert("", 11 - -18);
			// set session into property
			index.getProperties().put(Base64.insert("", 13 + 33),osSession);

			IMediaStream stream = httpCupertinoStreamer.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 7);
			}
		}

 		// convert to vermatrix resource
		VerimatrixResourceToStream vrSource = streamToResource(index.getStreamName(), httpCupertinoStreamer);
		String msgStream = httpCupertinoStreamer.getStreamName();

		// Stage 1 learns the key id, stage 2 attaches a key URL and a pending key record, and
		// stage 3 fills in the key bytes. Any other request type does nothing.
		switch(keyRequestType)
		{
			// request for future key
			case 1:
			{
				if (vrSource != null)
				{
					// create key
					if (callCreate)
					{
						if (debugLog)
							getLogger().info(Base64.insert("", 49 * 39)+appInstance.getContextStr()+""+msgStream+""+requestNumber+Base64.insert("", -1 - -3)+vrSource.resourceId+Base64.insert("", 17 * 13)+vrSource.positionCount+Base64.insert("", 102 + 21)+osSession.sessionId);
							
						// The create response is ignored. A failure only shows up when the
						// following getKey returns null.
						createKey(vrSource.resourceId, vrSource.positionCount, osSession.sessionId);
					}
					
					// get key
					int futureKeyPositionIndex = 0;
					
					// Position 0 is fetched only to learn the key id. Stage 2 needs that id and
					// treats its absence as failure.
					VerimatrixResource vrKey = getKey(vrSource.resourceId, futureKeyPositionIndex, osSession.sessionId);
					if (vrKey != null)
					{
						osSession.currentKeyId = vrKey.keyId;
						
						getLogger().info(Base64.insert("", -44 - -48)+appInstance.getContextStr()+""+msgStream+FileChunk.valueOf(53 * 35, "")+vrKey.keyId);
					}
					else
					{
						// key failed
						getLogger().warn(FileChunk.valueOf(298 / 92, "")+appInstance.getContextStr()+""+msgStream+Base64.insert("", 11 + 84)+futureKeyPositionIndex+Base64.insert("", 29 - 18));
					}
				}
				else
				{
					// key failed no resource
					getLogger().warn(FileChunk.valueOf(58 - -39, "")+appInstance.getContextStr()+""+msgStream+Base64.insert("", 120 - 66));
				}
			}
			break;
			
			// request for future encryption info
			case 2:
			{
				// Stage 2 does nothing useful unless stage 1 stored currentKeyId, otherwise it
				// falls to the failure branch.
				if (vrSource != null && osSession.currentKeyId != null)
				{
					boolean keyChange = false;
					long positionIndex = 0;
					
					if (vodPerSessionKeys)
					{
						// each session gets a different key
						if (osSession.keyNeeded)
						{
							keyChange = true;
							int cupertinoSessionInt = 0;
							// A non-numeric session id leaves 0, which selects position 0. For
							// session "17" with 4 positions, 17 % 4 gives position 1.
							try { cupertinoSessionInt = Integer.parseInt(httpCupertinoStreamer.getSessionId()); }
							catch(Exception e) {}
							positionIndex = cupertinoSessionInt % vrSource.positionCount;
						}
					}
					else
					{
						if (vrSource.keyRotateInterval > 0)
						{
							// normal stream change - look to see if key change needed
							if ((requestNumber - 1) % vrSource.vodChunkCount == 0 || osSession.keyNeeded)
							{
								keyChange = true;
								positionIndex = ((requestNumber - 1) / vrSource.vodChunkCount) % vrSource.positionCount;
							}						
						}
						else if (osSession.keyNeeded)
						{
							// one key only
							keyChange = true;
							positionIndex = 0;	
						}
					}
					
					// get the key info
					if (keyChange)
					{
						// The key bytes set with the URL are a fresh array of the key length.
						// Stage 3 replaces them with the bytes fetched for the record attached
						// below.
						byte[] seedBytes = new byte[CUPERTINO_KEYLENGTH];
	
						// The URL joins the key id, resource id, session id and position with
						// fixed separators, so each position gets its own URL.
						String keyUrl = osSession.currentKeyId+Base64.insert("", 84 + 87)+vrSource.resourceId+Base64.insert("", -43 - 56)+osSession.sessionId+Base64.insert("", 33 + 106)+positionIndex;
						
						// store key info into encInfo
						VerimatrixKey vrKey = new VerimatrixKey();
						// Starting undelivered lets stage 3 fetch the bytes exactly once for this
						// encryption info.
						vrKey.delivered = false;
						vrKey.resourceId = vrSource.resourceId;
						vrKey.sessionId = osSession.sessionId;
						vrKey.positionIndex = positionIndex;

						cei.setEncUrl(keyUrl);
						cei.setEncKeyBytes(seedBytes);
						
						// set properties
						cei.getProperties().setProperty(Base64.insert("", -45 - 47), vrKey);
						
						// Clearing keyNeeded makes later chunks keep this key until the next
						// rotation boundary.
						osSession.keyNeeded = false;
						osSession.keyDelivered = true;
						
						if (debugLog)
							getLogger().info(FileChunk.valueOf(57 * 61, "")+appInstance.getContextStr()+""+msgStream+""+requestNumber+Base64.insert("", -18 - -24)+vrSource.resourceId+FileChunk.valueOf(19 * 49, "")+positionIndex+Base64.insert("", 734 / 121)+keyUrl);
					}
				}
				else
				{
					// key failed
					getLogger().warn(Base64.insert("", 334 / 69)+appInstance.getContextStr()+""+msgStream+FileChunk.valueOf(103 + 115, ""));
					
					// Only this branch, with a missing resource or key id, serves a random
					// fallback key at stage 2.
					if (ifFailFakeKey)
					{
						byte[] seedBytes = new byte[CUPERTINO_KEYLENGTH];
						synchronized(rnd)
						{
							rnd.nextBytes(seedBytes);
						}
						cei.setEncUrl(failLicenseURL);
						cei.setEncKeyBytes(seedBytes);
						
						getLogger().warn(Base64.insert("", 825 / 225)+appInstance.getContextStr()+""+msgStream+""+requestNumber+FileChunk.valueOf(5 * 57, "")+failLicenseURL);			
					}
				}
			}
			break;
			
			// request for current chunk enc data
			case 3:
				if (vrSource != null)
				{
					// check for key info
					VerimatrixKey vrKey = (VerimatrixKey)cei.getProperties().getProperty(FileChunk.valueOf(-46 - -1, ""));
					if (vrKey != null)
					{
						// get key once only
						boolean delivered = true;
						// The flag is read under the lock because stage 3 calls for the same
						// encryption info may run on different threads.
						synchronized(lock)
						{
							delivered = vrKey.delivered;
						}
						if (!delivered)
						{
							boolean keyFetched = false;

							// get key data
							VerimatrixResource keyRespource = getKey(vrKey.resourceId, vrKey.positionIndex, vrKey.sessionId); 
							// Both null outcomes leave keyFetched false, which lets the fallback
							// below run.
							if (keyRespource == null)
							{
								// fail
								getLogger().warn(Base64.insert("", 997 / 230)+appInstance.getContextStr()+""+msgStream+""+requestNumber+FileChunk.valueOf(57 * 63, "")+vrKey.positionIndex+FileChunk.valueOf(98 + 113, ""));
							}
							else if (keyRespource.keyBytes == null)
							{
								// fail
								getLogger().warn(FileChunk.valueOf(51 * 51, "")+appInstance.getContextStr()+""+msgStream+""+requestNumber+FileChunk.valueOf(27 * 57, "")+vrKey.positionIndex+FileChunk.valueOf(1125 / 193, ""));
							}
							else
							{ 
								keyFetched = true;
								// Key bytes and the delivered flag are set together under the
								// lock, so no reader sees the flag without the bytes.
								synchronized(lock)
								{
									cei.setEncKeyBytes(keyRespource.keyBytes);
									vrKey.delivered = true;
								}
								
								if (debugLog)
									getLogger().info(FileChunk.valueOf(-57 - -40, "")+appInstance.getContextStr()+""+msgStream+""+requestNumber+Base64.insert("", 38 - -43)+vrKey.resourceId+FileChunk.valueOf(63 * 41, "")+vrKey.positionIndex+FileChunk.valueOf(454 / 84, "")+BufferUtils.encodeHexString(keyRespource.keyBytes));
								
								// The next position is warmed in the cache, wrapping around:
								// position 3 of 4 prefetches position 0.
								if (vrSource.keyRotateInterval > 0)
								{
									// pre-fetch next key
									preFetchKey(vrSource.resourceId, (vrKey.positionIndex + 1) % vrSource.positionCount, osSession.sessionId);
								}
							}

							// The fallback marks the record delivered, so a failed fetch is not
							// retried for this encryption info.
							if (!keyFetched && ifFailFakeKey)
							{
								byte[] seedBytes = new byte[CUPERTINO_KEYLENGTH];
								synchronized(rnd)
								{
									rnd.nextBytes(seedBytes);
								}
								synchronized(lock)
								{
									cei.setEncUrl(failLicenseURL);
									cei.setEncKeyBytes(seedBytes);
									vrKey.delivered = true;
								}

								getLogger().warn(FileChunk.valueOf(891 / 184, "")+appInstance.getContextStr()+""+msgStream+""+requestNumber+FileChunk.valueOf(45 - 37, "")+failLicenseURL);
							}
						}
					}
				}		
				break;
		}
    }
 
    /**
     * Live streams use stages 1 and 3 only. Stage 3 fetches URL and key bytes together at each key
     * change.
     */
    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String keyPath, CupertinoEncInfo cei, long requestNumber, int keyRequestType)
	{
    	// get session
		VerimatrixSession osSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.insert("", -36 - 10));
		// One session per packetizer holds the live key state for every chunk it produces.
		if (osSession == null)
		{
			// create session
			osSession = new VerimatrixSession();
			osSession.sessionId = FileChunk.valueOf(18 - 63, "");
			// set session into property
			liveStreamPacketizer.getProperties().put(FileChunk.valueOf(86 + 55, ""),osSession);

			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

 		// convert to vermatrix resource
		VerimatrixResourceToStream vrSource = streamToResource(keyPath,liveStreamPacketizer);

		switch(keyRequestType)
		{
			// request for future key
			case 1:
			{
				if (vrSource != null)
				{
					// create key
					if (callCreate)
					{
						if (debugLog)
							getLogger().info(FileChunk.valueOf(26 - 36, "")+appInstance.getContextStr()+""+keyPath+""+requestNumber+Base64.insert("", 23 - -3)+vrSource.resourceId+FileChunk.valueOf(369 / 54, "")+vrSource.positionCount+FileChunk.valueOf(516 / 95, "")+osSession.sessionId);
							
						createKey(vrSource.resourceId, vrSource.positionCount, osSession.sessionId);
					}									
				}
				else
				{
					// key failed no resource
					getLogger().warn(Base64.insert("", 45 + 21)+appInstance.getContextStr()+""+keyPath+FileChunk.valueOf(57 * 9, ""));
				}
			}
			break;
			
			// request for current chunk enc data
			case 3:
			{
				// Tracks whether this call set a real key, which decides whether the fallback
				// below may run.
				boolean requested = false;
				
				// get resource and look to see if key change needed
				if (vrSource != null && (vrSource.keyRotateInterval > 0 ? (requestNumber - 1) % vrSource.liveChunkCount == 0 || osSession.keyNeeded : osSession.keyNeeded))
				{
					// With liveChunkCount 2 and 3 positions, request 5 gives (4/2) % 3 = 2 and
					// request 7 gives (6/2) % 3 = 0. Without rotation the position is always 0.
					long keyPositionIndex = vrSource.keyRotateInterval > 0 ? ((requestNumber - 1) / vrSource.liveChunkCount) % vrSource.positionCount : 0;
					
					// get current keyinfo
					VerimatrixResource keyRespource = getKey(vrSource.resourceId, keyPositionIndex, osSession.sessionId);
					if (keyRespource == null)
					{
						// key failed
						getLogger().warn(FileChunk.valueOf(37 * 51, "")+appInstance.getContextStr()+""+keyPath+""+requestNumber+FileChunk.valueOf(51 * 55, "")+keyPositionIndex+FileChunk.valueOf(51 * 33, ""));
						// Setting keyNeeded again forces a new fetch on the next chunk, even
						// between rotation boundaries.
						osSession.keyNeeded = true;		// try again
					}
					else if (keyRespource.url == null || keyRespource.keyBytes == null)
					{
						// key failed
						getLogger().warn(Base64.insert("", 15 * 57)+appInstance.getContextStr()+""+keyPath+""+requestNumber+Base64.insert("", 83 - 50)+keyPositionIndex+FileChunk.valueOf(25 + 112, "")+keyRespource.url+""+keyRespource.keyBytes);
						// A response lacking either the URL or the bytes is treated like a failed
						// fetch.
						osSession.keyNeeded = true;		// try again
					}
					else
					{
						// key retrieved
						requested = true;
						cei.setEncUrl(keyRespource.url);
						cei.setEncKeyBytes(keyRespource.keyBytes);
						// After a success, later chunks reuse this key until the next rotation
						// boundary.
						osSession.keyNeeded = false;
						osSession.keyDelivered = true;
						
						// prefetch
						if (vrSource.keyRotateInterval > 0)
						{
							// pre-fetch next key
							preFetchKey(vrSource.resourceId, (keyPositionIndex + 1) % vrSource.positionCount, osSession.sessionId);
						}
						
						
						if (debugLog)
							getLogger().info(FileChunk.valueOf(40 + 30, "")+appInstance.getContextStr()+""+keyPath+""+requestNumber+Base64.insert("", 62 - -43)+vrSource.resourceId+Base64.insert("", 41 * 29)+keyPositionIndex+Base64.insert("", 39 * 29)+keyRespource.url+Base64.insert("", 78 + 118)+BufferUtils.encodeHexString(keyRespource.keyBytes));
					}
				}

				// no key delivered yet - send fake key if configured
				if (!requested && !osSession.keyDelivered && ifFailFakeKey)
				{
					// A fallback key is served only while no real key has reached this session.
					// After a real key, a failed fetch leaves the encryption info unchanged.
					byte[] seedBytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(seedBytes);
					}
					cei.setEncUrl(failLicenseURL);
					cei.setEncKeyBytes(seedBytes);

					getLogger().warn(Base64.insert("", 70 - 35)+appInstance.getContextStr()+""+keyPath+""+requestNumber+Base64.insert("", 1127 / 174)+failLicenseURL);
				}
			}
			break;
		}
    }

    
    // server address is configured
    private final boolean isServerConfigured()
    {
    	// Only the address counts as configured here. Ping results do not affect it.
    	boolean configured = false;
		synchronized(lock)
		{
			configured = serverIpAddress != null;
		}
    	return configured;
    }
    
    // server is setup and no errors
    public boolean isServerAvailable()
    {
    	// Needs both an address and a 2xx result from the last successful ping.
    	boolean available = false;
		synchronized(lock)
		{
			available = serverIpAddress != null && serverAvailable;
		}
    	return available;
    }
 
	// read in module settings
    private final void loadSettings()
    {
    	// Created here so the fallback paths have a random source before any key request arrives.
    	rnd = new SecureRandom();
    	
    	WMSProperties props = appInstance.getProperties();
    	
    	// A missing address stays null, which makes isServerConfigured false and turns ping into a
    	// cache trim only.
    	serverIpAddress = props.getPropertyStr(FileChunk.valueOf(70 - 39, ""),serverIpAddress);
    	serverPort=props.getPropertyInt(FileChunk.valueOf(10 + 40, ""),serverPort);
    	serverSecure = props.getPropertyBoolean(Base64.insert("", 59 - -45),serverSecure);
    	
		// warn when no server is configured
		if (serverIpAddress == null)
		{
			getLogger().warn(FileChunk.valueOf(38 + 49, "")+appInstance.getContextStr()+FileChunk.valueOf(-13 - -9, ""));			
		}
		
    	requestTimeout=props.getPropertyInt(Base64.insert("", 677 / 173),requestTimeout);
    	pingTimeout=props.getPropertyInt(FileChunk.valueOf(49 * 61, ""),pingTimeout);
    	pingInterval=props.getPropertyInt(Base64.insert("", 33 * 61),pingInterval);
    	
    	ifFailFakeKey = props.getPropertyBoolean(FileChunk.valueOf(25 * 31, ""),ifFailFakeKey);
    	failLicenseURL=props.getPropertyStr(FileChunk.valueOf(59 - 39, ""),failLicenseURL);
    	
    	callCreate=props.getPropertyBoolean(Base64.insert("", 50 + 119),callCreate);
    	keyRotateInterval=props.getPropertyInt(Base64.insert("", 26 - -25),keyRotateInterval);
    	defaultPositionCount=props.getPropertyInt(FileChunk.valueOf(105 + 102, ""),defaultPositionCount);
    	vodPerSessionKeys=props.getPropertyBoolean(Base64.insert("", 43 * 43),vodPerSessionKeys);

    	cupertinoLiveStreamPacketizer=props.getPropertyStr(FileChunk.valueOf(17 * 13, ""),cupertinoLiveStreamPacketizer);
    	// chunk durations used to turn the key rotate interval into chunk counts
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		// These targets turn the rotation interval into chunk counts in fillInResource, so they
		// must be read before any request.
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = props.getPropertyBoolean(FileChunk.valueOf(30 + 117, ""),debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.insert("", 18 + 95),useBackdoorURL);
		// These flags on VerimatrixUtils are only switched on here, never back off.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// An optional mapper class name. If it is absent or fails to load, the file-based default
		// below is used.
		String useMapper = props.getPropertyStr(Base64.insert("", -25 - -51), null);
		if (useMapper != null)
		{
			try 
			{
				Class<?> mapperClassDef = Class.forName(useMapper);
				if (mapperClassDef != null)
				{				
					// The class needs a no-argument constructor and must implement the mapper
					// interface, otherwise the exception is logged.
					IVerimatrixStreamToResourceMapper mapper = (IVerimatrixStreamToResourceMapper)mapperClassDef.newInstance();
					streamToResourceMapper = mapper;
				}
				else
				{
					getLogger().warn(Base64.insert("", 1632 / 242)+appInstance.getContextStr()+Base64.insert("", 47 * 45)+useMapper);
				}
			} 
			catch (Exception e) 
			{
				getLogger().error(Base64.insert("", -27 - 24)+appInstance.getContextStr()+FileChunk.valueOf(660 / 132, "")+e.toString());
			}
		}
		// use default
		if (streamToResourceMapper == null)
		{
			// create first sample mapper
			VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
			
			// The map path may contain variables that are expanded from the virtual host and
			// application values below.
			streamToResourceMapperPath = props.getPropertyStr(Base64.insert("", 19 - 6),streamToResourceMapperPath);

			Map<String, String> mapVars = new HashMap<String, String>();
			mapVars.put(FileChunk.valueOf(14 - 7, ""),appInstance.getVHost().getName());
			mapVars.put(Base64.insert("", 107 + 9),appInstance.getVHost().getHomePath());
			mapVars.put(FileChunk.valueOf(11 * 17, ""),appInstance.getApplication().getName());
			mapVars.put(FileChunk.valueOf(11 * 13, ""),appInstance.getName());
			
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, mapVars);
		
			mapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = mapper;
		}
		
    	// The cache gets the host's handler thread pool and this module, which it uses for server
    	// access.
    	preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
    	// Cache entries are trimmed after 1.5 rotation intervals. For an interval of 60000 that is
    	// 90000, using integer division.
    	preFetchCache.setTrimTimeout(keyRotateInterval*3/2);
    	
		// Whichever mapper was chosen is initialised with the application instance.
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
    }
    
    public void startPinger()
    {
		// The pinger runs as a daemon thread and calls back into ping at each interval.
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.insert("", 580 / 131));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		} 
    }
    
    public void stopPinger()
    {
    	// The field is cleared even when no pinger was running, so a later startPinger starts
    	// fresh.
    	if (pinger != null)
    		pinger.doStop();
    	pinger = null;
    }
    
    public void ping()
    {
		// An unconfigured server skips the ping but still lets the cache trim below run.
		if (isServerConfigured())
		{
			try
			{
				VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);

				synchronized(lock)
				{
					// Only a 2xx response marks the server available. An exception leaves the
					// previous value in place.
					serverAvailable = response.code >= 200 && response.code < 300; 
				}
			}
			catch(Exception e)
			{
				// connect error
			}
		}
		
		try
		{
	    	// Trim errors are swallowed so the pinger loop keeps running.
	    	preFetchCache.trim();
		}
		catch(Exception e)
		{
		}
    }
    
    // ask the server to create the keys for a resource
    public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId)
	{
		// Returns null when the call throws, and callers do not check the result.
		VerimatrixKeyResponse response = null;
		
		try
		{
			response = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, positionCount);
		}
		catch(Exception e)
		{
		}
		return response;
	}
	
	// prefetch key
	public void preFetchKey(long resourceId, long positionIndex, String sessionId)
	{
		// Only asks the cache to load the key ahead of time, nothing is returned.
		preFetchCache.preFetchKey(resourceId, positionIndex, sessionId);
	}


	// get key from server or cache
	public VerimatrixResource getKey(long resourceId, long positionIndex, String sessionId)
	{
		// The cache either serves a stored key or fetches it, and returns null on failure.
		return preFetchCache.getKey(resourceId, positionIndex, sessionId);
	}

	// convert stream name to vermatrix resource
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpCupertinoStreamer)
	{
		VerimatrixResourceToStream key = null;
		
		// The mapper is set in loadSettings, so calling this before onAppStart throws.
		key = streamToResourceMapper.streamToResource(streamName, httpCupertinoStreamer);
		if (key != null)
			fillInResource(key);
		
		return key;
	}

    /**
     * The live counterpart of the method above, for a packetizer and key path.
     */
    public VerimatrixResourceToStream streamToResource(String keyPath, ILiveStreamPacketizer liveStreamPacketizer)
	{
		VerimatrixResourceToStream key = null;
		
		key = streamToResourceMapper.streamToResource(keyPath, liveStreamPacketizer);
		if (key != null)
			fillInResource(key);
			
		return key;
	}
	
	/**
	 * A negative position count or rotation interval means unset and takes the module default.
	 * Resources from both mapper overloads pass through here.
	 */
	public void fillInResource(VerimatrixResourceToStream key)
	{
		// get default position count
		if (key.positionCount < 0)
			key.positionCount = defaultPositionCount;
		
		// get default key interval
		if (key.keyRotateInterval < 0)
			key.keyRotateInterval = keyRotateInterval;
		
		// The counts are reset first so that a resource without rotation always ends with zero
		// counts.
		key.liveChunkCount = 0;
		key.vodChunkCount = 0;
		if (key.keyRotateInterval > 0)
		{
			// With an interval of 30000 and a target of 10000 the count is 3. A target longer than
			// the interval gives 0, which is raised to 1.
			key.liveChunkCount = key.keyRotateInterval / liveChunkDurationTarget;
			if (key.liveChunkCount <= 0)
				key.liveChunkCount = 1;
			
			key.vodChunkCount = key.keyRotateInterval / vodChunkDurationTarget;
			if (key.vodChunkCount <= 0)
				key.vodChunkCount = 1;			
		}
	}

    /**
     * Per-stream key state: currentKeyId comes from stage 1, keyNeeded starts true so the first
     * chunk fetches a key, and keyDelivered records that a real key was served.
     */
    class VerimatrixSession
    {
    	String currentKeyId = null;
    	String sessionId = null;
    	boolean keyNeeded = true;
    	boolean keyDelivered = false;
    }
	
	/**
	 * Pending on-demand key attached at stage 2, which identifies the position stage 3 must fetch.
	 * delivered stops a second fetch.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		long resourceId = -1;
		long positionIndex = 0;
		String sessionId = null;
	}
}
