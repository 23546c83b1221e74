package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name was mapped to the media caster (repeater origin) name: the
 * mapped name, the name asked for and the rest of the play request.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	/**
	 * A play length of -1 and a start of 0 stay until they are filled from the play request.
	 */
	public double playLen = -1;
	public int playTransition = 0;
}
