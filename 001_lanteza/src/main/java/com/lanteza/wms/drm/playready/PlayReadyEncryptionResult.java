/*
 * Collects what encrypting one sample yields. PlayReadySampleData.add reads its IV and segments to
 * build the sample's encryption entry.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of encrypting one sample: its IV, the output fragments and, for video,
 * the clear/encrypted segments (sub-samples).
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Each call appends one sub-sample, so the segments keep the order of the sample's clear and
	 * encrypted runs; an empty list means the sample has no sub-sample map.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		PlayReadySubSampleInfo segment = new PlayReadySubSampleInfo();
		segment.bytesClear = bytesClear;
		segment.bytesEncrypted = bytesEncrypted;
		segments.add(segment);
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}
}
