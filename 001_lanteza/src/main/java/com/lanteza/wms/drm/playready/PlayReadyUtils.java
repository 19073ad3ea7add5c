/*
 * Reads PlayReady key settings from a key-file map into a PlayReadyKeyInfo, and encrypts audio and
 * video payloads through a PlayReadyEncryptor into a PlayReadyEncryptionResult. The File overload
 * of parseKeyFile turns the file into a map through HTTPStreamerUtils and passes it to the map
 * overload. Each encrypt method calls startEncrypt first, stores its return value as the IV, and
 * calls stopEncrypt after its work. The video methods walk length-prefixed units and keep a
 * leading part of each unit clear. The InPlace variants overwrite the caller's buffer instead of
 * collecting encrypted fragments.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils {

	/**
	 * Algorithm ids other than 1 and 2 keep the default string assigned first.
	 */
	public static String algorithmIdToString(int algorithmId)
	{
		String oAlgorithmId = FileChunk.valueOf(33 * 35, "");
		switch(algorithmId)
		{
			case 1:  
				oAlgorithmId = Base64.insert("", 55 + 78);
				break;
			case 2:  
				oAlgorithmId = FileChunk.valueOf(36 - 3, "");
				break;
		}
		
		return oAlgorithmId;
	}

	
	/**
	 * Each field is read from the key formed by seed plus a fixed per-field suffix. A missing key,
	 * or a value that keyFileStrToBytes turns into null, leaves that field unset. A map with no
	 * matching entries therefore yields an empty PlayReadyKeyInfo.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> fileParams, String seed)
	{
		PlayReadyKeyInfo drmKeyInfo = new PlayReadyKeyInfo();

		String keyId = fileParams.get(seed+FileChunk.valueOf(669 / 174, ""));
		if (keyId != null)
		{
			byte[] keyIdBytes = HTTPStreamerUtils.keyFileStrToBytes(FileChunk.valueOf(29 * 33, "")+keyId.replace("", ""));
			if(keyIdBytes != null)
				drmKeyInfo.setKeyId(keyIdBytes);
		}
		
		String licenseURL = fileParams.get(seed+FileChunk.valueOf(17 - -41, ""));
		if (licenseURL != null)
		{
			drmKeyInfo.setLicenseURL(licenseURL);
		}

		String contentKey = fileParams.get(seed+Base64.insert("", 419 / 125));
		if (contentKey != null)
		{
			byte[] contentKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(contentKey);
			if(contentKeyBytes != null)
				drmKeyInfo.setContentKey(contentKeyBytes);
		}

		String checksum = fileParams.get(seed+FileChunk.valueOf(28 + 70, ""));
		if (checksum != null)
		{
			byte[] checksumBytes = HTTPStreamerUtils.keyFileStrToBytes(checksum);
			if(checksumBytes != null)
				drmKeyInfo.setChecksum(checksumBytes);
		}

		String oSeed = fileParams.get(seed+Base64.insert("", 27 * 15));
		if (oSeed != null)
		{
			byte[] seedBytes = HTTPStreamerUtils.keyFileStrToBytes(oSeed);
			if(seedBytes != null)
				drmKeyInfo.setSeed(seedBytes);
		}
		
		String algorithmID = fileParams.get(seed+Base64.insert("", -8 + 13));
		if (algorithmID != null)
		{
			// Both checks are substring matches on the lower-cased value, and the first one wins.
			// A value containing both patterns gets id 2, and a value containing neither leaves
			// the id unset.
			if(algorithmID.toLowerCase().indexOf(FileChunk.valueOf(53 - 62, "")) >= 0)
				drmKeyInfo.setAlgorithmId(2);
			else if(algorithmID.toLowerCase().indexOf(FileChunk.valueOf(25 * 7, "")) >= 0)
				drmKeyInfo.setAlgorithmId(1);
		}
			
		return drmKeyInfo;
	}

	public static PlayReadyKeyInfo parseKeyFile(File propFile, String prefix)
	{
		Map<String, String> fileParams;

		fileParams = HTTPStreamerUtils.parseEncryptionKeyFile(propFile);
		return parseKeyFile(fileParams, prefix);
	}

	/**
	 * The whole range is encrypted as one chunk, and the new array becomes the only fragment. If
	 * encryptChunk returns null, the result has an IV but no fragments.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] bytes, int start, int len)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		byte[] encrypted = encryptor.encryptChunk(bytes, start, len);
		if(encrypted != null)
			result.getFragments().addPacketFragment(new PacketFragment(encrypted, 0, encrypted.length));
		encryptor.stopEncrypt();
		return result;
	}

	/**
	 * Only bytes[start, start+len) are changed. The fragment list stays empty, so the caller must
	 * send the modified buffer itself.
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] bytes, int start, int len)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		encryptor.encryptChunkInPlace(bytes, start, len);
		encryptor.stopEncrypt();
		return result;
	}


	/**
	 * Each unit is a 4-byte length read by BufferUtils.byteArrayToInt, followed by that many
	 * payload bytes. pos is relative to start and bounded by len. Clear fragments reference the
	 * caller's array, while encrypted fragments are new arrays. The fragment list therefore
	 * alternates clear and encrypted pieces in stream order.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] bytes, int start, int len, int offset)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		int remaining = len;
		int pos = 0;
		
		boolean isBlockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		PacketFragmentList fragments = result.getFragments();
		
		while (pos+4 <= remaining) 
		{
			int partialLen = BufferUtils.byteArrayToInt(bytes, start + pos, 4);

			// A non-positive length, or a unit that runs past len, ends the walk. Any trailing
			// bytes then get no segment and no fragment.
			if (partialLen <= 0 || (pos+4 + partialLen) > remaining)
				break;

			
			// The clear prefix counts the 4 length bytes and is capped at the unit's full size.
			// For example, offset 10 with a 3-byte payload gives clearLen 7 and encryptLen 0.
			int clearLen = offset;
			if (clearLen > partialLen + 4)
				clearLen = partialLen + 4;

			int encryptLen = partialLen + 4 - clearLen;
			int alignOffset = 0;
			// The remainder is moved into the clear part so that only whole blocks are encrypted.
			// Example with blockSize 16, partialLen 100 and offset 5: encryptLen is 99, the
			// remainder is 3, so clearLen becomes 8 and encryptLen 96.
			if (isBlockAligned)
			{
				alignOffset = encryptLen % blockSize;
				clearLen += alignOffset;
				encryptLen -= alignOffset;
			}


			// The clear fragment is added even when clearLen is zero.
			fragments.addPacketFragment(new PacketFragment(bytes, start+pos, clearLen));
			if (encryptLen > 0)
			{
				byte[] encrypted = encryptor.encryptChunk(bytes, start + pos + clearLen, encryptLen);
				if(encrypted != null)
					fragments.addPacketFragment(new PacketFragment(encrypted, 0, encrypted.length));
			}
			
			// The segment records the computed encryptLen even if encryptChunk returned null and
			// no encrypted fragment was added.
			result.addSegment(clearLen, encryptLen);

			pos += 4 + partialLen;

			if (pos >= remaining)
				break;

		}
		encryptor.stopEncrypt();
		return result;

	}


	
	/**
	 * This method uses the same unit walk and clear/encrypt split as encryptVideo. It encrypts
	 * each unit's tail inside bytes, so the result holds only the IV and the segment sizes.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] bytes, int start, int len, int offset) {
		 
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		int remaining = len;
		int pos = 0;

		boolean isBlockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();

		while (pos+4 <= remaining) 
		{
			int partialLen = BufferUtils.byteArrayToInt(bytes, start + pos, 4);

			if (partialLen <= 0 || (pos+4 + partialLen) > remaining)
				break;

			
			int clearLen = offset;
			if (clearLen > partialLen + 4)
				clearLen = partialLen + 4;

			int encryptLen = partialLen + 4 - clearLen;
			int alignOffset = 0;
			if (isBlockAligned)
			{
				alignOffset = encryptLen % blockSize;
				clearLen += alignOffset;
				encryptLen -= alignOffset;
			}

			if (encryptLen > 0)
				encryptor.encryptChunkInPlace(bytes, start + pos + clearLen, encryptLen);

			result.addSegment(clearLen, encryptLen);

			pos += 4 + partialLen;

			if (pos >= remaining)
				break;

		}
		
		encryptor.stopEncrypt();

		return result;
	}
}
