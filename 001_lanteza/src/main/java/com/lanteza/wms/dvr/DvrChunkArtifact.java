/*
 * Describes a stored chunk by container name, artifact name and size, and joins the two names with
 * the DVR file system separator to give its path.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;
	
	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	/**
	 * A container c and artifact a give c, the separator, then a; a null part appears as the text
	 * null.
	 */
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.valueOf(-45 - 22, ""), container, artifact, size);
	}
}
