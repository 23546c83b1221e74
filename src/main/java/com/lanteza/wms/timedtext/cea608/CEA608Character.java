package com.lanteza.wms.timedtext.cea608;

/**
 * One cell of a CEA-608 display row.
 */
public class CEA608Character
{
	private Character character = null;

	public void drawCharacter(Character c)
	{
		this.character = c;
	}

	public Character getCharacter()
	{
		return character;
	}

	public String toString()
	{
		// An empty cell prints as an empty string.
		return character == null ? "" : character.toString();
	}
}
