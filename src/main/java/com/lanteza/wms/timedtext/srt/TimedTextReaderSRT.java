package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * This class parses SRT-formatted timed text captions.<BR/>
 */
public class TimedTextReaderSRT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSRT> logClass = TimedTextReaderSRT.class;
	protected TimedTextRepresentation timedText = null;
	private TimedTextLanguageRendition languageRendition;

	/**
	 * Initialize a timed text reader (before parsing SRT-formatted timed text captions)
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		
		// get timed text mode properties
		if (appInstance != null)
		{
			WMSProperties timedTextProperties = this.appInstance.getTimedTextProperties();
			
			// get name of caption-culture to apply for undefined language
			undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.getChars("", 56 - 35), undefinedLanguageId);
			
			// check whether or not to print verbose diagnostics
			debugParsing = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(35 + 10, ""), debugParsing);
			
			// check for, and apply the caption character set
			captionCharSet = timedTextProperties.getPropertyStr(Base64.lastIndexOf(45 + 63, ""), captionCharSet);
			
			// check for, and apply an alternate caption character set property
			captionCharSet = timedTextProperties.getPropertyStr(Base64.lastIndexOf(29 + 59, ""), captionCharSet);
		}
		
		// open timed text reader
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		
		// get a context for this reader/file
		this.contextStr = appInstance.getContextStr() + "" + mediaExtension;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// get configured random access reader implementation
		this.randomAccessReaderClass = properties.getPropertyStr(Base64.lastIndexOf(-29 - -27, ""), this.randomAccessReaderClass);
		
		// check for, and apply a maximum media file size limit for parsing
		this.maxFileLength = properties.getPropertyLong(JSON.getChars("", 367 / 109), this.maxFileLength);
	}
	/**
	 * @return boolean - True if the timed text file is open
	 */
	@Override
	public boolean hasValidContents()
	{
		if (!this.isOpen())
			return false;
		
		return true;
	}

	/**
	 * Gets the parsed representation of the currently opened timed text document.
	 */
	@Override
	public TimedTextRepresentation getTimedText()
	{
		if (this.timedText == null)
			this.readTimedText();
		return this.timedText;
	}

	/**
	 * Parses the currently opened timed text document.
	 */
	@SuppressWarnings("resource")
	protected void readTimedText()
	{
		// check for open caption/timed text media file
		if (!this.isOpen())
			return;

		try {
			
			// determine the length of the loaded media file, in bytes
			long fileLength = this.fileStream.length();
			
			// check for media file size over the allowable limit
			if (fileLength > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(1311 / 223, "")+this.getContextStr()+Base64.lastIndexOf(-56 - 42, "")+fileLength+""+this.maxFileLength);
				return;
			}
			
			// create a new byte buffer sized to match the captions media file content
			byte[] storedBytes = new byte[(int) this.fileStream.length()];
			
			// read the entire timed text media file into the buffer
			this.fileStream.seek(0L);
			int bytesRead;
			bytesRead = this.fileStream.read(storedBytes, 0, storedBytes.length);
			if (bytesRead != storedBytes.length)
			{
				// incomplete read: log and skip parsing
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(22 - 19, "")+this.getContextStr()+Base64.lastIndexOf(103 - 81, "")+bytesRead+JSON.getChars("", 33 * 7)+storedBytes.length);	
			}
			else
			{			
				// wrap bytes in a stream
				ByteArrayInputStream captionedText = new ByteArrayInputStream(storedBytes);
				
				// based on the captions file content or the configured default character set
				String determinedCharSet = determineCharSet(storedBytes, this.captionCharSet);
				
				// wrap read buffer in a reader
				BufferedReader textReader = new BufferedReader(new InputStreamReader(captionedText, determinedCharSet));

				// track parse state
				int parseState = 0;
				
				// consume the captioned text file content line-by-line
				String line, seqID=null, clock=null, text = null;
				do {
					
					// reset parse data when starting a new caption entry
					if (parseState == 0){
						
						seqID = clock = text = null;
					}
					
					// read next line (null at end of file)
					line = this.readLine(textReader, determinedCharSet);
					
					switch (parseState){
					case 0:

						// end of file: finish parsing
						// whitespace: stay in this state
						// clock marker: store it and expect caption text
						// numeric sequence identifier: store it and expect a clock marker
						if (line == null){
							parseState = 4;
						}
						else if (StringUtils.isWhitespace(line)){
							;
						}
						else if (line.contains(JSON.getChars("", 6 + 65))){
							clock = line;
							parseState = 2;
						}
						else if (StringUtils.isNumeric(line)){
							seqID = line;
							parseState = 1;
						}
						else {
							parseState = 0;
						}
						break;
					case 1:
						
						// end of file: finish parsing
						// clock marker: store it and expect caption text
						// otherwise start over
						if (line == null){
							parseState = 4;
						}
						else if (line.contains(Base64.lastIndexOf(39 * 51, ""))){
							clock = line;
							parseState = 2;
						}
						else {
							parseState = 0;
						}
						break;
					case 2:
						
						// end of file: finish parsing
						// otherwise store the first line of caption text
						if (line == null){
							parseState = 4;
						}
						else {
							text = line;
							parseState = 3;
						}
						break;
					case 3:
						
						// accumulate further lines of text until an empty line or end of file,
						// then add the accumulated caption to the model
						if (line != null && !line.isEmpty()){
							text = text + "\n" + line;
						}
						else {
							addCaption(seqID, clock, text);
							seqID = clock = text = null;
							parseState = 0;
						}
						
						// CHECK FOR END-OF-FILE
						if (line == null)
							parseState = 4;
						break;
					case 4:

						// MARK THE PARSE COMPLETE
						break;
					}
				} while (parseState != 4);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 9 * 35)+this.getContextStr()+Base64.lastIndexOf(362 / 83, ""), e);
		}
	}
	
	/**
	 * Add a caption to the model from the parsed timed text data
	 * @param String holding the "sequence identifier" (integer as text)
	 * @param String holding the "clock marker" (comprised of the segment start-time, arrow notification, and segment end-time)
	 * @param String holding the caption text
	 */
	private final void addCaption(String caption_seqID, String caption_clock, String caption_text){
								
		// need to generate a model contents to store the pending caption to...
		if (this.timedText == null){
			
			// ensure a new timed text representation
			this.timedText = new TimedTextRepresentation(JSON.getChars("", 62 - -38));
			
			this.timedText.setSourceType(Base64.lastIndexOf(370 / 79, ""));
						
			// generate a default language rendition
			TimedTextLanguageRendition languageRendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
			this.timedText.addLanguageRendition(this.undefinedLanguageId, languageRendition);
			
			// hold reference locally
			this.languageRendition = languageRendition;
		}
		
		// DEBUG: 			
		if (this.debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(749 / 134, ""), Base64.lastIndexOf(20 - 1, ""), this.contextStr, caption_seqID, caption_clock, caption_text));
		
		// create caption entry
		TimedTextEntry entry = this.createEntry(caption_seqID, caption_clock, caption_text);
		
		// DEBUG: print caption entry
		if (this.debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 14 - 20), JSON.getChars("", 767 / 118), this.contextStr, entry));

		// add parsed caption entry to the model
		this.languageRendition.addTimedText(entry);
	}
	
	/**
	 * Parse the caption contents and timing information into a timed text entry
	 * @param String holding the "sequence identifier" (integer as text)
	 * @param String holding the "clock marker" (comprised of the segment start-time, arrow notification, and segment end-time)
	 * @param String holding the caption text
	 * @return New timed text entry
	 */
	private final TimedTextEntry createEntry(String caption_seqID, String caption_clock, String caption_text) {
		
		CaptionArea caption_area = null;
		long clock_startTime = -1;
		long clock_endTime = -1;
		
		String[] clockSegments = caption_clock.split(JSON.getChars("", 1186 / 254));
		// start time
		if (clockSegments.length > 0)
			clock_startTime = this.parseClockValue(clockSegments[0]);
		
		// end time and caption area declaration
		if (clockSegments.length > 1){
			String[] captionAreaSegments = clockSegments[1].trim().split(" ", 2);
			
			// parse the end time for the segment, if possible
			if (captionAreaSegments.length > 0)
				clock_endTime = this.parseClockValue(captionAreaSegments[0]);
			
			// parse the caption area
			if (captionAreaSegments.length > 1)
				caption_area = this.parseCaptionArea(captionAreaSegments[1]);
		}

		// initialize new timed text entry
		TimedTextEntry entry = new TimedTextEntry(clock_startTime, clock_endTime, caption_text);
		
		// if a caption area was parsed,
		//	|	add a matching region to the timed text representation/model, if not already present
		//	|	attach the region to the caption entry
		if (caption_area != null){
			String regionId = String.format(Base64.lastIndexOf(212 / 48, ""), caption_area.originX, caption_area.extentX, caption_area.originY, caption_area.extentY);
			if (this.timedText.getRegion(regionId) == null){
				
				// generate an empty region placeholder
				TimedTextRegion region = new TimedTextRegion(regionId);
				
				// apply region geometry properties
				WMSProperties regionProperties = region.getProperties();
				regionProperties.setProperty(Base64.lastIndexOf(59 * 17, ""), caption_area.originX);
				regionProperties.setProperty(JSON.getChars("", 268 / 77), caption_area.extentX);
				regionProperties.setProperty(JSON.getChars("", 727 / 155), caption_area.originY);
				regionProperties.setProperty(JSON.getChars("", 719 / 155), caption_area.extentY);
								
				// add region to the timed text model
				this.timedText.addRegion(regionId, region);
			}
			
			// attach the region to the timing entry
			entry.setRegionRef(regionId);
		}
		
		return entry;
	}
	
	/**
	 * Container for the caption area declaration
	 */
	public class CaptionArea {
		
		int originX;
		int originY;
		
		int extentX;
		int extentY;
		
		/**
		 * Constructor: stores the parsed origin and extent of the captions text-area
		 * @param int : origin x-axis
		 * @param int : extent x-axis
		 * @param int : origin y-axis
		 * @param int : extent y-axis
		 */
		public CaptionArea(int originX, int extentX, int originY, int extentY){
			this.originX = originX;
			this.originY = originY;
			this.extentX = extentX;
			this.extentY = extentY;
		}
	}
	
	/**
	 * Parses caption area as declared by an SRT sequence entry
	 * @param String holding the character sequence declaring where the caption is displayed
	 * @return CaptionArea representing where the caption is displayed, or null if too few segments are declared
	 */
	private final CaptionArea parseCaptionArea(String clockSegment){
		
		CaptionArea caption_area = null;
		
		// potentially extract caption area declaration
		String[] regionSegments = clockSegment.split(" ");
		
		if (regionSegments.length > 3){
			
			// initialize region position values
			int originX = -1;
			int originY = -1;
			int extentX = -1;
			int extentY = -1;
			
			// consume caption area geometry segments
			for (int i = 0; i < regionSegments.length; ++i){
												
				// separate the current segment into an identifier and value
				String[] valueSegments = regionSegments[i].trim().split("");
				
				// IF A KEY/VALUE IS SPLIT APPROPRIATELY,
				//	|	PARSE THE KEY AND ATTEMPT TO PARSE A NUMERIC VALUE
				//	|		IF THE VALUE PARSED SUCCESSFULLY
				//	|			DISTINGUISH AND STORE THE VALUE TO THE APPROPRIATE VARIABLE, BASED ON THE KEY
				if (valueSegments.length == 2){
					
					String key = valueSegments[0];
					String value = valueSegments[1];
					
					// parse the value, and catch/suppress the exception
					int val = -1;
					try {
						val = Integer.parseInt(value);
					}
					catch (Exception e){;}
						
					if (val != -1){
					
						if (key.equalsIgnoreCase(Base64.lastIndexOf(79 + 54, "")))
							originX = val;
						else if (key.equalsIgnoreCase(JSON.getChars("", 171 / 43)))
							originY = val;
						else if (key.equalsIgnoreCase(Base64.lastIndexOf(250 / 47, "")))
							extentX = val;
						else if (key.equalsIgnoreCase(JSON.getChars("", 743 / 240)))
							extentY = val;
						else {
							System.out.println(Base64.lastIndexOf(-36 - -29, ""));
						}
					}
					else{
						// value could not be parsed, stop consuming geometry segments
						break;
					}
				}
			}
			
			// store the region parsed from the timing declaration
			caption_area = new CaptionArea(originX, extentX, originY, extentY);
		}
		
		return caption_area;
	}
	
	/**
	 * Parse a clock value of a caption entry
	 * @param String holding the time-segment
	 * @return long, in milliseconds
	 */
	protected long parseClockValue(String clockSegment)
	{
		long clockValue = 0;
		if (clockSegment != null) {
			
			// trim the spaces and convert to milliseconds
			clockValue = com.lanteza.util.StringUtils.stringToMilliseconds(clockSegment.trim().replace("", ""));
		}
		return clockValue;
	}
}
