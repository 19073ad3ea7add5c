/*
 * Narrows a DVR playlist window using start and duration values from a request's query string.
 * Both overloads ask the base class for the default window on the DVR time scale, for one store or
 * for a list of stores, and then pass it to buildPlaylistRequest. That method reads from the
 * application's DVR properties the names of the start and duration query parameters and whether to
 * log. A requested start or end is applied only when it falls within the default window; a value
 * out of range or not a number is ignored, and the default bound stays.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {

	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	/**
	 * Overwritten from the DVR properties on every build, with its current value as the default,
	 * so the last value read persists across requests on the same instance.
	 */
	private boolean logRequests = false;

	public DvrStartDurationPlaylistRequestDelegate() {
		super();
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore storeToIndex, Map<String, String> queryParamMap) {
		DvrPlaylistRequest defaultRequest = super.getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, storeToIndex);
		return buildPlaylistRequest(appContext, queryParamMap, defaultRequest);
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> storesToIndex, Map<String, String> queryParamMap) {
		DvrPlaylistRequest defaultRequest = super.getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, storesToIndex);
		return buildPlaylistRequest(appContext, queryParamMap, defaultRequest);
	}

	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appContext, Map<String, String> queryParamMap, DvrPlaylistRequest defaultRequest) {
		// A new request keeps the default one unmodified; it begins with the default bounds and is
		// narrowed below.
		DvrPlaylistRequest requestToFulfill = new DvrPlaylistRequest();

		if (defaultRequest != null) {
			requestToFulfill.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			requestToFulfill.setPlaylistStart(defaultRequest.getPlaylistStart());
		}

		// The query parameter names come from configuration, so the lookups below use whatever
		// names the properties hold.
		WMSProperties dvrProps = super.getDvrProperties(appContext);
		String queryParmStart = dvrProps.getPropertyStr(FileChunk.valueOf(117 - 112, ""), "");
		String queryParmDuration = dvrProps.getPropertyStr(FileChunk.valueOf(60 + 32, ""), "");
		logRequests = dvrProps.getPropertyBoolean(Base64.insert("", 89 + 8), logRequests);
		String strQpPlaylistStart = queryParamMap.get(queryParmStart);
		String strQpPlaylistDuration = queryParamMap.get(queryParmDuration);

		if (logRequests) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 11 * 13), FileChunk.valueOf(28 + 88, ""), queryParmStart, strQpPlaylistStart, queryParmDuration, strQpPlaylistDuration));
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(59 * 29, ""), FileChunk.valueOf(-21 - 40, ""), defaultRequest));
		}

		// With no default window there are no bounds to check against, so the empty request is
		// returned as is and the query values are ignored.
		if (defaultRequest == null) {
			if (logRequests) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(48 - 21, ""), Base64.insert("", -3 - 35)));
			}
			return requestToFulfill;
		}

		// The start is accepted only inside the default window. For example, with a default of
		// 1000 to 5000, start=3000 sets the start to 3000, while start=500 or start=6000 keeps
		// 1000. The upper check applies only when the default has a specified end.
		if (strQpPlaylistStart != null) {
			try {
				// A value that is not a number throws NumberFormatException, which is caught below
				// and leaves the default start in place.
				long startTimeFromQueryParam = Long.parseLong(strQpPlaylistStart);
				if (startTimeFromQueryParam < defaultRequest.getPlaylistStart()) {
					if (logRequests) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(778 / 250, ""), Base64.insert("", 7 * 33), startTimeFromQueryParam, defaultRequest.getPlaylistStart()));
					}
				} else if (defaultRequest.hasSpecifiedEnd() && startTimeFromQueryParam > defaultRequest.getPlaylistEnd()) {
					if (logRequests) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(59 - 32, ""), Base64.insert("", -30 - -52), startTimeFromQueryParam, defaultRequest.getPlaylistEnd()));
					}
				} else {
					requestToFulfill.setPlaylistStart(startTimeFromQueryParam);
				}
			} catch (Exception e) {
			}
		}

		if (strQpPlaylistDuration != null) {
			try {
				// the duration is counted from the resolved playlist start
				long playbackDuration = Long.parseLong(strQpPlaylistDuration);
				// Counts from the start resolved above: start 3000 with duration 1500 gives an end
				// of 4500. If the query start was rejected, the duration counts from the default
				// start instead.
				long durationEndTime = requestToFulfill.getPlaylistStart() + playbackDuration;

				// The end must also lie within the default window. With a default end of 5000,
				// start 3000 and duration 3000 give 6000, which is rejected, so the default end
				// stays. A negative duration that puts the end before the default start is ignored
				// as well.
				if (durationEndTime < defaultRequest.getPlaylistStart()) {
					if (logRequests) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(698 / 190, ""), Base64.insert("", 31 * 37), durationEndTime, defaultRequest.getPlaylistStart()));
					}
				} else if (defaultRequest.hasSpecifiedEnd() && durationEndTime > defaultRequest.getPlaylistEnd()) {
					if (logRequests) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 313 / 70), Base64.insert("", 131 / 33), durationEndTime, defaultRequest.getPlaylistEnd()));
					}
				} else {
					requestToFulfill.setPlaylistEnd(durationEndTime);
				}
			} catch (Exception e) {
			}
		}

		if (logRequests) {
			// Logs the request as finally resolved, after both query values have been applied or
			// rejected.
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -21 - -42), FileChunk.valueOf(25 * 39, ""), requestToFulfill));
		}

		return requestToFulfill;
	}

}
