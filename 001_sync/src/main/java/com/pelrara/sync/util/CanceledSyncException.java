package com.pelrara.sync.util;

/**
 * Thrown when a sync has been canceled
 *
 */
public final class CanceledSyncException extends RuntimeException {
	private static final long serialVersionUID = 759633323601078482L;

	/**
	 * This is unchecked, so it can leave sync code without a throws declaration.
	 */
	public CanceledSyncException(String msg) {
		super(msg);
    }

	public CanceledSyncException(String msg, Throwable ex) {
		super(msg,ex);
	}

}
