package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

public class PlayReadySampleInfo
{
	public int algorithmID = 0;

	public int ivSize = 0;

	public byte[] keyID = null;

	public byte[] iv = null;
	
	public boolean isLocalKeyId = false;
	
	public PlayReadySubSampleInfo[] subSample = null;

	public boolean isSubSampleInfo()
	{
		return subSample != null;
	}

	public void getBytes(byte[] bytes, int offset)
	{
		int len = 0;
		if (iv != null)
		{
			System.arraycopy(iv, 0, bytes, offset + len, iv.length);
			len += iv.length;
		}
		if (subSample != null)
		{
			BufferUtils.intToByteArray(subSample.length, bytes, offset + len, 2);
			len += 2;
			for(int i=0;i< subSample.length;i++)
			{
				BufferUtils.intToByteArray(subSample[i].bytesClear, bytes, offset + len, 2);
				len += 2;
				BufferUtils.intToByteArray(subSample[i].bytesEncrypted, bytes, offset + len, 4);
				len += 4;
			}
		}
	}

	public int getSize()
	{
		int len = (iv != null ? iv.length : 0);
		len += (subSample != null ? 2 + subSample.length * 6 : 0);
		return len;
	}

	public byte[] getBytes()
	{
		byte[] bytes = new byte[getSize()];
		getBytes(bytes, 0);
		return bytes;
	}

	/**
	 * @return the algorithmID
	 */
	public int getAlgorithmID()
	{
		return algorithmID;
	}

	/**
	 * @param algorithmID the algorithmID to set
	 */
	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	/**
	 * @return the ivSize
	 */
	public int getIvSize()
	{
		return ivSize;
	}

	/**
	 * @param ivSize the ivSize to set
	 */
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	/**
	 * @return the keyID
	 */
	public byte[] getKeyID()
	{
		return keyID;
	}

	/**
	 * @param keyID the keyID to set
	 */
	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	/**
	 * @return the iv
	 */
	public byte[] getIv()
	{
		return iv;
	}

	/**
	 * @param iv the iv to set
	 */
	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	/**
	 * @return the isLocalKeyId
	 */
	public boolean isLocalKeyId()
	{
		return isLocalKeyId;
	}

	/**
	 * @param isLocalKeyId the isLocalKeyId to set
	 */
	public void setLocalKeyId(boolean isLocalKeyId)
	{
		this.isLocalKeyId = isLocalKeyId;
	}

	/**
	 * @return the subSample
	 */
	public PlayReadySubSampleInfo[] getSubSample()
	{
		return subSample;
	}

	/**
	 * @param subSample the subSample to set
	 */
	public void setSubSample(PlayReadySubSampleInfo[] subSample)
	{
		this.subSample = subSample;
	}
	
}
