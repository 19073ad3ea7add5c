package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public boolean isLogToSystem();
	public void createAlignment();
	public void updateAlignment();
	public DvrChunkSpans[] getStoreSpans();
	public DvrChunkSpans[] getStoreSpansUpdate();
	public void createPlaylistMap(DvrChunkSpans[] storeSpans);
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans);
}
