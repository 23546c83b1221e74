// Stand-in for jid3lib's org.farng.mp3.id3.AbstractID3v2Frame: called members only.
package org.farng.mp3.id3;

import org.farng.mp3.AbstractMP3FragmentBody;

/**
 * One ID3v2 frame: its identifier ("TIT2", "APIC", ...; for TXXX the description follows, as jid3lib does) and its body.
 */
public class AbstractID3v2Frame
{
	private String identifier;
	private AbstractMP3FragmentBody body;

	public AbstractID3v2Frame(String identifier, AbstractMP3FragmentBody body)
	{
		this.identifier = identifier;
		this.body = body;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public AbstractMP3FragmentBody getBody()
	{
		return body;
	}
}
