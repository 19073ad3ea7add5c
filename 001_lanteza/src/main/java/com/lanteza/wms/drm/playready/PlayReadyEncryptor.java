/*
 * Encrypts and decrypts sample data with the content key of a PlayReadyKeyInfo, in one of two
 * modes picked by the key's algorithm id. In mode 1 the code builds its own counter mode: it runs
 * a 16-byte counter block through the cipher to get keystream and XORs that into the data. In mode
 * 2 it hands whole 16-byte blocks to the cipher with the current IV. Callers first call init or
 * initDecrypt, then startEncrypt or startDecrypt for each stream to set the IV and reset the block
 * index, then one or more chunk calls. The counter block, block index, keystream and offset are
 * instance state carried between calls, so chunk calls for different streams must not be
 * interleaved on one instance.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	
	/**
	 * Shared by all instances: the first ensureSecurityProvider call clears it, so later instances
	 * skip registration.
	 */
	public static boolean initProvider = true;

	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec secretKeySpec = null;
	private javax.crypto.Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Seeded randomly in init; startEncrypt turns it into the next IV and then increments it, so
	 * successive streams get successive IV values.
	 */
	private long counter = 0;
	/**
	 * Number of the next keystream block; its low bytes go into the tail of counterBlock before
	 * each cipher call.
	 */
	private int blockIndex = 0;
	private byte[] iv = null;
	// 1: counter mode, 2: CBC mode
	private int algorithmId = 1;
	private int blockSize = 16;
	/**
	 * The first 8 bytes take the IV and the code writes only bytes 12 to 15 beyond that, holding
	 * the block index big-endian, so bytes 8 to 11 stay zero.
	 */
	private byte[] counterBlock = new byte[16];
	/**
	 * Keystream of the current block; encryptChunkCTRChunk keeps using it across calls while
	 * offset is mid-block.
	 */
	private byte[] keystreamBlock = new byte[16];
	/**
	 * Bytes consumed by encryptChunkCTRChunk since the last start call; offset % blockSize selects
	 * the keystream byte.
	 */
	private int offset = 0;
	
	
	public PlayReadyEncryptor()
	{
	}
	
	/**
	 * A registration failure is only logged at info level, and the flag is cleared anyway, so it
	 * is not retried.
	 */
	private final void ensureSecurityProvider()
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.insert("", 1667/239) + e.toString());
			}
			initProvider = false;
		}
		
	}
	

	/**
	 * Same setup as init but without seeding the counter, because the IV comes from the stream
	 * through startDecrypt. Mode 1 initialises the cipher for encryption even here, since counter
	 * mode only ever encrypts counter blocks. Mode 2 is initialised per chunk with the IV. An
	 * unknown id leaves the cipher as it was and only logs an error.
	 */
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		
		ensureSecurityProvider();

		byte[] contentKey = keyInfo.getContentKey();
		secretKeySpec = new SecretKeySpec(contentKey, Base64.insert("", 32-5));
		
		try
		{
			switch(algorithmId)
			{
			case 1:
				cipher = Cipher.getInstance(Base64.insert("", (47)*(47)), "");
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
				break;
			case 2:
				cipher = Cipher.getInstance(Base64.insert("", 84+43), "");
				break;
			default:
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.valueOf(-13-52, "") + algorithmId);
				break;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.valueOf(53*9, "") + e.toString());
		}
	}
	
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
	
		ensureSecurityProvider();

		SecureRandom random = new SecureRandom();
		byte bytes[] = new byte[8];
		random.nextBytes(bytes);
		// Gives the IV counter a random 64-bit start rather than zero.
		counter = BufferUtils.byteArrayToLong(bytes);
		
		byte[] contentKey = keyInfo.getContentKey();
		secretKeySpec = new SecretKeySpec(contentKey, FileChunk.valueOf(1284/198, ""));
		
		try
		{
			switch(algorithmId)
			{
			case 1:
				cipher = Cipher.getInstance(Base64.insert("", (122-39)), "");
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
				break;
			case 2:
				cipher = Cipher.getInstance(Base64.insert("", 147/45), "");
				break;
			default:
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.valueOf(55-(-14), "") + algorithmId);
				break;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 557/172) + e.toString());
		}
	}

	/**
	 * Mode 1 yields an 8-byte IV holding ivval; mode 2 yields 16 bytes with ivval written into
	 * both 8-byte halves. Any other mode returns null.
	 */
	final private byte[] makeIv(long ivval)
	{
		byte[] newiv = null;

		switch(algorithmId)
		{
		case 1:
			newiv = new byte[CTR_IVSIZESMALL];
			BufferUtils.longToByteArray(ivval, newiv, 0, CTR_IVSIZESMALL);
			break;
		case 2:
			newiv = new byte[CTR_IVSIZELARGE];
			BufferUtils.longToByteArray(ivval, newiv, 0, CTR_IVSIZESMALL);
			BufferUtils.longToByteArray(ivval, newiv, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
			break;
		}
		
		return newiv;
	}

	/**
	 * Uses the counter as the new IV and copies its first 8 bytes into the counter block. It
	 * resets block index and offset so the keystream restarts at block 0, and it returns the IV to
	 * the caller.
	 */
	public byte[] startEncrypt()
	{
		iv = makeIv(counter);
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		counter++;
		blockIndex = 0;
		offset = 0;
		return iv;
	}

	/**
	 * Same reset using an IV supplied by the caller, which must be at least 8 bytes long; the
	 * internal counter is left unchanged.
	 */
	public byte[] startEncrypt(byte[] streamIV)
	{
		iv = streamIV;
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockIndex = 0;
		offset = 0;
		return iv;
	}

	/**
	 * Unlike the encrypt variants this does not reset offset, which no decrypt path reads.
	 */
	public void startDecrypt(byte[] streamIV)
	{
		iv = streamIV;
		System.arraycopy(streamIV, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockIndex = 0;
	}

	public void stopEncrypt()
	{
	}

	public void stopDecrypt()
	{
	}
	
	/**
	 * Only the largest multiple of 16 bytes is encrypted, and because the range is copied first
	 * the tail comes back unchanged. For example, len 37 encrypts 32 bytes and leaves the last 5
	 * as they were. Re-initialising with the current IV on every call starts each chunk on a fresh
	 * chain.
	 */
	private final byte[] encryptCbcCopy(byte[] bytes, int off, int len)
	{
		byte[] out = new byte[len];
		System.arraycopy(bytes, off, out, 0, out.length);
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			int bytes_to_encrypt = len - (len % 16);
			cipher.doFinal(bytes, off, bytes_to_encrypt, out, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 652/102) + e.toString());
		}
		return out;
	}

	/**
	 * Same rounding as encryption: len 37 decrypts the first 32 bytes in place and leaves 5
	 * untouched.
	 */
	private final void decryptCbcInPlace(byte[] bytes, int off, int len)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			int bytes_to_decrypt = len - (len % 16);
			cipher.doFinal(bytes, off, bytes_to_decrypt, bytes, off);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.valueOf(38+103, "") + e.toString());
		}
	}

	
	public byte[] encryptChunkCTRChunk(byte[] bytes, int off, int len)
	{
		// Writes into a new array of len bytes, starting at index 0.
		return encryptChunkCTRChunk(bytes, off, len, new byte[len], 0);
	}
	
	
	/**
	 * Streaming counter mode in which a block split across calls continues its keystream. Example:
	 * after a call with len 10, offset is 10. A following call with len 10 uses keystream bytes 10
	 * to 15 of block 0, then produces block 1 at offset 16 for the last 4 bytes.
	 */
	public byte[] encryptChunkCTRChunk(byte[] bytesIn, int offIn, int len, byte[] bytesOut, int offOut)
	{
		try
		{
			int outOff = offOut;
			int inOff = offIn;
			
			for(int x=0; x<len; x++)
			{
				// At each block boundary, including offset 0 right after a start call, the block
				// index is written into the counter tail and fresh keystream is produced.
				if((offset % blockSize) == 0)
				{
					counterBlock[12] = (byte)((blockIndex>>24) & 0xff);
					counterBlock[13] = (byte)((blockIndex>>16) & 0xff);
					counterBlock[14] = (byte)((blockIndex>>8) & 0xff);
					counterBlock[15] = (byte)((blockIndex) & 0xff);
					cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystreamBlock, 0);
					blockIndex++;
				}
				bytesOut[outOff] = (byte) (keystreamBlock[(offset % blockSize)] ^ bytesIn[inOff]);
				outOff++;
				inOff++;
				offset++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 117+85) + e.toString());
			e.printStackTrace();
		}
		
		return bytesOut;
	}
	
	/**
	 * Each call starts on a block boundary at the current blockIndex, so the unused keystream of a
	 * partial last block is dropped. Example: len 20 after a start call uses blocks 0 and 1 (16 +
	 * 4 bytes) and leaves blockIndex at 2. Because of the do-while, len 0 still makes one pass and
	 * advances blockIndex.
	 */
	private final byte[] encryptCtrCopy(byte[] bytes, int off, int len)
	{
		byte[] out = new byte[len];
		try
		{
			counterBlock[12] = (byte)((blockIndex>>24) & 0xff);
			counterBlock[13] = (byte)((blockIndex>>16) & 0xff);
			counterBlock[14] = (byte)((blockIndex>>8) & 0xff);
			counterBlock[15] = (byte)((blockIndex) & 0xff);
			
			int outOff=0;
			int inOff = off;
			do
			{
				int cipherSize = blockSize;
				// Trims the last block to the bytes that remain.
				if((outOff+cipherSize)>len)
				{
					cipherSize = len-outOff; 
				}
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystreamBlock, 0);
				for(int x=0; x<cipherSize; x++)
				{
					out[outOff+x] = (byte) (keystreamBlock[x] ^ bytes[inOff+x]);
				}
				blockIndex++;
				counterBlock[12] = (byte)((blockIndex>>24) & 0xff);
				counterBlock[13] = (byte)((blockIndex>>16) & 0xff);
				counterBlock[14] = (byte)((blockIndex>>8) & 0xff);
				counterBlock[15] = (byte)((blockIndex) & 0xff);
				
				outOff+=cipherSize;
				inOff+=cipherSize;
				
			} while(outOff<len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.valueOf(5-20, "") + e.toString());
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Same block stepping as encryptCtrCopy, but the result is written back over the input; outOff
	 * only tracks progress here.
	 */
	private final void encryptCtrInPlace(byte[] bytes, int off, int len)
	{
		try
		{
			counterBlock[12] = (byte)((blockIndex>>24) & 0xff);
			counterBlock[13] = (byte)((blockIndex>>16) & 0xff);
			counterBlock[14] = (byte)((blockIndex>>8) & 0xff);
			counterBlock[15] = (byte)((blockIndex) & 0xff);
			
			int outOff=0;
			int inOff = off;
			do
			{
				int cipherSize = blockSize;
				if((outOff+cipherSize)>len)
				{
					cipherSize = len-outOff; 
				}
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystreamBlock, 0);
				for(int x=0; x<cipherSize; x++)
				{
					bytes[inOff+x] = (byte) (keystreamBlock[x] ^ bytes[inOff+x]);
				}
				blockIndex++;
				counterBlock[12] = (byte)((blockIndex>>24) & 0xff);
				counterBlock[13] = (byte)((blockIndex>>16) & 0xff);
				counterBlock[14] = (byte)((blockIndex>>8) & 0xff);
				counterBlock[15] = (byte)((blockIndex) & 0xff);
				
				outOff+=cipherSize;
				inOff+=cipherSize;
				
			} while(outOff<len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.valueOf(15*13, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Decrypts only the encrypted runs of a sample described by clear/encrypted byte counts, and
	 * the keystream continues across runs. idxEnc counts bytes within the current run; when it
	 * reaches bytesEncrypted, idxByte jumps over the next entry's clear bytes. Example: entries (5
	 * clear, 20 encrypted) then (3 clear, 10 encrypted). Block 0 decrypts bytes 5 to 20. Block 1
	 * decrypts 21 to 24, skips 25 to 27, then decrypts 28 to 37 and stops.
	 */
	private final void decryptSubSamplesInPlace(byte[] bytes, int off, int len, PlayReadySubSampleInfo subSamples[])
	{
		try
		{
			counterBlock[13] = (byte)((blockIndex>>16) & 0xff);
			counterBlock[14] = (byte)((blockIndex>>8) & 0xff);
			counterBlock[15] = (byte)((blockIndex) & 0xff);
			
			int idxSubSample = 0;
			// The first entry's clear bytes are skipped before any keystream is used; an empty
			// array throws here and is only logged.
			int idxByte = subSamples[idxSubSample].bytesClear;
			int idxEnc = 0;

			do
			{
				int cipherSize = blockSize;
				if((idxByte+cipherSize)>len)
				{
					cipherSize = len-idxByte; 
				}
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystreamBlock, 0);
				
				for(int x=0; x<cipherSize; x++)
				{
					bytes[off+idxByte+x] = (byte) (keystreamBlock[x] ^ bytes[off+idxByte+x]);
					idxEnc++;
					if(idxEnc >= subSamples[idxSubSample].bytesEncrypted)
					{
						idxSubSample++;
						if(idxSubSample >= subSamples.length)
							break;
						idxEnc = 0;
						idxByte += subSamples[idxSubSample].bytesClear;
					}
				}
				
				blockIndex++;
				counterBlock[13] = (byte)((blockIndex>>16) & 0xff);
				counterBlock[14] = (byte)((blockIndex>>8) & 0xff);
				counterBlock[15] = (byte)((blockIndex) & 0xff);

				idxByte+=cipherSize;
				
			} while(idxSubSample < subSamples.length && idxByte < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.valueOf(16-49, "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Decrypts the whole range as one counter run from the current blockIndex, using the same XOR
	 * as encryption. Example: len 40 uses blocks 0, 1 and 2, the last one for 8 bytes.
	 */
	private final void decryptCtrInPlace(byte[] bytes, int off, int len)
	{
		try
		{
			counterBlock[13] = (byte)((blockIndex>>16) & 0xff);
			counterBlock[14] = (byte)((blockIndex>>8) & 0xff);
			counterBlock[15] = (byte)((blockIndex) & 0xff);
			
			int idxByte = 0;
			do
			{
				int cipherSize = blockSize;
				if((idxByte+cipherSize)>len)
				{
					cipherSize = len-idxByte; 
				}
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystreamBlock, 0);
				
				for(int x=0; x<cipherSize; x++)
				{
					bytes[off+idxByte+x] = (byte) (keystreamBlock[x] ^ bytes[off+idxByte+x]);
				}
				
				blockIndex++;
				counterBlock[13] = (byte)((blockIndex>>16) & 0xff);
				counterBlock[14] = (byte)((blockIndex>>8) & 0xff);
				counterBlock[15] = (byte)((blockIndex) & 0xff);

				idxByte+=cipherSize;
				
			} while(idxByte < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 28-24) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new array in either mode, and null for any other algorithm id.
	 */
	public byte[] encryptChunk(byte[] bytes, int off, int len)
	{
		switch (algorithmId)
		{
		case 2:
			return encryptCbcCopy(bytes, off, len);
		case 1:
			return encryptCtrCopy(bytes, off, len);
		}
		return null;
	}

	
	public void encryptChunkInPlace(byte[] bytes, int off, int len)
	{
		byte[] out;
		switch (algorithmId)
		{
		case 2:
			// The CBC path has no in-place variant, so its encrypted copy is written back over the
			// source range.
			out = encryptCbcCopy(bytes, off, len);
			if(out != null)
			{
				System.arraycopy(out, 0, bytes, off, out.length);
			}
			break;
		case 1:
			encryptCtrInPlace(bytes, off, len);
			break;
		}
	}
	
	
	public void decryptChunk(byte[] bytes, int off, int len)
	{
		switch (algorithmId)
		{
		case 2:
			decryptCbcInPlace(bytes, off, len);
			break;
		case 1:
			decryptCtrInPlace(bytes, off, len);
			break;
		}
	}
	
	public void decryptChunk(byte[] bytes, int off, int len, PlayReadySubSampleInfo subSamples[])
	{
		switch (algorithmId)
		{
		case 2:
			decryptCbcInPlace(bytes, off, len);
			break;
		// In mode 1 a null subSamples array means the whole range is encrypted; mode 2 ignores
		// subSamples.
		case 1:
			if(subSamples == null)
				decryptCtrInPlace(bytes, off, len);
			else
				decryptSubSamplesInPlace(bytes, off, len, subSamples);
			break;
		}
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}	
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	/**
	 * Changes only the dispatch id and leaves the cipher alone; init and initDecrypt overwrite it
	 * from the key info.
	 */
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	
	/**
	 * Returns true whatever the mode or block size.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Affects only counter-mode chunking; counterBlock and keystreamBlock stay 16 bytes, and the
	 * CBC paths still round to 16.
	 */
	public void setBlockSize(int size)
	{
		blockSize = size;
	}
	
}
