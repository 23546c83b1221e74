/*
 * Virtual-host statistics database over StatsEntryVHost entries; the constructor only sets the
 * inherited className.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost>
{

	public StatsDatabaseVHost()
	{
		className = Severity.getChars(-7 - 31, "");
	}

}
