/*
 * Callbacks through a store's lifecycle, from create through init to destroy. It also receives
 * notices that a manager loaded the store's storage, or that the storage was deleted, together
 * with whether the file delete succeeded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore streamStore);
	public void dvrStreamStoreInit(IDvrStreamStore streamStore);
	public void dvrStreamStoreDestroy(IDvrStreamStore streamStore);
	public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);
	public void dvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean fileDeleteSucceeded);
}
