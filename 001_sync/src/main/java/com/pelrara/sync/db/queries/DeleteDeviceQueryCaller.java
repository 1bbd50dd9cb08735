package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;

/**
 * Removes a device's data table by table, one account at a time.
 */
public final class DeleteDeviceQueryCaller {

	/**
	 *  A device with a given name and login might exist for more than one account.
	 *  The device is deleted from every account where it is found.
     * 
     * @param deviceName
     * @param loginName
     * @return returns true if at least one record in tsSynctimestamp table is found, otherwise returns false
     * @throws com.pelrara.sync.db.PersistenceException
     */
	public static boolean executeQueries( String deviceName, String loginName )
			throws PersistenceException {
		
		// One row per account in which this login and device name appear.
		SelectDeviceIdFromTsSyncTimestamp.ResultRow[] rrs = SelectDeviceIdFromTsSyncTimestamp.getArray(loginName, deviceName);
		
		// no matching device records
		if( rrs == null || rrs.length == 0) {
			// False tells the caller no sync timestamp record matched, so nothing was deleted.
			return false;
		}
		
		for( int i = 0; i < rrs.length; i++) {
			executeQueries(rrs[i].deviceid, rrs[i].accountId);
		}
		
		return true ;
	}

	/**
	 * Deletes all data of the device in the given account; an account id of -1 is ignored.
	 *
	 * @param deviceId
	 * @param accountId
	 * @throws com.pelrara.sync.db.PersistenceException
	 */
    public static void executeQueries(long deviceId, long accountId) throws PersistenceException {

        // An account id of -1 marks a row without a usable account, so nothing is deleted for it.
        if( -1L == accountId ) {
        	return;
        }

        PushDeleteDeviceSql.execute(accountId, deviceId);
        // Record mappings are deleted in repeated calls, committing after each non-empty pass so
        // no single transaction grows too large; the loop ends when a pass deletes nothing.
        while (TsRecordMappingDeleteDeviceSql.execute(accountId, deviceId) > 0){
    		TransactionManager.commitTransaction();
    		TransactionManager.startTransaction();
    	}
        TsSyncTimestampDeleteDeviceSql.execute(accountId, deviceId);
        CalInstanceMapDeleteDeviceSql.execute(accountId, deviceId);
        AFSDeleteDeviceSql.execute(accountId, deviceId);
        SendMailDeleteDeviceSql.execute(accountId, deviceId);

        // Commits the remaining deletes; rows already committed inside the loop stay deleted if a
        // later step fails.
        TransactionManager.commitTransaction();
    }

}
