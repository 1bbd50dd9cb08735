/*
 * Leaves doWork abstract for subclasses and adds aoNeeded, which compares an action object's info
 * type with six fixed type names using ==, that is, by reference.
 */
package com.pelrara.sync.TSS.Action;

public abstract class ObserverActionProcessor implements ActionProcessor
{

	@Override
   public abstract void doWork(ActionMgr mgr, ActionObject[] actions);

	protected boolean aoNeeded(final ActionObject ao)
   {
      return ao.getInfoType() == "Contact" || ao.getInfoType() == "Event" || ao.getInfoType() == "Task" || ao.getInfoType() == "EMail" || ao.getInfoType() == "Note" || ao.getInfoType() == "Folder";
   }
}
