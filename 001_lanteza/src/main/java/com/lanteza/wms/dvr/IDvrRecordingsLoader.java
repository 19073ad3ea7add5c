/*
 * Contract for loading archived recordings for a stream manager. It is configured with a storage
 * directory, a file system class name and a stream version handler.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setDvrStorageDirectory(String dvrStorageDir);
	public String getDvrStorageDirectory();
	public void setFileSystemClass(String fileSystemClass);
	public String getFileSystemClass();
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler);
}
