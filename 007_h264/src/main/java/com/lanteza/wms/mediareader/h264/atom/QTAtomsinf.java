/*
 * Atom that carries the PlayReady info of an encrypted entry; null until setPlayReadyTrackInfo is
 * called, and read through QTAtomstbl.getPlayReadyTrackInfo.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * The protection scheme information atom (sinf) of an encrypted sample entry.
 */
public class QTAtomsinf extends QTAtom
{
	private PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom ref)
	{
		super(ref);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
