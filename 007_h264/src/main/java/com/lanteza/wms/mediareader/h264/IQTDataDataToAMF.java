/*
 * Callback that converts the bytes of a data track sample, taken from data starting at doffset for
 * dlength bytes, into another form.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns the bytes of a data track sample into an AMF data packet body (MediaReaderH264); null to keep the bytes.
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak trak, byte[] data, int doffset, int dlength);
}
