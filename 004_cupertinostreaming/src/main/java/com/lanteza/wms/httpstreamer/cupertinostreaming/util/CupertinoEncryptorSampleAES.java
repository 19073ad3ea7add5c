/*
 * Encrypts single video NAL units and audio frames, working on a copy of each and leaving a fixed
 * leading header in the clear. init builds the key, IV and cipher from the stream's encryption
 * info, and it must run before either encrypt method. Each encrypt call re-initialises the cipher
 * with the same key and IV, so every sample starts from the same cipher state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase
{
	public static final int BLOCKSIZE = 16;
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;

	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	public static final int AUDIO_SKIPHEADER_SIZE = 23;

	public static final int AUDIO_MIN_FRAME_SIZE = 39;
	
	private CupertinoEncInfo encInfo = null;
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	/**
	 * A supplied IV longer than 16 bytes is cut to 16, and a shorter one leaves the remaining
	 * bytes zero. With no IV supplied, the sequence index fills bytes 8 to 15 and the first 8 stay
	 * zero.
	 */
	private byte[] iv = new byte[BLOCKSIZE];
	private IvParameterSpec ivSpec = null;

	public void init(CupertinoEncInfo encInfo, int sequenceIdx, int bandwidth)
	{
		this.encInfo = encInfo;
		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.valueOf(1529 / 238, ""));
		if (encInfo.getEncIVBytes() != null)
			System.arraycopy(encInfo.getEncIVBytes(), 0, iv, 0, Math.min(encInfo.getEncIVBytes().length, iv.length));
		else
			BufferUtils.longToByteArray(sequenceIdx, iv, 8, 8);
		
		ivSpec = new IvParameterSpec(this.iv);
		
		try
		{
			cipher = Cipher.getInstance(FileChunk.valueOf(27 * 25, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 240 / 37) + e.toString());
		}
	}

	/**
	 * Drops the key and cipher, so init must run again before any further encryption.
	 */
	public void close()
	{
		secretKey = null;
		cipher = null;
	}

	/**
	 * Marks this as a per-sample encryptor, not one that works on whole chunks.
	 */
	public boolean isChunkEncryptor()
	{
		return false;
	}

	public boolean isSampleEncryptor()
	{
		return true;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] buffer, int offset, int size)
	{
		byte[] encData = null;
		// NAL units of 48 bytes or less return null instead of a copy.
		if (size > VIDEO_MIN_NALUNIT_SIZE)
		{
			encData = new byte[size];
			System.arraycopy(buffer, offset, encData, 0, size);
	
			int startOffset = VIDEO_SKIPHEADER_SIZE; 
			// For size 100, 68 bytes follow the header, giving 4 blocks with a remainder, so bytes
			// 32 to 95 are the candidates. For size 80, 48 bytes divide evenly into 3 blocks, so
			// len drops to 2 and the last full block stays clear.
			int len = (size - startOffset) / BLOCKSIZE;
			if ((size - startOffset) % BLOCKSIZE == 0)
				len -= 1;
			
			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
				int blockOffset = startOffset; 
				for(int i=0;i<len;i++)
				{
					// only every VIDEO_ENC_INTERVAL-th block is encrypted
					if (i % VIDEO_ENC_INTERVAL == 0)
					{
						// The cipher only sees the encrypted blocks, so its state carries from one
						// encrypted block to the next and the skipped blocks play no part.
						cipher.update(encData, blockOffset, BLOCKSIZE, encData, blockOffset);
					}
					blockOffset += BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(102 - 48, "") + e.toString());
			}
			// check for nal escape
			if (H264Utils.needsNALEscape(encData, 0, encData.length))
				encData = H264Utils.nalEscape(encData, 0, encData.length);
		}
		return encData;
	}

	@Override
	public byte[] encryptAudioFrame(byte[] buffer, int offset, int size, int headerSize)
	{
		byte[] encData = null;
		// Frames shorter than 39 bytes return null.
		if (size >= AUDIO_MIN_FRAME_SIZE)
		{
			encData = new byte[size];
			System.arraycopy(buffer, offset, encData, 0, size);

			// With headerSize 7, the clear lead-in is 16 bytes. For size 39, that leaves 23 bytes,
			// so one block (bytes 16 to 31) is encrypted and the trailing 7 bytes stay clear.
			int startOffset = AUDIO_SKIPHEADER_SIZE - headerSize;
			int len = (size-startOffset)/BLOCKSIZE;

			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
				int blockOffset = startOffset; 
				for(int i=0;i<len;i++)
				{
					cipher.update(encData, blockOffset, BLOCKSIZE, encData, blockOffset);
					blockOffset += BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(97 - 57, "") + e.toString());
			}
			
		}
		return encData;
	}
}
