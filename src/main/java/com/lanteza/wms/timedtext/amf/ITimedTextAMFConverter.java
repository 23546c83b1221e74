/*
 * Turns the timed text entries of one language in a representation into a list of TimedTextAMF
 * items; init hands the converter the timed text context.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext ctx);

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation tTextRep, String language, List<TimedTextEntry> timedTextEntries);
}
