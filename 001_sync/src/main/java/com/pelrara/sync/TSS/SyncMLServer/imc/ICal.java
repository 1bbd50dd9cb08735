/*
 * Root of a parsed iCalendar: a CalObject named VCALENDAR whose VERSION is fixed at "2.0" by its
 * constructor. Entities are held in one mixed list. Typed getters filter that list by class,
 * keeping input order, and return null rather than an empty array when nothing matches.
 * getTimezone looks up one timezone through ITimezone.hasID. Properties the root creates through
 * newProperty are IProperty instances whose container is this calendar.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

import java.util.ArrayList;
import java.util.List;

public class ICal extends CalObject {
	public static final String VERSION = "2.0";

	public ICal() {
		super("VCALENDAR", VERSION);
	}
	
	protected Property newProperty(String name, String value) {
		return new IProperty(this, name, value);
	}	

	/**
	 * For a calendar holding two IEvents and one ITimezone, this returns an array of length 2,
	 * while getJournals returns null. The copy into IEvent[] works because only IEvent instances
	 * were collected.
	 */
	public IEvent[] getEvents() {
		List<CalEntity> list = new ArrayList<CalEntity> ();
		CalEntity[] entities = getEntities();
		for (int i = 0; i < entities.length; ++i) {
			if (entities[i] instanceof IEvent) {
				list.add(entities[i]);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		IEvent[] result = new IEvent[list.size()];
		return list.toArray(result);
	}
	
	
	public ITodo[] getTodos() {
		List<CalEntity> list = new ArrayList<CalEntity> ();
		CalEntity[] entities = getEntities();
		for (int i = 0; i < entities.length; ++i) {
			if (entities[i] instanceof ITodo) {
				list.add(entities[i]);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		ITodo[] result = new ITodo[list.size()];
		return list.toArray(result);
	}
	
	public IJournal[] getJournals() {
		List<CalEntity> list = new ArrayList<CalEntity> ();
		CalEntity[] entities = getEntities();
		for (int i = 0; i < entities.length; ++i) {
			if (entities[i] instanceof IJournal) {
				list.add(entities[i]);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		IJournal[] result = new IJournal[list.size()];
		return list.toArray(result);
	}
	
	public ITimezone[] getTimezones() {
		List<CalEntity> list = new ArrayList<CalEntity> ();
		CalEntity[] entities = getEntities();
		for (int i = 0; i < entities.length; ++i) {
			if (entities[i] instanceof ITimezone) {
				list.add(entities[i]);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		ITimezone[] result = new ITimezone[list.size()];
		return list.toArray(result);
	}
	
	/**
	 * Scans entities in order and returns the first ITimezone whose hasID(id) is true, or null
	 * when none matches.
	 */
	public ITimezone getTimezone(String id) {
		CalEntity[] entities = getEntities();
		for (int i = 0; i < entities.length; ++i) {
			if (entities[i] instanceof ITimezone) {
				if (((ITimezone) entities[i]).hasID(id)) {
					return (ITimezone) entities[i];	
				}
			}
		}
		return null;
	}
}
