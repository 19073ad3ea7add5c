/*
 * Checks that a read-ahead request returns the block it asked for even when another thread locks
 * the same reader mid-request to seek and read elsewhere.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.media.TestFileReader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class H264ReadAheadRequestTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theLastBlockIsReadWhileNoOtherReadMovesTheSharedFile() throws Exception
	{
		byte[] bytes = new byte[200];
		for(int i=0;i<bytes.length;i++)
			bytes[i] = (byte)i;
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "a.mp4"));
		out.write(bytes);
		out.close();

		// the reader's own read of the same file (as MediaReaderH264 does, holding the file) comes in right after the read-ahead's seek
		TestFileReader file = new TestFileReader()
		{
			// At the request's seek to 100, a second thread locks the reader, seeks to 0 and reads
			// 10 bytes; join gives it up to 500 ms, so it only waits its turn if the request holds
			// that lock.
			public void seek(long pos)
			{
				super.seek(pos);
				if (pos != 100)
					return;
				final IRandomAccessReader self = this;
				Thread other = new Thread()
				{
					public void run()
					{
						synchronized(self)
						{
							self.seek(0);
							self.read(new byte[10], 0, 10);
						}
					}
				};
				other.start();
				try
				{
					other.join(500);
				}
				catch(InterruptedException e)
				{
				}
			}
		};
		file.init(null, null, folder.getRoot().getPath(), "a", "mp4");
		file.open();

		H264ReadAheadRequest request = new H264ReadAheadRequest();
		request.setFileStream(file);
		request.addPacket(9, 0, 100, 10, 0);
		request.run();

		// Byte i holds i, so 100 and 109 show the block came from offsets 100 to 109, not from
		// offset 10 where the other thread's read would leave the file.
		assertEquals(100, request.getBuffer()[0]);
		assertEquals(109, request.getBuffer()[9]);
		file.close();
	}
}
