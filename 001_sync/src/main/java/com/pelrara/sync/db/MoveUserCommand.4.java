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
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.LoadBalancerUnserviceableRequestException;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TDSUser;
import com.pelrara.sync.util.TDSUtil;
import com.pelrara.sync.util.ThreadPool;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a user move: the BVT move entry point, the ordered table move queries, and the
 * completion handling.
 */
public class MoveUserCommand extends MoveUser
{
    public boolean isForce = false;
    public boolean isPreserve = false;
    
    /**
     * Shared by all instances, so setting it makes every running move quit at its next table step.
     */
    public static boolean isQuitRequested = false;
    
    public String user;
    
    public TDSUser tdsUser = null;
    
    public SelectAllFromAccount.ResultRow[] accountResultRow;
    
    /**
     * Set from the single account row before the move starts. It identifies the move_user row that
     * is checked, inserted and later deleted.
     */
    long oldAccId; //accountId of the server the user is being moved off of
    public UserCacheManager.AccountIdCached accountId;
    /**
     * Keeps its earlier value when the target has no account row for the user.
     */
    long preExistAccId;
    
    private long startTime = System.currentTimeMillis();
    
    
    /**
     * Entry point for a move. It returns true on success, false when the move is refused or fails.
     * Exactly one account row must exist for the user: more than one is refused as duplicates.
     * With none, it can only update the TDS subscription when the LotusLive conditions hold. The
     * checks run first and leave data unchanged; the move flags and the sync lock are set only
     * once the schemas match.
     */
    public boolean executeBVTMove()
    {
        try
        {
            /* Read the database settings */
            String url = Configuration.NTS_DBCONNECTIONURL.getString();
            String userid = Configuration.NTS_DBUSER.getString();
            String password = Configuration.NTS_DBPASSWORD.getString();
            String driverName = Configuration.NTS_DBDRIVERCLASS.getString();
            
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 966, 0,
                              "MoveUser: Database Information: DB Username: " + userid +
                              " Password:******* DBConnectionURL:" + url + " DriverName:" + driverName);
            
            // Create and initialize our move version of TransactionManager object
            initTransactionManager(userid, password, url);
            
            // The result of the connection test is only logged. The move goes on even if the test
            // fails.
            boolean connectionSuccessful = ((MoveTransactionManager)ThreadPool.getInstance().
                getCurrentThreadData("Move Transaction Manager")).testConnection();
            
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 971, 0,
                              "connectionSuccessful: " + connectionSuccessful);
            
            // Resets the start time so the histogram measures from here, not from construction.
            startTime = System.currentTimeMillis();
            Set<String> failureSet = new HashSet<String>();
            
            accountResultRow = SelectAllFromAccount.getArray( user );
            
            // Check if we have multiple rows of data
            if ( accountResultRow != null && accountResultRow.length > 1 )
            {
                if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 980, 0,
                                  "MoveUser: Multiple account rows for specified user. Unable to move with duplicates.");
                
                // The cached account is fetched even when refusing duplicates, for use in
                // markMoveCompleted.
                accountId = UserCacheManager.getInstance().getAccountIdCached(user);
                
                return markMoveCompleted(false, isForce);
            }
            else if ( accountResultRow != null && accountResultRow.length == 1 )
            {
                // get cached account object from UserCacheManager
                accountId = UserCacheManager.getInstance().getAccountIdCached(user);
                
                // Stop if a move is already in progress or already succeeded
                if ( accountId.isMoveInProgress() )
                {
                    // Log some info
                    if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 989, 0,
                                      "MoveUser: User is already in \"Move in Progress\" state.");
                    
                    // Bump stats
                    Stats.inc("Move.Count.Failed");
                    Stats.addToHistogram("Move.Time.Histogram.",
                                         Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
                                         Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
                                         (int) (((System.currentTimeMillis()-startTime) / 1000L)));
                    
                    // terminate move since user already has move in progress
                    return false;
                }
                else if ( accountId.isTravelerMoveSucceeded() )
                {
                    // Log some info
                    if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 998, 0,
                                      "MoveUser: is already in \"Move Success\" state.");
                    
                    // Bump stats
                    Stats.inc("Move.Count.Failed");
                    Stats.addToHistogram("Move.Time.Histogram.",
                                         Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES,
                                         Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES,
                                         (int) (((System.currentTimeMillis()-startTime) / 1000L)));
                    
                    // terminate move since user already migrated
                    return false;
                }
                
                // User is good to go so let's get started
                
                // Save the Account Id of the server the user is being moved off of
                oldAccId = accountResultRow[0].retAccountId;
                
                // Bind user to this server
                if( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1008, 0,
                                                                   "MoveUser: Binding " + user + " to this server.");
                
                // Holds the user on this server during the move. 3600000 ms is one hour.
                LoadBalancer.getInstance().bindToLocal( user,
                                                        accountResultRow[0].retAccountId,
                                                        3600000L,
                                                        true,
                                                        true );
                
                // check if the current server is the server specified in the move_user table
                try
                {
                    String serverHostname = DominoConfig.getFullHostname();
                    // An empty configured server name falls back to the host name. The move_user
                    // owner is matched against both names, ignoring case.
                    String serverName = DominoConfig.getServerName().isEmpty() ? serverHostname : DominoConfig.getServerName();
                    
                    // The move_user row for the old account records which server owns the move.
                    // Only that server may continue, unless -Force is given. A missing row means
                    // this server claims it with a new row.
                    SelectMoveUserWithAccountId.ResultRow rr = SelectMoveUserWithAccountId.getOneRow(oldAccId);
                    if ( null == rr )
                    {
                        // we are the first server to initiate a move command for this account
                        InsertMoveUserMove.execute( oldAccId, serverName, 8L );
                    }
                    else if ( rr.domName.equalsIgnoreCase( serverName ) ||
                              rr.domName.equalsIgnoreCase( serverHostname ) ||
                              isForce )
                    {
                        // this server is the server specified in the table. Do nothing
                    }
                    else
                    {
                        // report warning. Leave data unchanged. Return failure
                        if( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1037, 0,
                                                                           "MoveUser: Detected another server " +
                                                                           rr.domName + " executing move for this user. " +
                                                                           "This server will not perform any actions for the user.");
                        return false;
                    }
                }
                catch (Exception e)
                {
                    // report unexpected error, leave data unchanged
                    if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1044, 0, e);
                    return false;
                }
                MoveSelectSchema.ResultRow destSchema = MoveSelectSchema.getOneRowMoveManager();
                MoveSelectSchema.ResultRow thisSchema = MoveSelectSchema.getOneRow();
                
                if( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1050, 0,
                                                                   "MoveUser: Pushing server schema: " + thisSchema.schemaVersion +
                                                                   " Pulling server schema: " + destSchema.schemaVersion);
                
                // Looks up the user's account row through the move manager before any data is
                // moved. This tells whether the target already holds data for preserve mode.
                SelectAllFromAccount.ResultRow preExistAccIdRR = SelectAllFromAccount.getOneRowMoveManager(user);
                
                // Compare the schema
                if ( !destSchema.schemaVersion.equalsIgnoreCase( thisSchema.schemaVersion ) )
                {
                    if ( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1057, 0,
                                                                        "MoveUser: Receiving server's schema does not match. " +
                                                                        "This server schema is " + destSchema.schemaVersion +
                                                                        ". The destination server schema is " + thisSchema.schemaVersion);
                    
                    // report warning. Leave data unchanged. Return failure
                    return markMoveCompleted(false, isForce);
                }
                else
                {
                    // Everything seems to be in order here
                    // Begin the move process. First set all the move state flags
                    accountId.setAllMoveFlags(true, false, false, false);
                    // Bumbs stats
                    Stats.inc("Move.Count.Attempted");
                    
                    // Before we execute all the move queries let's one-off gather the rr we need if necessary
                    List<MoveSelectPush.ResultRow> rs = prePushMove();
                    
                    // Lock the user so no sync runs during the move
                    preventSync();
                    
                    // No account row on the target server leaves preExistAccId unchanged
                    if ( preExistAccIdRR != null )
                    {
                        preExistAccId = preExistAccIdRR.retAccountId;
                    }
                    // Runs the move queries unless preserve mode is set and the target already has
                    // an account row for this user. So preserve mode with no existing target data
                    // still moves. In the skip case, failureSet stays the empty set made at the
                    // start, so the move is reported as a success.
                    if ( (preExistAccIdRR == null && isPreserve) || !isPreserve )
                    {
                        // invoke all individual methods for move here
                        failureSet = exceuteMoveQueries( true, rs );
                        
                        // A null result means a quit was requested mid-move. markMoveCompleted has
                        // already run inside exceuteMoveQueries, so this second call marks it
                        // again.
                        if ( null == failureSet )
                        {
                            // User quit was requested
                            return markMoveCompleted(false, isForce);
                        }
                    }
                    else
                    {
                        // Otherwise let's preserver the old data and return success
                        if( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1083, 0,
                                                                           "MoveUser: Data exists on target server for user " +
                                                                           user + ". Preserving data and marking move state as success.");
                    }
                    
                    // Evaluate all the move queries to see if they succeeded or not. In case we failed
                    // we will report a list of all queries which failed.
                    if( failureSet.isEmpty() )
                    {
                        if( XLog.isLoggable(XLog.INFO) ) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1089, 0,
                                                                           "MoveUser: User Move for " + user + " succeeded.");
                    }
                    else if( isForce )
                    {
                        if( XLog.isLoggable(XLog.INFO) )
                        {
                            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1093, 0,
                                            "MoveUser: User Move for " + user +
                                            " failed, but marking as succeeded due to -Force flag." +
                                            " Exceptions caught moving these tables: ");
                            
                            for( String m : failureSet )
                            {
                                if( XLog.isLoggable(XLog.INFO) )
                                {
                                    XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1097, 0,
                                                    "MoveUser: " + m );
                                }
                            }
                        }
                    }
                    else
                    {
                        // Log failure
                        if( XLog.isLoggable(XLog.INFO) )
                        {
                            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1102, 0,
                                            "MoveUser: User Move for " + user +
                                            " failed, exceptions caught moving these tables: ");
                            
                            for( String m : failureSet )
                            {
                                if( XLog.isLoggable(XLog.INFO) )
                                {
                                    XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1105, 0,
                                                    "MoveUser: " + m );
                                }
                            }
                        }
                    }
                    
                    // Clear listener cache and user cache
                    // Unprotect user
                    ListenerStore.getInstance().clearCache( user );
                    UserCacheManager.getInstance().clear( user );
                    SecurityRecordStore.getInstance().clearCache(user);
                    allowSync(user);
                    
                    // Unbind user
                    LoadBalancer.getInstance().unbindPermHold( accountId.accountId );
                    
                    // Delete the move_user row of the old account
                    DeleteMoveUserMove.execute( oldAccId );
                    
                    // Close the database connection of the move transaction manager
                    shutDownMoveTransactionManager();
                    
                    return true;
                }
                
            }
            else
            {
                if (Configuration.isInstallLotusLive()
                    && null != tdsUser
                    && tdsUser.isTravelerPoolUser()
                    && tdsUser.isTravelerSubscriber())
                {
                    if( XLog.isLoggable(XLog.FINE) ) XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "executeBVTMove", 1017, 0,
                                                                       "Updating TDS records for user " + tdsUser.getDNName());
                    return TDSUtil.setTravelerSubscription(tdsUser);
                }
            }
        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand",  "executeBVTMove", 1125, 0,
                                                                 "Exception caught during move user:" + toString(), e);
            
            return markMoveCompleted(false, isForce);
        }
        catch (UserPermBoundException e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand",  "executeBVTMove", 1130, 0,
                                                                 "Error binding user " + user + " to this server for Move:" + toString(), e);
            return markMoveCompleted(false, isForce);
        }
        catch (LoadBalancerUnserviceableRequestException e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand",  "executeBVTMove", 1135, 0,
                                                                 "Error binding user " + user + " to this server for Move:" + toString(), e);
            return markMoveCompleted(false, isForce);
        }
        
        // Reached when no account row exists for the user and the TDS subscription branch does not
        // apply. Nothing was moved, but the method still reports success.
        return true;
    }
    
    /**
     * Runs the per-table move steps in a fixed order and returns the names of the tables that
     * failed. The caller decides whether the move succeeded. A failed ACCOUNT step stops the run
     * at once, because the later tables depend on the account row. Between steps, a quit request
     * from this class or from Dispatch calls markMoveCompleted and returns null. Callers must
     * treat null as "quit", not as "no failures".
     */
    public Set<String> exceuteMoveQueries( boolean isBVT, List<MoveSelectPush.ResultRow> rs )
    {
        Set<String> failureSet = new HashSet<String>();
        
        // Account table; if it fails nothing else is moved
        if ((!accountMove(isBVT)) )
        {
            failureSet.add("ACCOUNT");
            return failureSet;
        }
        
        // Filter table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        if (!tsFiltersMove(isBVT))
        {
            failureSet.add("TS_FILTERS");
        }
        
        // Index field name table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        if (!tsFieldNameMove())
        {
            failureSet.add("TS_FIELD_NAME");
        }
        
        // walk through the User Table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        // Failures in the users, device and security-record steps are only logged. They are not
        // added to failureSet, so they never fail the move.
        if (!usersMove(isBVT))
        {
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "exceuteMoveQueries", 1186, 0,
                                                              "MoveUser: Unable to move the Users table. This will not prevent a failure.");
        }
        
        // Move device table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        if (!deviceMove(isBVT))
        {
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "exceuteMoveQueries", 1199, 0,
                                                              "MoveUser: Unable to move the Device table. This will not prevent a failure.");
        }
        
        // Log settings table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!logSettingsMove(isBVT))
        {
            failureSet.add("LOGSETTINGS");
        }
        
        // Moving timestamp and records tables
        // TS_GUD_TIMESTAMP table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!tsGudTimestampMove(isBVT))
        {
            failureSet.add("TS_GUD_TIMESTAMP");
        }
        
        // TS_SYNC_TIMESTAMP table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!tsSyncTimestampMove(isBVT))
        {
            failureSet.add("TS_SYNC_TIMESTAMP");
        }
        
        // TS_RECORD_MAPPING table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!tsRecordMappingMove(isBVT))
        {
            failureSet.add("TS_RECORD_MAPPING");
        }
        
        // Guidmap table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!guidMapMove(isBVT))
        {
            failureSet.add("GUIDMAP");
        }
        
        // Graduated sync table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!graduatedSyncMove(isBVT))
        {
            failureSet.add("GRADUATED_SYNC");
        }
        
        // TS_GUD_RECORD_EX table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!tsGudRecordExMove(isBVT))
        {
            failureSet.add("TS_GUD_RECORD_EX");
        }
        
        // Move CalInstanceMap
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!calInstanceMapMove(isBVT))
        {
            failureSet.add("CAL_INSTANCE_MAP");
        }
        
        // Move the Push table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!pushMove(isBVT, rs)) // use rs gathered before the move
        {
            failureSet.add("PUSH");
        }
        
        // Move the SecurityRecords Table
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        if (!securityRecordMove(isBVT))
        {
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "exceuteMoveQueries", 1293, 0,
                                                              "MoveUser: Unable to move the Security Records table. This will not prevent a failure.");
        }
        
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        if (!tsSyncTimestampFolderMove(isBVT))
        {
            failureSet.add("TS_SYNC_TIMESTAMP_FOLDER");
        }
        
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        if (!invMapMove(isBVT))
        {
            failureSet.add("INV_MAP");
        }
        
        // Final quit check, so a quit during the last step still aborts before any result is
        // returned.
        if ( isQuitRequested || Dispatch.isQuitRequested() ) { markMoveCompleted( false, false, Dispatch.isQuitRequested() ); return null; }
        
        // Failure set is passed back to be evaluated by the caller. Failure is not determined here.
        return failureSet;
    }
    
    
    /**
     * Marks the move finished, always with the extra third argument false.
     */
    private boolean markMoveCompleted(boolean success, boolean force)
    {
        return markMoveCompleted(success, force, false);
    }
    
    // Only operation allowed is marking as move success OR failed
    public void markMoveCompletedAPI(UserCacheManager.AccountIdCached _accountId, boolean isSuccess)
    {
        try
        {
            if ( isSuccess )
            {
                _accountId.setAllMoveFlags(false, false, false, true);
                PushServer.getInstance().ensureUserOffline( _accountId.userName );
                Stats.inc("Move.Count.SucceededPending");
                // The configured value is in minutes. Multiplying by 60000 converts it to
                // milliseconds.
                enqueueMoveUserCommand( Configuration.NTS_MOVE_PENDING_TIME.getInt()*60000L );
            }
            else
            {
                _accountId.setAllMoveFlags(false, true, false, false);
                DeleteMoveUserMove.execute(_accountId.accountId );
                allowSync(_accountId.userName);
                LoadBalancer.getInstance().unbindPermHold( _accountId.accountId );
                Stats.inc("Move.Count.Failed");
            }
        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "markMoveCompletedAPI", 1358, 0, e);
        }
    }
    
    /**
     * Queues this command on the move manager to run again after timeOut ms.
     */
    public void enqueueMoveUserCommand(long timeOut)
    {
        MoveUserManager.getInstance().enqueueMove(timeOut, this);
    }
}
