/*
 * Turns caption text into CEA-608 pop-on caption commands and injects them into outgoing H.264
 * video as SEI messages. The text arrives either as a stream data callback or through
 * addClosedCaptionText. onStreamCreate attaches one ClosedCaptionStreamHandler per stream, and
 * that handler queues incoming text blocks under a lock. Each H.264 packet drains that queue,
 * wraps the text into rows, encodes it into a command set and sends up to commandsPerFrame
 * commands per frame until the set is used up. Once no sets remain and maxDisplayTime has passed,
 * the handler sends commands that clear the screen. Settings read in onAppStart are copied into
 * each handler at stream creation, so handlers created earlier keep their previous values for the
 * copied settings.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Module that converts stream callbacks to CEA-608 closed captions carried as SEI NAL units in the H.264 video stream.
 */
public class ModuleOnTextDataToCEA608 extends ModuleBase
{

	/**
	 * Per-stream state machine: text producers append to pendingTextBlocks, and the video path
	 * converts those blocks into pendingCommandSets and feeds the first set out frame by frame;
	 * lock guards both lists because producers and the video path can run on different threads.
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		private List<CCTextBlock> pendingTextBlocks = new ArrayList<CCTextBlock>();
		private List<CCCommandSet> pendingCommandSets = new ArrayList<CCCommandSet>();
		/**
		 * Negative until the first inter frame needs it; after that the value read from the
		 * decoder config is cached for the handler's lifetime.
		 */
		private int nalUnitLength = -1;
		private Object lock = new Object();
		/**
		 * Wall-clock time at which the last command set finished; -1 means no clearing is pending.
		 */
		private long idleSinceMillis = -1;
		/**
		 * Milliseconds of idle time before the screen is cleared; zero or less disables clearing.
		 */
		private int maxDisplayTime = 10000;
		private int commandsPerFrame = 31;
		private int seiPayloadType = 4;
		private int channel = 0;
		private int maxLineLength = 32;

		private int color = 0;
		private String characterSet = JSON.getChars("", 108 - 38);
		/**
		 * Lets the skip notice for transcoded streams be logged only once per handler.
		 */
		private boolean loggedTranscodeSkip = true;


        @Override
		public void onCallback(IMediaStream stream, RequestFunction functionName, AMFDataList params)
		{
        	// The acceptTranscodeResults, logCaptionText and removeExistingCaptions flags are read
        	// live from the module, so they are shared by every stream's handler rather than
        	// copied at creation.
        	if (stream.isTranscodeResult() && !acceptTranscodeResults)
        	{
        		if (loggedTranscodeSkip)
        		{
        			getLogger().info(JSON.getChars("", 53 * 17) + stream.getContextStr() + JSON.getChars("", 719 / 174));
        			loggedTranscodeSkip = false;
        		}
        		
        		return;
        	}
        	
			CCTextBlock textBlock = null;

			String text = extractText(params);
			if (text != null)
				textBlock = new CCTextBlock(text);

			if (textBlock != null)
			{
				if (logCaptionText)
					getLogger().info(Base64.lastIndexOf(-51 - 14, "") + stream.getContextStr() + Base64.lastIndexOf(-55 - 27, "") + textBlock.text);
				synchronized(lock)
				{
					pendingTextBlocks.add(textBlock);
				}
			}
		}

        @Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket,
				H264SEIMessages h264SEIMessages) 
		{
            CEACaptionConversionContext captionContext = getCaptionContext(stream);			
			
            // FLV codec id 7 is AVC; for any other codec, queued text is dropped so it is not
            // replayed later on unrelated video, while already built command sets stay queued.
            if (FLVUtils.getVideoCodec(videoPacket) != 7)
            {
            	// not H.264
            	
            	synchronized(lock)
            	{
            		pendingTextBlocks.clear();
            	}
            	
            	return;
            }
            
            if (removeExistingCaptions)
            {
    			// remove any caption data previously present 
    			CEA608SEIMessageUtils.removeCEA608Captions(h264SEIMessages);
            }

			List<CCTextBlock> pendingBlocks = null;
			// The queue is copied and emptied under the lock so encoding, which can be slow, runs
			// without blocking producers.
			synchronized(lock)
			{
				if (pendingTextBlocks.size() > 0)
				{
					pendingBlocks = new ArrayList<CCTextBlock>();
					pendingBlocks.addAll(pendingTextBlocks);
					pendingTextBlocks.clear();
				}
			}
			if (pendingBlocks != null)
			{
				for(CCTextBlock textBlock : pendingBlocks)
				{
					List<String> lines = splitIntoLines(textBlock.text);
					
					// convert to 608
					CCCommandSet commandSet = buildCommandSet(captionContext, lines, characterSet, channel);
					// A null set stops the loop, and any copied blocks after it are not converted.
					if (commandSet == null)
						break;
					
					synchronized(lock)
					{
						pendingCommandSets.add(commandSet);
					}
				}
			}
			
			// Only the oldest set is sent from, so captions go out in arrival order and never
			// interleave.
			CCCommandSet commandSet = null;
			synchronized(lock)
			{
				// get command set
				if (pendingCommandSets.size() > 0)
					commandSet = pendingCommandSets.get(0);
			}

			long timecode = System.currentTimeMillis();
			if (commandSet != null)
			{
				int frameType = getFrameType(stream, videoPacket);
				// Frames of type 3 carry no captions; the set waits for the next frame of another
				// type.
				if (frameType != 3)
				{
					idleSinceMillis = -1;

					// Example: a 70-command set with commandsPerFrame 31 goes out as 31, 31 and 8
					// commands over three eligible frames.
					int ncmds = commandSet.ccCommands.length - commandSet.cpos;
					if (ncmds > commandsPerFrame)
						ncmds = commandsPerFrame;

					// build SEI message
					byte[] seiBytes = buildSeiPayload(commandSet.ccCommands, commandSet.cpos, ncmds);
					if (seiBytes != null)
					{
						// send SEI message
						
						commandSet.cpos += ncmds;
	
						h264SEIMessages.setModified(true);
						h264SEIMessages.addMessage(new H264SEIMessage(seiPayloadType, seiBytes, 0, seiBytes.length));
					}
				}
				// Checked even on skipped frames, and the clock for clearing starts only when the
				// queue becomes empty.
				if (commandSet.isEmpty())
				{
					// all commands sent, so remove this set
					synchronized(lock)
					{
						pendingCommandSets.remove(commandSet);
					
						if (pendingCommandSets.size() <= 0)
							idleSinceMillis = timecode;
					}
				}
			}
			if (maxDisplayTime > 0)
			{
				// if idle for a certain period of time then send end of caption command
				if (idleSinceMillis >= 0)
				{
					// Example: with 10000 and a set finished at time T, the first H.264 packet at
					// or after T+10000 carries the clear commands, and idleSinceMillis is reset so
					// this happens once.
					if ((timecode-idleSinceMillis) >= maxDisplayTime)
					{
						idleSinceMillis = -1;
						// ENM empties the loaded memory and EDM blanks the screen, which removes
						// both the shown caption and anything half-built.
						short[] cmds = new short[] { ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel], ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel] };
						byte[] seiBytes = buildSeiPayload(cmds, 0, cmds.length);
						if (seiBytes != null)
						{
							h264SEIMessages.setModified(true);
							h264SEIMessages.addMessage(new H264SEIMessage(seiPayloadType, seiBytes, 0, seiBytes.length));
						}
					}
				}
			}
		}
		
        /**
         * Returns null when the stream, its client or its vhost is missing, and that null is
         * passed on to the character encoder.
         */
        private final CEACaptionConversionContext getCaptionContext(IMediaStream stream)
        {
            if (stream == null)
                return null;
            IClient client = stream.getClient();
            if (client == null)
                return null;
            IVHost vhost = client.getVHost();
            if (vhost == null)
                return null;

            return vhost.getCEACaptionConversionContext();        	
        }
        
		/**
		 * Public entry for captions that do not come from a stream callback; the text joins the
		 * same queue and is sent on the next H.264 packet.
		 */
		public void addClosedCaptionText(String text)
		{
			CCTextBlock textBlock  = new CCTextBlock(text);
			getLogger().info(Base64.lastIndexOf(15 * 9, "") + textBlock.text);
			synchronized(lock)
			{
				pendingTextBlocks.add(textBlock);
			}
		}

		private final byte[] buildSeiPayload(short[] commands, int coffset, int ccount)
		{
			// build SEI message carrying the caption commands

			byte[] seiBytes = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length
					+ 3
					+ (ccount * 3) + 1];

			int spos = 0;
			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, seiBytes, spos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			spos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

			seiBytes[spos++] = 3;	// payload size
			// cc_count sits in the low five bits, so ccount must stay at or below 31 to leave the
			// flag bits intact.
			seiBytes[spos++] = (byte)(0x40 | 0x80 | ccount);	// process_cc_data_flag (1) + additional_data_flag (0) + cc_count + 0xFF
			seiBytes[spos++] = (byte)0xFF;	// em_data

			for (int i = 0; i < ccount; i++)
			{
				// 608 command
				seiBytes[spos++] = (byte)(0x04 | 0xF8);	// cc_valid + field_flag
				// Each command's high and low bytes are written separately, and each passes
				// through calcParity.
				seiBytes[spos++] = ClosedCaptionCEA608Utils.calcParity((byte)((commands[coffset+i]>>8)&0xFF));
				seiBytes[spos++] = ClosedCaptionCEA608Utils.calcParity((byte)(commands[coffset+i]&0xFF));
			}

			seiBytes[spos++] = (byte)0xFF;		// end of NAL unit

			return seiBytes;
		}

		private final int getFrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			int frameType = FLVUtils.getVideoFrameType(videoPacket);
			// FLV frame type 2 is a generic inter frame, so the NAL units are inspected for a
			// finer type.
			if (frameType == 2) // use NAL unit type from interframes
			{
				if (videoPacket.getSize() > 5)
				{
					byte[] buffer = videoPacket.getData();
					// Offset 5 skips the FLV AVC video header: frame and codec byte, packet type,
					// and three bytes of composition time.
					int bufferOffset = 5;
					if (nalUnitLength < 0)
						nalUnitLength = getNalUnitLength(stream, videoPacket.getAbsTimecode());
					frameType = H264Utils.extractFrameType(buffer, bufferOffset, buffer.length-bufferOffset, nalUnitLength);
				}
			}
			return frameType;
		}

		/**
		 * Falls back to 4 when there is no config packet, it is too short, or decodeAVCC returns
		 * null.
		 */
		private final int getNalUnitLength(IMediaStream stream, long absTimecode)
		{
			// should be 4, but check decoder config just to be sure
			int nalUnitLength = 4;
			AMFPacket config = stream.getVideoCodecConfigPacket(absTimecode);
			if (config != null)
			{
				byte[] buffer = config.getData();
				int length = config.getSize();
				if (buffer != null && length > 5)
				{
					H264CodecConfigInfo info = H264Utils.decodeAVCC(buffer, 5);
					if (info != null)
						nalUnitLength = info.getNALUnitLen();
				}
			}

			return nalUnitLength;
		}

		private final String extractText(AMFDataList params)
		{
			String text = null;

			// extract text from stream callback
			if (params.size() >= 2)
			{
				// The text is only taken when the second parameter has type 3 or 8, and then a
				// string field is read from it; the first parameter is ignored, and other shapes
				// yield null, which queues nothing.
				if (params.getType(1) == 3 || params.getType(1) == 8)
				{
					text=params.getObject(1).getString(JSON.getChars("",102-87));
				}
			}

			return text;
		}

		/**
		 * HTML line breaks become hard row breaks, then markup is stripped and each piece is
		 * wrapped to maxLineLength, so the result is in display order.
		 */
		private final List<String> splitIntoLines(String orgtext)
		{
			List<String> lines = new ArrayList<String>();
			
			String text = orgtext;
			for(String textBlock : TimedTextConversionUtils.breakOnHtmlBreaks(text))
			{
				String textBlock2 = TimedTextConversionUtils.removeHtml(textBlock);
				lines.addAll(wrapLines(textBlock2, maxLineLength));
			}
			
			return lines;
		}
		
		private final List<String> wrapLines(String text, int maxLineLength)
		{
			List<String> lines = new ArrayList<String>();
			text = text.trim();
			while(true)
			{
				String nextLine = text;
				
				if (text.length() > maxLineLength)
				{
					boolean foundSpace = false;
					// Starting at index maxLineLength itself lets a space exactly after a
					// full-width row split there, giving a line of exactly maxLineLength
					// characters; the space is dropped.
					for(int i = maxLineLength; i >= 0; i--)
					{
						if (Character.isWhitespace(text.charAt(i)))
						{
							foundSpace = true;
							nextLine = text.substring(0, i);
							text = text.substring(i+1);
							break;
						}
					}
					
					// With no space in the first maxLineLength+1 characters, the word is cut hard
					// at maxLineLength.
					if (!foundSpace)
					{
						nextLine = text.substring(0, maxLineLength);
						text = text.substring(maxLineLength);
					}
				}
				else
				{
					// line is small enough so get all remaining text
					text = "";
				}
				
				// Example with width 10: "the quick brown fox" has no space at index 10 but has
				// one at 9, giving "the quick", and the remaining "brown fox" fits as the second
				// line.
				lines.add(nextLine.trim());
				
				text = text.trim();
				// The check comes after the add, so empty or all-blank input still yields one
				// empty line.
				if (text.length() <= 0)
					break;
			}			
			return lines;
		}

		private final byte[] encodeCharacter(CEACaptionConversionContext captionContext, String s, int k, String cset, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(captionContext, s, k, cset, channel);
		}
		
		/**
		 * Mirrors the packing rules of buildCommandSet exactly, so the array sized from this count
		 * holds every byte that method writes.
		 */
		private final int countEncodedLength(CEACaptionConversionContext captionContext, List<String> lines, String cset, int channel)
		{
			int encodedLength = 0;
			for(String line : lines)
			{
				int lineEncodedLength = 0;
				for(int i = 0; i < line.length(); i++)
				{
					byte[] cbytes = encodeCharacter(captionContext, line, i, cset, channel);
					for(int j=0; j < cbytes.length; j++)
					{
						// control codes start on an even position
						if ((cbytes[j] & 0xff) < 0x20)
						{
							if (lineEncodedLength%2 > 0)
								lineEncodedLength++;
						}
						
						lineEncodedLength++;
					}
				}
				// even length
				if ((lineEncodedLength%2) > 0)
					lineEncodedLength++;
				
				encodedLength += lineEncodedLength;
			}
			
			return encodedLength;
		}

		private final CCCommandSet buildCommandSet(CEACaptionConversionContext captionContext, List<String> lines, String cset, int channel)
		{
			CCCommandSet commandSet = new CCCommandSet();

			// calc size of array
			int encodedLength = countEncodedLength(captionContext, lines, cset, channel);
			// Three leading commands, a preamble and colour command per line, packed character
			// pairs, and two trailing commands; two lines of three plain characters give 3+4+4+2 =
			// 13.
			commandSet.ccCommands = new short[3 + (2 * lines.size()) + (encodedLength/2) + 2];

			// build command set

			int k = 0;

			commandSet.ccCommands[k++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];		// erase non-displayed memory
			commandSet.ccCommands[k++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];		// select pop-on
			commandSet.ccCommands[k++] = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]);	// position cursor
			
			// Rows are bottom-aligned: two lines land at row indexes 13 and 14.
			int langRow = 15-lines.size();
			if (langRow < 0)
				langRow = 0;
			// At most 15 rows are written, however many lines were produced.
			for(int m = 0; m < Math.min(lines.size(), 15); m++)
			{
				commandSet.ccCommands[k++] = (short)((ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][langRow+m] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][langRow+m]) & 0xFFFF);	// position cursor
				commandSet.ccCommands[k++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channel];	// set phrase color
	
				String s = lines.get(m);
	
				boolean isOdd = false;
				for(int i = 0; i < s.length(); i++)
				{
					byte[] cbytes = encodeCharacter(captionContext, s, i, cset, channel);
					for(int j=0; j < cbytes.length; j++)
					{
						// control codes start on an even position
						if ((cbytes[j] & 0xff) < 0x20)
						{
							if (isOdd)
							{
								// 0x80 fills the pending low byte so the control byte starts a
								// fresh command.
								commandSet.ccCommands[k] |= 0x80;
		
								isOdd = !isOdd;
								k++;
							}
						}
		
						if (!isOdd)
						{
							// An even slot starts a new command with the byte in the high half;
							// the next byte fills the low half and advances k.
							commandSet.ccCommands[k] = (short)cbytes[j];
							isOdd = !isOdd;
							
							commandSet.ccCommands[k] <<= 8;
						}
						else
						{
							commandSet.ccCommands[k] |= (short)cbytes[j];
							isOdd = !isOdd;
							
							k++;
						}
					}
				}
				// A line ending on an odd byte is closed with a 0x80 filler so the next row's
				// preamble starts a new command.
				if (isOdd)
				{
					// pad to even
					commandSet.ccCommands[k] |= 0x80;
					k++;
				}
			}

			// The caption is built off-screen; clearing the display and then ending the caption
			// makes the new rows appear in a single step.
			commandSet.ccCommands[k++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];			// erase displayed memory
			commandSet.ccCommands[k++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];			// end of caption

			return commandSet;
		}
		
		public int getMaxDisplayTime()
		{
			return maxDisplayTime;
		}

		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTime = maxDisplayTime;
		}

		public int getCommandsPerFrame()
		{
			return commandsPerFrame;
		}

		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrame = commandsPerFrame;
		}

		public int getChannel()
		{
			return channel;
		}

		public void setChannel(int channel)
		{
			this.channel = channel;
		}

		public int getColor()
		{
			return color;
		}

		public void setColor(int color)
		{
			this.color = color;
		}

		public String getCharacterSet()
		{
			return characterSet;
		}

		public void setCharacterSet(String characterSet)
		{
			this.characterSet = characterSet;
		}
	}

	class CCTextBlock
	{
		public String text = null;

		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}
	
	class CCCommandSet
	{
		public short[] ccCommands = null;
		public int cpos = 0;

		/**
		 * True once cpos has passed every command, which is when the video path removes the set.
		 */
		public boolean isEmpty()
		{
			return (cpos >= ccCommands.length);
		}
	}

	/**
	 * Also used as the handler's idle timeout unless configuration overrides it.
	 */
	public static final int DEFAULT_MAXDISPLAYTIME = 10000;	// clear after 10s
	
	private IApplicationInstance appInstance = null;
	private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	private int commandsPerFrame = 31;
	private int channel = 0;
	private int color = 0;
	private String characterSet = JSON.getChars("", 911 / 162);
	private boolean logCaptionText = false;
	private boolean acceptTranscodeResults = false;
	private boolean removeExistingCaptions = false;

	public ModuleOnTextDataToCEA608()
	{
		super();
	}

	@SuppressWarnings("deprecation")
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		// load config
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();
		
		// Each setting is read first from the timed-text properties and then from the application
		// properties, so an application-level value wins over the timed-text one, which wins over
		// the default.
		maxDisplayTime = timedTextProperties.getPropertyInt(JSON.getChars("",252/51), maxDisplayTime);
		maxDisplayTime = props.getPropertyInt(JSON.getChars("",629/204), maxDisplayTime);

		commandsPerFrame = timedTextProperties.getPropertyInt(JSON.getChars("",437/145), commandsPerFrame);
		commandsPerFrame = props.getPropertyInt(Base64.lastIndexOf(15*9, ""), commandsPerFrame);

		channel = timedTextProperties.getPropertyInt(JSON.getChars("",9*31), channel);
		channel = props.getPropertyInt(JSON.getChars("",1294/194), channel);

		color = timedTextProperties.getPropertyInt(Base64.lastIndexOf(63*27, ""), color);
		color = props.getPropertyInt(JSON.getChars("",23*39), color);

		characterSet = timedTextProperties.getPropertyStr(JSON.getChars("",-12-25), characterSet);
		characterSet = props.getPropertyStr(JSON.getChars("",-66 - -57), characterSet);

		logCaptionText = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(9*55, ""), logCaptionText);
		logCaptionText = props.getPropertyBoolean(Base64.lastIndexOf(5 - -32, ""), logCaptionText);

		acceptTranscodeResults = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(47*39, ""), acceptTranscodeResults);
		acceptTranscodeResults = props.getPropertyBoolean(Base64.lastIndexOf(-12 - -34, ""), acceptTranscodeResults);

		removeExistingCaptions = timedTextProperties.getPropertyBoolean(JSON.getChars("",46+114), removeExistingCaptions);
		removeExistingCaptions = props.getPropertyBoolean(Base64.lastIndexOf(45*49, ""), removeExistingCaptions);

		// Logs the application context and whether caption text logging is on.
		getLogger().info(JSON.getChars("",61*59) + appInstance.getContextStr() + Base64.lastIndexOf(124-76, "") + logCaptionText);
	}

	@SuppressWarnings("deprecation")
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.lastIndexOf(1113/198, "") + appInstance.getContextStr() + "");
	}

	/**
	 * Per-stream settings are copied into the handler here, so each stream keeps the values
	 * current at its creation.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		ClosedCaptionStreamHandler streamHandler = new ClosedCaptionStreamHandler();
		streamHandler.setMaxDisplayTime(maxDisplayTime);
		streamHandler.setCommandsPerFrame(commandsPerFrame);
		streamHandler.setChannel(channel);
		streamHandler.setColor(color);
		streamHandler.setCharacterSet(characterSet);
		
		// add stream property
		stream.getProperties().setProperty(Base64.lastIndexOf(37*15, ""), streamHandler);

		// handle stream callbacks
		stream.registerCallback(JSON.getChars("",56 - -47), streamHandler);
		
		// handle SEI messages
		stream.addVideoH264SEIListener(streamHandler);
	}

	public void addClosedCaptionText(IMediaStream stream, String text)
	{
		// Logs a warning when no handler property is found; an object of another type is ignored
		// without a message.
		Object obj = stream.getProperties().getProperty(JSON.getChars("",170/32));
		if (obj == null)
			getLogger().warn(JSON.getChars("",516/106) + stream.getContextStr() + JSON.getChars("",1456/253));
		else
		{
			if (obj instanceof ClosedCaptionStreamHandler)
				((ClosedCaptionStreamHandler)obj).addClosedCaptionText(text);
		}
	}
}
