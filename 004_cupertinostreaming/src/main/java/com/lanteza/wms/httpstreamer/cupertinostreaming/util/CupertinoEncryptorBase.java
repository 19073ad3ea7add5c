/*
 * Gives do-nothing defaults for the three encrypt calls, each returning null, so a subclass
 * overrides only the kinds of encryption it supports.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor
{

	@Override
	public byte[] encryptChunk(byte[] origChunkBytes, int origOffset, int origLength,
			boolean dvr)
	{
		return null;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] nalBytes, int nalOffset,
			int nalLength)
	{	
		return null;
	}

	@Override
	public byte[] encryptAudioFrame(byte[] frameBytes, int frameOffset,
			int frameLength, int sampleSize)
	{
		return null;
	}


}
