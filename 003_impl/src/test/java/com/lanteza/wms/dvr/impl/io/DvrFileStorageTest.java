/*
 * Round-trips data through DvrDefaultFileSystem rooted in a temporary folder, all in container 0
 * of the stream folder. A 3000-byte chunk goes out through DvrFileChunkWriter and comes back
 * through DvrFileChunkReader. Two appended lines go out through DvrFileTextWriter and come back
 * through DvrFileTextReader. The file system must be created first, then the container, before
 * anything is written into it.
 */
package com.lanteza.wms.dvr.impl.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrFileStorageTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void chunksAndManifestTextGoToTheStreamFolderAndComeBack() throws Exception
	{
		DvrDefaultFileSystem fileSystem = new DvrDefaultFileSystem();
		fileSystem.init(null, folder.getRoot().getAbsolutePath(), "app" + IDvrFileSystem.separator + "stream_0");
		assertFalse(fileSystem.doesFileSystemExist());
		assertTrue(fileSystem.createFileSystem());
		assertTrue(fileSystem.createContainer("0"));

		// Byte casts wrap, so the pattern runs 0..127, then -128..-1, and repeats.
		byte[] chunk = new byte[3000];
		for (int i = 0; i < chunk.length; i++)
			chunk[i] = (byte)i;
		String chunkName = "0" + IDvrFileSystem.separator + "v1";
		DvrFileChunkWriter writer = new DvrFileChunkWriter();
		writer.init(null, null, fileSystem, chunkName);
		writer.open();
		writer.write(chunk, 0, chunk.length);
		writer.close();
		assertEquals(chunk.length, fileSystem.getSize(chunkName));

		DvrFileChunkReader reader = new DvrFileChunkReader();
		reader.init(null, null, fileSystem, chunkName);
		assertArrayEquals(chunk, DvrChunkReaderUtils.readChunkFile(reader));

		String manifestName = "0" + IDvrFileSystem.separator + "m.txt";
		// Each line gets a new writer with append set, so the second open adds to the file instead
		// of replacing it, and the read-back checks both lines.
		for (String line : new String[] {"a\n", "b\n"})
		{
			DvrFileTextWriter textWriter = new DvrFileTextWriter();
			textWriter.init(null, null, fileSystem, manifestName);
			textWriter.setAppend(true);
			textWriter.open();
			textWriter.write(line);
			textWriter.close();
		}
		DvrFileTextReader textReader = new DvrFileTextReader();
		textReader.init(null, null, fileSystem, manifestName);
		char[] text = new char[(int)textReader.length()];
		textReader.open();
		assertEquals(text.length, textReader.read(text, 0, text.length));
		textReader.close();
		assertEquals("a\nb\n", new String(text));

		assertArrayEquals(new String[] {"0"}, fileSystem.listContainers());
		// Deleting chunk v1 must leave the manifest beside it in place.
		assertTrue(fileSystem.delete("0", "v1"));
		assertTrue(new File(fileSystem.getBasePath(), manifestName).isFile());
	}
}
