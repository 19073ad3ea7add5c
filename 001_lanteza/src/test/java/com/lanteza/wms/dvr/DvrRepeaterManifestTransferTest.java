package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrRepeaterManifestTransferTest
{
	private static DvrRepeaterHolder sendAndReceive(DvrRepeaterHolder holder)
	{
		DvrRepeaterHolderSerialized sent = holder.serialize(null);
		byte[] wire = new byte[sent.getHlen()];
		System.arraycopy(sent.getHeader(), sent.getHoffset(), wire, 0, sent.getHlen());
		return DvrRepeaterHolder.deserialize(wire, 0, wire.length);
	}

	@Test
	public void originManifestIsRebuiltAtTheEdge()
	{
		// origin: a named time map record and four video chunks
		DvrInternalManifest origin = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(origin.getNextTimeMapIndex(), 0, 0, 70000, 5000000, new TimeMapRecord(0, 70000, 5000000, "seg1")));
		for (long dvr = 0; dvr < 8000; dvr += 2000)
			entries.add(new DvrManifestChunkEntry(9, origin.getNextChunkIndex(), dvr, dvr + 2000, 70000 + dvr, 5000000 + dvr, new DvrChunkArtifact("c0", "v" + dvr, 100)));
		origin.addToManifest(entries);

		List<DvrRepeaterHolder> outgoing = new ArrayList<DvrRepeaterHolder>();
		outgoing.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, 1, "s_0", origin));
		DvrRepeaterHolder.addEntriesToRepeaterHolders("s_0", 1, outgoing, origin.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders("s_0", 1, outgoing, origin.getRecordedEntries(9));
		DvrManifestEntryRangeGroup purge = new DvrManifestEntryRangeGroup();
		purge.addRange(new DvrManifestEntryRange(9, 0, 0));
		outgoing.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, 2, "s_0", purge));

		// edge: apply what arrives
		IDvrManifest edge = null;
		for (DvrRepeaterHolder out : outgoing)
		{
			DvrRepeaterHolder in = sendAndReceive(out);
			assertNotNull(in);
			assertEquals("s_0", in.getVersionedStreamName());
			switch (in.getRepeaterType())
			{
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
				edge = in.getManifest();
				break;
			case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
				edge.addToManifest(in.getManifestEntries());
				break;
			case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
				edge.purgeEntries(in.getEntryRanges());
				break;
			}
		}

		assertNotNull(edge);
		assertNull(edge.getRecordedEntryByIndex(9, 0));
		assertEquals(3, edge.getRecordedEntries(9).size());
		DvrManifestChunkEntry last = (DvrManifestChunkEntry)edge.getLastRecordedEntry(9);
		assertEquals(6000, last.getStartTimecode());
		assertEquals(8000, last.getStopTimecode());
		assertEquals("v6000", last.getDvrArtifact().getPath().substring(last.getDvrArtifact().getPath().length() - 5));
		assertEquals("seg1", edge.getTimeMap().getTimeMap().get(0).name);
		assertEquals(origin.getTimeMap().toDvr(75000, IDvrConstants.DvrTimeScale.PACKET_TIME), edge.getTimeMap().toDvr(75000, IDvrConstants.DvrTimeScale.PACKET_TIME));
	}
}
