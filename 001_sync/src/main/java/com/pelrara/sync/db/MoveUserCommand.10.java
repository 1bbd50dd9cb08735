package com.pelrara.sync.db;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.DeleteMoveUserMove;
import com.pelrara.sync.db.queries.MoveSelectAccountsAllMoveState;
import com.pelrara.sync.db.queries.MoveSelectAllMoveUser;
import com.pelrara.sync.db.queries.SelectAllFromAccountWhereAccountId;
import com.pelrara.sync.db.queries.SelectMoveUserWithDomName;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationBackendDomino;
import com.pelrara.sync.util.DBConnectionInfo;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.SaaSTravelerServersMap;
import com.pelrara.sync.util.TDSUser;
import com.pelrara.sync.util.TDSUtil;
import com.pelrara.sync.util.ThreadPool;
import java.util.List;
import java.util.Set;

public class MoveUserCommand extends MoveUser
{
  /**
   * Used to look up foreign UIDs.
   */
  public ForeignUIDManager uidManager                        = null;

  //To check whether quit has been requested.
  public static boolean          isQuitRequested                = false;

  /**
   * The user whose move is being done.
   */
  public String           user;

  /**
   * The id of the user's subscription
   */
  public String           subscriberId;

  /**
   * The name of the destination cluster
   */
  public String           destination                      = null;

  /**
   * Directory information of the user being moved.
   */
  public TDSUser          tdsUser = null;

  //array of DB credentials. DB Username = [0], password = [1]
  private String[]  credentials;

  /**
   * Starts as a two-character quoted string, so toString prints "" rather than null before
   * createConnection has set a URL.
   */
  private String                                   dbConnectionURL                               = "\"\"";

  /**
   * At startup, if any pending moves are detected, clean that up.
   */
  public static void startUpProcessing()
  {
    try
    {     
      // query MOVE_USER for any pending moves.
      String serverHostname                                 = DominoConfig.getFullHostname();
      String serverName = DominoConfig.getServerName().isEmpty() ? serverHostname : DominoConfig.getServerName();
      List<SelectMoveUserWithDomName.ResultRow> rrMove = SelectMoveUserWithDomName.getArrayList(serverName);
      for(SelectMoveUserWithDomName.ResultRow rrRow : rrMove)
      {                                     
        // A null row ends the whole scan, so rows after it are not processed and MoveUserManager
        // startup is skipped.
        if(rrRow == null) return;
        // A flag of -100 marks a row that only needs removing; no account lookup, flag reset or
        // perm-hold release is done for it.
        if(rrRow.flag == -100L)
        {
          DeleteMoveUserMove.execute(rrRow.accountId);
          continue;
        }

        SelectAllFromAccountWhereAccountId.ResultRow rr = SelectAllFromAccountWhereAccountId.getOneRow(rrRow.accountId);
        UserCacheManager.AccountIdCached account = UserCacheManager.getInstance().getAccountIdCached(rr.loginName);
        // An interrupted move is treated as not done: flags return to the failed state and the
        // MOVE_USER row is dropped.
        if (account.isMoveInProgress())
        {
          account.setAllMoveFlags(false,true,false,false);
          DeleteMoveUserMove.execute(rrRow.accountId); // remove row from move_user table
        }
        else if(account.isTravelerMoveSucceededPending())
        {
          succeededPendingProcessing(account);
        }
        // Runs for every non-flagged row whichever branch was taken, so the load balancer hold is
        // released even when neither move state matched.
        LoadBalancer.getInstance().unbindPermHold(rrRow.accountId);
      }
      // Runs only after every pending row has been handled; an exception from any row skips it and
      // is only logged.
      MoveUserManager.getInstance().startup();
    }
    catch (Exception e)
    {
      if(XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "startUpProcessing", 3653, 0, e);
    }
    return;
  }

  /**
   * Settles a move left in succeeded-pending state. Returns true only when the user's directory
   * cluster is set and differs from this server's, meaning the move completed elsewhere; otherwise
   * the move is marked failed and false is returned.
   */
  public static boolean succeededPendingProcessing(UserCacheManager.AccountIdCached account)
  {
    // Under JUnit no directory lookup is made; the account is simply marked failed.
    if(MainTaskUtil.runningJunit)
    {
      account.setAllMoveFlags(false,true,false,false);
      return false;
    }
    String thisCluster = ConfigurationBackendDomino.getClusterName();
    String userCluster = TDSUtil.lookupUserByNotesDN(account.userName).getTravelerServer();
    if(XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "succeededPendingProcessing", 3675, 0, "This server belongs to cluster "+thisCluster+". This user belongs to cluster "+userCluster);
    // A null or empty cluster name on either side counts as "same cluster", so the move falls back
    // to failed rather than succeeded.
    if(null != thisCluster && null != userCluster && !thisCluster.isEmpty() && !userCluster.isEmpty() && !thisCluster.equalsIgnoreCase(userCluster))
    { // And if we have determined that the user belongs to a cluster that is not ours:
      // Delete failures are logged but do not stop the flag update, so flags are always reset even
      // if the MOVE_USER row remains.
      try{DeleteMoveUserMove.execute(account.accountId);}catch(Exception e){if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "succeededPendingProcessing", 3700, 0, e);}
      account.setAllMoveFlags(false,false,true,false);
      return true;
    }
    try{DeleteMoveUserMove.execute(account.accountId);}catch(Exception e){if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "succeededPendingProcessing", 3687, 0, e);}
    account.setAllMoveFlags(false,true,false,false);
    return false;
  }

  /**
   * Clears the move flags of all accounts that are in a move state.
   * @return true if successful or if nothing to clear, false if one or more errors occur or quit is requested.
   */
  public static boolean clearAll()
  {
    // Resets the static quit flag, so a quit requested before this call does not cancel the new
    // run; only Dispatch's quit or a later request stops it.
    isQuitRequested = false;
    boolean isSuccess = true;
    try
    {
      // Each pair is a mask and the value it must match: in progress 8, failed 16, succeeded
      // pending 256, succeeded 32, matching the bit list printed by dump.
      List<MoveSelectAccountsAllMoveState.ResultRow> rs = MoveSelectAccountsAllMoveState.getArrayList(8L, 8L, 16L, 16L, 256L, 256L,
          32L, 32L);
      for(MoveSelectAccountsAllMoveState.ResultRow rr : rs)
      {
        if(isQuitRequested || Dispatch.isQuitRequested()) // interrupted
        {
          if(XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "clearAll", 3726, 0, "Quit requested, aborting clear all process.");
          // Returns at once; accounts not yet reached keep their move flags.
          return false;
        }
        if(!clearFlag(rr.loginName))
        {
          if(XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "clearAll", 3731, 0, "Clear failed for user "+rr.loginName);
          // One failed account does not stop the loop; the remaining accounts are still cleared.
          isSuccess = false;
        }
      }
    }
    catch (Exception e)
    {
      if(XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "clearAll", 3738, 0, e);
      isSuccess = false;
    }
    return isSuccess;
  }
  
  /**
   * Init DB connections based on clusterdoc
   */
  public boolean createConnection()
  {
    boolean connectionSuccessful = false;
   
    try 
    {
      // Needs tdsUser to be set; a null tdsUser throws here and is reported as a failed
      // connection.
      DBConnectionInfo dbInfo = ConfigurationBackendDomino.getDBInfoFromClusterDoc(tdsUser.getClusterName(), false);
      dbConnectionURL = dbInfo.getPrimaryDBConnectionURL();
      credentials = new String[]{ dbInfo.getDBUser(), dbInfo.getDBPassword()};
      if(XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 3762, 0, "Database Information: DB Username: " + credentials[0] + 
          " Password:" + (null == credentials[1]? "null" : "*******" + " DBConnectionURL:" + dbConnectionURL));

      // The manager is stored per thread, so an existing one on this thread is reused and these
      // credentials are ignored.
      initTransactionManager(credentials[0], credentials[1], dbConnectionURL);
      // Reads back the thread-local manager rather than a local reference, because
      // initTransactionManager may have kept an older one.
      connectionSuccessful = ((MoveTransactionManager) ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager")).testConnection();
      if(XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 3768, 0, "connectionSuccessful: " + connectionSuccessful);
    }
    catch (Exception e)
    {
      if(XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 3772, 0, e);
      connectionSuccessful = false;
    }

    return connectionSuccessful;
  }

  /**
   * Print user, subscriber info
   */
  public String toString()
  {
    StringBuilder info = new StringBuilder(512);
    if (Configuration.isInstallLotusLive())
    {
      if(null == tdsUser)
        info.append("user= null\nsubscriberId= ").append(subscriberId);
      else
        info.append(tdsUser.toString());

      info.append("\nDestination= ").append(destination);
  
    }
    else
    {
      info.append("user= ").append(user);
    }
    info.append("\nDBConnectionURL= ").append(dbConnectionURL);
    // Guards against toString being called before createConnection has filled the credentials.
    if (null != credentials && credentials.length >= 2)
    {
      info.append("\nDBUser= ").append(credentials[0]);
    }
    else
    {
      info.append("\nCredentials not valid. ");
    }
    return info.toString();
  }

  /**
   * Modify the subscriber counts of the HA cluster and the user's TOMS cluster
   * @param toTOMS selects the direction in which the counts are changed
   * @return True: success; False: Failed
   */
  public boolean modifySubscriberCount(boolean toTOMS)
  {
    // The calls are joined with &&, so if the HA count change fails the TOMS count is left
    // untouched; a TOMS failure does not undo the HA change.
    if(toTOMS)
      return TDSUtil.modifyHASubscriberCount(ConfigurationBackendDomino.getServerDocumentField("ClusterName"), false)
               && TDSUtil.modifyTOMSSubscriberCount(tdsUser.getClusterName(), true);
    else
      return TDSUtil.modifyHASubscriberCount(ConfigurationBackendDomino.getServerDocumentField("ClusterName"),true)
             && TDSUtil.modifyTOMSSubscriberCount(tdsUser.getClusterName(), false);
  }

  /**
   * @return the subscriberId
   */
  public String getSubscriberId()
  {
    return subscriberId;
  }

  /**
   * @param subscriberId the subscriberId to set
   */
  public void setSubscriberId(String subscriberId)
  {
    this.subscriberId = subscriberId;
  }

  /**
   * @return the customerId
   */
  public String getCustomerId()
  {
    String customerId = tdsUser.getCustomerID();
    // A user with no customer ID is reported under "1".
    return null != customerId ? customerId : "1";
  }

  /**
   * @return the destination
   */
  public String getDestination()
  {
    return destination;
  }

  /**
   * @param destination the destination to set
   */
  public void setDestination(String destination)
  {
    this.destination = destination;
  }
  
  public void initTransactionManager (String userId, String pw, String url)
  {
    // The manager is bound to the calling thread; the uidManager is created alongside it, or later
    // if this object has none yet.
    if(null == ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager"))
    {
      ThreadPool.getInstance().setCurrentThreadData("Move Transaction Manager", new MoveTransactionManager (userId, pw, url));
      uidManager = new ForeignUIDManager ();
    } 
    else if (null == uidManager)
    {
      uidManager = new ForeignUIDManager ();  
    }
  }
  
  public void shutDownMoveTransactionManager()
  {
    // Does nothing if this thread has no manager, and then uidManager is also left as is.
    if(null != ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager"))
    {
      ((MoveTransactionManager) ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager")).shutdown();
      ThreadPool.getInstance().setCurrentThreadData("Move Transaction Manager", null);
      uidManager = null;
    }
  }

  /**
   * Prints MOVE_USER rows and the manager's move state to tcFile; the account flag listing is
   * added only when isCommand is true.
   */
  public static void dump(boolean isCommand, AbstractAddinCommand tcFile)
  {
    try
    {
      int recordNum = 0; // Counter to be used when printing records.
      List<com.pelrara.sync.db.queries.MoveSelectAllMoveUser.ResultRow> rs = MoveSelectAllMoveUser.getArrayList();
      // An empty table prints a single line and skips the column legend.
      if (!rs.isEmpty())
      {
        tcFile.printMessage("MOVE_USER table:"+ISyncConstants.CRLF);
        tcFile.printMessage("This table stores user information for users who are currently in a move."+ISyncConstants.CRLF);
        tcFile.printMessage("     ACCOUNT_ID - User's account ID."+ISyncConstants.CRLF);
        tcFile.printMessage("     DOMNAME - The domino server that owns the user's move."+ISyncConstants.CRLF);
        tcFile.printMessage("     FLAGS - Field for feature expansion."+ISyncConstants.CRLF);
        for (com.pelrara.sync.db.queries.MoveSelectAllMoveUser.ResultRow rr : rs)
        {
          recordNum++;
          tcFile.printMessage("*********** Record # " + Integer.toString(recordNum) + " ***********"+ISyncConstants.CRLF);
          tcFile.printMessage("AccountId: "+rr.accountId+ISyncConstants.CRLF);
          tcFile.printMessage("DomName: "+rr.domName+ISyncConstants.CRLF);
          tcFile.printMessage("Flags: "+rr.flags+ISyncConstants.CRLF);          
        }
      }
      else
      {
        tcFile.printMessage("MOVE_USER table is empty."+ISyncConstants.CRLF);
      }
      
      MoveUserManager.getInstance().showMove(tcFile);
      
      tcFile.printMessage(ISyncConstants.CRLF);
     
      if (isCommand)
      {
        tcFile.printMessage("Accounts in a Move State:");
        tcFile.printMessage("   ACCOUNT_ID - User's account ID.");
        tcFile.printMessage("   LOGIN_NAME - User's user name.");
        tcFile.printMessage("   REPLICA_ID - Replica ID of the user's mail file.");
        tcFile.printMessage("   FLAGS - Bits used for various operations. Has Migrated Trash is 1. Has Migrated Junk is 2. Has Migrated Groups is 4. Traveler User Move in Progress is 8. Traveler User Move has Failed is 16. Traveler User Move has Succeeded is 32. Has Constant Folder UNIDs is 64. DbFoldersCheck will run on the next prime sync is  128. Traveler User Move in Succeeded Pending is 256."
            + ISyncConstants.CRLF);
  
        List<MoveSelectAccountsAllMoveState.ResultRow> moveStateArray =
          MoveSelectAccountsAllMoveState.getArrayList(
            8L, 8L,
            16L, 16L,
            256L, 256L,
            32L, 32L);
        for (MoveSelectAccountsAllMoveState.ResultRow moveStateRow : moveStateArray)
        {
          tcFile.printMessage("AccountID: " + moveStateRow.retAccountId + " LoginName: " +
            moveStateRow.loginName + " Replica ID: " + moveStateRow.replicaID + " Flags: " +
            moveStateRow.flags + ISyncConstants.CRLF);
        }
      }
    }
    catch(DBConnectionsAllUsedException e)
    {
        if(XLog.isLoggable(XLog.INFO))
          XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "dump", 3964, 0, e);
    }
    catch(PersistenceException e)
    {
      if(XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "dump", 3968, 0, e);
    }
  }
  
  /**
   * Opens a throwaway manager just to test the cluster's database and always shuts it down on
   * success; unlike the instance method, nothing is stored on the thread.
   */
  public static boolean createConnection(String clusterName)
  {
    boolean connectionSuccessful = false;
   
    try 
    {      
      DBConnectionInfo dbInfo = ConfigurationBackendDomino.getDBInfoFromClusterDoc(clusterName, false);
      String dbConnectionURL = dbInfo.getPrimaryDBConnectionURL();
      String[] credentials = new String[]{ dbInfo.getDBUser(), dbInfo.getDBPassword()};
      if(XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 3990, 0, "Database Information: DB Username: " + credentials[0] + 
          " Password:" + (null == credentials[1]? "null" : "*******" + " DBConnectionURL:" + dbConnectionURL));

      MoveTransactionManager mtm = new MoveTransactionManager (credentials[0], credentials[1], dbConnectionURL);
      connectionSuccessful = mtm.testConnection();
      if(XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 3995, 0, "connectionSuccessful: " + connectionSuccessful);
      // Not reached when testConnection throws, so the manager is not shut down on that path.
      mtm.shutdown();
    }
    catch (Exception e)
    {
      if(XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "createConnection", 4001, 0, e);
      connectionSuccessful = false;
    }

    return connectionSuccessful;
  }
  
  public static boolean checkDBConnections()
  {
    boolean isSuccessful = true;
    // Every pool cluster is checked even after a failure, so the log lists all unreachable
    // clusters; an empty set returns true.
    Set<String> clusterSet = SaaSTravelerServersMap.getInstance().getPoolServers();
    for(String cluster : clusterSet)
    {
      if(createConnection(cluster))
      {
        if(XLog.isLoggable(XLog.INFO))
          XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "checkDBConnections", 4022, 0, "Successfully connected to the DB for Cluster " + cluster);
      }
      else
      {
        if(XLog.isLoggable(XLog.INFO))
          XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "checkDBConnections", 4026, 0, "Unable to connect to the DB for Cluster " + cluster);
        isSuccessful = false;
      }
    }
    return isSuccessful;
  }
}
