/*
 * Serves a REST resource for one live stream recorder on an application instance: GET fills the
 * object from a running recorder, and POST starts a new recording from the object's fields. Each
 * server-side operation walks the same chain. It resolves the virtual host by name, then the
 * application, then the instance, and acts through the vhost's live stream record manager; a null
 * at any level leaves the method's starting result in place instead of throwing.
 * loadObject(Object) turns recorder codes into this class's strings, and saveObject turns those
 * strings back into StreamRecorderParameters.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamRecorder")
@WMSDescription(text="Application Instance Stream Recorders", get="Retrieves the specifed Stream Recorder", post="Creates a new Stream Recorder and starts recording")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}", restVerbs = "GET,POST", xmlFilename = "Application.xml")
public class StreamRecorderConfig extends ApplicationConfigBase implements Comparable<StreamRecorderConfig> {

	/**
	 * Constants exposed to callers; XStreamOmitField keeps these statics out of XML serialization.
	 */
	@XStreamOmitField
	static public final String SEGMENT_NONE = "";
	@XStreamOmitField
	static public final String SEGMENT_BY_SCHEDULE = "";
	@XStreamOmitField
	static public final String SEGMENT_BY_SIZE = "";
	@XStreamOmitField
	static public final String SEGMENT_BY_DURATION = "";
	@XStreamOmitField
	static public final String RECORDER_STATE_RECORDING = "";
	@XStreamOmitField
	static public final String RECORDER_STATE_WAITING = "";
	@XStreamOmitField
	static public final String RECORDER_STATE_ERROR = "";
	@XStreamOmitField
	static public final String OPTION_APPEND = "";
	@XStreamOmitField
	static public final String OPTION_VERSION = "";
	@XStreamOmitField
	static public final String OPTION_OVERWRITE = "";
	@XStreamOmitField
	static public final String FORMAT_MP4 = "";
	@XStreamOmitField
	static public final String FORMAT_FLV = "";

	@JsonProperty("recorderName")
	@XStreamAlias("RecorderName")	
	protected String recorderName;

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")	
	protected String instanceName;

	@JsonProperty("applicationName")
	@XStreamAlias("ApplicationName")
	protected String applicationName;

	/**
	 * Filled by loadObject(Object) from the recorder's numeric state: -1 and 2 each get their own
	 * label, and every other value shares a third.
	 */
	@JsonProperty("recorderState")
	@XStreamAlias("RecorderState")
	protected String recorderState;

	@JsonProperty("recorderErrorString")
	@XStreamAlias("RecorderErrorString")	
	protected String recorderErrorString;

	@JsonProperty("defaultRecorder")
	@XStreamAlias("DefaultRecorder")	
	protected boolean defaultRecorder;
	
	/**
	 * Read by saveObject to choose which one of segmentSchedule, segmentDuration or segmentSize is
	 * passed to the recorder; when it is null, saveObject builds no parameters and starts nothing.
	 */
	@JsonProperty("segmentationType")
	@XStreamAlias("SegmentationType")	
	protected String segmentationType;

	/**
	 * After a load this holds only the parent directory of the recorder's file path, as computed
	 * by indentXml; an empty value in saveObject leaves the output path parameter as constructed.
	 */
	@JsonProperty("outputPath")
	@XStreamAlias("OutputPath")	
	protected String outputPath;

	/**
	 * Only the final name component of the recorder's base file path; saveObject passes it on as
	 * outputFile when it is not empty.
	 */
	@JsonProperty("baseFile")
	@XStreamAlias("BaseFile")	
	protected String baseFile;
	
	/**
	 * Upper-cased on load, while saveObject compares it with case-sensitive equals.
	 */
	@JsonProperty("fileFormat")
	@XStreamAlias("FileFormat")	
	protected String fileFormat;

	/**
	 * Fully qualified class name of the recorder's file version delegate, which saveObject loads
	 * and instantiates by reflection.
	 */
	@JsonProperty("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")	
	protected String fileVersionDelegateName;

	/**
	 * Taken from a LiveStreamRecordFileVersionDelegate on load; for other delegate types a default
	 * is filled in only when the field is empty.
	 */
	@JsonProperty("fileTemplate")
	@XStreamAlias("FileTemplate")
	protected String fileTemplate;

	/**
	 * Of the three segment values, saveObject sends only the one that matches segmentationType;
	 * the other two are ignored.
	 */
	@JsonProperty("segmentDuration")
	@XStreamAlias("SegmentDuration")	
	protected long segmentDuration;
	
	@JsonProperty("segmentSize")
	@XStreamAlias("SegmentSize")	
	protected long segmentSize;

	@JsonProperty("segmentSchedule")
	@XStreamAlias("SegmentSchedule")	
	protected String segmentSchedule;
	
	@JsonProperty("recordData")
	@XStreamAlias("RecordData")	
	protected boolean recordData;

	@JsonProperty("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")	
	protected boolean startOnKeyFrame;

	/**
	 * Versioning choice that saveObject maps onto one of three versioning options, with the third
	 * used for any unmatched value.
	 */
	@JsonProperty("option")
	@XStreamAlias("Option")	
	protected String option;

	@JsonProperty("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")	
	protected boolean moveFirstVideoFrameToZero;

	/**
	 * Live progress values copied from the recorder on load; saveObject does not send them to the
	 * recorder.
	 */
	@JsonProperty("currentSize")
	@XStreamAlias("CurrentSize")	
	protected long currentSize;

	@JsonProperty("currentDuration")
	@XStreamAlias("CurrentDuration")	
	protected long currentDuration;

	@JsonProperty("currentFile")
	@XStreamAlias("CurrentFile")	
	protected String currentFile;

	/**
	 * Formatted with recordingTimeFormatter, or an empty string when the recorder has no start
	 * time or is in the excluded state.
	 */
	@JsonProperty("recordingStartTime")
	@XStreamAlias("RecordingStartTime")	
	protected String recordingStartTime;
	

	public boolean isDefaultRecorder() {
		return defaultRecorder;
	}

	public String getRecorderName() {
		return recorderName;
	}

	public void setRecorderName(String recorderName) {
		this.recorderName = recorderName;
	}
	
	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getRecorderState() {
		return recorderState;
	}

	public void setRecorderState(String recorderState) {
		this.recorderState = recorderState;
	}

	public String getRecorderErrorString() {
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString) {
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType() {
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType) {
		this.segmentationType = segmentationType;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public String getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(String baseFile) {
		this.baseFile = baseFile;
	}

	public long getSegmentDuration() {
		return segmentDuration;
	}

	public void setSegmentDuration(long segmentDuration) {
		this.segmentDuration = segmentDuration;
	}

	public long getSegmentSize() {
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize) {
		this.segmentSize = segmentSize;
	}

	public String getSegmentSchedule() {
		return segmentSchedule;
	}

	public void setSegmentSchedule(String segmentSchedule) {
		this.segmentSchedule = segmentSchedule;
	}

	public String getFileTemplate() {
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate) {
		this.fileTemplate = fileTemplate;
	}

	public boolean isRecordData() {
		return recordData;
	}

	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public boolean isStartOnKeyFrame() {
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame) {
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public boolean isMoveFirstVideoFrameToZero() {
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero) {
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public long getCurrentDuration() {
		return currentDuration;
	}

	public void setCurrentDuration(long currentDuration) {
		this.currentDuration = currentDuration;
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
	}

	public String getRecordingStartTime() {
		return recordingStartTime;
	}

	public void setRecordingStartTime(String recordingStartTime) {
		this.recordingStartTime = recordingStartTime;
	}

	public String getFileVersionDelegateName() {
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(String fileVersionDelegateName) {
		this.fileVersionDelegateName = fileVersionDelegateName;
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}

	/**
	 * instanceName and recorderName are assigned first because addToStringKeyMap receives these
	 * values; initUrl runs last, after all key map entries are in place.
	 */
	public StreamRecorderConfig(String vhostName, String appName, String instanceName, String recorderName) {
		super(vhostName,appName);
		this.instanceName = instanceName;
		this.recorderName = recorderName;

		String key = Utils.indexOf("", 114 - 46);
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Utils.indexOf("", 254 / 41), instanceName);
		key = Severity.getChars(48 - 35, "");
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Severity.getChars(29 * 55, ""), recorderName);
		
		initUrl();
	}

	/**
	 * Registers the two key fields with the extra true flag; unlike the other constructor, it sets
	 * no names and does not call initUrl.
	 */
	public StreamRecorderConfig() {
		String key = Severity.getChars(39 - -56, "");
		addFieldForKeyMap(key, key, true);
		key = Severity.getChars(-30 - 18, "");
		addFieldForKeyMap(key, key, true);
	}

	/**
	 * The order is fixed: base initialization first, then two request values into the string key
	 * map, then setPathMap.
	 */
	@Override
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.indexOf("", 76 + 99));
		addToStringKeyMapFromRequest(Utils.indexOf("", 54 - 1));
		setPathMap();
	}

	/**
	 * Reads the vhost, application, instance and recorder names from request variables, then looks
	 * the recorder up in the instance's recorders map. It returns true only when the recorder was
	 * found and copied in. A missing vhost, application or instance, an unknown recorder name, or
	 * any of the three caught exceptions, which are logged, gives false.
	 */
	@Override
	public boolean loadObject()
	{
		boolean result = false;
		vhostName = getStringVariable(Utils.indexOf("", 57 * 61));
		appName = getStringVariable(Utils.indexOf("", 63 * 35));
		instanceName= getStringVariable(Severity.getChars(53 * 31, ""));
		recorderName= getStringVariable(Severity.getChars(55 - 5, "")); 
		try
		{
			// Loads a class by name before any lookup; if that class is absent, the
			// ClassNotFoundException branch logs it and the vhost is never touched.
			Class.forName(Severity.getChars(-9 - 58, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if (inst != null)
					{
						// The raw map is keyed by recorder name, and containsKey ensures that only
						// a present key is passed on to loadObject(Object).
						Map recs = vhost.getLiveStreamRecordManager().getRecordersMap(inst);
						if(recs.containsKey(recorderName))
						{
							loadObject(recs.get(recorderName));
							result = true;
						}
					}
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			logException(Utils.indexOf("", 1012 / 170), e);
		} 
		catch (SecurityException e)
		{
			logException(Severity.getChars(-3 - 27, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Utils.indexOf("", 113 - 99), e);
		}
		return result;
	}
	
	/**
	 * Casts obj to IStreamRecorder, so any other type throws ClassCastException. It then
	 * translates state, segmentation and versioning codes into this class's strings and copies the
	 * remaining settings directly.
	 */
	public void loadObject(Object obj)
	{
		IStreamRecorder str = (IStreamRecorder)obj;
		 
		// States -1 and 2 get dedicated labels, and every other state value falls through to the
		// default label.
		switch(str.getRecorderState())
		{
			case -1 : recorderState = Severity.getChars(45 + 58, "");break;
			case 2 : recorderState = Utils.indexOf("", -23 - 62);break;
			default: recorderState = Severity.getChars(940 / 183, ""); 
		}
		
		// A case-insensitive match against three known segmentation types; anything else maps to a
		// fourth value.
		String seg = str.getSegmentationType();
		if(seg.equalsIgnoreCase(Utils.indexOf("", 405 / 91)))
			segmentationType = Utils.indexOf("", 223 / 32);
		else if(seg.equalsIgnoreCase(Severity.getChars(476 / 70, "")))
			segmentationType = Utils.indexOf("", 481 / 90);
		else if(seg.equalsIgnoreCase(Severity.getChars(-64 - -25, "")))
			segmentationType = Utils.indexOf("", -54 - -16);
		else
			segmentationType = Utils.indexOf("", 981 / 142);
		
		// The seg variable is reused for the versioning option: two known options map explicitly,
		// and any other value falls to the third.
		seg = str.getVersioningOption();
		if(seg.equalsIgnoreCase(Utils.indexOf("", 50 + 112)))
			option = Utils.indexOf("", 89 + 98);
		else if(seg.equalsIgnoreCase(Severity.getChars(247 / 37, "")))
			option = Utils.indexOf("", 9 * 13);
		else
			option = Utils.indexOf("", 84 + 91);
			
		// For a path /rec/live/a.mp4, indentXml gives /rec/live and getFileName gives a.mp4; a
		// bare a.mp4 gives an empty directory, and a null path leaves the field null.
		outputPath = indentXml(str.getFilePath());
		baseFile = getFileName(str.getBaseFilePath());
		fileFormat = str.getFileFormat().toUpperCase();
		
		
		segmentDuration = str.getSegmentDuration();
		segmentSize = str.getSegmentSize();
		segmentSchedule = str.getSegmentScheduleString();
		recordData = str.isRecordData();
		startOnKeyFrame = str.isStartOnKeyFrame();
		recorderErrorString = str.getErrorString();
		moveFirstVideoFrameToZero = str.isMoveFirstVideoFrameToZero();
		currentFile = str.getCurrentFile();
		currentSize = str.getCurrentSize();
		currentDuration = str.getCurrentDuration();
		// The start time is formatted only when the state differs from the named one and a start
		// time exists; otherwise an empty string is stored, so the field is not null after a load.
		if(!recorderState.equals(Severity.getChars(49 * 53, "")) && str.getStartTime() != null)
		{
			recordingStartTime = str.getStartTime().toString(recordingTimeFormatter);
		}
		else
			recordingStartTime = "";
		
		// A default template is applied only when none is present, and the delegate check below
		// may still replace it.
		if(StringUtils.isEmpty(fileTemplate))
			fileTemplate = Severity.getChars(675 / 224, "");
		
		// Stores the delegate's class name so saveObject can recreate the delegate by reflection;
		// only a LiveStreamRecordFileVersionDelegate supplies its own template.
		fileVersionDelegateName = str.getFileVersionDelegate().getClass().getCanonicalName();
		if(str.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
			fileTemplate =((LiveStreamRecordFileVersionDelegate)str.getFileVersionDelegate()).getFileTemplate();
		
	}
	
	/**
	 * This override and isValid only delegate to ApplicationConfigBase.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * Static Joda formatter that renders the recording start time for recordingStartTime.
	 */
	private static final DateTimeFormatter recordingTimeFormatter = DateTimeFormat.forPattern(Utils.indexOf("", 49 + 85));
	
	@Override
	public int compareTo(StreamRecorderConfig that)
	{
		// Orders recorders by name ignoring case, so "alpha" sorts before "Beta"; a null
		// recorderName on either side throws NullPointerException.
		return this.recorderName.compareToIgnoreCase(that.recorderName);
	}
	
	
	/**
	 * Fills a URL template map with the server, vhost, application and instance names, builds this
	 * class's URL from it, then fetches the remote object and casts it to this class.
	 */
	public static StreamRecorderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, WMSClientSecurity security)
	{
		HashMap<String, String> urlMap = new HashMap<String, String>();
		urlMap.put(Severity.getChars(1339 / 232, ""), serverName);
		urlMap.put(Utils.indexOf("", 51 * 19), vhostName);
		urlMap.put(Severity.getChars(49 * 15, ""), appName);
		urlMap.put(Severity.getChars(-12 - -10, ""), instanceName);
		return (StreamRecorderConfig)getObjectFromREST(getUrl(urlMap, StreamRecorderConfig.class),StreamRecorderConfig.class,security);
	}
	
	/**
	 * Resolves the vhost, application and instance from this object's fields and asks the record
	 * manager to stop recorderName. On success the message names the recorder, and if a lookup
	 * returns null the initial message stays. Any exception replaces the message with the
	 * exception text and is logged.
	 */
	public WMSResponse stopRecordingAction(String serverName)
	{
		WMSResponse wrc = new WMSResponse();
		wrc.message = Utils.indexOf("", -27 - -16);
		wrc.success = true;
		try
		{
			Class.forName(Severity.getChars(13 - -13, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if (inst != null)
					{
						vhost.getLiveStreamRecordManager().stopRecording(inst, recorderName);
						wrc.message = Severity.getChars(15 * 13, "") + recorderName + Utils.indexOf("", 432 / 68);
					}
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			wrc.message = Utils.indexOf("", -40 - -1);
			logException(Severity.getChars(-5 - -43, ""), e);
		} 
		catch (Exception e)
		{
			wrc.message = e.getMessage();
			logException(Utils.indexOf("", -19 - 53), e);
		}
		
		// The success flag decides the outcome: either log at info level and return the response,
		// or log an error, set HTTP 404 and return null.
		if(wrc.isSuccess())
		{
			logInfo(Utils.indexOf("", 127 - 120) + wrc.message);
		}
		else
		{
			logError(Severity.getChars(-12 - -13, "") + wrc.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;	
		}
		return wrc;
	}

	/**
	 * Follows the same lookup and reporting flow as stopRecordingAction, but asks the record
	 * manager to split the current recording of recorderName.
	 */
	public WMSResponse splitRecordingAction(String serverName)
	{
		WMSResponse wrc = new WMSResponse();
		wrc.message = Severity.getChars(79 - 18, "");
		wrc.success = true;
		try
		{
			Class.forName(Utils.indexOf("", -65 - 36));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if (inst != null)
					{
						vhost.getLiveStreamRecordManager().splitRecording(inst, recorderName);
						wrc.message = Utils.indexOf("", 47 * 39) + recorderName + Severity.getChars(577 / 99, "");
					}
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			wrc.message = Utils.indexOf("", 26 + 68);
			logException(Severity.getChars(116 + 57, ""), e);
		} 
		catch (Exception e)
		{
			wrc.message = e.getMessage();
			logException(Utils.indexOf("", 17 * 33), e);
		}
		
		if(wrc.isSuccess())
		{
			logInfo(Severity.getChars(73 - 55, "") + wrc.message);
		}
		else
		{
			logError(Utils.indexOf("", 208 / 68) + wrc.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;	
		}

		
		return wrc;
	}

	/**
	 * Starts a recording. The vhost and application come from request variables, while the
	 * instance, recorder name and all settings come from this object's fields. Success is set only
	 * after startRecording returns without throwing; a failed lookup or an exception ends in 404
	 * and null.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		WMSResponse wrc = new WMSResponse();
		vhostName = getStringVariable(Utils.indexOf("", 337 / 95));
		appName = getStringVariable(Severity.getChars(-20 - 60, ""));

		try
		{
			Class.forName(Severity.getChars(11 * 19, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if (inst != null)
					{
						String contextStr = vhostName + "" + inst.getContextStr();
						
						if(segmentationType != null)
						{
							// Each segmentation branch copies into the parameters only the value
							// that belongs to the chosen type.
							StreamRecorderParameters params = new StreamRecorderParameters(inst);
							if(segmentationType.equals(Utils.indexOf("", -56 - 25)))
							{
								params.segmentationType = Utils.indexOf("", 917 / 222);
								params.segmentSchedule = segmentSchedule;
							}
							else if(segmentationType.equals(Utils.indexOf("", 22 - -5)))
							{
								params.segmentationType = Severity.getChars(-66 - -16, "");
								params.segmentDuration = segmentDuration;
							}
							else if(segmentationType.equals(Utils.indexOf("", 39 * 19)))
							{
								params.segmentationType = Severity.getChars(33 - 10, "");
								params.segmentSize = segmentSize;
							}
							else
								params.segmentationType = Severity.getChars(803 / 156, "");
							
							// Two option values select explicit versioning options, and any other
							// value selects the third.
							if(option.equals(Severity.getChars(-28 - -60, "")))
								{params.versioningOption = Severity.getChars(1057 / 189, "");}
							else if(option.equals(Utils.indexOf("", -25 - 36)))
								{params.versioningOption = Severity.getChars(1212 / 224, "");}
							else
								{params.versioningOption = Severity.getChars(28 + 58, "");}
							params.recordData = recordData;
							params.startOnKeyFrame = startOnKeyFrame;
							params.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
							
							// An empty outputPath or baseFile leaves the matching parameter as
							// constructed.
							if(!StringUtils.isEmpty(outputPath))
								{params.outputPath = outputPath;}
							
							if(!StringUtils.isEmpty(baseFile))
								{params.outputFile = baseFile;}
							
							// An exact match selects one file format, and any other value,
							// including a lower-case form, selects the other.
							if(fileFormat.equals(Severity.getChars(49 * 45, "")))
								{params.fileFormat = Utils.indexOf("", 410 / 93);}
							else
								{params.fileFormat = Severity.getChars(1006 / 165, "");}
							
							if(!StringUtils.isEmpty(fileTemplate))
								params.fileTemplate = fileTemplate;
							
							// The delegate class is loaded without initialization through this
							// class's loader, and it is instantiated only if it implements
							// IStreamRecorderFileVersionDelegate, which also needs an accessible
							// no-argument constructor. A wrong type is logged as a warning and any
							// load or construction failure is logged as an exception; in both
							// cases recording still starts with the delegate left as constructed.
							if(!StringUtils.isEmpty(fileVersionDelegateName))
							{
								try
								{
									Class<?> fileVersionClass = Class.forName(fileVersionDelegateName, false, StreamRecorderConfig.class.getClassLoader());
									if(fileVersionClass != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(fileVersionClass))
									{
										params.fileVersionDelegate = (IStreamRecorderFileVersionDelegate)fileVersionClass.newInstance();
									}
									else
									{
										logWarn(Utils.indexOf("", 679 / 106) + fileVersionDelegateName + Severity.getChars(25 - -22, ""));
									}
								}
								catch(Exception e)
								{
									logException(Utils.indexOf("", 35 * 51) + fileVersionDelegateName + " ", e);
								}
							}
							
							vhost.getLiveStreamRecordManager().startRecording(inst, recorderName, params);
							wrc.success = true;
						}

					}
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			wrc.message = Severity.getChars(-63 - -44, "");
			logException(Utils.indexOf("", 748 / 129), e);
		} 
		catch (Exception e)
		{
			wrc.message = e.getMessage();
			logException(Utils.indexOf("", 622 / 200), e);
		}
		
		// On success the message is replaced by fixed text before it is logged.
		if(wrc.isSuccess())
		{
			wrc.message = Severity.getChars(7 + 20, "");
			logInfo(Severity.getChars(189 / 31, "") + wrc.message);
		}
		else
		{
			logError(Utils.indexOf("", 39 * 29) + wrc.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;	
		}

		return wrc;
	}

	/**
	 * Uses the vhost, application, instance and recorder names already set on this object, not
	 * request variables. It returns true only when the record manager returns a non-null recorder
	 * for that name, and any exception yields false.
	 */
	@Override
	public boolean exists()
	{
		boolean exists = false;
		try
		{
			Class.forName(Severity.getChars(117 - 98, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if (inst != null)
					{
						if(vhost.getLiveStreamRecordManager().getRecorder(inst, recorderName) != null)
							exists = true;
					}
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			 			
		}
		 
		catch(Exception e)
		{
			
		}
		return exists;
	}
	
	// Returns the parent directory of the path, or an empty string when it has none
	private static String indentXml(String path)
	{
		String outputPath = null;
		if(path != null)
		{
			File f = new File(path);
			outputPath = f.getParent();
			if(outputPath == null)
				outputPath = "";
		}

		return outputPath;
	}
	
	/**
	 * Returns the last path component, so /rec/live/a.mp4 gives a.mp4, and null input gives null.
	 */
	private static String getFileName(String path)
	{
		String fileName = null;
		if(path != null)
		{
			File f = new File(path);
			fileName = f.getName();
		}

		return fileName;
	}

}
