/*
 * Callback from a CEA-608 decoder: it passes listeners the caption entries and XDS commands it has
 * decoded, naming itself as their source.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions);

	public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> cmds);
}
