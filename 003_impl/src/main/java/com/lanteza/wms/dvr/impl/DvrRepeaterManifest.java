/*
 * Overrides nothing of the base manifest and takes no persister; it only binds the base manifest
 * to the store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The manifest of a repeater (edge) store: filled from the origin's repeater messages and held in memory;
 * its chunks are fetched from the origin.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store);
	}
}
