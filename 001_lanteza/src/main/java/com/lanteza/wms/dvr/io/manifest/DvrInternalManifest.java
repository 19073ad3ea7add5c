/*
 * Plain subclass that adds nothing to DvrManifestBase; its constructor only runs the base
 * constructor.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest held in memory only: what the manifest reader loads from storage and what a repeater edge
 * receives from its origin.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super();
	}
}
