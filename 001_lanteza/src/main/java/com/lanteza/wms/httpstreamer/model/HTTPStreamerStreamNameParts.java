/*
 * Holder for a stream name in four forms: as given, resolved, as repeater name and its extension.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String resolvedName = null;
	public String repeaterName = null;
	public String streamExt = null;
}
