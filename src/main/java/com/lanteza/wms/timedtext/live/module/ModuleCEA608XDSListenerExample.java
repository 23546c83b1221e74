/*
 * Logs the CEA-608 XDS data found in live streams. onAppStart reads three decoder logging flags
 * from the application properties. onStreamCreate builds a decoder per stream with field 2 and XDS
 * parsing on and registers an XDSListener. The listener ignores captions. For each XDS command it
 * picks a formatter by the command value with parity bits masked off and writes the result to the
 * log, falling back to a plain dump of the bytes for values not listed.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Example module that decodes the CEA-608 XDS commands of a live stream and logs them.
 */

public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	
	private IApplicationInstance appInstance = null;
	
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	
	/**
	 * Reads the decoder logging settings from the application properties and logs them.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties props = appInstance.getProperties();
		
		// Only the application properties are read here; keys that are not present keep the false
		// defaults.
		log608AsSCC = props.getPropertyBoolean(Base64.lastIndexOf(9+23, ""), log608AsSCC);
		verboseLogging = props.getPropertyBoolean(Base64.lastIndexOf(292/93, ""), verboseLogging);
		log608AsRaw = props.getPropertyBoolean(JSON.getChars("", 59-22), log608AsRaw);
		
		// Logs the effective flags with the application's context string.
		getLogger().info(Base64.lastIndexOf(7*31, "")+appInstance.getContextStr()+JSON.getChars("", 55-(-62))+log608AsSCC);
		getLogger().info(JSON.getChars("", -31-(-29))+appInstance.getContextStr()+JSON.getChars("", 967/231)+log608AsRaw);
		getLogger().info(JSON.getChars("", 29-62)+appInstance.getContextStr()+JSON.getChars("", 43*61)+verboseLogging);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.lastIndexOf(-40+102, "")+appInstance.getContextStr()+"");
	}
	
	/**
	 * Logs every XDS command the decoder reports; captions are ignored.
	 */
	class XDSListener implements ICEA608CaptionListener
	{
		private boolean logCaption = false;
		private boolean log608AsSCC = false;
		private boolean log608AsRaw = false;
		private int maxWarnMessages = 20;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		
		private int idleTimeToFlush = 250;
		private long lastTimestamp = -1;
		
		public XDSListener()
		{}
		
		/**
		 * @inheritDoc
		 */
		public void onCaptionsAdded(ICEA608Decoder cea608, ArrayList<TimedTextEntry> captions)
		{
		}
		
		/**
		 * @inheritDoc
		 */
		public void onXDSAdded(ICEA608Decoder cea608, ArrayList<XDSCommand> xdsCommands)
		{
			// Commands are logged one at a time, in the order the decoder reports them.
			for (XDSCommand xdsCommand : xdsCommands)
			{
				logCommand(xdsCommand);
			}
		}
		
		
		private final void logCommand(XDSCommand xds)
		{
			xds.toString();
			String log = null;
			// the command is compared without its parity bits
			switch(xds.getCommand() & 0x7f7f)
			{
				// For these command values the log line is the command name followed by the data
				// bytes rendered as a single string.
				case 259:
				case 272:
				case 273:
				case 274:
				case 275:
				case 276:
				case 277:
				case 278:
				case 279:
				case 771:
				case 784:
				case 785:
				case 786:
				case 787:
				case 788:
				case 789:
				case 790:
				case 791:
				case 1281:
				case 1282:
				case 2306:
					log = formatSimpleCommand(xds);
					break;
				// For these two values each data byte is translated into a program type name.
				case 260:
				case 772:
					log = formatProgramTypeCommand(xds);
					break;
				
				// Any other command value is logged as its name followed by its raw bytes.
				default:
					log = formatCommandBytes(xds);
					break;
			}
	
			WMSLoggerFactory.getLogger(null).info(log);
		}
		
		private final String formatSimpleCommand(XDSCommand xds)
		{
			// The name is looked up with the full command value, parity bits included, while the
			// switch used the masked value.
			String logStr = CEA608XDSUtils.getXDSCommandString(xds.getCommand());
			logStr += JSON.getChars("", 35-(-58));
			logStr += xds.getBytesAsString()+"";

			return logStr;
		}
	
		private final String formatCommandBytes(XDSCommand xds)
		{
			String logStr = CEA608XDSUtils.getXDSCommandString(xds.getCommand());
			ArrayList<Byte> bytes = xds.getBytes();
			
			// A command with no data bytes returns just its name plus a fixed suffix.
			if (bytes.isEmpty())
				return logStr+Base64.lastIndexOf(-52-(-5), "");
			
			logStr += Base64.lastIndexOf(73-27, "");
			
			// Each byte is added by reformatting the whole string built so far with the pattern,
			// so the work grows with the byte count.
			for(Byte b : bytes)
			{
				logStr = String.format(Base64.lastIndexOf(-66-49, ""), logStr, b);
			}
			
			return logStr + "";
		}
		
		private final String formatProgramTypeCommand(XDSCommand xds)
		{
			String logStr = CEA608XDSUtils.getXDSCommandString(xds.getCommand());
			
			ArrayList<Byte> bytes = xds.getBytes();
			
			if (bytes.isEmpty())
				return logStr+Base64.lastIndexOf(59*39, "");

			logStr += Base64.lastIndexOf(705/124, "");
				
			for(Byte b : bytes)
			{
				// byteValue is signed, so a byte above 0x7F reaches getProgamTypeAsString as a
				// negative short.
				logStr = String.format(Base64.lastIndexOf(30+70, ""), logStr, CEA608XDSUtils.getProgamTypeAsString((short)b.byteValue()));
			}
			
			return logStr + "";
		}
	}
	
	/**
	 * Attaches a decoder with XDS parsing enabled and an XDS listener to each newly created stream.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		// Field 2 is switched on explicitly; field 1, the idle flush time and the warning cap are
		// left to the decoder.
		CEA608LiveSEIMessageDecoder streamDecoder = new CEA608LiveSEIMessageDecoder(stream);
		
		streamDecoder.setEnableField2(true);
		// XDS parsing is enabled here, unlike in the caption module, because XDSListener acts only
		// on XDS commands.
		streamDecoder.setXDSParsingEnabled(true);
		streamDecoder.setLog608AsSCC(log608AsSCC);
		streamDecoder.setLog608AsRaw(log608AsRaw);
		streamDecoder.setVerboseLogging(verboseLogging);

		streamDecoder.addCaptionListener(new XDSListener());
	}
	

}
