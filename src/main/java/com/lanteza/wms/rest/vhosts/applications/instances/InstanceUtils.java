/*
 * Stateless static helpers for application instances. One maps a protocol code to a connection
 * prefix. The other two search an instance's stream map by name, split by play status: play
 * streams count as outgoing, and all others count as incoming.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class InstanceUtils {

	// Maps a stream protocol code to its connection prefix; null for code 0
	public static String getConnectPrefixFromProtocol(int protocol) {
		String connectPrefix = null;
		switch(protocol) {
		     case 0 :
		        break;
		     case 1 :
		    	connectPrefix = Utils.indexOf("", 391/111);
		        break;
		     case 3 :
			 	connectPrefix = Utils.indexOf("", 39*35);
		        break;
		     case 4 :
			 	connectPrefix = Utils.indexOf("", 55-20);
		        break;
		     case 33 :
			 	connectPrefix = Utils.indexOf("", -6 - -14);
			 	break;
		     case 34 :
			 	connectPrefix = Severity.getChars(6 - -18, "");
			 	break;
		   // Unlisted codes, 2 among them, give an empty string rather than null. So only code 0
		   // yields null.
		   default : 
		        connectPrefix = "";
		}	
		return connectPrefix;
	}
	
	/**
	 * Returns the first stream with an exactly matching name that is a play stream. It returns
	 * null when there is no match or the instance has no stream map.
	 */
	public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstance, String propValue) {
		IMediaStream stream = null;
		MediaStreamMap streamsList = appInstance.getStreams();
		if (streamsList != null){
			List<IMediaStream> activeStreams = streamsList.getStreams();
			
			for (IMediaStream activeStream : activeStreams){
				if (activeStream.getName().equals(propValue) && activeStream.isPlay()){
					stream = activeStream;
					break;
				}
			}
		}
		
		return stream;
	}
	/**
	 * This is the mirror of the outgoing search: only streams that are not play streams can match.
	 */
	public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstance, String propValue) {
		IMediaStream stream = null;
		MediaStreamMap streamsList = appInstance.getStreams();
		if (streamsList != null){
			List<IMediaStream> activeStreams = streamsList.getStreams();
			
			for (IMediaStream activeStream : activeStreams){
				if (activeStream.getName().equals(propValue) && !activeStream.isPlay()){
					stream = activeStream;
					break;
				}
			}
		}
		
		return stream;
	}

}
