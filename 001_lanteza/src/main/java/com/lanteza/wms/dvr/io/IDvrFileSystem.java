/*
 * Storage abstraction for DVR data under a base path: one stream container holds named containers,
 * and each container holds named artifacts. Artifacts can be listed, tested, sized, renamed and
 * deleted, and can be addressed alone or within a container.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Fixed path separator for container and artifact names on every host.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean delete(String artifact);
	public boolean delete(String container, String artifact);
	public String[] listContainerArtifacts(String container);
	public String[] listContainers();
	public boolean createContainer(String container);
	public boolean rename(String fromContainer, String toContainer);
	public boolean exists(String artifact);
	public boolean exists(String container, String artifact);
	public boolean doesStreamContainerExist(String name);
	public String getAbsolutePath(String artifact);
	public String getBasePath();
	public long getSize(String artifact);
}
