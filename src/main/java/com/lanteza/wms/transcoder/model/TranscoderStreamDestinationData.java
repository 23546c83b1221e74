/*
 * Data part of a destination: it records only its owning destination and always renders as the
 * same fixed text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public String toString()
	{			
		return JSON.getChars("", 55 * 43);
	}

}
