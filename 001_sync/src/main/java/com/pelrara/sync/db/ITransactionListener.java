package com.pelrara.sync.db;

/**
 * This interface can be used to fire events when a transaction ends.
 */
public interface ITransactionListener
{
	/** This method is invoked when a transaction ends */
	public void onTransactionEnd(boolean committed);
}
