/*
 * Keeps one internal live-stream recorder, MP4 or FLV, for a named stream of an application
 * instance. It turns a parameter set into a configured recorder and passes start, split, switch
 * and stop requests on to it. While that recorder exists, the getters read live values from it.
 * Once it is gone they return the snapshot that stopRecorder took (file, size, duration, segment
 * number, start time) or the configured parameters. Registered action listeners hear each
 * lifecycle step, and segment start and end events reach them through an inner adapter; a stream
 * must be set before startRecorder will record anything.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder {
    private static final Class<StreamRecorder> logClass = StreamRecorder.class;
    private StreamRecorderParameters recorderParams = null;
    private IApplicationInstance appInstance = null;
    private String streamName = null;
    private IMediaStream stream = null;
    private ILiveStreamRecord internalRecorder = null;
    private ILiveStreamRecordNotify recorderListener = null;
    /**
     * State code returned by getRecorderState: 0 before start, 1 after stopRecorder, 2 once
     * recording has started, and -1 after a schedule error or when the internal recorder reports
     * -1.
     */
    private int recorderState = 0;
    /**
     * Guarded by synchronizing on the list itself; notifications walk a copy, so a callback can
     * add or remove listeners while the others are still being called.
     */
    private List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
    private boolean debugEnabled = false;
    private boolean useSimpleVersioning = false;
    /**
     * These last* fields and endTime are filled only by stopRecorder; they answer the getters
     * after internalRecorder has been cleared.
     */
    private String lastFile = null;
    private long lastDuration = 0L;
    private long lastSize = 0L;
    private int lastSegmentNumber = 0;
    private DateTime lastStartTime = null;
    private DateTime endTime = null;
    private String contextStr = null;

    /**
     * Attached to the internal recorder only when the parameters carry a notifyListener; it relays
     * each segment event to every listener of the owning recorder.
     */
    private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify {
        private StreamRecorder recorder = null;

        public LiveStreamRecordActionListener(StreamRecorder recorder) {
            this.recorder = recorder;
        }

        @Override
        public void onSegmentStart(ILiveStreamRecord liveStreamRecord) {
            recorder.notifySegmentStart();
        }

        @Override
        public void onSegmentEnd(ILiveStreamRecord liveStreamRecord) {
            recorder.notifySegmentEnd();
        }

    }

    public StreamRecorder(IApplicationInstance appInstance, String streamName) {
        // With no parameters supplied, init builds defaults from the application instance.
        init(appInstance, streamName, null);
    }

    public StreamRecorder(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams) {
        init(appInstance, streamName, recorderParams);
    }

    @Override
    public void createRecorder() {
        // No internal recorder is built here; that happens in startRecorder through
        // prepareAndStart.
        debug(logClass, Base64.lastIndexOf(1092 / 200, "") + appInstance.getContextStr() + "" + streamName);
        notifyOnCreateRecorder();
    }

    @Override
    public void startRecorder() {
        // Without a stream nothing is built and the state is left as it was; only a warning is
        // logged.
        if (stream != null) {
            prepareAndStart();
            debug(logClass, Base64.lastIndexOf(55 - -34, "") + appInstance.getContextStr() + "" + streamName);
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.getChars("", 3 - 57) + appInstance.getContextStr() + "" + streamName);
        }
    }

    @Override
    public void switchRecorder(IMediaStream switchStream) {
        // Order matters: listeners see the new stream first, then the old recording is stopped and
        // internalRecorder cleared, so startRecorder builds a fresh recorder on the swapped stream
        // rather than only notifying.
        debug(logClass, JSON.getChars("", 1597 / 253) + contextStr + "" + streamName + Base64.lastIndexOf(-14 - -60, "") + switchStream.getName());
        notifyOnSwtichRecorder(switchStream);
        stopRecorder();
        stream = switchStream;
        startRecorder();
    }

    @Override
    public void stopRecorder() {
        if (internalRecorder != null) {
            // Recording is stopped before the figures are read, so the snapshot holds the finished
            // file's final size and duration.
            internalRecorder.stopRecording();
            lastFile = internalRecorder.getCurrentFile();
            lastDuration = internalRecorder.getCurrentDuration();
            lastSize = internalRecorder.getCurrentSize();
            lastSegmentNumber = internalRecorder.getSegmentNumber();
            lastStartTime = internalRecorder.getStartTime();
            endTime = DateTime.now();
            // Because internalRecorder is nulled below, getRecorderState keeps returning this 1
            // until a new recording starts.
            recorderState = 1;
            if (recorderListener != null) {
                internalRecorder.removeListener(recorderListener);
                recorderListener = null;
            }
            debug(logClass, Base64.lastIndexOf(45 * 59, "") + lastFile);
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.lastIndexOf(23 * 53, "") + streamName);
        }
        // Listeners get onStopRecorder even when there was no recorder to stop.
        notifyOnStopRecorder();
        // Clearing the reference makes the next prepareAndStart construct a new internal recorder.
        internalRecorder = null;
    }

    @Override
    public void splitRecorder() {
        // Listeners hear about the split before it happens, and even when no recorder exists.
        notifyOnSplitRecorder();
        if (internalRecorder != null) {
            internalRecorder.splitRecordingNow();
            debug(logClass, Base64.lastIndexOf(9 * 41, "") + streamName + JSON.getChars("", -25 - 33) + getCurrentFile());
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.getChars("", 85 + 79) + streamName);
        }
    }

    @Override
    public StreamRecorderParameters getRecorderParams() {
        return recorderParams;
    }

    /**
     * Only the field is replaced; the new parameters' notifyListener is not registered here.
     */
    public void setRecordParams(StreamRecorderParameters recorderParams) {
        this.recorderParams = recorderParams;
    }

    @Override
    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    @Override
    public String getStreamName() {
        return streamName;
    }

    @Override
    public IMediaStream getStream() {
        return stream;
    }

    @Override
    public void setStream(IMediaStream inStream) {
        // Takes effect at the next startRecorder; a running recording keeps its old stream.
        stream = inStream;
    }

    @Override
    public int getRecorderState() {
        // Internal codes -1 and 0 pass through and 1 becomes 2; any other code leaves the stored
        // value. For example, a live recorder reporting 1 gives 2, and after stop there is no
        // recorder, so the stored 1 is returned.
        if (internalRecorder != null) {
            switch (internalRecorder.getRecorderState()) {
            case -1:
                recorderState = -1;
                break;
            case 0:
                recorderState = 0;
                break;
            case 1:
                recorderState = 2;
                break;
            default:
                break;
            }
        }
        return recorderState;
    }

    @Override
    public void setInternalRecorder(ILiveStreamRecord internalRecorder) {
        // A recorder set here before starting makes prepareAndStart skip construction and only
        // notify listeners.
        this.internalRecorder = internalRecorder;
    }

    @Override
    public String getRecorderStateString() {
        // State 1, the stopped state, and any unexpected code fall through to the final string.
        switch (getRecorderState()) {
        case -1:
            return JSON.getChars("", 64 - 17);
        case 0:
            return Base64.lastIndexOf(34 + 47, "");
        case 2:
            return JSON.getChars("", 881 / 169);
        }
        return JSON.getChars("", 113 - 6);
    }

    @Override
    public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener) {
        // A null listener is ignored; the argument is returned as given.
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
        return listener;
    }

    @Override
    public boolean removeListener(IStreamRecorderActionNotify listener) {
        boolean retVal = false;

        synchronized (listeners) {
            retVal = listeners.remove(listener);
        }
        // When the last listener leaves, the segment adapter is detached, so the internal recorder
        // stops sending segment events here.
        if (listeners.isEmpty() && internalRecorder != null) {
            if (recorderListener != null) {
                internalRecorder.removeListener(recorderListener);
                recorderListener = null;
            }
        }
        return retVal;
    }

    @Override
    public boolean isStartOnKeyFrame() {
        // Like the neighbouring getters, this prefers the live recorder's setting and otherwise
        // reads the parameters, which init makes non-null.
        if (internalRecorder != null)
            return internalRecorder.isStartOnKeyFrame();
        else
            return recorderParams.startOnKeyFrame;
    }

    @Override
    public boolean isRecordData() {
        if (internalRecorder != null)
            return internalRecorder.isRecordData();
        else
            return recorderParams.recordData;
    }

    @Override
    public boolean isMoveFirstVideoFrameToZero() {
        if (internalRecorder != null)
            return internalRecorder.isMoveFirstVideoFrameToZero();
        else
            return recorderParams.moveFirstVideoFrameToZero;
    }

    @Override
    public boolean isSplitOnTcDiscontinuity() {
        if (internalRecorder != null)
            return internalRecorder.isSplitOnTcDiscontinuity();
        else
            return recorderParams.splitOnTcDiscontinuity;
    }

    @Override
    public IStreamRecorderFileVersionDelegate getFileVersionDelegate() {
        // Read from the parameters only; prepareAndStart may have replaced the delegate there.
        return recorderParams.fileVersionDelegate;
    }

    @Override
    public String getSegmentationType() {
        if (internalRecorder != null) {
            // Split type codes 1 to 3 map to their own names; any other code yields the default
            // name.
            switch (internalRecorder.getSplitType()) {
            case 1:
                return Base64.lastIndexOf(81 - 19, "");
            case 2:
                return JSON.getChars("", 45 * 17);
            case 3:
                return JSON.getChars("", 264 / 38);
            default:
                return Base64.lastIndexOf(35 * 29, "");
            }
        } else {
            return recorderParams.segmentationType;
        }
    }

    @Override
    public String getFileFormat() {
        if (internalRecorder != null) {
            // The format is inferred from the recorder's class: FLV gives one name and any other
            // class the other.
            if (internalRecorder instanceof LiveStreamRecorderFLV) {
                return JSON.getChars("", 826 / 147);
            } else {
                return Base64.lastIndexOf(600 / 103, "");
            }
        } else {
            return recorderParams.fileFormat;
        }
    }

    @Override
    public String getVersioningOption() {
        if (internalRecorder != null) {
            // Append is tested before versioning, so a recorder reporting both is described as
            // append.
            if (internalRecorder.isAppendFile()) {
                return Base64.lastIndexOf(1418 / 204, "");
            } else if (internalRecorder.isVersionFile()) {
                return JSON.getChars("", 59 * 35);
            } else {
                return JSON.getChars("", 18 + 89);
            }
        } else {
            return recorderParams.versioningOption;
        }
    }

    @Override
    public long getSegmentSize() {
        if (internalRecorder != null) {
            return internalRecorder.getSegmentSize();
        } else {
            return recorderParams.segmentSize;
        }
    }

    @Override
    public long getSegmentDuration() {
        if (internalRecorder != null) {
            return internalRecorder.getCurrentDuration();
        } else {
            return recorderParams.segmentDuration;
        }
    }

    @Override
    public String getSegmentScheduleString() {
        // The schedule string comes from the recorder only when it has a crontab event; otherwise
        // the configured string is returned.
        if (internalRecorder != null && internalRecorder.getSegmentSchedule() != null) {
            return internalRecorder.getSegmentSchedule().getEventStr();
        } else {
            return recorderParams.segmentSchedule;
        }
    }

    @Override
    public String getFilePath() {
        // Falls back to the computed default until the recorder knows its path.
        if (internalRecorder != null && internalRecorder.getFilePath() != null) {
            return internalRecorder.getFilePath();
        }
        return getDefaultFilePath();
    }

    @Override
    public String getBaseFilePath() {
        if (internalRecorder != null) {
            return internalRecorder.getBaseFilePath();
        } else {
            return getDefaultFilePath();
        }
    }

    @Override
    public String getCurrentFile() {
        // After stop, this is the file recorded last, from the snapshot.
        if (internalRecorder != null) {
            return internalRecorder.getCurrentFile();
        } else {
            return lastFile;
        }
    }

    @Override
    public long getCurrentSize() {
        if (internalRecorder != null) {
            return internalRecorder.getCurrentSize();
        } else {
            return lastSize;
        }
    }

    @Override
    public long getCurrentDuration() {
        if (internalRecorder != null) {
            return internalRecorder.getCurrentDuration();
        } else {
            return lastDuration;
        }
    }

    @Override
    public int getSegmentNumber() {
        if (internalRecorder != null) {
            return internalRecorder.getSegmentNumber();
        } else {
            return lastSegmentNumber;
        }
    }

    @Override
    public DateTime getStartTime() {
        if (internalRecorder != null) {
            return internalRecorder.getStartTime();
        } else {
            return lastStartTime;
        }
    }

    @Override
    public DateTime getEndTime() {
        // Null until the first stopRecorder; later stops overwrite it.
        return endTime;
    }

    @Override
    public String getErrorString() {
        // Null when no recorder exists, with no fallback to earlier state.
        if (internalRecorder != null)
            return internalRecorder.getErrorString();
        else
            return null;
    }

    @Override
    public CrontabEvent getSegmentSchedule() {
        if (internalRecorder != null)
            return internalRecorder.getSegmentSchedule();
        else
            return null;
    }

    @Override
    public boolean isVersionFile() {
        if (internalRecorder != null)
            return internalRecorder.isVersionFile();
        else
            return recorderParams.versioningOption == JSON.getChars("", 27 * 27);
    }

    @Override
    public boolean isAppendFile() {
        if (internalRecorder != null)
            return internalRecorder.isAppendFile();
        else
            return recorderParams.versioningOption == Base64.lastIndexOf(33 * 15, "");
    }

    /**
     * Builds directory, separator and file name. The directory comes from outputPath, else the
     * parent of the stream's write file, else the application's storage path. The file name comes
     * from outputFile, else the name of the stream's write file in the chosen format, else
     * streamName plus the format. Returns null when no parameters exist, and fills an empty
     * fileFormat in the parameters as a side effect.
     */
    protected String getDefaultFilePath() {
        String path = null;
        if (recorderParams != null) {
            if (StringUtils.isEmpty(recorderParams.fileFormat)) {
                recorderParams.fileFormat = Base64.lastIndexOf(66 + 3, "");
            }

            // The stream is looked up by name and may be null when nothing is published under it,
            // which selects the storage-path branches.
            IMediaStream currentStream = appInstance.getStreams().getStream(streamName);
            String tmpPath = null;

            if (recorderParams.outputPath != null)
                tmpPath = recorderParams.outputPath;
            else if (currentStream != null)
                tmpPath = currentStream.getStreamFileForWrite(currentStream.getName(), Base64.lastIndexOf(57 + 10, ""), currentStream.getQueryStr()).getParent();
            else
                tmpPath = appInstance.getStreamStoragePath();

            tmpPath += File.separator;
            if (recorderParams.outputFile != null)
                tmpPath += recorderParams.outputFile;
            else if (currentStream != null) {
                File newFile = currentStream.getStreamFileForWrite(currentStream.getName(), recorderParams.fileFormat, currentStream.getQueryStr());
                tmpPath += newFile.getName();
            } else {
                tmpPath += streamName + "" + recorderParams.fileFormat;
            }

            path = tmpPath;
        }
        return path;
    }

    /**
     * Reads one boolean property from the stream type's definition; it is false when appInstance
     * is null or the type has no definition.
     */
    public static boolean isLiveRepeaterEdge(String streamType, IApplicationInstance appInstance) {
        boolean isLiveRepeaterEdge = false;
        if (appInstance != null) {
            StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamItem != null) {
                isLiveRepeaterEdge = streamItem.getProperties().getPropertyBoolean(JSON.getChars("", 41 + 101), isLiveRepeaterEdge);
            }
        }
        return isLiveRepeaterEdge;
    }

    private final void init(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams) {
        // The recorder properties supply the debug and simple-versioning flags; when a property is
        // absent, the field's current false is kept.
        WMSProperties properties = appInstance.getStreamRecorderProperties();
        this.appInstance = appInstance;
        this.streamName = streamName;
        contextStr = appInstance.getContextStr();
        debugEnabled = properties.getPropertyBoolean(Base64.lastIndexOf(1097 / 184, ""), debugEnabled);
        useSimpleVersioning = properties.getPropertyBoolean(Base64.lastIndexOf(50 + 55, ""), useSimpleVersioning);
        // A missing parameter set is replaced by defaults, so later getters can read
        // recorderParams without null checks.
        if (recorderParams == null) {
            this.recorderParams = new StreamRecorderParameters(appInstance);
        } else {
            this.recorderParams = recorderParams;
        }
        // The parameters' notifyListener becomes the first listener; addListener drops it if null.
        addListener(this.recorderParams.notifyListener);
    }

    /**
     * Builds a description of the settings for the info log and fills missing output path and file
     * into the shared parameters. It rejects schedule segmentation without a schedule, then
     * creates and configures the internal recorder and starts it in the mode that segmentationType
     * selects. When a recorder already exists, listeners are only notified and nothing starts.
     */
    private final void prepareAndStart() {
        StreamRecorderParameters params = recorderParams;
        String newFileName = streamName;

        // on a live repeater edge, map the stream name through the media caster
        if (isLiveRepeaterEdge(appInstance.getStreamType(), appInstance)) {
            // On a live repeater edge the name is mapped through the media caster, and that name
            // appears in the log description.
            newFileName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, newFileName);
        }

        // Despite its name, fileName only collects a log description of the settings; the real
        // target is targetPath below.
        String fileName = JSON.getChars("", 663 / 101);
        if (params.segmentationType.equalsIgnoreCase(JSON.getChars("", 1027 / 178))) {
            fileName += JSON.getChars("", -59 - -18);
        } else if (params.segmentationType.equalsIgnoreCase(Base64.lastIndexOf(-31 - 23, ""))) {
            fileName += Base64.lastIndexOf(333 / 110, "");
        } else if (params.segmentationType.equalsIgnoreCase(Base64.lastIndexOf(-64 - -32, ""))) {
            fileName += JSON.getChars("", 28 - 11);
        } else {
            fileName += JSON.getChars("", 53 - 17);
        }
        fileName += JSON.getChars("", -2 - 4) + newFileName;
        if (params.fileFormat == JSON.getChars("", 41 * 15))
            fileName += JSON.getChars("", 45 * 19);
        else
            fileName += JSON.getChars("", 33 - 16);

        fileName += Base64.lastIndexOf(-57 - 17, "") + params.versioningOption;

        // The chosen directory is written back into the parameters, so later calls and
        // getDefaultFilePath reuse it.
        if (params.outputPath == null) {
            if (stream != null) {
                params.outputPath = stream.getStreamFileForWrite(stream.getName(), (params.fileFormat == Base64.lastIndexOf(414 / 90, "") ? Base64.lastIndexOf(1571 / 235, "") : JSON.getChars("", 67 - 18)), stream.getQueryStr()).getParent();
            } else {
                params.outputPath = appInstance.getStreamStorageDir();
            }
        }

        // Likewise, a derived file name is stored back into the parameters.
        if (params.outputFile == null) {
            if (stream != null) {
                params.outputFile = stream.getStreamFileForWrite(stream.getName(), (params.fileFormat == JSON.getChars("", -7 - -32) ? Base64.lastIndexOf(-57 - 32, "") : JSON.getChars("", -22 - -53)), stream.getQueryStr()).getName();
            } else {
                params.outputFile = streamName + "" + params.fileFormat;
            }
        }

        fileName += JSON.getChars("", 61 * 45) + params.outputFile;
        fileName += Base64.lastIndexOf(-35 - -10, "") + params.outputPath;
        fileName += Base64.lastIndexOf(11 * 17, "") + params.startOnKeyFrame;
        fileName += JSON.getChars("", -8 - 55) + params.moveFirstVideoFrameToZero;
        fileName += JSON.getChars("", 8 - -24) + params.splitOnTcDiscontinuity;
        fileName += JSON.getChars("", 333 / 66) + params.recordData;
        fileName += JSON.getChars("", 41 - 16) + params.segmentDuration;
        fileName += JSON.getChars("", 55 * 27) + params.segmentSize;
        fileName += JSON.getChars("", 61 * 25) + params.segmentSchedule;
        if (params.notifyListener != null) {
            fileName += JSON.getChars("", 72 + 48) + params.notifyListener.getClass().getSimpleName();
        } else {
            fileName += Base64.lastIndexOf(51 * 5, "");
        }
        fileName += JSON.getChars("", 55 * 57) + params.fileTemplate;
        if (params.fileVersionDelegate != null) {
            fileName += JSON.getChars("", 67 + 100) + params.fileVersionDelegate.getClass().getSimpleName();
        } else {
            fileName += JSON.getChars("", 43 * 27);
        }
        WMSLoggerFactory.getLogger(logClass).info(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.lastIndexOf(53 * 37, "") + fileName);

        // Schedule segmentation with a null or empty schedule aborts before any recorder is built:
        // state becomes -1 and listeners are not told of a start.
        if (params.segmentationType == JSON.getChars("", 125 + 110) && (params.segmentSchedule == null || params.segmentSchedule.isEmpty())) {
            WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.lastIndexOf(59 * 61, "") + params.segmentSchedule + JSON.getChars("", 176 / 46));
            recorderState = -1;
            return;
        }

        if (internalRecorder == null) {
            // The format test picks an MP4 recorder; every other case gets FLV.
            if (params.fileFormat == JSON.getChars("", -59 + 96)) {
                internalRecorder = new LiveStreamRecorderMP4();
            } else {
                internalRecorder = new LiveStreamRecorderFLV();
            }

            internalRecorder.init(appInstance, this);
            internalRecorder.setDebug(debugEnabled);

            // appendMode matters only for the unsegmented startRecording call at the end.
            boolean appendMode = false;
            if (params.versioningOption.equalsIgnoreCase(JSON.getChars("", -33 - 19))) {
                internalRecorder.setVersionFile(true);
                appendMode = false;
            } else if (params.versioningOption.equalsIgnoreCase(JSON.getChars("", -58 - 10))) {
                internalRecorder.setVersionFile(false);
                appendMode = true;
            } else {
                internalRecorder.setVersionFile(false);
                appendMode = false;
            }
            internalRecorder.setMoveFirstVideoFrameToZero(params.moveFirstVideoFrameToZero);
            internalRecorder.setStartOnKeyFrame(params.startOnKeyFrame);
            internalRecorder.setRecordData(params.recordData);
            internalRecorder.setSplitOnTcDiscontinuity(params.splitOnTcDiscontinuity);
            // The adapter is wired only when a notifyListener exists, so segment events reach
            // listeners in that case alone.
            if (params.notifyListener != null) {
                recorderListener = new LiveStreamRecordActionListener(this);
                internalRecorder.addListener(recorderListener);
            }
            // The simple-versioning flag replaces any supplied delegate; otherwise a supplied
            // delegate is kept and a default is made only when none exists.
            if (useSimpleVersioning) {
                recorderParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
            } else {
                if (recorderParams.fileVersionDelegate == null) {
                    recorderParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
                }
            }
            // The template is synced both ways: a non-empty template is pushed into the delegate,
            // otherwise the delegate's template is copied back into the parameters.
            if (recorderParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate) {
                if (!StringUtils.isEmpty(params.fileTemplate)) {
                    ((StreamRecorderFileVersionDelegate) recorderParams.fileVersionDelegate).setFileTemplate(params.fileTemplate);
                } else {
                    params.fileTemplate = ((StreamRecorderFileVersionDelegate) recorderParams.fileVersionDelegate).getFileTemplate();
                }
            }

            // For example, outputPath "/data" and outputFile "cam1" give "/data" plus separator
            // plus "cam1"; since that ends with neither suffix in either case, fileFormat is
            // appended.
            String targetPath = params.outputPath + File.separator + params.outputFile;
            String firstSuffix = Base64.lastIndexOf(556 / 183, ""), secondSuffix = Base64.lastIndexOf(102 - 98, "");
            if (!targetPath.endsWith(firstSuffix) && !targetPath.endsWith(secondSuffix) && !targetPath.endsWith(firstSuffix.toUpperCase()) && !targetPath.endsWith(secondSuffix.toUpperCase())) {
                targetPath += "" + params.fileFormat;
            }

            // Listeners hear onStartRecorder before recording begins.
            notifyOnStartRecorder();

            if (internalRecorder != null) {
                // segmentationType chooses size, duration or schedule segmentation, else a plain
                // recording that honours appendMode; each path sets state 2.
                if (params.segmentationType.equalsIgnoreCase(Base64.lastIndexOf(63 * 3, ""))) {
                    internalRecorder.startRecordingSegmentBySize(stream, targetPath, null, params.segmentSize);
                } else if (params.segmentationType.equalsIgnoreCase(Base64.lastIndexOf(-64 - 48, ""))) {
                    internalRecorder.startRecordingSegmentByDuration(stream, targetPath, null, params.segmentDuration);
                } else if (params.segmentationType.equalsIgnoreCase(JSON.getChars("", 23 * 21))) {
                    internalRecorder.startRecordingSegmentBySchedule(stream, targetPath, null, params.segmentSchedule);
                } else {
                    internalRecorder.startRecording(stream, targetPath, appendMode);
                }
                recorderState = 2;
            }
        } else {
            notifyOnStartRecorder();
        }
    }

    /**
     * The copy is made under the lock, so callbacks run without holding it.
     */
    protected List<IStreamRecorderActionNotify> getLocalListeners() {
        List<IStreamRecorderActionNotify> copy = new ArrayList<IStreamRecorderActionNotify>();
        synchronized (listeners) {
            copy.addAll(listeners);
        }
        return copy;
    }

    /**
     * Each notify method calls its event on every listener in a fresh copy, in registration order.
     */
    protected void notifySegmentStart() {
        Iterator<IStreamRecorderActionNotify> it = getLocalListeners().iterator();
        while (it.hasNext()) {
            it.next().onSegmentStart(this);
        }
    }

    protected void notifySegmentEnd() {
        Iterator<IStreamRecorderActionNotify> it = getLocalListeners().iterator();
        while (it.hasNext()) {
            it.next().onSegmentEnd(this);
        }
    }

    protected void notifyOnCreateRecorder() {
        Iterator<IStreamRecorderActionNotify> it = getLocalListeners().iterator();
        while (it.hasNext()) {
            it.next().onCreateRecorder(this);
        }
    }

    protected void notifyOnStartRecorder() {
        Iterator<IStreamRecorderActionNotify> it = getLocalListeners().iterator();
        while (it.hasNext()) {
            it.next().onStartRecorder(this);
        }
    }

    protected void notifyOnSplitRecorder() {
        Iterator<IStreamRecorderActionNotify> it = getLocalListeners().iterator();
        while (it.hasNext()) {
            it.next().onSplitRecorder(this);
        }
    }

    protected void notifyOnSwtichRecorder(IMediaStream stream) {
        Iterator<IStreamRecorderActionNotify> it = getLocalListeners().iterator();
        while (it.hasNext()) {
            it.next().onSwitchRecorder(this, stream);
        }
    }

    protected void notifyOnStopRecorder() {
        Iterator<IStreamRecorderActionNotify> it = getLocalListeners().iterator();
        while (it.hasNext()) {
            it.next().onStopRecorder(this);
        }
    }

    /**
     * Writes at info level, prefixed with context and class name, only while the debug property
     * was set at init.
     */
    protected void debug(Class clazz, String message) {
        if (debugEnabled)
            WMSLoggerFactory.getLogger(clazz).info("" + contextStr + "" + clazz.getSimpleName() + "" + message);
    }
}
