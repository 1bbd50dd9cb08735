package com.pelrara.sync.db.queries;

import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.hadr.HADRUtil;

/**
 * Removes one account's data from every sync table in a fixed order, ending with the account row
 * itself.
 */
public final class DeleteUserQueryCaller 
{
	/**
	 * @param loginName The name of the user that needs to be deleted.
	 * @return True if the user was successfully deleted. False if the user was unable to be deleted.
	 * @throws PersistenceException If there was a problem accessing the database.
	 */
	public static boolean executeQueries( String loginName, boolean preserveFolderIDs ) throws PersistenceException{
		// A name with no account is expected to give -1, which the overload below turns into
		// false.
		long guid = UserCacheManager.getInstance().getAccountId( loginName );
		return executeQueries( guid, preserveFolderIDs );
	}

	
	/**
	 * @param accountId The account ID of the user that needs to be deleted.
	 * @return True if the user was successfully deleted. False if the user was unable to be deleted.
	 * @throws PersistenceException If there was a problem accessing the database.
	 */
	public static boolean executeQueries( final long accountId, boolean preserveFolderIDs ) throws PersistenceException{
		// -1 means no account: nothing is deleted and nothing is committed.
		if ( -1 == accountId) {
			return false;
		}
	
		{
			TsFiltersDeleteUserSql.execute( accountId );
		}
	
		// Large tables are deleted in batches, committing after each batch that removed rows
		if(!preserveFolderIDs) {
			// Each call removes one batch; looping until it returns 0 keeps each transaction
			// small, and committing after each batch stops the next call from seeing the same
			// rows.
			while(0 < GuidmapDeleteUserSql.execute( accountId )) {
				TransactionManager.commitTransaction();
				TransactionManager.startTransaction();
			}
		}
		
		if(preserveFolderIDs) {
			// With folder IDs kept, a separate delete leaves folder mappings in place; only one of
			// the two guidmap loops runs for a given flag.
			while(0 < GuidmapKeepFoldersDeleteUserSql.execute( accountId )) {
				TransactionManager.commitTransaction();
				TransactionManager.startTransaction();
			}
		}
		
		TsGudRecordExDeleteUserSql.execute( accountId );
	
		{
			while(0 < TsGudTimestampDeleteUserSql.execute( accountId )) {
				TransactionManager.commitTransaction();
				TransactionManager.startTransaction();
			}
		}
	
		/*  Delete from ts_record_mapping table  */
		{
			while(0 < TsRecordMappingDeleteUserSql.execute( accountId )) {
				TransactionManager.commitTransaction();
				TransactionManager.startTransaction();
			}
		}
	
		/*  Track timestamps per account and per account per folder  */
		{
			// Per-account and per-folder timestamps are removed together so no half set is left
			// behind.
			TsSyncTimestampDeleteUserSql.execute( accountId );
			TsSyncTimestampFolderDeleteUserSql.execute( accountId );
		}
	
		PushDeleteUserSql.execute( accountId );
	
		if(preserveFolderIDs) {
			// With folder IDs kept the account row stays, and this statement changes it instead of
			// the delete at the end.
			AccountKeepFoldersDeleteUserSql.execute( accountId );
		}
	
		{
			/*  Delete from User Inventory map table */
			InvMapDeleteUserSql.execute( accountId );

			// The binding table is cleared only when HADR is on.
			if (HADRUtil.isHADR()){
				/** delete from binding table **/
				BindDeleteUserSql.execute( accountId );
			}

			/*  Delete from replica table  */
			ReplicaDeleteUserSql.execute( accountId );

			/**  Delete from CalInstanceMap  */
			CalInstanceMapDeleteUserSql.execute( accountId );

			/*  Delete from Account History Store table */
			AISDeleteUserSql.execute( accountId );

			/*  Delete from the Account Folder History Store  */
			AFSDeleteUserSql.execute( accountId );

			/* Delete from the Traveler Replica Table */
			TravelerReplicasDeleteUserSql.execute( accountId );

			/* Delete from the SendMail Record Table */
			SendMailDeleteUserSql.execute( accountId );
		}
	
		/*  Change History table  */
		{
			while(0 < ChangeHistoryDeleteUserSql.execute( accountId )) {
				TransactionManager.commitTransaction();
				TransactionManager.startTransaction();
			}
		}
	
		/*  Remove account from banned list  */
		BannedDocDeleteUserSql.execute( accountId );
	
		/*  Delete from account table  */
		if (!preserveFolderIDs) {
			// The account row goes last, after the rows that name the account.
			AccountDeleteUserSql.execute( accountId );
		}
	
		// The one commit for every delete after the last batch; if anything before it throws,
		// those deletes are not committed here.
		TransactionManager.commitTransaction();
	
		// The cache is cleared only after the commit, so it does not reload rows that are about to
		// be deleted.
		SyncDataStore.getInstance().clearCacheForAccount( accountId );
	
		return true;
	}
}
