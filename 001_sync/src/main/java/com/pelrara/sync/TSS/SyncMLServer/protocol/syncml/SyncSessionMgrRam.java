/*
 * Keeps sessions in an in-memory map keyed by random IDs and removes idle ones on a repeating
 * timer. add reserves an ID with an empty holder and save parks the session there. get lends the
 * session out by emptying the holder, so a second request that arrives at the same time sees it as
 * busy, and end removes it. Every access to the map synchronizes on it. Each get and save
 * refreshes the holder's timestamp, which the reaper compares against the configured expiration.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SyncSessionMgrRam extends SyncSessionMgrBase implements
		WallClock.Alarmable {
	/**
	 * Slot for one session ID; a null session means either that nothing has been saved yet or that
	 * get has lent the session out.
	 */
	protected class SessionHolder {
		SyncSessionSyncMLCommonBase session = null;
		long timestamp;

		public String toString() {
			// The date is shown only when the timestamp is nonzero.
			return "SyncSessionMgrRam$SessionHolder{" + "Timestamp="
					+ this.timestamp
					+ (0L != this.timestamp ? " (" + new Date(this.timestamp)
							+ ")" : "") + ", " + this.session + "}";
		}
	}

	private final Map<String, SessionHolder> sessions = new HashMap();
	private final int reaperInterval = Configuration.NTS_SYNCML_SESSION_REAPER_INTERVAL
			.getInt();
	/**
	 * The configured expiration is in seconds; multiplying by 1000L does the arithmetic in long,
	 * so large settings cannot overflow an int.
	 */
	private final long timeoutInMillis = Configuration.NTS_SYNCML_SESSION_EXPIRATION
			.getInt() * 1000L;
	private static final String ALARM_NAME = "SessionReaper-SyncSessionMgrRam";
	private static final int SESSION_ID_BYTES = 16;
	private static final SecureRandom sessionIdRandom = new SecureRandom();

	/**
	 * Schedules the first reaper run; alarmCallback schedules each run after that.
	 */
	public SyncSessionMgrRam() {
		WallClock.getInstance().addAlarm(
				"SessionReaper-SyncSessionMgrRam",
				this.reaperInterval, this);
	}

	public void alarmCallback() {
		// Holders left untouched for longer than the timeout are removed. With a 600-second
		// expiration, a holder last stamped 601 seconds ago is older than expireTime and goes,
		// while one stamped 599 seconds ago stays.
		long expireTime = System.currentTimeMillis() - this.timeoutInMillis;

		int count = 0;
		try {
			synchronized (this.sessions) {
				// Removing through the iterator lets entries be dropped during iteration without a
				// ConcurrentModificationException.
				Iterator i = this.sessions.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry) i.next();
					SessionHolder sh = (SessionHolder) entry.getValue();
					if (sh.timestamp < expireTime) {
						i.remove();
						count++;
					}
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
						"alarmCallback", 88, 0, e);
		} finally {
			// Scheduling again in finally keeps the reaper running even when a sweep throws.
			WallClock.getInstance().addAlarm(
					"SessionReaper-SyncSessionMgrRam",
					this.reaperInterval, this);
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
					"alarmCallback", 94, 0, "count=" + count);
	}

	/**
	 * Drops every session when the clock shuts the alarm down.
	 */
	public void alarmShutdown() {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
					"alarmShutdown", 106, 0);
		try {
			synchronized (this.sessions) {
				this.sessions.clear();
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
						"alarmShutdown", 116, 0, e);
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
					"alarmShutdown", 118, 0);
	}

	protected SyncSessionResult get(String id) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
					"get", 131, 0, id);
		SyncSessionResult result = new SyncSessionResult(id);
		synchronized (this.sessions) {
			// An unknown ID, including one the reaper has already expired, yields
			// STATUS_SESSION_NOT_FOUND with no session.
			SessionHolder sh = this.sessions.get(id);
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
						"get", 136, 0, "SessionHolder = " + sh);
			if (sh == null) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
							"get", 139, 0, "Session not found");
				result.status = SyncSessionResult.STATUS_SESSION_NOT_FOUND;
				return result;
			}
			Serializable session = sh.session;
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
						"get", 144, 0, "Got Session " + session);
			// The session is handed out once; a null session marks it as busy
			sh.session = null;
			// The timestamp is refreshed on every lookup, busy or not, so a session in use is not
			// reaped while requests keep arriving.
			sh.timestamp = System.currentTimeMillis();
			result.session = session;
			// Example: calling add and then get before any save returns STATUS_SESSION_BUSY,
			// because the holder is still empty.
			result.status = (session == null ? SyncSessionResult.STATUS_SESSION_BUSY : SyncSessionResult.STATUS_SESSION_RETURNED);
		}
		return result;
	}

	protected String add()
			throws IOException {
		SessionHolder sh = new SessionHolder();
		sh.timestamp = System.currentTimeMillis();
		// Up to 2048 random IDs are tried, and one already in the map is skipped. If every try
		// collides the method returns null, which makeSession passes on. The holder starts empty,
		// so the ID is reserved before any session is saved.
		byte[] idBytes = new byte[SESSION_ID_BYTES];
		// Session id: random bytes from a cryptographic source, Base64 encoded
		for (int i = 0; i < 2048; i++) {
			sessionIdRandom.nextBytes(idBytes);
			String id = Base64.encode(idBytes);
			synchronized (this.sessions) {
				if (this.sessions.containsKey(id))
					continue;
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
							"add", 181, 0, "Caching session " + id);
				this.sessions.put(id, sh);
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
						"add", 184, 0, id);
			return id;
		}

		return null;
	}

	/**
	 * Files a session under its ID, creating the holder again if the reaper removed it in the
	 * meantime. If the holder already holds a session the call does nothing, so the first session
	 * saved wins and its timestamp is left as it was.
	 */
	protected void save(String id, SyncSessionSyncMLCommonBase session) {
		synchronized (this.sessions) {
			SessionHolder sh = this.sessions.get(id);
			if (sh == null) {
				sh = new SessionHolder();
				this.sessions.put(id, sh);
			}
			if (sh.session != null)
				return;

			sh.session = session;
			sh.timestamp = System.currentTimeMillis();
		}
	}

	/**
	 * Once the entry is removed, later get calls for this ID report not found.
	 */
	protected void end(String id) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncSessionMgrRam",
					"end", 228, 0, id);
		synchronized (this.sessions) {
			this.sessions.remove(id);
		}
	}

	/**
	 * Writes a header with the current time and the entry count, then one key=holder line per
	 * entry, all under the map lock so the count matches the lines.
	 */
	public void printStatus(PrintStream out) {
		synchronized (this.sessions) {
			out.append("-- Sync Session Manager RAM (")
					.append(new Date().toString()).append(")  (")
					.append(Integer.toString(this.sessions.keySet().size()))
					.append(") --").append(ISyncConstants.CRLF);
			out.flush();
			for (String key : this.sessions.keySet()) {
				out.append(key);
				out.append('=');
				out.append(this.sessions.get(key).toString());
				out.append(ISyncConstants.CRLF);
			}
		}
	}
}
