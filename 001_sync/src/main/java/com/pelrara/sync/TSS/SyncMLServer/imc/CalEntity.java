/*
 * Abstract base for components that belong to a CalObject, keeping the container fixed from
 * construction.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

public abstract class CalEntity extends DataObject {
	private final CalObject container;
	
	public CalEntity(CalObject container, String name) {
		super(name);
		this.container = container;
	}
	
	protected CalObject getContainer() {
		return container;
	}
}
