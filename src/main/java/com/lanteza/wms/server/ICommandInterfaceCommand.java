package com.lanteza.wms.server;

/**
 * A command of the command interface: reports whether it handles a request and fills the response.
 */
public interface ICommandInterfaceCommand
{
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage);
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage);
}
