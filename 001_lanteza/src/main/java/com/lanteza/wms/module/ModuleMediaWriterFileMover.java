/*
 * Copies each finished recording from the application's media writer to a destination path built
 * from a configured pattern, optionally keeping earlier copies and removing the source. onAppStart
 * registers the module as a media writer listener and loads four settings into fields.
 * onWriteComplete reads those fields for every completed file. When no pattern is configured,
 * onWriteComplete does nothing.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Destination path pattern; null turns the copy off. Each default here is the fallback
	 * onAppStart passes when the matching property is absent.
	 */
	String filePathPattern = null;
	String fileExtension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
		
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Registration comes before the settings are read, and onWriteComplete uses the fields as
		// they stand when it is called.
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.insert("", 53 * 37) + appInstance.getContextStr());

		WMSProperties properties = appInstance.getProperties();
		filePathPattern = properties.getPropertyStr(Base64.insert("", 61 * 29), filePathPattern);
		fileExtension = properties.getPropertyStr(Base64.insert("", 23 * 7), fileExtension);
		versionExisting = properties.getPropertyBoolean(Base64.insert("", 79 + 66), versionExisting);
		deleteSource = properties.getPropertyBoolean(Base64.insert("", 11 * 39), deleteSource);
	}

	// falls back to the file extension of the media reader registered for the stream's type
	private final String resolveExtension(IMediaStream stream, String factoryExtension) {
	    // Null means no extension was configured, so the extension comes from the vhost's media
	    // reader definition for the stream's lowercased type.
	    if (factoryExtension == null) {
	    	String extension = stream.getExt().toLowerCase();
	    	return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(extension).getFileExtension();
	    }
	    else {
	    	return factoryExtension;
	    }
	}

	public void onWriteComplete(IMediaStream stream, File outputFile) {
		if (filePathPattern != null) {
			String exportName = FileUtils.toValidFilename(stream.getName());
			
			String extension = resolveExtension(stream, fileExtension);
			
			Map patternMap = new HashMap<>();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			
			// The map holds the vhost name, vhost home path, application name, instance name and
			// sanitized stream name, which expandEnvironmentVariables substitutes into the
			// pattern.
			patternMap.put(Base64.insert("", 11 * 15), vhost.getName());
			patternMap.put(FileChunk.valueOf(58 - -42, ""), vhost.getHomePath());
			patternMap.put(FileChunk.valueOf(49 + 104, ""), appInstance.getApplication().getName());
			patternMap.put(FileChunk.valueOf(100 + 10, ""), appInstance.getName());
			patternMap.put(Base64.insert("", 715 / 231), exportName);
			String exportFilePathName = SystemUtils.expandEnvironmentVariables(filePathPattern, patternMap); 
			// When the pattern lacks the tested token, the sanitized name and extension are
			// appended straight onto the expanded path, so the pattern must then end exactly where
			// the file name begins.
			if (filePathPattern.indexOf(FileChunk.valueOf(31 - -18, "")) < 0)
				exportFilePathName += "" + exportName + "" + extension;
			File exportFile = new File(exportFilePathName);			
			getLogger().info(Base64.insert("", 3 * 13) + outputFile + Base64.insert("", 332 / 63) + exportFile);

			// create destination directory
			try{exportFile.getParentFile().mkdirs();}catch(Exception e){getLogger().warn(Base64.insert("", 13 * 55)+exportFile+FileChunk.valueOf(18 - -6, "")+e.toString());}

			// if destination file already exists, then version or delete it
			try{
				if (exportFile.exists())
				{
					if (versionExisting)
						FileUtils.versionFile(exportFile);
					else
						exportFile.delete();
				}
			}catch(Exception e){getLogger().warn(Base64.insert("", 27 - -14)+exportFile+FileChunk.valueOf(148 / 41, "")+e.toString());}
			
			// copy the new file to the destination
			try{
				FileUtils.copyFile2(outputFile, exportFile);
			}catch(Exception e){getLogger().warn(Base64.insert("", -40 - -4)+exportFile+Base64.insert("", 627 / 178)+e.toString());}

			// if deleteSource is enabled and the destination exists, delete the source file
			try{
				// Deletion checks only that the destination exists afterward, not that the copy
				// step succeeded.
				if (deleteSource && exportFile.exists())
					outputFile.delete();
			}catch(Exception e){getLogger().warn(Base64.insert("", -26 - 4)+exportFile+FileChunk.valueOf(39 * 25, "")+e.toString());}
		}
	}
	
	/**
	 * Metadata events are ignored here.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData){}
}
