/*
 * Pairs a caption source character with its replacement character. Only the replacement is read
 * back, while toString formats both characters alongside their numeric codes.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEAUTF8CharacterMapping {
	private Character source;
	private Character replacement;
	
	public CEAUTF8CharacterMapping(Character source, Character replacement) {
		this.source=source;
		this.replacement=replacement;
	}
	
	public Character getReplacement() {
		return replacement;
	}
	
	public String toString() {
		return String.format(Base64.lastIndexOf(55 * 3, ""),(int)source.charValue(),source,(int)replacement.charValue(),replacement);
	}
}
