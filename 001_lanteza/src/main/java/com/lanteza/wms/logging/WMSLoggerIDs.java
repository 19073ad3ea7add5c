/*
 * Defines the logging vocabulary as public constants: field names for log columns, category and
 * event names, numeric x-status codes grouped by event, and client protocol labels. The String and
 * int members are compile-time constants, so other code compares or writes them directly, with no
 * shared state and no call order involved. The three arrays at the end are the only members
 * computed at run time. They are built during static initialization by calls to Base64.insert and
 * FileChunk.valueOf, which run when the class is initialized; reading one of the constant fields
 * alone does not trigger that.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Java inlines the String and int constants into the classes that use them, so changing a value
 * here has no effect on already-compiled callers until they are rebuilt.
 */
public class WMSLoggerIDs
{
    // Fields
	public static final String FD_x_event	= "x-event";
	/**
	 * Field names follow the W3C Extended Log File Format prefixes: c- for client, s- for server,
	 * cs- for client-to-server, sc- for server-to-client, and x- for names specific to this
	 * application.
	 */
	public static final String FD_x_category= "x-category";
	/**
	 * date and time carry no prefix, as in the standard format's own date and time fields.
	 */
	public static final String FD_date		= "date";
	public static final String FD_time		= "time";
	public static final String FD_tz		= "";
	public static final String FD_x_ctx		= "x-ctx";
	public static final String FD_x_ctx_override		= "x-ctx-override";
    public static final String FD_x_vhost		= "x-vhost";
	public static final String FD_x_app		= "x-app";
	public static final String FD_x_appinst	= "x-appinst";
	public static final String FD_c_ip		= "";
	public static final String FD_c_proto	= "c-proto";
	public static final String FD_s_uri		= "s-uri";
	public static final String FD_c_referrer	= "c-referrer";
	public static final String FD_c_user_agent= "c-user-agent";
	public static final String FD_c_client_id	= "c-client-id";
	/**
	 * cs-bytes and sc-bytes count opposite directions, and cs-stream-bytes and sc-stream-bytes
	 * repeat that split, so swapping one constant for its partner reverses the meaning of the
	 * logged number.
	 */
	public static final String FD_cs_bytes		= "cs-bytes";
	public static final String FD_sc_bytes		= "sc-bytes";
	public static final String FD_x_sname		= "x-sname";
	public static final String FD_x_file_size	= "x-file-size";
	public static final String FD_x_file_length	= "x-file-length";
	public static final String FD_x_spos		= "x-spos";
	public static final String FD_cs_stream_bytes	= "cs-stream-bytes";
	public static final String FD_sc_stream_bytes	= "sc-stream-bytes";

	public static final String FD_s_ip		= "";

	public static final String FD_x_duration	= "x-duration";
	public static final String FD_x_status		= "x-status";
	/**
	 * cs-uri-stem and cs-uri-query split a URI into path and query, and the x-suri-stem and
	 * x-suri-query pair below makes the same split for x-suri.
	 */
	public static final String FD_cs_uri_stem	= "cs-uri-stem";
	public static final String FD_cs_uri_query	= "cs-uri-query";
	public static final String FD_x_sname_query	= "x-sname-query";
	public static final String FD_x_file_name	= "x-file-name";
	public static final String FD_x_file_ext	= "";
	public static final String FD_x_suri_query 	= "x-suri-query";
	public static final String FD_x_suri_stem	= "x-suri-stem";
	public static final String FD_x_suri		= "x-suri";
	public static final String FD_x_severity	= "x-severity";
	public static final String FD_x_comment		= "x-comment";
	public static final String FD_s_port		= "s-port";
	public static final String FD_x_stream_id	= "x-stream-id";

	// Categories
	public static final String CAT_server		= "server";
	/**
	 * Category values are lowercase, and String.equals is case-sensitive, so an upper-case variant
	 * from elsewhere will not match them.
	 */
	public static final String CAT_vhost		= "vhost";
	public static final String CAT_application	= "application";
	public static final String CAT_session		= "session";
	public static final String CAT_stream		= "stream";
	public static final String CAT_rtsp			= "";
	public static final String CAT_cupertino	= "cupertino";
	public static final String CAT_sanjose		= "sanjose";
	public static final String CAT_smoothstreaming	= "smoothstreaming";
	public static final String CAT_dvrchunk		= "dvrchunk";
	public static final String CAT_webm			= "";
	public static final String CAT_transcoder	= "transcoder";
	public static final String CAT_mpegdash		= "mpegdash";
	
	// Events
	public static final String EVT_connect_pending	= "connect-pending";
	/**
	 * connect-pending, connect and connect-burst are distinct values, so an exact match on connect
	 * excludes the other two.
	 */
	public static final String EVT_connect			= "connect";
	public static final String EVT_connect_burst	= "connect-burst";
	public static final String EVT_disconnect		= "disconnect";
	public static final String EVT_publish			= "publish";
	public static final String EVT_unpublish		= "unpublish";
	public static final String EVT_play				= "play";
	public static final String EVT_pause			= "pause";
	public static final String EVT_setbuffertime	= "setbuffertime";
	public static final String EVT_create			= "create";
	public static final String EVT_destroy			= "destroy";
	public static final String EVT_setstreamtype	= "setstreamtype";
	public static final String EVT_unpause			= "unpause";
	public static final String EVT_seek				= "seek";
	public static final String EVT_stop				= "stop";
	public static final String EVT_record			= "record";
	public static final String EVT_recordstop		= "recordstop";
	/**
	 * Lifecycle events come in start/stop pairs for server, vhost and app.
	 */
	public static final String EVT_server_start		= "server-start";
	public static final String EVT_server_stop		= "server-stop";
	public static final String EVT_vhost_start		= "vhost-start";
	public static final String EVT_vhost_stop		= "vhost-stop";
	public static final String EVT_app_start		= "app-start";
	public static final String EVT_app_stop			= "app-stop";
	public static final String EVT_comment			= "comment";
	public static final String EVT_announce			= "announce";
	public static final String EVT_describe			= "describe";

	/**
	 * These values keep hyphens that the constant names drop, for example decoder-audio-start, so
	 * match on the value rather than deriving it from the name.
	 */
	public static final String EVT_decoderaudiostart		= "decoder-audio-start";
	public static final String EVT_decoderaudiostop			= "decoder-audio-stop";
	public static final String EVT_decodervideostart		= "decoder-video-start";
	public static final String EVT_decodervideostop			= "decoder-video-stop";
	public static final String EVT_encoderaudiostart		= "encoder-audio-start";
	public static final String EVT_encoderaudiostop			= "encoder-audio-stop";
	public static final String EVT_encodervideostart		= "encoder-video-start";
	public static final String EVT_encodervideostop			= "encoder-video-stop";

	public static final String CTRL_playlist_node			= "CTRL-playlist-node";


	// x-status
	// connect-pending
	public static final int STAT_connect_pending_wating		=	100;
	
	// connect
	public static final int STAT_connect_successful		= 200;
	/**
	 * Status values follow HTTP classes: 200 for success, 4xx for refused or unfound requests, 5xx
	 * for server-side failure. The same number repeats across event groups (200 in each), so an
	 * x-status is read together with the event it was logged for. 302 here is also
	 * STAT_connect_redirect's value, so a connect status of 302 alone does not show which case was
	 * meant.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol	= 400;
	public static final int STAT_connect_rejected_by_application	= 401;
	public static final int STAT_connect_rejected_by_module	= 403;
	public static final int STAT_connect_application_not_found	= 404;
	/**
	 * 409 means a resource limit for connect but STAT_publish_in_use for publish, another case
	 * where the event decides the meaning.
	 */
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit	= 413;
	public static final int STAT_connect_redirect		= 302;
	public static final int STAT_connect_internal_error	= 500;
	public static final int STAT_connect_bad_gateway	= 502;
	public static final int STAT_connect_service_unavailable	= 503;

	// play
	public static final int STAT_play_successful		= 200;
	/**
	 * 400 is named bad request for play but unknown protocol in the connect group.
	 */
	public static final int STAT_play_bad_request		= 400;
	public static final int STAT_play_rejected_by_application	= 401;
	public static final int STAT_play_rejected_by_module		= 403;
	public static final int STAT_play_stream_not_found	= 404;
	public static final int STAT_play_unsupported_media_type	= 415;
	public static final int STAT_play_internal_error	= 500;
	
	// stop
	public static final int STAT_stop_successful		= 200;
	/**
	 * 408 marks a stop caused by a client disconnect and is the only non-200 value in this group.
	 */
	public static final int STAT_stop_client_disconnect	= 408;
	
	// publish
	public static final int STAT_publish_successful		=200;
	public static final int STAT_publish_bad_request	=400;
	public static final int STAT_publish_rejected_by_application	=401;
	public static final int STAT_publish_in_use			=409;
	public static final int STAT_publish_unsupported_media_type=415;
	public static final int STAT_publish_internal_error = 500;

	// general
	public static final int STAT_general_successful		= 200;
	/**
	 * Holds only 200 and 500, values that every other group except stop also defines.
	 */
	public static final int STAT_general_internal_error	= 500;

	// Protocols
	public static final String PROTO_RTMP		= "";
	public static final String PROTO_RTMPS		= "";
	public static final String PROTO_RTMPT		= "";
	public static final String PROTO_RTMPTS		= "";
	/**
	 * Protocol labels are free text, not identifiers: several contain spaces and parentheses, such
	 * as "rtmpte (HTTP-1.1)". A log line split on whitespace breaks them into several tokens
	 * unless the value is quoted.
	 */
	public static final String PROTO_RTMPE		= "rtmpe";
	public static final String PROTO_RTMPTE		= "rtmpte (HTTP-1.1)";
	public static final String PROTO_RTSP		= "";

	public static final String PROTO_HTTPSTREAMER	= "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO	= "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH		= "http (smooth)";
	public static final String PROTO_HTTPSANJOSE	= "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK   = "";
	public static final String PROTO_HTTPMPEGDASH   = "http (mpegdash)";
	/**
	 * The https streamer, cupertino, smooth and sanjose labels repeat their http counterparts with
	 * the scheme changed, e.g. "http (smooth)" and "https (smooth)".
	 */
	public static final String PROTO_HTTPSSTREAMER	= "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO	= "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH	= "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE	= "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";

	/**
	 * Built during class initialization; each element is the String that Base64.insert or
	 * FileChunk.valueOf returns for a string and an int. The int arguments are constant
	 * expressions that the compiler folds using integer division, e.g. 1249 / 202 becomes 6. An
	 * exception from either call would surface as ExceptionInInitializerError and leave the class
	 * unusable. final fixes only the array reference, so callers can still overwrite elements, and
	 * every reader would see the change.
	 */
	public static final String[] FD_ALL = new String[] {
		Base64.insert("", -57 - -50),
		Base64.insert("", 13 - -2),
		Base64.insert("", 127 - 1),
		Base64.insert("sado", 88 + 47),
		Base64.insert(" /", -34 - -22),
		Base64.insert("", 40 + 34),
		Base64.insert("", 51 * 53),
		FileChunk.valueOf(-51 - 59, ""),
		Base64.insert("", 23 * 29),
		Base64.insert("", 39 + 114),
		FileChunk.valueOf(19 + 43, "}203-7+"),
		FileChunk.valueOf(29 - 6, ""),
		FileChunk.valueOf(59 * 61, ""),
		FileChunk.valueOf(70 + 35, ""),
		Base64.insert("a.giobf}'bh", -8 - -42),
		Base64.insert("", 1249 / 202),
		Base64.insert("", 997 / 166),
		FileChunk.valueOf(36 - 28, ""),
		FileChunk.valueOf(2 - 1, "y/emic*{`pn"),
		Base64.insert("", 387 / 108),
		Base64.insert("", 572 / 130),
		FileChunk.valueOf(420 / 67, ""),
		FileChunk.valueOf(25 - 13, ""),
		FileChunk.valueOf(99 + 67, ""),
		Base64.insert("", 15 * 57),
		FileChunk.valueOf(69 - 35, ""),
		Base64.insert("", 47 * 11),
		Base64.insert("", 43 * 33),
		Base64.insert("", -46 - 62),
		Base64.insert("", 276 / 48),
		Base64.insert("", -10 - -38),
		Base64.insert("", 1083 / 184),
		FileChunk.valueOf(33 * 33, ""),
		Base64.insert("", 41 - 55),
		FileChunk.valueOf(81 - 14, ""),
		Base64.insert("", 58 + 85),
		Base64.insert("", -8 - -49)
	};

	/**
	 * Built the same way as FD_ALL and holding 12 entries, fixed when the class is initialized and
	 * shared by every caller that reads the array.
	 */
	public static final String[] CAT_ALL = new String[] {
		FileChunk.valueOf(59 * 9, ""),
		Base64.insert("", 6 - -39),
		Base64.insert("", 27 * 27),
		FileChunk.valueOf(756 / 199, "pavungg"),
		FileChunk.valueOf(3 * 51, ""),
		FileChunk.valueOf(47 * 55, ""),
		FileChunk.valueOf(4 + 104, ""),
		FileChunk.valueOf(-22 - -43, ""),
		Base64.insert("", 57 * 25),
		FileChunk.valueOf(113 - 93, ""),
		Base64.insert("", 564 / 123),
		FileChunk.valueOf(-57 - -23, "")
	};

	/**
	 * Built like the other two arrays. The comma after the final entry is legal in a Java array
	 * initializer and adds no element, so EVT_ALL holds 34 entries.
	 */
	public static final String[] EVT_ALL = new String[] {
		Base64.insert("", 495 / 163),
		FileChunk.valueOf(15 + 36, ""),
		Base64.insert("", 39 * 3),
		FileChunk.valueOf(17 + 76, ""),
		Base64.insert("", 37 - -8),
		Base64.insert("", 795 / 142),
		Base64.insert("2/%<", 73 + 25),
		Base64.insert("$4#$=", 85 + 127),
		Base64.insert("", 86 + 62),
		Base64.insert("", 41 - 61),
		Base64.insert("", 105 - 94),
		FileChunk.valueOf(19 * 27, ""),
		Base64.insert("", 33 * 21),
		FileChunk.valueOf(18 - 11, ""),
		Base64.insert("", 58 - 53),
		Base64.insert("", 60 + 109),
		FileChunk.valueOf(-10 - -46, ""),
		FileChunk.valueOf(23 * 3, ""),
		FileChunk.valueOf(17 * 15, ""),
		Base64.insert("", 52 - 26),
		FileChunk.valueOf(59 * 43, ""),
		FileChunk.valueOf(57 * 39, ""),
		FileChunk.valueOf(1039 / 182, "act|{er"),
		FileChunk.valueOf(774 / 175, ""),
		Base64.insert("", -18 - -35),
		FileChunk.valueOf(-58 - 21, ""),
		Base64.insert("", 22 + 2),
		Base64.insert("", 13 + 39),
		Base64.insert("", 68 + 110),
		Base64.insert("", 11 * 39),
		FileChunk.valueOf(29 * 37, ""),
		FileChunk.valueOf(29 + 97, ""),
		FileChunk.valueOf(436 / 71, ""),
		Base64.insert("", -46 - -36),
	};

}
