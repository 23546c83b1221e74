/*
 * Reads an SCC caption file. init applies the timed-text properties and opens the file through
 * RandomAccessReaderFactory. hasValidContents checks the file size and scans at most the first
 * 1000 bytes for a header line. getTimedText reads the whole file once, on first use. Each
 * non-blank line is either a header line, stored as a property, or a caption line: a clock value
 * plus four-digit hex command words, wrapped in a TimedTextCEA608 and fed to the shared converter.
 * After the last line the converter is flushed and its pending captions are added to one rendition
 * under the undefined language id.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase {
	
	private static final Class<TimedTextReaderSCC> logClass = TimedTextReaderSCC.class;
	/**
	 * Built on the first getTimedText call and reused after that. It stays null if the file is not
	 * open or reading stops before it is created, so the next call tries again.
	 */
	protected TimedTextRepresentation timedText = null;
	
	protected TimedTextLanguageRendition rendition;
	/**
	 * One converter serves the whole file and is flushed at the end, so caption lines must reach
	 * it in file order.
	 */
	protected CEA608ToTimedTextConverter parser=new CEA608ToTimedTextConverter();

	private short captionType=0;	//The "Caption Type" passed to each CEA608Command created by this reader.
	
	public TimedTextReaderSCC(){
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		// The property lookups need an application instance. Without one, the inherited defaults
		// for the language id and debug parsing stay in place.
		if(appInstance!=null){
			WMSProperties ttProps = this.appInstance.getTimedTextProperties();		
			this.undefinedLanguageId=ttProps.getPropertyStr(JSON.getChars("", 243/52), this.undefinedLanguageId);
			this.debugParsing=ttProps.getPropertyBoolean(Base64.lastIndexOf(-29-(-25), ""), this.debugParsing);
		}
		// Uses randomAccessReaderClass, so setProperties must run before init for its reader class
		// to take effect.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance,this.randomAccessReaderClass,this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = appInstance.getContextStr()+""+mediaExtension;
	}
	
	//Set the SCC reader configuration from the given properties
	@Override
	public void setProperties(WMSProperties props){
		// Both settings keep their current values when the properties are absent.
		this.randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf(90+66, ""), this.randomAccessReaderClass);
		this.maxFileLength = props.getPropertyLong(Base64.lastIndexOf(814/186,""), maxFileLength);
	}
	
	//Read the start of the file and check that one of its lines begins with the expected header
	@Override
	public boolean hasValidContents(){
		if(!isOpen()){
			return false;
		}
		boolean isValid=false;
		
		try {
			long fileLength = this.fileStream.length();
			// Files longer than maxFileLength are rejected before any bytes are read.
			if (fileLength > this.maxFileLength){
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(820/133, "")+this.getContextStr()+Base64.lastIndexOf(-57-(-25), "")+fileLength+""+this.maxFileLength);
				return isValid;
			}
			
			// Samples at most 1000 bytes. For example, a 400-byte file gives a 400-byte buffer and
			// a 5000-byte file gives a 1000-byte buffer.
			int bufferSize = Math.min(1000, (int)this.fileStream.length());
			byte[] buff = new byte[bufferSize];
			this.fileStream.seek(0);
			int readBytesCount = this.fileStream.read(buff, 0, bufferSize);
			// A short read leaves the result false and is only logged. The sample is decoded with
			// the platform default charset.
			if(readBytesCount==buff.length){
				ByteArrayInputStream br = new ByteArrayInputStream(buff);
				BufferedReader rdr = new BufferedReader(new InputStreamReader(br));
				String str=null;
				// The last sampled line may be cut off at the sample limit. The file is valid once
				// any line starts with the header string.
				while ((str = rdr.readLine()) != null)   {
				    if(str.startsWith(JSON.getChars("", 87+10))){
						isValid = true;
						break;
				    }
				}
			}else{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-10-13, "")+getContextStr()+JSON.getChars("", 3+110)+readBytesCount+JSON.getChars("", 27-(-63))+buff.length);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", -16-23)
					+getContextStr()+JSON.getChars("", 66+77), e);
		} 
		return isValid;
	}

	//Parse the file if we haven't already. Return the timedText object. 
	@Override
	public TimedTextRepresentation getTimedText() {
		if (this.timedText == null) {
			readTimedText();
		} 
		return this.timedText;
	}
	
	protected void readTimedText() {
		if(!isOpen()){
			return;
		}
		try {
			long fileLength = this.fileStream.length();
			if (fileLength > this.maxFileLength){
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(50-(-3), "")+getContextStr()+JSON.getChars("", 37*43)+fileLength+""+this.maxFileLength);
			} else {
				// The whole file is held in memory; the maxFileLength check above bounds its size.
				byte[] buff = new byte[(int)this.fileStream.length()];
				this.fileStream.seek(0);
				int readBytesCount = this.fileStream.read(buff, 0, buff.length);
				// The representation and rendition are created only after a complete read. A short
				// read is only logged.
				if (readBytesCount == buff.length) {
					timedText = new TimedTextRepresentation(Base64.lastIndexOf(31*61, ""));
					timedText.setSourceType(Base64.lastIndexOf(7*5, ""));
					rendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
					timedText.addLanguageRendition(this.undefinedLanguageId, rendition);
					ByteArrayInputStream bais = new ByteArrayInputStream(buff);
					
					// The charset is chosen from the file bytes and captionCharSet before
					// decoding, and readLine receives it too.
					String sCharSetName = determineCharSet(buff, this.captionCharSet);
					BufferedReader bReader = new BufferedReader(new InputStreamReader(bais,sCharSetName));
					String str=null;
					while ((str = readLine(bReader, sCharSetName)) != null) {
						// The header prefix is tested first, then blank or whitespace-only lines
						// are skipped, and every other line is parsed as captions.
						if(str.startsWith(JSON.getChars("", -66-8))){
							parseHeaderLine(str);
						}else if (StringUtils.isEmpty(str)||StringUtils.isWhitespace(str)) {
							continue;
						} else 
							parseCaptionLine(str);
					}//readline
					// Flushing after the last line makes the converter emit the state it still
					// holds as captions.
					parser.flush();			//close out any mode/pagedata  which is still active
					
				}//read all of the file bytes
				else {
					WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 943/206)+getContextStr()+JSON.getChars("", 222/57)+readBytesCount+Base64.lastIndexOf(-35-8, "")+buff.length);	
				}
			}

			// The captions the converter collected are moved into the rendition in one step, after
			// all lines are parsed.
			rendition.addTimedText(parser.getPendingCaptions());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(660/129, "")+getContextStr()+
					Base64.lastIndexOf(1350/217, ""), e);
		} 
		
	}//readTimedText

	
	private final void parseHeaderLine(String line){
		String str=line;
		try{
			str=str.trim();
			if(!str.startsWith(JSON.getChars("", 307/82)))
				return;
			// After the prefix check on the trimmed line, the marker text is removed and the
			// trimmed remainder is stored as a representation property.
			str=str.replace(Base64.lastIndexOf(-56-(-34), ""), "");
			str=str.trim();
			timedText.getProperties().put(Base64.lastIndexOf(31+123, ""), str);
		}catch(Exception e){
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 21-(43))
					+getContextStr()+Base64.lastIndexOf(15*17, "")+str+"", e);
		}
	}
	
	private final void parseCaptionLine(String line){
		if(this.debugParsing){
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 41*17), JSON.getChars("", -46-(-56)), this.contextStr, line));
		}
		
		// Split limit 2 cuts only at the first separator, so the command part keeps any later
		// separators. A line without a separator gives one part and is ignored.
		String[] parts = line.split(JSON.getChars("", -19-(-58)), 2);
		if(parts.length>1){
			long startTime=parseClockValue(parts[0].trim());
			List<CEA608Command> ccCommands =parseCommands(parts[1].trim());
			// Start and end are both the line's clock value, which is -1 if it did not parse.
			parser.processNext(new TimedTextCEA608(startTime, startTime, ccCommands.toArray(new CEA608Command[0])));
		}
	}
	
	//Reads the input string (e.g. "80b3 942c") and parses the hex codes as CEA608Commands 
	//and returns them as a list.
	private final List<CEA608Command> parseCommands(String hexString){
		ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();
		if(StringUtils.isEmpty(hexString)){
			return commands;
		}else{
			// Words that are not exactly four characters long are skipped without a log entry.
			String[] hexWords = hexString.split(JSON.getChars("", -17-(20)));
			List<CEA608Command> numList = new ArrayList<CEA608Command>();
			for(String hex:hexWords){
				if(hex.length()==4){
					short cmdWord=0;
					try{
						hex=hex.substring(0,4);
						// Values above 0x7FFF wrap to negative shorts but keep their bits; for
						// example, "942c" is 0x942C, which becomes -27604. A word that is not hex
						// is logged and skipped, and the rest of the line is still parsed.
						cmdWord=(short)Integer.parseInt(hex, 16);
						numList.add(new CEA608Command(captionType,(short)cmdWord));
					}catch(Exception e){
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-45-(-1), ""), 
																	JSON.getChars("", 37*63), 
																	this.getContextStr(), 
																	e.toString(),
																	hexString,
																	hex),
																	e);
					}
				}
			}//for string
			commands =(ArrayList<CEA608Command>)numList;
			return commands;
		}
	}//parseCommands
	
	//From SCC: the format of the timecode is : HH:MM:SS:FF, where HH is hours (from 0 to XX), MM is minutes (from 0 to 59), SS is seconds (from 0 to 59), and FF is "frames" (from 0 to 30, though this will typically be 0 to 24 or 0 to 29).
	public static long parseClockValue(String timeStr){
		long msecStart=0;
		if(timeStr==null||timeStr.length()<=0){
			return msecStart;
		}
		String[] timeParts = timeStr.split(Base64.lastIndexOf(-16-(-6), ""));
		try {
			if(timeParts.length>0){
				// Parts are taken from the right: frames, seconds, minutes, then hours, and any
				// further parts are ignored. For example, parts 1, 2, 3, 15 give 3600000 + 120000
				// + 3000 + 500 = 3723500 ms.
				for(int upi=timeParts.length-1;upi>=0;upi--){
					switch(timeParts.length-1-upi){
						case 3:
							msecStart+=Long.parseLong(timeParts[upi])*3600*1000;
							break;
						case 2:
							msecStart+=Long.parseLong(timeParts[upi])*60*1000;
							break;
						case 1:{
							// Up to three digits after a point are added as milliseconds exactly
							// as written, so "3.5" adds 3005. A leading point makes the whole rest
							// count as milliseconds.
							int fIdx=timeParts[upi].indexOf('.');
							if(fIdx<0)
								msecStart+=Long.parseLong(timeParts[upi])*1000;
							else if(fIdx==0){
								msecStart+=Long.parseLong(timeParts[upi].substring(1));			
							}else{
								msecStart+=Long.parseLong(timeParts[upi].substring(0,fIdx))*1000;
								
								String decimal = timeParts[upi].substring(fIdx+1);
								if(decimal.length()>3){
									decimal=decimal.substring(0,3);
								}
								if(!StringUtils.isEmpty(decimal)){
									msecStart+=Long.parseLong(decimal);
								}

							} 
							break;
						}
						case 0:{
							int frames=Integer.parseInt(timeParts[upi]);
							// Frames outside 1 to 30 add nothing. Frames are counted at 30 per
							// second, and the compound assignment truncates the double sum to
							// long; for example, 29 frames add 966.
							if(frames>0&&frames<31){
								msecStart+=((double)frames/30d*1000d);
							}
							break;
						}
					}
				}
			}
		} catch (NumberFormatException e) {
			// Any part that is not a number makes the whole result -1.
			msecStart=-1;
		}
		return msecStart;
	}//parseClockValue

	public CEA608ToTimedTextConverter getParser(){
		return this.parser;
	}
	
	public int getCaptionType() {
		return captionType;
	}
	/**
	 * Only commands created after this call carry the new type.
	 */
	public void setCaptionType(short captionType) {
		this.captionType = captionType;
	}

	
}
