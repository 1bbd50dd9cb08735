package com.pelrara.sync.db;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.DeleteMoveUserMove;
import com.pelrara.sync.db.queries.InsertAccountMove;
import com.pelrara.sync.db.queries.InsertDeviceMove;
import com.pelrara.sync.db.queries.InsertFilterDataMove;
import com.pelrara.sync.db.queries.MoveSelectAllDevice;
import com.pelrara.sync.db.queries.SelectAllFromAccount;
import com.pelrara.sync.db.queries.SelectFilterList;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TDSUser;
import com.pelrara.sync.util.TDSUtil;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoveUserCommand extends MoveUser
{
  public ForeignUIDManager uidManager=null;
  public static boolean isQuitRequested = false;
  public String user;
  public TDSUser tdsUser=null;
  final  Map<String, Integer> tableCountMap=Collections.synchronizedMap(new HashMap<String, Integer>(10));
  public  SelectAllFromAccount.ResultRow[] accountResultRow;
  
  long oldAccId, newAcctId;
  
  public UserCacheManager.AccountIdCached accountId;
  long preExistAccId;
  private long startTime = System.currentTimeMillis();



  /**
   * Finishes a move: updates TDS records if needed, sets the move flags, deletes the old account
   * data and records stats. Returns whether the move is considered successful.
   */
  private boolean markMoveCompleted(boolean success, boolean force, boolean serverShutdown)
  {
    shutDownMoveTransactionManager();
    // On server shutdown the transaction manager is still closed, but no flags are changed, old
    // data is not deleted and no stats are recorded; the caller's result is returned unchanged.
    if (serverShutdown)
    {
      return success;
    }

    boolean moveSucceeded = success;

    try {
      // The TDS subscription update, the location stat and forcing the user offline run only for
      // LotusLive installs where the user is both a Traveler pool user and a subscriber. A null
      // tdsUser skips this block.
      if ((force || success) && Configuration.isInstallLotusLive()) {
        if(null != tdsUser && tdsUser.isTravelerPoolUser() && (tdsUser.isTravelerSubscriber())) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.db", "MoveUserCommand", "markMoveCompleted", 1393, 0, "Updating TDS records for user " + tdsUser.getDNName());
          }

          // The result of the subscription update replaces the incoming success value, so a forced
          // move can still end with moveSucceeded false.
          moveSucceeded = TDSUtil.setTravelerSubscription(tdsUser);

          Stats.inc("Move.Location." + tdsUser.getClusterName());

          // make sure the user is not connected to this server any more
          PushServer.getInstance().ensureUserOffline(user);
        }
      }
      // Flag arguments are set from force and moveSucceeded: a forced move always records success,
      // never failure. Because moveSucceeded here may come from the subscription update, a TDS
      // failure marks the move failed even when the data copy succeeded.
      accountId.setAllMoveFlags(false, !force && !moveSucceeded, force || moveSucceeded, false);

      // clean up the old account data
      DeleteMoveUserMove.execute(oldAccId);
    }
    catch (Exception e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "markMoveCompleted", 1405, 0, "Exception caught finalizing move", e);
      }

      // Any exception in flag update or old-data cleanup turns the move into a failure, so the
      // finally block below takes the failure path unless force is set.
      moveSucceeded = false;

    }
    finally {

      // On failure the user is allowed to sync here again and the hold on the account is released
      if (!force && !moveSucceeded) {
        allowSync(this.user);
        // accountResultRow must hold at least one row here; the hold is released by the account id
        // taken from its first row.
        LoadBalancer.getInstance().unbindPermHold(accountResultRow[0].retAccountId);
        Stats.inc("Move.Count.Failed");
      } else {
        Stats.inc("Move.Count.Succeeded");

        // adjust the subscriber count for this server role
        if (Configuration.isInstallLotusLive() && Configuration.SAAS_SERVER_ROLE.getInt() == 14) {
          modifySubscriberCount(true);
        }

      }

      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "markMoveCompleted", 1425, 0, "MoveUser: Move took: " + ((System.currentTimeMillis() - startTime)/1000) + " seconds.");
      }
      // Elapsed time is recorded in whole seconds, truncated; a 59.9 second move counts as 59.
      Stats.addToHistogram("Move.Time.Histogram.", Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES, Stats.MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) ((System.currentTimeMillis() - startTime)/1000));
    }
    return moveSucceeded;
  }

  /**
   * Removes the user's records table by table. Each table is attempted even if an earlier one
   * fails; failed table names are collected and logged, and any failure returns false.
   */
  public boolean deleteMove(boolean connectionExists)
  {
    // If no connection existed passed in, we create one here
    if (!connectionExists) {
      // A failed connection is only logged; the deletes below still run and will report their own
      // failures.
      if (!createConnection()) {
        // Destination database server connection failed
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1445, 0, "Unable to establish connection to destination database server.");
        }
      }
    }
    SelectAllFromAccount.ResultRow preExistAccIdRR;
    try {
      // preExistAccId of 0 means not yet known, so it is looked up by user name. If no account row
      // exists nothing is deleted and false is returned.
      if (this.preExistAccId == 0) {
        preExistAccIdRR = SelectAllFromAccount.getOneRowMoveManager(this.user);
        if (preExistAccIdRR == null) {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1455, 0, "MoveUser: Unable to locate account information for user " + this.user + ", delete failed.");
          }
          return false;
        }
        this.preExistAccId = preExistAccIdRR.retAccountId;
      }
      Set<String> failureSet = new HashSet<String>();
      
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1463, 0, "MoveUser: Deleting from Account.");}
      if(!accountDelete(true))
      {
        failureSet.add("ACCOUNT"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1468, 0, "MoveUser: Deleting from TS_Filters.");}
      if(!tsFiltersDelete(true))
      {
        failureSet.add("TS_FILTERS"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1473, 0, "MoveUser: Deleting from TS_Filters.");}
      if(!usersDelete(true))
      {
        // This message is logged only after the Users delete has failed.
        if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1476, 0, "MoveUser: Deleting from Users.");}
        failureSet.add("USERS"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1479, 0, "MoveUser: Deleting from Device.");}
      if(!devicesDelete(true))
      {
        failureSet.add("DEVICE"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1484, 0, "MoveUser: Deleting from LogSettings");}
      if(!logSettingsDelete(true))
      {
        failureSet.add("LOGSETTINGS"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1489, 0, "MoveUser: Deleting from TS_GUD_TIMESTAMP.");}
      if(!tsGudTimestampDelete(true))
      {
        failureSet.add("TS_GUD_TIMESTAMP"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1494, 0, "MoveUser: Deleting from TS_SYNC_TIMESTAMP.");}
      if(!tsSyncTimestampDelete(true))
      {
        failureSet.add("TS_SYNC_TIMESTAMP"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1499, 0, "MoveUser: Deleting from GUIDMAP.");}
      if(!guidMapDelete(true))
      {
        failureSet.add("GUIDMAP"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1504, 0, "MoveUser: Deleting from GRADUATED_SYNC.");}
      if(!graduatedSyncDelete(true))
      {
        failureSet.add("GRADUATED_SYNC"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1509, 0, "MoveUser: Deleting from TS_GUD_RECORD_EX.");}
      if(!tsGudRecordExDelete(true))
      {
        failureSet.add("TS_GUD_RECORD_EX"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1514, 0, "MoveUser: Deleting from PUSH.");}
      if(!pushDelete(true))
      {
        failureSet.add("PUSH"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1519, 0, "MoveUser: Deleting from TS_RECORD_MAPPING.");}      
      if(!tsRecordMappingDelete(true))
      {
        failureSet.add("TS_RECORD_MAPPING"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1524, 0, "MoveUser: Deleting from SEC_RECORDS.");}
      if(!securityRecordDelete(true))
      {
        failureSet.add("SEC_RECORDS"); 
      }        
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1529, 0, "MoveUser: Deleting from TS_SYNC_TIMESTAMP_FOLDER.");}
      if(!tsSyncTimestampFolderDelete(true))
      {
        failureSet.add("TS_SYNC_TIMESTAMP_FOLDER"); 
      }  
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1534, 0, "MoveUser: Deleting from INV_MAP.");}
      if(!invMapDelete(true))
      {
        failureSet.add("INV_MAP"); 
      }
      if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1539, 0, "MoveUser: Deleting from CAL_INSTANCE_MAP.");}
      if(!calInstanceMapDelete(true))
      {
        failureSet.add("CAL_INSTANCE_MAP"); 
      }  
      if(!failureSet.isEmpty())
      {
        if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1547, 0, "MoveUser: User Move for " + this.user + " Failed, exceptions caught deleting these tables: ");}
        for(String m : failureSet)
        {
          if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1551, 0, "MoveUser: " + m);}
        }    
        return false;
      } else {
        if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1555, 0, "MoveUser: User Move Delete for " + this.user + " successful.");}
        return true;
      }
    }
    catch (Exception e) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deleteMove", 1560, 0, "MoveUser: Delete failed for " + this.user + ". " + e.getMessage());
      }
    }
    return false;
  }


  /**
   * Deletes device, user and security records with false passed to each; all three are attempted
   * and any failure gives false.
   */
  public boolean deleteAdminRecords() {
    boolean isSuccess = true;

    try {
      if (!this.devicesDelete(false)) {
        isSuccess = false;
      }
      if (!this.usersDelete(false)) {
        isSuccess = false;
      }
      if (!this.securityRecordDelete(false)) {
        isSuccess = false;
      }

    }
    catch (Exception e) {
      isSuccess = false;

      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "deleteAdminRecords", 1592, 0, e);
      }
    }

    return isSuccess;
  }




	/*
	 * ACCOUNT
	 * Inserts the value of the account record into the new destination server
	 * under a newly allocated account id.
	 */
	public boolean accountMove(boolean isBVT)
	{
		boolean isSuccess = true;
		 // flags is copied from the cached account id so the cached value is not changed by the
		 // bit clearing below.
		 long flags = accountId.flags;
		try
		{
			newAcctId = uidManager.getUID();
			if(isBVT)
     {
       accountDelete(false);
			}
			try
			{
  			// Clear the move-in-progress and move result flags before inserting the account.
  			if(accountId.isMoveInProgress()) //0x00000008
  			  flags = flags -8;
  			if(accountId.isTravelerMoveFailed()) //0x00000010
  			  flags = flags -16;
  			else if(accountId.isTravelerMoveSucceeded()) //0x00000020
  			  flags = flags -32;
	  			
  			InsertAccountMove.executeMoveManager(newAcctId, user, accountResultRow[0].lastLogin, accountResultRow[0].failedLogin, accountResultRow[0].replicaID, flags);
	  			if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "accountMove", 1634, 0, "MoveUser: Inserted Account data.");}
			} 
			catch (PersistenceException e) {
        if (e.isDuplicateKeyException()) {
          isSuccess = false;
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "accountMove", 1642, 0, "MoveUser: Account ID is already present in the Account table.");
          }
        }
			}
		} 
		catch (Exception e) 
		{
			isSuccess = false;
			if(XLog.isLoggable(XLog.SEVERE)){XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "accountMove", 1649, 0, "MoveUser: Exception during ACCOUNT move.", e);}
		}
		return isSuccess;
	}
	
	
	
	/*
	 * TS_FILTERS
	 *	Inserts the value of the TS_Filters record into the new destination server.
	 */
	
	public boolean tsFiltersMove(boolean isBVT)
	{
		SelectFilterList.ResultRow rs;
		boolean isSuccess = true;
		try
			{
				// The filter row is read from the old account and written under newAcctId. A
				// missing row is logged but still counts as success.
				rs = SelectFilterList.getOneRow(oldAccId);
				if(isBVT)
				{
					// With isBVT, existing destination rows are removed first so the insert does
					// not collide with them.
					tsFiltersDelete(false);
				}
				if(rs == null){if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsFiltersMove", 1675, 0, "MoveUser: SelectTsFilters == null");}}
				else
				{
					InsertFilterDataMove.executeMoveManager(newAcctId, rs.filterData);
	        if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsFiltersMove", 1681, 0, "MoveUser: Inserted TS_FILTERS data.");}
				}
				
			} catch (Exception e) 
			{
				if(XLog.isLoggable(XLog.SEVERE)){XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsFiltersMove", 1686, 0, "MoveUser: Exception during TS_FILTERS move.", e);}
				isSuccess = false;
			}
		return isSuccess;
	}
	
	
	/*
	 * DEVICE
	 * Inserts the value of the device record into the new destination server.
	 */
	public boolean deviceMove(boolean isBVT)
	{
		List<MoveSelectAllDevice.ResultRow> rs;
		boolean isSuccess = true;
		try
			{
				rs = MoveSelectAllDevice.getArrayList(oldAccId);
				// The device count is recorded before any insert, so it reflects the source rows,
				// not how many were inserted.
				tableCountMap.put("DEVICE", rs.size());
				if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deviceMove", 1707, 0, "MoveUser: DEVICE Count: " + rs.size());}
				if(isBVT)
				{
					devicesDelete(false);
				}
				for(MoveSelectAllDevice.ResultRow deviceRow : rs)
				{
					// A quit request stops the copy at once and returns false, leaving the devices
					// already inserted in place.
					if (isQuitRequested || Dispatch.isQuitRequested()) {
						return false;
					}
					try
					{
						InsertDeviceMove.executeMoveManager(newAcctId, deviceRow.appflags,deviceRow.appflagsfailed,deviceRow.approvalflag,
								deviceRow.approverid,deviceRow.aslimited,deviceRow.autoappwipe,deviceRow.banned,deviceRow.devcscencrypt,
								deviceRow.devcencryption,deviceRow.devcerrcode,deviceRow.devcinactivity,deviceRow.devcinactivityv,
								deviceRow.devcpwenable,deviceRow.devcpwlen,deviceRow.devcpwlenv,deviceRow.devcpwsternv,deviceRow.devcpwstren,
								deviceRow.devcwipelocal,deviceRow.devpapprovalenable,deviceRow.devpapprovalnumber,deviceRow.devpsceaction,
								deviceRow.devpscencrypt,deviceRow.devpapplencryption,deviceRow.devpbancamera,deviceRow.devpbancameraaction,
								deviceRow.devpbanunsecure,deviceRow.devpbanunsecureaction,deviceRow.devpencryption,deviceRow.devpinactivity,
								deviceRow.devpmaxatt,deviceRow.devppwaction,deviceRow.devppwcomplex,deviceRow.devppwcomplexnum,deviceRow.devppwconsecnum,
								deviceRow.devppwenable,deviceRow.devppwexpiration,deviceRow.devppwhistory,deviceRow.devppwinaction,deviceRow.devppwlen,
								deviceRow.devppwmaxrepeatedchar,deviceRow.devppwreqalphanumeric,deviceRow.devppwrequpperlower,deviceRow.devppwtype,
								deviceRow.devppwtaction,deviceRow.devpwipeenable,deviceRow.devpwipelocal,deviceRow.device_level,
								deviceRow.device_provider,deviceRow.device_type,deviceRow.deviceid,deviceRow.failedreasoncode,deviceRow.notificationtype,
								deviceRow.secpolicylevel,deviceRow.securitypending,deviceRow.smsaddress,deviceRow.username,deviceRow.wipesupported,
								deviceRow.devpexternaldomain,deviceRow.extemailsupported,deviceRow.policy_compliance,deviceRow.access_status,deviceRow.device_wipe_options,
								deviceRow.wipe_request_status,deviceRow.devcdeviceencrypted,deviceRow.devccomplexpwsupport,deviceRow.devcdeviceencryptionsupport,
								deviceRow.devcbancamerasupport,deviceRow.devpapplevelpw,deviceRow.devpdisablelocalpwstorage,deviceRow.devpdisablecopytoclipboard,
								deviceRow.devpdisableexportattachments,deviceRow.appllevelpwsupport,deviceRow.devpapplevelpwtimeout,deviceRow.devpapplevelpwwipeenable,deviceRow.devpapplevelpwwipecount,deviceRow.deletion_state, 
								deviceRow.orgid, deviceRow.devpapplevelpwstrength, deviceRow.devpapplevelpwlen, deviceRow.devpapplevelpwexpiration, 
								deviceRow.devpapplevelpwhistory, deviceRow.devpapplevelpwcomplex, deviceRow.approvalDate, deviceRow.device_conn_time, deviceRow.lastsynctime,
								deviceRow.registration_time, deviceRow.wipeconfirmed, deviceRow.wiperequested, deviceRow.email_internet, deviceRow.mod_time);
					} 
					catch (PersistenceException e) 
					{
						if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deviceMove", 1754, 0, "MoveUser: PersistenceException during DEVICE record insertion, username=" + deviceRow.username + " deviceid=" 
						+ deviceRow.deviceid, e);}
					}
					
				}
				// This logs the number of rows read, which can exceed the number actually inserted
				// when some inserts failed.
				if(XLog.isLoggable(XLog.INFO)){XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "deviceMove", 1759, 0, "MoveUser: Inserted " + rs.size() + " rows into the Device table."); }
			} 
			catch (Exception e) 
			{
				isSuccess = false;
				if(XLog.isLoggable(XLog.SEVERE)){XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "deviceMove", 1764, 0, "MoveUser: Exception during DEVICE move.", e);}
			}
		return isSuccess;
	}
	
}
