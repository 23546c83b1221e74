/*
 * Holds what the live CEA-608 decoders share. Each decoder has one parser for its stream, and that
 * parser reports its warnings and errors back to this object, which logs them under a shared
 * limit. A listener list is told of new caption entries and XDS commands. Some settings are passed
 * straight to the parser (fields, XDS parsing, verbose parsing); the others are kept in fields
 * (flush idle time, raw and SCC logging, warning limit).
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common part of the live CEA-608 decoders: the parser of one stream, the listeners told of new captions
 * and XDS data, and the settings (fields, flush time, logging, warning limit).
 */
public abstract class CEA608DecoderBase implements ICEA608Decoder, ICEA608TimedTextParserErrorHandler
{
	private static final Class<CEA608DecoderBase> loggerClass = CEA608DecoderBase.class;

	protected IMediaStream stream = null;
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	/**
	 * Copy on write lets listeners be added or removed while a notify loop runs; that loop sees
	 * the list as it was when it began.
	 */
	protected List<ICEA608CaptionListener> listeners = new CopyOnWriteArrayList<ICEA608CaptionListener>();

	protected long lastCaptionDTS = 0;
	protected long idleTimeToFlushDecoder = 5000;
	protected boolean log608AsRaw = false;
	protected boolean log608AsSCC = false;
	protected boolean verboseLogging = false;
	protected int maximumWarnMessages = 0;
	/**
	 * One count for warnings and errors together; nothing here resets it.
	 */
	protected int numLogMessages = 0;

	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
		// The parser sends its warnings and errors back through handleParserWarning and
		// handleParserError.
		parser.setParserErrorHandler(this);
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeCaptionListener(ICEA608CaptionListener listener)
	{
		listeners.remove(listener);
	}

	protected void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions)
	{
		for (ICEA608CaptionListener listener : listeners)
			listener.onCaptionsAdded(this, captions);
	}

	protected void notifyXDSAdded(ArrayList<XDSCommand> cmds)
	{
		for (ICEA608CaptionListener listener : listeners)
			listener.onXDSAdded(this, cmds);
	}

	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String msg)
	{
		// A limit of 0 or less means no limit. With a limit of 3, the first three warnings or
		// errors are logged and all later ones are dropped. The log line is the stream's context
		// string followed directly by the message.
		if (maximumWarnMessages > 0 && numLogMessages >= maximumWarnMessages)
			return;
		numLogMessages++;
		WMSLoggerFactory.getLogger(loggerClass).warn(stream.getContextStr() + msg);
	}

	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String msg)
	{
		// Shares the warning limit and counter, so errors are dropped too once warnings have used
		// the count up.
		if (maximumWarnMessages > 0 && numLogMessages >= maximumWarnMessages)
			return;
		numLogMessages++;
		WMSLoggerFactory.getLogger(loggerClass).error(stream.getContextStr() + msg);
	}

	public void setEnableField1(boolean enable)
	{
		// Field 1 is index 0 in the parser, and field 2 is index 1.
		parser.setFieldEnabled((short)0, enable);
	}

	public void setEnableField2(boolean enable)
	{
		parser.setFieldEnabled((short)1, enable);
	}

	public void setXDSParsingEnabled(boolean enable)
	{
		parser.setXDSParsingEnabled(enable);
	}

	public void setIdleTimeToFlushDecoder(long idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	public void setVerboseLogging(boolean verboseLogging)
	{
		this.verboseLogging = verboseLogging;
		// Also switches the parser's own verbose parsing on or off.
		parser.setDebugVerboseParsing(verboseLogging);
	}

	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}

	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}
}
