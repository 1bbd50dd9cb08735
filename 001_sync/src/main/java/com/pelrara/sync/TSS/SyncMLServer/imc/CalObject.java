/*
 * Abstract base for calendar roots: keeps an ordered list of CalEntity children and, through its
 * constructor, a VERSION property.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

import java.util.ArrayList;
import java.util.List;

public abstract class CalObject extends DataObject {
	private final List<CalEntity> calEntities = new ArrayList<CalEntity> ();
	
	public CalObject(String name, String version) {
		super(name);
		// Runs during the super constructor, so a subclass's newProperty must not rely on its own
		// fields.
		setProperty(newProperty("VERSION", version));
	}
	
	public CalEntity[] getEntities() {
		CalEntity[] result = new CalEntity[calEntities.size()];
		return calEntities.toArray(result);
	}

	public void addEntity(CalEntity entity) {
		calEntities.add(entity);
	}
	
	protected abstract Property newProperty(String name, String value);
}
