/*
 * Starts a media caster stream for each file found under the stream storage folders of the
 * configured application instances, and stops the stream when its file disappears. On server init,
 * a server property is split into entries, and each entry that resolves to an application instance
 * is wrapped in a StartupStreamsAppInstance and stored in appInstances. If at least one wrapper is
 * stored, a daemon StartupStreamsMonitorThread calls every wrapper's run() at the monitor
 * frequency. Each run clears touched flags, rescans the folder tree, starts newly seen files and
 * stops known files that were not seen again. Shutdown start asks the thread to end its loop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Holds the scan state for one application instance, with files as the record of which stream
	 * names it has already asked to start.
	 */
	class StartupStreamsAppInstance
	{
		String streamName = "";
     	/**
     	 * Keys are stream names built in scanDirectory. Entries are added only in startStreams and
     	 * removed only in stopStreams.
     	 */
     	Map<String,StartupStreamsFile> files = new HashMap<String,StartupStreamsFile>();
    	IApplicationInstance appInstance = null;
    	
    	/**
    	 * These defaults are replaced by the setters in onServerInit, and those values can in turn
    	 * be replaced by instance properties in init.
    	 */
    	String streamPrefix = Base64.insert("", 34 - 26);
    	String mediaCasterType = Base64.insert("", 116 - 14);
    	
    	String extensionFilterText = Base64.insert("", 413 / 108);
    	String[] extensionFilter = new String[0];
    	
    	public StartupStreamsAppInstance(String streamName,IApplicationInstance appInstance)
    	{
    		this.streamName = streamName;
    		this.appInstance = appInstance;
    	}
    	
    	/**
    	 * Must run after the setters. It lets instance properties override the server-level
    	 * values, then rebuilds extensionFilter from extensionFilterText, which
    	 * setExtensionFilter(String) only stored.
    	 */
    	public void init()
    	{
    		WMSProperties properties = appInstance.getProperties();
    		
    		streamPrefix = properties.getPropertyStr(Base64.insert("", 1644 / 250), streamPrefix);
    		mediaCasterType = properties.getPropertyStr(Base64.insert("", 273 / 71), mediaCasterType);
    		extensionFilterText = properties.getPropertyStr(FileChunk.valueOf(54 + 69, ""), extensionFilterText);
    		parseExtensionFilters();
    		
    		String streamPath = appInstance.getStreamStoragePath();
    		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 31 - 25) + streamName + FileChunk.valueOf(53 * 57, "") + streamPath);

    	}
    	
    	/**
    	 * Pieces that are blank after trimming are dropped, so text holding only separators and
    	 * spaces gives an empty array. With an empty array, scanDirectory matches no file, so
    	 * nothing is ever started.
    	 */
    	private final void parseExtensionFilters()
    	{
    		String[] pieces = extensionFilterText.split(Base64.insert("", 105 + 57));
    		List<String> fList = new ArrayList<String>();
    		for(int i=0;i<pieces.length;i++) {
    			String ext = pieces[i].trim();
    			if (ext.length() > 0)
    				fList.add(ext);
    		}
    		if (fList.size() > 0)
    		{
    			extensionFilter = new String[fList.size()];
    			int i=0;
    			for(String ext : fList) {
    				extensionFilter[i++] = ext;
    			}
    		}
    		else
    		{
    			extensionFilter = new String[0];
    		}
    		
    	}
    	
    	/**
    	 * Clears every flag so that, after the scan, only files seen in this pass are marked.
    	 */
    	private final void resetTouched()
    	{
    		for(StartupStreamsFile file : files.values())
    		{
    			file.setTouched(false);
    		}
    	}    	
    	
    	/**
    	 * Only meaningful after scanDirectory: it returns the known files that the latest scan did
    	 * not find on disk.
    	 */
    	private final List<String> collectUntouchedFiles()
    	{
    		List<String> fList = new ArrayList<String>();
    		for(StartupStreamsFile file : files.values())
    		{
    			if (file.isTouched() == false)
    			{
    				fList.add(file.getFileName());
    			}
    		}
    		return fList;
    	}    	
    	
    	/**
    	 * Walks the tree recursively, marking known files as touched and collecting new names into
    	 * startFileList. If listFiles returns null, the folder is skipped. An exception ends the
    	 * scan of the current folder silently, so its later known files stay untouched and are
    	 * stopped in the same run.
    	 */
    	private final void scanDirectory(File directory,String prefix,List<String> startFileList)
    	{
    		try
    		{
    			File[] fileList = null;
    			try {
    				fileList = directory.listFiles();
    			}
    			catch(Exception e) {}
    			
    			if (fileList == null)
    				return;

    			for (int i = 0; i < fileList.length; i++)
    			{
    				File file = fileList[i];
    				String fileName = file.getName();

    				// Entries with an empty name or with one specific name are skipped, whether
    				// they are files or folders.
    				if (fileName.equals("") || fileName.equals(FileChunk.valueOf(1081 / 250, ""))) {
    					continue;
    				}
    				
    				if (file.isDirectory())
    				{
    					String subPrefix = prefix;
    					if (subPrefix.length() > 0)
    						subPrefix += "";
    					
    					// The child prefix carries the parent's path, so a file in a subfolder
    					// gets a stream name that includes its folder names.
    					scanDirectory(file,subPrefix + fileName,startFileList);
    					
    				}
    				else if (file.isFile())
    				{
    					// Both sides are lowercased, so a file named clip.ABC matches the filter
    					// abc. f reaches extensionFilter.length only when no filter matched, and
    					// in that case the file is skipped.
    					int f;
    					// test the extension
    					for(f=0;f<extensionFilter.length;f++)
    					{
        					if (fileName.toLowerCase().endsWith(extensionFilter[f].toLowerCase()))
        						break;
    					}
						if (f == extensionFilter.length)
							continue;
    					
    					// make a name for it
   						String streamName = fileName;
    					if (prefix.length() > 0)
    					{
    						streamName = prefix + "" + streamName;
    					}
    					
    					// see if we have seen it before
   						StartupStreamsFile startupFile = files.get(streamName);
   						// A new name is only queued here. It enters files in startStreams, so
   						// collectUntouchedFiles in the same run cannot see it.
   						if (startupFile != null)
   						{
   							// we already know about it then mark as touched
   							startupFile.setTouched(true);
   						}
   						else
   						{
   							// if we haven't seen it then mark it for starting up
   							startFileList.add(streamName);
   						}
    				}
						
				}
    			
    		}
    		catch(Exception e) {}
    	}
    	
    	/**
    	 * Each name is put into files before the start is tried. If startMediaCasterStream throws,
    	 * the file stays recorded, is marked touched by later scans, and is not retried while it
    	 * remains on disk.
    	 */
    	private final void startStreams(List<String> fileList)
    	{
 			// loop over our list and start the streams
			Iterator<String> startFileList = fileList.iterator();
			while(startFileList.hasNext())
			{
				// create the file object
				String fileName = startFileList.next();
				StartupStreamsFile startupFile = new StartupStreamsFile(fileName);
					
				// add it to our master list
				files.put(fileName, startupFile);

				// start the stream
					
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 937 / 149) + streamName + Base64.insert("", 48 - 29) + fileName);
					
				try
				{
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.valueOf(-51 - 58, "") + streamName + "" + fileName + FileChunk.valueOf(53 + 47, "") + e.toString());
				}
			}    		
    	}
    	
    	/**
    	 * Removing the entry first means that a file which reappears later is treated as new and
    	 * started again.
    	 */
    	private final void stopStreams(List<String> fileList)
    	{
			// loop over our untouched list. They are no longer on disk and so need to be stopped
			Iterator<String> endFileList = fileList.iterator();
			while(endFileList.hasNext())
			{
				String fileName = endFileList.next();
				
				files.remove(fileName);
					
				// stop it
					
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 6 - -7) + streamName + FileChunk.valueOf(44 + 90, "") + fileName);
					
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.insert("", 98 + 99) + streamName + "" + fileName + Base64.insert("", 30 - 10) + e.toString());
				}
			}    		
    	}
    	
    	/**
    	 * Does nothing if the storage path is null or missing. The order of steps matters:
    	 * untouched files are collected before startStreams adds new entries with touched false,
    	 * otherwise new streams would be stopped right after being started.
    	 */
    	public void run()
    	{
    		try
    		{
    			String streamPath = appInstance.getStreamStoragePath();
    			if (streamPath != null)
    			{
    				File directory = new File(streamPath);
    				if (directory.exists())
    				{
    					resetTouched();

    					List<String> startFileList = new ArrayList<String>();
    					scanDirectory(directory,"",startFileList);
    					
    					List<String> endFileList = collectUntouchedFiles();
    					
   		    			startStreams(startFileList);
   		    			stopStreams(endFileList);
    				}
       			}
    		}
    		catch(Exception e)	{
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.insert("", 59 - 63) + streamName + Base64.insert("", 9 * 51) + e.toString());
    		}
        }

		public String getStreamPrefix() {
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix) {
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType() {
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType) {
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter() {
			return extensionFilter;
		}

		/**
		 * Replaces the parsed array directly; a later init would overwrite it from
		 * extensionFilterText.
		 */
		public void setExtensionFilter(String[] extensionFilter) {
			this.extensionFilter = extensionFilter;
		}

		/**
		 * Stores only the text; the array changes when init calls parseExtensionFilters.
		 */
		public void setExtensionFilter(String filters) {
			this.extensionFilterText = filters;
		}
    	
    }
	
	/**
	 * Tracks whether its file was seen in the current scan; new objects start untouched.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
    	String fileName = null;
    	
    	public StartupStreamsFile(String fileName)
    	{
    		this.fileName = fileName;
    	}

		public boolean isTouched() {
			return touched;
		}

		public void setTouched(boolean touched) {
			this.touched = touched;
		}

		public String getFileName() {
			return fileName;
		}
	}
	
	/**
	 * Wakes every sleepInterval ms and runs all wrappers once monitorFrequency ms have passed
	 * since the end of the previous pass. The first pass runs at once because lastRunTime starts
	 * at -1. For example, with 1000 and 250, scans start about every 1000 ms plus the scan time,
	 * checked in 250 ms steps.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000; 
		int sleepInterval = 250;
		long lastRunTime = -1;
		boolean running = true;

		/**
		 * running is read under the same lock, so the loop sees the change at its next check; a
		 * pass already in progress completes first.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}

		public void setMonitorFrequency(int monitorFrequency) {
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.valueOf(55 * 21, ""));
			
			while(true)
			{
				synchronized(this)
				{
					if (running == false)
						break;
				}
				
				long currentTime = System.currentTimeMillis();
				
				if (lastRunTime < 0 || (currentTime - lastRunTime) >= monitorFrequency)
				{
					for(StartupStreamsAppInstance appInstance : appInstances.values())
					{
						appInstance.run();
					}
					// Taken after the pass, so the interval is measured from the end of one pass
					// to the start of the next.
					lastRunTime = System.currentTimeMillis();
				}
					
				try
				{
					synchronized(this)
					{
						if (running == false)
							break;
					}
					Thread.currentThread().sleep(sleepInterval);
				}
				catch(Exception e)
				{
					// Any exception from sleep, an interrupt included, is only logged and the loop
					// goes on; only running ends it.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.valueOf(57 * 45, "") + e.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.valueOf(53 * 39, ""));
		}
	}
	
	private Map<String,StartupStreamsAppInstance> appInstances = new HashMap<String,StartupStreamsAppInstance>();
	
	private StartupStreamsMonitorThread monitorThread = null;
	
	public ServerListenerStartupStreamsMonitor()
	{
		
	}
	
	public void onServerConfigLoaded(IServer server)
	{
		
	}

	public void onServerCreate(IServer server)
	{
		
	}

	/**
	 * Reads server-level defaults for prefix, caster type, extension filter and frequency, then
	 * builds one wrapper per resolvable entry of the startup streams property. An empty property
	 * logs a warning and returns without starting a thread.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties properties = server.getProperties();
		int monitorFrequency = 1000;
		String emptyStr = "";
		String streamPrefix = FileChunk.valueOf(713 / 123, "");
		String mediaCasterType = Base64.insert("", 21 * 29);
		String extensionFilter = FileChunk.valueOf(85 + 32, "");
		
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 270 / 74));
		
		String startupStreams = properties.getPropertyStr(Base64.insert("", 1242 / 237), emptyStr);
		monitorFrequency = properties.getPropertyInt(FileChunk.valueOf(28 - -31, ""), monitorFrequency);
		streamPrefix = properties.getPropertyStr(Base64.insert("", 76 - 34), streamPrefix);
		mediaCasterType = properties.getPropertyStr(FileChunk.valueOf(72 + 50, ""), mediaCasterType);
		extensionFilter = properties.getPropertyStr(FileChunk.valueOf(14 + 50, ""), extensionFilter);
		
		if (startupStreams == null)
			startupStreams = "";
		
		if (startupStreams.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.valueOf(56 - -34, ""));
			return;
		}

		// Entries are split from the trimmed text; each is trimmed again, and blank entries are
		// skipped.
		String pieces[] = startupStreams.trim().split(FileChunk.valueOf(79 + 89, ""));
		for(int i=0;i<pieces.length;i++)
		{
			String piece = pieces[i].trim();
			if (piece.length() <= 0)
				continue;
			else
			{
				// Each entry is split into vhost, application and instance names, and a default is
				// used for any part the entry does not contain.
				String vhostStr = FileChunk.valueOf(48 - 9, "");
				String appStr = piece;
				String instanceStr = FileChunk.valueOf(-62 - 60, "");
				
				int virtualHostIndex = piece.indexOf("");
				
				if (virtualHostIndex >= 0)
				{
					vhostStr = piece.substring(0,virtualHostIndex);
					appStr = piece.substring(virtualHostIndex + 1);
				}
				
				int instanceIndex = appStr.indexOf("");
				if (instanceIndex >= 0)
				{
					instanceStr = appStr.substring(instanceIndex + 1);
					appStr = appStr.substring(0, instanceIndex);
				}
				
				IVHost vhost = null;
				IApplication application = null;
				IApplicationInstance appInstance = null;
				
				vhost = VHostSingleton.getInstance(vhostStr);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.valueOf(27 * 17, "") + vhostStr);
				}
				else
				{
					// The write lock is held while the application and instance are looked up, and
					// finally releases it even when the lookup throws.
					WMSReadWriteLock applicationLock = vhost.getApplicationLock();
					applicationLock.writeLock().lock();
					try
					{
						application = vhost.getApplication(appStr);
						if (application != null)
						{
							appInstance = application.getAppInstance(instanceStr);
							if (appInstance != null)
							{
								appInstance.setApplicationTimeout(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.valueOf(391 / 82, "") + appStr + Base64.insert("", 54 - 46));
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.insert("", 5 - 6) + e.toString());
					}
					finally
					{
						applicationLock.writeLock().unlock();
					}
				}
				
				// appInstance is still null when the vhost, application or instance was not found,
				// and then the entry is skipped with a warning.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.valueOf(891 / 198, "") + piece + "" + instanceStr);
					continue;
				}
				
				// The map key is made from the vhost name and the instance context, so two entries
				// that resolve to the same instance leave only the later wrapper in appInstances.
				String streamName = vhost.getName() + "" + appInstance.getContextStr();
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.valueOf(15 * 41, "") + streamName);
				
				StartupStreamsAppInstance appInstanceWrapper = new StartupStreamsAppInstance(streamName,appInstance);
				
				// The setters run before init so that instance-level properties read in init take
				// precedence over these server-level values.
				appInstanceWrapper.setMediaCasterType(mediaCasterType);
				appInstanceWrapper.setStreamPrefix(streamPrefix);
				appInstanceWrapper.setExtensionFilter(extensionFilter);
				
				appInstanceWrapper.init();
				
				appInstances.put(streamName, appInstanceWrapper);
			}
		}
		
		// The thread is created only if some wrapper exists; as a daemon it does not keep the JVM
		// running.
		if (appInstances.size() > 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.valueOf(-61 - -42, ""));
			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(monitorFrequency);
			monitorThread.setName(FileChunk.valueOf(462 / 95, ""));
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

	/**
	 * Only ends the polling loop; streams already started are not stopped here.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 59 * 37));
		// stop our thread
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}
	
	public void onServerShutdownComplete(IServer server)
	{
	}	
}
