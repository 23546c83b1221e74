/*
 * Binds the statistics database to application entries and sets its own log prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

public class StatsDatabaseApplication extends StatsDatabase<StatsEntryApplication> {

	public StatsDatabaseApplication() {
		this.className = Severity.getChars(5, "");
	}

}
