/*
 * Converts between ints and synchsafe bytes, most significant group first, with seven value bits
 * in each byte. Example: 128 as four bytes is 00 00 01 00.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 synchsafe integers (ID3v2.4 6.2): 7 bits a byte, the top bit of each byte always 0.
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] b, int offset, int len)
	{
		int value = 0;
		for(int i=0;i<len;i++)
			value = (value << 7) | (b[offset+i] & 0x7F);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] b, int offset, int len)
	{
		for(int i=len-1;i>=0;i--)
		{
			b[offset+i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}
}
