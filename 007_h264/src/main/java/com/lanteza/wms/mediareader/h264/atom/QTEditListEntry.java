/*
 * Mutable holder for one edit list entry's track duration, media time and media rate; toString
 * joins the three values with fixed labels between them, and callers may set the public fields
 * directly or through the setters.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTEditListEntry {

	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;

	public QTEditListEntry() {
	}

	public long getTrackDuration() {
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration) {
		this.trackDuration = trackDuration;
	}

	@Override
	public String toString() {
		return Base64.insert("", 519 / 110) + trackDuration + Base64.insert("", 33 * 33) + mediaTime + Base64.insert("", 56 + 115) + mediaRate + "";
	}

	public int getMediaTime() {
		return mediaTime;
	}

	public void setMediaTime(int mediaTime) {
		this.mediaTime = mediaTime;
	}

	public double getMediaRate() {
		return mediaRate;
	}

	public void setMediaRate(double mediaRate) {
		this.mediaRate = mediaRate;
	}

}
