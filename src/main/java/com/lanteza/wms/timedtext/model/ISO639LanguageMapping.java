/*
 * Holds one language's codes as public, mutable fields: a three-letter code, its alternative
 * three-letter codes, a two-letter code and a name.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class ISO639LanguageMapping
{
	public String twoLetter=null;
	public String threeLetter=null;
	public List<String> threeLetterAlternatives=null;
	public String name=null;
	
	/**
	 * Arguments run three-letter code, alternatives, two-letter code, name, which is not the field
	 * order.
	 */
	public ISO639LanguageMapping(String threeLetter,List<String> threeLetterAlternatives,String twoLetter,String name)
	{
		this.twoLetter=twoLetter;
		this.threeLetter=threeLetter;
		this.threeLetterAlternatives=threeLetterAlternatives;
		this.name=name;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.getChars("",19 - -44),Base64.lastIndexOf(45*63,""),this.threeLetter, this.threeLetterAlternatives, this.twoLetter, this.name);

	}
}
