package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import java.util.SortedSet;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	public boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> versions);
	public boolean shouldLoadStreamVersion(String streamBaseName, Integer version, SortedSet<Integer> allVersions);
	public IApplicationInstance getAppInstance();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setDvrStorageDirectory(String dvrStorageDir);
	public String getDvrStorageDirectory();
	public void setFileSystemClass(String fileSystemClass);
	public String getFileSystemClass();
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler);
}
