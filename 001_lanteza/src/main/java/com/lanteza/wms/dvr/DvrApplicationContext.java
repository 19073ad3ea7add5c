/*
 * A mutable holder of one application's DVR settings, bound to an application instance when it is
 * constructed. Storage dir and archive strategy start as fixed strings, store name as empty,
 * window duration as 0, and the repeater origin URL as null until it is set. The setters store any
 * value as given without checking it. toString formats all five settings in field order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * Per-application DVR settings.
 */
public class DvrApplicationContext {
	private IApplicationInstance applicationInstance = null;
    private String storageDir = Base64.insert("", 17 - -48);
    private String storeName = "";
    private String archiveStrategy = FileChunk.valueOf(55 - 43, "");
    /**
     * The window duration is 0 until setWindowDuration is called, and that setter accepts any int,
     * including negative values.
     */
    private int windowDuration = 0;

    /**
     * The repeater origin URL stays null until it is set, and toString then prints it as null.
     */
    private String repeaterChunkOriginUrl;
	
	public DvrApplicationContext(IApplicationInstance applicationInstance) {
		this.applicationInstance = applicationInstance;
	}
	
	public String getStorageDir() {
		return storageDir;
	}
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	public String getStoreName() {
		return storeName;
	}
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	public String getArchiveStrategy() {
		return archiveStrategy;
	}
	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}
	public int getWindowDuration() {
		return windowDuration;
	}
	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}
	
    public String getRepeaterChunkOriginUrl() {
        return repeaterChunkOriginUrl;
    }

    public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
        this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
    }

    @Override
	public String toString() {
		return String.format(FileChunk.valueOf(9 * 37, ""), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
