/*
 * Extends the base manifest with persistence. Added entries go to the persister as one record, and
 * the main manifest is written at initialize, on refresh, and after a purge that removed
 * something. With a null persister nothing is written.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The manifest of a recording store: held in memory and written through its {@link IDvrManifestPersister}
 * (each added entry into the manifest of its chunk container, the store's state into the main manifest).
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	protected IDvrManifestPersister persister = null;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super(store);
		this.persister = persister;
	}

	@Override
	public void initialize()
	{
		// Unlike refreshManifest, this write does not check refreshDisabled.
		super.initialize();
		if (persister != null)
			persister.persistMainManifest(false);
	}

	@Override
	protected void persistEntries(List<DvrManifestEntry> entries)
	{
		if (persister != null)
			persister.persistManifestRecord(entries);
	}

	@Override
	public void refreshManifest()
	{
		if (persister != null && !refreshDisabled)
			persister.persistMainManifest(true);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = super.purgeEntries(rangeGroup);
		// A purge that removed nothing writes nothing.
		if (!removed.isEmpty())
			refreshManifest();
		return removed;
	}
}
