/*
 * Provides helpers for the San Jose live packetizer: string templates with brace placeholders for
 * playlists, media paths, key lines and chunk URLs, plus functions that map a stream mode to a
 * chunk extension and read a chunk index back from a file name. getEncInfo reads a per-stream key
 * file and builds the SanJoseEncInfo that encryptChunk later takes. encryptChunk runs a chunk's
 * blocks, in order, through one cipher and swaps the chunk's block list for the ciphertext. The
 * static initProvider flag is shared across calls, so the security provider registration step runs
 * on the first encrypting call only.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Set to false after the first encryptChunk call with a non-null encInfo, whether registration
	 * succeeded or threw, so later calls skip registration unless something resets this public
	 * field.
	 */
	public static boolean initProvider = true;
	public final static String CRLF_STR = "\n";	
	public final static String EMPTYPLAYLISTSTR = ""; 
	public final static String PLAYLISTSTARTSTR = ""; 
	public final static String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public final static String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION"; 
	public final static String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE"; 
	public final static String PLAYLISTITEMSTR = "#EXTINF"; 
	public final static String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public final static String AVAILABILITYSTR = "";
	public final static String PLAYLISTSTREAMINF = ""; 
	
	public final static String SESSIONIDPLACHOLDER = "{session-id}"; 
	public final static String BITRATEPLACHOLDER = "{bitrate}"; 
	public final static String KBITRATEPLACHOLDER = "{kbitrate}"; 
	public final static String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}"; 
	public final static String QUERYSTRPLACHOLDER = "{query}"; 
	public final static String QUERYHEXSTRPLACHOLDER = "{query-hex}"; 
	/**
	 * Once its placeholders are replaced, bitrate 500000 and session 12 give
	 * "playlist_b500000_w12.abst" followed by whatever the query placeholder becomes.
	 */
	public final static String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER; 
	public final static String PLAYSTARTPLACHOLDER = "{playStart}"; 
	public final static String PLAYDURATIONPLACHOLDER = "{playDuration}"; 
	public final static String RANDOMPLACHOLDER = "{randomId}"; 
	/**
	 * Media path template: the random id, bitrate, session and hex-form query go in, in that
	 * order, ahead of the ".abst/" suffix.
	 */
	public final static String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
	/**
	 * The VOD variant drops the random id and appends play start and play duration tokens after
	 * the hex query.
	 */
	public final static String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+".abst/"; 
	public final static String DOMAINPLACHOLDER = "{domain}"; 
	public final static String APPLICATIONPLACHOLDER = "{application}"; 
	public final static String APPINSTANCEPLACHOLDER = "{appInstance}"; 
	public final static String STREAMPLACHOLDER = "{stream}"; 
	public final static String FILENAMEPLACHOLDER = "{filename}"; 
	public final static String INDEXPLACHOLDER = "{index}"; 
	public final static String EXTPLACEHOLDER = ""; 
		
	public final static String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}"; 
	public final static String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}"; 
	/**
	 * Key line template; the method and key URL tokens are filled in separately, with
	 * ENCMETHOD_DEFAULT as the method value this class defines.
	 */
	public final static String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\""; 
	
	
	/**
	 * Chunk file name made of "media_", the index token, and a literal "{ext}" token.
	 */
	public final static String FILENAMEPATTERN = "media_"+INDEXPLACHOLDER+"{ext}";
	public final static String URLPATTERN = "http://"+DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	/**
	 * Same as URLPATTERN with the scheme, domain, application, instance and stream parts removed,
	 * leaving only the file name and query.
	 */
	public final static String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public final static String ENCMETHOD_DEFAULT="AES-128";
		
	/**
	 * Modes 2 and 3 each pick their own extension; every other value, including 0 and negatives,
	 * keeps the default set at the start.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String extension = FileChunk.valueOf(87, "");
		switch (streamMode)
		{
			case 2:
				extension = FileChunk.valueOf(27, "");
				break;
			case 3:
				extension = FileChunk.valueOf(3, "");
				break;
		}
		
		return extension;
	}
	
	/**
	 * Reads the digits between the last underscore and the last dot, so "media_42.ts" gives 42;
	 * returns -1 when either character is missing, the dot comes first, or the text is not an
	 * integer, such as "media_.ts" or "media_x.ts".
	 */
	public static int chunkFilenameToIndex(String chunkName)
	{
		int chunkIndex = -1;
		
		int idx1 = chunkName.lastIndexOf("_");
		if (idx1 >= 0)
		{
			int idx2 = chunkName.lastIndexOf(".");
			// Requiring the underscore before the dot keeps the substring range valid; for "a.b_c"
			// the dot is first and the result stays -1.
			if (idx2 >= 0 && idx1 < idx2)
			{
				String fname = chunkName.substring(idx1 + 1, idx2);
				try
				{
					chunkIndex = Integer.parseInt(fname);
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return chunkIndex;
	}

	/**
	 * Does nothing when encInfo is null; otherwise builds an AES-sized key from the info's key
	 * bytes and an IV from the chunk index, then encrypts the chunk's blocks as one continuous
	 * stream.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
    		if (initProvider)
    		{
    			try
    			{
		    		SystemUtils.addBouncyCastleSecurityProvider();
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.valueOf(80, "") + e.toString());
    			}
    			
	    		initProvider = false;
    		}  
    		
    		try
    		{
    			SecretKeySpec key = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.insert("", 3135));
				long chunkIndex = chunk.getChunkIndex();
		        // The first eight IV bytes stay zero and the chunk index fills the last eight, so
		        // each chunk index under the same key gets its own IV.
		        byte[] iv = new byte[16];
		        BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
		        
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
    	        Cipher cipher = Cipher.getInstance(Base64.insert("", 3), "");
    	        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
    	        
    	        List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
    	        List<LiveStreamingSanJoseBlock> encBlocks = new ArrayList<LiveStreamingSanJoseBlock>();	        
    	        int len = blocks.size();
    	        int plen = 0;
    	        int efslen = 0;
    	        // The loop variable is the block position; cipher state carries from block to
    	        // block, and only the last block calls doFinal to flush buffered input and
    	        // padding.
    	        for(int type=0; type<len; type++)
    	        {
    	        	LiveStreamingSanJoseBlock block = blocks.get(type);
    	        	plen += block.getLen();
    	        	
    	        	byte[] encf = null;
    	        	if (type == len-1)
    	        	{
    	        		encf = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
    	        	}
    	        	else
    	        	{
    	        		encf = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
    	        	}	
    	        	// update can return null when the buffered input does not yet make a whole
    	        	// block, so the output list can have fewer entries than the input list.
    	        	if (encf != null)
    	        	{
    	        		efslen += encf.length;
    	        		encBlocks.add(new LiveStreamingSanJoseBlock(encf, 0, encf.length));
    	        	}
    	        }
    	        // Swapped only after every block passed through; if any step throws, the catch
    	        // logs it and the chunk keeps its plaintext blocks. An empty block list never
    	        // reaches doFinal and leaves the chunk with an empty list.
    	        chunk.setBlockList(encBlocks);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.valueOf(215, "") + e.toString());
    		}
		}
	}

	/**
	 * Returns null when the key file under the stream key path is missing, or when either a key
	 * URL or a valid key cannot be found in it; the URL is looked up under four names in order and
	 * the key under two.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyStr = null;
		String encURL = null;
		byte[] encKeyBytes = null;
		
		// load the content keys
		String streamKeyPath = appInstance.getStreamKeyPath(); 
		File keyFile = new File(streamKeyPath+"/"+streamName+FileChunk.valueOf(55, ""));
		if (keyFile.exists())
		{
			Map<String, String> keyMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			encURL = keyMap.get(FileChunk.valueOf(-11, " $;"));
			if (encURL == null)
			{
				encURL = keyMap.get(Base64.insert("2: ", 1479));
				if (encURL == null)
				{
					encURL = keyMap.get(Base64.insert("", 4));
					if (encURL == null)
						encURL = keyMap.get(FileChunk.valueOf(567, ""));
				}
			}
			
			encKeyStr = keyMap.get(Base64.insert("", 4));
			if (encKeyStr == null)
				encKeyStr = keyMap.get(FileChunk.valueOf(191, "|51'10,((;=8.- '!7|36'ddou2?\""));
			
			if (encKeyStr != null)
			{
				// Exactly 32 hex characters decode to 16 bytes, a 128-bit key; any other length is
				// logged and leaves encKeyBytes null, so the method returns null.
				if (encKeyStr.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.valueOf(44, "") + keyFile + FileChunk.valueOf(-50, "") + encKeyStr.length());
			}
		}
		
		SanJoseEncInfo encInfo = null;
		if (encURL != null && encKeyBytes != null)
			encInfo = new SanJoseEncInfo(encKeyStr, encKeyBytes, encURL);
		
		return encInfo;
	}
}
