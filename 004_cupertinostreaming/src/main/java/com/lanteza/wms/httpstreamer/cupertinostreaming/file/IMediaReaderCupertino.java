/*
 * Declares the reader contract for this streaming path: beyond IMediaReader it fills an index,
 * then fills one packetizer chunk for a single index item using the application context, two ID3
 * frame sets and an encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
    /**
     * Fixed postfix constant shared by implementations of this reader.
     */
    public static final String MEDIAREADER_POSTFIX = "cupertino";

	public void indexFile(IHTTPStreamerCupertinoIndex indexCupertinoBase);

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex indexCupertinoBase, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkObj, boolean requestByBitrate, ID3Frames chunkID3Frames, ID3Frames chunkTimedID3Frames, ICupertinoEncryptor mediacaster);
}
