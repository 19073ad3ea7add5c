/*
 * Subclasses RandomAccessFile to give the project its own type. Both constructors pass straight to
 * the superclass, which throws FileNotFoundException when the file can't be opened in the given
 * mode.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The project's RandomAccessFile
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
