/*
 * Property set of a stored stream's main manifest, tagged with the URI it belongs to; toString
 * prints both.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The main manifest of a stored stream: its URI and the properties it holds (can record, can play, has
 * encryption, chunk duration, purge times).
 */
public class DvrManifestHolder extends WMSProperties
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructor and read only by toString.
	 */
	private String uri = null;

	public DvrManifestHolder(String uri)
	{
		this.uri = uri;
	}

	@Override
	public String toString()
	{
		return "DvrManifestHolder[uri:" + uri + " properties:" + super.toString() + "]";
	}
}
