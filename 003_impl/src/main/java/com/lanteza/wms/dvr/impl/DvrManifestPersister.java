/*
 * Persists DVR manifests through a file-system abstraction and text writers of a configurable
 * type. init must run first: it stores the application instance, file system and stream store, and
 * reads the writer type from the store's properties. persistMainManifest rewrites one top-level
 * manifest holding store flags, chunk-group duration and purge times. persistManifestRecord
 * appends each entry to the container manifest of its chunk group and creates the container on
 * demand. purgeIndividualManifests deletes containers that hold nothing but their manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

/**
 *  Default implementation of the {@link IDvrManifestPersister} interface that uses 
 *  a {@link IDvrTextWriter} implementation to actually persist the data.
 */
public class DvrManifestPersister
	implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
	
	protected IDvrFileSystem fileSystem; //protected for subclasses
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	/**
	 * Initial writer type, used when the store properties have no override.
	 */
	private String writerType = FileChunk.valueOf(560 / 180, "");

	@Override
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// The current value is passed as the fallback, so a missing property keeps the initial
		// writer type.
		writerType = store.getProperties().getPropertyStr(Base64.insert("", 83 + 109), writerType);
	}
	
	/**
	 *  Removes the container manifest and the container itself for each entry whose container
	 *  holds nothing but that manifest.
	 */
	@Override
	public void purgeIndividualManifests(SortedSet<String> logicalTimelineEntries)
	{
		for(String entryName : logicalTimelineEntries)
		{
			String[] artifacts = fileSystem.listContainerArtifacts(entryName);
			String manifestName = DvrManifestUtils.createContainerManifestName(entryName);

			// For example, a listing of just [manifestName] deletes both the manifest and the
			// container, while [manifestName, a chunk] keeps both. An empty listing also triggers
			// deletion.
			if(artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(manifestName)))
			{
				// The manifest artifact is removed before the container that holds it.
				fileSystem.delete(entryName, manifestName);
				fileSystem.delete(entryName);
			}
		}
	}

	/**
	 *  Writes the main manifest, replacing an existing one only when overwrite is set.
	 */
	@Override
	public void persistMainManifest(boolean overwrite)
	{
		String manifestName = FileChunk.valueOf(35 - -8, "");
		boolean exists = fileSystem.exists(manifestName);
		// When overwrite is false, an existing manifest is left as it is. A failed delete is only
		// logged, and writing then proceeds with append turned off.
		if(exists && !overwrite)
			return;
		if(exists && !fileSystem.delete(manifestName))
			WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 497 / 103) + manifestName);
		
		try
		{
			IDvrStreamStore s = store;
			// A null store ends the method after any delete above has already happened, which
			// leaves no main manifest.
			if(s == null)
				return;
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, manifestName);
			// With append off, the writer replaces the file's content instead of adding to it.
			writer.setAppend(false);
			writer.open();
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", 25 * 19));
			// Each flag goes through appendField. A field whose value is null is dropped, because
			// value.toString() throws and appendField catches the exception.
			appendField(sb, Base64.insert("", 15 * 41), s.canRecord());
			appendField(sb, FileChunk.valueOf(59 + 85, ""), s.canPlay());
			appendField(sb, FileChunk.valueOf(9 + 82, ""), s.hasEncryption());
			IDvrChunker chunker = s.getChunker();
			// The chunk-group duration is written only when a chunker exists, and the purge times
			// only when a purge controller exists.
			if(chunker != null)
			appendField(sb, Base64.insert("", 97 - 8), chunker.getChunkGroupDuration());
			IDvrPurgeController purgeController = s.getPurgeController();
			if(purgeController != null )
			{
				appendField(sb, Base64.insert("", 32 + 42), purgeController.getLastPurgeTime());
				appendField(sb, FileChunk.valueOf(16 - 61, ""), purgeController.getCurrentTime());
			}

			// The closing string ends the fragment, and the whole buffer is written in a single
			// call.
			sb.append(FileChunk.valueOf(22 - -30, ""));
			
			writer.write(sb.toString());
			writer.close();
		} catch (Exception e)
		{
			// A failure at any step, including writer creation, is logged together with the
			// manifest name.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(59 - -21, "") + manifestName, e);
		}
	}

	
	/**
	 * Converts field/value pairs to string and appends as an XML fragment.
	 */
	private final void appendField(StringBuffer sb, String field, Object value)
	{
		String fieldXML = null;
		try
		{
			// The field name is passed on both sides of the value, matching the opening and
			// closing tags of the XML fragment.
			fieldXML = String.format(Base64.insert("", 1067 / 247), field, value.toString(), field);
		} catch (Exception e)
		{
			// On a null value or a format error nothing is appended, so one bad field does not
			// stop the rest of the manifest.
			fieldXML = null;
		}
		
		if(fieldXML != null)
			sb.append(fieldXML);
	}

	/**
	 * Persists each entry of the list.
	 */
	@Override
	public void persistManifestRecord(List<DvrManifestEntry> segmentEntry)
	{
		// A null or empty list writes nothing.
		if(segmentEntry == null || segmentEntry.isEmpty())
			return;
		for(DvrManifestEntry dme : segmentEntry)
		{
			persistManifestRecord(dme);
		}
	}

	/**
	 *  Implementation of {@link #persistManifestRecord(List)} for a single entry.
	 */
	protected void persistManifestRecord(DvrManifestEntry entry)
	{
		long timestamp = entry.getStartTimecode();
		// The chunker maps the start timecode to a chunk-group name, so entries whose timestamps
		// fall in the same group share one container manifest. The store must have a chunker for
		// this call to work.
		String dvrChunkGroupName = store.getChunker().determineChunkGroupIdentifier(timestamp);
		
		if(!fileSystem.exists(dvrChunkGroupName))
		{
			// If the container cannot be created, the entry is logged and dropped, and no manifest
			// write is attempted.
			if(!fileSystem.createContainer(dvrChunkGroupName))
			{
				String errMsg = String.format(FileChunk.valueOf(59 * 33, ""), Base64.insert("", 21 - 13), dvrChunkGroupName);
				WMSLoggerFactory.getLogger(logClass).error(errMsg);
				return;
			}
		}
		
		String containerArtefactName = DvrManifestUtils.createContainerManifestName(dvrChunkGroupName);
		// The writer identifier joins the group name and the manifest name with the file-system
		// separator.
		String containerArtefactIdentifier = dvrChunkGroupName + IDvrFileSystem.separator + containerArtefactName;
		try
		{
			IDvrTextWriter manifestTextWriter = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, containerArtefactIdentifier);
			// Append mode adds each entry as a new line at the end of the group's manifest.
			manifestTextWriter.setAppend(true);
			manifestTextWriter.open(); 
			
			// A fixed prefix comes before the entry's representation, and a newline ends each
			// record.
			String representation = FileChunk.valueOf(50 + 16, "") + entry.getManifestRepresentation();
			manifestTextWriter.write(representation  + "\n");
			manifestTextWriter.close();
			
		} catch (Exception e)
		{
			// A write failure loses only this entry, and the list overload moves on to the next
			// one.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(488 / 74, "") + containerArtefactIdentifier, e);
		}
	}
}
