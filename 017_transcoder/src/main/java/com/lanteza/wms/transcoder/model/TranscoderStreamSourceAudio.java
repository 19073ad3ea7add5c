package com.lanteza.wms.transcoder.model;

/**
 * The audio of the transcoder's source.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
