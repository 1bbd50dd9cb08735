/*
 * Holds the set of changed database paths along with the time they are new since and a back-level
 * server flag, and normalises path case according to configuration.
 */
package com.pelrara.sync.dca.access;

import com.pelrara.sync.util.Configuration;

import java.util.Date;
import java.util.Locale;
import java.util.Set;

/********************************************************************************
* A wrapper for the newSince TimeDate & the changes Set<String>
********************************************************************************/
public class ChangedDBsInfo {
	
	final Set<String> changes;
	long newSinceTime = 0;
	boolean backLevelServer = false;
	
	ChangedDBsInfo(Set<String> _changes) {
		this.changes = _changes;
	}

	/**
	 * Returns false for a duplicate; in case-insensitive mode the English locale gives every path
	 * the same lowercase form whatever the default locale.
	 */
	public boolean add(String dbPath) {
		if(Configuration.NTS_PUSH_MONITOR_DB_FILE_PATH_CASE_SENSITIVE.getBoolean())
			return changes.add(dbPath);
		else
			return changes.add(dbPath.toLowerCase(Locale.ENGLISH));
	}
	
	public long getNewSinceTime() {
		return newSinceTime;
	}
	
	public void setNewSinceTime(int newSinceSec, int newSinceMSec) {
		// The cast avoids int overflow; 12 s and 345 ms give 12345.
		this.newSinceTime = (((long) newSinceSec) * 1000) + newSinceMSec;
	}

	public boolean isBackLevelServer() {
		return backLevelServer;
	}
	
	public void setBackLevelServer() {
		this.backLevelServer = true;
	}
	
	public String toString() {
		return "ChangedDbsInfo newSince=(" + newSinceTime + ")=" + new Date(newSinceTime) + 
			" backLevelServer=" + backLevelServer + " changes=" + changes;
	}
	
}
