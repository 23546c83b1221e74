package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

/**
 * How UTF-8 characters are replaced before they are encoded as CEA-608 (loaded per vhost).
 */
public class CEACaptionConversionContext
{
	/**
	 * Keyed by the character to replace; an entry whose replacement is null leaves the character
	 * as it is.
	 */
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}
}
