/*
 * Serves usernames and passwords read from a text file, one entry per line, to the
 * username/password authentication base. The file is parsed into a map at construction. Each
 * lookup checks the file's modification time and length against the values recorded after the last
 * parse and parses it again on any difference. Both lookups are synchronized, so a reload cannot
 * interleave with a map read.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase {
	/**
	 * The file's modification time and length as recorded after the last parse, for
	 * reloadIfChanged to compare against.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private Map<String, String> passwords = new HashMap<String, String>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
		reload();
	}

	private final void reload()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(FileChunk.valueOf(111,"") + file.getAbsolutePath());
		// Cleared first, so a read error partway through leaves only the users parsed before it
		// and no stale entries.
		passwords.clear();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;

				int pos = -1;
				String user = null;
				String password = null;

				// The first space splits user from password, and a tab is tried only when the line
				// has no space. For example, "alice my pass" gives password "my pass". A line
				// without either character maps the user to null, so userExists is true while
				// getPassword is null.
				pos = line.indexOf(" ");
				if (pos < 0)
					pos = line.indexOf("\t");
				if (pos >= 0)
				{
					user = line.substring(0, pos).trim();
					password = line.substring(pos + 1).trim();
				}
				else
					user = line.trim();

				passwords.put(user, password);
			}
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(FileChunk.valueOf(84,"") + e.toString());
		}

		// Recorded even after a failed parse, so a broken file is read again only once it changes.
		lastModified = file.lastModified();
		fileLength = file.length();
	}

	private final void reloadIfChanged()
	{
		long newLastModified = file.lastModified();
		long newLength = file.length();
		if (lastModified != newLastModified || fileLength != newLength)
			reload();
	}

	public synchronized boolean userExists(String user)
	{
		reloadIfChanged();
		return passwords.containsKey(user);
	}

	public synchronized String getPassword(String user)
	{
		reloadIfChanged();
		return passwords.get(user);
	}
}
