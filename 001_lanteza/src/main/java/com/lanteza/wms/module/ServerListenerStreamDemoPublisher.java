/*
 * At server start, builds looping published streams from a configured list of items, and closes
 * them at shutdown. onServerInit finds one vhost and reads the list. It parses each item into
 * key/value settings, builds an ordered list of input files from a playlist file in the
 * application's storage folder or from a single name, optionally shuffles it, and creates a
 * repeating Stream that queues the files. Each created publisher is kept in publishers, which
 * onServerShutdownStart walks to close the streams before emptying it. Errors while creating one
 * stream are logged and the remaining items continue.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2 {
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * Pairs a created stream with the raw list item it came from; stream is set to null once
	 * closed.
	 */
	class DemoPublisher {
		Stream stream = null;
		String listItem = null;
	}
	
	/**
	 * Filled only by onServerInit and emptied only by onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	public void onServerCreate(IServer server){};
	public void onServerConfigLoaded(IServer server){}
	
	public void onServerInit(IServer server){
		try
		{
			IVHost vhost = VHostSingleton.getInstance(Base64.insert("", 529 / 89));
			// Without this vhost nothing can be published, so init stops after a warning.
			if (vhost == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", -40 - -25));
				return;
			}
			
			String streamsList = null;
			// The list property falls back to another property's value, which itself defaults to
			// null; if both are absent, streamsList stays null and init returns at the check
			// below.
			String defaultStreamsList = server.getProperties().getPropertyStr(FileChunk.valueOf(125 + 4, ""), streamsList);
			streamsList = server.getProperties().getPropertyStr(Base64.insert("", 35 * 13), defaultStreamsList);
			if (streamsList == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.valueOf(666 / 131, ""));
				return;
			}
			
			// Items are split on one separator and parts on another; items and parts that are
			// empty after trimming are skipped.
			String[] listItems = streamsList.split(Base64.insert("", 27 + 85));
			for(int i=0; i < listItems.length; i++) {
				String listItem = listItems[i].trim();
				if (listItem.length() > 0) {
					String appName = null;
					String streamName = null;
					String playlist = null;
					String defaultExtension = Base64.insert("", 467 / 91);
					List<String> inputFiles = new ArrayList<String>();
					
					boolean isRandom = false;
					// Per-item defaults: 80 for the time offset between items, no shuffle,
					// metadata sending off; every item starts again from these.
					int timeOffsetBetweenItems = 80;
					boolean isSendOnMetadata = false;
					
					String[] listParts = listItem.split(Base64.insert("", 40 + 57));
					for(int x=0; x < listParts.length; x++) {
						String listPart = listParts[x].trim();
						if (listPart.length() > 0) {
							int p = listPart.indexOf("");
							if (p >= 0) {
								// The key is the text before position p and the value the text
								// after it, both trimmed; keys are compared ignoring case.
								String key = listPart.substring(0,p).trim();
								String val = listPart.substring(p+1).trim();
								if (key.equalsIgnoreCase(FileChunk.valueOf(1080 / 210, ""))) {
									appName = val;
								} else if (key.equalsIgnoreCase(FileChunk.valueOf(-31 - 40, ""))) {
									streamName = val;
								} else if (key.equalsIgnoreCase(FileChunk.valueOf(92 - 86, ""))) {
									playlist = val;
								} else if (key.equalsIgnoreCase(FileChunk.valueOf(423 / 81, ""))) {
									isSendOnMetadata = val.toLowerCase().startsWith("")||val.toLowerCase().startsWith("");
								} else if (key.equalsIgnoreCase(FileChunk.valueOf(17 * 25, ""))) {
									try {
										// A value that does not parse as an int leaves the 80
										// default, or an earlier value from the same item, and
										// logs a warning.
										timeOffsetBetweenItems = Integer.parseInt(val);
									}catch(Exception e) {
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", -2 - -40)+val+Base64.insert("", 17 * 59)+e.toString());
									}
								} else if (key.equalsIgnoreCase(FileChunk.valueOf(26 - -27, ""))) {
									isRandom = (val.toLowerCase().startsWith("")||val.toLowerCase().startsWith(""));
								} else {
									// Unknown keys are logged together with the item and otherwise
									// ignored.
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", -66 - 15)+listItem+Base64.insert("", 1360 / 208)+key);
								}
							}
						}
					}
					
					// if the playlist parameter is present we will setup the input files dynamically
					if (playlist != null) {
						// decodeStreamExtension returns the name at index 0 and the extension at
						// index 1, using defaultExtension when the playlist value carries none.
						String[] playlistParts = ModuleUtils.decodeStreamExtension(playlist, defaultExtension);
						playlist = playlistParts[0];
						String playlistExtension = playlistParts[1];
						// Only one extension causes the playlist to be read as a file; any other
						// gives a single input made of the extension followed by the name.
						if (playlistExtension.equalsIgnoreCase(FileChunk.valueOf(21 * 49, ""))) {
							IApplication vhostApp = vhost.getApplication(appName);
							if (vhostApp == null) {
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.valueOf(965 / 150, "")+listItem+FileChunk.valueOf(-44 - -51, "")+appName);
							} else {
								// The playlist file is resolved against the storage path of a
								// named instance of the application; a missing application,
								// instance or file each ends with a warning and an empty input
								// list.
								IApplicationInstance vhostAppInstance = vhostApp.getAppInstance(FileChunk.valueOf(5 * 55, ""));
								if (vhostAppInstance == null) {
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.valueOf(-26 - 45, "")+listItem+FileChunk.valueOf(33 + 122, "")+appName);
								} else {
									String fullFilePath = vhostAppInstance.getStreamStoragePath()+"" + playlist;
									File playlistFile = new File(fullFilePath);
									if (!playlistFile.exists()) {
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 1180 / 173) + listItem + Base64.insert("", 65 + 99) + fullFilePath);
									} else {
										// read in the playlist
										String fileList = "";
										try{
											BufferedReader in = new BufferedReader(new FileReader(playlistFile));
											String line;
											// Each kept line becomes an input file, in file order;
											// fileList joins them only for the log line. A read
											// error keeps the lines read before it.
											while ((line = in.readLine()) != null) {
												line = line.trim();
												if (line.startsWith("") || line.length() == 0)
													continue;
												inputFiles.add(line);
												if (fileList.length() > 0)
													fileList += "";
												fileList += line;
											}
											
										}catch(Exception e){
											WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(88 + 32, "")+listItem+FileChunk.valueOf(61 - 39, "")+fullFilePath+Base64.insert("", -56 - 36) + e.toString());
										}
										
										WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 683 / 101) + fileList);
									}
								}
							}
						}
						else
							inputFiles.add(playlistExtension+"" + playlist);
					}
					
					if (isRandom && inputFiles.size() > 0) {
						// Shuffles by repeatedly removing an element at a random index from the
						// shrinking list and appending it. With three files the draws are
						// nextInt(3), nextInt(2), nextInt(1), so each file appears exactly once.
						// The seed is the current time.
						Random random = new Random(System.currentTimeMillis());
						List<String> inputFilesTmp = new ArrayList<String>();
						while(inputFiles.size() > 0) {
							inputFilesTmp.add(inputFiles.remove(random.nextInt(inputFiles.size())));
						}
						inputFiles = inputFilesTmp;
					}
					
					// An item needs an application, a stream and a playlist; only the first
					// missing one is warned about, and the item is skipped. A playlist file that
					// yielded no lines still passes, creating a stream with nothing queued.
					if (appName == null)
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.valueOf(473 / 83, "")+listItem+FileChunk.valueOf(69 + 12, ""));	
					else if (streamName == null)
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", -26 - 33)+listItem+Base64.insert("", 926 / 158));	
					else if (playlist == null)
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 41 * 17) + listItem + Base64.insert("", 796 / 202));	
					else {
						try {
							DemoPublisher demoPublisher = new DemoPublisher();
							demoPublisher.listItem = listItem;
							
							demoPublisher.stream = Stream.createInstance(vhost, appName, streamName);
							// The stream repeats its queue and waits the parsed offset between
							// items.
							demoPublisher.stream.setRepeat(true);
							demoPublisher.stream.setTimeOffsetBetweenItems(timeOffsetBetweenItems);
							demoPublisher.stream.setSendOnMetadata(isSendOnMetadata);
							
							int fileCount = 0;
							for(String fileName:inputFiles) {
								// The fourth argument is true only for the first file, so only
								// that call differs from the others.
								demoPublisher.stream.play(fileName, 0, -1, fileCount==0);
								fileCount++;
							}
							
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 1006 / 186) + appName+FileChunk.valueOf(5 - -6, "") + playlist + FileChunk.valueOf(839 / 208, "")+streamName+Base64.insert("", 13 + 28)+isSendOnMetadata);
							// The publisher is added only after every call above succeeded; an
							// exception leaves this item out and moves on to the next.
							publishers.add(demoPublisher);
						}catch(Exception e) {
							WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 37 * 47) + listItem + FileChunk.valueOf(41 * 33, "")+e.toString());
						}

					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 342 / 50) + e.toString());
		}
	}
	public void onServerShutdownStart(IServer server){
		try
		{
			for(DemoPublisher demoPublisher:publishers) {
				// Streams that are already closed are skipped.
				if (demoPublisher.stream == null )
					continue;
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", -28 + 47)+demoPublisher.stream.getPublisher().getAppInstance().getContextStr()+""+demoPublisher.stream.getName());
					// closeAndWait errors are swallowed so that one stream cannot stop the rest
					// from closing; the field is set to null only on success.
					try {demoPublisher.stream.closeAndWait(); demoPublisher.stream=null;}catch(Exception e) {}
			}
			// Clearing drops every entry, including any whose close failed.
			publishers.clear();
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 70 + 87) + e.toString());
		}
	}
	public void onServerShutdownComplete(IServer server){}

}
