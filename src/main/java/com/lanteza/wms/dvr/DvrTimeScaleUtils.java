package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time to DVR time through a stream's time map.
 */
public class DvrTimeScaleUtils
{
	/**
	 * @return the request in DVR time, or null when there is no store, manifest or request
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		// A missing store or manifest gives null, the same as a null request.
		if (store == null || store.getManifest() == null)
			return null;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	/**
	 * Returns a new request in DVR time. A DVR time request is copied unchanged. Packet and UTC times
	 * are mapped through the time map; a time before the first mapping falls on the start of the
	 * recording (DVR time 0). An open end stays open.
	 * @return the request in DVR time, or null when there is no request
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;

		IDvrConstants.DvrTimeScale scale = request.getTimeScale();
		// The result is always a new request, so the caller's request is never changed.
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);

		// Without a time map, packet and UTC times are passed through unchanged as if they were
		// DVR times.
		if (scale == null || scale == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
		{
			dvrRequest.setPlaylistStart(request.getPlaylistStart());
			dvrRequest.setPlaylistEnd(request.getPlaylistEnd());
			return dvrRequest;
		}

		dvrRequest.setPlaylistStart(toDvr(timeMap, request.getPlaylistStart(), scale));
		// An unspecified end keeps the new request's default, so the end stays open.
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(toDvr(timeMap, request.getPlaylistEnd(), scale));
		return dvrRequest;
	}

	private static long toDvr(IDvrTimeMap timeMap, long time, IDvrConstants.DvrTimeScale scale)
	{
		long dvrTime = timeMap.toDvr(time, scale);
		// A negative mapping means a time before the first mapping, and it is clamped to DVR time
		// 0.
		return dvrTime < 0 ? 0 : dvrTime;
	}
}
