package com.pelrara.sync.util;

/**
 *  An interface indicating than an object's done flag can be modified
 *
 */
public interface IWaitObjectWithDone {

	/**
	 * Reports whether the done flag has been set.
	 */
	public boolean isDone(); 
 	public void setDone( boolean done );
}
