/*
 * Tracks where one HTTP-style chunked body ends inside MINA buffers. Each chunk is a hexadecimal
 * size line ending in CR LF, followed by that many data bytes and another CR LF; a zero size marks
 * the end. processBytes scans from a given offset with absolute reads, leaving the buffer position
 * unchanged. It keeps the data still to be skipped in skipBytes across calls, so one instance must
 * see a stream's buffers in order.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo {

	/**
	 * Return codes of processBytes, in order: body finished, buffer consumed with the body still
	 * open, incomplete size line, malformed size line.
	 */
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = PROCESS_MSG_CONTINUE + 1;
	public static final int PROCESS_MSG_PROBLEM = PROCESS_MSG_NEEDDATA + 1;

	public int skipBytes = 0;

	public RtmpChunkedInfo()
	{
	}
	
	public int processBytes(ByteBuffer in, int cPos) 
	{
		int retStatus = PROCESS_MSG_CONTINUE;

		int currentPosition = cPos;
		int limit = in.limit();
		
		// Kept so a NEEDDATA return can undo the skipping done in this call.
		int savedSkipBytes = skipBytes;

		while (currentPosition < limit)
		{
			if (skipBytes > 0 )
			{
				// The skip is clamped to the bytes left: with skipBytes 28 and 10 bytes remaining,
				// 10 are skipped, 18 carry over and the call returns CONTINUE.
				int bytesToSkip = skipBytes;
				if (bytesToSkip > limit-currentPosition)
					bytesToSkip = limit-currentPosition;

				skipBytes -= bytesToSkip;
				currentPosition += bytesToSkip;
			}

			if (currentPosition >= limit)
				break;
			
			if (skipBytes <= 0)
			{
				boolean bFoundHeader = false;
				headerScan:
				for (int i = currentPosition; i < limit-1; i++)
				{
					if (
							in.get(i +0) == 13 && in.get(i+1) == 10)
					{
						if (i > currentPosition)
						{ 
							byte[] sizeByte = new byte[i-currentPosition];
							for (int j = 0; j < sizeByte.length; j++)
								sizeByte[j] = in.get(currentPosition+j);
							int size = -1;
							
							String tmpStr = "";
							try
							{
								tmpStr = new String(sizeByte);
								int sepIdx = tmpStr.indexOf("");
								if (sepIdx > 0)
									tmpStr = tmpStr.substring(0, sepIdx);
								// Parsed as hex, so 1a gives 26, and skipBytes becomes 28 below to
								// cover the data and its trailing CR LF.
								size = Integer.parseInt(tmpStr, 16);
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.insert("", 83 - 17) + tmpStr);
								retStatus = PROCESS_MSG_PROBLEM;
								currentPosition = i+2;
								bFoundHeader = true;
								break;
							}
							// For a zero size, the end is reported only once a second CR LF
							// follows the size line's own, as in 0 CR LF CR LF.
							if (size == 0)
							{
								for (int j = i+1; j < limit-1; j++)
								{
									if (
											in.get(j+0) == 13 && in.get(j+1) == 10)
									{
										retStatus = PROCESS_MSG_COMPLETE;
										currentPosition = j+2;
										bFoundHeader = true;
										// scanning goes on after the terminating line
										i = j;
										continue headerScan;
									}
								}
								
								// terminating line not found yet
								break;
							}
							
							// parseInt accepts a sign, so text such as -1 reaches here and is
							// treated as malformed.
							if (size < 0)
							{
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.valueOf(23 * 17, "") + tmpStr);
								retStatus = PROCESS_MSG_PROBLEM;
								currentPosition = i+2;
								bFoundHeader = true;
								break;
							}							
							
							skipBytes = size+2;
							currentPosition = i+2;
							bFoundHeader = true;
							break;
						}
						else
						{
							// A CR LF right at the current position means an empty size line,
							// which is malformed.
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.valueOf(42 - 38, ""));
							retStatus = PROCESS_MSG_PROBLEM;
							currentPosition = i+2;
							bFoundHeader = true;
							break;
						}
				
					}
				}
				
				// Restoring skipBytes to its entry value leaves the object as if this call never
				// ran. A retry from the same cPos with more bytes appended therefore starts from
				// the same state.
				if (!bFoundHeader)
				{
					// reset skip back because we need more data to process.
					retStatus = PROCESS_MSG_NEEDDATA;
					skipBytes = savedSkipBytes;
					break;
				}
				
				if (retStatus == PROCESS_MSG_COMPLETE || retStatus == PROCESS_MSG_PROBLEM)
					break;
			}
			
			if (currentPosition >= limit)
				break;
		}
		
		return retStatus;
	}	
	
	
}
