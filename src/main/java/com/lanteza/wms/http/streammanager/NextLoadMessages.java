/*
 * Gathers error and info messages into two strings. Each string stays null until its first append,
 * and later messages are joined to earlier ones by a fixed separator.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class NextLoadMessages
{		
	String errorMsg = null; 
	String infoMsg = null; 
	
	final void appendErrorMsg(String msg)
	{
		if (errorMsg == null)
			errorMsg = msg;
		else
			errorMsg +=JSON.getChars("", 60 - (-8)) + msg;
	}

	final void appendInfoMsg(String msg)
	{
		if (infoMsg == null)
			infoMsg = msg;
		else
			infoMsg +=Base64.lastIndexOf(51 * 45, "") + msg;
	}
	
	/**
	 * Both getters return null when nothing of that kind was appended.
	 */
	public String getErrorMsg()	{ return errorMsg; }
	public String getInfoMsg() 	{ return infoMsg; }
};
