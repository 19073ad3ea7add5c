/*
 * DvrManifestWriterFactory instantiates this contract and calls init before returning it. The
 * remaining methods take a list of manifest entries, a force flag, and a sorted set of names to
 * exclude.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister {

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore streamStore);

	public void persistManifestRecord(List<DvrManifestEntry> manifestEntryList);
	
	public void persistMainManifest(boolean force);
	
	public void purgeIndividualManifests(SortedSet<String> excludeList);

}
