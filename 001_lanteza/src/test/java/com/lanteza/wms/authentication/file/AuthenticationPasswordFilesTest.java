/*
 * Checks that the password-file registry hands back one cached object per file path, and a
 * different object for another file.
 */
package com.lanteza.wms.authentication.file;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthenticationPasswordFilesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void passwordFileLookup() throws Exception
	{
		File file = folder.newFile("publish.password");
		Files.write(file.toPath(), "alice secret\nbob\n".getBytes("UTF-8"));

		AuthenticationPasswordFiles files = AuthenticationPasswordFiles.getInstance();
		AuthenticationPasswordFile passwordFile = files.getPasswordFile(file);
		// A new File with the same path maps to the same object, so the lookup goes by path and
		// not by File identity.
		assertSame(passwordFile, files.getPasswordFile(new File(file.getPath())));
		// A second file gets its own object.
		assertNotSame(passwordFile, files.getPasswordFile(folder.newFile("other.password")));
	}
}
