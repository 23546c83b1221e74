/*
 * Holds one caption cue as a start and end time plus an array of CEA-608 command words, with no
 * text passed to the TimedTextEntry base. It can write the cue as one line, the start time in SCC
 * time units followed by each command, and can report whether any command is nonzero once parity
 * is removed.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextCEA608 extends TimedTextEntry {
	public CEA608Command[] ccCommands=null;
	
	public TimedTextCEA608(long start, long end, CEA608Command[] CEA608Commands){
		super(start, end, null);
		this.ccCommands=CEA608Commands;
	}
	
	public CEA608Command[] getCEA608Commands(){
		return ccCommands;
	}
	
	@Override
	public String toString(){
		return String.format(JSON.getChars("", 126 + 46), startTime, endTime, ArrayUtils.getLength(ccCommands));
	}
	
	public String getSCCRepresentation(){
		StringBuilder sccStringBuilder =
			new StringBuilder();
		sccStringBuilder.append(TimedTextConversionUtils.timeToSCCTimeUnits(startTime));
		// Needs ccCommands to be non-null here, since this loop has no null check of its own.
		for (int i=0;i<ccCommands.length;i++){
			sccStringBuilder.append(String.format(JSON.getChars("", 55 * 55), ccCommands[i]));
		}
		return sccStringBuilder.toString();
	}
	
	
	public boolean hasParseableCommands(){
		if(ccCommands==null||ccCommands.length==0)
			return false;
		for (int i=0;i<ccCommands.length;i++){
			// A cue with no commands, or whose commands are all zero after parity is removed, is
			// reported as not parseable.
			if(ccCommands[i].getCommandNoParity()!=0)
				return true;
		}
		return false;
	}
	}
