/*
 * Turns CEA-608 closed-caption byte pairs into TimedTextEntry captions and XDS packets. The outer
 * converter owns one field converter for each of fields 0 and 1. It hands each TimedTextCEA608
 * sample to the enabled ones and merges their queues when a caller drains them. Each field
 * converter strips parity and sorts every pair into XDS code, control code, XDS payload, padding
 * or character. It tracks a mode plus on/off-screen display memories for each channel, and queues
 * captions when EOC, CR, EDM, RCL, RDC or flush closes a buffer. Callers feed samples through
 * processNext in time order, since each sample's start time becomes the current time, then call
 * flush, then poll getPendingCaptions and getPendingXDSData, which empty the queues.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the parser error-handler interface so it can act as its own default handler:
 * errorHandler starts out as this, and the two handle methods below log the messages.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	/**
	 * One converter per caption field; the array index equals the field number given to each
	 * constructor, and each converter ignores commands whose field differs from its own.
	 */
	private CEA608ToTimedTextSingleFieldConverter converters[];
	private static final Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;

	/**
	 * Gets the warnings and errors raised by both field converters; if it is set to null,
	 * notifyParserWarning and notifyParserError drop the messages.
	 */
	private ICEA608TimedTextParserErrorHandler errorHandler = this;
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;
	private boolean debugVerboseParsing = false;
	/**
	 * Prefix for every logged warning, error and verbose parse line; it stays empty until
	 * setContextStr is called.
	 */
	protected String contextStr = "";
	private boolean skipParityWarnings = false;

	/**
	 * Per-field switches read by processNext; only indexes 0 and 1 are used, because
	 * setFieldEnabled and isFieldEnabled reject any field beyond the converters array.
	 */
	private boolean fieldEnabled[] = new boolean[]{true, true, false, false};
	
	public CEA608ToTimedTextConverter()
	{
		// Both field converters get this object as parent, so their notifications come back
		// through notifyParserWarning and notifyParserError.
		converters = new CEA608ToTimedTextSingleFieldConverter[2];
		converters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
		converters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
	}
	
	/**
	 * Out-of-range fields are ignored; for example, setFieldEnabled((short)2, true) returns at
	 * once because converters.length-1 is 1. Disabling a field only stops new samples from
	 * reaching it and keeps the state it has built up.
	 */
	public void setFieldEnabled(short field,boolean enabled)
	{
		if(field<0 || field>converters.length-1)
			return;
		fieldEnabled[field] = enabled;
	}

	public boolean isFieldEnabled(short field)
	{
		if(field<0 || field>converters.length-1)
			return false;
		return fieldEnabled[field];
	}

	/**
	 * XDS capture is switched on the field 1 converter only. The field 0 converter keeps its
	 * default of false, so it still tracks XDS packets but never queues them.
	 */
	public void setXDSParsingEnabled(boolean xdsParsingEnabled)
	{
		converters[1].setXDSParsingEnabled(xdsParsingEnabled);
	}
	public boolean isXDSParsingEnabled()
	{
		return converters[1].isXDSParsingEnabled();
	}
	
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return errorHandler;
	}
	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler)
	{
		this.errorHandler = parserErrorHandler;
	}

	public boolean isDebugVerboseParsing()
	{
		return debugVerboseParsing;
	}
	
	/**
	 * Each field converter keeps its own copy of the flag, so the value is pushed to both.
	 */
	public void setDebugVerboseParsing(boolean debugVerboseParsing)
	{
		this.debugVerboseParsing = debugVerboseParsing;
		converters[0].setDebugVerboseParsing(debugVerboseParsing);
		converters[1].setDebugVerboseParsing(debugVerboseParsing);
	}
	
	public boolean isSkipParityWarnings()
	{
		return skipParityWarnings;
	}
	/**
	 * When true, every field converter's verifyParity accepts commands without checking them, so
	 * bad bytes are decoded as they are.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings;
		converters[0].setSkipParityWarnings(skipParityWarnings);
		converters[1].setSkipParityWarnings(skipParityWarnings);
	}

	/**
	 * The same sample goes to each enabled field converter; each one picks out only the commands
	 * tagged with its own field.
	 */
	public void processNext(TimedTextCEA608 caption)
	{
		if(fieldEnabled[0])
			converters[0].processNext(caption);
		if(fieldEnabled[1])
			converters[1].processNext(caption);
	}
	/**
	 * Flushes both converters whatever fieldEnabled says, so a disabled field still gives up any
	 * caption it had buffered.
	 */
	public void flush()
	{
		converters[0].flush();
		converters[1].flush();
	}
	
	/**
	 * The per-field lists are also guarded by their own locks inside each field converter; this
	 * lock only serializes callers of the outer converter.
	 */
	public boolean hasPendingCaption()
	{
		synchronized(this) {
			return converters[0].hasPendingCaption() || converters[1].hasPendingCaption();
		}
	}
	
	/**
	 * Drains both queues into one list, with field 0 entries before field 1 entries. The inner
	 * getPendingCaptions checks and clears under its own lock, so each entry is returned exactly
	 * once.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
		if(hasPendingCaption())
		{
			synchronized(this)
			{
				list.addAll(converters[0].getPendingCaptions());
				list.addAll(converters[1].getPendingCaptions());
			}
		}
		return list;
	}
	
	public boolean hasPendingXDSData()
	{
		synchronized(this) {
			return converters[0].hasPendingXDSData() || converters[1].hasPendingXDSData();
		}
	}
	
	/**
	 * Same draining pattern as getPendingCaptions, applied to completed XDS packets.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
		if(hasPendingXDSData())
		{
			synchronized(this)
			{
				list.addAll(converters[0].getPendingXDSData());
				list.addAll(converters[1].getPendingXDSData());
			}
		}
		return list;
	}
	
	/**
	 * Field converters call this after their own one-message gate; a null handler discards the
	 * message.
	 */
	public void notifyParserWarning(String msg)
	{
		if(errorHandler != null)
			this.errorHandler.handleParserWarning(this, msg);
	}
	
	public void notifyParserError(String msg)
	{
		if(errorHandler != null)
			this.errorHandler.handleParserError(this, msg);
	}

	/**
	 * Default warning handling: when warningsEnabled is set, the message gets the contextStr
	 * prefix and is logged at warn level.
	 */
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String msg)
	{
		if(warningsEnabled)
		{
			msg=contextStr+msg;
			WMSLoggerFactory.getLogger(loggerClass).warn(msg);
		}
	}
	/**
	 * Errors are also logged at warn level; the only difference from warnings is the enable flag
	 * that is checked.
	 */
	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String msg)
	{
		if(errorsEnabled)
		{
			msg=contextStr+msg;
			WMSLoggerFactory.getLogger(loggerClass).warn(msg);
		}
	}
	
	
	/**
	 * Decodes a single CEA-608 field. It keeps the mode, the last control code for repeat
	 * suppression, the current channel, caption timing, display memories for each channel and the
	 * XDS capture state. As an inner class it reads outer state such as contextStr and
	 * isValidXDSCommand directly.
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		private CEA608ToTimedTextConverter parent;
		private short fieldNumber;
		private boolean debugVerboseParsing = false;
		private boolean skipParityWarnings = false;

		/**
		 * Raw command, parity bits included, of the last control code acted on; when the next
		 * control code equals it, that code is dropped as the broadcast repeat.
		 */
		private short lastCommand;
		// 0=none, 1=pop-on, 2/3/4=roll-up, 5=paint-on, 6=text service, 7=ITV, 8=XDS
		private int mode = 0;
		/**
		 * Channel of the most recent control code. Character, tab and backspace drawing pick their
		 * memory with this value rather than with the channel of the pair being drawn.
		 */
		private short currentChannel = 0;
		
		/**
		 * Start time of the caption being built; -1 means unset, and processNext fills it from the
		 * next sample's time. It is reset to currentTime whenever a caption is queued.
		 */
		protected long currentStartTime = -1;		// start time of this caption
		protected long currentTime = 0;					// current absolute time
		
		private long lastDrawTime = -1;					// last time character was drawn
		private long lastEventTime = -1;				// last event time

		/**
		 * Indexed by channel 0 or 1. In roll-up modes characters are drawn here and emitted from
		 * here; in other modes characters go to onScreenMemories, and EOC swaps the two arrays so
		 * the composed text lands here and is read back.
		 */
		private CEA608DisplayMemory[] onScreenMemories;
		private CEA608DisplayMemory[] offScreenMemories;
		
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();		// pending caption
		
		/**
		 * Packet that receives payload bytes while mode is 8; it is null when no packet is open,
		 * and appendXDSBytes then discards bytes.
		 */
		private XDSCommand currentXDS = null;				// current XDS command being captured
		private ArrayList<XDSCommand> pendingXDS = new ArrayList<XDSCommand>();			// pending XDS commands
		/**
		 * Mode that the XDS close code restores once a packet ends.
		 */
		private int savedXDSMode = 0;						// saved active mode when XDS capture started
		/**
		 * Open packets keyed by their start code, so a continue code can resume a packet that
		 * caption data interrupted.
		 */
		private HashMap<Short, XDSCommand> xdsCommands = new HashMap<Short, XDSCommand>();				// XDS map by command
		private boolean xdsParsingEnabled = false;

		private boolean[] channelEnabled = new boolean[]{ true, true };
		private boolean[] fieldEnabled = new boolean[]{ true, true };
		private boolean notifying = false;												// suppresses repeated parser notifications until the next mode change
		/**
		 * Parity-stripped bytes of every command that passed the parity check, repeated control
		 * codes and XDS bytes included. They are attached to the next queued caption and then
		 * cleared; flush clears them as well.
		 */
		private ArrayList<Byte> pendingBytes = new ArrayList<Byte>();

		/**
		 * Each channel gets its own pair of on- and off-screen memories, each created with this
		 * converter as owner.
		 */
		public CEA608ToTimedTextSingleFieldConverter(short field, CEA608ToTimedTextConverter parent)
		{
			this.parent = parent;
			this.fieldNumber = field;
			
			onScreenMemories = new CEA608DisplayMemory[2];
			onScreenMemories[0] = new CEA608DisplayMemory((short)0, this);
			onScreenMemories[1] = new CEA608DisplayMemory((short)1, this);
			
			offScreenMemories = new CEA608DisplayMemory[2];
			offScreenMemories[0] = new CEA608DisplayMemory((short)0, this);
			offScreenMemories[1] = new CEA608DisplayMemory((short)1, this);
		}
		
		public void setXDSParsingEnabled(boolean xdsParsingEnabled)
		{
			this.xdsParsingEnabled = xdsParsingEnabled;
		}
		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}
		
		public boolean isDebugVerboseParsing()
		{
			return debugVerboseParsing;
		}
		
		public void setDebugVerboseParsing(boolean debugVerboseParsing)
		{
			this.debugVerboseParsing = debugVerboseParsing;
		}

		public boolean isSkipParityWarnings()
		{
			return skipParityWarnings;
		}
		
		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings;
		}

		/**
		 * Every command in the sample shares one timestamp, the sample's start time;
		 * currentStartTime is set only when no caption is in progress.
		 */
		public void processNext(TimedTextCEA608 caption)
		{
			currentTime = caption.getStartTime();
			if(currentStartTime == -1)
				currentStartTime = currentTime;

			// process commands in this timed text
			for(CEA608Command command:caption.ccCommands)
			{
				// only process commands for this field
				if(command.field != fieldNumber)
					continue;
				
				parseCommand(command);
			}
		}
		
		/**
		 * In roll-up modes, pending text is emitted straight from the off-screen memories.
		 * Otherwise, text composed in onScreenMemories is closed by an EOC command built from
		 * CONTROLCODES_EOC, so it is queued as if the stream had sent one.
		 */
		public void flush()
		{
			if(isRollUpMode())
			{
				if(offScreenMemories[0] != null && offScreenMemories[0].hasCharacters())
					emitCaption((short)0);
				if(offScreenMemories[1] != null && offScreenMemories[1].hasCharacters())
					emitCaption((short)1);
			}else
			{
				if(onScreenMemories[0] != null && onScreenMemories[0].hasCharacters())
					handleControlCodeEOC(new CEA608Command(fieldNumber, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
				if(onScreenMemories[1] != null && onScreenMemories[1].hasCharacters())
					handleControlCodeEOC(new CEA608Command(fieldNumber, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
			
			// clear bytes
			pendingBytes.clear();
		}
		
		public boolean hasPendingCaption()
		{
			synchronized(pendingCaptions)
			{
				if(pendingCaptions != null)
					return !pendingCaptions.isEmpty();
				return false;
			}
		}
		
		/**
		 * The copy and the clear happen under the same lock that addPendingCaption uses, so a
		 * caption queued meanwhile is neither lost nor returned twice.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
			if(hasPendingCaption())
			{
				synchronized(pendingCaptions)
				{
					list.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}
			return list;
		}
		
		public boolean hasPendingXDSData()
		{
			synchronized(pendingXDS)
			{
				if(pendingXDS != null)
					return !pendingXDS.isEmpty();
				return false;
			}
		}
		
		/**
		 * Drains completed XDS packets under the pendingXDS lock, the same lock handleXDSData
		 * holds when adding to the list.
		 */
		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
			if(hasPendingXDSData())
			{
				synchronized(pendingXDS)
				{
					list.addAll(pendingXDS);
					pendingXDS.clear();
				}
			}
			return list;
		}

		/**
		 * Returns false only when parity fails. The order of the checks matters: XDS codes come
		 * before control codes, control codes come before the mode 8 payload branch, and padding
		 * is tested before characters. This lets a new XDS code or control code break into XDS
		 * capture.
		 */
		protected boolean parseCommand(CEA608Command command)
		{
			short c = command.command;

			// exclude commands with errors
			if(!verifyParity(command)) 
			{
				return false;
			}

			// extract high and low byte
			byte b1 = (byte)((c&0x7f00)>>8);
			byte b2 = (byte)(c&0x7f);
			
			// Bytes are recorded before the repeat check, so the raw data attached to captions
			// includes both copies of a doubled control code.
			pendingBytes.add(b1);
			pendingBytes.add(b2);
			
			// get field
			short field = command.field;

			// handle command codes
			
			// check for XDS commands
			if(isXDSControlCode(b1, b2))
			{
				// High bytes 0x01-0x0F open, continue or close an XDS packet. This test runs
				// before the mode 8 branch, so a new XDS code is never mistaken for payload.
				if(parseXDSControlCode(command))
					return true;
					
				notifyParserWarning(String.format(Base64.lastIndexOf(-1 - -5, ""),command));
				return true;
			}
			
			// check for control codes
			if(isControlByte(b1))
			{
				// control codes are sent twice; skip the repeated one
				if(c == lastCommand)
				{
					// Only the immediate second copy is dropped: for the sequence A, A, A, the
					// first is handled, the second skipped and the third handled again.
					lastCommand = 0;
					return true;
				}
				
				// set channel to selected channel
				currentChannel = command.getCCChannel();

				// set last command to this command
				lastCommand = c;
				
				// misc control
				if(parseMiscControl(command))
					return true;
				// preamble commands
				if(parsePreambleControl(command))
					return true;
				// midrow changes
				if(parseMidrowControl(command))
					return true;
				// extended character
				if(parseExtendedCharacterControl(command))
					return true;
				// norpak commands
				if(parseNorpakControl(command))
					return true;
				// mode changes
				if(parseControlCode(command))
					return true;
				
				// unhandled
				handleUnhandledCommand(command);
				// An unrecognized control code still counts as consumed, so its bytes are never
				// drawn as characters.
				return true;
			}

			// handle XDS commands
			if(mode == 8)
			{
				// While mode is 8, every pair that is neither an XDS code nor a control code is
				// packet payload, even pairs that would otherwise be printable text.
				appendXDSBytes(command, b1, b2);
				return true;
			}
			
			// check for null padding
			if(b1 == 0 && b2 == 0)
			{
				// Zero pairs fill empty slots; the padding handler does nothing, so these bytes
				// end up only in pendingBytes.
				handleExtendedNullPadding(command);
				return true;
			}

			// normal characters reset the repeated control code check
			lastCommand = 0;
			// The drawing happens inside getPrintableCharacter through handleCharacter; the
			// characters returned here are used only for verbose logging.
			handleCharacterPair(command, b1, b2);
			return true;
		}

		/**
		 * The first byte is decoded and drawn before the second, so the text keeps its broadcast
		 * order.
		 */
		private final void handleCharacterPair(CEA608Command command, byte b1, byte b2)
		{
			Character c1 = null;
			Character c2 = null;
			
			// check first byte for reserved character
			if(!isReservedByte(b1))
			{
				// get first printable character
				c1 = getPrintableCharacter(command, b1);
			}

			// get second printable character
			c2 = getPrintableCharacter(command, b2);

			if(debugVerboseParsing)
			{
				String debugStr = String.format(Base64.lastIndexOf(47 * 37, ""), b1, b2, c1==null?"":c1, c2==null?"":c2);
				logCommand(command, debugStr);
			}
		}
		
		/**
		 * The debug line is written only when both verbose parsing and XDS parsing are enabled.
		 */
		private final void appendXDSBytes(CEA608Command command, byte b1, byte b2)
		{
			if(debugVerboseParsing && xdsParsingEnabled)
			{
				String debugStr = String.format(Base64.lastIndexOf(55 * 33, ""), b1, b2);
				logCommand(command, debugStr);
			}

			if(currentXDS == null)
				return;
			
			// add non zero bytes
			if(b1 != 0)
				currentXDS.add(b1);
			if(b2 != 0)
				currentXDS.add(b2);
		}
		
		/**
		 * Bytes below 32, such as the 0x00 that pads a one-character pair, are not characters and
		 * return null without drawing anything.
		 */
		private final Character getPrintableCharacter(CEA608Command command, byte b)
		{
			if(b < 32)
				return null;
			if(b > 127) 
				return null;
			return handleCharacter(command, b);
		}
		
		private final boolean isReservedByte(byte b)
		{
			return false;
		}
		
		protected boolean parseXDSControlCode(CEA608Command command)
		{
			byte b1 = command.getHighByteNoParity();
			byte b2 = command.getLowByteNoParity();
			
			// check for null padding
			if(b1 == 0 && b2 == 0)
			{
				handleExtendedNullPadding(command);
				return true;
			}

			// Close, start and continue codes all go to handleXDSData, which tells them apart by
			// the high byte.
			handleXDSData(command, b1, b2);
			return true;
		}

		protected boolean parseNorpakControl(CEA608Command command)
		{
			// Masking with 0x77 clears the 0x08 bit that separates the two channels, so high bytes
			// 0x17 and 0x1F both compare as 0x17.
			byte b1 = (byte)(command.getHighByteNoParity()&0x77);
			byte b2 = command.getLowByteNoParity();

	        // norpak commands
			if(b1 == 0x17 && (b2>=0x24 && b2<=0x2a))
			{
				// These codes are only logged in verbose mode and change no display state.
				handleNorpakCommand(command);
				return true;
			}
			return false;
		}

		protected boolean parseExtendedCharacterControl(CEA608Command command)
		{
			// This runs after parseMidrowControl, so 0x11/0x19 pairs with low bytes 0x20-0x2F are
			// already taken. Any other pair whose masked high byte is 0x11-0x13 counts as handled
			// here, even when no character maps to it.
			byte b1 = (byte)(command.getHighByteNoParity()&0x77);
			byte b2 = command.getLowByteNoParity();
	        
	        // extended character
			if(b1 == 0x11 || b1 == 0x12 || b1 == 0x13)
			{
				handleExtendedCharacter(command, b2);
				return true;
			}
			return false;
		}

		/**
		 * The high byte is not masked here, so only 0x11 and 0x19 match. The low byte selects the
		 * attribute: even codes are plain and odd codes underlined; for example, 0x22 is green and
		 * 0x23 green underlined. Colors are ARGB values with full alpha.
		 */
		protected boolean parseMidrowControl(CEA608Command command)
		{
			byte b1 = command.getHighByteNoParity();
			byte b2 = command.getLowByteNoParity();

			if((b1 != 0x11 && b1 != 0x19) || (b2<0x20 || b2>0x2f))
            	return false;

			boolean handled = false;
            switch(b2)
            {
	        	case 0x20:
	        		handleColorControl(command, 0xffffffff, false, false, Base64.lastIndexOf(34 - 14, ""));
	        		handled = true;
	        		break;
	        	case 0x21:
	        		handleColorControl(command, 0xffffffff, true, false, JSON.getChars("", 108 + 105));
	        		handled = true;
	        		break;
	        	case 0x22:
	        		handleColorControl(command, 0xff00ff00, false, false, JSON.getChars("", 78 - 57));
	        		handled = true;
	        		break;
	        	case 0x23:
	        		handleColorControl(command, 0xff00ff00, true, false, JSON.getChars("", 12 - 6));
	        		handled = true;
	        		break;
	        	case 0x24:
	        		handleColorControl(command, 0xff0000ff, false, false, Base64.lastIndexOf(73 - 6, ""));
	        		handled = true;
	        		break;
	        	case 0x25:
	        		handleColorControl(command, 0xff0000ff, true, false, JSON.getChars("", 23 - 2));
	        		handled = true;
	        		break;
	        	case 0x26:
	        		handleColorControl(command, 0xff00ffff, false, false, JSON.getChars("", 63 * 27));
	        		handled = true;
	        		break;
	        	case 0x27:
	        		handleColorControl(command, 0xff00ffff, true, false, JSON.getChars("", 427 / 115));
	        		handled = true;
	        		break;
	        	case 0x28:
	        		handleColorControl(command, 0xffff0000, false, false, JSON.getChars("", 93 + 5));
	        		handled = true;
	        		break;
	        	case 0x29:
	        		handleColorControl(command, 0xffff0000, true, false, Base64.lastIndexOf(29 * 3, ""));
	        		handled = true;
	        		break;
	        	case 0x2a:
	        		handleColorControl(command, 0xffffff00, false, false, JSON.getChars("", 549 / 122));
	        		handled = true;
	        		break;
	        	case 0x2b:
	        		handleColorControl(command, 0xffffff00, true, false, JSON.getChars("", 29 * 27));
	        		handled = true;
	        		break;
                case 0x2c:
                    handleColorControl(command, 0xffff00ff, false, false, JSON.getChars("", 887 / 214));
                    handled = true;
                    break;
                case 0x2d:
                    handleColorControl(command, 0xffff00ff, true, false, JSON.getChars("", 212 / 34));
                    handled = true;
                    break;
                case 0x2e:
                	// Codes 0x2E and 0x2F set italics on a white foreground; 0x2F also underlines.
                	handleStyleControl(command, false, true, Base64.lastIndexOf(29 * 45, ""));
	        		handled = true;
	        		break;
                case 0x2f:
                	handleStyleControl(command, true, true, Base64.lastIndexOf(475 / 81, ""));
	        		handled = true;
	        		break;
            }
            return handled;
		}
		
		/**
		 * Applies the color and underline to the on-screen memory of the command's own channel.
		 * The formatted debug string is built even when verbose logging is off.
		 */
		private final void handleColorControl(CEA608Command command, long foregroundColor, boolean underline, boolean flash, String colorName)
		{
			String debugStr = String.format(Base64.lastIndexOf(25 - 18, ""),colorName, foregroundColor);
			if(debugVerboseParsing)
				logCommand(command, debugStr);

			short channel = command.getCCChannel();
			onScreenMemories[channel].handleForegroundControl(foregroundColor, underline, flash);
		}
		
		private final void handleStyleControl(CEA608Command command, boolean underline, boolean italics, String styleStr)
		{
			if(debugVerboseParsing)
				logCommand(command, styleStr);

			short channel = command.getCCChannel();
			onScreenMemories[channel].handleForegroundControl(0xffffffff, underline, italics);
		}
		
		/**
		 * High bytes 0x14, 0x15, 0x1C and 0x1D with low bytes 0x20-0x2F map to one handler per low
		 * byte; for example, 0x1C 0x2F is EOC. Otherwise only 0x17 or 0x1F with 0x21-0x23 match,
		 * and these tab over 1 to 3 columns.
		 */
		protected boolean parseMiscControl(CEA608Command command)
		{
            byte b1 = command.getHighByteNoParity();
            byte b2 = command.getLowByteNoParity();
            
            // misc control
            if(!((b1 == 0x14 || b1 == 0x15 || b1 == 0x1c || b1 == 0x1d) && (b2>=0x20 && b2<=0x2f)))
            {
                // tab offsets
                if(!((b1 == 0x17 || b1 == 0x1f) && (b2>=0x21 && b2<=0x23)))
                    return false;

                switch(b2)
                {
                    case 0x21:
                    	handleControlCodeTO1(command);
                    	return true;
                    case 0x22:
                    	handleControlCodeTO2(command);
                    	return true;
                    case 0x23:
                    	handleControlCodeTO3(command);
                    	return true;
                    default:
                    	return false;
                }
            }
            
            switch(b2)
            {
                case 0x20:
                	handleControlCodeRCL(command);
                	return true;
                case 0x21:
                	handleControlCodeBS(command);
                	return true;
                case 0x22:
                	handleControlCodeAOF(command);
                	return true;
                case 0x23:
                	handleControlCodeAON(command);
                	return true;
                case 0x24:
                	handleControlCodeDER(command);
                	return true;
                case 0x25:
                	handleControlCodeRU2(command);
                	return true;
                case 0x26:
                	handleControlCodeRU3(command);
                	return true;
                case 0x27:
                	handleControlCodeRU4(command);
                	return true;
                case 0x28:
                	handleControlCodeFON(command);
                	return true;
                case 0x29:
                	handleControlCodeRDC(command);
                	return true;
                case 0x2a:
                	handleControlCodeTR(command);
                	return true;
                case 0x2b:
                	handleControlCodeRTD(command);
                	return true;
                case 0x2c:
                	handleControlCodeEDM(command);
                	return true;
                case 0x2d:
                	handleControlCodeCR(command);
                	return true;
                case 0x2e:
                	handleControlCodeENM(command);
                	return true;
                case 0x2f:
                	handleControlCodeEOC(command);
                	return true;
                default:
                	return false;
            }
		}
		
		/**
		 * Parity checks are skipped in modes 7 and 8 and when skipParityWarnings is set. A failing
		 * command raises a warning, subject to the notifying gate, and is dropped before its bytes
		 * reach pendingBytes.
		 */
		protected boolean verifyParity(CEA608Command command)
		{
			short field = command.field;
			// skip parity checks in ITV and XDS modes
			if((field <= 1 && mode == 7) ||
			   (field <= 1 && mode == 8) ||
			   skipParityWarnings)
			{
				return true;
			}
			
			// check parity on command
			boolean validParity = ClosedCaptionCEA608Utils.checkParity(command.command);
			// ignore commands with errors
			if(!validParity)
			{
				notifyParserWarning(String.format(JSON.getChars("", 19 * 63), command));
			}
			return validParity;
		}
		
		/**
		 * Resetting the start time makes the next caption in the same mode begin where this one
		 * ended.
		 */
		private final void addPendingCaption(TimedTextEntry entry)
		{
			synchronized(pendingCaptions)
			{
				pendingCaptions.add(entry);
			}
			currentStartTime = currentTime; // reset current start time when caption is emitted
		}
		
		/**
		 * Compares the parity-free command against two-entry code tables, using colorBank to pick
		 * the entry for the command's channel. For example, high byte 0x10 gives bank 0 and 0x18
		 * gives bank 1.
		 */
		protected boolean parseControlCode(CEA608Command command)
		{
			boolean handled = false;
			
			short cNoParity = command.getCommandNoParity();
			byte b1 = command.getHighByteNoParity();
			byte b2 = command.getLowByteNoParity();
			
			// get color bank
			int colorBank = (b1 & 0x08) >> 3;
			String colorName = Base64.lastIndexOf(229 / 66, "");
			
			// background color, white transparent
			if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[colorBank])
			{
				handleBackgroundControlCode(command, 0xffffffff, Base64.lastIndexOf(1230 / 220, ""));
				handled = true;
			}
			// background color, white semi-transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[colorBank])
			{
				handleBackgroundControlCode(command, 0x88ffffff, JSON.getChars("", 491 / 132));
				handled = true;
			}
			// background color, green transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[colorBank])
			{
				handleBackgroundControlCode(command, 0xff00ff00, JSON.getChars("", -18 - 38));
				handled = true;
			}
			// background color, green semi-transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[colorBank])
			{
				handleBackgroundControlCode(command, 0x8800ff00, JSON.getChars("", 48 - -41));
				handled = true;
			}
			// background color, blue transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[colorBank])
			{
				handleBackgroundControlCode(command, 0xff0000ff, JSON.getChars("", -2 - 57));
				handled = true;
			}
			// background color, blue semi-transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[colorBank])
			{
				handleBackgroundControlCode(command, 0x880000ff, JSON.getChars("", 398 / 74));
				handled = true;
			}
			// background color, cyan transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[colorBank])
			{
				handleBackgroundControlCode(command, 0xff00ffff, JSON.getChars("", 57 - -21));
				handled = true;
			}
			// background color, cyan semi-transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[colorBank])
			{
				handleBackgroundControlCode(command, 0x8800ffff, JSON.getChars("", 22 - 2));
				handled = true;
			}
			// background color, red transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[colorBank])
			{
				handleBackgroundControlCode(command, 0xffff0000, JSON.getChars("", 5 - 11));
				handled = true;
			}
			// background color, red semi-transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[colorBank])
			{
				handleBackgroundControlCode(command, 0x88ff0000, Base64.lastIndexOf(112 + 79, ""));
				handled = true;
			}
			// background color, yellow transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[colorBank])
			{
				handleBackgroundControlCode(command, 0xffffff00, JSON.getChars("", 678 / 129));
				handled = true;
			}
			// background color, yellow semi-transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[colorBank])
			{
				handleBackgroundControlCode(command, 0x88ffff00, JSON.getChars("", 27 * 51));
				handled = true;
			}
			// background color, magenta transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[colorBank])
			{
				handleBackgroundControlCode(command, 0xffff00ff, Base64.lastIndexOf(305 / 48, ""));
				handled = true;
			}
			// background color, magenta semi-transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[colorBank])
			{
				handleBackgroundControlCode(command, 0x88ff00ff, Base64.lastIndexOf(31 - -27, ""));
				handled = true;
			}
			// black transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[colorBank])
			{
				handleBackgroundControlCode(command, 0xff000000, Base64.lastIndexOf(-8 - -20, ""));
				handled = true;
			}
			// black semi-transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[colorBank])
			{
				handleBackgroundControlCode(command, 0x88000000, Base64.lastIndexOf(2 - 9, ""));
				handled = true;
			}
			// background color, transparent
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BT[colorBank])
			{
				// Alpha 0 makes the background fully transparent whatever the RGB part is.
				handleBackgroundControlCode(command, 0x00ffffff, JSON.getChars("", 908 / 226));
				handled = true;
			}
			// foreground black
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_FA[colorBank])
			{
				handleForegroundColor(command, 0xff000000, false, Base64.lastIndexOf(126 + 38, ""));
				handled = true;
			}
			// foreground black underline
			else if(cNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[colorBank])
			{
				handleForegroundColor(command, 0xff000000, true, JSON.getChars("", 29 - -23));
				handled = true;
				handleControlCodeFAU(command);
			}
			else
			{
				// Clearing lastCommand means an immediate repeat of an unknown code is processed
				// again instead of skipped; the notifying gate holds back the second report.
				lastCommand = 0;
				handled = false;
			}
			return handled;
		}
		
		/**
		 * A null result means the pair is not a PAC, which leaves it to the later parsers in
		 * parseCommand.
		 */
		protected boolean parsePreambleControl(CEA608Command command)
		{
			PreambleAddressCode pacs = PreambleAddressCode.getPreambleAddressCode(command);
			if(pacs == null)
				return false;
			
			// process preamble PAC code
			handlePreambleControl(command, pacs);
			return true;
		}
		
		/**
		 * A parity-free high byte of 0x10-0x1F marks a control code on either channel.
		 */
		private final boolean isControlByte(byte b1)
		{
			if(b1 >= 0x10 && b1 <= 0x1f)
				return true;
			return false;
		}
		/**
		 * Class codes 0x01-0x0F mark XDS packets; this test does not depend on the field.
		 */
		private final boolean isXDSControlCode(byte b1, byte b2)
		{
			if(b1 >= 1 && b1 <= 0xf)
				return true;
			return false;
		}
		
		/**
		 * Only the first unhandled command is reported until the next mode change resets the
		 * notifying gate.
		 */
		protected void handleUnhandledCommand(CEA608Command command)
		{
			notifyParserError(String.format(Base64.lastIndexOf(61 * 5, ""), command));
		}
		
		protected void handleExtendedNullPadding(CEA608Command command)
		{
		}
		
		protected void handleControlCodeFAU(CEA608Command command)
		{
			String controlName = Base64.lastIndexOf(1215 / 180, "");
			if(debugVerboseParsing)
				logCommand(command, controlName);
			short channel = command.getCCChannel();
			onScreenMemories[channel].handleForegroundControl(0xff000000, true, false);
		}
		
		/**
		 * Changes only the background of the on-screen memory for the command's channel.
		 */
		protected void handleBackgroundControlCode(CEA608Command command, int backgroundColor, String colorName)
		{
			String debugStr = String.format(Base64.lastIndexOf(49 - 23, ""),colorName, backgroundColor);
			if(debugVerboseParsing)
				logCommand(command, debugStr);
			
			short channel = command.getCCChannel();
			onScreenMemories[channel].handleBackgroundControl(backgroundColor);
		}
		
		private final void handleForegroundColor(CEA608Command command, long foregroundColor, boolean underline, String colorName)
		{
			String debugStr = String.format(JSON.getChars("", 49 * 49),colorName, foregroundColor);
			if(debugVerboseParsing)
				logCommand(command, debugStr);
			
			short channel = command.getCCChannel();
			onScreenMemories[channel].handleForegroundControl(foregroundColor, underline, false);
		}

		protected void handleControlCodeTO3(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(119 + 58, ""));

			// tab over by 3
			handleTab2(command, 3);
		}
		
		protected void handleControlCodeTO2(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(121 - 103, ""));

			// tab over by 2
			handleTab2(command, 2);
		}

		protected void handleControlCodeTO1(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, JSON.getChars("", 1333 / 242));

			// tab over by 1
			handleTab2(command, 1);
		}

		/**
		 * Steps: in roll-up modes, emit the off-screen text; swap the channel's two memories; in
		 * pop-on mode, queue the text now in the off-screen slot. Finally, enter pop-on mode and
		 * clear the start time so the next sample sets it again.
		 */
		protected void handleControlCodeEOC(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(-24 - 53, ""));
			
			// get appropriate channel offset
			short channel = command.getCCChannel();
			
			// emit captions at EOC codes in roll-up modes
            if(isRollUpMode())
            {
            	// offscreen buffer -> caption (on screen)
            	emitCaption(command.getCCChannel());
            }
            // swap on screen/off screen memory
            CEA608DisplayMemory memTemp = onScreenMemories[channel];
            onScreenMemories[channel] = offScreenMemories[channel];
            offScreenMemories[channel] = memTemp;
            
            if(mode == 1)
            {
            	// After the swap, the off-screen slot holds the text composed before this EOC.
            	String captionStr = offScreenMemories[channel].getCaption();
            	if(captionStr == null)
            		captionStr = "";
            	
            	// add captions to the pending list
            	TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, captionStr, 1, toByteArray(pendingBytes));
            	pendingBytes.clear();
            	
				int minRow = offScreenMemories[channel].getMinRow();
				int maxRow = offScreenMemories[channel].getMaxRow();
				int minColumn = offScreenMemories[channel].getMinColumn();
				int maxColumn = offScreenMemories[channel].getMaxColumn();
            	
				// add row/column properties
				if(minRow!=-1)
					entry.getProperties().put(JSON.getChars("", 37 * 21), minRow);
				if(maxRow!=-1)
					entry.getProperties().put(JSON.getChars("", 124 + 6), maxRow);
				if(minColumn!=-1)
					entry.getProperties().put(Base64.lastIndexOf(261 / 72, ""), minColumn);
				if(maxColumn!=-1)
					entry.getProperties().put(Base64.lastIndexOf(5 * 55, ""), maxColumn);
            	
            	addPendingCaption(entry);
            }
            // startPopOnMode runs only when entering pop-on mode. It moves the compose memory's
            // cursor to row 15 and sets the start time if it is unset.
            if(mode != 1)
            	startPopOnMode(command);
            mode = 1;
            notifying = false;
            // reset start time
            currentStartTime = -1;
		}
		
		/**
		 * Returns null rather than an empty array when no bytes are pending, so entries can carry
		 * null raw data.
		 */
		private final byte[] toByteArray(ArrayList<Byte> pendingBytes)
		{
			byte[] bytes = null;
			if(pendingBytes != null && pendingBytes.size() != 0)
			{
				bytes = new byte[pendingBytes.size()] ;
				for(int i=0;i<pendingBytes.size();i++)
					bytes[i] = pendingBytes.get(i);
			}
			return bytes;
		}

		protected void handleControlCodeENM(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, JSON.getChars("", 18 + 3));
			
			// erase non-displayed memory
			short channel = command.getCCChannel();
			// The on-screen array is cleared because pop-on text is composed there until EOC swaps
			// it out.
			onScreenMemories[channel].clearDisplay();
		}
		
		/**
		 * Roll-up line break. For example, with start 1000 and a CR at 3000, the queued entry
		 * spans 1000-3000 and the next line starts at 3000. When the memory returns no caption,
		 * nothing changes, not even the cursor.
		 */
		protected void handleControlCodeCR(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(35 * 35, ""));
			
			short channel = command.getCCChannel();
			// store the active caption
			CEA608DisplayMemory memory = offScreenMemories[channel];
			String captionStr = memory.getCaption();
			if(captionStr == null)
				return;

			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, captionStr, 1, toByteArray(pendingBytes));
			pendingBytes.clear();

			int minRow = memory.getMinRow();
			int maxRow = memory.getMaxRow();
			int minColumn = memory.getMinColumn();
			int maxColumn = memory.getMaxColumn();

			// add row/column properties
			if(minRow!=-1)
				entry.getProperties().put(Base64.lastIndexOf(237 / 73, ""), minRow);
			if(maxRow!=-1)
				entry.getProperties().put(Base64.lastIndexOf(867 / 128, ""), maxRow);
			if(minColumn!=-1)
				entry.getProperties().put(JSON.getChars("", -38 - -1), minColumn);
			if(maxColumn!=-1)
				entry.getProperties().put(JSON.getChars("", -35 + 47), maxColumn);
			
			addPendingCaption(entry);
			
			// clear the display
			memory.clearDisplay();
			
			// execute the carriage return
			memory.doCR();
			
			// reset the start time to the current time
			currentStartTime = currentTime;
		}
		
		/**
		 * In roll-up modes, pending text is emitted. Otherwise, a zero-length empty entry is
		 * queued when no mode is set yet, or in pop-on mode when displayed text exists and nothing
		 * is being composed, so downstream sees the display cleared. The off-screen memory of the
		 * channel is then erased.
		 */
		protected void handleControlCodeEDM(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, JSON.getChars("", 55 * 51) + mode);
			
			short channel = command.getCCChannel();
			
			boolean hasCharacters = offScreenMemories[channel].hasCharacters();
			
			if(isRollUpMode())
			{
				if(hasCharacters)
					emitCaption(command.getCCChannel());
			}else
			{
				// pop-on mode
				if(mode == 0 || (mode == 1 && hasCharacters && !onScreenMemories[channel].hasCharacters()))
					addPendingCaption(new TimedTextEntry(currentTime, currentTime, ""));
			}
			// erase all memory
			offScreenMemories[channel].clearDisplay();
		}

		/**
		 * Channel index 1 on field 1 switches to mode 7, ITV; anything else enters text mode 6
		 * with the cursor at the top left of the channel's off-screen memory.
		 */
		protected void handleControlCodeRTD(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(116 + 21, ""));
			// check for ITV mode
			if(fieldNumber == 1 && currentChannel == 1)
			{
				mode = 7;
				notifying = false;
				return;
			}
			// set the mode
			mode = 6;
			notifying = false;
			// move cursor to row 1
			short channel = command.getCCChannel();
			offScreenMemories[channel].moveCursor(0, 0);
			return;
		}
		
		/**
		 * Unlike RTD, channel index 1 selects mode 7 on either field.
		 */
		protected void handleControlCodeTR(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, JSON.getChars("", 1006 / 170));
			
            // check for ITV mode
			if(currentChannel == 1)
			{
				mode = 7;
				notifying = false;
				return;
			}
			
			// enter text mode
			mode = 6;
			notifying = false;
			// move cursor to row 1
			short channel = command.getCCChannel();
			offScreenMemories[channel].moveCursor(0, 0);
		}
		
		/**
		 * Text already in a roll-up buffer is emitted first. Paint-on mode then starts at row 0,
		 * column 0 with a white foreground and an opaque black background.
		 */
		protected void handleControlCodeRDC(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, JSON.getChars("", 557 / 87));
			
			if(isRollUpMode())
            	// offscreen buffer -> caption (on screen)
            	emitCaption(command.getCCChannel());

			// set the mode
			mode = 5;
			notifying = false;
			
			// move cursor to the top and reset the colors
			short channel = command.getCCChannel();
			offScreenMemories[channel].moveCursor(0, 0);
			offScreenMemories[channel].handleForegroundControl(0xffffffff, false, false);
			offScreenMemories[channel].handleBackgroundControl(0xff000000);
		}
		
		/**
		 * Even when the memory returns no caption, the start time moves to now and the memory is
		 * cleared, so stale text is never emitted later.
		 */
		private final void emitCaption(short channel)
		{
			CEA608DisplayMemory memory = offScreenMemories[channel];
			String captionStr = memory.getCaption();
			if(captionStr != null)
			{
				// add captions to the pending list
				TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, captionStr, 1, toByteArray(pendingBytes));
				pendingBytes.clear();
				
				int minRow = memory.getMinRow();
				int maxRow = memory.getMaxRow();
				int minColumn = memory.getMinColumn();
				int maxColumn = memory.getMaxColumn();

				// add row/column properties
				if(minRow!=-1)
					entry.getProperties().put(JSON.getChars("", 33 * 5), minRow);
				if(maxRow!=-1)
					entry.getProperties().put(JSON.getChars("", -62 - 51), maxRow);
				if(minColumn!=-1)
					entry.getProperties().put(Base64.lastIndexOf(-10 - -63, ""), minColumn);
				if(maxColumn!=-1)
					entry.getProperties().put(JSON.getChars("", 440 / 91), maxColumn);

				addPendingCaption(entry);
			}
			// reset the start time to the current time
			currentStartTime = currentTime;
			// clear the off screen memory
			memory.clearDisplay();
		}
		
		/**
		 * Modes 2 to 5 count as roll-up, so paint-on mode 5 also draws off-screen and is emitted
		 * by CR, EOC, EDM, RCL, RDC and flush.
		 */
		private final boolean isRollUpMode()
		{
			return (mode == 2 || mode == 3 || (mode == 4 || mode == 5));
		}

		protected void handleControlCodeFON(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(12 + 80, ""));
		}
		
		protected void handleControlCodeRU4(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, JSON.getChars("", 323 / 54));
			
			// set the mode
			mode = 4;
			notifying = false;
			
			// roll up lines are drawn on bottom rows
			short channel = command.getCCChannel();
			// Rows count from 0, as the "row 1" comments beside moveCursor(0, 0) show. RU4 starts
			// its base row at 12, RU3 at 13 and RU2 at 14, one row lower for each fewer line.
			offScreenMemories[channel].moveCursor(12, 0);
		}
		
		protected void handleControlCodeRU3(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(27 * 43, ""));
			
			// set the mode
			mode = 3;
			notifying = false;
			
			// roll up lines are drawn on bottom rows
			short channel = command.getCCChannel();
			offScreenMemories[channel].moveCursor(13, 0);
		}
		
		protected void handleControlCodeRU2(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, JSON.getChars("", 3 * 9));
			
			// set the mode
			mode = 2;
			notifying = false;
			
			// roll up lines are drawn on bottom rows
			short channel = command.getCCChannel();
			offScreenMemories[channel].moveCursor(14, 0);
		}
		
		protected void handleControlCodeDER(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(19 - -52, ""));
			
			// No memory is changed; the code is only reported, through the notifying gate.
			reportParserError(Base64.lastIndexOf(32 - 55, ""));
		}
		
		protected void handleControlCodeAON(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(-15 - 44, ""));
		}
		protected void handleControlCodeAOF(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(-41 - 44, ""));
		}
		
		protected void handleControlCodeBS(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, JSON.getChars("", -44 - 54));
			// Removes the last character from whichever memory drawing currently targets.
			drawBackspace2(command);
		}
		
		/**
		 * Any roll-up text is emitted first, so switching to pop-on does not lose it.
		 */
		protected void handleControlCodeRCL(CEA608Command command)
		{
			if(debugVerboseParsing)
				logCommand(command, JSON.getChars("", 45 * 51));
			
			// flush captions if roll-up mode
			if(isRollUpMode())
	            	// offscreen buffer -> caption (on screen)
	            	emitCaption(command.getCCChannel());

			// start pop-on mode
			startPopOnMode(command);
		}
		
		private final void startPopOnMode(CEA608Command command)
		{
			// set the mode
			mode = 1;
			notifying = false;
			
			// set the start time the first time
			if(currentStartTime == -1)
				currentStartTime = currentTime;

			// move cursor to the bottom row
			short channel = command.getCCChannel();
			onScreenMemories[channel].moveCursor(15, 0);
		}
		
		/**
		 * In roll-up modes the PAC positions the off-screen memory, where those modes draw;
		 * otherwise it positions the on-screen memory.
		 */
		protected void handlePreambleControl(CEA608Command command, PreambleAddressCode pacs)
		{
			if(debugVerboseParsing)
			{
				String pacsStr = String.format(JSON.getChars("", 210 / 58), 
						pacs.channel, pacs.row, pacs.column, (int)pacs.color, pacs.underline, pacs.italics);
				logCommand(command, pacsStr);
			}
			short channel = command.getCCChannel();
			// if roll-up modes, handle this in the off screen memory
			if(isRollUpMode())
				offScreenMemories[channel].handlePreambleControl(pacs);
			else
				// otherwise, handle in on screen memory
				onScreenMemories[channel].handlePreambleControl(pacs);
		}
		
		/**
		 * A parity-free high byte of 0x0F closes the packet, and an odd high byte opens one. An
		 * even high byte continues a packet and is mapped to its start code, e.g. 0x0205 becomes
		 * 0x0105, so it can find the packet stored in xdsCommands. Close restores the saved mode
		 * and queues the packet only when xdsParsingEnabled is set.
		 */
		protected void handleXDSData(CEA608Command command, byte b1, byte b2)
		{
			boolean xdsClose = false;
			boolean xdsOpen = false;
			boolean xdsContinue = false;
			short commandNoParity = command.getCommandNoParity();
			// check for XDS end code
			if((commandNoParity & 0x0f00) == 0x0f00)
				xdsClose = true;
			// start packet
			else if((commandNoParity & 0x0100) == 0x0100)
			{
				xdsOpen = true;
				savedXDSMode = mode;
			}
			else
			{
				xdsContinue = true;
				savedXDSMode = mode;
				// map continue code to its start code
				commandNoParity &= 0xfcff;
				commandNoParity |= 0x0100;
			}

			if(debugVerboseParsing && xdsParsingEnabled)
			{
				String debugStr = "";
				if(xdsClose)
					debugStr = String.format(Base64.lastIndexOf(33 * 61, ""),command);
				else
				{
					// state
					String state;
					if(xdsOpen)
						state = Base64.lastIndexOf(879 / 157, "");
					else
						state = Base64.lastIndexOf(15 + 120, "");
					
					debugStr = String.format(JSON.getChars("", 729 / 128),command,b1,b2,state,CEA608XDSUtils.getXDSCommandString(commandNoParity));
				}
				logCommand(command, debugStr);
			}
			// check for XDS close command
			if(xdsClose)
			{
				// restore the previous mode
				mode = savedXDSMode;
				notifying = false;
				
				// if parsing XDS, remove command from map and queue it
				if(xdsParsingEnabled && currentXDS != null)
				{
					xdsCommands.remove(currentXDS.getCommand());
					synchronized(pendingXDS)
					{
						pendingXDS.add(currentXDS);
					}
				}
				
				currentXDS = null;
			}
			// check for start/continue packets
			else if(CEA608ToTimedTextConverter.this.isValidXDSCommand(commandNoParity))
			{
				// look up command in map
				if(xdsContinue)
					currentXDS = xdsCommands.get(commandNoParity);

				// create a new command if start or continue command is unknown
				if(xdsOpen || (xdsContinue  && currentXDS == null))
				{
					currentXDS = new XDSCommand(commandNoParity);
					xdsCommands.put(commandNoParity, currentXDS);
				}
				// Set the mode to XDS data
				mode = 8;
				notifying = false;
			}
		}
		
		protected void handleNorpakCommand(CEA608Command command)
		{
			byte b2 = command.getLowByteNoParity();

			if(debugVerboseParsing)
			{
				switch(b2)
				{
					case 0x24:
			        	logCommand(command, JSON.getChars("", 51 * 3));
						break;
					case 0x25: 
			        	logCommand(command, JSON.getChars("", 76 + 68));
						break;
					case 0x26:
			        	logCommand(command, JSON.getChars("", 43 * 41));
						break;
					case 0x27:
			        	logCommand(command, Base64.lastIndexOf(458 / 148, ""));
						break;
					case 0x28:
			        	logCommand(command, Base64.lastIndexOf(-57 - -30, ""));
						break;
					case 0x29:
			        	logCommand(command, Base64.lastIndexOf(125 + 15, ""));
						break;
					case 0x2a:
			        	logCommand(command, Base64.lastIndexOf(28 - -15, ""));
						break;
					default:
			        	logCommand(command, Base64.lastIndexOf(63 * 39, ""));
				}
			}
		}
		
		protected void handleExtendedCharacter(CEA608Command command, byte b2)
		{
			Character c = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);
			if(debugVerboseParsing)
				logCommand(command, String.format(Base64.lastIndexOf(49 * 25, ""), c == null ? null : Integer.valueOf(c.charValue())));
			if(c!=null)
			{
				// extended characters (0x12, 0x13) replace the standard character sent before them; special characters (0x11) don't
				if((command.getHighByteNoParity()&0x77) != 0x11)
					drawBackspace2(command);
				drawCharacter2(command, c);
			}
		}
		
		/**
		 * With no mode selected, the pair is reported and discarded. ITV and text-service
		 * characters are decoded but not drawn, and caption modes both decode and draw.
		 */
		protected Character handleCharacter(CEA608Command command, byte b)
		{
			if(mode == 0)
			{
				notifyParserWarning(JSON.getChars("", 79 + 27)+command);
			}else if(mode == 7)
				return handleITVCharacter(b);
			else if(mode == 6)
				return handleTextServiceCharacter(b);
			else
				return handleCaptionCharacter(command, b);
			return null;
		}

		protected Character handleCaptionCharacter(CEA608Command command, byte b)
		{
			Character c = decodeCharacter(b);
			if(c != null)
				drawCharacter2(command, c);
			return c;
		}
		
		protected Character handleITVCharacter(byte b)
		{
			return decodeCharacter(b);
		}
		
		protected Character handleTextServiceCharacter(byte b)
		{
			return decodeCharacter(b);
		}
		
		/**
		 * Roll-up modes record lastDrawTime and draw off-screen; other modes draw into the
		 * on-screen compose memory, always for currentChannel.
		 */
		private final void drawCharacter2(CEA608Command command, Character c)
		{
			if(isRollUpMode())
			{
				// set last draw time
				this.lastDrawTime = currentTime;
				// draw off screen memory
				offScreenMemories[this.currentChannel].drawCharacter(c);
			}else
				// draw on screen memory
				onScreenMemories[this.currentChannel].drawCharacter(c);
		}
		
		private final void handleTab2(CEA608Command command, int count)
		{
			if(isRollUpMode())
			{
				// set last draw time
				this.lastDrawTime = currentTime;
				// draw off screen memory
				offScreenMemories[this.currentChannel].handleTab(count);
			}else
				// draw on screen memory
				onScreenMemories[this.currentChannel].handleTab(count);
		}
		
		private final void drawBackspace2(CEA608Command command)
		{
			if(isRollUpMode())
			{
				// set last draw time
				this.lastDrawTime = currentTime;
				// draw off screen memory
				offScreenMemories[this.currentChannel].drawBackspace();
			}else
				// draw on screen memory
				onScreenMemories[this.currentChannel].drawBackspace();
		}
		
		private final Character decodeCharacter(byte b)
		{
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)b);
		}
		
		/**
		 * Verbose lines go out at info level with contextStr, the current time, the current
		 * channel, the command and a label.
		 */
		private final void logCommand(CEA608Command command, String commandName)
		{
			WMSLoggerFactory.getLogger(loggerClass).info( String.format(JSON.getChars("", 18 + 11), CEA608ToTimedTextConverter.this.contextStr, currentTime, currentChannel, command, commandName) );
		}
		
		private final void reportParserError(String commandName)
		{
			notifyParserError(String.format(Base64.lastIndexOf(985 / 144, ""), CEA608ToTimedTextConverter.this.contextStr, commandName));
		}
		
		public void notifyParserWarning(String msg)
		{
			// The first message after a mode change is passed on, and later ones are dropped until
			// a mode handler resets notifying.
			if(!notifying)
			{
				notifying = true;
				this.parent.notifyParserWarning(msg);
			}
		}

		public void notifyParserError(String msg)
		{
			if(!notifying)
			{
				notifying = true;
				this.parent.notifyParserError(msg);
			}
		}
		
	}

	/**
	 * Returns false only when CEA608XDSUtils describes the code with one fixed string; any other
	 * code counts as valid and opens or continues a packet.
	 */
	public boolean isValidXDSCommand(short commandNoParity)
	{
		if(JSON.getChars("", 57 * 59).equals(CEA608XDSUtils.getXDSCommandString(commandNoParity)))
			return false;
		return true;
	}

	/**
	 * The prefix is read live by the log and notification methods, so it applies to later messages
	 * from both field converters.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}
