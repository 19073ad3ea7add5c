/*
 * Three public fields with no behaviour; startTime begins at -1 and duration at 0 until the
 * builder sets them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A live data-track fragment being built: start time and duration (100ns units) and its text payload.
 */
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
