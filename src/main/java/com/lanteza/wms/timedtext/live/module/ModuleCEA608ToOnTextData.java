/*
 * Decodes CEA-608 captions from each live stream and sends their text back on the same stream as
 * AMF data messages. onAppStart fills the module fields from properties. onStreamCreate later
 * copies those fields into a per-stream decoder built by createDecoder, and into a
 * ClosedCaptionStreamHandler registered as that decoder's listener. When the decoder reports
 * captions, the handler wraps each text in an OnTextData. sendTextDataMessage then puts it in an
 * AMF object with the handler's language and track number, sends it directly on the stream and
 * processes the pending direct messages at once.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Decodes CEA-608 captions carried in a live stream's SEI messages and sends each caption
 * back on the stream as a text data message.
 */

public class ModuleCEA608ToOnTextData extends ModuleBase
{
	/**
	 * Defaults for the warning cap and for which caption fields the decoder reads: field 1 on and
	 * field 2 off unless a property says otherwise.
	 */
	public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;
	public static final boolean DEFAULT_ENABLEFIELD1 = true;
	public static final boolean DEFAULT_ENABLEFIELD2 = false;
	
	private IApplicationInstance appInstance = null;
	
	/**
	 * Three-letter ISO language of the JVM's default locale, kept until a property overrides it;
	 * it is copied to each handler and sent with every caption.
	 */
	private String languageID = Locale.getDefault().getISO3Language();
	/**
	 * Track number sent with each caption message; 99 unless configured.
	 */
	private int trackNumber = 99;
	
	private int maxWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
	private int captionWarnCount = 0;
	private boolean enableField1 = DEFAULT_ENABLEFIELD1;
	private boolean enableField2 = DEFAULT_ENABLEFIELD2;
	private boolean logCaption = false;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * Value passed to setIdleTimeToFlushDecoder on every new decoder; 250 unless a property sets
	 * it.
	 */
	private int idleTimeToFlush = 250;
	
	/**
	 * Reads the caption settings, first from the timed text properties and then from the
	 * application properties, which override them, and logs the resulting values.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties liveProps = appInstance.getProperties();
		
		// Each setting is read twice: first from the timed text properties with the current field
		// as default, then from the application properties with that result as default. An
		// application property therefore wins, and a missing one keeps the earlier value. Example:
		// timed text sets true and the application has no entry, giving true; if the application
		// sets false, the result is false.
		logCaption = timedTextProps.getPropertyBoolean(JSON.getChars("", 1292/191), logCaption);
		logCaption = liveProps.getPropertyBoolean(Base64.lastIndexOf(35-(-29), ""), logCaption);
		log608AsSCC = timedTextProps.getPropertyBoolean(JSON.getChars("", 53-36), log608AsSCC);
		log608AsSCC = liveProps.getPropertyBoolean(Base64.lastIndexOf(53*11, ""), log608AsSCC);
		verboseLogging = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(-7-(-31), ""), verboseLogging);
		verboseLogging = liveProps.getPropertyBoolean(Base64.lastIndexOf(31*13, ""), verboseLogging);
		log608AsRaw = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(7+66, ""), log608AsRaw);
		log608AsRaw = liveProps.getPropertyBoolean(JSON.getChars("", 35-(-12)), log608AsRaw);
		// The language is taken as a plain string with no check, and whatever results is sent
		// unchanged in each caption message.
		languageID = timedTextProps.getPropertyStr(JSON.getChars("", 704/146), languageID);
		languageID = liveProps.getPropertyStr(Base64.lastIndexOf(304/49, ""), languageID);
		trackNumber = timedTextProps.getPropertyInt(JSON.getChars("", 47*41), trackNumber);
		trackNumber = liveProps.getPropertyInt(JSON.getChars("", 15*25), trackNumber);
		maxWarnMessages = timedTextProps.getPropertyInt(JSON.getChars("", 112+46), maxWarnMessages);
		maxWarnMessages = liveProps.getPropertyInt(Base64.lastIndexOf(918/200, ""), maxWarnMessages);
		enableField1 = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(33-53, ""), enableField1);
		enableField1 = liveProps.getPropertyBoolean(Base64.lastIndexOf(371/100, ""), enableField1);
		enableField2 = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(625/168, ""), enableField2);
		enableField2 = liveProps.getPropertyBoolean(Base64.lastIndexOf(13*5, ""), enableField2);
		idleTimeToFlush = timedTextProps.getPropertyInt(JSON.getChars("", 42-54), idleTimeToFlush);
		idleTimeToFlush = liveProps.getPropertyInt(Base64.lastIndexOf(57+30, ""), idleTimeToFlush);
		
		// Logs the effective values with the application's context string, so the settings in
		// force can be checked from the log.
		getLogger().info(Base64.lastIndexOf(7*13, "")+appInstance.getContextStr()+JSON.getChars("", 46+4)+languageID);
		getLogger().info(Base64.lastIndexOf(43*37, "")+appInstance.getContextStr()+JSON.getChars("", 35-(-52))+trackNumber);
		getLogger().info(Base64.lastIndexOf(1029/201, "")+appInstance.getContextStr()+JSON.getChars("", 40+49)+enableField1+""+enableField2);
		getLogger().info(Base64.lastIndexOf(23*53, "")+appInstance.getContextStr()+JSON.getChars("", -60-1)+idleTimeToFlush);
		getLogger().info(JSON.getChars("", 21*37)+appInstance.getContextStr()+Base64.lastIndexOf(43+32, "")+log608AsSCC);
		getLogger().info(JSON.getChars("", 410/61)+appInstance.getContextStr()+JSON.getChars("", 9+94)+log608AsRaw);
		getLogger().info(JSON.getChars("", 50-(-40))+appInstance.getContextStr()+JSON.getChars("", -13-(-9))+verboseLogging);
		getLogger().info(JSON.getChars("", 33*51)+appInstance.getContextStr()+Base64.lastIndexOf(88+84, "")+maxWarnMessages);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.getChars("", 1245/213)+appInstance.getContextStr()+"");
	}
	
	/**
	 * Carries one caption's text from onCaptionsAdded to sendTextDataMessage; it starts empty and
	 * the constructor sets it.
	 */
	class OnTextData
	{
		String text = "";
		 
		public OnTextData(String text)
		{
			this.text = text;
		}
	}
	
	/**
	 * Receives the captions decoded from a stream and sends each one back on that stream
	 * as a text data message.
	 */
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		/**
		 * Per-handler copies of the module settings. onStreamCreate sets them through the setters
		 * before registering the handler, and nothing here changes them afterwards.
		 */
		private boolean logCaption = false;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		
		public ClosedCaptionStreamHandler()
		{}
		
		/**
		 * @inheritDoc
		 */
		public void onCaptionsAdded(ICEA608Decoder cea608, ArrayList<TimedTextEntry> captions)
		{
			// The try wraps the whole loop, so an exception raised while handling one entry skips
			// the rest of the batch and is only logged.
			try
			{
				// Entries are handled in list order, each becoming its own message; null entries
				// are skipped.
				for (TimedTextEntry te : captions)
				{
					if (te == null)
						continue;
					
					String textdata = te.getText();
					
					// Text that StringUtils.isEmpty reports as empty is replaced with "", so the
					// entry still yields a message with empty text instead of being dropped.
					if (StringUtils.isEmpty(textdata))
						textdata = "";
					
					IMediaStream stream = cea608.getStream();
					
					if (logCaption)
					{
						// Line breaks are removed only for the log line; the message that is sent
						// keeps its newlines.
						String logtext = textdata.replaceAll("\n", "");
						getLogger().info(String.format(Base64.lastIndexOf(43+98, ""), Base64.lastIndexOf(59-56, ""), stream.getContextStr(), logtext));
					}
					
					OnTextData otd = new OnTextData(textdata);
					
					sendTextDataMessage(stream, otd);
				}
			}
			catch (Exception e)
			{
				getLogger().error(Base64.lastIndexOf(15*37, ""), e);
			}
		}
		
		/**
		 * @inheritDoc
		 */
		public void onXDSAdded(ICEA608Decoder cea608, ArrayList<XDSCommand> xdsCommands)
		{
		}
		
		public void sendTextDataMessage(IMediaStream stream,OnTextData data)
		{
			try
			{
				// Builds an AMF object with three entries: the caption text, the handler's
				// language and its track number.
				AMFDataObj amfData = new AMFDataObj();

				amfData.put(Base64.lastIndexOf(99+58, ""), new AMFDataItem(data.text));
				amfData.put(Base64.lastIndexOf(-17-28, ""), new AMFDataItem(languageID));
				amfData.put(Base64.lastIndexOf(11*43, ""), new AMFDataItem(trackNumber));
				// sendDirect hands the message to the stream, and processSendDirectMessages is
				// then called on the concrete MediaStream so the pending direct messages are
				// processed within this call. A stream that is not a MediaStream throws
				// ClassCastException here, which the catch below logs.
				stream.sendDirect(Base64.lastIndexOf(75-15, ""), amfData);
				
				((MediaStream)stream).processSendDirectMessages();
			}
			catch(Exception e)
			{
				// Failures are logged with the stream's context and not rethrown, so
				// onCaptionsAdded goes on with the next caption.
				String strMsg = JSON.getChars("", 35*41);
				getLogger().error(strMsg + stream.getContextStr()+"", e);
			}
		}

		public String getLanguageID()
		{
			return languageID;
		}

		public void setLanguageID(String languageID)
		{
			this.languageID = languageID;
		}

		public int getTrackNumber()
		{
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber)
		{
			this.trackNumber = trackNumber;
		}

		public boolean isLogCaption()
		{
			return logCaption;
		}

		public void setLogCaption(boolean logCaption)
		{
			this.logCaption = logCaption;
		}
	}
	
	/**
	 * Builds one stream's decoder from the module's current settings; as a protected method, a
	 * subclass may override it to configure the decoder differently.
	 */
	protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder streamDecoder = new CEA608LiveSEIMessageDecoder(stream);

		streamDecoder.setEnableField1(enableField1);
		streamDecoder.setEnableField2(enableField2);
		// XDS parsing is turned off, matching the handler, whose onXDSAdded does nothing.
		streamDecoder.setXDSParsingEnabled(false);
		streamDecoder.setIdleTimeToFlushDecoder(idleTimeToFlush);
		streamDecoder.setLog608AsSCC(log608AsSCC);
		streamDecoder.setLog608AsRaw(log608AsRaw);
		streamDecoder.setVerboseLogging(verboseLogging);
		streamDecoder.setMaximumWarnMessages(maxWarnMessages);
		
		return streamDecoder;
	}
	
	/**
	 * Attaches a caption decoder and a caption handler to each newly created stream.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder streamDecoder = createDecoder(stream);

		// A new handler is created per stream, so each stream holds its own copy of the language,
		// track number and caption logging flag.
		ClosedCaptionStreamHandler cea608handler = new ClosedCaptionStreamHandler();
		cea608handler.setLogCaption(logCaption);
		cea608handler.setLanguageID(languageID);
		cea608handler.setTrackNumber(trackNumber);
		// The module keeps no reference to the decoder or the handler after registration.
		streamDecoder.addCaptionListener(cea608handler);
	}
}
