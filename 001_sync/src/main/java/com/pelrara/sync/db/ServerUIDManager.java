package com.pelrara.sync.db;

import com.pelrara.sync.db.queries.CountServerRows;
import com.pelrara.sync.db.queries.IncrementTsGlobalUIDNext;
import com.pelrara.sync.db.queries.InsertTsGlobalId;
import com.pelrara.sync.db.queries.SelectCafID;
import com.pelrara.sync.db.queries.SelectCafIDLock;
import com.pelrara.sync.db.queries.SelectTsGlobalIDOffset;
import com.pelrara.sync.db.queries.SelectTsGlobalIDServerLID;
import com.pelrara.sync.db.queries.SelectTsGlobalIDUIDNext;
import com.pelrara.sync.db.queries.UpdateIncrementCafIdCloud;
import com.pelrara.sync.db.queries.UpdateTsGlobalIDServerOffset;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;

import java.io.PrintStream;
import java.util.List;

/*
 * The ServerUIDManager provides unique integer IDs that relate to a single server
 * (determined by the server LID).
 *
 * Each server is assigned an offset between MINIMUM_SERVER_OFFSET and MAXIMUM_SERVER_OFFSET.
 * The offset selects a range of SERVER_UID_BLOCK_SIZE IDs:
 *
 * uidStart = offset * SERVER_UID_BLOCK_SIZE
 * uidMax   = (offset + 1) * SERVER_UID_BLOCK_SIZE - 1
 *
 * Within that range, IDs are prefetched from the database in blocks of BLOCK_UID_ALLOC_SIZE.
 * On Derby the offset is not used; IDs are taken from GUIDNEXT instead.
 */

public final class ServerUIDManager {

	// Number of UID values to get in one call to the database
	public static final long BLOCK_UID_ALLOC_SIZE = 50;

	/**
	 * Server LIDs from getServerUid start at this base, so changing it would move newly generated
	 * LIDs away from the range existing LIDs were drawn from.
	 */
	public static final long LEGACY_UID_BLOCK_SIZE = 50000000000000000L;  //DO NOT CHANGE THIS VALUE, LEGACY SERVERLIDS DEPEND ON IT
	/**
	 * With offsets 1 to 91, the highest uidMax is 92 * 10^17 - 1, which stays below Long.MAX_VALUE
	 * (about 9.22 * 10^18), so the range arithmetic cannot overflow a long.
	 */
	public static final long SERVER_UID_BLOCK_SIZE = 100000000000000000L;

	public static final long MINIMUM_SERVER_OFFSET = 1;
	public static final long MAXIMUM_SERVER_OFFSET = 91;

	// Static counters for the current lid
	private static long uidNext = 0;
	private static long uidCurrent = 0;
	private static long uidRemaining = 0;
	private static long uidStart = 0;
	private static long uidMax = 0;
	private static int uidOffset = 0;

	private static long serverLid = 0;
	private static String serverName = "";

	private static final Object SERVER_GETUID_SYNCHRO_OBJECT = new Object ();
	private static final Object INSERT_SERVER_SYNCHRO_OBJECT = new Object ();

	// Constructor is private - we don't need an instance
	private ServerUIDManager() { }

	public static void initialize (long lid, String name) throws ComponentNotStartedException {
		if (XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.db", "ServerUIDManager", "initialize", 98, 0, "ENTRY serverLid=" + lid + ", serverName= " + name);
		}

		serverLid = lid;
		serverName = name;

		//There is no need to compute the server offset if we are using Derby.
		if (TransactionManager.isCloudscape()) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", "ServerUIDManager", "initialize", 109, 0, "EXITING Continue to use GUIDNEXT for this Derby database");
			}
			return;
		}

		// A zero LID or a null or empty name is rejected before any database access, because the
		// offset row is keyed by LID and inserted with the name.
		if (serverLid != 0 && serverName != null && !serverName.isEmpty()) {
			try {
				uidOffset = validateServerOffset();
				// Both factors are long, so the product is computed in long; offset 3 gives
				// uidStart 3 * 10^17 and uidMax 4 * 10^17 - 1.
				uidStart = uidOffset * SERVER_UID_BLOCK_SIZE;
				uidMax = (uidOffset + 1) * SERVER_UID_BLOCK_SIZE - 1;
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "ServerUIDManager", "initialize", 130, 0,
						"Error Initializing Server UID Manager for Server LID " + lid + " and Name " + name + ".", e);
				}
				throw new ComponentNotStartedException ("Error Initializing Server UID Manager.", e);
			}

			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", "ServerUIDManager", "initialize", 134, 0,
					"EXITING serverLid=" + lid + ", serverName= " + name + ", uidOffset=" + uidOffset + " uidStart=" + uidStart);
			}
		} else {
			throw new ComponentNotStartedException ("Error Initializing Server UID Manager: serverLID= " + serverLid + ", serverName= " + serverName);
		}
	}

	/*
	 *  This method checks if this server's offset in the db is unique.
	 *  If other servers use the same offset, the server with the smallest lid among them
	 *  moves to the next unused offset; the others wait a bit and then check again.
	 *  This ensures that exactly one server will be changing its offset at any time.
	 *  The resulting offset must lie between MINIMUM_SERVER_OFFSET and MAXIMUM_SERVER_OFFSET.
	 */
	private static int validateServerOffset() throws PersistenceException {

		SelectTsGlobalIDUIDNext.ResultRow rr = SelectTsGlobalIDUIDNext.getOneRow(serverLid);

		/*
		 * If this server has no entry yet, add it.
		 */
		if (rr == null) {
			insertServerRow();
			// The insert may fail and only be logged inside its transaction, in which case rr
			// stays null here and the next line throws a NullPointerException.
			rr = SelectTsGlobalIDUIDNext.getOneRow(serverLid);
		}

		// The offset is read back from the database rather than taken from insertServerRow, so the
		// code always uses the stored value.
		int offset = rr.uidOffset;

		List<SelectTsGlobalIDOffset.ResultRow> rows = SelectTsGlobalIDOffset.getArrayList(offset);

		if (rows.size() > 1) { //If we see more than one server with this offset set, it's not unique
			long smallestLid = Long.MAX_VALUE;
			for (SelectTsGlobalIDOffset.ResultRow row: rows) {
				if (row.lid < smallestLid)
					smallestLid = row.lid;
			}

			// Only the server with the smallest LID moves, so among servers that share an offset
			// exactly one of them changes it, and the rest keep theirs.
			if (serverLid == smallestLid) { // Only change out the offset if this is the smallest lid of the list of lids
				                            // that have the same offset value. Setting the offsets this way will err on the side
											// of selecting values that are unused.
				CountServerRows.ResultRow countRows = CountServerRows.getOneRow();

				boolean foundNewOffset = false;
				int oldOffset = offset;
				// The search stops at MAXIMUM_SERVER_OFFSET. For example, with a duplicated offset 2,
				// it checks offsets 3, 4 and onward and takes the first one no row uses.
				for (int i = 1; (offset + i) <= MAXIMUM_SERVER_OFFSET ; i++) {
					if (SelectTsGlobalIDOffset.getArrayList(offset + i).size() == 0) {
						foundNewOffset = true;
						offset = offset + i;
						break;
					}
				}

				if (!foundNewOffset) {
					throw new PersistenceException ("Offset " + oldOffset + " for server " + serverLid + " is not unique.  Attempt to update offset did not find another valid value to use.");
				}

				final int newOffset = offset;
				// An update failure is only logged here, so the returned offset can differ from
				// the stored one; the next getUID call validates again and compares the two.
				TransactionManager.runInTransaction(new Runnable() {
					public void run() {
						try {
							UpdateTsGlobalIDServerOffset.execute(newOffset, serverLid);
						} catch (PersistenceException e) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.db", "ServerUIDManager", "run", 215, 0, e);
							}
						}
					}
				}, false);

				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.db", "ServerUIDManager", "validateServerOffset", 220, 0,
							"Server UID Offset was found to be not unique.  The value was updated from " + oldOffset + " to " + offset);
				}
			} else {
				//Sleep a bit to give some time for any migrations to occur
				try {
					// The random part spreads out the rechecks made by servers that collide, so
					// they do not all query at the same moment.
					if (Configuration.NTS_ACTIVE_ACTIVE_SERVER_REGISTRATION_USE_DELAY.getBoolean() && Gatekeeper.ACTIVE_ACTIVE_USE_DELAYS.isFeatureEnabled()) {
						Thread.sleep(Configuration.NTS_ACTIVE_ACTIVE_SERVER_REGISTRATION_BASE_DELAY.getLong() +
								(long) ((Math.random()) * Configuration.NTS_ACTIVE_ACTIVE_SERVER_REGISTRATION_RANDOM_DELAY.getLong()));
					}
				} catch (InterruptedException e) { /* no problem */ }

				// If the offset is still shared after the wait, this server refuses to continue
				// instead of handing out IDs from a range another server is also using.
				if (SelectTsGlobalIDOffset.getArrayList(offset).size() > 1) {
						throw new PersistenceException ("Offset " + offset + " for server " + serverLid + " is not unique.  Server with lid " + smallestLid + " must update its offset.");
				}
			}
		}

		// The range check runs after any reassignment, so a new offset found above
		// MAXIMUM_SERVER_OFFSET is also rejected.
		if(offset < MINIMUM_SERVER_OFFSET || offset > MAXIMUM_SERVER_OFFSET) {
			throw new PersistenceException ("Offset " + offset + " for server " + serverLid + " is outside acceptable range.");
		}

		return offset;
	}

	// This Server LID has not been registered with the database.
	// Associate this ServerLID with the given server name.
	private static void insertServerRow() throws PersistenceException {

		if (serverLid == 0 || serverName == null || serverName.isEmpty()) {
			throw new PersistenceException("Error Initializing Server UID Manager: serverLID= " + serverLid + " serverName= " + serverName);
		}

		//Make sure that the offset counts are consistent even with multiple servers registering simultaneously
		synchronized (INSERT_SERVER_SYNCHRO_OBJECT) {
			TransactionManager.runInTransaction(new Runnable() {
				public void run() {
					try {
						int offset = 1;
						// The table is locked before counting rows, so two servers cannot read the
						// same count and insert the same offset. The offset becomes the row count
						// plus one, for example 4 existing rows give offset 5.
						LockTable.execute("TS_GLOBAL_ID");
						CountServerRows.ResultRow rr = CountServerRows.getOneRow();
						if (rr != null) {
							offset = rr.count + 1;
						}
						InsertTsGlobalId.execute(serverLid, serverName, offset);
						// This unlock is skipped when an exception is thrown.
						LockTable.unlock();
						uidOffset = offset;
					} catch (DBConnectionsAllUsedException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.db", "ServerUIDManager", "run", 305, 0, e);
						}
					} catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.db", "ServerUIDManager", "run", 309, 0, e);
						}
					}
				}
			}, false);
		}

		//Sleep a bit to give some time for other servers to check in
		try {
			if (Configuration.NTS_ACTIVE_ACTIVE_SERVER_REGISTRATION_USE_DELAY.getBoolean() && Gatekeeper.ACTIVE_ACTIVE_USE_DELAYS.isFeatureEnabled()) {
				Thread.sleep(Configuration.NTS_ACTIVE_ACTIVE_SERVER_REGISTRATION_BASE_DELAY.getLong() +
						(long) ((Math.random()) * Configuration.NTS_ACTIVE_ACTIVE_SERVER_REGISTRATION_RANDOM_DELAY.getLong()));
			}
		} catch (InterruptedException e) { /* no problem */ }
	}

	/**
	 * Use this method when the only concern is generating a unique ID.
	 *
	 *  getUID () will fetch ids in groups of BLOCK_UID_ALLOC_SIZE from the datastore
	 *  thereby minimizing the frequency of db calls.
	 *
	 * @return unique primary key number
	 * @exception PersistenceException Database Exceptions are thrown to the caller
	 *
	 */
	public static long getUID () throws PersistenceException {

		// All the static counters are read and written only under this monitor;
		// discardRemainingUIDs also takes it before writing uidRemaining.
		synchronized (SERVER_GETUID_SYNCHRO_OBJECT) {

			long retval = 0;

			// The first ID of a new block is uidCurrent itself and uidRemaining counts the ones
			// left after it, so each block hands out BLOCK_UID_ALLOC_SIZE IDs.
			if (uidRemaining == 0) {
				if (TransactionManager.isCloudscape()) {
					TransactionManager.runInTransaction(new Runnable() {
						public void run() {
							try {
								UpdateIncrementCafIdCloud.execute();
								SelectCafID.ResultRow rr = SelectCafID.getOneRow();
								// On Derby, lguid 7 gives block start 350, and this call hands out
								// 350 to 399.
								uidCurrent = rr.lguid * BLOCK_UID_ALLOC_SIZE;
								uidRemaining = BLOCK_UID_ALLOC_SIZE - 1;
							} catch (DBConnectionsAllUsedException e) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.db", "ServerUIDManager", "run", 373, 0, e);
								}
							} catch (PersistenceException e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.db", "ServerUIDManager", "run", 377, 0, e);
								}

							}
						}
					}, false);
				} else {

					// The offset is validated again for every block, so a reassignment made by
					// another server is picked up before any more IDs are handed out.
					int offset = validateServerOffset();
					if (offset != uidOffset) {
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning("com.pelrara.sync.db", "ServerUIDManager", "getUID", 391, 0,
									"UID Offset for server " + serverName + ", LID " + serverLid + " changed from " + uidOffset + " to " + offset);
						}

						uidOffset = offset;
						uidStart = uidOffset * SERVER_UID_BLOCK_SIZE;
						uidMax = (uidOffset + 1) * SERVER_UID_BLOCK_SIZE - 1;
					}

					TransactionManager.runInTransaction(new Runnable() {
						public void run() {
							try {
								IncrementTsGlobalUIDNext.execute(serverLid);

								SelectTsGlobalIDUIDNext.ResultRow resultRow = SelectTsGlobalIDUIDNext.getOneRow(serverLid);
								if (resultRow == null) {
									throw new PersistenceException("Row does not exist for server " + serverLid + ", unable to generate Unique ID.");
								}
								// If the stored offset has changed since validation, computing
								// from the stale uidStart would produce IDs in the wrong range.
								if (resultRow.uidOffset != uidOffset) {
									throw new PersistenceException("Offset changed for server " + serverLid + ", unable to generate Unique ID.");
								}
								// With uidNext 7 and offset 3, the block starts at 7 * 50 + 3 *
								// 10^17.
								uidCurrent = resultRow.uidNext * BLOCK_UID_ALLOC_SIZE + uidStart;
								uidRemaining = BLOCK_UID_ALLOC_SIZE - 1;
							} catch (DBConnectionsAllUsedException e) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.db", "ServerUIDManager", "run", 426, 0, e);
								}
							} catch (PersistenceException e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.db", "ServerUIDManager", "run", 430, 0, e);
								}

							}
						}
					}, false);
				}

				// The transactions only log their failures, so an unchanged zero count is the only
				// sign that no new block was fetched.
				if (uidRemaining == 0) {
					throw new PersistenceException ("Unable to generate unique ID");
				}
				retval = uidCurrent;
			} else {
				retval = ++uidCurrent;
				uidRemaining--;
			}

			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.db", "ServerUIDManager", "getUID", 448, 0, retval);

			return retval;
		}
	}


	/**
	 * Use this method when generating a LID for a server object.
	 *
	 * Check whether this server has been registered in the ts_global_id table. If yes, return its lid.
	 * If no, generate a LID of LEGACY_UID_BLOCK_SIZE + CAF_ID.lguid * BLOCK_UID_ALLOC_SIZE
	 * plus a random value below BLOCK_UID_ALLOC_SIZE.
	 *
	 * @return the registered or newly generated server LID
	 * @exception PersistenceException Database Exceptions are thrown to the caller
	 *
	 */
	public static long getServerUid (String _serverName) throws PersistenceException {

		synchronized (SERVER_GETUID_SYNCHRO_OBJECT) {

			SelectTsGlobalIDServerLID.ResultRow rr = SelectTsGlobalIDServerLID.getOneRow(_serverName);
			//If the server is already registered, just return its lid
			if (rr != null && rr.lid  != 0) {
				return rr.lid;
			}

			//Find a random-ish number in the legacy range
			uidNext = 0;
			TransactionManager.runInTransaction(new Runnable() {
				public void run() {
					try {
						// Reading the row with a lock serializes the increment against other
						// servers doing the same.
						SelectCafIDLock.getOneRow(); //Acquire the lock
						UpdateIncrementCafIdCloud.execute();
						SelectCafID.ResultRow row = SelectCafID.getOneRow();
						uidNext = row.lguid;
					} catch (DBConnectionsAllUsedException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.db", "ServerUIDManager", "run", 490, 0, e);
						}
					} catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.db", "ServerUIDManager", "run", 494, 0, e);
						}
					}
				}
			}, false);

			// Zero is the sentinel set before the transaction, and it stays zero if the
			// transaction fails.
			if (uidNext == 0) {
				throw new PersistenceException ("Exception trying to generate server LID, unable to obtain value from GUIDNEXT.");
			}

			// lguid 10 gives 5 * 10^16 + 500 + r, where r is a random number from 0 to 49, so the
			// result can match the LID of another server only if both draw the same lguid.
			long uid  = LEGACY_UID_BLOCK_SIZE + (uidNext * BLOCK_UID_ALLOC_SIZE) + ((int)(0 + (Math.random() * BLOCK_UID_ALLOC_SIZE)));
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.db", "ServerUIDManager", "getServerUid", 508, 0, uid);

			return uid;
		}
	}


	/**
	 * Erases any remaining PK values of the current block,
	 * so that the next getUID () call fetches a new block.
	 */
	public static void discardRemainingUIDs() {
		// This write is under SERVER_GETUID_SYNCHRO_OBJECT, so it cannot interleave with a
		// concurrent getUID call.
		synchronized (SERVER_GETUID_SYNCHRO_OBJECT) {
			uidRemaining = 0;
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.db", "ServerUIDManager", "discardRemainingUIDs", 521, 0, uidRemaining);
	}
	/*
	 * Allows percentage calculations for CAF_ID usage.
	 */
	public static int getPercentUniqueKeysAvailable() {
		if (TransactionManager.isCloudscape()) {
			try {
				SelectCafID.ResultRow row = SelectCafID.getOneRow();
				// The divisor is 2^63, so the result is the share of the positive long range that
				// is still unused.
				return (int) (( Long.MAX_VALUE - (row.lguid * BLOCK_UID_ALLOC_SIZE)) / 9.223372036854775808E18 * 100.0);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "ServerUIDManager", "getPercentUniqueKeysAvailable", 542, 0, e);
				}
			}
		}

		// A value of zero means initialize or getUID has not set the counter yet, and 100 is
		// reported in that case.
		if (uidMax == 0 || uidCurrent == 0) {
			return 100;
		}

		// 1.0E17 equals SERVER_UID_BLOCK_SIZE, so the result is the share of this server's range
		// that is left.
		return (int)((uidMax - uidCurrent) / 1.0E17 * 100.0);
	}

	/*
	 * Allows percentage calculations for CAF_ID usage related to assigning
	 * Server IDs in the lowest range.
	 */
	public static int getPercentServerIDKeysAvailable() {
		//Not tracked for Derby
		if (TransactionManager.isCloudscape()) {
			return 100;
		}

		try {
			SelectCafID.ResultRow row = SelectCafID.getOneRow();
			// 5.0E16 equals LEGACY_UID_BLOCK_SIZE; the value goes negative once lguid * 50 passes
			// it.
			return (int) ((LEGACY_UID_BLOCK_SIZE - (row.lguid * BLOCK_UID_ALLOC_SIZE )) / 5.0E16 * 100.0);

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "ServerUIDManager", "getPercentServerIDKeysAvailable", 577, 0, e);
			}
		}

		// Reached only when the query fails.
		return 100;
	}

	/**
	 * This reads the counters without the monitor, so the values may come from different moments.
	 */
	public static String dumpUIDData(PrintStream fileOut) {
		StringBuilder sb = new StringBuilder(500);
		String ls = System.getProperty ("line.separator");
		sb.append("ServerName: ").append(serverName).append(ls);
		sb.append("isDerby: ").append(TransactionManager.isCloudscape()).append(ls);
		sb.append("ServerLid: ").append(serverLid).append(ls);
		sb.append("uidStart: ").append(uidStart).append(ls);
		sb.append("uidMax: ").append(uidMax).append(ls);
		sb.append("uidOffset: ").append(uidOffset).append(ls);
		sb.append("uidCurrent: ").append(uidCurrent).append(ls);
		sb.append("uidRemaining: ").append(uidRemaining).append(ls);
		sb.append("Percent Keys Available: ").append(getPercentUniqueKeysAvailable()).append(ls);
		sb.append("Percent Server IDs Available: ").append(getPercentServerIDKeysAvailable()).append(ls);

		if (fileOut != null) {
			fileOut.print(sb.toString());
			fileOut.flush();
		}
		return sb.toString();
	}

}
