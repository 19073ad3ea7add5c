/*
 * Holds the tracks of a movie atom in two ways: a list in the order they were added, and a map
 * keyed by track ID. Tracks are grouped into audio, video and data kinds by comparing each track's
 * minf type with the constant type lists. The typed getters find the Nth track of a kind and then
 * check its sample table's format, returning null when the check fails. It also keeps a user-data
 * atom and a PlayReady media info object.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	/**
	 * The audio and video lists each have one entry, while the data list has two, so a track with
	 * either data type counts as data.
	 */
	public static final String[]	MINFTYPES_AUDIO	= new String[] { Base64.insert("", 42 - 45) };
	public static final String[]	MINFTYPES_VIDEO	= new String[] { Base64.insert("", 351 / 74) };
	public static final String[]	MINFTYPES_DATA	= new String[] { FileChunk.valueOf(183 / 48, "mimb"), Base64.insert(" %!.", -31 - 26) };

	/**
	 * Indexes into this list are the trackIndex values used by getTrak and removeTrak; removing a
	 * track shifts the ones after it down.
	 */
	List<QTAtomtrak>				tracks			= new ArrayList<QTAtomtrak>();
	/**
	 * Kept apart from the list, so putTrack and removeTrak do not affect each other.
	 */
	Map<Integer, QTAtomtrak>		tracksById		= new HashMap<Integer, QTAtomtrak>();

	QTAtomudta						udtaAtom		= null;

	PlayReadyMediaInfo				playReadyInfo	= null;

	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom ref)
	{
		super(ref.type, ref.offset, ref.size, ref.headerSize);
	}
	
	public void putTrack(int trackID, QTAtomtrak track)
	{
		tracksById.put(new Integer(trackID), track);

	}

	public QTAtomtrak getTrackById(int trackID)
	{
		return tracksById.get(new Integer(trackID));
	}

	public void addTrak(QTAtomtrak qtAtomtrak)
	{
		tracks.add(qtAtomtrak);
	}

	public QTAtomtrak removeTrak(int ix)
	{
		return tracks.remove(ix);
	}

	/**
	 * Returns null for an index past the end, but a negative index still throws from
	 * ArrayList.get.
	 */
	public QTAtomtrak getTrak(int ix)
	{
		if(ix < tracks.size())
			return tracks.get(ix);
		else
			return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	// returns the trackIndex-th track of the given minf types, or the last match if there are fewer
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int trackIndex)
	{
		int localIndex = 0;
		QTAtomtrak track = null;
		Set<String> minfTypeSet = new HashSet<String>();
		for(int ix = 0;ix < minfTypes.length;ix++)
		{
			minfTypeSet.add(minfTypes[ix]);
		}

		// For tracks of types [video, audio, audio] and trackIndex 1, the first audio match sets
		// track and moves localIndex to 1, and the second matches and breaks. A trackIndex of 5
		// also returns the second audio track, and null comes back only when nothing matches.
		for(QTAtomtrak atrack : tracks)
		{
			if(atrack == null)
				continue;
			
			String minfType = atrack.getMinfType();
			if(minfTypeSet.contains(minfType))
			{
				track = atrack;
				if(trackIndex == localIndex)
					break;
				localIndex++;
			}
		}
		return track;
	}

	/**
	 * Skips null entries and counts each track whose minf type is in the given list.
	 */
	public int getTrackCountByMinf(String[] minfTypes)
	{
		int trackCount = 0;
		Set<String> minfTypeSet = new HashSet<String>();
		for(int ix = 0;ix < minfTypes.length;ix++)
		{
			minfTypeSet.add(minfTypes[ix]);
		}

		for(QTAtomtrak atrack : tracks)
		{
			if(atrack == null)
				continue;
			
			String minfType = atrack.getMinfType();
			if(minfTypeSet.contains(minfType))
				trackCount++;
		}
		return trackCount;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * Returns an empty string when there is no matching track or its sample table reports an
	 * invalid audio format.
	 */
	public String getAudioTrackLanguage(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, trackIndex);
		boolean validSample = false;
		try
		{
			// With no track, stblAtom is null and the next line throws, which the empty catch
			// swallows, leaving track null. If a link in the chain is null on a track that was
			// found, the exception skips the format check and the found track is kept.
			QTAtomstbl stblAtom = track == null? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			validSample = stblAtom.isValidAudioFormat();
			if (!validSample)
				track = null;
		}
		catch (Exception e)
		{
		}

		return (track == null ? "" : track.getLanguageStr());
	}
	
	public String getDataTrackLanguage(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, trackIndex);
		boolean validSample = false;
		try
		{
			QTAtomstbl stblAtom = track == null? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			validSample = stblAtom.isValidDataFormat();
			if (!validSample)
				track = null;
		}
		catch (Exception e)
		{
		}

		return (track == null ? "" : track.getLanguageStr());
	}

	/**
	 * Same lookup and format check as the other typed getters, but it tests the video format and
	 * returns the track itself.
	 */
	public QTAtomtrak getVideoTrack(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO, trackIndex);
		boolean validSample = false;
		try
		{
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			validSample = stblAtom.isValidVideoFormat();
			if (!validSample)
				track = null;
		}
		catch (Exception e)
		{
		}

		return track;
	}

	public QTAtomtrak getAudioTrack(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, trackIndex);
		boolean validSample = false;
		try
		{
			QTAtomstbl stblAtom = track == null? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			validSample = stblAtom.isValidAudioFormat();
			if (!validSample)
				track = null;
		}
		catch (Exception e)
		{
		}

		return track;
	}

	public QTAtomtrak getDataTrack(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, trackIndex);
		boolean validSample = false;
		try
		{
			QTAtomstbl stblAtom = track == null? null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			validSample = stblAtom.isValidDataFormat();
			if (!validSample)
				track = null;
		}
		catch (Exception e)
		{
		}

		return track;
	}
	
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}
	
}
