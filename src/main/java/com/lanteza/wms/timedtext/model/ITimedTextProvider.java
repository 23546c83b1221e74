package com.lanteza.wms.timedtext.model;

/**
 * What every timed text provider (VOD or live) offers: its name, source type, language renditions
 * and the interfaces (AMF, WebVTT, CEA-608) it supports.
 */
public interface ITimedTextProvider
{
	public String getName();

	public String getSourceType();

	/**
	 * Callers check for an interface (AMF, WebVTT, CEA-608) before casting the provider to it.
	 */
	public boolean supportsInterface(Class<?> interfaceType);

	/**
	 * Returns null for a language the provider has no rendition for.
	 */
	public TimedTextLanguageRendition getLanguageRendition(String languageId);

	public TimedTextRepresentation getTimedTextRepresentation();
}
