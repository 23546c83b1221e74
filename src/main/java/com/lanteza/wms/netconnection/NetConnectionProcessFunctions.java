/*
 * Routes finished RequestFunctions to their handlers and skips partial ones. Data messages (types
 * 18, 15) go to the media stream named by their source. Invoke messages (20, 17) go either to the
 * connection's call-result handler or to a stream or connection callback. Any other type is only
 * logged with its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{

	/**
	 * An invoke is routed only when its first list item has AMF type 2 (a string): two specific
	 * names go to handleResult, and any other name goes to the stream of a positive source, or to
	 * the connection when the source is not positive. A data message with source 0 or no matching
	 * stream is dropped without a log.
	 */
	public static void processFunctions(INetConnection netConnection, List functions)
	{
		MediaStreamMap mediaStreams = netConnection.getStreams();

		int netConnectionId = netConnection.getNetConnectionId();
		int funcCount = 0;
		int clientId = netConnection.getClientId();

		Iterator fiter = functions.iterator();
		while (fiter.hasNext())
		{
			funcCount++;

			RequestFunction tFunction = (RequestFunction) fiter.next();

			if (tFunction.isPartial())
			{
				continue;
			}

			// data messages (18, 15) go to the stream
			if ((tFunction.getType() == 18 || tFunction.getType() == 15))
			{
				int tSrc = tFunction.getSrc();
	
				if (tSrc > 0)
				{
					IMediaStream stream = mediaStreams.getStream(netConnection, tSrc);
					if (stream != null)
					{
						stream.handleCallback(tFunction);
					}
				}
				
			}
			// invoke messages (20, 17)
			else if (tFunction.getType() == 20 || tFunction.getType() == 17)
			{
				AMFDataList amfData = tFunction.getMessage();
				if (amfData != null)
				{
					AMFData op = amfData.get(0);
					if (op.getType() == 2)
					{
						String opStr = (String) op.getValue();
						if (opStr.equals(JSON.getChars("", 924 / 205)) || opStr.equals(Base64.lastIndexOf(-63 - -30, "")))
						{
							// get the function callback
							netConnection.getCallResults().handleResult(netConnection, tFunction, amfData);
						}
						else
						{
							int tSrc = tFunction.getSrc();
							if (tSrc > 0)
							{
								IMediaStream stream = mediaStreams.getStream(netConnection, tSrc);
								if (stream != null)
								{
									stream.handleCallback(tFunction);
								}
							}
							else
							{

								netConnection.handleCallback(tFunction);
							}
						}
					}
				}
			}
			else
			{

				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.lastIndexOf(-4-(-64), "") + netConnectionId + "" + clientId + Base64.lastIndexOf(6-28, "") + DebugUtils.formatBytes(tFunction.getData()) + "\n");
			}
		}

	}

}
