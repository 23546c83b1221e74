/*
 * Holds one 16-bit caption command pair with its field number and derives parity-free bytes and a
 * channel or service number from it. The high byte sits in bits 8–15 and the low byte in bits 0–7,
 * each with bit 7 as parity.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608Command {
	public short command = 0;
	public short field = 0;

	public CEA608Command(short field, short command) {
		this.field = field;
		this.command = command;
	}
	
	public short getField() {
		return field;
	}
	
	public byte getHighByteNoParity() {
		// Masks off the high byte's parity bit before shifting down; e.g. command 0x9420 gives
		// 0x14.
		return (byte)((command & 0x7f00) >> 8);
	}
	
	public byte getLowByteNoParity() {
		return (byte)(command & 0xff & ~0x80);
	}
	
	public short getCommandNoParity() {
		return (short)(command & 0x7f7f);
	}
	
	public short getCCChannel() {
		return (short)((getHighByteNoParity() & 0x08) >> 3);
	}
	
	public short getCCService() {
		// Bit 3 of the parity-free high byte picks 0 or 1, and field 1 adds 2; e.g. 0x1C20 in
		// field 1 gives service 3.
		short nCCService = (short)((getHighByteNoParity() & 0x08) >> 3);
		if (field==1)
			nCCService += 2;
		return nCCService;
	}
	
	public String toString() {
		return String.format(JSON.getChars("", 11 * 61),field+1,command); 
	}
}
