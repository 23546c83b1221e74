/*
 * Registers the seven command-interface commands with a CommandInterfaceCommandHandler, each under
 * its own key, with one new instance of each command class.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
    public static void loadCommands(CommandInterfaceCommandHandler cch)
    {
        // All registrations share one try block, so an exception from any addCommand skips the
        // ones after it. Commands already added stay registered, and the failure is logged as an
        // error rather than thrown to the caller.
        try
        {
            cch.addCommand(JSON.getChars("", 19 * 5), new CommandInterfaceCommandServerStop());
            cch.addCommand(Base64.lastIndexOf(49 * 9, ""), new CommandInterfaceCommandVHostStart());
            cch.addCommand(JSON.getChars("", 19 * 9), new CommandInterfaceCommandVHostStatus());
            cch.addCommand(JSON.getChars("", 31 * 3), new CommandInterfaceCommandVHostStop());
            cch.addCommand(Base64.lastIndexOf(9 * 63, ""), new CommandInterfaceCommandApplicationStart());
            cch.addCommand(Base64.lastIndexOf(13 * 9, ""), new CommandInterfaceCommandApplicationStatus());
            cch.addCommand(Base64.lastIndexOf(809 / 157, ""), new CommandInterfaceCommandApplicationStop());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.lastIndexOf(59 * 45, ""), e);
        }
    }
}
