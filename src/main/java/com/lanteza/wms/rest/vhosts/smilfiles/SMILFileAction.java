/*
 * Handles a PUT action on one SMIL file: it reads the virtual host and file names from the request
 * path, URL-decodes them, loads the matching SMILFileConfig and passes the request to ActionBase
 * only if the load succeeds.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * SMIL file REST actions accessed by PUT methods to /servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}/actions/{action}.
 */
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}/actions/{action}", restVerbs = "PUT")
public class SMILFileAction extends ActionBase
{
    private String vhostName = null;
    private String smilfileName = null;

    @Override
    public Representation put(Representation entity)
    {
        user = this.getRequest().getClientInfo().getUser();

        vhostName = (String)getRequestAttributes().get(Severity.getChars(237 / 64, ""));
        smilfileName = (String)getRequestAttributes().get(Utils.indexOf("", 61 * 33));
        try
        {
            // If decoding fails, the warning is logged and the raw, undecoded names are still used
            // to build the config below.
            vhostName = URLDecoder.decode(vhostName, Utils.indexOf("", 140 / 40));
            smilfileName = URLDecoder.decode(smilfileName, Utils.indexOf("", 1 - 21));
        }
        catch (UnsupportedEncodingException e)
        {
            ConfigBase.logWarn(Severity.getChars(449 / 102, "") + getQuery(), e);
        }

        this.actionRedirectObject = new SMILFileConfig(vhostName, smilfileName);
        ((SMILFileConfig)actionRedirectObject).setUser(user);

        // Not-found is set before loading, so it is the status left in place when the load fails
        // and null is returned.
        setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        if (((SMILFileConfig)actionRedirectObject).loadObject())
        {
            // Reached only after loadObject succeeds, so the inherited action handling always
            // works on a loaded file.
            return super.put(entity);
        }
        else
        {
            return null;
        }
    }

}
