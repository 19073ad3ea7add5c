/*
 * File helpers that report failure through a log line or a boolean rather than by throwing.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	/**
	 * Moves an existing file out of the way to the first free name base_N.ext
	 */
	public static void versionFile(File file)
	{
		if (file == null || !file.exists())
			return;
		String name = file.getName();
		String base = name;
		String ext = "";
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name with only a leading dot, such as .cfg, whole as the base. For
		// example, a.mp4 becomes a_0.mp4, or a_1.mp4 if a_0.mp4 already exists.
		if (dot > 0)
		{
			base = name.substring(0, dot);
			ext = name.substring(dot);
		}
		File parent = file.getAbsoluteFile().getParentFile();
		for (int version = 0; version < Integer.MAX_VALUE; version++)
		{
			File versionedFile = new File(parent, base + "_" + version + ext);
			if (!versionedFile.exists())
			{
				// A failed rename is logged and the loop still stops, so only the first free name
				// is ever tried.
				if (!file.renameTo(versionedFile))
					WMSLoggerFactory.getLogger(FileUtils.class).error("FileUtils.versionFile: rename failed: " + file.getPath() + " -> " + versionedFile.getPath());
				break;
			}
		}
	}

	/**
	 * Deletes a directory and all it holds; true when it is gone
	 */
	public static boolean deleteDirectory(File dir)
	{
		if (dir == null || !dir.exists())
			return true;
		File[] files = dir.listFiles();
		// listFiles gives null on an I/O error; failed child deletes show up only as dir.delete()
		// returning false.
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}
		return dir.delete();
	}

	/**
	 * Hands every file and directory below dir (depth first) to the processor
	 */
	public static void traverseDirectory(File dir, IFileProcess fileProcess)
	{
		if (dir == null || fileProcess == null)
			return;
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			// Children of a directory are handed over before the directory itself, so a processor
			// can delete entries as it goes.
			if (files[i].isDirectory())
				traverseDirectory(files[i], fileProcess);
			fileProcess.onFile(files[i]);
		}
	}

	/**
	 * Replaces the characters a file name may not hold
	 */
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuilder ret = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Each control char below 0x20 and each of the nine reserved chars becomes _, so a:b/c
			// gives a_b_c and the length is kept.
			if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0)
				ret.append('_');
			else
				ret.append(c);
		}
		return ret.toString();
	}

	/**
	 * Copies a file; true on success
	 */
	public static boolean copyFile2(File src, File dst)
	{
		try
		{
			// An existing target file is overwritten.
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error("FileUtils.copyFile2: " + src + " -> " + dst + ": " + e.toString());
			return false;
		}
	}
}
