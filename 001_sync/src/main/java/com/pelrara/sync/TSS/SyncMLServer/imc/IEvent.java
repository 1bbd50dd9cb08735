/*
 * Calendar component named VEVENT, created by IParser for BEGIN:VEVENT.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

/* ------------------------ ical/vevent ------------------------ */

public class IEvent extends ICalEntity {
	public IEvent(ICal ical) {
		super(ical, "VEVENT");
	}
}
