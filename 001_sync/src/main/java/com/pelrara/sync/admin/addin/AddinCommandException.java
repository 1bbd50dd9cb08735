/*
 * Signals a failure in an add-in command, handing an optional message and cause straight to the
 * SyncException constructors.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.util.SyncException;

public class AddinCommandException extends SyncException
{
	private static final long serialVersionUID = -575712255629470192L;

	public AddinCommandException() {
	}
	
	public AddinCommandException(String msg) {
		super(msg);
	}
	
	public AddinCommandException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
