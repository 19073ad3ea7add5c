/*
 * Writes an onMetaData AMF packet into an MP4 fragment as a UUID atom. getFragmentSize tells a
 * caller how much buffer to reserve, and writeAtomUUIDMetadataInfo then fills it using startAtom
 * and stopAtom inherited from MP4FragmentWriter.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.valueOf(101 + 122, ""));
	
	public static int getFragmentSize(AMFPacket onMetaDataPacket)
	{
		// The size is a fixed 40 bytes plus the payload length; for example, a 100-byte payload
		// needs 140, and a null packet or null data needs 40.
		int fragmentSize = 8;
		fragmentSize += 32;
		if (onMetaDataPacket != null)
		{
			byte[] buf = onMetaDataPacket.getData();
			if (buf != null)
				fragmentSize += buf.length;
		}
		
		return fragmentSize;
	}
	
	public static int writeAtomUUIDMetadataInfo(byte[] outBuffer, int outBufferPos, MP4FragmentWriterContext fragmentWriterContext, AMFPacket onMetaDataPacket )
	{
		int atomStartPos = startAtom(outBuffer, outBufferPos, fragmentWriterContext);
		outBufferPos = atomStartPos;
		
		// The GUID bytes go right after the position that startAtom returns, so they begin the
		// atom body.
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, outBuffer, outBufferPos, METADATA_INFO_GUID_BYTES.length);
		outBufferPos += METADATA_INFO_GUID_BYTES.length;
		
		// version 1 byte
		outBuffer[outBufferPos] = 1;
		outBufferPos++;
		
		// flags 3 bytes
		BufferUtils.intToByteArray(0, outBuffer, outBufferPos, 3);
		outBufferPos += 3;
		
		// get chunk data len 4 bytes
		int chunkDataLen = 0;
		byte[] metaData = null;
		// A null packet or null data leaves the length at 0, which is still written so the atom
		// keeps its fixed layout.
		if (onMetaDataPacket != null)
		{
			metaData = onMetaDataPacket.getData();
			if (metaData != null)
				chunkDataLen = metaData.length;
		}

		// length
		BufferUtils.intToByteArray(chunkDataLen, outBuffer, outBufferPos, 4);
		outBufferPos += 4;
		
		// The payload is copied only when it is non-empty; otherwise the body ends at the length
		// field.
		if (chunkDataLen > 0 && metaData != null)
		{
			System.arraycopy(metaData, 0, outBuffer, outBufferPos, chunkDataLen);
			outBufferPos += chunkDataLen;
		}
		
		// stopAtom receives the start position so it can complete the atom that startAtom opened,
		// over everything written since.
		stopAtom(outBuffer, outBufferPos, fragmentWriterContext, FileChunk.valueOf(49 - 45, ""), atomStartPos);		
		
		// The returned position is just past the payload, where a caller can write the next atom.
		return outBufferPos;
	}
}
