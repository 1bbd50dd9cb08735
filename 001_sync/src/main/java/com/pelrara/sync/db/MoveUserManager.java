package com.pelrara.sync.db;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.admin.dto.MoveInfo;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.DeleteMoveUserMove;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TDSUtil;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Manager for API move user commands.
 * There is a single shared instance of this class.
 */
public class MoveUserManager {
    
    /**
     * Keyed by subscriber id and holds at most one move per subscriber. Every read and write goes
     * through a synchronized block on this map, because API requests, the delay queue thread and
     * completion callbacks all reach it from different threads.
     */
    private final Map<String, MoveUserCommand> userMoves = new HashMap<String, MoveUserCommand>();

    /**
     * Stays null until startup() and is set back to null by shutdown(), so every use checks for
     * null first. Enqueueing before startup or after shutdown quietly does nothing.
     */
    private MoveUserMgrDelayQueueRunnable moveUserMgrDelayQueueRunnable = null;
    
    private static MoveUserManager instance = new MoveUserManager();

    /**
     * @return instance of MoveUserManager
     */
    public static MoveUserManager getInstance() {
        return instance;
    }

    /**
     * This method starts the MoveUserManager and its delay queue runnable
     */
    public void startup() {
        if (XLog.isLoggable(XLog.FINEST)) {       //$NON-NLS-1$
            XLog.zIMPLentering("com.pelrara.sync.db", "MoveUserManager", "startup", 69, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        MainTaskUtil.setInitializationStatusMessage(null, false);

        // If startup is called again, the old runnable is given up to 10 seconds to stop before it
        // is replaced, so two dequeue loops never run against the same map.
        if (null != moveUserMgrDelayQueueRunnable )
        {
            moveUserMgrDelayQueueRunnable.shutdown(10000);
        }
        moveUserMgrDelayQueueRunnable = new  MoveUserMgrDelayQueueRunnable();
        moveUserMgrDelayQueueRunnable.startup();
        // The runnable is handed to the shared thread pool. Its run() renames the pool thread so
        // that dequeue work can be told apart in thread dumps and logs.
        ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, null, null, "MoveUserManager", null, false, moveUserMgrDelayQueueRunnable, null, null); //$NON-NLS-1$
        
        if (XLog.isLoggable(XLog.FINEST)) {       //$NON-NLS-1$
            XLog.zIMPLexiting("com.pelrara.sync.db", "MoveUserManager", "startup", 81, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * This method shuts down the MoveUserManager.
     * @param msTimeToWait time to wait to shutdown in milli-seconds
     */
    public void shutdown(long msTimeToWait) {
        if (XLog.isLoggable(XLog.FINEST)) {       //$NON-NLS-1$
            XLog.zIMPLentering("com.pelrara.sync.db", "MoveUserManager", "shutdown", 93, 0, "Wait up to " + msTimeToWait + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        long timeStart = System.currentTimeMillis();
        long timeRemaining = msTimeToWait;
        
        // shutdown move user manager delay queue runnable
        timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        if (null != moveUserMgrDelayQueueRunnable) {
            moveUserMgrDelayQueueRunnable.shutdown(timeRemaining);
            // Cleared so that later enqueueMove and completeMove calls see no queue instead of
            // feeding a runnable that has stopped.
            moveUserMgrDelayQueueRunnable = null;
        }
        if (XLog.isLoggable(XLog.FINEST)) {       //$NON-NLS-1$
            XLog.zIMPLexiting("com.pelrara.sync.db", "MoveUserManager", "shutdown", 103, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");         //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Validates and executes the move user command
     * @param subscriberId subscriber to move
     * @param destination destination of the move
     * @param isExecuteMove whether to execute the move after validation
     * @return MoveInfo object, or null if the move is valid but not executed
     */
    public MoveInfo validateMove(String subscriberId, String destination, boolean isExecuteMove)
    {
        MoveUserCommand muc = null;

        // Create new MoveUserCommand object
        if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "validateMove", 118, 0, "Creating new MoveUserCommand object for subscriber " + subscriberId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        muc = new MoveUserCommand(subscriberId, destination);

        // Make sure we know who the user is
        if ((null == muc.getUser()) || (muc.getUser().isEmpty()))
        {
            if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "validateMove", 125, 0, "subscriber=" + subscriberId + " Not Found"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
            }
            return new MoveInfo(subscriberId, null, muc.getUser(), HttpURLConnection.HTTP_NOT_FOUND, 
                    MsgResource.getMessage("API_MOVE_SUBSCRIBER_NOT_FOUND", subscriberId), null); //$NON-NLS-1$
        }
        else if (!muc.isThisCluster()) {
            // This server is no longer the primary or secondary traveler server for the subscriber, so return an error.
            if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "validateMove", 132, 0, "This server is not the primary or secondary traveler server for subscriber " + subscriberId + " while servicing a Move User API request."); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
            }
            return new MoveInfo(subscriberId, null, muc.getUser(), HttpURLConnection.HTTP_BAD_REQUEST, 
                    MsgResource.getMessage("API_MOVE_SUBSCRIBER_NOT_PRIMARY"), null); //$NON-NLS-1$)
        }
                
        // possibile src and dst are the same
        if (muc.isDestinationThisCluster(destination))
        {
            return new MoveInfo(muc.getSubscriberId(), null, muc.getUser(), HttpURLConnection.HTTP_OK, "OK", "Succeeded"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
        }

        // None of the above, continue with the processing the move
        if (isExecuteMove)
        {
            return executeMove(muc);
        }
        
        // Validation passed but the caller asked only for a check, so null is the signal for
        // "valid, not started".
        return null;
    }

    /**
     * This is the function that takes the actual action of moving the user, note 
     * that this also handles the local move cases and in-progress from a previous command
     */
    public MoveInfo executeMove(MoveUserCommand muc) {
        try
        {
            boolean isNew = false;
            MoveUserCommand mucExisting = null;
            UserCacheManager.AccountIdCached accountId = null;
            
            // Check the cache for an existing move
            synchronized (userMoves)
            {
                mucExisting = userMoves.get(muc.getSubscriberId());
            }
            
            // If this is a new move
            if (null == mucExisting) 
            {
                accountId = UserCacheManager.getInstance().getAccountIdCached(muc.getUser());
                
                // An account id of -1 means the user has no account on this server, so there is
                // nothing to move and the request counts as succeeded.
                if (-1 == accountId.accountId)
                {
                    return new MoveInfo(muc.getSubscriberId(), null, muc.getUser(), HttpURLConnection.HTTP_OK, "OK", "Succeeded"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }

                // Check again under the lock in case another request registered a move meanwhile
                synchronized (userMoves)
                {
                    mucExisting = userMoves.get(muc.getSubscriberId());
                    if (null == mucExisting)
                    {
                        // If another thread won the race, its command is used from here on and the
                        // one passed in is dropped, so isNew stays false and the retry path below
                        // is taken.
                        mucExisting = muc;
                        userMoves.put(mucExisting.getSubscriberId(), mucExisting);
                        isNew = true;
                    }
                }
            }
            
            // If this is not a new move (a previous move has been started above)
            if (!isNew)
            {
                if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                    XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 267, 0, "Found existing MoveUserCommand object for subscriber id " + mucExisting.subscriberId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
                
                // Get db state to decide what we should do with this retry request
                accountId = UserCacheManager.getInstance().getAccountIdCached(mucExisting.getUser());
                if (-1 == accountId.accountId)
                {
                    return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "Succeeded"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }

                // Check states to determine the next state
                if (accountId.isMoveInProgress())
                {
                    if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 279, 0, "User " + accountId.userName + " is still in move inProgress."); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                    return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "inProgress"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }
                else if (accountId.isTravelerMoveSucceededPending())
                {
                    if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 285, 0, "User " +mucExisting.getUser() + " is in move succeeded pending.");      //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                    return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "Succeeded"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }
                else if (accountId.isTravelerMoveFailed())
                {
                    if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 292, 0, "User " +mucExisting.getUser() + " is in move failed. Restarting move command.");      //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                    // Clearing every flag after a failure means the next request for this
                    // subscriber falls through to the final else branch and starts the move again.
                    // This call itself only reports "Failed".
                    accountId.setAllMoveFlags(false, false, false, false);
                    return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "Failed");            //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }
                else if (accountId.isTravelerMoveSucceeded())
                {
                    if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 299, 0, "User " +mucExisting.getUser() + " is in move succeeded compelete.");}      //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "Succeeded");            //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }
                else
                {
                    if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 307, 0, "User " +mucExisting.getUser() + " must have previously failed, moving into inProgress.");      //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                    // No flags are set even though a command is still registered. The user is
                    // marked in progress before the runnable starts, so a retry arriving meanwhile
                    // sees inProgress and does not start a second move.
                    accountId.setAllMoveFlags(true, false, false, false);
                    // Start move processing
                    mucExisting.executeMoveRunnable();
                    return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "inProgress");        //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }
                
            }
            // Else this is the first request to move this user
            else
            {
                // There were no previous states. This acts as a request for a new move.
                // Consider if there was a failed state
                if (accountId.isTravelerMoveFailed())
                {
                    if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 200, 0, "User " + accountId.userName + " is in move failed without a mapped MoveUserCommand object. Executing MoveUserCommand move for user " + accountId.userName); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                    accountId.setAllMoveFlags(true, false, false, false);
                    // Start move processing
                    mucExisting.executeMoveRunnable();
                    return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "inProgress");    //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }
                // Consider if there was a succeededPending state
                else if (accountId.isTravelerMoveSucceededPending())
                {
                    if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 210, 0, "User " + accountId.userName + " is in move succeeded pending."); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                    // The answer comes from what succeededPendingProcessing returns, not from the
                    // flag alone.
                    if (MoveUserCommand.succeededPendingProcessing(accountId))
                    {
                        return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "Succeeded");    //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                    }
                    else
                    {
                        return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "Failed");    //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                    }
                }
                // Consider if there was a succeeded state
                else if (accountId.isTravelerMoveSucceeded())
                {
                    // A succeeded flag while the directory still lists this cluster as the user's
                    // home contradicts the database. The flags are cleared and "Failed" is
                    // reported so that a later request can move the user again.
                    boolean b = mucExisting.isThisCluster();
                    if (b)
                    {
                        if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 230, 0, "TDS query for user " + accountId.userName + " reports that this user belongs here, but the user is in moveSucceeded state.");  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                        }
                        accountId.setAllMoveFlags(false, false, false, false);

                        // Found user belonged to us per TDS, but database claims they moved
                        return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "Failed");    //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                    }
                    else
                    {
                        if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 238, 0, "User " + accountId.userName + " is in move succeeded.");            //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                        }
                        return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "Succeeded");    //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                    }
                }
                // Consider if there was a movement inProgress state.
                else if (accountId.isMoveInProgress())
                {
                    if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 246, 0, "User " + accountId.userName + " is unexpectedly in Progress. Setting the user to Failed state."); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                    // Reset the state to Failed.
                    accountId.setAllMoveFlags(false, true, false, false);
                    return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_BAD_REQUEST, 
                            MsgResource.getMessage("API_MOVE_UNEXPECTED_STATE"), null); //$NON-NLS-1$
                }
                else
                {
                    // None of the above, so we are starting a first move
                    if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager", "executeMove", 254, 0, "User " + accountId.userName + " is in no move states. This must be the first call. Executing MoveUserCommand move for user " + accountId.userName); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                    // The in-progress flag is set before the runnable starts, so a concurrent
                    // retry sees inProgress rather than starting another move.
                    accountId.setAllMoveFlags(true, false, false, false);

                    // Start move processing
                    mucExisting.executeMoveRunnable();
                    return new MoveInfo(mucExisting.getSubscriberId(), null, mucExisting.getUser(), HttpURLConnection.HTTP_OK, "OK", "inProgress");    //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }
            }
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "executeMove", 317, 0, e); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
            }
            return new MoveInfo(muc.getSubscriberId(), null, muc.getUser(), HttpURLConnection.HTTP_BAD_REQUEST, "Bad request", null); //$NON-NLS-1$
        }
    }

    /**
     * There was a successful move and now its just pending, actually do the move
     */
    public MoveInfo completeMove(String subscriberId) {
        
        MoveUserCommand muc = null;
        UserCacheManager.AccountIdCached accountId = null;    

        // Check cache for already existing MoveUserCommand object
        synchronized (userMoves)
        {
            muc = userMoves.get(subscriberId);
        }
        
        if (muc != null)
        {
            try
            {
                accountId = UserCacheManager.getInstance().getAccountIdCached(muc.getUser());
                if (-1 == accountId.accountId)
                {
                    if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "completeMove", 344, 0, "User " + muc.getUser() + " no longer has an account id and MoveManager has called to complete their move."); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                    // Remove the move object from ram
                    removeSubscriber(subscriberId);
                }
                
                // If the user is not still monitored, bind them to this server
                if (!HADRUtil.isMonitorStill(accountId.userName))
                {
                    // Binds the user to this server for 3600000 ms, which is one hour.
                    LoadBalancer.getInstance().bindToLocal(accountId.userName, accountId.accountId, 3600000, true, true);
                }

                // If this is not a SUCCEEDED_PENDING state, log an error.
                if (!accountId.isTravelerMoveSucceededPending())
                {
                    if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "completeMove", 359, 0, "Received Move Manager confirmation success for user " + accountId.userName + " when Traveler had not finished moving user data. User will now be moved to Succeeded state."); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                }

                // Under JUnit the directory check, row removal and servlet command are all
                // skipped, and the flags are set to succeeded directly.
                if (!MainTaskUtil.runningJunit)
                {
                    if (muc.isThisCluster())
                    {
                        if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                            XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "completeMove", 371, 0, "Received moveSucceeded action from Move Manager, but this server is still the primary or secondary in TDS. Traveler will not yet move user from moveSucceededPending state."); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                        }

                        // Recheck the move later
                        if (null != moveUserMgrDelayQueueRunnable )
                        {
                            // Configuration.NTS_MOVE_PENDING_TIME is in minutes and is converted
                            // to milliseconds; 5 minutes gives 300000 ms. When the entry comes off
                            // the queue, checkMoveUserCommand reruns the succeeded-pending
                            // handling. The entry stays in userMoves until then.
                            moveUserMgrDelayQueueRunnable.enqueueObject(Configuration.NTS_MOVE_PENDING_TIME.getInt() * 60000L, muc);                               
                        }
                        
                        // This returns before the flags are set and before removeSubscriber, so
                        // the user stays in succeeded pending and the command stays registered.
                        return new MoveInfo(subscriberId, null, null, HttpURLConnection.HTTP_OK, 
                                "OK");         //$NON-NLS-1$
                    }
                    
                    // Remove the move rows
                    try
                    {
                        // A failure here is only logged, so the completion command is still sent
                        // and the flags still move to succeeded.
                        DeleteMoveUserMove.execute(accountId.accountId);
                    }
                    catch (Exception e)
                    {
                        if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                            XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "completeMove", 394, 0, e); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                        }
                    }

                    // Send the move completion command to the local servlet
                    String moveCMD = "CompleteServlet " + muc.queryCurrentPrimary() + " " + muc.getSubscriberId() + " " + muc.getCustomerId();         //$NON-NLS-1$  //$NON-NLS-2$
                    // Built with the local server's name and sent to the local servlet. The
                    // command string is made of the current primary, the subscriber id and the
                    // customer id, separated by spaces.
                    NTSRemoteTellCommand remoteTellMove = new NTSRemoteTellCommand(new MoveUser(), moveCMD, TravelerServerInfo.getLocalServerInfo().getName(), Locale.ENGLISH, null);
                    ServerCommandTracker tracker = new ServerCommandTracker(remoteTellMove);
                    InterServerTransport.sendCommandToServlet(TravelerServerInfo.getLocalServerInfo(), remoteTellMove, tracker);
                }
                accountId.setAllMoveFlags(false, false, true, false);
                removeSubscriber(subscriberId);
            }
            catch (Exception E)
            {
                if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                    XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "completeMove", 415, 0, E); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }
            }
        }

        try
        {
            // Reached both when no command was registered and after the block above. The account
            // is only looked up through the directory when the block above did not already set it.
            if (null == accountId)            
            {
                accountId = UserCacheManager.getInstance().getAccountIdCached(
                        TDSUtil.lookupUserBySubscriberID(subscriberId).getDNName());
            }
            // In the normal path this repeats the succeeded flags already set above, and it also
            // covers subscribers that had no command in memory.
            accountId.setAllMoveFlags(false, false, true, false);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "completeMove", 432, 0, "Unable to find account for subcriber id" + subscriberId, e);    //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
            }
        }
        return new MoveInfo(subscriberId, null, null, HttpURLConnection.HTTP_OK, 
                "OK");         //$NON-NLS-1$
    }

    /**
     * There was an unsuccesful move, report back as such and revert the state change, fail the move
     */
    public MoveInfo failMove(String subscriberId) {
        
        MoveUserCommand muc = null;
        UserCacheManager.AccountIdCached accountId = null;    
        
        // Check cache for already existing MoveUserCommand object
        synchronized (userMoves)
        {
            muc = userMoves.get(subscriberId);
        }
        
        if (muc != null)
        {
            try
            {
                accountId = UserCacheManager.getInstance().getAccountIdCached(muc.getUser());
                // An account id of -1 is only logged here. The steps that follow still run with
                // that id.
                if (-1 == accountId.accountId)
                {
                    if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "failMove", 460, 0, "User " + muc.getUser() + " no longer has an account id and Traveler has been called to complete their move. There is nothing left to do."); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                }

                // If this is not a SUCCEEDED_PENDING state, log an error.
                if (!accountId.isTravelerMoveSucceededPending())
                {
                    if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "failMove", 468, 0, "Received Move Manager confirmation failure for user " + accountId.userName + " when Traveler had not finished moving user data. User will now be moved to Failed state."); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                    }
                }

                // Remove the move object from ram
                removeSubscriber(subscriberId);
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                    XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "failMove", 476, 0, e); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                }
            }
        }        

        // The flags are set before the rows are deleted, so if the deletion throws, the user is
        // still marked failed but sync is not re-enabled and the hold is not released.
        try
        {
            if (null == accountId)            
            {
                accountId = UserCacheManager.getInstance().getAccountIdCached(
                        TDSUtil.lookupUserBySubscriberID(subscriberId).getDNName());
            }
            accountId.setAllMoveFlags(false, true, false, false);
            
            // Remove the move rows
            DeleteMoveUserMove.execute(accountId.accountId);
            
            MoveUserCommand.allowSync(accountId.userName);
            
            LoadBalancer.getInstance().unbindPermHold(accountId.accountId);
            
            Stats.inc("Move.Count.Failed"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "failMove", 499, 0, "Unable to find account for subcriber id" + subscriberId, e);    //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
            }
        }
        return new MoveInfo(subscriberId, null, null, HttpURLConnection.HTTP_OK, 
                "OK");         //$NON-NLS-1$
    }
    
    /**
     * This is utility function to remove the subscriber from the tracking map
     * @param subscriberId subscriber to remove
     */
    public void removeSubscriber(String subscriberId)
    {
        synchronized (userMoves)
        {
            userMoves.remove(subscriberId);
        }
    }
    
    /**
     * This displays all the move objects for debugging
     * @param tcFile command to print the output to
     */
    public void showMove(AbstractAddinCommand tcFile) {
        
        synchronized (userMoves)
        {
            if (userMoves.isEmpty())
            {
                tcFile.printMessage("There are no MoveUser objects in memory." + ISyncConstants.CRLF); //$NON-NLS-1$
            }
            else
            {
                tcFile.printMessage("Subscribers with Move Objects " + userMoves.keySet().toString() + ISyncConstants.CRLF);          //$NON-NLS-1$
            }
        }
        
        if (null != moveUserMgrDelayQueueRunnable )
        {
            moveUserMgrDelayQueueRunnable.printStatus(tcFile);        
        }
    }

    /**
     * This is in the case where traveler is not running the call the servlet function with this return
     * @return MoveInfo reporting the server as unavailable
     */
    public MoveInfo error()
    {
        return new MoveInfo(null, null, null, HttpURLConnection.HTTP_UNAVAILABLE, "Traveler server is unavailable", null);        //$NON-NLS-1$
    }

    /**
     * Returns false when the manager is not running, so callers can tell that nothing was queued.
     */
    public boolean enqueueMove(long timeFromNow, Object obj) 
    {
        if (null != moveUserMgrDelayQueueRunnable )
        {
            return moveUserMgrDelayQueueRunnable.enqueueObject(timeFromNow, obj);
        }
        return false;
    }

    /**
     * A single dequeue thread that feeds delayed MoveUserCommand objects back into
     * checkMoveUserCommand.
     */
    final class MoveUserMgrDelayQueueRunnable extends DelayQueueDequeueRunnable {  
        
        public MoveUserMgrDelayQueueRunnable() { super("MoveUserMgr-DelQ"); } //$NON-NLS-1$
        
        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            currentThread.setName(currentThread.getName()+"[MoveUserMgr]"); //$NON-NLS-1$
            super.run();
        }
        
        @Override
        public void processDequeuedObject(Object obj) {
            // Only MoveUserCommand objects are expected on this queue. Anything else enqueued
            // through enqueueMove fails this cast.
            MoveUserCommand muc = (MoveUserCommand)obj;

            if (null == muc) {
                if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                    XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager$MoveUserMgrDelayQueueRunnable", "processDequeuedObject", 595, 0, "MoveUserCommand was null and never should be"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
                }
                return;
            }
            
            if (XLog.isLoggable(XLog.INFO)) {      //$NON-NLS-1$
                XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserManager$MoveUserMgrDelayQueueRunnable", "processDequeuedObject", 598, 0, "Processing dequeued object " + muc.subscriberId); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
            }
            MoveUserManager.this.checkMoveUserCommand(muc);
        }
    }
    
    /**
     * Lets retry to make sure we don't get stuck
     * @param muc move command to check
     */
    public void checkMoveUserCommand(MoveUserCommand muc)
    {
        // Lets check that there is actually still a move object that needs to be processed.
        try
        {
            UserCacheManager.AccountIdCached account = UserCacheManager.getInstance().getAccountIdCached(muc.getUser());
            if (account.isTravelerMoveSucceededPending())
            {
                MoveUserCommand.succeededPendingProcessing(account);
            }
        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) {      //$NON-NLS-1$
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserManager", "checkMoveUserCommand", 623, 0, "Unable to check MoveUserCommand object for move \"succeededPending\" processing"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
            }
        }
    }

    public boolean isUserMovesEmpty()
    {
        synchronized (userMoves)
        {
            return userMoves.isEmpty();
        }

    }
    
    public String getUserMovesKeySet()
    {

        synchronized (userMoves)
        {
            return userMoves.keySet().toString();
        }
    }
}
