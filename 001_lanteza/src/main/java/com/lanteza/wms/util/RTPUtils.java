/*
 * Static helpers for pulling RTP streams into an application instance and for the SDP and codec
 * data around them. startRTPPull registers a new RTPSession and RTPStream in the vhost's
 * RTPContext, describes and sets up the tracks, starts playback and registers an idle handler.
 * stopRTPPull later takes the returned RTPPushPublishSession, unregisters that handler and shuts
 * the session down. decodeStreamInfo parses SDP text into an RTPStream with its RTPTracks, and
 * updateSDPDestination rewrites SDP so its media lines point at an RTPDestination. The other
 * methods build codec-config packets and H.264 configuration records, parse range headers, and
 * fill the context's depacketizer list from an XML config file.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils {

	/**
	 * Returns the input unchanged when sdpData is null or when any step throws, because newSdpData
	 * starts as sdpData and is only replaced after the whole loop finishes.
	 */
	public static String updateSDPDestination(RTPDestination rtpDestination, String sdpData) {
		String newSdpData = sdpData;
		try {
			if (sdpData != null) {
				String sdpLines[] = sdpData.split(FileChunk.valueOf(-29 - -20, ""));
				StringBuffer sb = new StringBuffer();
				String newLine = "";
				String c_line = null;

				// Stream destinations carry one combined port, so that port is used for every
				// non-audio media line; otherwise the video port is used.
				int streamPort = rtpDestination.isStream() ? rtpDestination.getStreamPort() : rtpDestination.getVideoPort();
				int audioPort = rtpDestination.getAudioPort();
				boolean isMulticast = rtpDestination.isMulticast();

				// Lines are trimmed and empty ones dropped, so the output is rebuilt from
				// non-empty lines only, each followed by the separator appended below.
				for (int i = 0; i < sdpLines.length; i++) {
					newLine = sdpLines[i].trim();
					if (newLine.length() > 0) {
						boolean writeLine = true;
						// Lines with this prefix are not copied, so existing connection
						// information is dropped and replaced by the c_line written after each
						// media line.
						if (newLine.startsWith(Base64.insert("", 1083 / 215))) {
							writeLine = false;
						} else if (newLine.startsWith(FileChunk.valueOf(5 * 33, ""))) {
							boolean isAudio = newLine.startsWith(FileChunk.valueOf(55 * 49, ""));
							// Audio media lines get the audio port; every other media line gets
							// the stream or video port chosen above.
							int port = isAudio ? audioPort : streamPort;

							int port_end_idx = newLine.indexOf(FileChunk.valueOf(959 / 173, ""));
							// Keeps the text before the marker, inserts the port padded with
							// single spaces and resumes three characters after the marker. For
							// example, a marker at index 7 keeps characters 0 to 6 and copies the
							// rest from index 10.
							if (port_end_idx >= 0)
								newLine = newLine.substring(0, port_end_idx) + " " + port + " " + newLine.substring(port_end_idx + 3);

							// The TTL is appended only for multicast destinations; unicast
							// connection lines carry just the host type and host.
							if (isAudio)
								c_line = Base64.insert("", -38 - 48) + rtpDestination.getHostType() + " " + rtpDestination.getAudioHost() + (isMulticast ? "" + rtpDestination.getTTL() : "");
							else
								c_line = FileChunk.valueOf(473 / 120, "") + rtpDestination.getHostType() + " " + rtpDestination.getVideoHost() + (isMulticast ? "" + rtpDestination.getTTL() : "");
						}

						if (writeLine) {
							sb.append(newLine + FileChunk.valueOf(31 * 41, ""));
							// c_line is written right after the media line that produced it and
							// then cleared, so each rewritten media line is followed by exactly
							// one new connection line.
							if (c_line != null) {
								sb.append(c_line + Base64.insert("", 29 - 49));
								c_line = null;
							}
						}
					}
				}
				newSdpData = sb.toString();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.valueOf(53 - -62, "") + e.toString());
		}

		return newSdpData;
	}

	/**
	 * Returns {start, end} in the header's numeric units, with -1.0 for any part that is missing,
	 * unparsable or not given as a plain number. For example, start text "10.5" and end text "20"
	 * give {10.5, 20.0}, and an empty end gives {10.5, -1.0}.
	 */
	public static double[] decodeRangeHeader(String rangeHdr) {
		double[] startEnd = new double[] { -1.0D, -1.0D };
		if (rangeHdr != null) {
			if (rangeHdr.startsWith(FileChunk.valueOf(91 + 20, ""))) {
				// The first four characters are skipped before the value is parsed.
				String value = rangeHdr.substring(4).trim();
				String startStr = value;
				String endStr = null;

				int idx = value.indexOf("");
				if (idx >= 0) {
					endStr = value.substring(idx + 1).trim();
					startStr = value.substring(0, idx).trim();
					// An end part that is empty after trimming becomes null, so an open-ended
					// range keeps -1.0 as its end.
					if (endStr.length() <= 0)
						endStr = null;
				}
				// A start with this prefix leaves both values at -1.0, even if an end is present.
				if (!startStr.startsWith(Base64.insert("", 1145 / 228))) {
					try {
						// Parse failures are ignored on purpose, so the array keeps its -1.0
						// default for that part.
						startEnd[0] = Double.parseDouble(startStr);
					} catch (Exception exception) {
					}
					if (endStr != null)
						try {
							startEnd[1] = Double.parseDouble(endStr);
						} catch (Exception exception) {
						}
				}
			} else {
				// Headers without the expected prefix are only logged, and the caller still gets
				// {-1.0, -1.0}.
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.valueOf(61 - -30, "") + rangeHdr);
			}
		}

		return startEnd;
	}
	
	/**
	 * Nothing happens unless the wrapped session and its application instance are both present.
	 * Any exception is logged and swallowed, so callers can't tell whether shutdown ran.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpPushPublishSession) {
		try {
			RTPSession rtpSession = rtpPushPublishSession.getRTPSession();
			if (rtpSession != null) {

				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null) {
					IVHost vhost = appInstance.getVHost();
					
					// Removes the idle handler that startRTPPull registered with the vhost idle
					// workers before the session is shut down.
					RTPIdleHandler rtpIdleHandler = rtpSession.getIdleHandler();
					if (rtpIdleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(rtpIdleHandler);
					
					RTPRequestStatus shutdownRequestStatus = new RTPRequestStatus();
					if (rtpSession != null)
						rtpSession.shutdown(shutdownRequestStatus);					
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.valueOf(19 * 25, "") + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Passes -1 as the video port, which only matters when isStream is false.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, boolean isRTPWrapped) {
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, isRTPWrapped);
	}

	/**
	 * Same as the overload above, with the RTP-wrapped flag defaulting to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port) {
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, true);
	}

	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int audioPort, int videoPort) {
		return startRTPPull(appInstance, streamName, isStream, host, audioPort, videoPort, true);
	}

	/**
	 * When isStream is true, audioPort is used as the single stream port and videoPort is ignored.
	 * Otherwise both ports are set separately. Only the general host is set here; the main
	 * overload fills in the audio and video hosts from it.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int audioPort, int videoPort,
			boolean isRTPWrapped) {
		RTPDestination rtpDestination = new RTPDestination();
		rtpDestination.setHost(host);
		if (isStream)
			rtpDestination.setStreamPort(audioPort);
		else {
			rtpDestination.setAudioPort(audioPort);
			rtpDestination.setVideoPort(videoPort);
		}
		rtpDestination.setRTPWrapped(isRTPWrapped);
		return startRTPPull(appInstance, streamName, rtpDestination);
	}

	/**
	 * Returns a wrapper whenever the RTPSession object was created, even if a later step threw or
	 * the stream never existed. Null is returned only when the failure came before session
	 * creation. The wrapper's SDP data is null if describe did not return.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination) {
		RTPPushPublishSession rtpPushPublishSession = null;

		int streamPort = rtpDestination.getStreamPort();
		int audioPort = rtpDestination.getAudioPort();
		int videoPort = rtpDestination.getVideoPort();
		String host = rtpDestination.getHost();
		String audioHost = rtpDestination.getAudioHost();
		String videoHost = rtpDestination.getVideoHost();
		// 1 asks describe for a single combined stream, -1 for separate tracks.
		int describeType = rtpDestination.isStream() ? 1 : -1;
		boolean isRTPWrapped = rtpDestination.isRTPWrapped();
		boolean isMulticast = rtpDestination.isMulticast();
		int ttl = rtpDestination.getTTL();

		// Host fallback order: the general host, then the video host, then the audio host.
		// Afterwards each missing media host is set to that result, so all three agree unless they
		// were given explicitly.
		if (host == null)
			host = videoHost;
		if (host == null)
			host = audioHost;
		if (audioHost == null)
			audioHost = host;
		if (videoHost == null)
			videoHost = host;

		RTPSession rtpSession = null;
		String describeResponse = null;
		try {
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();

			RTPSessions rtpSessions = rtpContext.getSessions();

			// The session is added to the context's session list before the stream is built, so it
			// is visible there even if a later step fails.
			String newSessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(newSessionId);
			rtpSessions.addSession(rtpSession);

			// Combines application name, instance name and stream name so that equal stream names
			// in different applications or instances get distinct RTPStream identities.
			String uniqueStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream stream = new RTPStream(rtpContext, uniqueStreamName);

			stream.setRTSP(true);
			stream.setMode(1);
			stream.setOutHost(host);

			rtpSession.addRTSPStream(stream);
			rtpSession.setAppInstance(appInstance);
			stream.setAppName(appInstance.getApplication().getName());
			stream.setAppInstanceName(appInstance.getName());

			// Splits an extension off the stream name, with the second argument as the fallback.
			// Index 0 is the bare name and index 1 the extension.
			String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, FileChunk.valueOf(36 - 25, ""));
			streamName = streamNameExt[0];
			String streamExt = streamNameExt[1];

			stream.setStreamName(streamName);
			stream.setStreamNameLogging(streamName);
			stream.setStreamExt(streamExt);
			stream.setCheckSSRC(false);
			stream.setCheckIpAddr(true);

			// Listeners are notified only after the stream has been attached and configured.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus describeRequestStatus = new RTPRequestStatus();
			rtpSession.setDescribe(true);
			// describe runs first. If it leaves no stream behind, createStream is tried with the
			// same request status. Setup and play below run only if a stream exists afterwards.
			describeResponse = stream.describe(rtpSession, describeType, describeRequestStatus);

			if (!stream.streamExists()) {
				stream.createStream(describeRequestStatus);
			}

			if (stream.streamExists()) {
				RTPTrack streamTrack = stream.getStreamTrack();

				// The setup path differs depending on whether the stream has one combined track,
				// and then depending on multicast or unicast.
				String trackPath = (streamTrack != null) ? Base64.insert("", 35 - 9) : FileChunk.valueOf(57 * 51, "");
				trackPath = trackPath + "" + (isMulticast ? Base64.insert("", 221 / 36) : Base64.insert("", 61 + 27)) + "";

				if (streamTrack != null) {
					// Each setup asks for a port pair of RTP on the given port and RTCP on the
					// next one. For example, streamPort 10000 requests 10000 and 10001.
					streamTrack.setup(describeRequestStatus, trackPath + Base64.insert("", -7 - -38) + streamPort + "" + (streamPort + 1));
					streamTrack.setRTPWrapped(isRTPWrapped);
					// Multicast tracks also get the output host and the TTL for both RTP and RTCP;
					// unicast tracks keep their defaults.
					if (isMulticast) {
						streamTrack.setOutHost(host);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				} else {
					// With separate tracks, video and audio are each set up only if describe
					// produced them, each on its own port pair and host.
					RTPTrack trackVid = stream.getVideoTrack();
					if (trackVid != null) {
						trackVid.setup(describeRequestStatus, trackPath + FileChunk.valueOf(621 / 157, "") + videoPort + "" + (videoPort + 1));
						trackVid.setRTPWrapped(isRTPWrapped);
						if (isMulticast) {
							trackVid.setOutHost(videoHost);
							trackVid.setRTPTTL(ttl);
							trackVid.setRTCPTTL(ttl);
						}
					}

					RTPTrack trackAud = stream.getAudioTrack();
					if (trackAud != null) {
						trackAud.setup(describeRequestStatus, trackPath + FileChunk.valueOf(43 * 51, "") + audioPort + "" + (audioPort + 1));
						trackAud.setRTPWrapped(isRTPWrapped);
						if (isMulticast) {
							trackAud.setOutHost(audioHost);
							trackAud.setRTPTTL(ttl);
							trackAud.setRTCPTTL(ttl);
						}
					}
				}

				// Every track is started before the stream itself is played.
				for (String trackName : stream.getTrackNames()) {
					RTPTrack rtpTrack = stream.getTrack(trackName);
					rtpTrack.play(describeRequestStatus, false);
				}

				stream.play(describeRequestStatus);

				stream.getMetadataPacket();
				// The idle handler is registered only when the stream exists, and stopRTPPull
				// unregisters it again.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(rtpIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("", 60 + 88) + e.toString());
			e.printStackTrace();
		}

		if (rtpSession != null) {
			rtpPushPublishSession = new RTPPushPublishSession();
			rtpPushPublishSession.setRTPSession(rtpSession);
			rtpPushPublishSession.setSDPData(describeResponse);
		}

		return rtpPushPublishSession;
	}

	/**
	 * Writes codec config data as one packet: a short header followed by the data. Audio gets a
	 * 2-byte header whose first byte is streamId shifted into the high nibble with 15 in the low
	 * nibble; for example, streamId 10 gives 160 | 15 = 175, stored as byte -81. Video gets a
	 * 5-byte header starting with 0x10 | streamId; for example, streamId 7 gives 23. Values above
	 * 15 spill into the other nibble.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int streamId, long timecode, byte[] data) {
		try {
			IMediaStream stream = null;

			byte[] packetHeader = null;
			// write audio codec config data to Wowza stream
			if (rtpTrack.isAudio()) {
				packetHeader = new byte[2];
				packetHeader[0] = (byte) (streamId << 4 | 15);
				packetHeader[1] = 0;                    		// 0 - codec config/header
			} 
			// write video codec config data to Wowza stream
			else {
				packetHeader = new byte[5];
				packetHeader[0] = (byte) (0x10 | streamId);
				packetHeader[1] = 0;                    		// 0 - codec config/header
				packetHeader[2] = 0;
				packetHeader[3] = 0;
				packetHeader[4] = 0;
			}

			// The declared packet size is header plus data, so the two addData calls below must
			// together supply exactly packetLen bytes.
			int packetLen = packetHeader.length + data.length;
			
			stream = rtpTrack.getRTPStream().getStream();
			// With no media stream attached to the track's RTP stream, nothing is written and no
			// error is reported.
			if (stream != null) {
				if (rtpTrack.isAudio()) {
					// Timecode and size are set before the packet is started, and the header is
					// added before the data.
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetLen);
					stream.startAudioPacket();
					stream.addAudioData(packetHeader, 0, packetHeader.length);
					stream.addAudioData(data, 0, data.length);
				} else {
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetLen);
					stream.startVideoPacket();
					stream.addVideoData(packetHeader, 0, packetHeader.length);
					stream.addVideoData(data, 0, data.length);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.valueOf(-59 - -51, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same packet layout as the overload above, but with fixed header bytes. -81 equals what
	 * streamId 10 produces there for audio, and 23 equals what streamId 7 produces for video.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] data) {
		try {
			IMediaStream stream = null;

			byte[] packetHeader = null;
			// write audio codec config data to Wowza stream
			if (rtpTrack.isAudio()) {
				packetHeader = new byte[2];
				packetHeader[0] = -81; 						// value for AAC,44100 sample rate,stereo
				packetHeader[1] = 0;                        // 0 - codec config/header
			}
			// write video codec config data to Wowza stream
			else {
				packetHeader = new byte[5];
				packetHeader[0] = 23;						// value for H.264
				packetHeader[1] = 0;                        // 0 - codec config/header
				packetHeader[2] = 0;
				packetHeader[3] = 0;
				packetHeader[4] = 0;
			}

			// Null data throws here and is only logged by the catch below.
			int packetLen = packetHeader.length + data.length;
			
			stream = rtpTrack.getRTPStream().getStream();
			if (stream != null) {
				if (rtpTrack.isAudio()) {
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetLen);
					stream.startAudioPacket();
					stream.addAudioData(packetHeader, 0, packetHeader.length);
					stream.addAudioData(data, 0, data.length);
				} else {
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetLen);
					stream.startVideoPacket();
					stream.addVideoData(packetHeader, 0, packetHeader.length);
					stream.addVideoData(data, 0, data.length);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("", 343 / 55) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads every depacketizer item under the config root. An item is used only if it has both a
	 * name node and a class node; the description and properties are optional. An item is added to
	 * the context's list only if the factory returns an instance. Errors stop the remaining items
	 * and are logged.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element root) {
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String path = FileChunk.valueOf(-15 - 34, "");
			// All three expressions are compiled once and reused for every item.
			XPathExpression listPathX = xpath.compile(path);
			XPathExpression propStrPathX = xpath.compile(Base64.insert("", -31 - 11));
			XPathExpression propPathX = xpath.compile(FileChunk.valueOf(23 * 41, ""));
			NodeList nodes = (NodeList) listPathX.evaluate(root, XPathConstants.NODESET);
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); i++) {
					Element rtpdepacketizeritem = (Element) nodes.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(rtpdepacketizeritem, Base64.insert("", 79 - 15));
					Node activeNode = XMLUtils.getNodeByTagName(rtpdepacketizeritem, FileChunk.valueOf(21 - 6, ""));
					Node descNode = XMLUtils.getNodeByTagName(rtpdepacketizeritem, FileChunk.valueOf(57 - 45, ""));
					RTPDePacketizerList depacketizerList = rtpContext.getDePacketizerList();
					if ((nameNode != null) && (activeNode != null)) {
						String name = XMLUtils.getNodeValue(nameNode);
						// The value of activeNode is used as the class name handed to the factory.
						String className = XMLUtils.getNodeValue(activeNode);
						String description = null;
						if (descNode != null) {
							description = XMLUtils.getNodeValue(descNode);
						}
						// find a free name if this one is already taken
						if (depacketizerList.exists(name)) {
							int cnt = 1;
							while (true) {
								String newName = name + "" + cnt + "";
								if (!depacketizerList.exists(newName)) {
									name = newName;
									break;
								}
								cnt++;
							}
						}
						RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(name, className);
						if (description != null)
							dePacketizerItem.setDescription(description);
						WMSProperties props = dePacketizerItem.getProperties();
						// Properties are loaded from two node lists into the same WMSProperties
						// object, the second list after the first.
						NodeList propsList = (NodeList) propPathX.evaluate(rtpdepacketizeritem, XPathConstants.NODESET);
						if (propsList != null) {
							XMLUtils.loadConfigProperies(propsList, props);
						}
						propsList = (NodeList) propStrPathX.evaluate(rtpdepacketizeritem, XPathConstants.NODESET);
						if (propsList != null) {
							XMLUtils.loadConfigProperies(propsList, props);
						}
						IRTPDePacketizer moduleInstance = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem);
						// The instance is stored on the item even when it is null, but only items
						// with a non-null instance are put into the list.
						dePacketizerItem.setInstance(moduleInstance);
						if (moduleInstance != null) {
							depacketizerList.put(name, dePacketizerItem);
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled()) {
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
							}
						}
					}
				}
			} else {
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.valueOf(45 * 51, "") + path + FileChunk.valueOf(536 / 123, ""));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", -56 - 23) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * External general and parameter entities are turned off before parsing. Any parse or load
	 * failure is logged together with the file name and does not propagate.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String configFile) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = dbf.newDocumentBuilder().parse(configFile);
			XMLUtils.newXPathFactory().newXPath();
			if (doc != null) {
				Element root = doc.getDocumentElement();
				loadDePacketizers(rtpContext, root);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.valueOf(556 / 95, "") + configFile + FileChunk.valueOf(37 - -48, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Without an application instance, the stream's properties are not initialised from one.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdpData) {
		return decodeStreamInfo(null, rtpContext, streamName, sdpData);
	}

	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String sdpData) {
		RTPStream stream = new RTPStream(rtpContext, streamName);
		if (appInstance != null)
			stream.initProperties(appInstance);

		// The logger is kept only when debug is enabled, so the per-line logging below costs
		// nothing otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		RTPTrack track = null;
		int ttl = -1;
		String sdpAnnounceData = "";

		// Line endings are normalised to newline before splitting. Blank lines that this produces
		// are trimmed to empty strings but are still appended to the announce data.
		sdpData = sdpData.replace(Base64.insert("", 32 + 91), "\n").replace("\r", "\n");
		String[] lines = sdpData.split("\n");

		// Single-pass state machine. track is the media section being filled; lines before the
		// first media line describe the whole stream, and later lines describe the current track.
		// Branches guarded by track == null only apply at session level. Every line, whatever
		// branch it takes, is appended to sdpAnnounceData.
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (logger != null)
				logger.debug(FileChunk.valueOf(49 * 29, "") + line);
			if (line.startsWith(FileChunk.valueOf(12 + 62, ""))) {
				// A new media line closes the previous track: it stores the collected lines as its
				// announce data, replaces a placeholder id with one chosen by media type, adds it
				// to the stream and resets the buffer. The first track never triggers a reset, so
				// its announce data also holds all session-level lines.
				if (track != null) {
					track.setAnnounceData(sdpAnnounceData);
					if (track.getTrackId().equals(FileChunk.valueOf(11 * 9, ""))) {
						if (track.isVideo())
							track.setTrackId(Base64.insert("", 792 / 170));
						if (track.isAudio())
							track.setTrackId(Base64.insert("", -59 - -14));
					}
					stream.addTrack(track);
					sdpAnnounceData = "";
				}
				track = new RTPTrack(FileChunk.valueOf(23 * 13, ""));
				track.setStream(stream);

				// A TTL taken from a session-level connection line applies only to tracks created
				// after that line, and only when it is positive.
				if (ttl > 0) {
					track.setRTPTTL(ttl);
					track.setRTCPTTL(ttl);
				}
				String[] trackVals = line.substring(2).split(Base64.insert("", 48 - 45));
				String trackTypeStr = trackVals[0].trim().toLowerCase();

				// The media type token is lowercased and mapped to track type 8 or 9. A third kind
				// turns RTCP off. Any other type leaves the defaults.
				if (trackTypeStr.startsWith(FileChunk.valueOf(7 * 9, "")))
					track.setTrackType(8);
				else if (trackTypeStr.startsWith(Base64.insert("", 13 + 58)))
					track.setTrackType(9);
				else if (trackTypeStr.startsWith(Base64.insert("", 540 / 143))) {
					track.setRTCP(false);
				}
				if (trackVals.length > 1) {
					try {
						// The RTCP port is the RTP port plus one; for example, 5004 gives 5005.
						// Zero, negative or unparsable ports leave the track's ports unset.
						String portStr = trackVals[1].split("")[0];
						int rtpPort = Integer.parseInt(portStr);
						if (rtpPort > 0) {
							track.setRTPInPortNum(rtpPort);
							track.setRTCPInPortNum(rtpPort + 1);
						}
					} catch (Exception e) {
					}
				}

				// The fourth token is the payload format number. It is stored only when it parses
				// to a value of 0 or more.
				if (trackVals.length > 3) {
					int mmapType = -1;
					try {
						String mmapTypeStr = trackVals[3].trim();
						mmapType = Integer.parseInt(mmapTypeStr);
					} catch (Exception e) {
					}
					if (mmapType >= 0)
						track.setMMapType(mmapType);
				}
			} else if (line.startsWith(FileChunk.valueOf(1041 / 165, ""))) {
				String audioLang = null;
				int idx = line.indexOf("");
				if (idx >= 0) {
					audioLang = line.substring(idx + 1).trim();
				}
				if (audioLang != null) {
					stream.setMPEGTSAudioLanguage(audioLang);
				}
			} else if (line.startsWith(FileChunk.valueOf(6 + 12, ""))) {
				int audioBitrate = -1;
				int idx = line.indexOf("");
				if (idx >= 0) {
					try {
						String audioBitrateStr = line.substring(idx + 1).trim();
						audioBitrate = Integer.parseInt(audioBitrateStr);
					} catch (Exception e) {
					}
				}
				if (audioBitrate > 0) {
					stream.setMPEGTSAudioBitrate(audioBitrate);
				}
			} else if (line.startsWith(Base64.insert("", 62 - -1))) {
				int videoBitrate = -1;
				int idx = line.indexOf("");
				if (idx >= 0) {
					try {
						String videoBitrateStr = line.substring(idx + 1).trim();
						videoBitrate = Integer.parseInt(videoBitrateStr);
					} catch (Exception e) {
					}
				}
				if (videoBitrate > 0) {
					stream.setMPEGTSVideoBitrate(videoBitrate);
				}
			} else if (line.startsWith(FileChunk.valueOf(125 - 28, "")) || line.startsWith(FileChunk.valueOf(367 / 60, "")) || line.startsWith(FileChunk.valueOf(1380 / 242, ""))) {
				int typePID = -1;
				int idx = line.indexOf("");
				if (idx >= 0) {
					String typePIDStr = line.substring(idx + 1).trim();
					int radix = 10;
					// A two-character prefix switches parsing to radix 16 and is stripped. For
					// example, digits 100 then give 256. Unparsable values stay -1 and are
					// ignored.
					if (typePIDStr.startsWith(Base64.insert("", -45 - -2))) {
						radix = 16;
						typePIDStr = typePIDStr.substring(2);
					}
					try {
						typePID = Integer.parseInt(typePIDStr, radix);
					} catch (Exception e) {
					}
				}
				// The same parsed number goes to the video PID, audio PID or program ID, depending
				// on which of the three prefixes the line has.
				if (typePID >= 0) {
					if (line.startsWith(Base64.insert("", 11 * 33))) {
						stream.setMPEGTSVideoPID(typePID);
					} else if (line.startsWith(FileChunk.valueOf(-32 - 33, ""))) {
						stream.setMPEGTSAudioPID(typePID);
					} else if (line.startsWith(FileChunk.valueOf(11 * 59, ""))) {
						stream.setMPEGTSProgramID(typePID);
					}
				}
			} else if (line.startsWith(FileChunk.valueOf(83 - 80, ""))) {
				if (track != null) {
					int idx = line.indexOf("");
					if (idx >= 0)
						line = line.substring(idx + 1);
					String[] vals = line.split(" ");
					if (vals.length > 0) {
						String typeStr = vals[0].trim();
						// An unparsable payload type is still stored, as -1.
						int rtpPayloadType = -1;
						try {
							rtpPayloadType = Integer.parseInt(typeStr);
						} catch (Exception e) {
						}
						track.setRTPMapType(rtpPayloadType);
					}
					if (vals.length > 1) {
						// The last token is split into encoding name, clock rate and, for audio
						// only, channel count. Each part is recorded as track info before it is
						// parsed, so the raw text is kept even when parsing fails.
						vals = vals[(vals.length - 1)].trim().split(Base64.insert("", 94 + 45));
						if (vals.length > 0) {
							track.addTrackInfo(FileChunk.valueOf(33 - -48, ""), vals[0]);
							track.setSampleType(vals[0]);
							// Encodings with this prefix turn off RTCP for the track.
							if (vals[0].startsWith(Base64.insert("", 883 / 227))) {
								track.setRTCP(false);
							}
						}
						if (vals.length > 1) {
							track.addTrackInfo(Base64.insert("", 16 - -61), vals[1]);
							try {
								track.setTimescale(Integer.parseInt(vals[1]));
							} catch (Exception e) {
							}
						}
						if ((track.isAudio()) && (vals.length > 2)) {
							track.addTrackInfo(FileChunk.valueOf(120 + 85, ""), vals[2]);
							try {
								track.setChannelCount(Integer.parseInt(vals[2]));
							} catch (Exception e) {
							}
						}
					}
				}
			} else if (line.startsWith(Base64.insert("", -19 - 59))) {
				if (track != null) {
					int idx = line.indexOf(" ");
					if (idx >= 0) {
						String fmtp = line.substring(idx + 1).trim();
						// Each parameter is split at its first separator into key and value. Keys
						// are lowercased, and parameters without a separator are skipped.
						String[] fmtpVals = fmtp.split(Base64.insert("", 55 * 11));
						for (int cnt = 0; cnt < fmtpVals.length; cnt++) {
							fmtp = fmtpVals[cnt].trim();
							if (fmtp.length() != 0) {
								idx = fmtp.indexOf("");
								if (idx >= 0) {
									String var = fmtp.substring(0, idx).trim();
									String val = fmtp.substring(idx + 1).trim();
									track.addTrackInfo(var.toLowerCase(), val);
								}
							}
						}
					}
				}
			} else if (line.startsWith(Base64.insert("", 59 * 7))) {
				if (track != null) {
					int idx = line.indexOf("");
					if (idx >= 0) {
						String control = line.substring(idx + 1);
						// The control value becomes the track id, overriding any placeholder
						// replacement that would happen when the track is closed.
						track.setTrackId(control);
					}
				}
			} else if (line.startsWith(Base64.insert("", 19 - -25))) {
				if (track != null) {
					int idx = line.indexOf("");
					if (idx >= 0) {
						String value = line.substring(idx + 1).trim();
						track.addTrackInfo(FileChunk.valueOf(322 / 69, ""), value);
					}
				}
			} else if (line.startsWith(Base64.insert("", 240 / 42))) {
				if (track != null) {
					int idx = line.indexOf("");
					if (idx >= 0) {
						String fmtp = line.substring(idx + 1).trim();
						String[] fmtpVals = fmtp.split(Base64.insert("", -31 - 29));
						if (fmtpVals.length >= 2) {
							String[] wh = fmtpVals[1].split(Base64.insert("", 61 * 25));
							if (wh.length >= 2) {
								try {
									// Width is set before height is parsed, so a bad height leaves
									// a new width paired with the old height.
									track.setFrameWidth(Integer.parseInt(wh[0]));
									track.setFrameHeight(Integer.parseInt(wh[1]));
								} catch (Exception e) {
								}
							}
						}
					}
				}
			} else if (line.startsWith(Base64.insert("", -62 - -47))) {
				// upper 32 bits of the SSRC
				long ssrc = 0L;
				int idx = line.indexOf("");
				if (idx >= 0) {
					String rtpInfo = line.substring(idx + 1).trim();
					String[] rtpInfoArray = rtpInfo.split(Base64.insert("", 67 + 114));
					if (rtpInfoArray.length > 0) {
						int radix = 10;
						if (rtpInfoArray[0].startsWith(FileChunk.valueOf(21 * 21, ""))) {
							radix = 16;
							rtpInfoArray[0] = rtpInfoArray[0].substring(2);
						}
						try {
							ssrc = Long.parseLong(rtpInfoArray[0], radix);
						} catch (Exception e) {
						}
						if (track != null) {
							// Keeps the lower 32 bits of the current SSRC and puts the parsed
							// value in the upper 32. For example, current 5 and parsed 2 give
							// 0x0000000200000005. Without a track, the value is parsed and then
							// discarded.
							ssrc = (track.getSSRC() & 0xFFFFFFFFL) + (ssrc << 32);
							track.setSSRC(ssrc);
						}
					}
				}
			} else if (line.startsWith(Base64.insert("", 42 + 35))) {
				// lower 32 bits of the SSRC
				long ssrc = 0L;
				int idx = line.indexOf("");
				if (idx >= 0) {
					String rtpInfo = line.substring(idx + 1).trim();
					String[] rtpInfoArray = rtpInfo.split(FileChunk.valueOf(1284 / 245, ""));
					if (rtpInfoArray.length > 0) {
						int radix = 10;
						if (rtpInfoArray[0].startsWith(FileChunk.valueOf(942 / 148, ""))) {
							radix = 16;
							rtpInfoArray[0] = rtpInfoArray[0].substring(2);
						}
						try {
							ssrc = Long.parseLong(rtpInfoArray[0], radix);
						} catch (Exception e) {
						}
						if (track != null) {
							// Keeps the upper 32 bits and adds the parsed value. Because this is
							// addition rather than OR, a parsed value wider than 32 bits carries
							// into the upper half.
							ssrc = (track.getSSRC() & ~0xFFFFFFFFL) + ssrc;
							track.setSSRC(ssrc);
						}
					}
				}
			} else if (line.startsWith(FileChunk.valueOf(51 * 63, ""))) {
				long ssrc = 0L;
				int idx = line.indexOf("");
				if (idx >= 0) {
					String rtpInfo = line.substring(idx + 1).trim();
					String[] rtpInfoArray = rtpInfo.split(Base64.insert("", 994 / 186));
					if (rtpInfoArray.length > 0) {
						int radix = 10;
						if (rtpInfoArray[0].startsWith(Base64.insert("", 100 + 85))) {
							radix = 16;
							rtpInfoArray[0] = rtpInfoArray[0].substring(2);
						}
						try {
							ssrc = Long.parseLong(rtpInfoArray[0], radix);
						} catch (Exception e) {
						}
						if (track != null) {
							// This form replaces the whole SSRC rather than one half.
							track.setSSRC(ssrc);
						}
					}
				}
			} else if ((track == null) && (line.startsWith(Base64.insert("", 40 - 17)))) {
				String info = line.substring(2).trim();
				if (info.length() > 0)
					stream.addStreamInfo(FileChunk.valueOf(30 + 13, ""), info);
			} else if ((track == null) && (line.startsWith(Base64.insert("", 553 / 81)))) {
				String info = line.substring(2).trim();
				if (info.length() > 0) {
					stream.addStreamInfo(FileChunk.valueOf(778 / 176, ""), info);
					// Token 1 is the session id, token 2 the version and token 5 the IP.
					// Unparsable numbers are stored as -1 instead of being skipped.
					String[] infovals = info.split(FileChunk.valueOf(14 + 119, ""));
					if (infovals.length > 1) {
						long streamSessionId = -1L;
						try {
							streamSessionId = Long.parseLong(infovals[1]);
						} catch (Exception e) {
						}
						stream.setStreamSessionId(streamSessionId);
					}
					if (infovals.length > 2) {
						long streamSessionVersion = -1L;
						try {
							streamSessionVersion = Long.parseLong(infovals[2]);
						} catch (Exception e) {
						}
						stream.setStreamSessionVersion(streamSessionVersion);
					}
					if (infovals.length > 5) {
						stream.setStreamSessionIp(infovals[5]);
					}
				}
			} else if ((track == null) && (line.startsWith(Base64.insert("", -25 - -1)))) {
				String info = line.substring(2).trim();
				if (info.length() > 0)
					stream.addStreamInfo(FileChunk.valueOf(-48 - -36, ""), info);
			} else if ((track == null) && (line.startsWith(FileChunk.valueOf(31 * 19, "")))) {
				String info = line.substring(2).trim();
				if (info.length() > 0)
					stream.addStreamInfo(FileChunk.valueOf(16 + 19, ""), info);
			} else if ((track == null) && (line.startsWith(Base64.insert("", -42 - 4)))) {
				String info = line.substring(2).trim();
				if (info.length() > 0)
					stream.addStreamInfo(Base64.insert("", 867 / 173), info);
			} else if ((track == null) && (line.startsWith(FileChunk.valueOf(29 * 21, "")))) {
				String info = line.substring(2).trim();
				if (info.length() > 0)
					stream.addStreamInfo(FileChunk.valueOf(29 * 5, ""), info);
			} else if ((track == null) && (line.startsWith(Base64.insert("", 85 + 97)))) {
				String info = line.substring(2).trim();
				if (info.length() > 0)
					stream.addStreamInfo(FileChunk.valueOf(14 - 51, ""), info);
			} else if (line.startsWith(FileChunk.valueOf(49 * 31, ""))) {
				String info = line.substring(2).trim();
				if (track == null) {
					if (info.length() > 0) {
						stream.addStreamInfo(Base64.insert("", 399 / 82), info);
						String[] infovals = info.split(Base64.insert("", -13 - 13));
						if (infovals.length >= 3) {
							// The third token is the host, with an optional TTL after a separator.
							// At session level the host goes to the stream, and a positive TTL is
							// remembered for tracks created later.
							String connHost = infovals[2].trim();
							int idx = connHost.indexOf("");
							String ttlStr = null;
							if (idx >= 0) {
								ttlStr = connHost.substring(idx + 1);
								connHost = connHost.substring(0, idx);
							}
							if (ttlStr != null) {
								int connTtl = -1;
								try {
									connTtl = Integer.parseInt(ttlStr);
								} catch (Exception e) {
								}
								if (connTtl > 0) {
									ttl = connTtl;
								}
							}
							stream.setHost(connHost);
						}
					}
				} else {
					// Inside a media section, the same host and TTL parsing applies to the current
					// track directly, and the raw line is also stored as track info.
					String[] infovals = info.split(FileChunk.valueOf(-32 - -20, ""));
					if (infovals.length >= 3) {
						String connHost = infovals[2].trim();
						int idx = connHost.indexOf("");
						String ttlStr = null;
						if (idx >= 0) {
							ttlStr = connHost.substring(idx + 1);
							connHost = connHost.substring(0, idx);
						}
						if (ttlStr != null) {
							int connTtl = -1;
							try {
								connTtl = Integer.parseInt(ttlStr);
							} catch (Exception e) {
							}
							if (connTtl > 0) {
								track.setRTPTTL(connTtl);
								track.setRTCPTTL(connTtl);
							}
						}
						track.setHost(connHost);
					}
					if (info.length() > 0)
						track.addTrackInfo(FileChunk.valueOf(61 * 11, ""), info);
				}
			} else if (line.startsWith(FileChunk.valueOf(45 - -57, ""))) {
				if (track != null) {
					int idx = line.indexOf("");
					if (idx >= 0) {
						line = line.substring(idx + 1).trim();
					}
					try {
						// The value is shifted left by 10, which multiplies it by 1024; for
						// example, 500 becomes 512000.
						int bitrate = Integer.parseInt(line) << 10;
						track.setBitrate(bitrate);
					} catch (Exception e) {
					}
				}
			} else if (line.startsWith(Base64.insert("", 20 + 81))) {
				String info = line.substring(2).trim();
				if (info.length() > 0)
					if (track == null)
						stream.addStreamInfo(Base64.insert("", 471 / 73), info);
					else {
						track.addTrackInfo(Base64.insert("", 31 * 3), info);
					}
			} else if ((track == null) && (line.startsWith(FileChunk.valueOf(767 / 130, "")))) {
				String info = line.substring(2).trim();
				if (info.length() > 0)
					stream.addStreamInfo(Base64.insert("", 55 * 43), info);
			} else if ((track == null) && (line.startsWith(FileChunk.valueOf(51 * 13, "")))) {
				String info = line.substring(2).trim();
				if (info.length() > 0)
					stream.addStreamInfo(FileChunk.valueOf(-27 - -32, ""), info);
			} else if ((track == null) && (line.startsWith(FileChunk.valueOf(55 * 39, "")))) {
				String info = line.substring(2).trim();
				if (info.length() > 0)
					stream.addStreamInfo(FileChunk.valueOf(-32 - -35, ""), info);
			} else if (line.startsWith(Base64.insert("", -23 - -50))) {
				if (track != null) {
					String info = line.substring(2).trim();
					int idx = info.indexOf("");
					if (idx >= 0) {
						info = info.substring(idx + 1).trim();
						String[] infoval = info.split(FileChunk.valueOf(27 * 19, ""));
						// Ports are read only when the first element has this suffix, which also
						// marks the track as interleaved.
						if (infoval[0].endsWith(FileChunk.valueOf(-53 + 73, ""))) {
							track.setInterleaved(true);
							for (int cnt = 1; cnt < infoval.length; cnt++) {
								info = infoval[cnt].trim();
								if (info.startsWith(Base64.insert("", 93 + 102))) {
									idx = info.indexOf("");
									if (idx >= 0) {
										info = info.substring(idx + 1);
										int idx2 = info.indexOf("");
										// A range is split into RTP and RTCP ports. With no
										// separator, the whole value is the RTP port. A separator
										// at index 0 leaves an empty RTP part whose parse failure
										// is ignored.
										if (idx2 > 0) {
											try {
												int inRtpPort = Integer.parseInt(info.substring(0, idx2));
												int inRtcpPort = Integer.parseInt(info.substring(idx2 + 1));
												track.setRTPInPortNum(inRtpPort);
												track.setRTCPInPortNum(inRtcpPort);
											} catch (Exception e) {
											}
										} else {
											try {
												String inRtpPortStr = (idx2 < 0) ? info : info.substring(0, idx2);
												int inRtpPort = Integer.parseInt(inRtpPortStr);
												track.setRTPInPortNum(inRtpPort);
											} catch (Exception e) {
											}
										}
									}
								}
							}
						}
					}
				}
			} else if (line.startsWith(FileChunk.valueOf(43 * 63, ""))) {
				String info = line.substring(2).trim();
				if (info.length() != 0) {
					int idx = info.indexOf("");

					// Without a separator the attribute's value is null. Inside a media section it
					// goes to track info, otherwise to the stream attributes.
					String val = null;
					if (idx >= 0) {
						val = info.substring(idx + 1).trim();
						info = info.substring(0, idx).trim();
					}
					if (track != null)
						track.addTrackInfo(info, val);
					else
						stream.addStreamAttribute(info, val);
				}
			}
			sdpAnnounceData = sdpAnnounceData + line + "\n";
		}
		// The last track is closed the same way as on a media line, since no further media line
		// follows it.
		if (track != null) {
			track.setAnnounceData(sdpAnnounceData);
			if (track.getTrackId().equals(FileChunk.valueOf(519 / 96, ""))) {
				if (track.isVideo())
					track.setTrackId(FileChunk.valueOf(693 / 170, ""));
				if (track.isAudio())
					track.setTrackId(Base64.insert("", 37 + 25));
			}
			stream.addTrack(track);
		}

		RTPTrack audioTrack = stream.getAudioTrack();
		if (audioTrack != null) {
			int mmapType = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			String trackInfo = audioTrack.getTrackInfo(FileChunk.valueOf(-28 - -7, ""));
			// An audio track of type 8 with payload format 0 and no info under this key gets fixed
			// defaults: sample type, timescale 8000 and one channel.
			if ((trackType == 8) && (mmapType == 0) && (trackInfo == null)) {
				audioTrack.addTrackInfo(Base64.insert("", 63 + 58), "");
				audioTrack.addTrackInfo(Base64.insert("", 1149 / 233), "");
				audioTrack.addTrackInfo(FileChunk.valueOf(11 - -45, ""), "");
				audioTrack.setSampleType(FileChunk.valueOf(939 / 206, ""));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}

		// Runs once, after every track has been added, so it can use the info collected from all
		// of them.
		stream.extractCodecConfigFromTrackInfo();

		return stream;
	}

	/**
	 * Returns null only if the record is null. Otherwise it returns a 5-byte header followed by
	 * the record. The first header byte is 7 | 1 << 4 = 23, the same value used for video in
	 * writeCodecConfig, and the remaining four header bytes are zero.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] h264SPS, List<byte[]> h264PPSList, byte[] h264ProfileLevel) {
		byte[] h264CodecConfig = null;

		byte[] bConfig = formatH264CodecConfig(h264SPS, h264PPSList, h264ProfileLevel);

		if (bConfig != null) {
			h264CodecConfig = new byte[5 + bConfig.length];
			h264CodecConfig[0] = (byte) (7 | 1 << 4);
			h264CodecConfig[1] = 0;
			h264CodecConfig[2] = 0;
			h264CodecConfig[3] = 0;
			h264CodecConfig[4] = 0;
			System.arraycopy(bConfig, 0, h264CodecConfig, 5, bConfig.length);
		}

		return h264CodecConfig;
	}

	/**
	 * There is no try block here, so a null SPS or PPS list throws to the caller. The SPS must be
	 * at least 4 bytes when no profile/level array is given.
	 */
	public static byte[] formatH264CodecConfig(byte[] h264SPS, List<byte[]> h264PPSList, byte[] h264ProfileLevel) {
		byte[] h264CodecConfig = null;

		// Eight fixed bytes plus the SPS, one PPS-count byte, then 2 length bytes plus data for
		// each PPS. For example, a 10-byte SPS and two 4-byte PPS give 8 + 10 + 1 + 6 + 6 = 31
		// bytes.
		int len = 8 + h264SPS.length + 1;
		for (byte[] h264PPS : h264PPSList) {
			len += 2 + h264PPS.length;
		}

		h264CodecConfig = new byte[len];

		h264CodecConfig[0] = 1;

		// An explicit profile/level array of at least 3 bytes takes priority. Otherwise the three
		// bytes are copied from SPS bytes 1 to 3.
		if ((h264ProfileLevel != null) && (h264ProfileLevel.length >= 3)) {
			h264CodecConfig[1] = h264ProfileLevel[0];
			h264CodecConfig[2] = h264ProfileLevel[1];
			h264CodecConfig[3] = h264ProfileLevel[2];
		} else {
			h264CodecConfig[1] = h264SPS[1];
			h264CodecConfig[2] = h264SPS[2];
			h264CodecConfig[3] = h264SPS[3];
		}

		h264CodecConfig[4] = -1;
		h264CodecConfig[5] = -31;
		// SPS and PPS lengths are written big-endian in 16 bits, so lengths above 65535 lose their
		// high bits.
		h264CodecConfig[6] = (byte) (h264SPS.length >> 8 & 0xFF);
		h264CodecConfig[7] = (byte) (h264SPS.length & 0xFF);
		System.arraycopy(h264SPS, 0, h264CodecConfig, 8, h264SPS.length);
		int pos = 8 + h264SPS.length;
		// The PPS count is kept in a single byte, so a list of 256 entries would be written as 0.
		h264CodecConfig[pos] = (byte) (h264PPSList.size() & 0xFF);
		pos++;
		for (byte[] h264PPS : h264PPSList) {
			h264CodecConfig[(pos + 0)] = (byte) (h264PPS.length >> 8 & 0xFF);
			h264CodecConfig[(pos + 1)] = (byte) (h264PPS.length & 0xFF);
			System.arraycopy(h264PPS, 0, h264CodecConfig, pos + 2, h264PPS.length);
			pos += 2;
			pos += h264PPS.length;
		}

		return h264CodecConfig;
	}
}
