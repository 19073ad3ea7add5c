/*
 * A single shared registry that hands out one password file object per file path.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One AuthenticationPasswordFile for each password file, shared by all that use that file
 * (the file reloads itself when it changes).
 */
public class AuthenticationPasswordFiles
{
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	/**
	 * Synchronized, so concurrent callers for the same path always get the same instance.
	 */
	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keyed by absolute path, not canonical path, so two spellings of the same file, such as
		// through "..", get separate entries.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
