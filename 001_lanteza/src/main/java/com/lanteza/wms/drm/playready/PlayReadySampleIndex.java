/*
 * Plain holder of a sample-encryption box's settings: its flags, algorithm, IV size, key id, and
 * whether that key id belongs to the box. It also holds the file position and size of the box's
 * entries. Setters store values without checks, and the numbers stay 0 and the key id null until
 * set.
 */
package com.lanteza.wms.drm.playready;

/**
 * Where the sample-encryption entries of one fragment lie in an MP4 file, with the settings
 * of its sample-encryption box.
 */
public class PlayReadySampleIndex
{
	private int flags = 0;
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	private boolean localKeyId = false;
	private long filePos = 0;
	private long size = 0;

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}
}
