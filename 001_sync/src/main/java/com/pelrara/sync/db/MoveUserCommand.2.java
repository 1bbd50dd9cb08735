package com.pelrara.sync.db;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.DeleteMoveUserMove;
import com.pelrara.sync.db.queries.InsertMoveUserMove;
import com.pelrara.sync.db.queries.MoveSelectPush;
import com.pelrara.sync.db.queries.MoveSelectSchema;
import com.pelrara.sync.db.queries.SelectAllFromAccount;
import com.pelrara.sync.db.queries.SelectMoveUserWithAccountId;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.LoadBalancerUnserviceableRequestException;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TDSUser;
import com.pelrara.sync.util.TDSUtil;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Command that moves a single user: it binds the user to this server, checks schemas,
 * pushes and validates data, records the outcome and cleans up admin records.
 */
public class MoveUserCommand extends MoveUser {

	/**
	 * user forcing move.
	 */
	public boolean isForce = false;

	/**
	 * user forcing preserve.
	 */
	public boolean isPreserve = false;

	/**
	 * name of the user being moved
	 */
	public String user;

	/**
	 * sub info of the user being moved
	 */
	public TDSUser tdsUser = null;

	/**
	 * Account Table Row for the user being moved
	 */
	public SelectAllFromAccount.ResultRow[] accountResultRow;

	/**
	 * AccountId of the user moving from this server
	 */
	long oldAccId;

	/**
	 * AccountId of the user being moved, cached before.
	 */
	public UserCacheManager.AccountIdCached accountId;

	/**
	 * AccountId of the user already present on the destination server
	 */
	long preExistAccId;

	/**
	 * Start time of Move, in milliSeconds
	 */
	private long startTime = System.currentTimeMillis();

	/**
	 * This method executes a single move user command.
	 * @return true if the move is a success else false
	 */
	public boolean executeMove() {

		// Reset here because the field initializer runs at construction, which may be well before
		// execution; every elapsed-time histogram entry below is measured from this point.
		startTime = System.currentTimeMillis();
		Set<String> failureSet = new HashSet<String>();
		boolean moveSuccess = false;
		boolean isBindTarget = false;
		Stats.inc("Move.Count.Attempted");

		try {
			if (Configuration.isInstallLotusLive()) {
				if (!TDSUtil.validateMove(tdsUser)) {
					Stats.inc("Move.Count.Failed");
					return false;
				}
			}

			if (!createConnection()) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand",
							"executeMove", 450, 0,"MoveUser: Unable to establish connection to destination database server.");
				}
				return markMoveCompleted(false, isForce);
			}

			//get the row for this user from the account table
			accountResultRow = SelectAllFromAccount.getArray(user);

			// More than one account row means duplicates, and the move is refused. The cached
			// account id is still loaded before markMoveCompleted runs.
			if (accountResultRow != null && accountResultRow.length > 1) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 458, 0,"MoveUser: Multiple account rows for specified user. Unable to move with duplicates.");
				}

				accountId = UserCacheManager.getInstance().getAccountIdCached(user);
				return markMoveCompleted(false, isForce);
			} else if (accountResultRow != null && accountResultRow.length == 1) {
				accountId = UserCacheManager.getInstance().getAccountIdCached(user);

				// Both "in progress" and "already succeeded" return false without calling
				// markMoveCompleted, so the existing move state is never overwritten. Only the
				// failure count and the time histogram change.
				if(accountId.isMoveInProgress()){
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 467, 0,"MoveUser: User is already in \"Move in Progress\" state.");
					}

					Stats.inc("Move.Count.Failed");
					Stats.addToHistogram(
							"Move.Time.Histogram.",
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
							(int) ((System.currentTimeMillis() - startTime)/1000));

					return false;
				}

				if (accountId.isTravelerMoveSucceeded()){
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 476, 0,"MoveUser: User is already in \"Move Succeeded\" state.");
					}

					Stats.inc("Move.Count.Failed");
					Stats.addToHistogram(
							"Move.Time.Histogram.",
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
							(int) ((System.currentTimeMillis() - startTime)/1000));

					return false;
				}

				oldAccId = accountResultRow[0].retAccountId;

				//bind the user to this server
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 486, 0,"MoveUser: Binding " + user + " to this server.");

				}
				// The binding happens before the move-record checks, so every later early return
				// leaves the user bound here. 3600000 is 60 * 60 * 1000. Binding failures surface
				// as UserPermBoundException or LoadBalancerUnserviceableRequestException, which
				// are caught at the end and marked as a failed move.
				LoadBalancer.getInstance().bindToLocal(user,
						accountResultRow[0].retAccountId,
						3600000L,
						true,
						true);

				try {
					String serverHostname = DominoConfig.getFullHostname();
					// An empty server name falls back to the full hostname, so the move record
					// always stores a non-empty owner.
					String serverName = DominoConfig.getServerName().isEmpty() ? serverHostname : DominoConfig.getServerName();

					SelectMoveUserWithAccountId.ResultRow rr = SelectMoveUserWithAccountId.getOneRow(oldAccId);

					if(rr == null) {
						InsertMoveUserMove.execute(oldAccId, serverName, 8L);
					} else {
						// Another server owns the move record only if its name matches neither
						// this server's name nor its hostname. Without force the command stops
						// here without calling markMoveCompleted, so that server's move state is
						// left untouched.
						if(!rr.domName.equalsIgnoreCase(serverName) && !rr.domName.equalsIgnoreCase(serverHostname)) {
							if(!isForce) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 539, 0, "MoveUser: Detected another server " + rr.domName + " executing move for this user. This server will not perform any actions for the user.");
								}
								Stats.inc("Move.Count.Failed");
								return false;
							}
						}
						// Force replaces any existing record, including one this server already
						// owns, by deleting it and inserting a fresh one. Without force, a record
						// already owned by this server is kept as it is.
						if (isForce) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 547, 0, "MoveUser: Detected another server " + rr.domName + " executing move for this user. Force action is enabled, this server will now execute the user move and will override the existing move.");
							}
							DeleteMoveUserMove.execute(oldAccId);
							InsertMoveUserMove.execute(oldAccId, serverName, 8L);
						}
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 555, 0, e);
					}
					Stats.inc("Move.Count.Failed");
					return false;
				}

				//Do not perform dest validation for TDS only users.
				if(Configuration.isInstallLotusLive() && null != tdsUser) {
					// Inactive users, and users who subscribe to neither service, are marked
					// succeeded with no schema check and no data transfer.
					if(!tdsUser.isActive() || (!tdsUser.isTravelerSubscriber() && !tdsUser.isHawthornSubscriber())) {
						return markMoveCompleted(true, isForce);
					}
				}

				//make sure we're pulling from a receiving server that matches our schema version exactly
				MoveSelectSchema.ResultRow destSchema = MoveSelectSchema.getOneRowMoveManager();
				MoveSelectSchema.ResultRow thisSchema = MoveSelectSchema.getOneRow();
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 570, 0, "MoveUser: Pushing server schema: "
							+ thisSchema.schemaVersion+" Pulling server schema: " + destSchema.schemaVersion);
				}
				// Reads the destination's account row before any flags are set or data is pushed.
				// A non-null result means the user already has data on the destination.
				SelectAllFromAccount.ResultRow preExistAccIdRR = SelectAllFromAccount.getOneRowMoveManager(user);
				// Schemas must match exactly, ignoring case. On a mismatch nothing has been pushed
				// and no move flags have been set.
				if (!destSchema.schemaVersion.equalsIgnoreCase(thisSchema.schemaVersion)){
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 577, 0,
								"MoveUser: Receiving server's schema does not match. This server schema is "
										+ thisSchema.schemaVersion+". The destination server schema is "
										+destSchema.schemaVersion);
					}
					return markMoveCompleted(false, isForce);
				} else {
					// The move-in-progress flags are set only after the schema check passes.
					accountId.setAllMoveFlags(true,false,false,false);

					//do the prePush operations
					List<MoveSelectPush.ResultRow> rs = prePushMove();

					//prevent sync
					preventSync();

					// When data already exists on the destination and preserve is off, that data
					// is deleted before the pull. The exception is when the destination account is
					// the current bind target; then its data is kept.
					if (preExistAccIdRR != null && !isPreserve) {
						preExistAccId = preExistAccIdRR.retAccountId;
						isBindTarget = checkBindTable(preExistAccId);
						if (!isBindTarget) {
							//Delete move from destination
							deleteMove(false);
						}
					}

					//the preserve flag and data on the destination cause us to do nothing
					if (isBindTarget || (preExistAccIdRR != null && isPreserve)) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 614, 0, "MoveUser: Data exists on target server for user " +
								user +". Preserving data and marking move state as succeeded.");
						}
					}
					//execute the move (pull queries)
					else if (!isPreserve || preExistAccIdRR == null) {
						failureSet = exceuteMoveQueries(false, rs);
						// A null result means the pull could not run at all. The command returns
						// false without marking the move completed.
						if (null == failureSet) return false;
					}

					//determine whether the move is a success and update the accountTable

					//success if no failures and no integrity check detects a problem
					if(!isBindTarget && (!isPreserve || preExistAccIdRR == null)) {
						if(failureSet.isEmpty() && validateMove(false)) {
							moveSuccess = markMoveCompleted(true, isForce);
						} else {
							moveSuccess = markMoveCompleted(false, isForce);
						}
					}
					else {
						moveSuccess = markMoveCompleted(true, isForce);
					}

					//logging
					if (moveSuccess) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 638, 0, "MoveUser: User Move for " +
								user + " succeeded.");
						}
					} else {
						// With force, markMoveCompleted can still report failure; the failing
						// tables are logged either way.
						if (isForce) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 642, 0,
									"MoveUser: User Move for " + user +
									" failed, but marking as succeeded due to -Force flag. Exceptions caught moving these tables: ");
							}
							for (String m: failureSet) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 646,0,"MoveUser: " + m);
								}
							}
						} else {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 651, 0, "MoveUser: User Move for " +
									user + " failed, exceptions caught moving these tables: ");
							}
							for (String m: failureSet) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 654, 0, "MoveUser: " + m);
								}
							}
						}
					}

					//delete admin records after a successful move

					if (moveSuccess) {
						// Admin records are cleaned up only after success, and a failed cleanup
						// does not change the returned result.
						if(deleteAdminRecords()) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 662, 0,
										"MoveUser: Successfully deleted Admin records for " + user + " post-move.");
							}
						} else {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 666, 0,
										"MoveUser: Failed to delete Admin records for " + user + " post-move.");
							}
						}
					}
					return moveSuccess;
				}
			}
			// move beyond this point only to handle lotus live "only tds" users
			else {
				// this user doesn't exist, so we assume this only has tds records...
				Stats.inc("Move.Count.TDSOnly");

				// for this case we need to modify the tds records...
				if (Configuration.isInstallLotusLive() && null != tdsUser
						&& tdsUser.isTravelerPoolUser() && tdsUser.isTravelerSubscriber()) {
					if(XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 496, 0, "Updating TDS records for user " + tdsUser.getDNName());
					}

					// Success here depends entirely on updating the TDS subscription; no database
					// data is moved.
					if (TDSUtil.setTravelerSubscription(tdsUser))  {
						Stats.inc("Move.Count.Succeeded");
						Stats.inc("Move.Location." +
								tdsUser.getClusterName());
						Stats.addToHistogram(
								"Move.Time.Histogram.",
								Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
								Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
								(int) ((System.currentTimeMillis() - startTime)/1000));

						// The subscriber count is adjusted only when the configured server role
						// equals 14.
						if (Configuration.SAAS_SERVER_ROLE.getInt() == 14) {
							modifySubscriberCount(true);
						}

						return true;
					}
					Stats.inc("Move.Count.Failed");
					Stats.addToHistogram(
							"Move.Time.Histogram.",
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
							Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
							(int) ((System.currentTimeMillis() - startTime)/1000));

					return false;
				}

				// Users that fail the TDS condition above are still counted and returned as
				// succeeded.
				Stats.inc("Move.Count.Succeeded");
				Stats.inc("Move.Location." +
						tdsUser.getClusterName());
				Stats.addToHistogram(
						"Move.Time.Histogram.",
						Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
						Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
						(int) ((System.currentTimeMillis() - startTime)/1000));

				return true;
			}
		}
		catch (PersistenceException pe) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 674, 0,
						"Exception caught during move user:" + toString(), pe);
			}
			return markMoveCompleted(false, isForce);
		} 
		catch (UserPermBoundException bpe) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 679, 0,
						"Error binding user " +user+ " to this server for Move:" + toString(), bpe);
			}
			return markMoveCompleted(false, isForce);
		} 
		catch (LoadBalancerUnserviceableRequestException lbr) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "executeMove", 684, 0,
						"Error binding user " +user+ " to this server for Move:" + toString(), lbr);
			}
			return markMoveCompleted(false, isForce);
		}
	}
}
