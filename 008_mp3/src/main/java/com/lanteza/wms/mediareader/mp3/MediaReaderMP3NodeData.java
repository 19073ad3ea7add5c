package com.lanteza.wms.mediareader.mp3;

/**
 * Per playlist node data of MediaReaderMP3 (its field nodeData). No code of the tree sets or reads more than the
 * field, so the class has no members.
 */
public class MediaReaderMP3NodeData
{
}
