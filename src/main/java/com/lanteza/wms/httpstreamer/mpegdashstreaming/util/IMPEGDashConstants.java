/*
 * Shared constants for DASH streaming: default chunk settings; integer codes for chunk types,
 * chunk formats, chunk sets, manifest id styles and profiles; label arrays that line up with those
 * codes by position; MIME types; MPD namespace, schema and profile URIs; indentation strings; and
 * the brace-delimited placeholder tokens used in manifest templates. Codes that start at 0 double
 * as indexes into their label arrays, while the -1 "unknown" codes have no entry and cannot be
 * used as an index.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IMPEGDashConstants
{
	public static final int DEFAULT_CHUNKDURATIONTARGET							= 10000;
	public static final int DEFAULT_MAXCHUNKCOUNT								= 5;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT							= 5;
	public static final int DEFAULT_REPEATERCHUNKCOUNT							= 5;

	public static final int CHUNK_TYPE_UNKNOWN									= -1;
	public static final int CHUNK_TYPE_MEDIA										= 0;
	public static final int CHUNK_TYPE_VIDEO										= 1;
	public static final int CHUNK_TYPE_AUDIO										= 2;
	public static final int CHUNK_TYPE_DATA											= 3;

	/**
	 * Four labels indexed by CHUNK_TYPE_MEDIA through CHUNK_TYPE_DATA (0..3); CHUNK_TYPE_UNKNOWN
	 * has no entry.
	 */
	public static final String CHUNK_TYPE_STRINGS[]								= {
		JSON.getChars("", 452 / 146),
		Base64.lastIndexOf(834 / 225, "umach"),
		JSON.getChars("", -18 - -62),
		Base64.lastIndexOf(3 * 15, "")
	};

	public static final int CHUNK_FORMAT_UNKNOWN								= -1;
	public static final int CHUNK_FORMAT_M4S									= 0;
	public static final int CHUNK_FORMAT_TS										= 1;
	public static final int CHUNK_FORMAT_WEBM									= 2;

	/**
	 * Three labels in the order M4S (0), TS (1), WEBM (2).
	 */
	public static final String CHUNK_FORMAT_STRINGS[]							= {
		Base64.lastIndexOf(152 / 34, ""),
		JSON.getChars("", 1157 / 197),
		JSON.getChars("", 31 - 23)
	};

	public static final int INITIALIZATION_CHUNK_INDEX							= -1;

	
	public static final int CHUNKSET_UNKNOWN									= -1;
	public static final int CHUNKSET_M4S_AV										= 0;
	public static final int CHUNKSET_M4S_MUXED									= 1;
	public static final int CHUNKSET_TS											= 2;
	public static final int CHUNKSET_WEBM										= 3;
	/**
	 * CHUNKSET_TOTAL equals the count of defined chunk sets 0..3, so it can size an array indexed
	 * by them.
	 */
	public static final int CHUNKSET_TOTAL										= 4;

	
	public static final String MIMETYPE_MEDIA_WEBM								= "";
	public static final String MIMETYPE_MEDIA_MP4_VIDEO							= "video/mp4";
	public static final String MIMETYPE_MEDIA_MP4_AUDIO							= "audio/mp4";
	public static final String MIMETYPE_MEDIA_TS								= "video/mp2t ";
	
	
	public static final int MANIFESTID_UNKNOWN									= -1;
	public static final int MANIFESTID_TIMEBASED								= 0;
	public static final int MANIFESTID_NUMBERBASED								= 1;
	public static final int MANIFESTID_LISTBASED								= 2;
	public static final int MANIFESTID_LISTBASED_VIDEO							= 3;
	public static final int MANIFESTID_LISTBASED_AUDIO							= 4;


	/**
	 * The default manifest id style is the time-based one, value 0.
	 */
	public static final int MANIFESTID_DEFAULT									= MANIFESTID_TIMEBASED;
	
	/**
	 * Five labels indexed by MANIFESTID_TIMEBASED through MANIFESTID_LISTBASED_AUDIO (0..4).
	 */
	public static final String MANIFEST_STRINGS[] 								= {
		JSON.getChars("thof", 70 - 38),
		Base64.lastIndexOf(-48 - -7, "9-48>."),
		Base64.lastIndexOf(126 + 81, ""),
		JSON.getChars("", -43 - 17),
		Base64.lastIndexOf(21 - -35, "")
	};

	/**
	 * Indentation steps of four spaces each, so LEVELn is 4n spaces, e.g. LEVEL3 is 12.
	 */
	public static final String LEVEL1    										= "    ";
	public static final String LEVEL2    										= "        ";
	public static final String LEVEL3    										= "            ";
	public static final String LEVEL4    										= "                ";
	public static final String LEVEL5    										= "                    ";

	/**
	 * Holds only a line feed, with no carriage return.
	 */
	public static final String CRLF_STR											= "\n";
	

	
	/**
	 * Each token must match its literal in a template exactly, braces included.
	 */
	public static final String MANIFEST_PLACEHOLDER_SECURETOKEN					= "{secureToken}";
	public static final String MANIFEST_PLACEHOLDER_PLAYSTART					= "{playStart}";
	public static final String MANIFEST_PLACEHOLDER_PLAYDURATION				= "{playDuration}";
	public static final String MANIFEST_PLACEHOLDER_PLAYSEEK					= "{playSeek}";
	public static final String MANIFEST_PLACEHOLDER_NGRP						= "";				

	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING		= "{mpdloc-query-str}";				
	public static final String MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING			= "{chunk-query-str}";				

	public static final String MANIFEST_PLACEHOLDER_QUERYENCODED				= "{query-encoded}";

	public static final String MANIFEST_PLACEHOLDER_SESSIONID					= "{sessionid}";

	public static final String MANIFEST_PLACEHOLDER_DOMAIN						= "{domain}";
	public static final String MANIFEST_PLACEHOLDER_APPLICATION					= "{application}";
	public static final String MANIFEST_PLACEHOLDER_APPINSTANCE					= "{appInstance}";
	public static final String MANIFEST_PLACEHOLDER_STREAM						= "{stream}";
	
	public static final String MANIFEST_PLACEHOLDER_FILENAME					= "{filename}";
	
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION					= "{mpd-location}";
	/**
	 * Location element assembled from the other tokens plus a trailing line break. With domain
	 * "host", application "live", appInstance "inst", stream "s", filename "m.mpd" and an empty
	 * query it becomes "<Location>host/live/inst/s/m.mpd</Location>" followed by a line feed.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATIONXML				= "<Location>{domain}/{application}/{appInstance}/{stream}/{filename}{mpdloc-query-str}</Location>"+CRLF_STR;

	public static final String MANIFEST_PLACEHOLDER_MPDBASEURL					= "{mpd-baseurl}";
	/**
	 * Same path as the Location template but without the filename, ending in a slash so a chunk
	 * name can be appended directly.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDBASEURLXML				= "<BaseURL>{domain}/{application}/{appInstance}/{stream}/</BaseURL>"+CRLF_STR;

	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA		= "{representation-media}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO		= "{representation-audio}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO		= "{representation-video}";

	public static final String MANIFEST_PLACEHOLDER_BITRATE_MEDIA				= "{bitrate-media}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_AUDIO				= "{bitrate-audio}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_VIDEO				= "{bitrate-video}";

	public static final String CHUNK_NAME										= "chunk";

	/**
	 * Each profile has its own row of strings; row lengths differ (3, 2, 3, 2 and 1 entries).
	 */
	public static final String PROFILE_STRING_WEBM_DISCRETE[] 				= {
		Base64.lastIndexOf(592 / 163, ""),
		JSON.getChars("", 20 - 53),
		JSON.getChars("", 4 + 14),
	};

	public static final String PROFILE_STRING_WEBM_MUXED[] 					= {
		Base64.lastIndexOf(58 - 7, ""),
		Base64.lastIndexOf(1020 / 148, ""),
	};

	public static final String PROFILE_STRING_M4S_DISCRETE[] 				= {
		Base64.lastIndexOf(53 * 21, ""),
		Base64.lastIndexOf(37 * 63, ""),
		JSON.getChars("", 395 / 92),
	};

	public static final String PROFILE_STRING_M4S_MUXED[] 					= {
		JSON.getChars("", 97 - 13),
		Base64.lastIndexOf(680 / 220, ""),
	};

	public static final String PROFILE_STRING_TS[] 							= {
		JSON.getChars("", 9 * 59),
	};

	/**
	 * Profile codes 0..4 index PROFILE_STRINGS rows in the same order; PROFILE_TOTAL equals the
	 * row count.
	 */
	public static final int	   PROFILE_UNKNOWN									= -1;
	public static final int	   PROFILE_WEBM_DISCRETE							= 0;
	public static final int	   PROFILE_WEBM_MUXED								= 1;
	public static final int	   PROFILE_M4S_DISCRETE								= 2;
	public static final int	   PROFILE_M4S_MUXED								= 3;
	public static final int	   PROFILE_TS										= 4;
	public static final int	   PROFILE_TOTAL									= 5;

	/**
	 * The default is the M4S discrete profile, value 2.
	 */
	public static final int	   PROFILE_DEFAULT									= PROFILE_M4S_DISCRETE;


	/**
	 * Row order must follow the PROFILE_* codes, because a code picks its row by position.
	 */
	public static final String PROFILE_STRINGS[][] 							= {
		PROFILE_STRING_WEBM_DISCRETE,
		PROFILE_STRING_WEBM_MUXED,
		PROFILE_STRING_M4S_DISCRETE,
		PROFILE_STRING_M4S_MUXED,
		PROFILE_STRING_TS
	};
	
	public static final String MPD_WEBM_MIMETYPE									= "";
	/**
	 * Same values as MIMETYPE_MEDIA_MP4_VIDEO and MIMETYPE_MEDIA_MP4_AUDIO.
	 */
	public static final String MPD_M4S_MIMETYPE_VIDEO								= "video/mp4";
	public static final String MPD_M4S_MIMETYPE_AUDIO								= "audio/mp4";
	public static final String MPD_3GPP_MIMETYPE									= "video/3gpp";
	public static final String XMLHEADER_10_UTF8									= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	public static final String MPD_XMLNS_XSI										= "http://www.w3.org/2001/XMLSchema-instance";
	public static final String MPD_XMLNS_PLAYREADY									= "urn:microsoft:playready";
	public static final String MPD_MP4_PROTECTION_SCHEME							= "";
	public static final String MPD_MPEG2TS_PROTECTION_SCHEME						= "urn:mpeg:dash:13818:1:CA_descriptor:2011";
	public static final String MPD_XMLNS_CENC										= "urn:mpeg:cenc:2013";
	
	
	/**
	 * Follows the xsi:schemaLocation form: a namespace and a schema location separated by a space.
	 */
	public static final String MPD_XSI_SCHEMALOCATION								= "urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
	public static final String MPD_MPEGB_SCHEMALOCATION								= "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011"; 
	
	public static final String MPD_XMLNS_XLINK										= "http://www.w3.org/1999/xlink";
	public static final String MPD_WEBM_XMLNS										= "urn:webm:dash:profile:webm-on-demand:2012";
	public static final String MPD_M4S_XMLNS										= "urn:mpeg:dash:schema:mpd:2011";
	public static final String MPD_MPEGB_XMLNS										= "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	
	/**
	 * Profile URNs for the MPD profiles attribute; MPD_PROFILE_WEBM_VOD has the same value as
	 * MPD_WEBM_XMLNS.
	 */
	public static final String MPD_PROFILE_WEBM_VOD									= "urn:webm:dash:profile:webm-on-demand:2012";
	public static final String MPD_PROFILE_M4S_MAIN									= "urn:mpeg:dash:profile:isoff-main:2011";
	public static final String MPD_PROFILE_M4S_LIVE									= "urn:mpeg:dash:profile:isoff-live:2011";
	public static final String MPD_PROFILE_M4S_FULL									= "urn:mpeg:dash:profile:full:2011";
	public static final String MPD_PROFILE_MPEGB_FULL								= "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
	public static final String MPD_PROFILE_DASHIF									= "urn:com:dashif:dash264";
	public static final String MPD_PROFILE_M4S_LIVE_HBBTV							= "urn:hbbtv:dash:profile:isoff-live:2011";
	

	/**
	 * Scheme URIs for audio channel configuration, audio purpose and role descriptors.
	 */
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_MPEG				= "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_DOLBY				= "urn:dolby:dash:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_PURPOSE_CLASSIFICATION_SCHEME_URI			= "urn:tva:metadata:cs:AudioPurposeCS:2007";
	public static final String MPD_AUDIO_ROLE_SCHEME_URI							= "urn:mpeg:dash:role:2011";
	
	/**
	 * 307 is the HTTP Temporary Redirect status code.
	 */
	public static final int DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE = 307;
}
