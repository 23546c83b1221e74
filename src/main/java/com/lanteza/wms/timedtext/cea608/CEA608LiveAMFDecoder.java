/*
 * Decodes caption byte blocks handed in with a timecode. Each block is unpacked into CEA-608
 * command pairs, which are wrapped as timed text and fed to the shared parser. Finished captions
 * and XDS data are then passed to listeners. lastCaptionDTS holds the time of the last valid pair.
 * Once the gap since then reaches idleTimeToFlushDecoder, the parser is flushed before the new
 * block is parsed. flush forces the same and resets the idle clock to the given time.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;

public class CEA608LiveAMFDecoder extends CEA608DecoderBase {
	private static final Class loggerClass = CEA608LiveAMFDecoder.class;
	
	public CEA608LiveAMFDecoder(IMediaStream stream) {
		super(stream);
	}

	public void flush(long timecode) {
		parser.flush();
		
		// notify any that we may have
		if (parser.hasPendingCaption())
			notifyCaptionsAdded(parser.getPendingCaptions());
		
		if (parser.hasPendingXDSData())
			notifyXDSAdded(parser.getPendingXDSData());
			
		lastCaptionDTS=timecode;
	}

	public void parseCaption(long timecode, byte[] data) {
		try {
			if (log608AsRaw)
				WMSLoggerFactory.getLogger(null).info(String.format(JSON.getChars("", 20 - 49),stream.getContextStr(),timecode,DebugUtils.formatBytesInSingleRow(data, 0, data.length)));

			if (lastCaptionDTS+idleTimeToFlushDecoder<=timecode) {
				parser.flush();
				lastCaptionDTS=timecode;
			}

			boolean parse = true;

			// After four skipped header bytes comes one flags byte, with bit 6 as the process flag
			// and the low five bits as the pair count. One more byte is skipped, then each pair
			// takes three bytes.
			int len = data.length;
			int index = 0;
			index++;
			index++;
			index++;
			index++;

			int flags = data[index++];
			boolean processFlag = (flags & 0x40)>0;
			boolean emFlag = (flags & 0x20)>0;

			int nCommands = (flags & 0x1f);

			if (processFlag == false)
				return;

			index++;
			// A block too short for its pair count is dropped; e.g. flags 0x43 needs 6 + 9 = 15
			// bytes.
			if (index + ((nCommands * 3))>len)
				return;

			ArrayList<CEA608Command> cea608Commands = new ArrayList<CEA608Command>();
			for(int i=0;i<nCommands;i++) {
				// Each entry is a header byte, whose bit 2 marks validity and whose low two bits
				// give the field, followed by the high and low command bytes.
				int ccHeader = data[index++];
				boolean validInd = (ccHeader & 0x4)>0;

				short ccField = (short)(ccHeader & 0x3);
				if (validInd == false) {
					index++;
					index++;
					continue;
				}

				// line up command into highByte and lowByte
				short tempCC = (short)(data[index++]<<8 & 0xff00);
				tempCC |= (short)(data[index++]&0xff);
				cea608Commands.add(new CEA608Command(ccField, tempCC));				
				// Only valid pairs refresh the idle clock, so a run of invalid entries still lets
				// the parser be flushed.
				lastCaptionDTS=timecode;
			}

			if (parse && cea608Commands.isEmpty()==false)
			{
				TimedTextCEA608 cea608 = new TimedTextCEA608(timecode,timecode,cea608Commands.toArray(new CEA608Command[cea608Commands.size()]));

				if (log608AsSCC && cea608.hasParseableCommands()) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(50 - 1, ""),stream.getContextStr(),cea608.getSCCRepresentation()));
				}
				
				parser.processNext(cea608);
			}

			if (parser.hasPendingCaption())
				notifyCaptionsAdded(parser.getPendingCaptions());

			if (parser.hasPendingXDSData())
				notifyXDSAdded(parser.getPendingXDSData());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(78 + 37, ""),e);
			e.printStackTrace();
		}
	}
}
