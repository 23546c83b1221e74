/*
 * Holds the constants for server event log lines written as W3C Extended Log Files: field
 * identifiers for the #Fields: list, event categories, event names, numeric status codes, a
 * control marker and protocol labels. There are no methods, and other code only reads these static
 * members. Most members are literal compile-time constants. The three ALL arrays are instead
 * filled during class initialization by calls to JSON.getChars and Base64.lastIndexOf. The first
 * read of an array therefore runs those calls once, and an exception thrown by them surfaces as an
 * ExceptionInInitializerError when the class is loaded.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
* WMSLoggerIDs class<br>
* Static constants used for logging.
*
*/
public class WMSLoggerIDs
{
	/* All field identifiers (FD) are used in W3C Extended Log Files as identifiers in the #Fields: list.*/

    /** Indicates the event type being logged. */
	public static final String FD_x_event					= "x-event";

    /**Indicates the category of events logged in this line.*/
	public static final String FD_x_category				= "x-category";

    /**The date of the event.*/
	public static final String FD_date						= "date";

    /**The time of the event.*/
	public static final String FD_time						= "time";

    /**The timezone for the date and time.*/
	public static final String FD_tz						= "tz";

    /**Context Identifier Uniquely identifies the aspect of the event, such as a particular Stream ID or connection ID.*/
	public static final String FD_x_ctx					= "x-ctx";

    /**Override for the X-CTX logged in server events.*/
	public static final String FD_x_ctx_override			= "x-ctx-override";

    /**The V-Host name for the event.*/
	public static final String FD_x_vhost					= "x-vhost";

    /**The application name for the event.*/
	public static final String FD_x_app					= "x-app";

    /**The current application instance ID (usually '_definst_').*/
	public static final String FD_x_appinst				= "x-appinst";

    /**The IP address of the connection.*/
	public static final String FD_c_ip						= "c-ip";

    /**The protocol used to connect.*/
	public static final String FD_c_proto					= "c-proto";

    /**The URI portion of the stream path (rtmp://127.0.0.1/live/test    /live/test is the stream path, /live is the URI and test is the stream name.)*/
	public static final String FD_s_uri					= "s-uri";

    /**The value of the 'Referrer' header if present for HTTP-based requests.*/
	public static final String FD_c_referrer				= "c-referrer";

    /**The value of the 'User-Agent' header if present.*/
	public static final String FD_c_user_agent				= "c-user-agent";

    /**Client identifier.*/
	public static final String FD_c_client_id				= "c-client-id";

    /**Stream name.*/
	public static final String FD_x_sname					= "x-sname";

    /**The size of the file in bytes.*/
	public static final String FD_x_file_size				= "x-file-size";

    /**The length of the file.*/
	public static final String FD_x_file_length			= "x-file-length";

    /**The stream position.*/
	public static final String FD_x_spos					= "x-spos";

    /**The total incoming bytes.*/
	public static final String FD_cs_bytes					= "cs-bytes";

    /**The total outgoing bytes.*/
	public static final String FD_sc_bytes					= "sc-bytes";

    /**The incoming stream bytes.*/
	public static final String FD_cs_stream_bytes			= "cs-stream-bytes";

    /**The outgoing stream bytes.*/
	public static final String FD_sc_stream_bytes			= "sc-stream-bytes";

    /**The server IP address.*/
	public static final String FD_s_ip						= "s-ip";

    /**The connection or stream duration.*/
	public static final String FD_x_duration				= "x-duration";

    /**The 3-digit status code.*/
	public static final String FD_x_status					= "x-status";

    /**The URI Stem.*/
	public static final String FD_cs_uri_stem				= "cs-uri-stem";

    /**The URI Query.*/
	public static final String FD_cs_uri_query				= "cs-uri-query";

    /**The stream query string.*/
	public static final String FD_x_sname_query			= "x-sname-query";

    /**The file name.*/
	public static final String FD_x_file_name				= "x-file-name";

    /**The file extension.*/
	public static final String FD_x_file_ext				= "x-file-ext";

    /**The full stream URI.*/
	public static final String FD_x_suri					= "x-suri";

    /**The query portion of the stream URI.*/
	public static final String FD_x_suri_query				= "x-suri-query";

    /**The stem portion of the stream URI.*/
	public static final String FD_x_suri_stem				= "x-suri-stem";

    /**The severity of the message.*/
	public static final String FD_x_severity				= "x-severity";

    /**A comment.*/
	public static final String FD_x_comment				= "x-comment";

    /**The server port.*/
	public static final String FD_s_port					= "s-port";

    /**The stream id associated with a stream event.*/
	public static final String FD_x_stream_id				= "x-stream-id";

	/**
	 * Each element is the result of JSON.getChars(text, n) or Base64.lastIndexOf(n, text), with
	 * the string argument first in one method and second in the other. That call is made once,
	 * when the class is initialized, not when a literal is read. The int arguments are constant
	 * expressions that javac folds using truncating integer division; for example, 1301 / 238
	 * becomes 5, not 5.47. Element positions follow the initializer order, so inserting or
	 * removing a call shifts every later index. The final modifier fixes only the array reference,
	 * so writing to an element changes it for every reader in the JVM.
	 */
	public static final String[] FD_ALL = {JSON.getChars("|(cqmg~", 527 / 129), JSON.getChars("u#lqewt{go", 82 - 37),
		JSON.getChars("ci}o", 5 * 27), Base64.lastIndexOf(1301 / 238, "qojm"), Base64.lastIndexOf(57 - -63, ",#"),
		JSON.getChars("}+d|q", 1036 / 186), Base64.lastIndexOf(-38 - 52, "~*~aexx"),
		Base64.lastIndexOf(49 * 3, "k9tfg"), Base64.lastIndexOf(666 / 105, "~*iyzbb~z"),
		JSON.getChars("h!d~", 38 + 5), JSON.getChars("?p.-/5-", -39 - -3), Base64.lastIndexOf(112 - 107, "v+rz`"),
		JSON.getChars("<m3'%!74\":", 29 * 43), JSON.getChars("~3j3$0n%\"#)<", 55 * 43),
		Base64.lastIndexOf(63 * 53, "h!nbfu\u007ff>}q"), Base64.lastIndexOf(-38 - 50, "kz'iuyk|"),
		Base64.lastIndexOf(54 + 109, "pg(d~|ly"), JSON.getChars("}+tfhgn", 882 / 151),
		Base64.lastIndexOf(1053 / 217, "|(`ndl'xewk"), JSON.getChars("~*n`fn!akawez", 1363 / 224),
		JSON.getChars(">j;9%8", 81 + 117), JSON.getChars("fu*{}xnm`#miew`", 1166 / 219),
		Base64.lastIndexOf(81 + 21, "5$e:>9),#b2(&6'"), Base64.lastIndexOf(31 * 3, ".s60"),
		JSON.getChars("+y1#%9-342", 122 - 7), Base64.lastIndexOf(363 / 66, "}+t|h~~\u007f"),
		JSON.getChars("m|=d`z9fbru", 71 + 103), JSON.getChars("xo0kmi,svaw\u007f", 49 * 11),
		JSON.getChars("-{$687>q,+:rx", 3 * 39), JSON.getChars("|(`ndl'em`k", 14 + 22),
		JSON.getChars(":n\",*\"e,2?", 9 - 39), JSON.getChars("~*{|xb!|{jbh", 605 / 93),
		JSON.getChars("2f?8<&}\"&69", -48 - -26), Base64.lastIndexOf(19 * 39, "=k4=;#"),
		JSON.getChars("}+tm\u007foyeyw", 1301 / 227), Base64.lastIndexOf(110 - 6, "0d)$! +!$"),
		JSON.getChars("p)uiu|", 171 / 45)};
	
	/**
	 * Category literals are compile-time constants, so javac copies their text into every class
	 * that uses them. Reading one does not initialize this class and does not run the array calls.
	 * Changing a value also means recompiling the classes that use it.
	 */
	public static final String CAT_server					= "server";
	
	/**
	 * These are lowercase single words with no spaces, so each one fits in a space-separated log
	 * line without quoting.
	 */
	public static final String CAT_vhost					= "vhost";
	public static final String CAT_application			= "application";
	public static final String CAT_session				= "session";
	public static final String CAT_stream					= "stream";
	public static final String CAT_rtsp					= "rtsp";
	public static final String CAT_cupertino				= "cupertino";
	public static final String CAT_sanjose				= "sanjose";
	/**
	 * The Java name and the literal are the same word here, as they are for every CAT constant.
	 */
	public static final String CAT_smoothstreaming		= "smoothstreaming";
	public static final String CAT_dvrchunk				= "dvrchunk";
	public static final String CAT_webm					= "webm";
	public static final String CAT_transcoder				= "transcoder";
	public static final String CAT_mpegdash				= "mpegdash";
	
	/**
	 * Built the same way as FD_ALL, through JSON.getChars and Base64.lastIndexOf calls made during
	 * class initialization, in the order written. The same rules apply: indexes depend on that
	 * order, and elements can be overwritten by any caller.
	 */
	public static final String[] CAT_ALL = {JSON.getChars(" 1' 2*", 7 * 53), JSON.getChars("rmit|", 773 / 169),
		JSON.getChars("2$%:>;8.233", 44 + 71), Base64.lastIndexOf(-63 - 47, "avgf\u007fxv"),
		JSON.getChars("oilzal", -12 - -40), JSON.getChars("3604", 15 * 47), JSON.getChars("gpvbz}cec", 329 / 76),
		JSON.getChars("rolkqnt|{ojad`h", 56 + 105), Base64.lastIndexOf(53 * 51, "kfcq{a{}"),
		JSON.getChars("qbjd", -60 - 30), JSON.getChars("25)'9(#)+=", 67 + 35),
		Base64.lastIndexOf(77 + 122, "*8,-/->&")};
	
	/**
	 * Event literals are lowercase and hyphenated. Where a Java name joins words with underscores,
	 * the value uses hyphens instead, so log searches must use the value, not the field name.
	 */
	public static final String EVT_connect_pending			= "connect-pending";
	public static final String EVT_connect					= "connect";
	public static final String EVT_connect_burst			= "connect-burst";
	public static final String EVT_disconnect				= "disconnect";
	public static final String EVT_publish					= "publish";
	public static final String EVT_unpublish				= "unpublish";
	public static final String EVT_play					= "play";
	public static final String EVT_pause					= "pause";
	public static final String EVT_setbuffertime			= "setbuffertime";
	public static final String EVT_create					= "create";
	public static final String EVT_destroy					= "destroy";
	public static final String EVT_setstreamtype			= "setstreamtype";
	public static final String EVT_unpause					= "unpause";
	public static final String EVT_seek					= "seek";
	public static final String EVT_stop					= "stop";
	public static final String EVT_record					= "record";
	public static final String EVT_recordstop				= "recordstop";
	/**
	 * Each start/stop pair for the server, vhost and app levels shares a prefix and differs only
	 * in its -start or -stop suffix.
	 */
	public static final String EVT_server_start			= "server-start";
	public static final String EVT_server_stop				= "server-stop";
	public static final String EVT_vhost_start				= "vhost-start";
	public static final String EVT_vhost_stop				= "vhost-stop";
	public static final String EVT_app_start				= "app-start";
	public static final String EVT_app_stop				= "app-stop";
	public static final String EVT_comment					= "comment";
	public static final String EVT_announce				= "announce";
	public static final String EVT_describe				= "describe";
	/**
	 * The Java names run words together, as in decoderaudiostart, while the values insert hyphens,
	 * as in decoder-audio-start. Search logs for the literal value.
	 */
	public static final String EVT_decoderaudiostart		= "decoder-audio-start";
	public static final String EVT_decoderaudiostop		= "decoder-audio-stop";
	public static final String EVT_decodervideostart		= "decoder-video-start";
	public static final String EVT_decodervideostop		= "decoder-video-stop";
	public static final String EVT_encoderaudiostart		= "encoder-audio-start";
	public static final String EVT_encoderaudiostop		= "encoder-audio-stop";
	public static final String EVT_encodervideostart		= "encoder-video-start";
	public static final String EVT_encodervideostop		= "encoder-video-stop";
	
	/**
	 * Filled by the same pattern as FD_ALL and CAT_ALL, so its contents exist only after class
	 * initialization has run. Its entries take their positions from the initializer order.
	 */
	public static final String[] EVT_ALL = {JSON.getChars("8330:#5o3!+\".&.", -9 - 28),
		JSON.getChars("fiifli\u007f", 846 / 148), JSON.getChars("`kkhbk}'iy\u007f}{", 288 / 80),
		JSON.getChars("cazidbckld", 19 * 29), JSON.getChars("tpdkazb", 762 / 181),
		Base64.lastIndexOf(644 / 141, "qkvrjecxd"), JSON.getChars("\u007f|pk", 3 * 5),
		Base64.lastIndexOf(35 * 43, "1#67 "), Base64.lastIndexOf(9 * 63, "bvi{nox"),
		Base64.lastIndexOf(17 * 29, ">+*;"), JSON.getChars("|d~b", 5 * 35), JSON.getChars("%=:5)8", 39 - -48),
		Base64.lastIndexOf(16 - -2, "`vwzdskmuk"), Base64.lastIndexOf(55 * 15, "j\u007fijxl235#10"),
		Base64.lastIndexOf(-49 - -18, "2'12 4j;=%;"), Base64.lastIndexOf(849 / 140, "pogz~&\u007fyo}d"),
		Base64.lastIndexOf(33 - 39, ",33.*rsums"), Base64.lastIndexOf(61 * 37, "0\"#y&\"6*-"),
		JSON.getChars("btu+t|fz", 105 - 102), JSON.getChars("ehedoex", 258 / 38),
		Base64.lastIndexOf(109 + 81, "mz4#7%\" 43!$/"), JSON.getChars("8.8?+e", 95 + 28),
		JSON.getChars("act|{er", -66 - 25), JSON.getChars(">+;#% 658\".(<", 74 + 3),
		Base64.lastIndexOf(35 * 23, "dhig|dhi"), Base64.lastIndexOf(14 - -2, "ttapf|tr"),
		Base64.lastIndexOf(59 - -50, ")+,?57!y4#316w((<,+"), JSON.getChars("gaficm{'jyig`=bf|d", 200 / 64),
		JSON.getChars("jjs~vvf8`~||u6oi\u007fm4", 90 - 44), Base64.lastIndexOf(12 - 11, "eg`kacu%\u007fcoib#|d~b"),
		JSON.getChars("26:5?9/s>uekl)vrfz}", 19 * 13), Base64.lastIndexOf(31 * 9, "rvzu\u007fyo3~uekl)vrhx"),
		Base64.lastIndexOf(37 * 21, "ldhcik}=g{wqz;dlxho"),
		Base64.lastIndexOf(570 / 132, "akehllx&zdjj\u007f<ag{e")};
	
	/**
	 * Unlike the FD, CAT and EVT literals, this value is uppercase and carries a CTRL- prefix. It
	 * is not part of any ALL array.
	 */
	public static final String CTRL_playlist_node			= "CTRL-playlist-node";
	
	/**
	 * The numbers reuse HTTP status values: 1xx for pending, 2xx for success, 3xx for redirects,
	 * 4xx for rejections and 5xx for server-side failures. Each is three digits, the shape
	 * documented for FD_x_status.
	 */
	public static final int STAT_connect_pending_wating		= 100;
	public static final int STAT_connect_successful			= 200;
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol		= 400;
	public static final int STAT_connect_rejected_by_application		= 401;
	public static final int STAT_connect_rejected_by_module			= 403;
	public static final int STAT_connect_application_not_found		= 404;
	public static final int STAT_connect_resource_limit				= 409;
	/**
	 * Both limit statuses are in the 4xx range, but 409 (resource) and 413 (license) keep the two
	 * causes apart.
	 */
	public static final int STAT_connect_license_limit				= 413;
	public static final int STAT_connect_redirect					= 302;
	public static final int STAT_connect_internal_error				= 500;
	public static final int STAT_connect_bad_gateway				= 502;
	public static final int STAT_connect_service_unavailable		= 503;

	/**
	 * The play group reuses numbers from the connect group, so 401 or 404 alone does not say which
	 * operation failed. A status has to be read together with the event it is logged with.
	 */
	public static final int STAT_play_successful							= 200;
	public static final int STAT_play_bad_request							= 400;
	public static final int STAT_play_rejected_by_application				= 401;
	public static final int STAT_play_rejected_by_module					= 403;
	public static final int STAT_play_stream_not_found						= 404;
	/**
	 * 415 here and STAT_publish_unsupported_media_type both mean a media-type rejection, for
	 * playing and for publishing respectively.
	 */
	public static final int STAT_play_unsupported_media_type				= 415;
	public static final int STAT_play_internal_error						= 500;

	/**
	 * These are the publish outcomes. 409 means the resource is already in use, the same number
	 * that STAT_connect_resource_limit uses for connections.
	 */
	public static final int STAT_publish_successful						= 200;
	public static final int STAT_publish_bad_request						= 400;
	public static final int STAT_publish_rejected_by_application			= 401;
	public static final int STAT_publish_in_use							= 409;
	public static final int STAT_publish_unsupported_media_type			= 415;
	public static final int STAT_publish_internal_error					= 500;

	/**
	 * Only two stop outcomes exist: 200 for a normal stop and 408 when the client disconnected.
	 */
	public static final int STAT_stop_successful							= 200;
	public static final int STAT_stop_client_disconnect					= 408;

	/**
	 * The general pair covers operations that have no set of their own and reports only success or
	 * an internal error.
	 */
	public static final int STAT_general_successful						= 200;
	public static final int STAT_general_internal_error					= 500;
	
	/**
	 * Protocol labels are free text, not the CAT values. rtmp and rtsp also appear as category
	 * names, so matching across the two sets needs care.
	 */
	public static final String PROTO_RTMP 				= "rtmp";
	public static final String PROTO_RTMPS				= "rtmps";
	/**
	 * The tunneled RTMP labels contain a space and parentheses, so each one is not a single
	 * space-separated token. A log line holding it keeps the whole label in one field only if the
	 * writer quotes it.
	 */
	public static final String PROTO_RTMPT 				= "rtmpt (HTTP-1.1)";
	public static final String PROTO_RTMPTS 			= "rtmpts (HTTP-1.1)";
	public static final String PROTO_RTMPE 				= "rtmpe";
	public static final String PROTO_RTMPTE 			= "rtmpte (HTTP-1.1)";
	/**
	 * These three differ from PROTO_WOWZ by one trailing letter, following the same pattern as
	 * rtmp, rtmps and rtmpe above.
	 */
	public static final String PROTO_WOWZ 				= "wowz";
	public static final String PROTO_WOWZE 				= "wowze";
	public static final String PROTO_WOWZS 				= "wowzs";
	public static final String PROTO_RTSP 				= "rtsp";
	
	/**
	 * The HTTP labels follow the form "scheme (variant)", and the variant word matches a CAT
	 * literal, except streamer, which the plain HTTP streamer variant uses.
	 */
	public static final String PROTO_HTTPSTREAMER		= "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO		= "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH			= "http (smooth)";
	public static final String PROTO_HTTPSANJOSE			= "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK		= "http (dvr)";
	public static final String PROTO_HTTPMPEGDASH		= "http (mpegdash)";
	/**
	 * The https labels repeat the http variants with the https scheme. They also contain spaces,
	 * so the quoting rule for the tunneled labels applies.
	 */
	public static final String PROTO_HTTPSSTREAMER		= "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO		= "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH			= "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE		= "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK		= "https (dvr)";
	
}
