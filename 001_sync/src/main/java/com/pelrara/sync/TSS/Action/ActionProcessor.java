/*
 * Processes a batch of action objects, given the manager for outgoing actions.
 */
package com.pelrara.sync.TSS.Action;

public interface ActionProcessor {
	public void doWork(ActionMgr outgoing, ActionObject[] ao);
}
