/*
 * Contract for encryption data that reports its type and serialized size. It serializes either to
 * a new array or into a given array at an offset.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] bytes, int offset);
	public Object clone() throws CloneNotSupportedException;
}
