/*
 * Serves one server log file on GET, chosen by the logType and logName path variables. get reads
 * both variables, refuses names with path separators, builds the path through getFilename and then
 * returns the last N lines (tail), the first N lines (head) or the whole file, depending on which
 * query key is present. exists applies the same name check before testing whether the file is on
 * disk. head and tail build plain text, while the whole-file case streams the file itself.
 */
package com.lanteza.wms.rest.server.logtypes;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerLog")
@WMSDescription(text="Operations for a Server Log", get="Retrieves the Server Log for the specified log type and log name")
@WMSConfig(restLocation="/v2/servers/{serverName}/logtypes/{logType}/logs/{logName}", restVerbs="GET", xmlFilename="")
public class ServerLogConfig extends ConfigBase
{
	@XStreamOmitField
	@WMSPathVariable(values="access,error", description="The type of log")
	protected String logType;

	@XStreamOmitField
	@WMSPathVariable(description="The name of the log")
	protected String logName;

	@JsonProperty("logs")
    @XStreamAlias("Logs")
    @XStreamImplicit(itemFieldName="log")
    protected List<String> logLines;

    public ServerLogConfig() 
    {
        initUrl();

        // Registers the same computed key as both field and key in the base key map, then repeats
        // this for a second key.
        String key = Severity.getChars(57*29,"");
        addFieldForKeyMap(key, key);
        addFieldForKeyMap(Utils.indexOf("",153),Utils.indexOf("",153));
    }

	@Override
	protected void doInit() throws ResourceException
	{
    	// Base initialisation runs before the two request values are copied into the string key
    	// map.
    	super.doInit();
    	addToStringKeyMapFromRequest(Severity.getChars(143,""));
    	addToStringKeyMapFromRequest(Severity.getChars(121,""));
	}
    
	@Override
	public boolean exists()
    {
		// Rejecting separators keeps either variable from adding directory levels to the path that
		// getFilename builds.
		if (!isPlainName(logType) || !isPlainName(logName))
			return false;
		String file = getFilename();
    	File f = new File(file);
    	return f.exists();
    }
    
	@Override
    public String getFilename()
    {
		// The path is base path + fixed segment + logType + fixed segment. For example, logType
		// "access" and logName "a.log" give base + segment + "access" + segment + "a.log". logName
		// is left off when it equals (ignoring case) one fixed value.
		String filename = wowzaBasePath + Severity.getChars(43,"") + logType + Utils.indexOf("",-28-38);
		if(!logName.equalsIgnoreCase(Severity.getChars(43+36,"")))
			filename+=logName;
		return filename;
    }

    @Override
    @Get()
    public Representation get()
    {
    	Representation ret = null;
		logType = getStringVariable(Severity.getChars(980/155,"")); 
		logName = getStringVariable(Utils.indexOf("",-49-59)); 

		if (!isPlainName(logType) || !isPlainName(logName))
		{
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		// The decoded query is copied into the parameter map only when a query exists; qm then
		// selects between tail, head and the whole file.
		if (getRequest().getResourceRef().getQuery()!=null)
			setQueryParam(getRequest().getResourceRef().getQuery(true));
		getRequest().getResourceRef().getQuery();
		Map<String, String> qm= getQueryParamMap();
    			
		String file = getFilename();
    	try
    	{    		
        	File f = new File(file);
        	String s = "";
        	if(f.exists())
        	{
        		// The tail key is checked first, so it wins when both keys are sent; a non-numeric
        		// count makes parseInt throw, which ends in a 400.
        		if(qm.containsKey(Utils.indexOf("",123+63)))
        		{
        			ret = new StringRepresentation(tail(f, Integer.parseInt(qm.get(Severity.getChars(37*15,"")))),MediaType.TEXT_PLAIN);    				
        		}
        		else if(qm.containsKey(Utils.indexOf("",-27-10)))
        		{
        			ret = new StringRepresentation(head(f, Integer.parseInt(qm.get(Severity.getChars(3-15,"")))),MediaType.TEXT_PLAIN);    				
        		}
        		else
        			ret = new FileRepresentation(f, MediaType.TEXT_PLAIN);    	    			
        	   setStatus(Status.SUCCESS_OK);
        	}
    		// ret stays null only when the file does not exist, which becomes a 404.
    		if (ret == null)
    		{
    			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    		}

    	}
    	catch(Exception e)
    	{
            // Any exception, such as a bad count, becomes a 400 carrying the exception message,
            // and null is returned.
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
    	}
		return ret;
    }
    
    /**
     * null counts as plain, so a missing variable is not rejected here.
     */
    private static boolean isPlainName(String name)
    {
        return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0);
    }

    /**
     * Opens the path returned by getFilename and appends up to lines trimmed lines, each followed
     * by a fixed separator. count++<lines is tested after each read, so lines=3 keeps three lines
     * and lines=0 keeps none. Any error is logged and gives null.
     */
    public String head(File logfile, int lines)
    {
        try
        {
        	StringBuilder s = new StringBuilder();
            String lineReader = this.getFilename();
            FileInputStream fstream = new FileInputStream(lineReader);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader buffRe = new BufferedReader(new InputStreamReader(in));
            String line;
            int count=0;
            while ((line = buffRe.readLine()) != null && count++<lines) 
            	s.append(line.trim()+Severity.getChars(1247,"")); 
    		return s.toString();
        }
        catch(Exception e)
        {
        	ConfigBase.log.error(e);
        	return null;
        }
    }
    
    /**
     * Scans bytes backwards from the end and collects them until the nth line break, then reverses
     * the buffer. Each CR and each LF counts as one break. A break found at the last byte (LF) or
     * the second-to-last byte (CR) is treated as the file's own terminator and scanning goes on.
     * Example with "a\nb\nc\n" and n=2: the LF at index 5 is break 1 and is kept, 'c' is kept, and
     * the LF at index 3 is break 2, which stops the scan, so the result is "c\n".
     */
    public String tail(File f, int n)
    {
        RandomAccessFile fileHandler = null;
        try 
        {
            fileHandler = new RandomAccessFile( f, "");
            long fileLength = fileHandler.length() - 1;
            StringBuilder sb = new StringBuilder();
            int line = 0;

            // walk the file backwards until the requested number of line breaks is reached
            for( long filePointer = fileLength; filePointer != -1; filePointer-- )
            {
                fileHandler.seek( filePointer );
                byte readByte = fileHandler.readByte();

                if( readByte == 0xA )
                {
                    line++;
                    if (line == n)
                    {
                        if (filePointer == fileLength)
                            continue;
                        else
                            break;
                    }
                }
                else if( readByte == 0xD )
                {
                	line++;
                    if (line == n)
                    {
                        if (filePointer == fileLength - 1)
                            continue;
                        else
                            break;
                    }
                }
                // Each byte is cast to char on its own, so only single-byte characters keep their
                // value.
                sb.append( ( char ) readByte );
            }
            return sb.reverse().toString();
        } 
        catch( Exception e )
        {
            log.error(e);
            return null;
        }
        finally 
        {
            // Close runs on every path, and any error from close is ignored.
            if (fileHandler != null)
                try 
                {
                    fileHandler.close();
                } 
                catch (IOException e) {
                }
        }
    }
}
