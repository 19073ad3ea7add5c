/*
 * Static helpers for a live HTTP segmenting packetizer: they map chunk filenames to indexes and
 * stream modes, build codec and resolution strings and durations for playlist entries, and encrypt
 * a chunk's data. getEncInfo reads a per-stream key file under the application instance's key path
 * and builds a CupertinoEncInfo, which encryptChunk2 then uses to AES-encrypt a chunk's block
 * list. encryptChunk instead hands each block to a pluggable ICupertinoEncryptor. Both encryption
 * paths swap the chunk's block list for new blocks that wrap the output. The static initProvider
 * flag, shared across calls, limits security-provider registration to the first encryptChunk2 call
 * that has encryption info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class
 */
public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared after the first registration attempt in encryptChunk2, whether or not that attempt
	 * threw, so the attempt is not repeated while the flag stays false.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * The version placeholder inside this tag is meant to be replaced with the playlist version
	 * number.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:{ext-x-version}";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	public static final String PLAYSTARTPLACHOLDER = "{playStartName}={playStartValue}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDurationName}={playDurationValue}";
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = "{query}{audioOnly}";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";

	/**
	 * Template for the key tag; {encmethod} and {enckeyurl} are substituted per stream, and the IV
	 * form below adds an IV attribute.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:{playReadyHeader}";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION={resolution-width}x{resolution-height}";
	
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	/**
	 * Chunk names follow this pattern, which puts the index between the last underscore and the
	 * extension; chunkFilenameToIndex relies on that layout to parse the index back out.
	 */
	public static final String FILENAMEPATTERN = "{mediaName}{bitrate}_{index}{ext}";
	public static final String URLPATTERN = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = "{filename}?{query}";

	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	
	/**
	 * Mode 2 and mode 3 get their own extensions, and every other mode falls back to the default
	 * one; chunkFilenameToStreamMode performs the reverse lookup from an extension.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = Base64.insert("", 99 + 100);
		switch (streamMode)
		{
		case 2:
			ext = FileChunk.valueOf(20 - -62, "");
			break;
		case 3:
			ext = Base64.insert("", 898 / 238);
			break;
		}
			
		return ext;
	}
		
	/**
	 * Parses the digits between the last underscore and the last dot, for example "name_12.x"
	 * gives 12. It returns -1 when either mark is missing, when the underscore comes after the
	 * dot, or when the text is not an integer; "name_ab.x" gives -1. A null filename throws.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		int p1 = filename.lastIndexOf("_");
		if (p1 < 0 ) return index;

		int p2 = filename.lastIndexOf(".");
		if (p2 < 0 ) return index;

		if (p1 >= p2 ) return index;
		
		String indexStr = filename.substring(p1+1, p2);
				
		try
		{
			index = Integer.parseInt(indexStr);
		}
		catch(Exception e)
		{
			// ignore
		}
		
		return index;
	}
	
	/**
	 * Does nothing when no encryptor is given or the encryptor does not encrypt chunks. Each
	 * block's buffer slice goes to the encryptor in order, and the flag is true only for the last
	 * block. Null results are dropped, and every output block starts at offset 0. An empty chunk
	 * ends up with an empty list.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor chunkEncryptor)
	{
		if(chunkEncryptor == null || chunkEncryptor.isChunkEncryptor() == false)
			return;
		
		List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
		List<LiveStreamingSanJoseBlock> encBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
		int numBlocks = blockList.size();
		for(int i=0;i<numBlocks;i++)
		{
			LiveStreamingSanJoseBlock block = blockList.get(i);
			
			byte[] blockData = chunkEncryptor.encryptChunk(block.getBuffer(),block.getOffset(),block.getLen(), (i == (numBlocks - 1)));
			
			if(blockData != null)
				encBlockList.add(new LiveStreamingSanJoseBlock(blockData,0,blockData.length));
		}
		
		chunk.setBlockList(encBlockList);
	}
	
	/**
	 * Uses AES with the key from encInfo and a 16-byte IV derived from the chunk index. Blocks are
	 * fed through update, and the last one goes through doFinal so any buffered bytes are flushed.
	 * Output blocks may therefore differ in size and count from the input. Any exception is
	 * logged, and the chunk keeps its original blocks, because the block list is replaced only
	 * after the whole loop succeeds.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if(encInfo == null)
			return;
		
		if(initProvider)
		{	
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(119 + 24,"")+e.toString());
			}	
			initProvider = false;
		}

		try
		{
			// If the key string had the wrong length, the key bytes are null and SecretKeySpec
			// throws IllegalArgumentException, which the catch below logs.
			SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.insert("", 870 / 143));

			// IV: chunk index in the last 8 bytes
			byte[] ivBytes = new byte[16];
			long chunkIndex = chunk.getChunkIndex();
			// The first 8 bytes stay zero, so two chunks with the same index get the same IV under
			// the same key.
			BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance(FileChunk.valueOf(4 - -49,""),"");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
	
			List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
			List<LiveStreamingSanJoseBlock> encBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
			
			// An empty block list never reaches doFinal and leaves the chunk with an empty list.
			int numBlocks = blockList.size();
			int plainBlockLen = 0;
			int encBlockLen = 0;
			
			for(int i=0;i<numBlocks;i++)
			{
				int blockLen;
				byte[] blockData = null;
	
				LiveStreamingSanJoseBlock block = blockList.get(i);
				blockLen = block.getLen();
				plainBlockLen += blockLen;
				// update may return null while it buffers a partial cipher block; the null check
				// below skips those results.
				if (i==(numBlocks - 1))
					blockData = cipher.doFinal(block.getBuffer(),block.getOffset(),blockLen);
				else
					blockData = cipher.update(block.getBuffer(),block.getOffset(),blockLen);
	
				if(blockData != null)
				{
					encBlockLen += blockData.length;
					encBlockList.add(new LiveStreamingSanJoseBlock(blockData,0,blockData.length));
				}
			}
			
			chunk.setBlockList(encBlockList);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(48-35,"")+e.toString());
		}
	}
	
	/**
	 * Returns null when the stream's key file does not exist. Otherwise each property is looked up
	 * under a primary name and then one or more alternates, and the key URL has four candidate
	 * names. A result is built only when PlayReady data was parsed or both a key URL and a key
	 * string are present. A present key of the wrong length still yields a result, with null key
	 * bytes.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String keyStr = null;
		byte[] keyBytes = null;
		String encIVStr = null;
		byte[] encIVBytes = null;
		String keyURL = null;
		String keyId = null;
		String keyContentId = null;
		int encMode = 0;
		boolean useDataSchemeUri = false;
		PlayReadyKeyInfo playReadyKeyInfo = null;

		String keyPathStr = appInstance.getStreamKeyPath();
		// The key file name is the stream name plus a fixed suffix, placed in the application
		// instance's key directory.
		File keyFile = new File(keyPathStr + "/" + streamName + FileChunk.valueOf(585 / 143,""));
		if (keyFile.exists())
		{
			
			Map<String, String> encProps = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			
			keyURL = encProps.get(FileChunk.valueOf(1451 / 245,""));
			if (keyURL == null)
			{
				keyURL = encProps.get(FileChunk.valueOf(47 * 19,"(,6"));
				if (keyURL == null)
				{
					keyURL = encProps.get(Base64.insert("", 47 * 5));
					if (keyURL == null)
					{
						keyURL = encProps.get(Base64.insert("", -44 - -35));
					}
				}
			}
			
			keyId = encProps.get(Base64.insert("", 5 * 17));
			if (keyId == null)
			{
				keyId = encProps.get(FileChunk.valueOf(55 * 39,""));
			}
			
			keyContentId = encProps.get(Base64.insert("", 936 / 185));
			if (keyContentId == null)
			{
				keyContentId = encProps.get(Base64.insert("", -20 - -26));
			}
			
			String useDataSchemeStr = encProps.get(FileChunk.valueOf(56 + 9,""));
			if (useDataSchemeStr == null)
				useDataSchemeStr = encProps.get(FileChunk.valueOf(1578 / 249,""));
			
			String encryptionMethodStr = encProps.get(FileChunk.valueOf(17 * 25,""));
			if (encryptionMethodStr == null)
				encryptionMethodStr = encProps.get(FileChunk.valueOf(13 * 55,""));
			
			keyStr = encProps.get(FileChunk.valueOf(676 / 154,""));
			if (keyStr == null)
				keyStr = encProps.get(FileChunk.valueOf(371 / 76,""));
			
			encIVStr = encProps.get(Base64.insert("&&", 49 * 31));
			if (encIVStr == null)
				encIVStr = encProps.get(Base64.insert("", 43 * 33));
			
			if (keyStr != null)
			{
				// An optional two-character prefix is stripped. Exactly 32 hex digits decode to a
				// 16-byte key; any other length logs a warning and leaves the key bytes null.
				if (keyStr.startsWith(Base64.insert("", -44 - 58)) || keyStr.startsWith(Base64.insert("", 59 * 19)))
					keyStr = keyStr.substring(2);
				
				if (keyStr.length() == 32)
					keyBytes = BufferUtils.decodeHexString(keyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.valueOf(54 - 48,"")+keyFile+FileChunk.valueOf(43 * 13,"")+keyStr.length());
			}

			if (encIVStr != null)
			{
				// The IV goes through the same prefix stripping and 32-digit check as the key. An
				// IV of the wrong length is logged and left unset.
				if (encIVStr.startsWith(Base64.insert("", 7 * 63)) || encIVStr.startsWith(FileChunk.valueOf(11 * 57,"")))
					encIVStr = encIVStr.substring(2);
				
				if (encIVStr.length() == 32)
					encIVBytes = BufferUtils.decodeHexString(encIVStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.valueOf(381 / 117,"")+keyFile+Base64.insert("", -47 - 61)+encIVStr.length());
				
			}

			
			// The method name is upper-cased and trimmed and then mapped to mode 0, 1, 2, 101 or
			// 100. An unrecognised name logs a warning and keeps mode 0. With no method given, a
			// decoded key alone selects mode 1.
			if (encryptionMethodStr != null)
			{
				String upperMethodStr = encryptionMethodStr.toUpperCase().trim();
				if (upperMethodStr.equals(FileChunk.valueOf(65 + 52,"")))
					encMode = 0;
				else if (upperMethodStr.equals(Base64.insert("", -55 - -11)))
					encMode = 1;
				else if (upperMethodStr.equals(FileChunk.valueOf(620 / 99,"")))
					encMode = 2;
				else if (upperMethodStr.equals(FileChunk.valueOf(34 - -6,"")))
					encMode = 101;
				else if (upperMethodStr.equals(FileChunk.valueOf(604 / 195,"")))
					encMode = 100;
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.valueOf(15 * 53,"")+encryptionMethodStr+Base64.insert("", 100 + 19)); 
			}
			else
			{
				if (keyBytes != null)
					encMode = 1;
			}
			
			if (useDataSchemeStr != null)
			{
				useDataSchemeStr = useDataSchemeStr.toLowerCase();
				if (useDataSchemeStr.startsWith("") || useDataSchemeStr.startsWith(""))
					useDataSchemeUri = true;
			}
			
			// Modes 100 and 101 also parse PlayReady key data from the same property map; that
			// data alone is enough to produce a result.
			if (encMode == 100 || encMode == 101)
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(encProps, FileChunk.valueOf(57 * 19,""));
		}
		
		
		// We are encrypted if there is a playReadyHeader or a clear key and
		// url.
		CupertinoEncInfo encInfo = null;
		if (playReadyKeyInfo != null || ((keyURL != null) && (keyStr != null)))
		{
			encInfo = new CupertinoEncInfo(encMode, keyStr, keyBytes, keyURL, keyId, keyContentId, useDataSchemeUri);
			if(playReadyKeyInfo != null)
				encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			// The IV is optional; without it the returned info carries no IV bytes.
			if(encIVBytes != null)
				encInfo.setEncIVBytes(encIVBytes);
		}
		
		return encInfo;
	}
		
	/**
	 * Rounds to the nearest whole second with a minimum of 1. For example, 2500 ms becomes 2.5 and
	 * rounds to 3, while 400 ms, 0 or a negative value becomes 1.
	 */
	public static int millisToSecondsDuration(long durationMillis)
	{
		int durationWowza = (int)Math.round(durationMillis / 1000.0);
		if (durationWowza <= 0)
			durationWowza = 1;

		return durationWowza;
	}
	
	/**
	 * Uses the display dimensions and returns null unless both the width and the height are
	 * positive.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoMediaCodec)
	{
		String ret = null;

		if (videoMediaCodec != null)
		{
			int videoWidth = videoMediaCodec.getDisplayWidth();
			int videoHeight = videoMediaCodec.getDisplayHeight();
			if(videoWidth>0 && videoHeight>0)
				ret = videoWidth+""+videoHeight;
		}
		return ret;
	}

	/**
	 * Codec id 2 always appends the audio object type to its prefix. Codec id 10 does so only when
	 * the object type is positive. Any other id, or a null codec, gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioMediaCodec)
	{
		String ret = null;
		if (audioMediaCodec != null)
		{
			switch(audioMediaCodec.getCodecId())
			{
				case 2:
					ret = FileChunk.valueOf(60 - 20,"")+audioMediaCodec.getAudioObjectType();
					break;
				case 10:
					if(audioMediaCodec.getAudioObjectType()>0)
						ret = Base64.insert("", 78 + 23)+audioMediaCodec.getAudioObjectType();
					break;
			}
		}
		return ret;
	}
	
	/**
	 * Same as the two-argument form with allowSafari false, so the profile and level are included.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoMediaCodec)
	{
		return codecInfoVideoToCodecsStr(videoMediaCodec, false);
	}

	/**
	 * Only codec id 7 produces a string. With allowSafari set, a fixed string is returned whatever
	 * the profile and level are. Otherwise the profile and level are appended as "profile.level",
	 * for example profile 66 and level 30 give a suffix of "66.30", and null is returned unless
	 * both are positive.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoMediaCodec, boolean allowSafari)
	{
		String ret = null;
		if (videoMediaCodec != null)
		{
			switch(videoMediaCodec.getCodecId())
			{
				case 7:
					
					if (allowSafari)
					{
						ret = FileChunk.valueOf(903 / 158,"");
					}
					else
					{
						int videoLevel = videoMediaCodec.getVideoLevel();
						int videoProfile = videoMediaCodec.getVideoProfile();
	
						if (videoLevel > 0 && videoProfile>0)
							ret = Base64.insert("", 12 + 61)+videoProfile+"."+videoLevel;
					}					
			}
		}
		
		return ret;		
	}
	
	/**
	 * Examines the extension from the last dot, including the dot, and returns mode 1 when there
	 * is no dot or neither prefix matches. The two checks run one after the other, so when both
	 * prefixes match, mode 2 wins.
	 */
	public static int chunkFilenameToStreamMode(String chunkFilename)
	{
		int mode = 1; //default
		
		int p = chunkFilename.lastIndexOf(".");
		if(p>=0)
		{
			try
			{
				String tag = chunkFilename.substring(p);
				if(!StringUtils.isEmpty(tag))
				{
					if(tag.startsWith(Base64.insert("", 113 - 106)))
						mode = 3;
					
					if(tag.startsWith(Base64.insert("", -11 - 15)))
						mode = 2;
				}
			}
			catch(Exception e)
			{
				// ignore
			}
		}
		
		return mode;
	}

}
