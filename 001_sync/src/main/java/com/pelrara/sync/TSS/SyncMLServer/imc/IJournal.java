/*
 * Calendar component named VJOURNAL, created by IParser for BEGIN:VJOURNAL.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

/* ------------------------ ical/vjournal ------------------------ */

public class IJournal extends ICalEntity {
	public IJournal(ICal ical) {
		super(ical, "VJOURNAL");
	}
}
