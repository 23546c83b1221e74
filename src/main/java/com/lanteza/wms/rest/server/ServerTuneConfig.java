/*
 * Exposes the server tuning settings over REST for GET and PUT. The configured heap size and
 * garbage collector map to XML nodes through their xpath annotations. The two "current" values
 * have no xpath and no setter, so only loadObject fills them. loadObject first checks that a class
 * can be loaded, then chains the Bootstrap tuning config, the system tuning info and the computed
 * tuning result, and finally hands off to ConfigBase.loadObject.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerTune")
@WMSDescription(text="Server Tuning", get="Retrieves the server Tuning configuration", put="Updates the server Tuning configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/tune", restVerbs="GET,PUT", xmlFilename="Tune.xml")
public class ServerTuneConfig extends ConfigBase
{
    @JsonProperty("heapSize")
    @XStreamAlias("HeapSize")
    @WMSXMLVariable(xpath="/Root/Tune/HeapSize/text()")
    protected String heapSize;

    @JsonProperty("heapSizeCurrent")
    @XStreamAlias("HeapSizeCurrent")
    protected long heapSizeCurrent;

    public String getHeapSize()
    {
        return heapSize;
    }
    public void setHeapSize(String heapSize)
    {
    	this.heapSize = heapSize;
    }
    public long getHeapSizeCurrent()
    {
        return heapSizeCurrent;
    }

    @JsonProperty("garbageCollector")
    @XStreamAlias("GarbageCollector")
    @WMSXMLVariable(xpath="/Root/Tune/GarbageCollector/text()")
    protected String garbageCollector;

    @JsonProperty("garbageCollectorCurrent")
    @XStreamAlias("GarbageCollectorCurrent")
    protected String garbageCollectorCurrent;

    public String getGarbageCollector()
    {
        return garbageCollector;
    }
    public void setGarbageCollector(String gc)
    {
    	this.garbageCollector = gc;
    }

    public String getGarbageCollectorCurrent()
    {
        return garbageCollectorCurrent;
    }
    
	public ServerTuneConfig()
	{
		initUrl();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{    	
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
    	return false;
	}
	
    @Override
    public boolean loadObject()
    {
    	try {
    		// If the class named by this result cannot be loaded, the ClassNotFoundException skips
    		// the whole computation and only logs a warning, so the current fields keep their
    		// earlier values.
    		Class.forName(Utils.indexOf("",-49-38));
    		BootstrapTuningConfig btc = Bootstrap.getTuningConfig();
    		// Any null along the chain of config, system info and result leaves both current
    		// fields untouched and is not reported.
    		if (btc != null) {
        		BootstrapSystemTuningInfo bsti = BootstrapSystemTuningInfo.getSystemTuningInfo();
        		if (bsti != null) {
            		BootstrapTuningResult btr = BootstrapTuningResult.calculateTuning(bsti, btc);
            		if (btr != null) {
    					this.heapSizeCurrent = btr.getHeapSize();
    					this.garbageCollectorCurrent = btr.getGCStr();
            		}
        		}    			
    		}
    	}
    	catch(ClassNotFoundException e) {
    		log.warn(Utils.indexOf("",783/159)+e.getMessage());
    	}
    	// The base load runs whether or not the computation succeeded, and its result alone
    	// decides the return value.
    	return super.loadObject();
    }
	
    /**
     * Gets the object from REST API.
     *
     * @param security  client security used for the request
     * @return the object from REST
     */
	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity security)
	{
		// Fetches through the URL that getUrl resolves for this class and casts the generic result
		// to this type.
		return (ServerTuneConfig)getObjectFromREST(getUrl(ServerTuneConfig.class), ServerTuneConfig.class, security);
	}
}
