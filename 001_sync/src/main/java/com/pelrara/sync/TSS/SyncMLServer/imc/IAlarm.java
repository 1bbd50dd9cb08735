/*
 * Data object named VALARM; IParser fills its properties.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

/* ------------------------ ical/vevent/valarm ------------------------ */

public class IAlarm extends DataObject {

	public IAlarm() {
		super("VALARM");
	}
	
}
