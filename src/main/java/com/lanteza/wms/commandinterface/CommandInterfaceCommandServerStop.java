/*
 * Stops the whole server in answer to a command-interface request. invoke sets a 200 response and
 * hands the request's session to a ServerStopper thread. That thread closes the session, waits
 * half a second, then calls Server.stopServer, so invoke returns without waiting for shutdown.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	class ServerStopper extends Thread {
        IoSession session = null;

		public void run() {
			try {
			    if(session != null)
			        session.close();
				// MINA's session close is asynchronous, so this pause gives it time to proceed
				// before the server stops.
				Thread.sleep(500);
				Server.getInstance().stopServer();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(JSON.getChars("", 348/76), e);
			}
		}
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(JSON.getChars("", 3+97));
		responseMessage.setResponseCode(200);
		ServerStopper ss = new ServerStopper();
        // The session is assigned before start(), which guarantees the new thread sees it.
        ss.session = requestMessage.getIoSession();
		ss.start();
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}

}
