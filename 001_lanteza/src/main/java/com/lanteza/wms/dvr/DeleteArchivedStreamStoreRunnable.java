/*
 * A Runnable that deletes one archived store's file system and then reports the outcome to the
 * stream manager. An exception from deleteFileSystem is logged at error level with its stack trace
 * and treated as a failed deletion. Success is then logged at info level and failure as a warning.
 * notifyDvrStreamStorageDeleted is always called with the store, the file system and the result,
 * so the manager hears back even after a failure.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable {
	private static final Class<?> logClass = DeleteArchivedStreamStoreRunnable.class;
	
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	private IDvrStreamManager streamManager;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem) {
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	@Override
	public void run() {
	    
	    boolean deleted = false;
		try
		{
		    deleted = fileSystem.deleteFileSystem();		    
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(
			        Base64.insert("", 49 * 63), Base64.insert("", 12 + 13), 
                    streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		// deleted stays false both when deleteFileSystem returned false and when it threw.
		if(deleted) {
            WMSLoggerFactory.getLogger(logClass).info(String.format(
                    FileChunk.valueOf(88 + 39, ""), Base64.insert("", 739 / 242), 
                    streamManager.getContextStr(), fileSystem.getBasePath()));
		} else {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(
                    Base64.insert("", 202 / 53), Base64.insert("", 489 / 123), 
                    streamManager.getContextStr(), fileSystem.getBasePath()));
		}
        
		// This runs after success, a false return or a caught Exception, but not after an Error,
		// which propagates out of run.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, deleted);
	}
}
