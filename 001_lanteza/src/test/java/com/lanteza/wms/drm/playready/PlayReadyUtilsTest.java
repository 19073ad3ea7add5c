/*
 * Tests the DRM helpers. encryptVideo splits a video sample into clear and AES-block-aligned
 * encrypted sub-samples. The writer puts each sample's IV and sub-sample map into a fragment's
 * sample-encryption box. The content key is read from a key-file map, and the key id and licence
 * URL go into the header string.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PlayReadyUtilsTest
{
	/**
	 * 16 bytes, the AES-128 key size. It is used both as the content key and as the key id.
	 */
	private static final byte[] KEY = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

	/**
	 * A 4-byte big-endian length prefix followed by len payload bytes. Only the low byte of the
	 * length is set, so len must be under 256. nal(40) is 44 bytes.
	 */
	private static byte[] nal(int len)
	{
		byte[] unit = new byte[4 + len];
		unit[3] = (byte)len;
		for (int i = 4; i < unit.length; i++)
			unit[i] = (byte)i;
		return unit;
	}

	// each NAL unit keeps its header clear and is encrypted in whole AES blocks; the sample's IV and
	// sub-sample map are what the sample-encryption box carries
	@Test
	public void videoSampleIsSplitIntoClearAndBlockAlignedEncryptedParts()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(KEY);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);

		byte[] first = nal(40);
		byte[] second = nal(10);
		byte[] sample = new byte[first.length + second.length];
		System.arraycopy(first, 0, sample, 0, first.length);
		System.arraycopy(second, 0, sample, first.length, second.length);

		// The last argument, 5, is the count of bytes kept clear at the start of each NAL unit, as
		// the worked numbers below show.
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);

		List<PlayReadySubSampleInfo> segments = result.getSegments();
		assertEquals(2, segments.size());
		// 44 bytes: 5 clear, 39 left, 7 of them not a whole block
		assertEquals(12, segments.get(0).bytesClear);
		// The 7 leftover bytes join the clear count (5 + 7 = 12), which leaves 32 bytes, two
		// 16-byte AES blocks, to encrypt.
		assertEquals(32, segments.get(0).bytesEncrypted);
		// 14 bytes: less than a block stays clear
		assertEquals(14, segments.get(1).bytesClear);
		// The 9 bytes after the 5 clear ones make less than one block, so all 14 stay clear.
		assertEquals(0, segments.get(1).bytesEncrypted);
		// The fragment list has one entry per sample byte: 44 + 14 = 58.
		assertEquals(sample.length, result.getFragments().size());
		// The box test below reads this IV as 8 bytes per sample.
		assertEquals(PlayReadyEncryptor.CTR_IVSIZESMALL, result.getIv().length);
	}

	// the samples' IVs and sub-sample maps in the sample-encryption box of a fragment; the cipher name
	// (so the encrypted bytes), the box's GUID and its type are hidden strings: the GUID is left empty and
	// the type unwritten
	@Test
	public void sampleDataGoesIntoTheFragmentsSampleEncryptionBox()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(KEY);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		// Each result covers a single NAL unit: 44 bytes (12 clear, 32 encrypted) and 14 bytes
		// (all clear).
		PlayReadyEncryptionResult first = PlayReadyUtils.encryptVideo(encryptor, nal(40), 0, 44, 5);
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptVideo(encryptor, nal(10), 0, 14, 5);
		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(first);
		sampleData.add(second);
		sampleData.flush();

		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = sampleData;
		// getPlayReadySize sizes the array, so the write fits exactly and the returned end equals
		// the box size.
		byte[] box = new byte[MP4FragmentWriter.getPlayReadySize(sampleData)];
		int end = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(box, 0, new MP4FragmentWriterContext(), media);

		// header, version and flags, sample count, 2 x (IV, sub-sample count, one clear/encrypted entry)
		assertEquals(8 + 4 + 4 + 2 * (8 + 2 + 6), end);
		// The box's first 4 bytes hold its total size, 8 + 4 + 4 + 2 * 16 = 48.
		assertEquals(end, BufferUtils.byteArrayToInt(box, 0, 4));
		// These are the 3 flag bytes after the version byte at offset 8.
		assertEquals(2, BufferUtils.byteArrayToInt(box, 9, 3)); // sub-sample maps, no key id
		assertEquals(2, BufferUtils.byteArrayToInt(box, 12, 4));
		// Each sample takes 16 bytes from offset 16: the IV at +0..7, the sub-sample count at +8,
		// the clear count (2 bytes) at +10 and the encrypted count (4 bytes) at +12. The second
		// sample therefore starts at 32, with its counts at 42 and 44.
		assertArrayEquals(first.getIv(), Arrays.copyOfRange(box, 16, 24));
		assertEquals(1, BufferUtils.byteArrayToInt(box, 24, 2));
		assertEquals(12, BufferUtils.byteArrayToInt(box, 26, 2));
		assertEquals(32, BufferUtils.byteArrayToInt(box, 28, 4));
		assertArrayEquals(second.getIv(), Arrays.copyOfRange(box, 32, 40));
		assertEquals(14, BufferUtils.byteArrayToInt(box, 42, 2));
		assertEquals(0, BufferUtils.byteArrayToInt(box, 44, 4));
	}

	@Test
	public void keyFileEntriesOfThePrefixGiveTheKey()
	{
		Map<String, String> keyFile = new HashMap<String, String>();
		keyFile.put("mykey", "0x000102030405060708090a0b0c0d0e0f");

		// The 0x-prefixed hex value under the name parses into the same 16 bytes as KEY.
		PlayReadyKeyInfo keyInfo = PlayReadyUtils.parseKeyFile(keyFile, "mykey");
		assertArrayEquals(KEY, keyInfo.getContentKey());

		// A name with no entry still returns a key info, but its content key stays null.
		PlayReadyKeyInfo otherInfo = PlayReadyUtils.parseKeyFile(keyFile, "other");
		assertEquals(null, otherInfo.getContentKey());
	}

	// the header carries the key id in GUID byte order (first three fields little-endian) and the licence URL
	@Test
	public void headerCarriesTheKeyIdInGuidOrder()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(KEY);
		keyInfo.setLicenseURL("http://localhost/rightsmanager");

		String header = keyInfo.getWRMHeaderStr();
		// These are KEY's bytes with the first 4-byte field reversed and each of the next two
		// 2-byte fields swapped. Bytes 8 to 15 are unchanged.
		byte[] guid = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
		// The header carries the reordered key id as Base64, and the URL exactly as it was set.
		assertTrue(header.contains(Base64.encodeBytes(guid)));
		assertTrue(header.contains("http://localhost/rightsmanager"));
	}
}
