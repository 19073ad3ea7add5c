/*
 * Handles per-client stream commands: creating, publishing, playing, seeking, pausing, closing and
 * probing streams. Most public methods take the calling client, the request and its AMF parameter
 * list, read their arguments from index 3 onward, and find the target stream in the application
 * instance's MediaStreamMap, usually by the request's source id. They then change that stream,
 * queue ResponseFunction messages on the client's ResponseFunctions, or answer with sendResult.
 * play and play2 only parse arguments and then hand off to the private switchStream, stopStream or
 * playStream according to switchMode. Stream changes run inside synchronized(stream), so
 * concurrent handlers for the same stream are serialized. The length and bitrate queries open
 * files through a media reader bound to a throwaway disconnected stream.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Declares no fields, so all state lives in the client, the application instance's stream map and
 * the streams themselves. getAppInstance, getParamString, getParamBoolean, sendResult and
 * getLogger are called unqualified and are not declared here, so they are inherited.
 */
public class ModuleCore extends ModuleBase {

	/**
	 * Allocates the next stream index for this client, creates the stream under it, and returns
	 * the index to the caller as the command result.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params) {

		MediaStreamMap streams = getAppInstance(client).getStreams();

		// The index is reserved first so that the following getStream call, with its create flag
		// set to true, builds the stream under a fresh id.
		int streamId = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, streamId, true); // create stream
		if (stream != null)
		{
			// The creation is logged only while the client is still connected; the logged text
			// includes the client's stream type and the new id.
			if (client.isConnected())
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(11 * 43, ""), "", 200,
						FileChunk.valueOf(59 * 35, "") + client.getStreamType() + Base64.insert("", 61 * 53) + streamId);
		}
		((Client) client).setLastStreamId(streamId);
		// This runs even when getStream returned null, and setLastStreamId above is also
		// unconditional, so getLastStreamId later reports this id either way.
		sendResult(client, params, streamId);
	}

	/**
	 * Replaces the stream at a caller-chosen id: it closes and removes any existing stream there,
	 * then creates a new one under the same id.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streams = getAppInstance(client).getStreams();

		// Stays 0 unless a numeric id is supplied, and zero or negative ids make the whole method
		// a no-op.
		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			// Type code 0 is read as a Double and truncated, so 5.0 gives stream id 5; any other
			// type leaves the id at 0.
			if (item.getType() == 0)
				streamId = ((Double) item.getValue()).intValue();
		}

		// For example, an id of 3 for which a stream already exists first closes that stream
		// through the client and then drops it from the map.
		if (streamId > 0)
		{
			// close current stream
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
				// The closed stream leaves the map before the lookup below, which passes true to
				// create a stream under the same id.
				streams.removeStream(client, streamId);
			}

			// open new stream
			IMediaStream newStream = streams.getStream(client, streamId, true);
			// Unlike createStream, the last stream id is updated only when the new stream exists.
			if (newStream != null)
			{
				// Log the event
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class)
							.info(null, newStream, Base64.insert("", 33 * 45), "", 200,
									FileChunk.valueOf(6 + 62, "") + client.getStreamType() + FileChunk.valueOf(27 * 3, "") + streamId);

				((Client) client).setLastStreamId(streamId);
			}
		}
	}

	/**
	 * Stops or forgets a stream by name for any client, not only the caller. The name in parameter
	 * 3 is stripped of its extension and query part. A stream found under that name is closed
	 * through its own owning client; otherwise the name is cleared from the stream map.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		FileChunk.valueOf(27 * 35, "");

		if (params.size() >= 4)
		{
			// May be null when the parameter is missing, in which case the name parsing below is
			// skipped.
			String streamName = getParamString(params, 3);

			MediaStreamMap streams = getAppInstance(client).getStreams();

			String streamExt = "";
			String queryString = "";
			String streamNameUrlDecode = FileChunk.valueOf(266 / 45, "");

			if (streamName != null)
			{
				// Returns a two-element array: index 0 becomes the bare name and index 1 the
				// extension.
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamNameUrlDecode);
				streamName = streamParts[0];
				streamExt = streamParts[1];

				// The name is cut at the split index only when this search string is absent; the
				// text after the index goes to queryString and the text before it stays as the
				// name.
				boolean hasQueryKeyValues = (streamName.indexOf(Base64.insert("", 5 * 63)) >= 0) ? true : false;
				int indexOfPhraseQuery = streamName.indexOf("");

				if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
				{
					queryString = streamName.substring(indexOfPhraseQuery + 1);
					streamName = streamName.substring(0, indexOfPhraseQuery);
				}

			}

			// Make sure to stop any publishing streams
			boolean clearstreamnames = true;
			// Looked up by name across the whole application rather than by this client's ids, so
			// a stream published by another client can be found here.
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null)
			{
				IClient stream_client = stream.getClient();
				if (stream_client != null)
				{
					// A failure to close is logged but not rethrown, and the flag below is still
					// cleared, so the name is not removed from the map in that case.
					try
					{
						((Client) stream_client).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(Base64.insert("", 29 * 27) + streamName + FileChunk.valueOf(42 + 107, "") + e.toString());
					}
					// Closing through the owning client is left to handle the name, so
					// clearStreamName is skipped.
					clearstreamnames = false;
				}
			}
			// Reached when no stream has the name or the stream has no owning client.
			if (clearstreamnames)
				streams.clearStreamName(streamName);
		}
	}

	/**
	 * Reports the id last stored by createStream or initStream on this client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, ((Client) client).getLastStreamId());
	}

	/**
	 * Closes the stream at the id given in parameter 3 and removes it from the map; a missing or
	 * non-numeric id leaves 0 and nothing happens.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streams = getAppInstance(client).getStreams();

		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == 0)
				streamId = ((Double) item.getValue()).intValue();
		}

		// Close runs before removal, so the stream is still registered while it shuts down.
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);

			((Client) client).closeOpenStream(stream);
			streams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts publishing on the stream at the request's source id, or closes it when no usable name
	 * is given. It parses the name, extension, query and publish mode, checks publish access, and
	 * queues the status responses. Only then does it switch the stream into its publishing state
	 * and notify listeners.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
		double clientId = client.getClientId();
		String streamName = null;
		String queryString = "";
		// Default extension handed to decodeStreamExtension, which may replace it with one found
		// in the name.
		String streamExt = FileChunk.valueOf(35 - -35, "");
		// The request's source id chooses which of this client's streams is published.
		int streamId = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			// Only type code 2 is read, as a String; any other type leaves the name null, which
			// leads to the close path at the end.
			if (item.getType() == 2)
			{
				streamName = (String) item.getValue();
				if (streamName != null)
				{
					streamName = streamName.trim();
					// A name equal, ignoring case, to either fixed string counts as no name, so
					// the request closes the stream instead of publishing.
					if (streamName.equalsIgnoreCase(FileChunk.valueOf(47 - -26, ""))
							|| streamName.equalsIgnoreCase(FileChunk.valueOf(17 - -36, "")))
						streamName = null;
				}
			}
		}

		if (streamName != null)
		{
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamParts[0];
			streamExt = streamParts[1];

			boolean hasQueryKeyValues = (streamName.indexOf(Base64.insert("", 9 - 25)) >= 0) ? true : false;
			int indexOfPhraseQuery = streamName.indexOf("");

			if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
			{
				queryString = streamName.substring(indexOfPhraseQuery + 1);
				streamName = streamName.substring(0, indexOfPhraseQuery);
			}

			// append starts from the stream's current flag and is false when there is no stream;
			// the publish mode below can only turn it on.
			IMediaStream stream = streams.getStream(client, streamId);
			boolean record = false;
			boolean append = (stream == null) ? false : stream.isAppend();

			// The optional mode in parameter 4 is split on a separator, and only its first part is
			// compared. Two values turn on record and a third turns on append, so, for example,
			// the append value leaves record false and sets append true.
			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				if (item.getType() == 2)
				{
					String[] publishModeParts = ((String) item.getValue()).split(Base64.insert("", 44 - 38));
					if (publishModeParts.length > 0)
					{
						if (publishModeParts[0].compareToIgnoreCase(Base64.insert("", 9 - 24)) == 0
								|| publishModeParts[0].compareToIgnoreCase(Base64.insert("", 662 / 195)) == 0)
							record = true;
						if (publishModeParts[0].compareToIgnoreCase(Base64.insert("", -49 - 54)) == 0)
							append = true;
					}
				}
			}

			// Without a stream at this id nothing is queued or logged, so the request has no
			// visible effect.
			if (stream != null)
			{
				// Locking the stream keeps the access check and the state changes below atomic
				// with respect to the other handlers that lock the same stream.
				synchronized (stream) // for thread safe
				{
					// Index 1 of the access array governs publishing; the play helpers below use
					// index 0.
					boolean[] access = stream.getAccess(client, streamName);
					// Built against the stream's own client and response object, and tagged with
					// the stream id so the reply is tied to that stream.
					ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.valueOf(35 * 33, ""), 0.0);
					response.setSrc(streamId);

					// Allowed path: the info object gets four entries, the third a text followed
					// by the stream name and the fourth the caller's client id.
					if (access[1])
					{
						AMFDataObj obj1 = new AMFDataObj();
						obj1.put(FileChunk.valueOf(-23 - 61, ""), new AMFDataItem(Base64.insert("", 37 - 7)));
						obj1.put(Base64.insert("", 17 * 63), new AMFDataItem(Base64.insert("", -59 - 41)));
						obj1.put(FileChunk.valueOf(7 - -61, ""), new AMFDataItem(FileChunk.valueOf(38 - 56, "") + streamName + ""));
						obj1.put(FileChunk.valueOf(-39 - -54, ""), new AMFDataItem(clientId));
						response.addBody(obj1);

						// empty message flagged as a break
						byte[] breakBytes = {};
						// An empty payload marked with doBreak; it is added to the queue before
						// the status response, which is queued only after this if/else.
						ResponseFunction breakResponse = new ResponseFunction(client);
						breakResponse.addBytes(breakBytes);
						breakResponse.doBreak = true;
						respFunctions.add(breakResponse);
						// Marks the stream so a publish-stop log event is written when publishing
						// ends.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// Denied path: the same four-entry shape with different values, and no
						// break message.
						AMFDataObj obj1 = new AMFDataObj();
						obj1.put(Base64.insert("", 44 + 59), new AMFDataItem(FileChunk.valueOf(51 * 15, "")));
						obj1.put(FileChunk.valueOf(126 + 52, ""), new AMFDataItem(FileChunk.valueOf(-59 - -31, "")));
						obj1.put(FileChunk.valueOf(918 / 145, ""), new AMFDataItem(Base64.insert("", 10 - -34) + streamName + ""));
						obj1.put(Base64.insert("", 78 + 21), new AMFDataItem(clientId));
						response.addBody(obj1);
					}
					// One status response is queued in both the allowed and the denied case.
					respFunctions.add(response);

					// The stream's fields are set only on success, and all of them before
					// startPublishing, so the running publish sees the final name, extension,
					// query and flags.
					if (access[1])
					{
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(queryString);
						((Client) client).addPublishStreams(stream);

						if (access[1])
						{
							// When recording, a second status response is queued after the first
							// and the record-stop log flag is set; otherwise play/publish
							// listeners of the stream map are notified instead.
							if (record)
							{
								ResponseFunction recordResponse = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								recordResponse.createDefaultMessage(FileChunk.valueOf(-39 - -22, ""), 0.0);
								recordResponse.setSrc(streamId);
								AMFDataObj obj2 = new AMFDataObj();
								obj2.put(FileChunk.valueOf(41 * 33, ""), new AMFDataItem(Base64.insert("", 29 * 59)));
								obj2.put(Base64.insert("", 45 * 41), new AMFDataItem(Base64.insert("", 95 - 31)));
								obj2.put(Base64.insert("", 53 * 53), new AMFDataItem(FileChunk.valueOf(21 * 9, "") + streamName + ""));
								obj2.put(FileChunk.valueOf(-63 - -33, ""), new AMFDataItem(clientId));
								recordResponse.addBody(obj2);
								respFunctions.add(recordResponse);
								stream.setSendRecordStopLogEvent(true);
							}
							else
								streams.notifyPlayPublish(stream);
						}

						// Publishing starts before the log entries and the final
						// notifyActionPublish, so listeners are called on a stream that is already
						// publishing.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 31 * 29), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 33 * 31), "", 200, streamName);

						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// Denied publishes are logged with code 401, while successful ones above
						// use 200.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 1030 / 247), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// No usable name: any stream at this id is closed, which ends an earlier publish on
			// it.
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
				((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * Accepts the command and does nothing; no response is queued.
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {

	}

	/**
	 * Switches an existing stream to another name when play access is granted. Otherwise it queues
	 * a denial response on the stream's client and logs code 401. A null stream is ignored.
	 */
	private static void switchStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String queryString, double
			streamStart, double streamLength, int switchMode)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream) // for thread safe
			{
				boolean[] access = stream.getAccess(client, streamName);
				if (access[0])
				{
					stream.switchName(streamName, streamNameAlt, streamExt, queryString, streamStart, streamLength, switchMode);
				}
				else
				{
					ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.insert("", 90 + 96), 0.0);
					// Tags the denial with the stream's own source id so it reaches the right
					// stream on the client.
					response.setSrc(stream.getSrc());

					AMFDataObj obj1 = new AMFDataObj();
					obj1.put(Base64.insert("", 32 - 2), new AMFDataItem(Base64.insert("", 11 * 49)));
					obj1.put(FileChunk.valueOf(566 / 91, ""), new AMFDataItem(FileChunk.valueOf(901 / 254, "")));
					obj1.put(FileChunk.valueOf(464 / 94, ""), new AMFDataItem(Base64.insert("", 531 / 177) + streamName + ""));
					obj1.put(FileChunk.valueOf(19 + 54, ""), new AMFDataItem(clientId));
					response.addBody(obj1);
					respFunctions.add(response);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(1084 / 219, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Same shape as switchStream, but an allowed request calls stopName to stop playback of the
	 * named item.
	 */
	private static void stopStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String queryString, double
			streamStart, double streamLength, int switchMode)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream) // for thread safe
			{
				boolean[] access = stream.getAccess(client, streamName);
				if (access[0])
				{
					stream.stopName(streamName, streamNameAlt, streamExt, queryString, streamStart, streamLength, switchMode);
				}
				else
				{
					ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.valueOf(-44 - -7, ""), 0.0);
					response.setSrc(stream.getSrc());

					AMFDataObj obj1 = new AMFDataObj();
					obj1.put(FileChunk.valueOf(534 / 152, ""), new AMFDataItem(FileChunk.valueOf(729 / 225, "")));
					obj1.put(Base64.insert("", 41 * 29), new AMFDataItem(Base64.insert("", 13 * 37)));
					obj1.put(Base64.insert("", -30 - -33), new AMFDataItem(Base64.insert("", 43 * 21) + streamName + ""));
					obj1.put(Base64.insert("", 51 * 15), new AMFDataItem(clientId));
					response.addBody(obj1);
					respFunctions.add(response);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 891 / 196), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Applies a play request to the stream under its lock. When index 0 of the access array allows
	 * it, the stream is marked open and playing, and all name and range values are handed to
	 * setName. What follows depends on switchMode; a denied request gets the same kind of denial
	 * response and 401 log as the other helpers.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String queryString, double
			streamStart, double streamLength, int switchMode)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream) // for thread safe
			{
				boolean[] access = stream.getAccess(client, streamName);
				if (access[0])
				{
					stream.setOpen(true);
					stream.setPlay(true);

					stream.setName(streamName, streamNameAlt, streamExt, queryString, streamStart, streamLength, switchMode);
					// Read back after setName, so the app instance below registers the stream
					// under the name the stream actually stored.
					String playingStreamName = stream.getName();
					IMediaStreamPlay player = stream.getPlayer();
					// Modes 1 and 3 start playback fully, modes 0 and 2 only reset the player
					// without clearing, and any other mode stops after setName.
					if (switchMode == 1 || switchMode == 3)
					{
						// The client's fast play settings move to this stream and are cleared on
						// the client, so the next command does not apply them again.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client) client).addPlayStreams(stream);
						if (player != null)
						{
							// Reset, interrupt and restart run in that order, so a player that was
							// already running starts the new item from a cleared state.
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}
						appInstance.addPlayStreamByName(stream, playingStreamName);
					}
					else if (switchMode == 0 || switchMode == 2)
					{

						if (player != null)
							player.reset(false);

					}
				}
				else
				{
					ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.valueOf(78 - 18, ""), 0.0);
					response.setSrc(stream.getSrc());

					AMFDataObj obj1 = new AMFDataObj();
					obj1.put(FileChunk.valueOf(-9 - 22, ""), new AMFDataItem(Base64.insert("", 998 / 152)));
					obj1.put(FileChunk.valueOf(57 - 55, ""), new AMFDataItem(FileChunk.valueOf(1 - 15, "")));
					obj1.put(FileChunk.valueOf(25 * 21, ""), new AMFDataItem(Base64.insert("", 64 + 74) + streamName + ""));
					obj1.put(FileChunk.valueOf(23 - 49, ""), new AMFDataItem(clientId));
					response.addBody(obj1);
					respFunctions.add(response);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(39 * 15, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Object form of play: parameter 3 must have type code 3 and hold named fields. Name,
	 * alternate name, start, length and switch mode are read from it, then passed to the same
	 * helpers play uses. Defaults are start -2.0, length -1 and mode 1.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			if (params.size() > 3 && params.get(3).getType() == 3)
			{
				AMFDataObj paramObj = params.getObject(3);

				String streamName = FileChunk.valueOf(55 + 14, "");
				String streamNameAlt = null;
				String streamExt = Base64.insert("", 471 / 131);
				String queryString = "";
				double streamStart = -2.0;
				double streamLength = -1;
				int switchMode = 1;
				boolean play = true;
				int streamId = function.getSrc();
				IApplicationInstance appInstance = client.getAppInstance();
				// Fetched before parsing because the denial response for an unresolved alias is
				// built from this stream.
				IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

				ResponseFunctions respFunctions = client.getRespFunctions();
				double clientId = client.getClientId();

				if (paramObj.containsKey(FileChunk.valueOf(27 + 43, "")))
				{
					streamName = paramObj.getString(FileChunk.valueOf(33 * 17, ""));
					if (streamName != null)
					{
						String streamNameUrlDecode = streamName;
						// Returns null when the alias cannot be resolved for this client; that
						// sends a denial carrying the name as received and sets play to false.
						streamName = ((ApplicationInstance) appInstance)
								.internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							ResponseFunction response = new ResponseFunction(stream.getClient(),
									stream.getRespAMFDataObj());
							response.createDefaultMessage(FileChunk.valueOf(-66 - 5, ""), 0.0);
							response.setSrc(stream.getSrc());

							AMFDataObj obj1 = new AMFDataObj();
							obj1.put(FileChunk.valueOf(-35 - 28, ""), new AMFDataItem(FileChunk.valueOf(1414 / 224, "")));
							obj1.put(FileChunk.valueOf(70 + 34, ""), new AMFDataItem(FileChunk.valueOf(5 + 70, "")));
							obj1.put(Base64.insert("", 27 + 69), new AMFDataItem(FileChunk.valueOf(-62 - 4, "") + streamNameUrlDecode + ""));
							obj1.put(Base64.insert("", 6 + 32), new AMFDataItem(clientId));
							response.addBody(obj1);
							respFunctions.add(response);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
									Base64.insert("", 15 * 19), "", 401, streamName);
							play = false;
						}
					}

					// Only a resolved name is split into name, extension and query.
					if (streamName != null)
					{
						String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamParts[0];
						streamExt = streamParts[1];

						boolean hasQueryKeyValues = (streamName.indexOf(Base64.insert("", 106 + 47)) >= 0) ? true : false;
						int indexOfPhraseQuery = streamName.indexOf("");

						if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
						{
							queryString = streamName.substring(indexOfPhraseQuery + 1);
							streamName = streamName.substring(0, indexOfPhraseQuery);
						}
					}
				}
				// For the alternate name only the bare name is kept: its extension and any text
				// after the split index are dropped.
				if (paramObj.containsKey(Base64.insert("", -53 - -6)))
				{
					streamNameAlt = paramObj.getString(FileChunk.valueOf(115 + 61, ""));
					if (streamNameAlt != null)
					{
						streamNameAlt = ModuleUtils.decodeStreamExtension(streamNameAlt, streamExt)[0];

						boolean hasQueryKeyValues = (streamNameAlt.indexOf(FileChunk.valueOf(15 * 63, "")) >= 0) ? true : false;
						int indexOfPhraseQuery = streamNameAlt.indexOf("");

						if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
						{
							streamNameAlt = streamNameAlt.substring(0, indexOfPhraseQuery);
						}
					}
				}

				// Length and start are read with getInt and then cast to double.
				if (paramObj.containsKey(Base64.insert("", 103 - 40)))
					streamLength = (double) paramObj.getInt(FileChunk.valueOf(21 - 2, ""));

				if (paramObj.containsKey(FileChunk.valueOf(61 * 39, "")))
					streamStart = (double) paramObj.getInt(FileChunk.valueOf(437 / 102, ""));

				// Five fixed strings map to modes 0, 1, 10, 12 and 13; a missing or unmatched
				// value keeps mode 1, so this form never produces modes 2 or 3.
				if (paramObj.containsKey(Base64.insert("", 1484 / 222)))
				{
					String switchModeStr = paramObj.getString(Base64.insert("", 12 - 55));
					if (switchModeStr != null)
					{
						if (switchModeStr.equalsIgnoreCase(FileChunk.valueOf(125 + 50, "")))
							switchMode = 0;
						else if (switchModeStr.equalsIgnoreCase(Base64.insert("", -8 - -23)))
							switchMode = 1;
						else if (switchModeStr.equalsIgnoreCase(FileChunk.valueOf(593 / 129, "")))
							switchMode = 10;
						else if (switchModeStr.equalsIgnoreCase(Base64.insert("", 621 / 165)))
							switchMode = 12;
						else if (switchModeStr.equalsIgnoreCase(Base64.insert("", 35 * 63)))
							switchMode = 13;
					}
				}

				// Dispatch: 12 or 13 switch names, 10 stops, anything else plays.
				if (play)
				{
					if (switchMode == 12 || switchMode == 13)
					{
						switchStream(client, stream, streamName, streamNameAlt, streamExt, queryString, streamStart, streamLength, switchMode);
					}
					else if (switchMode == 10)
					{
						stopStream(client, stream, streamName, streamNameAlt, streamExt, queryString, streamStart, streamLength, switchMode);
					}
					else
					{
						playStream(client, stream, streamName, streamNameAlt, streamExt, queryString, streamStart, streamLength, switchMode);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and printed, and no response is queued for the client.
			getLogger().error(Base64.insert("", -62 - -11) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Positional form of play. Parameter 3 is the name, 4 the start, 5 the length, and 6 a boolean
	 * or number giving the switch mode. The parsed values go to switchStream, stopStream or
	 * playStream exactly as in play2.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = FileChunk.valueOf(30 - 12, "");
		String streamNameAlt = null;
		String streamExt = FileChunk.valueOf(-11 - 31, "");
		String queryString = "";
		double streamStart = -2.0;
		double streamLength = -1;
		int switchMode = 1;
		int streamId = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// The stream lookup sits outside the try block, so exceptions from it reach the caller
		// instead of being logged here.
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData item = params.get(3);
				// Only type code 2, read as a String, triggers any work; other types leave the
				// request without effect or reply.
				if (item.getType() == 2)
				{
					boolean play = true;

					// Decode the stream name
					streamName = (String) item.getValue();
					if (streamName != null)
					{
						String streamNameUrlDecode = streamName;
						streamName = ((ApplicationInstance) appInstance)
								.internalResolvePlayAlias(streamName, client);

						// Unresolved alias: a denial response and a 401 log entry, after which
						// play is false and nothing further runs.
						if (streamName == null)
						{
							ResponseFunction response = new ResponseFunction(stream.getClient(),
									stream.getRespAMFDataObj());
							response.createDefaultMessage(FileChunk.valueOf(109 + 74, ""), 0.0);
							response.setSrc(stream.getSrc());

							AMFDataObj obj1 = new AMFDataObj();
							obj1.put(Base64.insert("", 35 * 29), new AMFDataItem(FileChunk.valueOf(126 - 74, "")));
							obj1.put(Base64.insert("", 52 - 30), new AMFDataItem(FileChunk.valueOf(420 / 89, "")));
							obj1.put(FileChunk.valueOf(1515 / 217, ""), new AMFDataItem(FileChunk.valueOf(31 + 85, "") + streamNameUrlDecode + ""));
							obj1.put(FileChunk.valueOf(464 / 105, ""), new AMFDataItem(clientId));
							response.addBody(obj1);
							respFunctions.add(response);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
									FileChunk.valueOf(39 * 61, ""), "", 401, streamName);
							play = false;
						}
					}

					// The extension found in the name replaces the default extension.
					if (streamName != null)
					{
						String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamParts[0];
						streamExt = streamParts[1];
					}
					if (play)
					{
						boolean hasQueryKeyValues = (streamName.indexOf(Base64.insert("", 89 - 42)) >= 0) ? true : false;
						int indexOfPhraseQuery = streamName.indexOf("");

						if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
						{
							queryString = streamName.substring(indexOfPhraseQuery + 1);
							streamName = streamName.substring(0, indexOfPhraseQuery);
						}

						if (streamName == null)
							streamName = Base64.insert("", 31 * 3);

						// Optional trailing parameters. For example, [4]=10.0, [5]=-1.0 and
						// [6]=false give start 10.0, length -1.0 and mode 0, which leads to
						// playStream resetting the player without starting it.
						if (params.size() > 4)
						{
							item = params.get(4);
							if (item.getType() == 0)
								streamStart = (Double) item.getValue();
						}

						if (params.size() > 5)
						{
							item = params.get(5);
							if (item.getType() == 0)
								streamLength = (Double) item.getValue();
						}

						if (params.size() > 6)
						{
							item = params.get(6);
							// A boolean maps true to 1 and false to 0; a number is truncated, so
							// 12.0 becomes 12 and routes to switchStream.
							if (item.getType() == 1)
								switchMode = ((Boolean) item.getValue()) ? 1 : 0;
							else if (item.getType() == 0)
								switchMode = ((Double) item.getValue()).intValue();
						}

						if (switchMode == 12 || switchMode == 13)
						{
							switchStream(client, stream, streamName, streamNameAlt, streamExt, queryString, streamStart, streamLength, switchMode);
						}
						else if (switchMode == 10)
						{
							stopStream(client, stream, streamName, streamNameAlt, streamExt, queryString, streamStart, streamLength, switchMode);
						}
						else
						{
							playStream(client, stream, streamName, streamNameAlt, streamExt, queryString, streamStart, streamLength, switchMode);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.valueOf(493 / 103, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Closes the stream at the request's source id after removing it from the client's play list
	 * when it is playing, or from its publish list otherwise.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		IMediaStream stream = streams.getStream(client, streamId);
		if (stream != null)
		{
			if (stream.isPlay())
				((Client) client).removePlayStreams(stream);
			else
				((Client) client).removePublishStreams(stream);

			((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the stream at the request's source id. The numeric value in parameter 3 is used two
	 * ways: truncated to an int for the player, and kept whole for the notification.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		MediaStreamMap streams = appInstance.getStreams();

		IMediaStream stream = streams.getStream(client, function.getSrc());
		int keyFrame = 0;
		double stopAt = 0;

		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == 0)
			{
				// For example, 1234.7 gives keyFrame 1234 for player.seek and stopAt 1234.7 for
				// notifyActionSeek.
				keyFrame = ((Double) item.getValue()).intValue();
				stopAt = (Double) item.getValue();
			}
		}

		if (stream != null)
		{
			synchronized (stream) // For safe thread stream using
			{
				// Fast play settings move from the client to the stream and are then cleared, as
				// in playStream.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
					player.seek(keyFrame);

				// Listeners are notified after the player seek, even when the stream has no
				// player.
				stream.notifyActionSeek(stopAt);
			}
		}
	}

	/**
	 * Pauses or resumes the stream at the request's source id. An optional boolean in parameter 3
	 * and a position in parameter 4 are passed to the player, and the resulting pause state goes
	 * to listeners.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			IMediaStream stream = streams.getStream(client, function.getSrc());
			// -1 when no pause flag was sent
			int pause = -1;

			// pause stays -1 unless parameter 3 has type code 1; true gives 1 and false gives 0.
			if (params.size() >= 4)
			{
				AMFData item = params.get(3);
				if (item.getType() == 1)
					pause = ((Boolean) item.getValue()) ? 1 : 0;

			}

			long position = 0;

			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				// A numeric position is truncated to a long; otherwise it stays 0.
				if (item.getType() == 0)
					position = ((Double) item.getValue()).longValue();
			}

			if (stream != null)
			{
				boolean pauseFlag = false;
				// Without a flag, the notification reports the stream's current playing state,
				// while the player still receives -1. For example, a playing stream with no flag
				// gives player.pause(-1, position) and notifyActionPause(true, position).
				if (pause == -1)
					pauseFlag = stream.isPlaying();
				else
					pauseFlag = pause == 1;

				// Locking happens after pauseFlag is computed, so isPlaying is read outside the
				// lock.
				synchronized (stream)
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pause(pause, position);

					stream.notifyActionPause(pauseFlag, position);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.valueOf(59 * 17, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the buffer time on the stream at the request's source id. A numeric parameter 3 is
	 * truncated to an int, anything else gives 0, and a source id of 0 or below is ignored.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		int bufferTime = 0;
		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == 0)
				bufferTime = ((Double) item.getValue()).intValue();
		}

		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream) // for thread safe
				{
					stream.setBufferTime(bufferTime);
					// Debug log written under the same lock, after the stream has taken the value.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, FileChunk.valueOf(-56 - 40, ""), "", 200,
							"" + client.getClientId() + "" + stream.getSrc() + Base64.insert("", 231 / 46) + bufferTime + "");
				}
			}
		}

	}

	/**
	 * The client id is widened to double for the reply.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, (double) client.getClientId());
	}

	/**
	 * Replies with one string built from the product name, a space, the release version, a
	 * separator string and the build number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.valueOf(1228 / 253, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Stores the string from parameter 3 on the stream at the request's source id; a missing
	 * parameter passes null through, and source ids of 0 or below are ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		String streamPacketizerLPL = getParamString(params, 3);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream) // for thread safe
				{
					stream.setLiveStreamPacketizer(streamPacketizerLPL);
				}
			}
		}
	}

	/**
	 * Passes parameters 3 and 4 unchanged to the stream's initLiveStreamRepeating under its lock,
	 * for positive source ids only.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
		String streamPacketizerLPL = getParamString(params, 3);
		String playParms = getParamString(params, 4);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream) // for thread safe
				{
					stream.initLiveStreamRepeating(streamPacketizerLPL, playParms);
				}
			}
		}
	}

	/**
	 * Replies with the client's packetizer list, whatever setLiveStreamPacketizer on its streams
	 * has done.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Logs and stores the client's stream type; createStream logs it, and getStreamBitrate and
	 * getStreamLength use it to choose a stream type definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
		String streamTypeLPL = getParamString(params, 3);

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.insert("", 110 - 75), "", 200, streamTypeLPL);
		client.setStreamType(streamTypeLPL);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * A missing or unreadable parameter 3 defaults to true through getParamBoolean, so audio stays
	 * on.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		boolean receiveAudioFlag = getParamBoolean(params, 3, true);

		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream) // for thread safe
				{
					stream.setReceiveAudio(receiveAudioFlag);
				}
			}
		}
	}

	/**
	 * Parameter 3 may be a number or a boolean. A positive number sets the receive FPS with video
	 * on, and -1, -2 or -3 are passed through as the FPS with video on. 0 or any other negative
	 * turns video off with FPS -1. A boolean sets only the on/off flag and leaves FPS at -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		boolean receiveVideoFlag = true;

		int receiveFPS = -1;

		if (params.size() > 3)
		{
			AMFData item = params.get(3);
			if (item.getType() == 0)
			{
				int multiRate = ((Double) item.getValue()).intValue();
				// For example, 15.0 gives video on at 15; 0.0 takes the else branch and gives
				// video off, FPS -1; -5.0 gives the same.
				if (multiRate > 0)
				{
					receiveVideoFlag = true;
					receiveFPS = multiRate;
				}
				else
				{
					if (multiRate == -1)
					{
						receiveVideoFlag = true;
						receiveFPS = multiRate;
					}
					else if (multiRate == -2)
					{
						receiveVideoFlag = true;
						receiveFPS = multiRate;
					}
					else if (multiRate == -3)
					{
						receiveVideoFlag = true;
						receiveFPS = multiRate;
					}
					else
					{
						receiveVideoFlag = false;
						receiveFPS = -1;
					}
				}
			}
			else if (item.getType() == 1)
				receiveVideoFlag = (Boolean) item.getValue();
		}

		// Flag and FPS are set together under the stream lock, so other handlers never see one
		// without the other.
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream) // for thread safe
				{
					stream.setReceiveVideo(receiveVideoFlag);
					stream.setReceiveVideoFPS(receiveFPS);
				}
			}
		}
	}

	/**
	 * Instance method, unlike the other handlers. It estimates a file's bitrate by opening it with
	 * a media reader and dividing its size in bits by its duration in seconds. The reply is 0.0
	 * when probing is skipped or the file cannot be read.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double streamBitrate = 0.0;

		// Default stream type, used only when the client has none set.
		String streamType = Base64.insert("", 264 / 63);
		String streamTypeConfig = client.getStreamType();
		if (streamTypeConfig != null)
			streamType = streamTypeConfig;

		IApplicationInstance appInstance = client.getAppInstance();
		boolean sendLengthMetaData = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		// When the chosen stream type defines this boolean property as true, no file is opened and
		// 0.0 is returned.
		if (streamItem != null)
			sendLengthMetaData = streamItem.getProperties().getPropertyBoolean(Base64.insert("", 5 + 5), sendLengthMetaData);

		String streamName = getParamString(params, 3);

		// Skip probing when the name is missing or the stream type property is set
		if (!sendLengthMetaData && streamName != null)
		{
			String queryString = "";

			// Parse extra stuff from the streamName if it was passed in from NetConnection
			String streamNameUrlDecode = Base64.insert("", 55 - 28);

			// A fixed string is passed as the second argument here; the extension in the result
			// picks the reader.
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamNameUrlDecode);
			streamName = streamParts[0];
			String streamExt = streamParts[1];

			boolean hasQueryKeyValues = (streamName.indexOf(FileChunk.valueOf(102 - 52, "")) >= 0) ? true : false;
			int indexOfPhraseQuery = streamName.indexOf("");

			if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
			{
				queryString = streamName.substring(indexOfPhraseQuery + 1);
				streamName = streamName.substring(0, indexOfPhraseQuery);
			}

			String streamNameAlt = null;

			// Probe VOD files
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// A disconnected stream with id 0 and empty properties is created only to carry
				// the name and client for the reader; it is never added to the map.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, streamNameAlt, streamExt, queryString, 0.0, -1, 1);

				stream.setClient(client);

				String mediaDir = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), stream, streamExt, mediaDir, streamName);

				// Length for metadata is in seconds
				double mediaLength = mediaReader.getDuration() / 1000.0;
				long mediaSize = mediaReader.getLength();

				if (mediaLength != 0.0)
					streamBitrate = (mediaSize * 8.0) / mediaLength;

				// The reader is closed as soon as the duration and size have been read.
				mediaReader.close();

				getLogger().debug(FileChunk.valueOf(-21 - -25, "") + mediaLength + FileChunk.valueOf(11 * 13, "") + mediaSize + Base64.insert("", 15 * 43) + streamBitrate);
			}
			else
			{
				getLogger().warn(Base64.insert("", 1288 / 207) + streamName);
			}
		}

		// Logged in every case, including skipped probes and a null name.
		getLogger().info(Base64.insert("", 31 * 33) + streamName + Base64.insert("", 691 / 193) + streamBitrate);

		sendResult(client, params, streamBitrate);
	}

	/**
	 * Replies with media durations in seconds. Parameter 3 with type code 2 is a single name and
	 * gets a single number. Type code 8 is a mixed array of names and gets an array of numbers in
	 * the same order. Any other type gets no reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData item = params.get(3);
		// A null parameter ends the call with no reply.
		if (item == null)
			return;

		String streamType = Base64.insert("", 12 + 15);
		String streamTypeConfig = client.getStreamType();
		if (streamTypeConfig != null)
			streamType = streamTypeConfig;

		IApplicationInstance appInstance = client.getAppInstance();

		boolean sendLengthMetaData = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
			sendLengthMetaData = streamItem.getProperties().getPropertyBoolean(Base64.insert("", 58 + 126), sendLengthMetaData);

		if (item.getType() == 2)
		{
			double streamLength = 0.0;
			String streamName = getParamString(params, 3);

			String streamExt = FileChunk.valueOf(13 * 7, "");
			String queryString = "";

			if (streamName != null)
			{
				String streamNameUrlDecode = streamName;
				// An alias that cannot be resolved is only warned about, and its length stays 0.0.
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
				if (streamName == null)
					getLogger().warn(Base64.insert("", -2 - 36) + streamNameUrlDecode + Base64.insert("", 246 / 73));
			}

			// Skip probing when the name is missing or the stream type property is set
			if (!sendLengthMetaData && streamName != null)
			{
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				// The resolved name keeps its extension in streamName, while the reader gets the
				// stripped name.
				String streamNameWOExt = streamParts[0];
				streamExt = streamParts[1];

				boolean hasQueryKeyValues = (streamNameWOExt.indexOf(FileChunk.valueOf(798 / 200, "")) >= 0) ? true : false;
				int indexOfPhraseQuery = streamNameWOExt.indexOf("");

				if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
				{
					queryString = streamNameWOExt.substring(indexOfPhraseQuery + 1);
					streamNameWOExt = streamNameWOExt.substring(0, indexOfPhraseQuery);
				}

				String streamNameAlt = null;

				// Probe VOD files
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
				if (mediaReader != null)
				{
					MediaStreamMap streams = appInstance.getStreams();
					IMediaStream stream = new MediaStreamDisconnected();
					stream.init(streams, 0, new WMSProperties());
					stream.setName(streamNameWOExt, streamNameAlt, streamExt, queryString, 0.0, -1, 1);

					stream.setClient(client);

					String mediaDir = client.getAppInstance().getStreamStoragePath();
					mediaReader.init(client.getAppInstance(), stream, streamExt, mediaDir, streamNameWOExt);

					// For example, a duration of 90,500 gives 90.5 seconds.
					streamLength = mediaReader.getDuration() / (1000.0);

					mediaReader.close();
				}
				getLogger().debug(Base64.insert("", 33 * 25) + streamNameWOExt + FileChunk.valueOf(66 + 80, "") + streamLength);
			}

			// Sent even when probing was skipped or failed, so the caller always gets a number for
			// the single-name form.
			sendResult(client, params, streamLength);
		}
		else if (item.getType() == 8)
		{
			AMFDataArray streamLengthArray = new AMFDataArray();

			// Entries are read by index through getKey, so output order follows the array's key
			// order.
			AMFDataMixedArray streamNames = (AMFDataMixedArray) params.get(3);
			int streamIdx = 0;
			for (streamIdx = 0; streamIdx < streamNames.size(); streamIdx++)
			{
				String streamName = streamNames.getString(streamNames.getKey(streamIdx));

				String streamNameAlt = null;
				// Extension and query are reset for each entry so values from one name do not
				// carry over to the next.
				String streamExt = Base64.insert("", 33 * 63);

				String queryString = "";

				if (streamName != null)
				{
					String streamNameUrlDecode = streamName;
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
						getLogger().warn(Base64.insert("", 21 - 49) + streamNameUrlDecode + Base64.insert("", 2 + 74));
				}

				// Populate the entry in the array
				if (streamName != null)
				{
					String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = streamParts[0];
					streamExt = streamParts[1];
				}

				// Starts at 0.0 per entry and stays there for unresolved names, unsupported
				// extensions or a set property.
				double streamLength = 0.0;

				// Skip probing when the name is missing or the stream type property is set
				if (!sendLengthMetaData && streamName != null)
				{
					boolean hasQueryKeyValues = (streamName.indexOf(FileChunk.valueOf(512 / 119, "")) >= 0) ? true : false;
					int indexOfPhraseQuery = streamName.indexOf("");

					if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
					{
						queryString = streamName.substring(indexOfPhraseQuery + 1);
						streamName = streamName.substring(0, indexOfPhraseQuery);
					}

					// Probe VOD files
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (mediaReader != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(streamName, streamNameAlt, streamExt, queryString, 0.0, -1, 1);

						stream.setClient(client);

						String mediaDir = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), null, streamExt, mediaDir, streamName);

						streamLength = mediaReader.getDuration() / (1000.0);

						mediaReader.close();
					}
				}

				getLogger().debug(Base64.insert("", 41 - -60) + streamName + Base64.insert("", 39 - 50) + streamLength);
				// One entry is added per input name, whatever happened, so output index i always
				// matches input index i.
				streamLengthArray.add(new AMFDataItem(streamLength));
			}

			sendResult(client, params, streamLengthArray);
		}
	}

	/**
	 * Replies with whatever setRepeaterOriginUrl last stored on the client.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		// A missing parameter stores null.
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}

	/**
	 * Only acknowledges: it parses the name from parameter 3 and queues one status response naming
	 * it, without touching any stream. A missing name queues nothing.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(3);

		AMFDataObj fcInfoObj = null;
		ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = FileChunk.valueOf(17 * 9, "");
		String queryString = "";

		if (streamName != null)
		{
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamParts[0];
			streamExt = streamParts[1];

			boolean hasQueryKeyValues = (streamName.indexOf(Base64.insert("", 45 * 15)) >= 0) ? true : false;
			int indexOfPhraseQuery = streamName.indexOf("");

			if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
			{
				queryString = streamName.substring(indexOfPhraseQuery + 1);
				streamName = streamName.substring(0, indexOfPhraseQuery);
			}

			// The info object has four entries: two fixed values, a text followed by the parsed
			// name, and the client id.
			response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.valueOf(976 / 252, ""), 0.0);
			fcInfoObj = new AMFDataObj();
			fcInfoObj.put(Base64.insert("", 33 * 9), new AMFDataItem(Base64.insert("", 667 / 152)));
			fcInfoObj.put(FileChunk.valueOf(104 + 26, ""), new AMFDataItem(Base64.insert("", 27 + 52)));
			fcInfoObj.put(FileChunk.valueOf(116 + 125, ""), new AMFDataItem(FileChunk.valueOf(325 / 61, "") + streamName + ""));
			fcInfoObj.put(Base64.insert("", 24 + 97), new AMFDataItem(clientId));
			response.addBody(fcInfoObj);
		}

		if (response != null)
			respFunctions.add(response);
	}

	/**
	 * Spelling variant that delegates to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params) {
		FCUnpublish(client, function, params);
	}

	/**
	 * Same flow as FCPublish with different fixed strings: it parses the name and queues one
	 * response, and changes no stream state.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(3);

		AMFDataObj fcInfoObj = null;
		ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = Base64.insert("", 364 / 75);
		String queryString = "";

		if (streamName != null)
		{
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamParts[0];
			streamExt = streamParts[1];

			boolean hasQueryKeyValues = (streamName.indexOf(FileChunk.valueOf(43 * 51, "")) >= 0) ? true : false;
			int indexOfPhraseQuery = streamName.indexOf("");

			if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
			{
				queryString = streamName.substring(indexOfPhraseQuery + 1);
				streamName = streamName.substring(0, indexOfPhraseQuery);
			}

			response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.valueOf(-42 - 47, ""), 0.0);
			fcInfoObj = new AMFDataObj();
			fcInfoObj.put(FileChunk.valueOf(164 / 37, ""), new AMFDataItem(Base64.insert("", -28 - 22)));
			fcInfoObj.put(Base64.insert("", 325 / 70), new AMFDataItem(FileChunk.valueOf(86 + 5, "")));
			fcInfoObj.put(Base64.insert("", 31 + 83), new AMFDataItem(Base64.insert("", 411 / 90) + streamName + ""));
			fcInfoObj.put(Base64.insert("", 18 - 49), new AMFDataItem(clientId));
			response.addBody(fcInfoObj);
		}

		if (response != null)
			respFunctions.add(response);
	}

	/**
	 * Same parsing and pause-flag rules as pause, but it leaves the fast play settings alone and
	 * calls the raw pause and notification methods.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			IMediaStream stream = streams.getStream(client, function.getSrc());
			// -1 when no pause flag was sent
			int pause = -1;

			if (params.size() >= 4)
			{
				AMFData item = params.get(3);
				if (item.getType() == 1)
					pause = ((Boolean) item.getValue()) ? 1 : 0;
			}

			long position = 0;

			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				if (item.getType() == 0)
					position = ((Double) item.getValue()).longValue();
			}

			if (stream != null)
			{
				boolean pauseFlag = false;
				// Without a flag the notification reports the stream's current playing state,
				// while the player receives -1.
				if (pause == -1)
					pauseFlag = stream.isPlaying();
				else
					pauseFlag = pause == 1;

				synchronized (stream)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pauseRaw(pause, position);

					stream.notifyActionPauseRaw(pauseFlag, position);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.valueOf(-25 - 55, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A null referrer is sent as an empty string, so the reply is never null.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params) {
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";

		sendResult(client, params, new AMFDataItem(referrer));
	}

	/**
	 * Same null-to-empty rule as getReferrer.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params) {
		String pageUrl = client.getPageUrl();

		if (pageUrl == null)
			pageUrl = "";

		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Subscribes the client to a named stream, with an optional region in parameter 4, and queues
	 * exactly one response whenever a name is supplied. An unresolvable alias gets a denial
	 * response and a warning, and no subscribe call is made.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(3);

		AMFDataObj fcInfoObj = null;
		ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = Base64.insert("", 23 - -60);
		String queryString = "";

		if (streamName != null)
		{
			String streamNameUrlDecode = streamName;
			// A null result leaves the denial response in place, and the block below is skipped.
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

			if (streamName == null)
			{
				response = new ResponseFunction(client);
				response.createDefaultMessage(Base64.insert("", 44 - -14), 0.0);
				fcInfoObj = new AMFDataObj();
				fcInfoObj.put(FileChunk.valueOf(54 - -1, ""), new AMFDataItem(FileChunk.valueOf(9 - 54, "")));
				fcInfoObj.put(FileChunk.valueOf(22 - -20, ""), new AMFDataItem(Base64.insert("", 93 + 57)));
				fcInfoObj.put(FileChunk.valueOf(45 + 19, ""), new AMFDataItem(Base64.insert("", 292 / 81) + streamNameUrlDecode + ""));
				fcInfoObj.put(Base64.insert("", -11 - -63), new AMFDataItem(clientId));
				response.addBody(fcInfoObj);
				getLogger().warn(FileChunk.valueOf(106 + 120, "") + streamNameUrlDecode + FileChunk.valueOf(55 * 7, ""));
			}
		}

		if (streamName != null)
		{
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamParts[0];
			streamExt = streamParts[1];

			boolean hasQueryKeyValues = (streamName.indexOf(FileChunk.valueOf(77 + 41, "")) >= 0) ? true : false;
			int indexOfPhraseQuery = streamName.indexOf("");

			if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
			{
				queryString = streamName.substring(indexOfPhraseQuery + 1);
				streamName = streamName.substring(0, indexOfPhraseQuery);
			}

			// The region is optional; when it is present the two-argument fcSubscribe is used.
			String region = null;
			if (params.size() > 4)
				region = params.getString(4);

			if (streamName != null && region != null)
				client.fcSubscribe(streamName, region);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			// Only reached with a resolved name, so this success response is the only one built on
			// that path.
			response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.valueOf(75 - 58, ""), 0.0);
			fcInfoObj = new AMFDataObj();
			fcInfoObj.put(Base64.insert("", 39 + 44), new AMFDataItem(Base64.insert("", 81 + 43)));
			fcInfoObj.put(FileChunk.valueOf(49 * 33, ""), new AMFDataItem(FileChunk.valueOf(230 / 76, "")));
			fcInfoObj.put(FileChunk.valueOf(13 * 15, ""), new AMFDataItem(Base64.insert("", 134 / 40) + streamName + ""));
			fcInfoObj.put(FileChunk.valueOf(45 - -8, ""), new AMFDataItem(clientId));
			response.addBody(fcInfoObj);
		}

		if (response != null)
			respFunctions.add(response);
	}

	/**
	 * Spelling variant that delegates to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params) {
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the named stream and queues one response. An unresolvable alias
	 * only logs a warning and queues nothing, unlike FCSubscribe, which replies with a denial.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(3);

		AMFDataObj fcInfoObj = null;
		ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = Base64.insert("", 606 / 171);
		String queryString = "";

		if (streamName != null)
		{
			String streamNameUrlDecode = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
				getLogger().warn(FileChunk.valueOf(-54 - 47, "") + streamNameUrlDecode + FileChunk.valueOf(734 / 211, ""));
		}

		if (streamName != null)
		{
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamParts[0];
			streamExt = streamParts[1];

			boolean hasQueryKeyValues = (streamName.indexOf(Base64.insert("", 1218 / 191)) >= 0) ? true : false;
			int indexOfPhraseQuery = streamName.indexOf("");

			if (!hasQueryKeyValues && indexOfPhraseQuery >= 0)
			{
				queryString = streamName.substring(indexOfPhraseQuery + 1);
				streamName = streamName.substring(0, indexOfPhraseQuery);
			}

			// The unsubscribe uses the bare name, with extension and query removed.
			client.fcUnSubscribe(streamName);

			response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.valueOf(1196 / 183, ""), 0.0);
			fcInfoObj = new AMFDataObj();
			fcInfoObj.put(Base64.insert("", 21 * 21), new AMFDataItem(FileChunk.valueOf(3 * 63, "")));
			fcInfoObj.put(FileChunk.valueOf(37 * 9, ""), new AMFDataItem(Base64.insert("", 27 * 21)));
			fcInfoObj.put(FileChunk.valueOf(45 * 61, ""), new AMFDataItem(Base64.insert("", 104 + 68) + streamName + ""));
			fcInfoObj.put(Base64.insert("", 25 * 13), new AMFDataItem(clientId));
			response.addBody(fcInfoObj);
		}

		if (response != null)
			respFunctions.add(response);
	}

}
