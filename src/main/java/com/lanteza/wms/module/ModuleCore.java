/*
 * Handles the stream-control calls a connected client sends: creating, publishing, playing,
 * seeking, pausing and closing streams, plus queries about clients and media files. Each public
 * handler receives the client, the incoming RequestFunction and the AMF parameter list, and reads
 * its own arguments from index 3 onward. Most handlers look up the client's application instance
 * and its MediaStreamMap, then find the target stream either by the request's source id
 * (function.getSrc()) or by a numeric argument, and change it while holding the stream object's
 * monitor. Replies are either values returned through sendResult or status bodies wrapped in
 * ResponseFunction objects and queued on the client's ResponseFunctions. A stream id must first be
 * set up by createStream or initStream, because publish, play, seek and the rest only look streams
 * up and do nothing when none exists at that id.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Every handler is static except getStreamBitrate, and none keeps state in the class; unqualified
 * helpers such as getAppInstance, sendResult, getParamString, getParamBoolean and getLogger are
 * inherited from ModuleBase.
 */
public class ModuleCore extends ModuleBase {
	/**
	 * Reserves the next free stream index for this client, gets a stream for it, and returns the
	 * index to the caller so later calls can address that stream.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		// The MediaStreamMap hands out the index per client, so the same number can be in use by
		// different clients at once.
		int id = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, id, true);
		// Logging needs both a stream and a live connection; the log detail joins the client's
		// stream type with the new id.
		if (stream != null && (client.isConnected()))
			WMSLoggerFactory.getLogger(ModuleCore.class).info
				(null, stream, 
					Base64.lastIndexOf(19*19, ""),
					"", 200, 
					Base64.lastIndexOf(442/136, "")+client.getStreamType()+JSON.getChars("", 5*9)+id
				);
		((Client)client).setLastStreamId(id);
		sendResult(client, params, id);
	}
	/**
	 * Sets up a stream at an id the caller chooses instead of one handed out by the map. No result
	 * is sent back.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int id = 0;
		// The id comes from the fourth parameter only when its type code is 0 (a number read as
		// Double) and is truncated, so 3.0 and 3.9 both give 3.
		if (params.size() >= 4) {
			AMFData p = (AMFData) params.get(3);
			if (p.getType() == 0) {
				id = ((Double) p.getValue()).intValue();
			}
		}
		// An id of 0 or below, including the default when the argument is missing or not numeric,
		// makes the call do nothing.
		if (id > 0) {
			// Any stream already at that id is closed and taken out of the map first, so the
			// following getStream call yields a fresh stream rather than the old one.
			IMediaStream testStream = streams.getStream(client, id);
			if (testStream != null) {
				((Client)client).closeOpenStream(testStream);
				streams.removeStream(client, id);
			}
			IMediaStream stream = streams.getStream(client, id, true);
			if (stream != null) {
				if (client.isConnected()) {
					WMSLoggerFactory.getLogger(ModuleCore.class).info
						(null, stream, 
							Base64.lastIndexOf(1115/237, ""),
							"", 200, 
							Base64.lastIndexOf(39+108, "")+client.getStreamType()+JSON.getChars("", 864/143)+id
							);
				}
				((Client)client).setLastStreamId(id);
			}
		}
	}
	
	/**
	 * Frees a stream by name rather than by id. If a stream with that name exists and has an
	 * owning client, that client closes it; otherwise the name is just cleared from the map.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
		Base64.lastIndexOf(43*7, "");
		if (params.size() >= 4) {
			String name = getParamString(params, 3);
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			String queryStr = "";
			String streamExt = MediaStream.BASE_STREAM_EXT;
			IMediaStream stream = null;
			if (name != null) {
				// decodeStreamExtension returns a two-element array: the name without its
				// extension marker, then the extension.
				String modNames[] = ModuleUtils.decodeStreamExtension(name, streamExt);
				name = modNames[0];
				String extName = modNames[1];
				// The name is split at queryStrPos only when it does not contain the marker string
				// tested here; text after the position becomes the query string and text before it
				// stays as the name.
				boolean testQueryStr = name.indexOf(Base64.lastIndexOf(97+18, "")) >= 0;
				int queryStrPos = name.indexOf("");
				if (!testQueryStr && queryStrPos >= 0) {
					queryStr = name.substring(queryStrPos + 1);
					name = name.substring(0, queryStrPos);
				}
			}
			boolean streamClosed = false;

			// The lookup uses only the bare name, without extension or query string.
			stream = streams.getStream(name);
			if (stream != null) {
				IClient sclient = stream.getClient();
				if (sclient != null) {
					// The flag is set before the close is attempted, so a close that throws is
					// logged but still stops clearStreamName from running.
					streamClosed = true;
					try {
						((Client) sclient).closeOpenStream(stream);
					} catch (Exception e) {
						getLogger().error(Base64.lastIndexOf(9 - 53, "") + name + Base64.lastIndexOf(56 + 97, ""), e);
					}
				}

			}
			// Only names without a live, client-owned stream are cleared here; a closed stream is
			// left to the close path to tidy up.
			if (streamClosed == false)
				streams.clearStreamName(name);
		}
	}
	/**
	 * Returns the id most recently recorded by createStream or initStream for this client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, ((Client)client).getLastStreamId());
	}
	/**
	 * Closes and removes the stream at the id given in the fourth parameter, which is parsed the
	 * same way as in initStream; ids of 0 or below are ignored.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int id = 0;
		if (params.size() >= 4) {
			AMFData p = (AMFData) params.get(3);
			if (p.getType() == 0) {
				id = ((Double) p.getValue()).intValue();
			}
		}
		if (id > 0) {
			IMediaStream stream = streams.getStream(client, id);
			((Client)client).closeOpenStream(stream);
			streams.removeStream(client, id);
		}
	}
	/**
	 * Starts or stops publishing on the stream this request arrived on. A usable name starts
	 * publishing with record and append flags taken from the optional mode argument; a missing
	 * name, or one of the two values compared below, turns the call into an unpublish of that
	 * stream.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params) {
		ResponseFunctions rfunc = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		double clientId = client.getClientId();
		String name = null;
		String queryStr = "";
		String streamExt = MediaStream.BASE_STREAM_EXT;
		// The source id of the request is the stream id the client sent the publish on, as
		// returned earlier by createStream.
		int id = function.getSrc();
		if (params.size() >= 4) {
			AMFData funcName = params.get(3);
			if (funcName.getType() == 2) {
				name = (String) funcName.getValue();
				if (name != null) {
					// The name is trimmed before the special values are compared, so surrounding
					// spaces do not keep those values from matching.
					name = name.trim();
					if (name.equalsIgnoreCase(Base64.lastIndexOf(91+85, "")) || name.equalsIgnoreCase(Base64.lastIndexOf(81-7, "")))
						name = null;
				}
			}
		}
		if (name != null) {
			String modNames[] = ModuleUtils.decodeStreamExtension(name, streamExt);
			name = modNames[0];
			String extName = modNames[1];
			boolean testQueryStr = name.indexOf(Base64.lastIndexOf(740/117, "")) >= 0;
			int queryStrpos = name.indexOf("");
			if (!testQueryStr && queryStrpos >= 0) {
				queryStr = name.substring(queryStrpos + 1);
				name = name.substring(0, queryStrpos);
			}
			String type = null;
			IMediaStream stream = streams.getStream(client, id);
			boolean streamRecord = false;
			// Append defaults to what the stream already has, so a mode argument that is absent or
			// not a string keeps the stream's current append setting.
			boolean streamAppend = stream == null ? false : stream.isAppend();
			if (params.size() >= 5) {
				AMFData mode = params.get(4);
				if (mode.getType() == 2) {
					// The mode string is split on a separator and only the first token is checked:
					// one pair of values turns on recording, another value turns on append.
					String modes[] = ((String) mode.getValue()).split(Base64.lastIndexOf(-21 - -50, ""));
					if (modes.length > 0) {
						if (modes[0].compareToIgnoreCase(Base64.lastIndexOf(664/140, "")) == 0 || modes[0].compareToIgnoreCase(JSON.getChars("", 16-11)) == 0) {
							streamRecord = true;
						}
						if (modes[0].compareToIgnoreCase(Base64.lastIndexOf(25*63, "")) == 0) {
							streamAppend = true;
						}
					}
				}
			}
			// With no stream at this id nothing is sent, so publish needs a prior createStream or
			// initStream.
			if (stream != null) {
				synchronized (stream) {
					// Element 1 of the access array decides publish permission here; the play
					// helpers use element 0.
					boolean[] access = stream.getAccess(client, name);
					Object amfPacket = null;
					ResponseFunction rm = null;
					// The status reply targets the stream's owning client and response object,
					// with its source set to the stream id so it travels on that stream's channel.
					rm = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					rm.createDefaultMessage(JSON.getChars("", 61-3), 0.0);
					rm.setSrc(id);
					// When publishing is allowed, an empty entry with doBreak set is queued ahead
					// of the status reply, and the stream is told to log a publish-stop event
					// later.
					if (access[1] == true) {
						AMFDataObj statusObj = new AMFDataObj();
						statusObj.put(JSON.getChars("", 7*9), new AMFDataItem(Base64.lastIndexOf(51*29, "")));
						statusObj.put(Base64.lastIndexOf(35*17, ""), new AMFDataItem(JSON.getChars("", 73+24)));
						statusObj.put(JSON.getChars("", 13*33), new AMFDataItem(
						JSON.getChars("", 40+21) + name + ""));
						statusObj.put(Base64.lastIndexOf(716/238, ""), new AMFDataItem(clientId));
						rm.addBody(statusObj);
						byte request[] = new byte[] {};
						ResponseFunction breakFunc = new ResponseFunction(client);
						breakFunc.addBytes(request);
						breakFunc.doBreak = true;
						rfunc.add(breakFunc);
						stream.setSendPublishStopLogEvent(true);
					} else {
						AMFDataObj statusObj = new AMFDataObj();
						statusObj.put(JSON.getChars("", 203/60), new AMFDataItem(JSON.getChars("", -55 - -57)));
						statusObj.put(JSON.getChars("", 69+66), new AMFDataItem(Base64.lastIndexOf(37*19, "")));
						statusObj.put(Base64.lastIndexOf(-61-57, ""),
								new AMFDataItem(Base64.lastIndexOf(-34 - -11, "") + name + ""));
						statusObj.put(Base64.lastIndexOf(41*43, ""), new AMFDataItem(clientId));
						rm.addBody(statusObj);
					}
					rfunc.add(rm);
					// All stream settings are applied before startPublishing so the stream starts
					// with the right name, extension, query string and record or append flags.
					if (access[1] == true) {
						stream.setOpen(true);
						stream.setRecord(streamRecord);
						stream.setAppend(streamAppend);
						stream.setName(name);
						stream.setExt(extName);
						stream.setQueryStr(queryStr);
	
						((Client) client).addPublishStreams(stream);
						if (access[1] == true) {
							// A recording publish gets a second status reply and a record-stop log
							// flag; a live-only publish is announced to the stream map through
							// notifyPlayPublish.
							if (streamRecord) {
								ResponseFunction rm2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								rm2.createDefaultMessage(Base64.lastIndexOf(58+65, ""), 0.0);
								rm2.setSrc(id);
								AMFDataObj statusObj = new AMFDataObj();
								statusObj.put(Base64.lastIndexOf(850/253, ""), new AMFDataItem(JSON.getChars("", 28-7)));
								statusObj.put(Base64.lastIndexOf(3*33, ""), new AMFDataItem(JSON.getChars("", 76+110)));
								statusObj.put(Base64.lastIndexOf(17*27, ""), new AMFDataItem(Base64.lastIndexOf(335/105, "") + name + ""));
								statusObj.put(Base64.lastIndexOf(1082/223, ""), new AMFDataItem(clientId));
								rm2.addBody(statusObj);
								rfunc.add(rm2);
	
								stream.setSendRecordStopLogEvent(true);
							} else {
								streams.notifyPlayPublish(stream);
							}
						}
						// Publishing starts only after the replies are queued and the map has been
						// notified; a success line is logged, plus a second one when recording.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info
						(null, stream, 
							Base64.lastIndexOf(7*51, ""),
							"", 200, 
							name
							);
						if (streamRecord) {
							WMSLoggerFactory.getLogger(ModuleCore.class).info
							(null, stream, 
								JSON.getChars("", 20+120),
								"", 200, 
								name
							);
						}
						// Listeners are told the final name and the record and append flags after
						// the stream is already publishing.
						stream.notifyActionPublish(name, streamRecord, streamAppend);
	
					} else {
						WMSLoggerFactory.getLogger(ModuleCore.class).info
						(null, stream, 
							Base64.lastIndexOf(263/59, ""),
							"", 401, 
							name
							);
					}
				}
			}
		} else {
			// An empty or special-valued name acts as unpublish: any stream at this id is closed,
			// and no status reply is queued here.
			IMediaStream stream = streams.getStream(client, id);
			if (stream != null) {
				((Client)client).closeOpenStream(stream);
			}
		}
	}
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {
	}
	/**
	 * Applies a switch request (modes 12 and 13) to an existing stream. Permission comes from
	 * element 0 of getAccess for the requested name; if it is refused, a status body goes out on
	 * the stream's source id and a 401 is logged.
	 */
	private static void switchStream(IClient client, IMediaStream stream, String name,
			String type, String streamExt, String queryStr, double start, double len, int mode) {
		ResponseFunctions rfunc = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null) {
			synchronized (stream) {
				// switchName receives every parsed play value unchanged, so start, length and mode
				// mean the same here as in playStream.
				if (stream.getAccess(client, name)[0])
					stream.switchName(name, type, streamExt, queryStr, start, len, mode);
				else {
					Object amfPacket = null;
					ResponseFunction rm = null;
					rm = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					rm.createDefaultMessage(JSON.getChars("", 1099/180), 0.0);
					rm.setSrc(stream.getSrc());
					AMFDataObj message = null;
					AMFDataObj statusObj = new AMFDataObj();
					statusObj.put(Base64.lastIndexOf(17-35, ""), new AMFDataItem(JSON.getChars("", 77-64)));
					statusObj.put(Base64.lastIndexOf(606/193, ""), new AMFDataItem(Base64.lastIndexOf(591/163, "")));
					statusObj.put(Base64.lastIndexOf(-98+113, ""), new AMFDataItem(JSON.getChars("", 53 - -33) + name + ""));
					statusObj.put(Base64.lastIndexOf(44 - -17, ""), new AMFDataItem(clientId));
					rm.addBody(statusObj);
					rfunc.add(rm);
					WMSLoggerFactory.getLogger(ModuleCore.class).info
					(null, stream, 
						JSON.getChars("", 115+72),
						"", 401, 
						name
						);
				}
			}
		}
	}
	/**
	 * Applies a stop request (mode 10) with the same permission check and refusal reply as
	 * switchStream, passing all values to stopName.
	 */
	private static void stopStream(IClient client, IMediaStream stream,
			String name, String type, String streamExt, String queryStr, double start, double len, int mode) {
		ResponseFunctions rfunc = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null) {
			synchronized (stream) {
				if (stream.getAccess(client, name)[0]) {
					stream.stopName(name, type, streamExt, queryStr, start, len, mode);
				} else {
					Object amfPacket = null;
					ResponseFunction rm = null;
					rm = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					rm.createDefaultMessage(Base64.lastIndexOf(63*63, ""), 0.0);
					rm.setSrc(stream.getSrc());
					AMFDataObj message = null;
					AMFDataObj statusObj = new AMFDataObj();
					statusObj.put(Base64.lastIndexOf(674/186, ""), new AMFDataItem(JSON.getChars("", -23-62)));
					statusObj.put(Base64.lastIndexOf(1011/154, ""), new AMFDataItem(Base64.lastIndexOf(-2 - -25, "")));
					statusObj.put(Base64.lastIndexOf(728/149, ""), new AMFDataItem(Base64.lastIndexOf(61*7, "") + name + ""));
					statusObj.put(Base64.lastIndexOf(23*49, ""), new AMFDataItem(clientId));
					rm.addBody(statusObj);
					rfunc.add(rm);
					WMSLoggerFactory.getLogger(ModuleCore.class).info
					(null, stream, 
						Base64.lastIndexOf(56+100, ""),
						"", 401, 
						name
						);
				}
			}
		}
	}
	/**
	 * Carries out an ordinary play request on an existing stream under its lock. If access is
	 * granted, the stream is marked open and playing and given the name and play values; what
	 * follows depends on the mode. If access is refused, a status reply goes out on the stream's
	 * source id and a 401 is logged.
	 */
	private static void playStream(IClient client, IMediaStream stream,
			String name, String type, String streamExt, String queryStr, double start, double len, int mode) {
		ResponseFunctions rfunc = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null) {
			synchronized (stream) {
				if (stream.getAccess(client, name)[0]) {
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(name, type, streamExt, queryStr, start, len, mode);
	
					// The name is read back after setName, so the name used for the play index is
					// whatever the stream stored.
					String publishName = stream.getName();
					IMediaStreamPlay playStream = stream.getPlayer();
	
					// modes 1 and 3 start playback, modes 0 and 2 only reset the player
					if (mode == 1 || mode == 3) {
						// The client's pending fast-play settings move onto the stream and are
						// then cleared, so they apply to this one play only.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client) client).addPlayStreams(stream);
						// The player is reset, any playback in progress is interrupted, and then
						// playback starts, in that order, so a replay on the same stream starts
						// clean.
						if (playStream != null) {
							playStream.reset(true);
							playStream.interruptPlay();
							playStream.startPlay();
						}
	
						// Registering under the stored name lets the application instance find
						// players by the name they are watching.
						appInstance.addPlayStreamByName(stream, publishName);
					} else if (mode == 0 || mode == 2) {
						if (playStream != null)
							playStream.reset(false);
					}
				} else {
					Object amfPacket = null;
					ResponseFunction rm = null;
					rm = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					rm.createDefaultMessage(JSON.getChars("", 44+72), 0.0);
					rm.setSrc(stream.getSrc());
					AMFDataObj message = null;
					AMFDataObj statusObj = new AMFDataObj();
					statusObj.put(Base64.lastIndexOf(31*59, ""), new AMFDataItem(Base64.lastIndexOf(-90+105, "")));
					statusObj.put(JSON.getChars("", 29*51), new AMFDataItem(JSON.getChars("", 17*25)));
					statusObj.put(Base64.lastIndexOf(632/117, ""), new AMFDataItem(JSON.getChars("", 826/142) + name + ""));
					statusObj.put(Base64.lastIndexOf(13*61, ""), new AMFDataItem(clientId));
	
					rm.addBody(statusObj);
					rfunc.add(rm);
					WMSLoggerFactory.getLogger(ModuleCore.class).info
					(null, stream, 
						JSON.getChars("", 47*35),
						"", 401, 
						name
						);
				}
			}
		}
	}
	
	/**
	 * Handles the object form of play: the fourth parameter must be an object (type code 3) whose
	 * keys give name, playlist type, start, length and transition. Its defaults match play (start
	 * -2, length -1, mode 1), and any exception is logged without a reply.
	 */
	@SuppressWarnings("unchecked")
	public static void play2(IClient client, RequestFunction function, AMFDataList params) {
		try{
			if (params.size()>3) {
				AMFData obj = (AMFData)params.get(3);
				if (obj.getType() == 3) {
					AMFDataObj playObj = (AMFDataObj)params.getObject(3);
					// This default name is used only when the object has no name key.
					String name = Base64.lastIndexOf(898/138, "");
					String type = null;
					String streamExt = MediaStream.BASE_STREAM_EXT;
					String queryStr = "";
					double start = -2.0;
					double len = -1.0;
					int mode   = 1;
					boolean doPlay = true;
					int id = function.getSrc();
					IApplicationInstance appInstance = client.getAppInstance();
					MediaStreamMap streamNames = appInstance.getStreams();
					IMediaStream stream = streamNames.getStream(client, id);
					ResponseFunctions rfunc = client.getRespFunctions();
					double clientId = client.getClientId();
					if (playObj.containsKey(Base64.lastIndexOf(12+2, ""))) {
						name = playObj.getString(Base64.lastIndexOf(45+101, ""));
						if(name!=null){
							String sourceStreamName = name;
							// The requested name first goes through the play alias resolver; a
							// null result means the name is not allowed, so a status reply quoting
							// the original name is queued, a 401 is logged and doPlay is cleared.
							name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, client);
							if (name == null) {
								Object amfPacket = null;
								ResponseFunction rm = null;
								rm = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								rm.createDefaultMessage(Base64.lastIndexOf(1433/209, ""), 0.0);
								rm.setSrc(stream.getSrc());
								AMFDataObj message = null;
								AMFDataObj statusObj = new AMFDataObj();
								statusObj.put(Base64.lastIndexOf(107+37, ""), new AMFDataItem(JSON.getChars("", -39 - -8)));
								statusObj.put(Base64.lastIndexOf(-13+120, ""), new AMFDataItem(Base64.lastIndexOf(-27-54, "")));
								statusObj.put(JSON.getChars("", 433/87), new AMFDataItem(Base64.lastIndexOf(1006/232, "") + sourceStreamName + ""));
								statusObj.put(JSON.getChars("", -22 - -13), new AMFDataItem(clientId));
								rm.addBody(statusObj);
								rfunc.add(rm);
								WMSLoggerFactory.getLogger(ModuleCore.class).info
								(null, stream, 
									JSON.getChars("", -23-20),
									"", 401, 
									name
									);
								doPlay = false;
							}
						}
						// Unlike releaseStream, the decoded extension replaces streamExt here, so
						// the chosen player gets the extension that was in the name.
						if (name != null) {
							String streamProps[] = ModuleUtils.decodeStreamExtension(name, streamExt);
							name = streamProps[0];
							streamExt = streamProps[1];
							boolean testQueryStr = name.indexOf(Base64.lastIndexOf(26+99, "")) >= 0;
							int queryStrPos = name.indexOf("");
							if (!testQueryStr && queryStrPos >= 0) {
								queryStr = name.substring(queryStrPos + 1);
								name = name.substring(0, queryStrPos);
							}
						}
					}
					// The type value is stripped of its extension and query string; only the bare
					// value is passed on.
					if (playObj.containsKey(Base64.lastIndexOf(-53-17, ""))) {
						type = playObj.getString(JSON.getChars("", 185/52));
						if(type!=null){
							String playlistProps[] = ModuleUtils.decodeStreamExtension(type, streamExt);
							type = playlistProps[0];
							boolean testQueryStr = type.indexOf(Base64.lastIndexOf(60 - -58, "")) >= 0;
							int queryStrPos = type.indexOf("");
							if (!testQueryStr && queryStrPos >= 0) {
								type = type.substring(0, queryStrPos);
							}
						}
					}
					// Length and start are read with getInt and widened into the double fields.
					if (playObj.containsKey(Base64.lastIndexOf(43*27, ""))) {
						len = playObj.getInt(JSON.getChars("", 63 - -51));
					}
					if (playObj.containsKey(Base64.lastIndexOf(9+65, ""))) {
						start = playObj.getInt(Base64.lastIndexOf(-5 - -13, ""));
					}
					// Five transition values map to modes 0, 1, 10, 12 and 13; an unknown value
					// keeps the default mode 1, which plays.
					if (playObj.containsKey(Base64.lastIndexOf(19*49, ""))) {
						String sType = playObj.getString(JSON.getChars("", 48 - -27));
						if(sType!=null){
							if (sType.equalsIgnoreCase(Base64.lastIndexOf(14-24, "")))
								mode = 0;
							else if (sType.equalsIgnoreCase(Base64.lastIndexOf(30+4, "")))
								mode = 1;
							else if (sType.equalsIgnoreCase(Base64.lastIndexOf(13*43, "")))
								mode = 10;
							else if (sType.equalsIgnoreCase(Base64.lastIndexOf(895/168, "")))
								mode = 12;
							else if (sType.equalsIgnoreCase(JSON.getChars("", -25-51)))
								mode = 13;
						}
					}
					if (doPlay) {
						// modes 12 and 13 switch the stream, 10 stops it, any other mode plays it
						if (mode==12 || mode ==13)
							switchStream(client, stream, name, type, streamExt, queryStr, start, len, mode);
						else if (mode == 10)
							stopStream(client, stream, name, type, streamExt, queryStr, start, len, mode);
						else
							playStream(client, stream, name, type, streamExt, queryStr, start, len, mode);
					}
				}
			}
		}catch(Exception e){
			// Any error during parsing or dispatch, including a missing stream in the refusal
			// path, ends here and is only logged.
			getLogger().error(Base64.lastIndexOf(13*21, ""), e);
		}
	}
	
	/**
	 * Handles the argument-list form of play: name in the fourth parameter, then optional start,
	 * length and a reset or mode value. It parses them and dispatches to the same helpers as
	 * play2.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params) {
		JSON.getChars("", 57*29);
		String name = null;
		String type = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		// -2 for start and -1 for length are the defaults passed on when those arguments are
		// absent or not numeric.
		double start = -2;
		double len = -1;
		int mode = 1;
		boolean doPlay = false;
		int id = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streamNames = appInstance.getStreams();
		IMediaStream stream = streamNames.getStream(client, id);
		ResponseFunctions rfunc = client.getRespFunctions();
		double clientId = client.getClientId();
		try {
			if (params.size() > 3) {
				AMFData obj = (AMFData) params.get(3);
				// Playing is considered only when the fourth parameter is a string (type code 2);
				// any other type leaves doPlay false and the call does nothing.
				if (obj.getType() == 2) {
					doPlay = true;
					name = (String) obj.getValue();
					if (name != null) {
						String sourceStreamName = name;
						// A null from the alias resolver means refusal: a status reply quoting the
						// original name is queued and a 401 is logged.
						name = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, client);
						if (name == null) {
							Object amfPacket = null;
							ResponseFunction rm = null;
							rm = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							rm.createDefaultMessage(JSON.getChars("", 51*9), 0.0);
							rm.setSrc(stream.getSrc());
							AMFDataObj message = null;
							AMFDataObj statusObj = new AMFDataObj();
							statusObj.put(JSON.getChars("", 911/244), new AMFDataItem(JSON.getChars("", 4+108)));
							statusObj.put(JSON.getChars("", -45-37), new AMFDataItem(Base64.lastIndexOf(-31 - -61, "")));
							statusObj.put(Base64.lastIndexOf(-53-23, ""), new AMFDataItem(Base64.lastIndexOf(189/55, "") + sourceStreamName + ""));
							statusObj.put(JSON.getChars("", 38+118), new AMFDataItem(clientId));
	
							rm.addBody(statusObj);
							rfunc.add(rm);
							WMSLoggerFactory.getLogger(ModuleCore.class).info
							(null, stream, 
								Base64.lastIndexOf(1+60, ""),
								"", 401, 
								name
								);
							doPlay = false;
						}
					}
					if (name != null) {
						String streamProps[] = ModuleUtils.decodeStreamExtension(name, streamExt);
						name = streamProps[0];
						streamExt = streamProps[1];
					}
					if (doPlay) {
						// The query string split runs only on the doPlay path, after the extension
						// has been removed.
						boolean testQueryStr = name.indexOf(JSON.getChars("", 20-61)) >= 0;
						int queryStrPos = name.indexOf("");
						if (!testQueryStr && queryStrPos >= 0) {
							queryStr = name.substring(queryStrPos + 1);
							name = name.substring(0, queryStrPos);
						}
						if (name == null) {
							name = Base64.lastIndexOf(72+24, "");
						}
						if (params.size() > 4) {
							obj = (AMFData) params.get(4);
							// Start and length are taken as full doubles here, unlike play2, which
							// reads whole numbers.
							if (obj.getType() == 0) {
								start = ((Double) obj.getValue()).doubleValue();
							}
						}
						if (params.size() > 5) {
							obj = (AMFData) params.get(5);
							if (obj.getType() == 0) {
								len = ((Double) obj.getValue()).doubleValue();
							}
						}
						if (params.size() > 6) {
							obj = (AMFData) params.get(6);
							// The seventh argument may be a boolean, giving mode 1 for true and 0
							// for false, or a number, truncated to an int mode; for example 2.0
							// gives mode 2, which only resets the player.
							if (obj.getType() == 1) {
								mode = (((Boolean) obj.getValue()).booleanValue() == true ? 1
										: 0);
							} else if (obj.getType() == 0) {
								mode = ((Double) obj.getValue()).intValue();
							}
						}
						// modes 12 and 13 switch the stream, 10 stops it, any other mode plays it
						if (mode == 12 || mode == 13)
							switchStream(client, stream, name, type, streamExt, queryStr, start, len, mode);
						else if (mode == 10)
							stopStream(client, stream, name, type, streamExt, queryStr, start, len, mode);
						else
							playStream(client, stream, name, type, streamExt, queryStr, start, len, mode);
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and the client gets no reply.
			getLogger().error(JSON.getChars("", 24+47), e);
		}
	}
	/**
	 * Closes the stream this request arrived on after removing it from the client's play list or
	 * publish list, chosen by the stream's play flag.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamNames = appInstance.getStreams();
		IMediaStream stream = streamNames.getStream(client, function.getSrc());
		if (stream != null) {
			if (stream.isPlay()) {
				((Client)client).removePlayStreams(stream);
			} else {
				((Client)client).removePublishStreams(stream);
			}
			((Client)client).closeOpenStream(stream);
		}
	}
	/**
	 * Seeks the player of the stream this request arrived on and notifies listeners.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamNames = appInstance.getStreams();
		IMediaStream stream = streamNames.getStream(client, function.getSrc());
		int millis = 0;
		double seekTime = 0;
		if (params.size() >= 4) {
			AMFData p = (AMFData) params.get(3);
			if (p.getType() == 0) {
				// Both values come from one number: 1500.7 gives millis 1500 for the player and
				// seekTime 1500.7 for the notification.
				millis = ((Double) p.getValue()).intValue();
				seekTime = ((Double) p.getValue()).doubleValue();
			}
		}
		if (stream != null) {
			synchronized (stream) {
				// Fast-play settings move onto the stream and are cleared from the client before
				// the seek, as in playStream.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay playStream = stream.getPlayer();
				if (playStream != null) {
					playStream.seek(millis);
				}
				stream.notifyActionSeek(seekTime);
			}
		}
	}
	/**
	 * Pauses or resumes the stream this request arrived on. pause is 1 for true, 0 for false and
	 * -1 when the argument is missing or not a boolean; millis is the optional position, truncated
	 * to a long.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params) {
		try{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streamNames = appInstance.getStreams();
			IMediaStream stream = streamNames.getStream(client, function.getSrc());
			int pause = -1;
			if (params.size() >= 4) {
				AMFData p = (AMFData) params.get(3);
				if (p.getType() == 1) {
					pause = (((Boolean) p.getValue()).booleanValue() == true ? 1 : 0);
				}
			}
			long millis = 0;
			if (params.size() >= 5) {
				AMFData p = (AMFData) params.get(4);
				if (p.getType() == 0) {
					millis = ((Double) p.getValue()).longValue();
				}
			}
			if (stream != null) {
				// With no explicit flag, isPaused takes the stream's playing state before the
				// player is changed; with a flag it is simply whether the flag was true.
				boolean isPaused = (pause == -1 ? stream.isPlaying() : pause == 1);
				synchronized (stream) {
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay playStream = stream.getPlayer();
					if (playStream != null) {
						// The player gets the raw -1, 0 or 1 value, while listeners get the
						// derived boolean.
						playStream.pause(pause,millis);
					}
					stream.notifyActionPause(isPaused, millis);
				}
			}
		}catch(Exception e){getLogger().error(JSON.getChars("", 19*29), e);}
	}
	/**
	 * Sets the buffer time on the stream this request arrived on; the value is the fourth
	 * parameter truncated to an int, or 0 if absent, and ids of 0 or below are ignored.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamNames = appInstance.getStreams();
		int id = function.getSrc();
		int milli = 0;
		if (params.size() >= 4) {
			AMFData p = (AMFData) params.get(3);
			if (p.getType() == 0) {
				milli = ((Double) p.getValue()).intValue();
			}
		}
		if (id > 0) {
			IMediaStream stream = streamNames.getStream(client, id);
			if (stream != null) {
				synchronized (stream) {
					stream.setBufferTime(milli);
					// The debug line records the value, client id and stream source so buffer
					// changes can be traced per stream.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug
					(milli+"",
						null, 
						JSON.getChars("", 395/65),
						"", 200, 
					""+client.getClientId()+""+stream.getSrc()+Base64.lastIndexOf(981/229, "")+milli+""
					);
				}
			}
		}
	}

	/**
	 * The client id is returned as a double because AMF numbers are doubles.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, (double) client.getClientId());
	}
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
		// The version reply joins the product name, release version, a separator string and the
		// build number.
		sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + JSON.getChars("", 666/185) + ReleaseInfo.getBuildNumber());
	}
	/**
	 * Passes the fourth parameter as a string, possibly null, to the stream this request arrived
	 * on.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		String packetizeConfig = getParamString(params, 3);
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamNames = appInstance.getStreams();
		int id = function.getSrc();
		if (id > 0) {
			IMediaStream stream = streamNames.getStream(client, id);
			if (stream != null) {
				synchronized (stream) {
					stream.setLiveStreamPacketizer(packetizeConfig);
				}
			}
		}
	}
	/**
	 * Hands both configuration strings, from the fourth and fifth parameters, to the stream in one
	 * call under its lock; either may be null if missing.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
		String packetizeConfig = getParamString(params, 3);
		String repeatingConfig = getParamString(params, 4);
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamNames = appInstance.getStreams();
		int id = function.getSrc();
		if (id > 0) {
			IMediaStream stream = streamNames.getStream(client, id);
			if (stream != null) {
				synchronized (stream) {
					stream.initLiveStreamRepeating(packetizeConfig, repeatingConfig);
				}
			}
		}
	}
	/**
	 * Returns the packetizer list the client holds.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}
	/**
	 * The stored stream type picks the stream definition in getStreamBitrate and getStreamLength
	 * and appears in createStream's log line.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info
		(null,	null, 
			JSON.getChars("", 110+4),
			"", 200, 
			streamType
			);
		client.setStreamType(streamType);
	}
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getStreamType());
	}
	/**
	 * A missing fourth parameter defaults to true, so receiveAudio with no argument turns audio
	 * on.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamNames = appInstance.getStreams();
		int id = function.getSrc();
		boolean audio = getParamBoolean(params, 3, true);
		if (id > 0) {
			IMediaStream stream = streamNames.getStream(client, id);
			if (stream != null) {
				synchronized (stream) {
					stream.setReceiveAudio(audio);
				}
			}
		}
	}
	/**
	 * Sets video reception and a frame-rate value from the fourth parameter. A number above 0 is
	 * used as the rate (15 gives 15); -1, -2 and -3 keep video on and pass that value through; 0
	 * or anything below -3 turns video off with rate -1. A boolean sets only the on/off flag with
	 * rate -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamNames = appInstance.getStreams();
		int id = function.getSrc();
		AMFData p = null;
		boolean video = true;
		int videoFPS = -1;
		if (params.size() > 3) {
			p = (AMFData) params.get(3);
			if (p.getType() == 0) {
				int videoIFRM = ((Double) p.getValue()).intValue();
				if (videoIFRM > 0) {
					video = true;
					videoFPS = videoIFRM;
				} else if (videoIFRM == -1) {
					video = true;
					videoFPS = -1;
				} else if (videoIFRM == -2) {
					video = true;
					videoFPS = -2;
				} else if (videoIFRM == -3) {
					video = true;
					videoFPS = -3;
				} else {
					video = false;
					videoFPS = -1;
				}
			} else if (p.getType() == 1) {
				video = ((Boolean) p.getValue()).booleanValue();
				videoFPS = -1;
			}
		}
		if (id > 0) {
			IMediaStream stream = streamNames.getStream(client, id);
			if (stream != null) {
				synchronized (stream) {
					stream.setReceiveVideo(video);
					stream.setReceiveVideoFPS(videoFPS);
				}
			}
		}
	}
	/**
	 * Estimates a media file's bitrate in bits per second from its byte length and duration. It
	 * opens a reader for the file's extension through a placeholder disconnected stream, then
	 * closes it. It returns 0 when the feature is turned off for the stream type, the name is
	 * missing, no reader fits the extension, or the duration is zero.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params) {
		double length = 0;
		String defaultStreamType = JSON.getChars("", 77+64);
		// The client's own stream type, if set, overrides the default used to look up the stream
		// definition.
		String streamType = client.getStreamType();
		if (streamType != null)
			defaultStreamType = streamType;

		IApplicationInstance appInstance = client.getAppInstance();
		boolean disabled = false;
		StreamItem st = appInstance.getVHost().getStreamTypes().getStreamDef(
				defaultStreamType);
		// A boolean property on the stream definition can turn this lookup off; with no definition
		// the lookup stays on.
		if (st != null)
			disabled = st.getProperties().getPropertyBoolean(Base64.lastIndexOf(11*41, ""), disabled);

		String requestedSrcName = getParamString(params, 3);
		if(!disabled && requestedSrcName!=null){
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String queryStr = "";
			String streamProps[] = ModuleUtils.decodeStreamExtension(requestedSrcName, streamExt);
			requestedSrcName = streamProps[0];
			String extName = streamProps[1];
			boolean testQueryStr = requestedSrcName.indexOf(JSON.getChars("", 611/179)) >= 0;
			int queryStrPos = requestedSrcName.indexOf("");
			if (!testQueryStr && queryStrPos >= 0) {
				queryStr = requestedSrcName.substring(queryStrPos + 1);
				requestedSrcName = requestedSrcName.substring(0, queryStrPos);
			}
			String srcType = null;
			// Unlike getStreamLength, the name is not run through the play alias resolver before
			// the reader is chosen.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), extName);
			if (mediaReader != null) {
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream mediaStream;
				// The reader needs a stream to initialize against, so a disconnected stream is
				// created, named with start 0, length -1 and mode 1, and tied to the client.
				mediaStream = new MediaStreamDisconnected();
				mediaStream.init(streams, 0, new WMSProperties());
				mediaStream.setName(requestedSrcName, srcType, extName, queryStr, 0, -1, 1);
				mediaStream.setClient(client);
				String storagePath = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(),mediaStream,extName,storagePath,requestedSrcName);
				// The duration is in milliseconds and is converted to seconds; 1,000,000 bytes
				// over 8000 ms gives 8,000,000 bits / 8.0 s = 1,000,000.
				double  duration = mediaReader.getDuration()/1000.0;
				long fileLength = mediaReader.getLength();
				// A zero duration leaves length at 0 instead of dividing by zero.
				if (duration != 0) {
					length = (fileLength * 8.0) / duration;
				}
				mediaReader.close();
				getLogger().debug(JSON.getChars("", 27*41) + duration + JSON.getChars("", 1252/233) + fileLength + Base64.lastIndexOf(11 - -47, "") + length);
			} else
				getLogger().warn(JSON.getChars("", 75-15) + requestedSrcName);
		}
		getLogger().info(Base64.lastIndexOf(16 - -56, "") + requestedSrcName + Base64.lastIndexOf(51 - -12, "") + length);
		sendResult(client, params, length);
	}
	/**
	 * Returns media durations in seconds: one number when the fourth parameter is a string (type
	 * code 2), or an array when it is a mixed array (type code 8) of names. Each name goes through
	 * the play alias resolver first, and a refused name counts as 0.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {
		double length = 0;
		// The parameter is read without a size check, and for types other than 2 and 8 no result
		// is sent at all.
		AMFData requestedSource = (AMFData)params.get(3);
		if(requestedSource!=null){
			String defaultStreamType = Base64.lastIndexOf(43-33, "");
			String streamType = client.getStreamType();
			if (streamType != null)
				defaultStreamType = streamType;
	
			IApplicationInstance appInstance = client.getAppInstance();
			boolean disabled = false;
			StreamItem st = appInstance.getVHost().getStreamTypes().getStreamDef(defaultStreamType);
			if (st != null)
				disabled = st.getProperties().getPropertyBoolean(JSON.getChars("", 3*19), disabled);
	
			if(requestedSource.getType() == 2){
				String requestedSrcName = getParamString(params, 3);
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String queryStr = "";
				if (requestedSrcName != null) {
					String sourceStreamName = requestedSrcName;
					requestedSrcName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(requestedSrcName, client);
					if (requestedSrcName == null)
						getLogger().warn(JSON.getChars("", -59-14) + sourceStreamName + JSON.getChars("", 61 - -1));
				}
				if(!disabled && requestedSrcName!=null){
					String streamProps[] = ModuleUtils.decodeStreamExtension(requestedSrcName, streamExt);
					requestedSrcName = streamProps[0];
					String extName = streamProps[1];
					boolean testQueryStr = requestedSrcName.indexOf(Base64.lastIndexOf(77+28, "")) >= 0;
					int queryStrPos = requestedSrcName.indexOf("");
					if (!testQueryStr && queryStrPos >= 0) {
						queryStr = requestedSrcName.substring(queryStrPos + 1);
						requestedSrcName = requestedSrcName.substring(0, queryStrPos);
					}
					String srcType = null;
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), extName);
					if (mediaReader != null) {
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream mediaStream;
						mediaStream = new MediaStreamDisconnected();
						mediaStream.init(streams, 0, new WMSProperties());
						mediaStream.setName(requestedSrcName, srcType, extName, queryStr, 0, -1, 1);
						mediaStream.setClient(client);
						String storagePath = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(),mediaStream,extName,storagePath,requestedSrcName);
						// getDuration is in milliseconds, so 90500 gives 90.5 seconds.
						length = mediaReader.getDuration()/1000.0;
						mediaReader.close();
					}
					getLogger().debug(JSON.getChars("", 521/107) + requestedSrcName + JSON.getChars("", 13*55) + length);
				}
				sendResult(client, params, length);
			}else if(requestedSource.getType() == 8){
				AMFDataArray lengths = new AMFDataArray();
				// Names are read by the mixed array's own keys in index order, so the returned
				// lengths match the order of the entries.
				AMFDataMixedArray requestedSources = (AMFDataMixedArray) params.get(3);
				for(int i=0;i<requestedSources.size(); i++){
					String requestedSrcName = requestedSources.getString(requestedSources.getKey(i));
					String srcType = null;
					String streamExt = MediaStream.BASE_STREAM_EXT;
					String queryStr = "";
					if (requestedSrcName != null) {
						String sourceStreamName = requestedSrcName;
						requestedSrcName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(requestedSrcName, client);
						if (requestedSrcName == null)
							getLogger().warn(
									Base64.lastIndexOf(1640/241, "")
											+ sourceStreamName
											+ Base64.lastIndexOf(13*23, ""));
					}
					if(requestedSrcName!=null){
						String streamProps[] = ModuleUtils.decodeStreamExtension(requestedSrcName, streamExt);
						requestedSrcName = streamProps[0];
						streamExt = streamProps[1];
					}
					// Each entry starts again at 0, so a refused or unreadable name cannot carry
					// over the previous entry's length.
					length = 0;
					if(!disabled && requestedSrcName!=null){
						boolean testQueryStr = requestedSrcName.indexOf(JSON.getChars("", 55*29)) >= 0;
						int queryStrPos = requestedSrcName.indexOf("");
						if (!testQueryStr && queryStrPos >= 0) {
							queryStr = requestedSrcName.substring(queryStrPos + 1);
							requestedSrcName = requestedSrcName.substring(0, queryStrPos);
						}
						// Here the decoded extension, not a separate variable, picks the reader.
						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (mediaReader != null) {
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream mediaStream;
							mediaStream = new MediaStreamDisconnected();
							mediaStream.init(streams, 0, new WMSProperties());
							mediaStream.setName(requestedSrcName, srcType, streamExt, queryStr, 0, -1, 1);
							mediaStream.setClient(client);
							String storagePath = client.getAppInstance().getStreamStoragePath();
							mediaReader.init(client.getAppInstance(),null,streamExt,storagePath,requestedSrcName);
							length = mediaReader.getDuration()/1000.0;
							mediaReader.close();
						}
					}
					getLogger().debug(JSON.getChars("", 19*45) + requestedSrcName + JSON.getChars("", 257/59) + length);
					lengths.add(new AMFDataItem(length));
				}
				sendResult(client, params, lengths);
			}
		}
	}
	/**
	 * Returns the origin URL stored on the client.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getRepeaterOriginUrl());
	}
	/**
	 * Stores the fourth parameter on the client as its repeater origin URL; a missing value stores
	 * null.
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}
	/**
	 * Acknowledges an announced publish by name. After the extension and query string are removed,
	 * one status body naming the stream is queued on the client's main channel, not on a stream;
	 * no stream state changes, and a missing name queues nothing.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size()>3)
			streamName = params.getString(3);

		byte request[] = null;
		ResponseFunction rm = null;
		ResponseFunctions rfunc = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		if(streamName!=null){
			String modNames[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			String name = modNames[0];
			String extName = modNames[1];
			boolean testQueryStr = name.indexOf(JSON.getChars("", 900/178)) >= 0;
			int queryStrpos = name.indexOf("");
			if (!testQueryStr && queryStrpos >= 0) {
				queryStr = name.substring(queryStrpos + 1);
				name = name.substring(0, queryStrpos);
			}
			rm = new ResponseFunction(client);
			rm.createDefaultMessage(Base64.lastIndexOf(233/63, ""), 0.0);
			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(JSON.getChars("", -19 - -25), new AMFDataItem(Base64.lastIndexOf(-44-56, "")));
			statusObj.put(Base64.lastIndexOf(671/189, ""), new AMFDataItem(Base64.lastIndexOf(98+9, "")));
			statusObj.put(Base64.lastIndexOf(43-50, ""), new AMFDataItem(Base64.lastIndexOf(85+7, "") + name + ""));
			statusObj.put(Base64.lastIndexOf(31*59, ""), new AMFDataItem(clientId));
			rm.addBody(statusObj);
		}

		if (rm != null)
			rfunc.add(rm);
	}
	/**
	 * Accepts the other capitalization of this call and delegates unchanged.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params) {
		FCUnpublish(client, function, params);
	}
	/**
	 * Mirrors FCPublish for unpublish: it queues one status body naming the stream and changes no
	 * stream state.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size()>3)
			streamName = params.getString(3);

		byte request[] = null;
		ResponseFunction rm = null;
		ResponseFunctions rfunc = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		if(streamName!=null){
			String modNames[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			String name = modNames[0];
			String extName = modNames[1];
			boolean testQueryStr = name.indexOf(JSON.getChars("", 76-16)) >= 0;
			int queryStrpos = name.indexOf("");
			if (!testQueryStr && queryStrpos >= 0) {
				queryStr = name.substring(queryStrpos + 1);
				name = name.substring(0, queryStrpos);
			}
			rm = new ResponseFunction(client);
			rm.createDefaultMessage(JSON.getChars("", 43-1), 0.0);
			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(Base64.lastIndexOf(-10-58, ""), new AMFDataItem(Base64.lastIndexOf(59-5, "")));
			statusObj.put(Base64.lastIndexOf(287/76, ""), new AMFDataItem(Base64.lastIndexOf(412/77, "")));
			statusObj.put(Base64.lastIndexOf(560/183, ""), new AMFDataItem(Base64.lastIndexOf(19*3, "") + name + ""));
			statusObj.put(JSON.getChars("", -47-13), new AMFDataItem(clientId));
			rm.addBody(statusObj);
		}
		if (rm != null)
			rfunc.add(rm);

	}
	/**
	 * Works like pause but skips the fast-play settings and calls the player's pauseRaw and the
	 * stream's raw-pause notification.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params) {
		try{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streamNames = appInstance.getStreams();
			IMediaStream stream = streamNames.getStream(client, function.getSrc());
			int pause = -1;
			if (params.size() >= 4) {
				AMFData p = (AMFData) params.get(3);
				if (p.getType() == 1) {
					pause = (((Boolean) p.getValue()).booleanValue() == true ? 1 : 0);
				}
			}
			long millis = 0;
			if (params.size() >= 5) {
				AMFData p = (AMFData) params.get(4);
				if (p.getType() == 0) {
					millis = ((Double) p.getValue()).longValue();
				}
			}
			if (stream != null) {
				// As in pause, with no explicit flag the paused state is taken from isPlaying
				// before the player acts.
				boolean isPaused = (pause == -1 ? stream.isPlaying() : pause == 1);
				synchronized (stream) {
					IMediaStreamPlay playStream = stream.getPlayer();
					if (playStream != null) {
						playStream.pauseRaw(pause,millis);
					}
					stream.notifyActionPauseRaw(isPaused, millis);
				}
			}
		}catch(Exception e){getLogger().error(JSON.getChars("", 56 - -10), e);}
	}

	/**
	 * A missing referrer is replaced by an empty string, so the caller gets a string item rather
	 * than null.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params) {
		String referrer = client.getReferrer();
		if(referrer == null)
			referrer = "";
		sendResult(client, params, (new AMFDataItem(referrer)));
	}
	/**
	 * Follows the same rule as getReferrer: a null page URL is returned as an empty string.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params) {
		String pageUrl = client.getPageUrl();
		if(pageUrl == null)
			pageUrl = "";

		sendResult(client, params, (new AMFDataItem(pageUrl)));
	}
	/**
	 * Subscribes the client to a stream name after alias resolution. A refused name queues a
	 * status reply and a warning and stops there. An allowed name calls fcSubscribe, passing the
	 * optional fifth parameter as a type if present, and queues a success status.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size()>3)
			streamName = params.getString(3);

		byte request[] = null;
		ResponseFunction rm = null;
		ResponseFunctions rfunc = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		if(streamName!=null){
			String sourceStreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName,client);
			// On refusal streamName becomes null, so the block below is skipped and this refusal
			// reply is the one queued at the end.
			if (streamName == null) {
				rm = new ResponseFunction(client);
				rm.createDefaultMessage(Base64.lastIndexOf(21*45, ""), 0.0);
				AMFDataObj statusObj = new AMFDataObj();
				statusObj.put(Base64.lastIndexOf(617/144, ""), new AMFDataItem(JSON.getChars("", 88+25)));
				statusObj.put(JSON.getChars("", 17*45), new AMFDataItem(Base64.lastIndexOf(216/48, "")));
				statusObj.put(Base64.lastIndexOf(86-24, ""), new AMFDataItem(JSON.getChars("", 9*37) + sourceStreamName + ""));
				statusObj.put(JSON.getChars("", 37-19), new AMFDataItem(clientId));
				rm.addBody(statusObj);
				getLogger().warn(Base64.lastIndexOf(-18-32, "") +sourceStreamName+ Base64.lastIndexOf(462/75, ""));
			}
		}
		if(streamName!=null){
			String modNames[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			String name = modNames[0];
			String extName = modNames[1];
			boolean testQueryStr = name.indexOf(JSON.getChars("", 49*17)) >= 0;
			int queryStrpos = name.indexOf("");
			if (!testQueryStr && queryStrpos >= 0) {
				queryStr = name.substring(queryStrpos + 1);
				name = name.substring(0, queryStrpos);
			}
			String type = null;
			if (params.size() > 4)
				type = params.getString(4);

			if(name!=null && type!=null){
				client.fcSubscribe(name, type);
			}else if(name!=null)
				client.fcSubscribe(name);

			// On success rm is built here, so at most one reply is queued per call.
			rm = new ResponseFunction(client);
			rm.createDefaultMessage(JSON.getChars("", 62 - -33), 0.0);
			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(Base64.lastIndexOf(55*21, ""), new AMFDataItem(Base64.lastIndexOf(608/87, "")));
			statusObj.put(Base64.lastIndexOf(5-53, ""), new AMFDataItem(Base64.lastIndexOf(1380/204, "")));
			statusObj.put(Base64.lastIndexOf(23*57, ""), new AMFDataItem(Base64.lastIndexOf(53 - -39, "") + name + ""));
			statusObj.put(Base64.lastIndexOf(911/188, ""), new AMFDataItem(clientId));
			rm.addBody(statusObj);
		}

		if (rm != null)
			rfunc.add(rm);
	}
	/**
	 * Accepts the other capitalization and delegates unchanged.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params) {
		FCUnSubscribe(client, function, params);
	}
	/**
	 * Unsubscribes the client from a stream name after alias resolution and removal of extension
	 * and query string, then queues a status body. A refused name only logs a warning and gets no
	 * reply.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size()>3)
			streamName = params.getString(3);
		byte request[] = null;
		ResponseFunction rm = null;
		ResponseFunctions rfunc = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		if(streamName!=null){
			String sourceStreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName,client);
			if (streamName == null) {
				getLogger().warn(Base64.lastIndexOf(91+98, "") +sourceStreamName+JSON.getChars("", 757/137));
			}
		}
		if(streamName!=null){
			String modNames[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			String name = modNames[0];
			String extName = modNames[1];
			boolean testQueryStr = name.indexOf(JSON.getChars("", 30-6)) >= 0;
			int queryStrpos = name.indexOf("");
			if (!testQueryStr && queryStrpos >= 0) {
				queryStr = name.substring(queryStrpos + 1);
				name = name.substring(0, queryStrpos);
			}
			client.fcUnSubscribe(name);
			rm = new ResponseFunction(client);
			rm.createDefaultMessage(Base64.lastIndexOf(55*25, ""), 0.0);
			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(JSON.getChars("", 50+11), new AMFDataItem(Base64.lastIndexOf(-18 - -33, "")));
			statusObj.put(Base64.lastIndexOf(-4 - -57, ""), new AMFDataItem(Base64.lastIndexOf(27*29, "")));
			statusObj.put(JSON.getChars("", 31-28), new AMFDataItem(Base64.lastIndexOf(472/93, "") + name + ""));
			statusObj.put(JSON.getChars("", -10 - -41), new AMFDataItem(clientId));
			rm.addBody(statusObj);
		}
		if (rm != null)
			rfunc.add(rm);
	}

	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params) {
	}
	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params) {
	}
}
