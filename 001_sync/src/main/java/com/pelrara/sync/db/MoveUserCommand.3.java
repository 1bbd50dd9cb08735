package com.pelrara.sync.db;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.DeleteMoveUserMove;
import com.pelrara.sync.db.queries.InsertMoveUserMove;
import com.pelrara.sync.db.queries.MoveSelectBindForUser;
import com.pelrara.sync.db.queries.MoveSelectPush;
import com.pelrara.sync.db.queries.MoveSelectSchema;
import com.pelrara.sync.db.queries.SelectAllFromAccount;
import com.pelrara.sync.db.queries.SelectMoveUserWithAccountId;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.LoadBalancerUnserviceableRequestException;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TDSUser;
import com.pelrara.sync.util.TDSUtil;
import com.pelrara.sync.util.ThreadPool;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoveUserCommand extends MoveUser
{
	
	public boolean isForce = false;
	public boolean isPreserve = false;
	public String  user;
	public String  subscriberId;
	public String  destination = null;
	public TDSUser tdsUser = null;
	public SelectAllFromAccount.ResultRow[] accountResultRow;
	long oldAccId;
	public UserCacheManager.AccountIdCached accountId;
	long preExistAccId;
	
	public void executeMoveRunnable()
	{
		
		if (MainTaskUtil.runningJunit)
			return;
		Runnable runnable = new Runnable() {
			public void run() {
				long _startTime = System.currentTimeMillis();
				Set<String> failureSet = new HashSet<String>();
				boolean moveSuccess = false;
				boolean isBindTarget = false;
				// Inc stats for attempt of user move
				Stats.inc("Move.Count.Attempted");
				
				// Every field the runnable assigns here belongs to the shared command object
				// rather than the task, so one command should run only one move at a time.
				tdsUser = TDSUtil.lookupUserBySubscriberID(subscriberId);
				
				// need to be able to call move with cluster as a parameter 
						if(!"HOME".equalsIgnoreCase(destination)){				
							tdsUser.setClusterName(destination);
						}
				user = tdsUser.getDNName();
				
			
				
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.db","MoveUserCommand","run",719, 0, "User is "+user);
				
				try {
					accountResultRow = SelectAllFromAccount.getArray(user);
					// Only a single matching account row starts a move; no rows or several rows
					// just log "Account record not found."
					if (accountResultRow != null && accountResultRow.length == 1) {
						
						accountId = UserCacheManager.getInstance().getAccountIdCached(user);
						
						// Users already in a succeeded or succeeded-pending move state are counted
						// as failed attempts and are not moved again.
						if (accountId.isTravelerMoveSucceededPending()) {
							
							if(XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "run",731, 0, "MoveUser: User is already in \"Move Succeeded Pending\" state.");
							// Inc stats for user move failed 
							Stats.inc("Move.Count.Failed");
							Stats.addToHistogram("Move.Time.Histogram.", Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES, Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
									(int)((System.currentTimeMillis() - _startTime) / 1000));
							return;
						} else if (accountId.isTravelerMoveSucceeded()) {
							
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "run",740, 0, "MoveUser: User is already in \"Move Succeeded\" state.");
							
							// Inc stats for user move failed 
							Stats.inc("Move.Count.Failed");
							Stats.addToHistogram("Move.Time.Histogram.", Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES, Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
									(int)((System.currentTimeMillis() - _startTime) / 1000));
							return;
							
						}
						
						oldAccId = accountResultRow[0].retAccountId;
					
						// Move user over to the local server
						
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",750, 0, "MoveUser: Binding "+user+" to this server.");
						// The user is bound to this server with 3600000 ms (one hour) passed
						// alongside the account id before any destination access, so a failure or
						// early return after this point leaves that bind in place.
						LoadBalancer.getInstance().bindToLocal(user,accountResultRow[0].retAccountId,3600000L,true, true);
						
						// Create a connection to the destination server 
						// so we can pull the active schema version
						if (!createConnection()) {
							
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "run",762, 0, "MoveUser: Unable to establish connection to destination database server.");
							markMoveCompletedAPI(accountId, false);
							return;
						}
						
						
						try {
							
							String serverHostname = DominoConfig.getFullHostname();
							String serverName = DominoConfig.getServerName().isEmpty() ? serverHostname : DominoConfig.getServerName();
							SelectMoveUserWithAccountId.ResultRow rr = SelectMoveUserWithAccountId.getOneRow(oldAccId);
							if (rr == null) {
								// The move row is recorded under the server name, which falls back
								// to the full hostname when the configured name is empty.
								InsertMoveUserMove.execute(oldAccId, serverName, 8L);
							} else {
								
								// Another server's claim is honoured unless Force is set; the
								// claim counts as this server's own when it matches either the
								// configured server name or the full hostname, ignoring case.
								if (!(rr.domName.equalsIgnoreCase(serverName) || rr.domName.equalsIgnoreCase(serverHostname)) && !isForce) {
								
									// We found an entry, so return if it belongs to someone else
									if (XLog.isLoggable(XLog.INFO))
										XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "run",781, 0, "MoveUser: " +
												"Detected another server " + rr.domName + " executing move for this user. This server " +
												"will not perform any actions for the user.");
									markMoveCompletedAPI(accountId, false);
									return;
									
								} else if (isForce) {
									// If "Force" was used, replace the existing entry and attempt to move user
									if (XLog.isLoggable(XLog.INFO))
										XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "run",790, 0, "MoveUser: " +
												"Detected another server " + rr.domName + " executing move for this user. " +
												"Force action is enabled, this server will now execute the user move and will override the existing move.");
									// Force replaces the claim by deleting the existing move row
									// for the old account id and inserting one owned by this
									// server.
									DeleteMoveUserMove.execute(oldAccId);
									InsertMoveUserMove.execute(oldAccId, serverName, 8L);
								}
							}
						} catch (Exception e) {
							
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "run", 798, 0, e);
							// Inc stats for user move failed 
							Stats.inc("Move.Count.Failed");
							markMoveCompletedAPI(accountId, false);
							return;
						
						}
						
						// Compare pull server schema to push database server schema.
						// If the two are not the same, do not attempt Move
						MoveSelectSchema.ResultRow destSchema = MoveSelectSchema.getOneRowMoveManager();
						MoveSelectSchema.ResultRow thisSchema = MoveSelectSchema.getOneRow();
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",806, 0, "MoveUser: Pushing server schema: "+thisSchema.schemaVersion+" Pulling server schema: "+destSchema.schemaVersion);
						// The destination account row is read before the schema check, but it is
						// only used after the schemas have matched.
						SelectAllFromAccount.ResultRow preExistAccIdRR = SelectAllFromAccount.getOneRowMoveManager(user);
						
						// Moves go ahead only when both schema version strings are equal, ignoring
						// case; any difference stops the move and marks it failed.
						if (!destSchema.schemaVersion.equalsIgnoreCase(thisSchema.schemaVersion)) {
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",813, 0, "MoveUser: Receiving server's schema does not match. " +
										"This server schema is "+thisSchema.schemaVersion+". The destination server schema is "+destSchema.schemaVersion);
							
							
							markMoveCompletedAPI(accountId, false);
							return;
						}
						
						// Move flags are set before any data is pushed, so later failure paths
						// rely on markMoveCompletedAPI to record the outcome.
						accountId.setAllMoveFlags(true,false,false,false);
						
						// Prepare to move data for this user.
						List<MoveSelectPush.ResultRow> rs = prePushMove();
						
						// Prevent syncing for this user on the source server
						preventSync();
						
						// If the destination server contains data for a user that is not currently enabled 
						// on the destination server, and the "Preserve" option has NOT been set, delete all 
						// existing data on the destination server.
						if (preExistAccIdRR != null && !isPreserve) {
							preExistAccId = preExistAccIdRR.retAccountId;
							
							//Check if the user is already enabled on the target server
							isBindTarget = checkBindTable(preExistAccId);
							// Destination data is deleted only when the user has no bind row
							// there; data belonging to a user who is active on the target is kept.
							if (isBindTarget == false) {
								
								deleteMove(false);
							
							}
						}
						
						// If the "Preserve" option HAS been set and data exists on the destination
						// server, do not move the data.
						if (isPreserve == true && (isBindTarget == true || preExistAccIdRR != null || isPreserve == false)) {
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",852, 0, "MoveUser: Data exists on target server for user "+user+". Preserving data and marking move state as succeeded.");	
						
						// Otherwise, move the data.
						} else {
							
							failureSet = exceuteMoveQueries(false, rs);
							
							// A null failure set ends the run without marking the move completed
							// and without recording the elapsed time.
							if(null == failureSet)
								return;
						}
						
						// Check if user data exists on target server
						// If is own, then set user move state to succeeded.
						if (isBindTarget == true || (preExistAccIdRR != null && isPreserve == true)) {
							
							markMoveCompletedAPI(accountId, true);
							
						// Otherwise, if all move queries moved data successfully, 
						// then mark move as succeeded
						} else if (failureSet.isEmpty() && validateMove(false)) {
								
							markMoveCompletedAPI(accountId, true);
							
						// Otherwise, mark user move as failed.
							
						} else {
							markMoveCompletedAPI(accountId, false);
						
						}
						
						// With Force set, this log line reports failure even when the move was
						// marked succeeded above, and it lists the tables that failed to move, an
						// empty list when none did.
						if (isForce) {
							// "Force" is turned on: log the tables that failed to move
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",880, 0, "MoveUser: User Move for "+user+" failed, but marking as succeeded due to -Force flag. " +
										"Exceptions caught moving these tables: ");
							for (String m : failureSet) {
								if (XLog.isLoggable(XLog.INFO))
									XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",884, 0, "MoveUser: "+m);
							}
							
							
							return;
							
						} else {
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "run", 889, 0, "MoveUser: User Move for "+user+" failed, exceptions caught moving these tables: ");
							
							for (String m : failureSet) {
								if (XLog.isLoggable(XLog.INFO))
									XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",892, 0, "MoveUser: "+m);
							}
							
						}
						
						
					}
					else
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","run",756, 0, "Account record not found.");
				} 
				catch (PersistenceException e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.db","MoveUserCommand","run",912, 0, "Exception caught during move user:"+this.toString(), e);
				} 
				catch (UserPermBoundException e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.db","MoveUserCommand","run",917, 0, "Error binding user "+user+" to this server for Move:"+this.toString(), e);
				}
				catch (LoadBalancerUnserviceableRequestException e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.db","MoveUserCommand","run",922, 0, "Error binding user "+user+" to this server for Move:"+this.toString(), e);
				}
				return;
			}
		};
		
		// This task is submitted on the calling thread before run() assigns user, so the value
		// passed here is whatever user held at submission.
		ThreadPool.getInstance().run(9, user, null, "Move User Command", null, false, (Runnable)runnable, null, null);
	}
	
	/**
	 * Returns true when the destination bind table has a row for this account id, meaning the user
	 * is active there; a persistence error is logged and treated as not bound.
	 */
	public boolean checkBindTable(long _accountId)
	{
		try {
			MoveSelectBindForUser.ResultRow rr = MoveSelectBindForUser.getOneRowMoveManager(_accountId);
			if (rr == null) {
				return false;
			} else {
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserCommand","checkBindTable",939, 0, "MoveUser: User was active on " +
							"target server. Move User will avoid replacing user data.");
				return true;
			}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db","MoveUserCommand","checkBindTable",946, 0, e);
			return false;
		}
	}
}
