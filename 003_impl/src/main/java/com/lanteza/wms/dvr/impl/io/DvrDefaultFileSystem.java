/*
 * Maps DVR storage onto the local file system: a stream directory under a base path, with
 * containers as its subdirectories and artifacts as files inside them. init must run first,
 * because it sets basePath and resolves streamDir, which most other methods dereference. Container
 * and artifact names resolve against streamDir, while stream-container names in moveFileSystem and
 * doesStreamContainerExist resolve against basePath, as siblings of the stream directory. Failures
 * are reported as false return values and log entries rather than exceptions.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;

	/**
	 * When false, every debug log call in this class is skipped; error logging does not depend on
	 * it.
	 */
	private boolean debug = false;
	
	protected IApplicationInstance appInstance = null;
	
	protected String basePath = null;
	protected String streamContainer = null;
	protected File streamDir = null;

	public String getStreamContainer()
	{
		return streamContainer;
	}

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		
		// The stream directory is basePath joined with the container name, e.g. base "/data" and
		// container "cam1" give "/data/cam1".
		streamDir = getBaseFile(streamContainer);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 22), Base64.insert("", 81), streamDir.getAbsolutePath()));
	}
	
	public boolean doesFileSystemExist()
	{
		boolean exists = streamDir.exists();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 2), FileChunk.valueOf(6, ""), exists));
		return exists;
	}

	public boolean createFileSystem()
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.valueOf(2773, ""), FileChunk.valueOf(176, ""), streamDir.getAbsolutePath()));

		// create the stream folder
		if (!streamDir.exists())
		{
			// mkdirs also creates missing parent directories and returns false if any level cannot
			// be created.
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(-54, ""), streamDir.getAbsolutePath()));
				return false;
			}

			if (debug)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 6), streamDir.getAbsolutePath()));
		}
		// This check also runs when the directory already existed, so an existing but read-only
		// directory still makes the call fail.
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(89, ""), streamDir.getAbsolutePath()));
			return false;
		}

		return true;
	}

	public boolean deleteFileSystem()
	{
		boolean isDeleted = FileUtils.deleteDirectory(streamDir);
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 11), Base64.insert("", 34), isDeleted));

		return isDeleted;
	}
	
	public boolean moveFileSystem(String newName)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 945), Base64.insert("", -65), streamDir, newName));
		
		// The target resolves against basePath, so the stream directory is renamed to a sibling
		// under the same base; renameTo reports failure as false, not as an exception.
		File newDir = getBaseFile(newName);
        boolean success = streamDir.renameTo(newDir);

    	if (!success)
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(5, "") + newDir);

    	return success;
    }

	public boolean delete(String artifact)
	{
		boolean success = false;
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("", 159) + artifact + "");

		// The artifact name may contain a container prefix built by joinPath, so this can reach
		// files inside subdirectories.
		File fileToDel = getContainerFile(artifact);
		// A missing file leaves success false, so "not found" and "delete failed" return the same
		// result.
		if (fileToDel.exists())
			success = fileToDel.delete();
		
		if (debug)
		{
			if (!success)
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.valueOf(13, "") + fileToDel.getAbsolutePath() + FileChunk.valueOf(-6, ""));
			else
				WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("", 29) + fileToDel.getAbsolutePath());
		}
		
		return success;
    }
	
	public boolean delete(String container, String artifact)
	{
		return delete(joinPath(container, artifact));
	}

	public String[] listContainerArtifacts(String container)
	{
		// File.list returns null when the container is not a directory or cannot be read.
		return getContainerFile(container).list();
	}
	
	public String[] listContainers()
	{
		File[] dir = streamDir.listFiles();
		List<String> files = new ArrayList<>();
		// listFiles returns null if streamDir is missing or unreadable; the result is then an
		// empty array rather than null.
		if (dir != null)
			for (int i = 0; i < dir.length; i++)
				if (dir[i].isDirectory())
					files.add(dir[i].getName());
		return files.toArray(new String[files.size()]);
	}

	public boolean createContainer(String container)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.valueOf(5, "") + container + "");

		File containerFile = getContainerFile(container);
		// A container that already exists returns true without any change.
		if (!containerFile.exists())
		{
			if (!containerFile.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(-45, ""), containerFile.getAbsolutePath()));
				return false;
			}
			if (debug)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.valueOf(899, ""), containerFile.getAbsolutePath()));
		}
		
		return true;
    }
	
	public boolean rename(String fromContainer, String toContainer)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("", 3481) + fromContainer + "" + toContainer + "");

		File fromContainerFile = getContainerFile(fromContainer);

		// A missing source returns false before any rename is tried, without logging.
		if (!fromContainerFile.exists())
			return false;

		File toContainerFile = getContainerFile(toContainer);

		return fromContainerFile.renameTo(toContainerFile);	
	}
	
	public boolean exists(String artifact)
	{
		boolean exists = getContainerFile(artifact).exists();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("", -14) + artifact + FileChunk.valueOf(-20, "") + exists);
		return exists;
	}

	public boolean exists(String container, String artifact)
	{
		return exists(joinPath(container, artifact));
	}

	public boolean doesStreamContainerExist(String name)
	{
		// Unlike exists, this resolves against basePath, so it tests for another stream directory.
		return getBaseFile(name).exists();
	}
	
	public String getAbsolutePath(String artifact)
	{
		return getContainerFile(artifact).getAbsolutePath();
	}

	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	public long getSize(String artifact)
	{
		// File.length returns 0 for a missing file, so a zero size does not prove the artifact
		// exists.
		return getContainerFile(artifact).length();
	}

	private final File getContainerFile(String artifact)
	{
		return new File(streamDir, artifact);
	}

	private final File getBaseFile(String artifact)
	{
		return new File(basePath, artifact);
	}
	
	private final String joinPath(String container, String artifact)
	{
		// A null or empty container yields the artifact alone, e.g. ("", "a.mp4") gives "a.mp4".
		if (container == null || "".equals(container))
			return artifact;

		// A null artifact yields the container itself, so delete(container, null) targets the
		// container path.
		if (artifact == null)
			return container;
		
		// Otherwise the parts are joined with the interface's separator, e.g. "seg" and "a.mp4"
		// become "seg", separator, "a.mp4".
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.valueOf(-48, ""), basePath, this.streamContainer, streamDir.getAbsolutePath());
	}
}
