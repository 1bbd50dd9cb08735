package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.CoreEngine.RetrieveObject;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SessionInfo;
import java.util.HashSet;
import java.util.Set;

public class CafDB extends CoreDB
{

	@Override
	public final void retrieveRecords(final TSSAccountID accountId, final DeviceID deviceId,
		String folder, final FieldID type, final DeviceRecordID searchDeviceRecordId,
		final RetrieveObject retrieveObject, final boolean useSyncTime, final boolean retrieveBackup,
		final String searchLogin, final boolean retrieveDeletes,
		final RecordIdentification[] searchRecords, final boolean returnOrderByMod,
		SessionInfo sessionInfo, final DeviceRecordID gudRecDeviceRecID)
		throws PersistenceException
	{
		// A null type maps to -253, so the folder-specific branch (scaType -26) is skipped for it;
		// the meta-info check further down calls fieldIdToScaType on type directly, without this
		// guard.
		int scaType = (type != null) ? OreDB.fieldIdToScaType(type) : -253;
		// Stored on the instance before any early return, so it reflects the latest session even
		// when searchRecords short-circuits.
		serverSends = sessionInfo.isServerSendsRecords();
		if (searchRecords != null)
		{
			this.handleSearchRecords(accountId, deviceId, retrieveObject,
				useSyncTime, retrieveBackup, searchLogin, retrieveDeletes, searchRecords, sessionInfo);
			return;
		}
		boolean partOfRegularRetrieve = (!retrieveBackup && (searchLogin == null)
			&& (searchDeviceRecordId == null) && useSyncTime);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveRecords", 2271, 0, "folder=" + folder + ", type="
				+ type + ", and searchDeviceRecordId=" + searchDeviceRecordId);
		}
		long folderGudRecordID = -1L;
		final FieldID folderFieldID;
		// For a specific folder of this type, resolve its GUD record id and then query across all folders ("*")
		if (!folder.equalsIgnoreCase("*")
			&& scaType == -26)
		{
			SelectDeviceRecordToGudMapping.ResultRow resultRow = SelectDeviceRecordToGudMapping
				.getOneRow(sessionInfo.getTargetAccount().getValue(),
					sessionInfo.getDeviceID().getValue(), folder);
			if (resultRow != null)
			{
				folderGudRecordID = resultRow.gudRecId;
			}
			else
			{
				// With no mapping row, the folder string itself is tried as a numeric GUD id; a
				// non-numeric name leaves the id at -1, meaning no folder filter.
				try
				{
					folderGudRecordID = Long.parseLong(folder);
				}
				catch (NumberFormatException e)
				{
					folderGudRecordID = -1L;
				}
			}
			// Both folder and its field id are switched to "*" so the session spans all folders
			// and the GUD id alone narrows the result.
			folder = "*";
			folderFieldID = getFieldID("*");
		}
		else
		{
			folderFieldID = getFieldID(folder);
		}
		// Passed down as 0, never set here.
		long inboxFolderGudRecordID = 0L;

		// Copies are taken so that merging the filtered sets below never changes the lists held by
		// retrieveObject.
		Set<String> rejectedInsertRecords = new HashSet<String>(retrieveObject
			.getRejectedInsertRecords());
		Set<String> rejectedUpdateRecords = new HashSet<String>(retrieveObject
			.getRejectedUpdateRecords());
		// Filtered records are treated like rejected ones from here on, so both kinds are passed
		// down together.
		rejectedInsertRecords.addAll(retrieveObject.getFilteredInsertRecords());
		rejectedUpdateRecords.addAll(retrieveObject.getFilteredUpdateRecords());

		if (((!rejectedInsertRecords.isEmpty()) || (!rejectedUpdateRecords.isEmpty()))
			&& XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveRecords", 2311, 0, "rejectedInserts="
				+ rejectedInsertRecords + " and rejectedUpdates=" + rejectedUpdateRecords);
		}
		boolean forceGetUpdatesOn1stRetr = false;
		// Folder state is only checked and updated for full retrievals, never when a single record
		// is looked up.
		if (searchDeviceRecordId == null)
		{
			if (checkAndUpdateFolderState(folder))
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveRecords", 2318, 0,
						"forcing getUpdatesOn1stRetrieve:" + folder);
				}
				forceGetUpdatesOn1stRetr = true;
			}
		}
		// Device meta info records are retrieved without a session
		if (OreDB.fieldIdToScaType(type) == -254)
		{
			retrieveRecordsForDeviceMetaInfo(sessionInfo.getLoginName(), accountId, deviceId,
				folder, type, searchDeviceRecordId, retrieveObject);

			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog
					.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveRecords", 2335,
						0);
			}
			return;
		}

		MappedURI uri = startSession(accountId, type, folderFieldID,
			getDoGetUpdates(sessionInfo), forceGetUpdatesOn1stRetr, sessionInfo);

		// With no session URI nothing can be read, so the call ends with an empty result rather
		// than throwing.
		if (uri == null)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveRecords", 2344, 0,
					"uri is null with searchLogin=" + searchLogin + ", and searchRecords="
						+ searchRecords);
			}
			return;
		}
		// Out-of-date records are fetched only for a known device and no specific record; every
		// other case goes to the single-record path.
		if (searchDeviceRecordId == null && deviceId != null)
		{
			retrieveOODRecords(accountId, deviceId, folder, type, retrieveObject, useSyncTime,
				retrieveBackup, retrieveDeletes, returnOrderByMod, sessionInfo, scaType,
				partOfRegularRetrieve, folderGudRecordID, inboxFolderGudRecordID,
				rejectedInsertRecords, rejectedUpdateRecords, uri);
		}
		else
		{
			retrieveSpecificRecord(accountId, deviceId, folder, type, searchDeviceRecordId,
				retrieveObject, useSyncTime, retrieveBackup, retrieveDeletes, returnOrderByMod,
				sessionInfo, gudRecDeviceRecID, partOfRegularRetrieve, folderGudRecordID,
				inboxFolderGudRecordID, rejectedInsertRecords, rejectedUpdateRecords, uri);
		}
	}

	private boolean serverSends = false;

}
