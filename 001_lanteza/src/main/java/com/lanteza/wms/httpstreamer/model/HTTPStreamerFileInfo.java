/*
 * Name, byte size and length of one streamed file; the extension is worked out from the name on
 * each call.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		if (fileName == null)
			return null;
		int ind = fileName.lastIndexOf('.');
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		// No dot, or a dot only in a directory part or at the start of the last part, gives an
		// empty string; e.g. a/b.mp4 has ind 3 and sep 1, so mp4 is returned, while a/.cfg has ind
		// 2, equal to sep+1, so it gives "".
		if (ind <= sep + 1)
			return "";
		return fileName.substring(ind + 1);
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
