/*
 * Calendar component tied to an ICal, holding nested IAlarm objects apart from its properties.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

import java.util.ArrayList;
import java.util.List;

public class ICalEntity extends CalEntity {
	private final List<IAlarm> alarms = new ArrayList<IAlarm> ();

	public ICalEntity(ICal ical, String name) {
		super(ical, name);
	}
	
	/**
	 * The cast holds because the only constructor takes an ICal.
	 */
	public ICal getICal() {
		return (ICal) getContainer();
	}

	public IAlarm[] getAlarms() {
		IAlarm[] result = new IAlarm[alarms.size()];
		return alarms.toArray(result);
	}
	
	public void addAlarm(IAlarm alarm) {
		alarms.add(alarm);
	}
}
