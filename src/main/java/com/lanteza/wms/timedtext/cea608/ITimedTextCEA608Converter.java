/*
 * Turns the text caption entries of a timed text representation into CEA-608 data for one track.
 * init is given the context, whose application instance supplies the timed text properties that
 * apply.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext timedTextReaderContext);

	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String trackId, List<TimedTextEntry> captions);
}
