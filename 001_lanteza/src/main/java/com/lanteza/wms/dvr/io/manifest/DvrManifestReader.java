/*
 * Rebuilds the in-memory DVR manifest from storage. loadManifestFromFileSystem first reads the
 * main manifest with DvrPrimaryManifestParser. It then lists the containers, parses each one's
 * entries with DvrManifestContainerParser, and converts them by type into chunk, metadata,
 * time-map and codec entries that are added to the manifest. Afterwards it may purge entries based
 * on two main-manifest properties. getManifest and getMainManifestInfo expose the result, so they
 * are meaningful only after a load call.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the DVR manifest from the file system. The resulting manifest can be retrieve using {@link #getManifest()}
 *
 */
public class DvrManifestReader
{
    /** LOG: Logger for this class */
    private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;

    /** fileSystem: file system the manifest is read from */
    private IDvrFileSystem fileSystem;

    /** appInstance: application instance */
    private IApplicationInstance appInstance;

    /** manifest: parsed manifest */
    private IDvrManifest manifest = new DvrInternalManifest();

    /** mainManifest: main manifest container descriptor */
    private DvrManifestHolder mainManifest = null;

    /** artifactExistenceOptional: on load, allow artifacts to be missing */
    private boolean artifactExistenceOptional = false;

    public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
    {
        this.fileSystem = fileSystem;
        this.appInstance = appInstance;
    }

    /**
     * @return Retrieve the loaded manifest contents
     */
    public IDvrManifest getManifest()
    {
        return manifest;
    }

    /**
     * @return Retrieves the main manifest container/db descriptor
     */
    public DvrManifestHolder getMainManifestInfo()
    {
        return mainManifest;
    }

    /**
     * When set, chunk and metadata entries are kept even if their artifact file is missing; call
     * this before loading.
     */
    public void setArtifactDoesntNeedToExistToLoad(boolean artifactExistenceOptional) {
        this.artifactExistenceOptional = artifactExistenceOptional;
     }
    
    /**
     * Triggers the loading of the manifest from the file system
     *
     * @return true if success; false otherwise
     *
     * Note: after calling this function a call to {@link #getManifest()} will return the manifest contents
     */
    public boolean loadManifestFromFileSystem()
    {
        boolean loadResult = false;

        // Both fields are reset first, so results of an earlier load never survive a new call,
        // even a failed one.
        this.manifest = new DvrInternalManifest();
        mainManifest = null;

        try
        {
            DvrPrimaryManifestParser reader = new DvrPrimaryManifestParser(appInstance, fileSystem);
            this.mainManifest = reader.retrieveManifest();
            
            // Without a main manifest nothing else is read and the method returns false.
            if (this.mainManifest != null)
            {
            	DvrManifestContainerParser containerParser = new DvrManifestContainerParser(appInstance, fileSystem);
            	String[] containerList = this.fileSystem.listContainers();
            	if (containerList != null && containerList.length > 0)
            	{
            		for(int iContainer = 0; iContainer < containerList.length; iContainer++)
            		{
            			String containerName = containerList[iContainer];
            			
            			MediaCodecInfoAudio acc = null;
            			MediaCodecInfoVideo vcc = null;
            			
            			List<DvrEntryHolder> entries = containerParser.retrieveContainerManifest(containerName);
            			// Null means the container's text could not be loaded; that container is
            			// skipped and the rest still load.
            			if (entries != null)
            			{
            				List<DvrManifestEntry> realEntries = new ArrayList<DvrManifestEntry>();
            				for(DvrEntryHolder containerEntry : entries)
            				{
            					DvrManifestEntry e = null;

            					// Cleared per entry so a codec entry never reuses codecs decoded
            					// for an earlier one.
            					acc = null;
            					vcc = null;
            					switch(containerEntry.type)
            					{
            						// Types 8, 9 and 18 become chunk entries backed by an artifact
            						// of the given path and size. When the artifact must exist and
            						// does not, e stays null and the entry is dropped.
            						case 8:
            						case 9:
            				        case 18:
            				        	// The file-system check runs only when the flag is off,
            				        	// because || short-circuits.
            				        	if (artifactExistenceOptional || doesArtifactExist(containerName, containerEntry.path))
            				        	{
                				        	DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, containerEntry.path, containerEntry.size);
                				        	e = new DvrManifestChunkEntry(containerEntry.type, containerEntry.index, containerEntry.start, containerEntry.stop, containerEntry.packetTime, containerEntry.utcTime, artifact);
                				        	
                				        	// Encryption info is attached only when the entry
                				        	// carried that attribute.
                				        	if (containerEntry.encBase64 != null)
                				        	{
                				        		DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
                				        		encInfo.deserializeBase64(containerEntry.encBase64);
                				        		
                				        		((DvrManifestChunkEntry)e).setEncryptions(encInfo);
                				        	}
            				        	}
                				        break;
            					        
            				        // Type 0 is a metadata entry whose metadata attribute is
            				        // Base64-decoded into its byte payload; it goes through the
            				        // same artifact check.
            				        case 0:
            				        	if (artifactExistenceOptional || doesArtifactExist(containerName, containerEntry.path))
            				        	{
                				        	DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, containerEntry.path, containerEntry.size);
            					        	byte[] metadataBuf = Base64.decode(containerEntry.metadata);
            						    	e = new DvrManifestOnMetadataEntry(containerEntry.index, containerEntry.start, containerEntry.packetTime, containerEntry.utcTime, artifact, metadataBuf);
            				        	}
            						    break;
            						    
            				        // Type 998 is a time-map entry built from the timing fields
            				        // and name. It has no artifact, so no existence check applies.
            				        case 998:
            				        	TimeMapRecord record = new TimeMapRecord(containerEntry.dvrTime, containerEntry.packetTime, containerEntry.utcTime, containerEntry.name);
            				        	e = new DvrManifestTimeMapEntry(containerEntry.index, containerEntry.chunkIndex, containerEntry.start, containerEntry.packetTime, containerEntry.utcTime, record);
            				        	break;
            				        	
            					    // Type 999 is a codec entry; a codec whose decoded bytes are
            					    // null or empty stays null in the entry.
            					    case 999:
            					    	
            					    	byte[] baAcc = Base64.decode(containerEntry.audioCodec);
           					    		if (baAcc != null && baAcc.length > 0)
            					    	{
            					    		acc = new MediaCodecInfoAudio();
            					    		acc.deserialize(baAcc, 0, baAcc.length);            	
            					    	}

            					    	byte[] baVcc = Base64.decode(containerEntry.videoCodec);
            					    	if (baVcc != null && baVcc.length > 0)
            					    	{
            					    		vcc = new MediaCodecInfoVideo();
            					    		vcc.deserialize(baVcc, 0, baVcc.length);            	
            					    	}
            					    	
            					    	e = new DvrManifestCodecEntry(containerEntry.index, containerEntry.start, containerEntry.packetTime, containerEntry.utcTime, acc, vcc);
            					    	
            					    	break;
            					    	
            						// Any other type is logged with the holder's text and skipped.
            						default:
            							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.valueOf(1676 / 254, "") + containerEntry);
            							break;
            					}		
            					
            					if (e != null)
                					realEntries.add(e);
            				}
            				
            				// Entries go to the manifest one container at a time, in the order the
            				// file system listed the containers.
            				manifest.addToManifest(realEntries);
            			}
            		}        		
            	}
            	
            	// Purging needs both properties positive and more than 10000 apart. For example,
            	// start 50000 with skip 65000 differs by 15000 and purges the entries chosen for
            	// 50000, while skip 55000 differs by 5000 and keeps everything.
            	long startTime = this.mainManifest.getPropertyLong(FileChunk.valueOf(40 - -32, ""), 0);
            	if (startTime > 0)
            	{
            		long skipTime = this.mainManifest.getPropertyLong(FileChunk.valueOf(63 * 7, ""), 0);
            		
            		if (skipTime > 0 && Math.abs(skipTime-startTime) > 10000)
            		{
            			DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(startTime);
            			manifest.purgeEntries(group);
            		}
            	}
            	
            	// Reached only when no exception occurred. An exception returns false but may
            	// leave entries from earlier containers in the manifest.
            	loadResult = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(-49 - -3, ""), Base64.insert("", 1051 / 177)), e);
            e.printStackTrace();
        }

        return loadResult;
    }
    
    /**
     * Returns false when no file system was given; otherwise asks the file system whether the
     * artifact exists in the container.
     */
    protected boolean doesArtifactExist(String containerName, String artifactPath)
    {
        boolean doesExist = false;
        
    	if (fileSystem != null)
    	{
    		doesExist = fileSystem.exists(containerName, artifactPath);
    	}
    	
    	return doesExist;
    }
}
