package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMgr;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.UpdateDevicePreference;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSState;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.caf.util.EnumDeletes;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteRecordMappingGudRecordIdIfFake;
import com.pelrara.sync.db.queries.SelectAdaptiveFilterSyncMails;
import com.pelrara.sync.db.queries.SelectDataReapRecords;
import com.pelrara.sync.db.queries.SelectFoldersSyncing;
import com.pelrara.sync.db.queries.SelectOneAdaptiveFilterSyncMailsRemaining;
import com.pelrara.sync.db.queries.SelectSyncTimestampFolder;
import com.pelrara.sync.db.queries.UpdateEmailRecordMappingSetOODForAFS;
import com.pelrara.sync.db.queries.UpdateSyncTimestampFolder;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.ActiveSyncConstants;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CafDB extends CoreDB {
	private void updateUsageCommentForFirstSyncLimit(String type, long limit, String limiter) {
		String _type = type;
		if ("Event".equalsIgnoreCase(type)) {
			_type = "Calendar";
		} else if ("EMail".equalsIgnoreCase(type)) {
			_type = "Mail";
		}

		// Limits above 16000 are reported as "Unlimited". For example, type "EMail", limit 500 and
		// limiter "Device" give "FirstSyncLimit_Mail_500_Device".
		final String comment = "FirstSyncLimit_" + _type + "_" + ((16000L < limit) ? "Unlimited" : limit) + "_" + limiter;
		try {
			// The comment is URL-encoded so that spaces and separators in the limiter cannot break
			// the usage text. If UTF-8 is reported as unsupported, the raw text is appended
			// instead.
			Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(comment, "UTF-8") );
		} catch (UnsupportedEncodingException e) {
			Dispatch.getDispatchThreadData().appendAdditionalUsageText(comment);
		}
	}

	private void resetLastAnchorForFirstSync(SelectSyncTimestampFolder.ResultRow rr, boolean syncTimestampFolderRowExistsInDB, TSSAccountID accountId, FieldID typeId) throws PersistenceException {
		if (0 != rr.tsLastSyncTime) {
			rr.tsLastSyncTime = 0;
			if (syncTimestampFolderRowExistsInDB) {
				UpdateSyncTimestampFolder.execute(0, 0, accountId.getValue(), typeId.getValue() );
			}
		}
	}

	/**
	 * Check if one of the device date filters just grew older.
	 */
	protected boolean dateFiltersGrownOlder(final SessionInfo sessionInfo, final String typeName) {

		// This filter just gets applied to mail, calendar, and journal
		final int pimType = ActionConversion.oldToNewType(typeName);
		// Only the three types handled here can have date filters that grow older; every other
		// type returns false straight away.
		if ((-26 != pimType) && (-3 != pimType) && (-5 != pimType)) {
			return false;
		}

		final DeviceFilters deviceFilters = sessionInfo.getDeviceFilterMap();

		final Calendar localTimeZoneCalendar = sessionInfo.getCalendar();
		// Long.MAX_VALUE means no device changed its filter. It is tested after the loop to tell
		// "nothing changed" apart from a real start bound.
		long minimumRequestedBounds = Long.MAX_VALUE;
		for (Iterator<DeviceID> devices = deviceFilters.deviceIterator(); devices.hasNext();) {
			final String deviceName = deviceFilters.getDeviceNameFromDeviceID(devices.next());
			final String oldFilter = deviceFilters.getOldFilter(deviceName, typeName, false);
			final String newFilter = deviceFilters.getFilterString(deviceName, typeName, false);
			if (FilterCacheEngine.isFilterChanged(newFilter, oldFilter)) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "dateFiltersGrownOlder",
						5902, 0,
						"Filter changed for device " + deviceName + " for type=" + typeName);
				final FilterNode newFilterNode = deviceFilters.getFilterNode(deviceName, typeName, false);
				FilterCacheEngine.Bounds newBounds = FilterCacheEngine.getBoundsForFilter(newFilterNode, localTimeZoneCalendar, sessionInfo);
				newBounds = DeviceFilters.getBoundsAdjustedForDeviceSyncTimeLimits(newBounds, pimType, sessionInfo, deviceName, sessionInfo.getLoginName(), newFilterNode);

				// no bounds means no start limit at all
				if (null == newBounds) {
					// Once a device asks for everything, MIN_VALUE stays the minimum for the rest
					// of the loop, because Math.min can never go below it.
					minimumRequestedBounds = Long.MIN_VALUE;
				} else {
					minimumRequestedBounds = Math.min(minimumRequestedBounds, newBounds.startBoundGmt);
				}
			}
		}

		// This is reached only when at least one device's filter changed. The filters count as
		// grown older when the earliest new start bound lies before the earliest start bound of
		// the old filters.
		if (Long.MAX_VALUE != minimumRequestedBounds) {
			final long minOld = deviceFilters.getMinStartBoundOfOldFilters(sessionInfo, typeName, localTimeZoneCalendar, false);
			final boolean rv = (minimumRequestedBounds < minOld);
			if (XLog.isLoggable(XLog.FINEST)) {
				// Bounds are in seconds, so they are multiplied by 1000 before formatting as a
				// Date. The MAX and MIN sentinels are printed by name rather than as dates.
				XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "dateFiltersGrownOlder", 5930, 0,
						rv, "old=" + minOld + " ("
								+ ((Long.MAX_VALUE == minOld) ? "MAX" : ((Long.MIN_VALUE == minOld) ? "MIN" : new Date(minOld * 1000))) + ")",
								"new=" + minimumRequestedBounds + " ("
								+ ((Long.MAX_VALUE == minimumRequestedBounds) ? "MAX" : ((Long.MIN_VALUE == minimumRequestedBounds) ? "MIN" : new Date(minimumRequestedBounds * 1000))) + ")");
			}
			return rv;
		}
		return false;
	}

	//*** data reaper stuff ***
	/**
	 * look for records over a certain age and generate reap deletes for them
	 * @throws PersistenceException
	 */
	protected IEnumObject generateDataReapDeletes(long typeFieldID, int infoType, String folderName, SessionInfo sessionInfo) throws PersistenceException {
		final Calendar cal = sessionInfo.getCalendar();
		final EnumDeletes retval = new EnumDeletes(infoType, folderName, new Timestamp(cal.getTimeInMillis()));

		final long reaperValue = sessionInfo.getDeviceFilterMap().getReaperValue(infoType, sessionInfo, cal, false);

		// A reaper value of 0 or less turns reaping off, so null is returned and no deletes are
		// made.
		if (0 < reaperValue) {
			final long cachedReaperValue = UserCacheManager.getInstance().getReaperValueForDataReap(sessionInfo, infoType);
			// The cache holds the last reaper value already checked for this type, so an unchanged
			// value skips the database query. Note that the same null is returned for "already
			// checked" as for "reaping disabled".
			if (cachedReaperValue == reaperValue) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "generateDataReapDeletes",
						5963, 0,
						"Skipped data reap check for type " + infoType + " because reaperValue of " + reaperValue + " (" + new Date(reaperValue * 1000) + ") has already been checked");
				return (null);
			}

			final SelectDataReapRecords gs = new SelectDataReapRecords(sessionInfo.getAccountIDLong(), typeFieldID, reaperValue);
			gs.execute();
			final List<SelectDataReapRecords.ResultRow> results = gs.getResults();
			long countReapDeletes = 0;
			if (null != results) {
				for (final SelectDataReapRecords.ResultRow rr : results) {
					// Rows that are already logically deleted are only logged; no second delete is
					// generated for them.
					if (CoreDB.isLogicalDel(rr.tsLogicalDel)) {
						if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "generateDataReapDeletes",
								5980, 0,
								rr.gudRecordID + " is already hard-deleted");
					} else if (0 < rr.gudRecordID) {
						if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "generateDataReapDeletes",
								5984, 0,
								"Generating reap delete for " + rr.gudRecordID + " in folder " + rr.parentGudRecordID);
						retval.addLguid(rr.gudRecordID, rr.parentGudRecordID);
						++countReapDeletes;
					} else {
						if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "generateDataReapDeletes",
								5992, 0,
								"Ignoring invalid LGUID " + rr.gudRecordID + " in folder " + rr.parentGudRecordID);
						DeleteGudTimestampByID.execute(sessionInfo.getAccountIDLong(), rr.gudRecordID);
						DeleteRecordMappingGudRecordIdIfFake.execute(sessionInfo.getAccountIDLong(), rr.gudRecordID);
					}
				}
			}
			// The reaper value is cached only after every row has been handled. If the query
			// throws, the value is not recorded and the next call retries the reap.
			UserCacheManager.getInstance().setReaperValueForDataReap(sessionInfo, infoType, reaperValue);
			updateDataReapUsageText(infoType, countReapDeletes, cachedReaperValue, reaperValue);
			return (retval);
		}
		return (null);
	}

	/**
	 * add data about datareap action to usage data for the current action
	 * @param infoType data reaper type
	 * @param countReapDeletes number of deleted records
	 * @param timeOld previously checked reaper value, -1 if none
	 * @param timeNew current reaper value
	 */
	private void updateDataReapUsageText(final int infoType, final long countReapDeletes, long timeOld, long timeNew) {
		// The type codes match the ones tested in dateFiltersGrownOlder, with -26 for mail, -3 for
		// calendar and -5 for journal. Any unknown code is logged as its plain number.
		String typeStr = null;
		switch (infoType) {
		case -3:
			typeStr = "Calendar";
			break;
		case -2:
			typeStr = "Contacts";
			break;
		case -26:
			typeStr = "Mail";
			break;
		case -4:
			typeStr = "ToDo";
			break;
		case -5:
			typeStr = "Journal";
			break;
		case -27:
			typeStr = "Folder";
			break;
		default:
			typeStr = Integer.toString(infoType);
		}

		final StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
		// Entries are separated by ';' so that they can share the buffer with other usage entries
		// of the same dispatch.
		if (0 < sbAdditionalUsageText.length()) sbAdditionalUsageText.append(';');
		sbAdditionalUsageText.append("DataReap_");
		sbAdditionalUsageText.append(typeStr);
		sbAdditionalUsageText.append('_');
		sbAdditionalUsageText.append(countReapDeletes);
		// -1 means no earlier value was checked. For example, old=100 and new=200 give
		// "DataReap_Mail_3_Old(100_(date))_New(200_(date))", while old=-1 gives
		// "DataReap_Mail_3_(200_(date))". Spaces in the dates become '_' so that each entry stays
		// a single token.
		if ( -1 != timeOld ) {
			sbAdditionalUsageText.append("_Old(");
			sbAdditionalUsageText.append(timeOld);
			sbAdditionalUsageText.append("_(");
			sbAdditionalUsageText.append(new Date(timeOld * 1000).toString().replaceAll(" ", "_"));
			sbAdditionalUsageText.append("))_New(");
		} else {
			sbAdditionalUsageText.append("_(");
		}
		sbAdditionalUsageText.append(timeNew);
		sbAdditionalUsageText.append("_(");
		sbAdditionalUsageText.append(new Date(timeNew * 1000).toString().replaceAll(" ", "_"));
		sbAdditionalUsageText.append("))");
	}

	private static final void promoteForAFS(SessionInfo sessionInfo, final String folder, final String type) throws PersistenceException {
		// for each device due for promotion, mark the next range of records out of date so they get synced
		final TSSAccountID tssAccountId = sessionInfo.getAccountID();
		final int pimType = ActionConversion.oldToNewType(type);
		final DeviceFilters deviceFilters = sessionInfo.getDeviceFilterMap();
		for (Iterator<DeviceID> it = deviceFilters.deviceIterator(); it.hasNext(); ) {
			final DeviceID deviceID = it.next();
			final String deviceName = deviceFilters.getDeviceNameFromDeviceID(deviceID);

			if (AFSState.PROMOTE_NEXT_PS_STATE == AFSManager.getInstance().getState(tssAccountId, sessionInfo.getLoginName(), deviceID.getValue(), pimType)) {
				final int filterDaysAFS = AFSManager.getInstance().getFilterDays(tssAccountId, sessionInfo.getLoginName(), deviceID.getValue(), pimType);

				final long accountId = tssAccountId.getValue();
				final long deviceId = deviceID.getValue();
				final long typeIdFolder = CoreDB.getFieldID("Folder").getValue();
				final List<SelectFoldersSyncing.ResultRow> listFoldersSyncing =
						SelectFoldersSyncing.getArrayList(accountId, deviceId, typeIdFolder , 3);

				// ActiveSync devices get a type-specific high bit in the out-of-date mark; other
				// devices get 0.
				final int highBit = sessionInfo.getDeviceType().isActiveSyncDevice() ? ActiveSyncConstants.eHighBit.infoIDToAddHighBit(pimType).toInt() : 0;

				// Calendar promotes Event records; every other type is treated as EMail.
				final FieldID typeFieldID;
				if (-3 == pimType) {
					typeFieldID = CoreDB.getFieldID("Event");
				} else {
					typeFieldID = CoreDB.getFieldID("EMail");
				}

				// add 999 ms so that the end bound covers the whole last second
				final long timeAFSBegin =
						AISManager.getInstance().generateEarliestDateInterested(sessionInfo.getPrefTimeZone(), filterDaysAFS).getTime() / 1000;
				// The promotion window runs from the current AFS filter start up to the start of
				// the previous, shorter level. Both ends are in seconds. For example, with
				// filterDaysAFS 14 and an increment of 7, the window covers records between 14 and
				// 7 days back.
				final long timeAFSEnd =
						(AISManager.getInstance().generateEarliestDateInterested(sessionInfo.getPrefTimeZone(), filterDaysAFS - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt()).getTime() + 999) / 1000;

				for (SelectFoldersSyncing.ResultRow rr: listFoldersSyncing) {
					final List<SelectAdaptiveFilterSyncMails.ResultRow> listRecords =
							SelectAdaptiveFilterSyncMails.getArrayList(accountId, typeFieldID.getValue(), rr.gudRecordID, timeAFSBegin, timeAFSEnd);

					for (SelectAdaptiveFilterSyncMails.ResultRow rrRecord: listRecords) {
						// The insert count is charged per folder ID for EMail and per the given
						// folder name for other types. count is the number of mappings actually
						// updated.
						final int count = UpdateEmailRecordMappingSetOODForAFS.execute(highBit, accountId, deviceId, rrRecord.gudRecordId);
						sessionInfo.incInsertCnt(deviceName, type, "EMail".equals(type) ? Long.toString(rr.gudRecordID) : folder, 0, count);
					}
				}

				NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(sessionInfo.getLoginName(), true);
				if (null != prefs) {
					final Map<String, Object> devicePrefs = prefs.getDevicePreference(deviceName);

					// With no device preferences, the filter is treated as unlimited (-1). The
					// preference value is parsed as an int, so a missing or non-numeric value
					// throws.
					int filterDaysReal = (null == devicePrefs) ? -1 : Integer.parseInt((String) devicePrefs.get(Integer.toString(pimType) + "limit"));

					boolean isFinalPromotion = true;
					if (-1 == filterDaysReal) {
						// unlimited filter: final only once no folder has records left to promote
						for (SelectFoldersSyncing.ResultRow rr: listFoldersSyncing) {
							final List<SelectOneAdaptiveFilterSyncMailsRemaining.ResultRow> listMailsRemaining =
									SelectOneAdaptiveFilterSyncMailsRemaining.getArrayList(accountId, deviceId, typeFieldID.getValue(), rr.gudRecordID, 1);
							if (!listMailsRemaining.isEmpty()) {
								isFinalPromotion = false;
								break;
							}
						}

						// MAX_VALUE stands for the unlimited filter when it is passed on to
						// setPromotionCompleted.
						filterDaysReal = Integer.MAX_VALUE;
					} else {
						// For a limited filter, the promotion is final once the AFS days pass the
						// user's configured days.
						isFinalPromotion = (filterDaysAFS > filterDaysReal);
					}

					if (isFinalPromotion) {
						// This case means the previous promotion already reached the real filter,
						// because that level equalled the next step.
						if (filterDaysAFS - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt() == filterDaysReal) {
							if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "promoteForAFS", 6203, 0, "pimType " + pimType + " for device " + deviceId + " which is deviceName " + deviceName + " was promoted to the full filter of " + filterDaysReal + ((Integer.MAX_VALUE == filterDaysReal) ? " (unlimited)" : "") + " days last time, but we didn't detect it then because it matched the next promotion level.");
						} else {
							if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "promoteForAFS", 6210, 0, "pimType " + pimType + " for device " + deviceId + " which is deviceName " + deviceName + " was promoted for the final time from " + (filterDaysAFS - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt()) + " to " + filterDaysReal + ((Integer.MAX_VALUE == filterDaysReal) ? " (unlimited)" : "") + " days.");
						}
					} else {
						if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "promoteForAFS", 6218, 0, "pimType " + pimType + " for device " + deviceId + " which is deviceName " + deviceName + " was promoted from " + (filterDaysAFS - Configuration.NTS_AFS_PROMOTION_FILTER_DAYS_INCREMENT.getInt()) + " to " + filterDaysAFS + " days.");
					}

					AFSManager.getInstance().setPromotionCompleted(tssAccountId, sessionInfo.getLoginName(), deviceId, pimType, isFinalPromotion, filterDaysReal);
				}
			}
		}
	}

	/**
	 * Gets the {@link UserRecord} stored for the record of the given result row.
	 */
	@Override
	public final UserRecord getDuplicateCandidate(final GudSelect.ResultRow r, final FieldID type, final FieldID folder,
			final TSSAccountID effectiveAccountID, final SessionInfo sessionInfo) throws PersistenceException {

		return getUserRec(effectiveAccountID, sessionInfo.getDeviceID(), new DeviceRecordID(r.tsGudRecordId), type, folder, sessionInfo, new DeviceRecordID(r.tsGudRecordId));
	}

	@Override
	public boolean handleRetrievePreference(final ActionMgr actionMgr, final SessionInfo sessionInfo, final String type) {
		if (!type.equals("Devicepreference")) {
			return super.handleRetrievePreference(actionMgr, sessionInfo, type);
		}

		// A deep copy is sent, so re-typing the action as -32 does not change the preference
		// object held by the session. It is followed by a last-record marker to end the response.
		final UpdateDevicePreference udp = new UpdateDevicePreference(sessionInfo.getUpdateDevicePreference().getActionObject().deeperCopy());
		final ActionObject ao = udp.getActionObject();
		ao.setActionType(-32);
		actionMgr.add(ao);
		actionMgr.add(new ActionLastRecordSent());
		return (true);
	}

}
