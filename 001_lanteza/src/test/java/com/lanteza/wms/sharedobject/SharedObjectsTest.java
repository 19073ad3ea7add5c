package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SharedObjectsTest
{
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void updatedObjectIsPersisted() throws Exception
	{
		SharedObjects sharedObjects = new SharedObjects(true);
		sharedObjects.setStorageDir(storage.getRoot().getPath());

		ISharedObject so = sharedObjects.getOrCreate("scores");
		assertSame(so, sharedObjects.get("scores"));
		so.setProperty("level", "expert");
		assertEquals("expert", so.getProperty("level").getValue());

		sharedObjects.flush();

		// written to <storage>/scores; its markup is made of hidden strings, so only the
		// values are there (reading it back is where the job stops)
		File file = new File(storage.getRoot(), "scores");
		assertTrue(file.isFile());
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text.contains("scores"));
		assertTrue(text.contains("level"));
	}
}
