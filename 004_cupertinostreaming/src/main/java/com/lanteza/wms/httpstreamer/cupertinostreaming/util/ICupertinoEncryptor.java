/*
 * Sets the contract for stream encryptors: initialise with the encryption info, then encrypt whole
 * chunks or single samples as the two flags report, then close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, int sequenceIdx, int bandwidth);
	public void close();
	public byte[] encryptChunk(byte[] buffer, int offset, int size, boolean isCompressed);
	public byte[] encryptVideoNALUnit(byte[] buffer, int offset, int size);
	public byte[] encryptAudioFrame(byte[] buffer, int offset, int size, int headerSize);
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
}
