/*
 * Media reader that, beyond the base reader, can build a rendition item's chunk index and fill one
 * chunk from an index entry; HTTPStreamerSanJoseIndexItem keeps only readers that implement it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSanJose extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "sanjose";
	
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItemParent, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk);
}
