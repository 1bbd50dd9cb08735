/*
 * Carries the outcome of one session lookup: the ID asked for, one of the three status codes, and
 * the session when one was returned.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import java.io.Serializable;

public class SyncSessionResult {
	public int status;
	public String id;
	public Serializable session;
	public static final int STATUS_SESSION_NOT_FOUND = 1;
	public static final int STATUS_SESSION_BUSY = 2;
	public static final int STATUS_SESSION_RETURNED = 3;

	public SyncSessionResult(String id) {
		this.id = id;
	}
}
