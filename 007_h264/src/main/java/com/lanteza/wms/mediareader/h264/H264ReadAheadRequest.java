/*
 * Lets a caller queue audio, video and data packet locations, then reads all of their bytes from
 * the file into one shared buffer on a worker thread. addPacket files each packet into a
 * per-stream array indexed by its timecode minus the stream's first timecode. run merges the three
 * arrays in file-offset order, reads runs of adjacent bytes with as few seeks as possible, and
 * points every packet at its slice of the buffer. waitForComplete blocks until run has finished,
 * after which getReadAheadPacket serves packets by stream type and timecode. clear resets the
 * counts so the arrays and buffer can be reused for the next request.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Starting length of each packet array and the amount it grows by when a timecode falls past
	 * its end.
	 */
	public static final int BLOCKSIZE = 100;
	
	/**
	 * Slot i holds the audio packet whose timecode is audioBase + i; audioCount is how many have
	 * been added.
	 */
	H264ReadAheadPacket	audioPackets[] = null;
	long audioBase = 0;
	int audioCount = 0;

	H264ReadAheadPacket	videoPackets[] = null;
	long videoBase = 0;
	int videoCount = 0;

	H264ReadAheadPacket	dataPackets[] = null;
	long dataBase = 0;
	int dataCount = 0;

	/**
	 * Kept across clear() and only replaced when a later run needs more bytes, so one allocation
	 * can serve many requests.
	 */
	private byte buffer[] = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Buffer offset from which packets get isAfterTrigger set in run.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
	}

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Leaves the packet arrays, buffer, data track and handler in place; resetting the counts is
	 * what makes the old slots count as empty.
	 */
	public void clear()
	{
		audioBase = 0;
		audioCount = 0;
	
		videoBase = 0;
		videoCount = 0;

		dataBase = 0;
		dataCount = 0;
		
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Stream type 8 goes to audio, 9 to video, and any other value to data.
	 */
	public void addPacket(int streamType, long timecode, long offsetInFile, long size, long offsetInArray)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(offsetInFile, size, offsetInArray);
		if (streamType == 8)									// audio
		{
			if(audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if(audioCount == 0)
				audioBase = timecode;
			// For example, if the first audio packet had timecode 500, one with timecode 503 lands
			// in slot 3.
			int index =  (int)(timecode-audioBase);
			// Grows by one BLOCKSIZE, keeping the old slots at the same indexes.
			if (index >= audioPackets.length)
			{
				H264ReadAheadPacket[]nset = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, nset, 0, audioPackets.length);
				audioPackets = nset;;
			}
			audioPackets[index] = packet;
			audioCount++;
		}
		else if (streamType == 9)								// video
		{
			if(videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if(videoCount == 0)
				videoBase = timecode;
			int index =  (int)(timecode-videoBase);
			if (index >= videoPackets.length)
			{
				H264ReadAheadPacket[]nset = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, nset, 0, videoPackets.length);
				videoPackets = nset;;
			}
			videoPackets[index] = packet;
			videoCount++;
		}
		else
		{
			if(dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if(dataCount == 0)
				dataBase = timecode;
			int index =  (int)(timecode-dataBase);
			if (index >= dataPackets.length)
			{
				H264ReadAheadPacket[]nset = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, nset, 0, dataPackets.length);
				dataPackets = nset;;
			}
			dataPackets[index] = packet;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	public H264ReadAheadPacket getReadAheadPacket(int streamType, long timecode)
	{
		if (streamType == 8)									// audio
		{
			if(audioCount == 0)
				return null;
			int index =  (int)(timecode-audioBase);
			// Only indexes below the count are served, so a timecode is found only while the added
			// timecodes form a run with no gaps.
			if (index < 0 || index >= audioCount) 
				return null;
			return(audioPackets[index]);
		}
		else if (streamType == 9)								// video
		{
			if(videoCount == 0)
				return null;
			int index =  (int)(timecode-videoBase);
			if (index < 0 || index >= videoCount) 
				return null;
			return(videoPackets[index]);
		}
		else
		{
			if(dataCount == 0)
				return null;
			int index =  (int)(timecode-dataBase);
			if (index < 0 || index >= dataCount) 
				return null;

			H264ReadAheadPacket pkt = dataPackets[index];
			// When a handler is set, the data bytes are converted and handed back in a clone, so
			// the stored packet still points at the raw bytes in the shared buffer.
			if (dataDataToAMFHandler != null)
			{
				byte[] b = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[index].getBuffer(), dataPackets[index].getBufferOffet(), (int) dataPackets[index].getSize());
				if (b != null)
				{
					pkt = pkt.clone();
					pkt.buffer = b;
					pkt.boffset = 0;
					pkt.size = b.length;
				}
			}

			return(pkt);
		}
	}

	/**
	 * The flag is checked again under the lock because run sets it and calls notify while holding
	 * the same lock, so a finish that happens between the two checks cannot be missed.
	 */
	public void waitForComplete()
	{
		if(complete)
			return;
		
		synchronized(this)
		{
			if(complete)									// re-check while holding the lock
				return;
			try
			{
				wait();
			}
			catch(Exception e)
			{ 
				WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(FileChunk.valueOf(91 + 52, "")+e.toString());
			}
		}
	}

	/**
	 * Holds this object's lock for the whole read, so waitForComplete cannot begin waiting until
	 * every byte has been read and complete is set.
	 */
	public void run()
	{
		synchronized(this)
		{
			// Each pass of the loop below takes the stream head with the lowest file offset, so
			// the packets come out in file order and their sizes add up to the total bytes needed.
			H264ReadAheadPacket srcPackets[] = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
			int aix = 0;
			int vix = 0;
			int dix = 0;
			int six = 0;
			long size = 0;
			long nah;
			do
			{
				// An empty or used-up stream counts as Long.MAX_VALUE so it is never picked while
				// another stream still has packets; when offsets tie, audio wins, then video.
				nah = vix < videoCount? videoPackets[vix].foffset : Long.MAX_VALUE;
				long naa = aix < audioCount? audioPackets[aix].foffset : Long.MAX_VALUE;
				long nad = dix < dataCount? dataPackets[dix].foffset : Long.MAX_VALUE;
				
				// the packet with the lowest file offset comes next
				if(naa <= nah && naa <= nad)
				{
					srcPackets[six] = audioPackets[aix++];
					size += srcPackets[six].size;
					six++;
				}
				else if(nah <= naa && nah <= nad)
				{
					srcPackets[six] = videoPackets[vix++];
					size += srcPackets[six].size;
					six++;
				}
				else											// must be data
				{
					srcPackets[six] = dataPackets[dix++];
					size += srcPackets[six].size;
					six++;
				}
			} while(six < srcPackets.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			// Reallocated only when the existing buffer is too small, so a larger buffer from an
			// earlier run is kept.
			if(buffer == null)
				buffer = new byte[(int)size];
			if(buffer.length < size)
				buffer = new byte[(int)size];

			// a run of contiguous bytes in the file that is read in one go
			class ReadBlock
			{
				long foffset = -1;
				long size = 0;
				int boffset = 0;
			}

			int offsetInArray = 0;	
			ReadBlock readBlock = null;
			for(int ix = 0;ix < srcPackets.length;ix++)
			{
				H264ReadAheadPacket packet = srcPackets[ix];
				// A packet that starts exactly where the current block ends extends the block, and
				// any other packet flushes it with a single seek and read. For example, packets at
				// 1000 (200 bytes), 1200 (50) and 5000 (10) become one 250-byte read into buffer
				// offset 0 and one 10-byte read at 250.
				if(readBlock == null)
				{
					readBlock = new ReadBlock();
					readBlock.foffset = packet.foffset;
					readBlock.size = packet.size;
					readBlock.boffset = 0;
				}
				else if(packet.foffset == readBlock.foffset+readBlock.size)
					readBlock.size += packet.size;
				else
				{
					// Locking the reader keeps the seek and the read together when other threads
					// share the same stream.
					try
					{
						synchronized(fileStream)
						{
							fileStream.seek(readBlock.foffset);
							fileStream.read(buffer, readBlock.boffset, (int)readBlock.size);
						}
					}
					catch(Exception e)
					{ 
						logger.error(Base64.insert("", 33 * 13)+e.toString());
					}
					
					readBlock.foffset = packet.foffset;
					// The next block starts in the buffer right after the one just read, which
					// matches the offsetInArray given to packets in merge order.
					readBlock.boffset = (int)(readBlock.boffset+readBlock.size);
					readBlock.size = packet.size;
				}
				
				try
				{	
					packet.boffset = offsetInArray;
					// Marks packets whose bytes lie at or past the trigger offset within the
					// buffer.
					packet.isAfterTrigger = offsetInArray >= readAheadTrigger;
					packet.buffer = buffer;
					offsetInArray += packet.size;
				}
				catch(Exception e)
				{ 
					logger.error(FileChunk.valueOf(-43 - -15, "")+e.toString());
				}
			}
			
			// Reads the last block, which the loop never flushes.
			if(readBlock != null)
			{
				try
				{
					synchronized(fileStream)
					{
						fileStream.seek(readBlock.foffset);
						fileStream.read(buffer, readBlock.boffset, (int)readBlock.size);
					}
				}
				catch(Exception e)
				{ 
					logger.error(Base64.insert("", 87 + 17)+e.toString());
				}
			}
	
			// notify wakes only one thread that is waiting in waitForComplete.
			complete = true;
			try
			{
				notify();
			}
			catch(Exception e)
			{ 
				logger.error(Base64.insert("", -33 - 39)+e.toString());
			}
		} // synch
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
