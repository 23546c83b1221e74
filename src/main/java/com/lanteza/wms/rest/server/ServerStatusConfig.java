/*
 * Gathers a snapshot of the running server's status for the GET endpoint declared on the class,
 * serialised to JSON by Jackson and to XML by XStream. loadObject runs the inherited loader, then
 * fills the reported fields from the tuning and virtual host configs, license info, OS and JVM
 * properties, the Server singleton and each application's feature flags. Last, it replaces
 * selected values with the matching override fields whenever a key is absent from the inherited
 * missingVariables collection. getThreadLocalObject builds, loads and caches one instance per
 * thread, while getObjectFromREST fetches an instance over REST.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang.SystemUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerStatus")
@WMSDescription(text = "Server Status", get = "Retrieves the server Status")
@WMSConfig(restLocation = "/v2/servers/{serverName}/status", restVerbs = "GET", xmlFilename = "Server.xml")
public class ServerStatusConfig extends ConfigBase {

	/**
	 * These initial values are what a caller sees if loadObject stops early on
	 * ClassNotFoundException, because every later assignment is then skipped.
	 */
	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected String WSEName = Utils.indexOf("", 15 * 45);

	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected String serverVersion = Severity.getChars(92 + 93, "");

	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected String serverBuild = Severity.getChars(1452 / 216, "");

	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType = Utils.indexOf("", 43 * 31);

	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected String licenseExpireDate = Utils.indexOf("", 47 - 16);

	/**
	 * Fields without an initializer stay null, zero or false until loadObject reaches their
	 * assignment.
	 */
	@JsonProperty("serverMode")
	@XStreamAlias("ServerMode")
	protected String serverMode;

	@JsonProperty("osName")
	@XStreamAlias("OSName")
	protected String osName;

	@JsonProperty("osVersion")
	@XStreamAlias("OSVersion")
	protected String osVersion;

	@JsonProperty("osArchitecture")
	@XStreamAlias("OSArchitecture")
	protected String osArchitecture;

	@JsonProperty("osBitness")
	@XStreamAlias("OSBitness")
	protected String osBitness;

	@JsonProperty("totalMemory")
	@XStreamAlias("TotalMemory")
	protected long totalMemory;

	@JsonProperty("availableMemory")
	@XStreamAlias("AvailableMemory")
	protected long availableMemory;

	@JsonProperty("processorCores")
	@XStreamAlias("ProcessorCores")
	protected int processorCores;

	@JsonProperty("gpuAcceleration")
	@XStreamAlias("GPUAcceleration")
	protected String gpuAcceleration;

	@JsonProperty("javaVersion")
	@XStreamAlias("JavaVersion")
	protected String javaVersion;

	@JsonProperty("javaVMVersion")
	@XStreamAlias("JavaVMVersion")
	protected String javaVMVersion;

	@JsonProperty("javaBitness")
	@XStreamAlias("JavaBitness")
	protected String javaBitness;

	@JsonProperty("javaName")
	@XStreamAlias("JavaName")
	protected String javaName;

	@JsonProperty("javaVendor")
	@XStreamAlias("JavaVendor")
	protected String javaVendor;

	@JsonProperty("javaHome")
	@XStreamAlias("JavaHome")
	protected String javaHome;

	@JsonProperty("javaMaxHeapSize")
	@XStreamAlias("JavaMaxHeapSize")
	protected String javaMaxHeapSize;

	@JsonProperty("timeRunning")
	@XStreamAlias("TimeRunning")
	protected double timeRunning;

	@JsonProperty("currentConnections")
	@XStreamAlias("CurrentConnections")
	protected long currentConnections;

	@JsonProperty("maxConnections")
	@XStreamAlias("MaxConnections")
	protected long maxConnections;

	@JsonProperty("maxIncommingStreams")
	@XStreamAlias("MaxIncommingStreams")
	protected long maxIncommingStreams;

	@JsonProperty("restAPIAvailable")
	@XStreamAlias("")
	protected boolean restAPIAvailable;

	@JsonProperty("httpOriginAvailable")
	@XStreamAlias("HTTPOriginAvailable")
	protected boolean httpOriginAvailable;

	/**
	 * The feature fields from here on are public as well as having getters, so callers may read or
	 * change them directly.
	 */
	@JsonProperty("transcoderLicensed")
	@XStreamAlias("TranscoderLicensed")
	public boolean transcoderLicensed;

	@JsonProperty("transcoderAvailable")
	@XStreamAlias("TranscoderAvailable")
	public boolean transcoderAvailable;

	@JsonProperty("transcoderWatermark")
	@XStreamAlias("TranscoderWatermark")
	public boolean transcoderWatermark;

	@JsonProperty("transcoderLicenses")
	@XStreamAlias("TranscoderLicenses")
	public int transcoderLicenses;

	@JsonProperty("transcoderLicensesInUse")
	@XStreamAlias("TranscoderLicensesInUse")
	public int transcoderLicensesInUse;

	/**
	 * Each application list stays null until loadObject reaches its list creation, where it is
	 * replaced by a fresh list, so repeated loads never keep old entries.
	 */
	@JsonProperty("transcoderApplications")
	@XStreamAlias("TranscoderApplications")
	public List<String> transcoderApplications;

	@JsonProperty("dvrLicensed")
	@XStreamAlias("DVRLicensed")
	public boolean dvrLicensed;

	@JsonProperty("dvrInUse")
	@XStreamAlias("DVRInUse")
	public boolean dvrInUse;

	@JsonProperty("dvrApplications")
	@XStreamAlias("DVRApplications")
	public List<String> dvrApplications;

	@JsonProperty("drmLicensed")
	@XStreamAlias("DRMLicensed")
	public boolean drmLicensed;

	@JsonProperty("drmInUse")
	@XStreamAlias("DRMInUse")
	public boolean drmInUse;

	@JsonProperty("drmApplications")
	@XStreamAlias("DRMApplications")
	public List<String> drmApplications;

	/**
	 * The initial value remains in place when the operating system matches none of the three
	 * checks in loadObject.
	 */
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String nativeBase = Utils.indexOf("", 6 - -3);

	@XStreamOmitField
	@WMSFieldName(name = "overrideServerVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideServerVersion")
	private String overrideServerVersion = null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensed")
	private boolean overrideTranscoderLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderAvailable")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderAvailable")
	private boolean overrideTranscoderAvailable = false;

	/**
	 * The -99 start value only reaches transcoderLicenses when loadObject finds this field's key
	 * absent from missingVariables.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicenses")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicenses")
	private int overrideTranscoderLicenses = -99;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensesInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensesInUse")
	private int overrideTranscoderLicensesInUse = -99;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRLicensed")
	private boolean overrideDVRLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRInUse")
	private boolean overrideDVRInUse = false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMLicensed")
	private boolean overrideDRMLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMInUse")
	private boolean overrideDRMInUse = false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideNativeBase")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideNativeBase")
	private String overrideNativeBase = null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseType")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseType")
	private String overrideLicenseType = null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseExpireDate")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseExpireDate")
	private String overrideLicenseExpireDate = null;

	public String getWSEName() {
		return WSEName;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getServerBuild() {
		return serverBuild;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public String getServerMode() {
		return serverMode;
	}

	public String getOsArchitecture() {
		return osArchitecture;
	}

	public String getOsBitness() {
		return osBitness;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public long getAvailableMemory() {
		return availableMemory;
	}

	public int getProcessorCores() {
		return processorCores;
	}

	public String getGpuAcceleration() {
		return gpuAcceleration;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public String getJavaBitness() {
		return javaBitness;
	}

	public String getNativeBase() {
		return nativeBase;
	}

	public boolean isTranscoderAvailable() {
		return transcoderAvailable;
	}

	public boolean isOverrideTranscoderAvailable() {
		return overrideTranscoderAvailable;
	}

	public boolean isTranscoderLicensed() {
		return transcoderLicensed;
	}

	public int getTranscoderLicenses() {
		return transcoderLicenses;
	}

	public int getTranscoderLicensesInUse() {
		return transcoderLicensesInUse;
	}

	/**
	 * Returns the same field as isOverrideTranscoderLicensed, as getOverrideLicenses and
	 * getOverrideLicensesInUse below mirror their longer-named twins.
	 */
	public boolean isOverrideLicensed() {
		return overrideTranscoderLicensed;
	}

	public int getOverrideLicenses() {
		return overrideTranscoderLicenses;
	}

	public int getOverrideLicensesInUse() {
		return overrideTranscoderLicensesInUse;
	}

	public String getOverrideNativeBase() {
		return overrideNativeBase;
	}

	public String getLicenseExpireDate() {
		return licenseExpireDate;
	}

	public long getCurrentConnections() {
		return currentConnections;
	}

	public double getTimeRunning() {
		return timeRunning;
	}

	public boolean isDvrLicensed() {
		return dvrLicensed;
	}

	public boolean isDvrInUse() {
		return dvrInUse;
	}

	public boolean isDrmLicensed() {
		return drmLicensed;
	}

	public boolean isDrmInUse() {
		return drmInUse;
	}

	public boolean isOverrideTranscoderLicensed() {
		return overrideTranscoderLicensed;
	}

	public int getOverrideTranscoderLicenses() {
		return overrideTranscoderLicenses;
	}

	public int getOverrideTranscoderLicensesInUse() {
		return overrideTranscoderLicensesInUse;
	}

	public boolean isOverrideDVRLicensed() {
		return overrideDVRLicensed;
	}

	public boolean isOverrideDVRInUse() {
		return overrideDVRInUse;
	}

	public boolean isOverrideDRMLicensed() {
		return overrideDRMLicensed;
	}

	public boolean isOverrideDRMInUse() {
		return overrideDRMInUse;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getJavaVMVersion() {
		return javaVMVersion;
	}

	public String getJavaName() {
		return javaName;
	}

	public String getJavaVendor() {
		return javaVendor;
	}

	public String getJavaHome() {
		return javaHome;
	}

	public String getJavaMaxHeapSize() {
		return javaMaxHeapSize;
	}

	public long getMaxConnections() {
		return maxConnections;
	}

	public long getMaxIncommingStreams() {
		return maxIncommingStreams;
	}

	public String getOverrideServerVersion() {
		return overrideServerVersion;
	}

	public String getOverrideLicenseType() {
		return overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate() {
		return overrideLicenseExpireDate;
	}

	/**
	 * initUrl comes from ConfigBase; a new instance holds only the field defaults until loadObject
	 * is called.
	 */
	public ServerStatusConfig() {
		initUrl();
	}
	
	public List<String> getTranscoderApplications() {
		return transcoderApplications;
	}
	
	public List<String> getDvrApplications() {
		return dvrApplications;
	}
	
	public List<String> getDrmApplications() {
		return drmApplications;
	}
	
	public boolean isRestAPIAvailable() {
		return restAPIAvailable;
	}

	public boolean isHttpOriginAvailable() {
		return httpOriginAvailable;
	}

	public boolean isTranscoderWatermark() {
		return transcoderWatermark;
	}

	@Override
	public boolean loadObject() {
		// The inherited loader runs first; the override checks at the end of this method read the
		// missingVariables collection that the inherited class keeps.
		super.loadObject();

		try {
			// If this class lookup fails, control jumps straight to the catch block, so none of
			// the fields below are set, but the method still returns true.
			Class.forName(Severity.getChars(38 - -45, ""));
			ServerTuneConfig tuneConfig = new ServerTuneConfig();
			tuneConfig.loadObject();
			VHostsConfig vHostsConfig = new VHostsConfig();
			vHostsConfig.loadObject();

			// The lowercased heap size text is tested for one marker, then a second, and
			// serverMode takes the value tied to the first match, or a third value if neither
			// matches; a null heap size would throw, and that exception is not caught here.
			if (tuneConfig.getHeapSize().toLowerCase().contains(Severity.getChars(61 - -49, ""))) {
				serverMode = Severity.getChars(25 - 10, "");
			} else {
				if (tuneConfig.getHeapSize().toLowerCase().contains(Severity.getChars(1511 / 216, ""))) {
					serverMode = Utils.indexOf("", 865 / 217);
				} else {
					serverMode = Utils.indexOf("", 5 - -63);
				}
			}

			licenseType = ServerLicensesConfig.getServerLicenseType();

			MediaStreamBase.sinfo.get(Utils.indexOf("", 33 - 9));
			MediaStreamBase.sinfo.get(Utils.indexOf("", 2 + 106));
			String expireDate = null;

			// The expiry entry is read only when the sinfo map holds a non-null value for it, so
			// expireDate stays null otherwise.
			if (MediaStreamBase.sinfo.get(Utils.indexOf("", 7 * 15)) != null) {
				expireDate = MediaStreamBase.sinfo.get(Severity.getChars(11 * 27, "")).toString();
			}

			// At least six characters are needed; the first six are appended to a prefix in three
			// two-character slices, so "123456" yields the prefix followed by "12", "34" and "56",
			// while a shorter or missing value leaves the default.
			if (expireDate != null && expireDate.length() >= 6) {
				licenseExpireDate = Severity.getChars(25 + 121, "") + expireDate.subSequence(0, 2) + "" + expireDate.substring(2, 4) + "" + expireDate.substring(4, 6);
			}

			WSEName = MediaStreamBase.p;
			serverVersion = ReleaseInfo.getVersion();
			serverBuild = ReleaseInfo.getBuildNumber() + "";

			// mbs stays null if the platform MBean server cannot be obtained, and that null is
			// then passed to both memory lookups.
			MBeanServer mbs = null;

			try {
				mbs = ManagementFactory.getPlatformMBeanServer();
			} catch (Exception e) {
			}

			long totalMem = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs, 0);

			long freeMem = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs, 0);

			osName = System.getProperty(Severity.getChars(-30 - -4, ""));
			osVersion = System.getProperty(Utils.indexOf("", 19 * 9));
			osArchitecture = System.getProperty(Utils.indexOf("", -57 - 55));
			osBitness = Utils.indexOf("", 25 * 53);
			totalMemory = totalMem;
			availableMemory = freeMem;
			processorCores = Runtime.getRuntime().availableProcessors();
			gpuAcceleration = Severity.getChars(47 * 15, "");
			javaVersion = System.getProperty(Severity.getChars(54 + 110, ""));
			javaVMVersion = System.getProperty(Utils.indexOf("", 68 + 50));
			javaBitness = System.getProperty(Severity.getChars(-3 - 47, ""));
			javaName = System.getProperty(Severity.getChars(496 / 103, ""));
			javaVendor = System.getProperty(Severity.getChars(859 / 245, ""));
			javaHome = System.getProperty(Severity.getChars(-15 - 38, ""));
			// maxMemory is in bytes and dividing by 1048576 gives whole mebibytes, so 2147483648
			// bytes becomes 2048 followed by the suffix string.
			javaMaxHeapSize = (Runtime.getRuntime().maxMemory() / 1048576L) + Utils.indexOf("", 1537 / 220);

			// Connection counts, limits and uptime come from the Server singleton at the moment of
			// this call, so the snapshot goes stale as the server keeps running.
			Server server = Server.getInstance();
			currentConnections = server.getConnectionCounter().getCurrent();
			maxConnections = server.getConnectionsMaximum();
			maxIncommingStreams = server.getPublishersMaximum();
			timeRunning = server.getTimeRunningSeconds();

			// Only Windows, Linux and macOS change nativeBase; on any other system the field keeps
			// its initial value.
			if (SystemUtils.IS_OS_WINDOWS) {
				nativeBase = Utils.indexOf("", 15 * 45);
			} else if (SystemUtils.IS_OS_LINUX) {
				nativeBase = Utils.indexOf("", 39 + 57);
			} else if (SystemUtils.IS_OS_MAC_OSX) {
				nativeBase = Severity.getChars(108 / 36, "");
			}

			httpOriginAvailable = server.isHTTPOriginAvailable();
			restAPIAvailable = server.isRESTAPIAvailable();
			transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			transcoderWatermark = server.isTranscoderWatermark();
			// The long totals are narrowed to int, and transcoderLicensed is derived as any
			// non-zero total, so 0 gives false while 5 or -1 give true.
			transcoderLicenses = (int) server.getTranscoderLicenseTotal();
			transcoderLicensed = transcoderLicenses != 0;
			transcoderLicensesInUse = (int) server.getTranscoderLicenseInUse();
			dvrLicensed = server.isDVRAvailable();
			dvrInUse = server.isDVRInUse();
			drmLicensed = server.isDRMAvailable();
			drmInUse = server.isDRMInUse();

			// Lookup the applications with dvr, drm, and transcoding enabled and record them.
			dvrApplications = new ArrayList<String>();
			drmApplications = new ArrayList<String>();
			transcoderApplications = new ArrayList<String>();

			// Each virtual host loads its own ApplicationsConfig, and one application can appear
			// in all three lists when several features are enabled for it; each entry is the host
			// id followed by the application id.
			for (VHostShortObject vhost : vHostsConfig.getVhosts2()) {
				ApplicationsConfig applicationsConfig = new ApplicationsConfig(vhost.getId());
				applicationsConfig.loadObject();

				for (AppShortObject application : applicationsConfig.getApplicationsList()) {
					if (application.getDvrEnabled()) {
						dvrApplications.add(vhost.getId() + "" + application.getId());
					}
					if (application.getDrmEnabled()) {
						drmApplications.add(vhost.getId() + "" + application.getId());
					}
					if (application.getTranscoderEnabled()) {
						transcoderApplications.add(vhost.getId() + "" + application.getId());
					}
				}
			}

			// Every override check follows one pattern: the override value replaces the live value
			// only when its key is absent from missingVariables. Because these run after the live
			// assignments, an override always wins, and transcoderLicensed and transcoderLicenses
			// are overridden separately, so they can disagree.
			if (!super.missingVariables.contains(Severity.getChars(-21 - -7, ""))) {
				transcoderAvailable = overrideTranscoderAvailable;
			}

			if (!super.missingVariables.contains(Severity.getChars(5 * 29, ""))) {
				transcoderLicensed = overrideTranscoderLicensed;
			}

			if (!super.missingVariables.contains(Severity.getChars(25 * 53, ""))) {
				transcoderLicenses = overrideTranscoderLicenses;
			}

			if (!super.missingVariables.contains(Utils.indexOf("", 9 - -23))) {
				transcoderLicensesInUse = overrideTranscoderLicensesInUse;
			}

			if (!super.missingVariables.contains(Utils.indexOf("", 531 / 172))) {
				dvrLicensed = overrideDVRLicensed;
			}

			if (!super.missingVariables.contains(Severity.getChars(43 * 11, ""))) {
				dvrInUse = overrideDVRInUse;
			}

			if (!super.missingVariables.contains(Utils.indexOf("", 3 * 57))) {
				drmLicensed = overrideDRMLicensed;
			}

			if (!super.missingVariables.contains(Severity.getChars(43 * 39, ""))) {
				drmInUse = overrideDRMInUse;
			}

			if (!super.missingVariables.contains(Severity.getChars(61 * 29, ""))) {
				// A null override replaces the live license type too, since the value is copied
				// without a null check; the same holds for the expiry date, native base and server
				// version below.
				licenseType = overrideLicenseType;
			}

			if (!super.missingVariables.contains(Severity.getChars(929 / 240, ""))) {
				licenseExpireDate = overrideLicenseExpireDate;
			}

			if (!super.missingVariables.contains(Utils.indexOf("", 109 + 42))) {
				nativeBase = overrideNativeBase;
			}

			if (!super.missingVariables.contains(Severity.getChars(32 + 126, ""))) {
				serverVersion = overrideServerVersion;
			}

		}

		catch (ClassNotFoundException cnfe) {
			// ignore if class not found
		}

		// The result is true whether the body finished or a ClassNotFoundException cut it short;
		// other exceptions are not caught and propagate to the caller.
		return true;
	}

	/**
	 * The REST location is resolved for this class and the inherited generic fetch returns an
	 * object that is cast back to ServerStatusConfig.
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity security) {
		String restLocation = getUrl(ServerStatusConfig.class);

		ServerStatusConfig statusConfig = (ServerStatusConfig) getObjectFromREST(restLocation, ServerStatusConfig.class, security);

		return statusConfig;
	}

	/**
	 * Keeps one loaded instance per thread in a map stored in the inherited thread-local, keyed by
	 * the simple class name "ServerStatusConfig".
	 */
	public static ServerStatusConfig getThreadLocalObject() {
		// A thread's first call finds no map, so an empty one is installed and read back before
		// use.
		HashMap threadLocalConfigs = (HashMap) getUserthreadlocal().get();
		if (threadLocalConfigs == null) {
			getUserthreadlocal().set(new HashMap<>());
			threadLocalConfigs = (HashMap) getUserthreadlocal().get();
		}
		String keyStr = ServerStatusConfig.class.getSimpleName();
		// loadObject runs only when the key is missing, so later calls on the same thread return
		// the cached snapshot unchanged until that map entry is removed.
		if (!threadLocalConfigs.containsKey(keyStr)) {
			ServerStatusConfig config = new ServerStatusConfig();
			config.loadObject();
			threadLocalConfigs.put(keyStr, config);
		}
		return (ServerStatusConfig) threadLocalConfigs.get(keyStr);
	}

}
