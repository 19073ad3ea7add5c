/*
 * Listener for a media reader's lifecycle: create, init, open, metadata extraction and close.
 * MediaReaderFactory fires the create event once the item and properties are set.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderActionNotify
{
	public void onMediaReaderCreate(IMediaReader mediaReader);
	public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
