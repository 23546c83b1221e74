/*
 * Keeps a registry of command objects keyed by name. Each name holds an ordered list, and a lookup
 * returns the first entry whose canHandle accepts the message, so list position sets priority.
 * Registration by class name instantiates the class reflectively. Every read and write of the map
 * happens under one lock, and the list getters return copies.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	/**
	 * Keys are matched exactly, with no case folding.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	public void addCommand(String cmdName, String className)
	{
		// -1 always appends, giving the command the lowest priority under that name.
		addCommand(cmdName, className, -1);
	}
	
	public void addCommand(String cmdName, ICommandInterfaceCommand commands)
	{
		addCommand(cmdName, commands, -1);
	}

	/**
	 * Instantiates the class through its no-argument constructor; any failure is logged and
	 * nothing is registered.
	 */
	public void addCommand(String cmdName, String className, int pos)
	{
		ICommandInterfaceCommand cmd = null;
		try
		{
			Class cls = Class.forName(className);
			if(cls == null)
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.getChars("", 27 * 29) + className);
			else
			{
				cmd = (ICommandInterfaceCommand)cls.newInstance();
				if(cmd == null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.lastIndexOf(-20 - 27, "") + className);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.lastIndexOf(42 - 17, ""),e);
		}
		
		if(cmd != null)
		{
			addCommand(cmdName, cmd, pos);	
		}
	}
	
	public void addCommand(String cmdName, ICommandInterfaceCommand cmd, int pos)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> list = commandsByName.get(cmdName);
			if(list == null)
			{
				list = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(cmdName, list);
			}
			// A pos in [0, size) inserts before the current entry there, e.g. pos 0 gives top
			// priority; a negative or too-large pos appends.
			if((pos >= 0) && (pos < list.size()))
			{
				list.add(pos, cmd);
			}
			else
			{
				list.add(cmd);
			}
		}
	}
	
	public Set<String> getCommandNames()
	{
		// Returns a copy, so callers can iterate without holding the lock.
		Set<String> ret = new HashSet<String>();
		synchronized(lock)
		{
			ret.addAll(commandsByName.keySet());
		}
		return ret;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> ret = new ArrayList<ICommandInterfaceCommand>();
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> list = commandsByName.get(name);
			if(list != null)
				ret.addAll(list);
		}
		return ret;
	}
	
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage message)
	{
		ICommandInterfaceCommand ret = null;
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> list = commandsByName.get(name);
			if(list != null)
			{
				for(ICommandInterfaceCommand cmd : list)
				{
					boolean canHandle = false;
					try
					{
						// canHandle runs while the lock is held, so registrations wait; a throwing
						// canHandle counts as false and the next command is tried.
						canHandle = cmd.canHandle(message);
					}
					catch(Exception e)
					{
					}
					if(canHandle)
					{
						ret = cmd;
						break;
					}
				}
			}
		}
		// null when the name is unknown or no command accepts the message.
		return ret;
	}
	
}
