package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PlayReadyUtilsTest
{
	private static final byte[] KEY = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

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

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);

		List<PlayReadySubSampleInfo> segments = result.getSegments();
		assertEquals(2, segments.size());
		// 44 bytes: 5 clear, 39 left, 7 of them not a whole block
		assertEquals(12, segments.get(0).bytesClear);
		assertEquals(32, segments.get(0).bytesEncrypted);
		// 14 bytes: less than a block stays clear
		assertEquals(14, segments.get(1).bytesClear);
		assertEquals(0, segments.get(1).bytesEncrypted);
		assertEquals(sample.length, result.getFragments().size());
		assertEquals(PlayReadyEncryptor.CTR_IVSIZESMALL, result.getIv().length);

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		sampleData.flush();
		assertEquals(1, sampleData.getCount());
		// IV, sub-sample count, 2 x (clear 2 bytes, encrypted 4 bytes)
		assertEquals(8 + 2 + 2 * 6, sampleData.getSize());
	}

	@Test
	public void keyFileEntriesOfThePrefixGiveTheKey()
	{
		Map<String, String> keyFile = new HashMap<String, String>();
		keyFile.put("mykey", "0x000102030405060708090a0b0c0d0e0f");

		PlayReadyKeyInfo keyInfo = PlayReadyUtils.parseKeyFile(keyFile, "mykey");
		assertArrayEquals(KEY, keyInfo.getContentKey());

		PlayReadyKeyInfo otherInfo = PlayReadyUtils.parseKeyFile(keyFile, "other");
		assertEquals(null, otherInfo.getContentKey());
	}
}
