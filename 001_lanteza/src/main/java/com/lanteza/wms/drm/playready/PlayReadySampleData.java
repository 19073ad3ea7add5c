/*
 * Gathers the encryption entries of one fragment in two steps. add turns each result into a
 * pending sample entry and tracks the largest IV length and whether any sample had sub-samples.
 * flush serializes the pending entries into fragments and adds their bytes and number to size and
 * count.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-sample encryption data of one fragment (the IV of each sample and, for video, its
 * sub-sample map) as written into the sample-encryption box: add() each sample's result, then flush().
 */
public class PlayReadySampleData
{
	// AES-CTR
	private int algorithmId = 1;
	private byte[] keyId = null;
	private int ivLen = 0;
	private boolean subSamples = false;
	private List<PlayReadySampleInfo> samples = new ArrayList<PlayReadySampleInfo>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int size = 0;
	private int count = 0;

	public void add(PlayReadyEncryptionResult result)
	{
		PlayReadySampleInfo sampleInfo = new PlayReadySampleInfo();
		sampleInfo.algorithmID = algorithmId;
		sampleInfo.iv = result.getIv();
		sampleInfo.ivSize = sampleInfo.iv == null ? 0 : sampleInfo.iv.length;
		// ivLen only grows, so samples with a shorter IV or none do not lower it.
		if (sampleInfo.ivSize > ivLen)
			ivLen = sampleInfo.ivSize;
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		if (segments.size() > 0)
		{
			sampleInfo.subSample = segments.toArray(new PlayReadySubSampleInfo[segments.size()]);
			subSamples = true;
		}
		samples.add(sampleInfo);
	}

	// serializes the samples added since the last flush
	public void flush()
	{
		for (PlayReadySampleInfo sampleInfo : samples)
		{
			// Once any sample has sub-samples, every sample flushed from then on gets a map, empty
			// if it had none, so the entries share one layout; samples flushed before the flag was
			// set keep none.
			if (subSamples && sampleInfo.subSample == null)
				sampleInfo.subSample = new PlayReadySubSampleInfo[0];
			byte[] bytes = sampleInfo.getBytes();
			fragments.add(new PacketFragment(bytes, 0, bytes.length));
			size += bytes.length;
		}
		count += samples.size();
		samples.clear();
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}
}
