/*
 * Byte counts of one sub-sample's clear and encrypted runs, both 0 until set.
 */
package com.lanteza.wms.drm.playready;

/**
 * One sub-sample of an encrypted sample: a clear part followed by an encrypted part.
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
