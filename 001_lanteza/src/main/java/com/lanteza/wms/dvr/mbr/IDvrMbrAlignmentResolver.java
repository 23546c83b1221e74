package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public boolean isLogToSystem();
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logGaps, boolean logMatching);
	public void createAlignment();
	public void updateAlignment();
	public DvrChunkSpans[] getStoreSpans();
	public DvrChunkSpans[] getStoreSpansUpdate();
	public void removeDuplicateGaps(DvrChunkSpans[] arrayDvrChunkSpans);
	public void createPlaylistMap(DvrChunkSpans[] arrDvrChunkSpans);
	public void updatePlaylistMap(DvrChunkSpans[] arrDvrChunkSpans);
	public void setLogging(boolean logToSystem, boolean verbose);
}
