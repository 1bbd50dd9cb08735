package com.pelrara.sync.TSS.DBInt;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectSyncTimestampFolder;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class CafDB extends CoreDB
{
    private Timestamp calculateEarliestDateInterested(TSSAccountID accountId, FieldID typeId, int scaType, String type, SessionInfo sessionInfo, MappedURI mappedUri, SelectSyncTimestampFolder.ResultRow r, boolean syncTimestampFolderRowExistsInDB)
            throws PersistenceException
    {
        String method = "calculateEarliestDateInterested";
        Timestamp earliestDateInterested = null;
        String userName = sessionInfo.getLoginName();
        
        if (Gatekeeper.ADAPTIVE_INITIAL_SYNC.isFeatureEnabled(userName))
        {
            // Promotion restarts the folder as a first sync, so the reset happens before the
            // earliest time is read.
            if (AISManager.getInstance().promoteIfReady(accountId, userName, scaType))
            {
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5328, 0, "Promoted, so resetting the last anchor for first sync of " + type + ".");
                }
                resetLastAnchorForFirstSync(r, syncTimestampFolderRowExistsInDB, accountId, typeId);
            }
            
            // Once adaptive initial sync supplies a time, the device filter and admin limit logic
            // below is skipped completely.
            Date aisEarliestDateInterested = AISManager.getInstance().getEarliestInterestedTime(accountId, userName, scaType, sessionInfo);
            if (null != aisEarliestDateInterested)
            {
                earliestDateInterested = new Timestamp(aisEarliestDateInterested.getTime());
                // A tsLastSyncTime of 0 marks a first sync. The filter days are passed with one
                // added.
                if (0 == r.tsLastSyncTime)
                {
                    updateUsageCommentForFirstSyncLimit(type, Configuration.NTS_AIS_INITIAL_FILTER_DAYS.getInt() + 1, "AIS");
                }
            }
        }
        
        if (null == earliestDateInterested)
        {
            // If the device date filter was widened, older data must be fetched, so the folder
            // goes back to a first sync.
            if (dateFiltersGrownOlder(sessionInfo, type))
	        {
	            if (XLog.isLoggable(XLog.FINE))
	            {
	                XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5361, 0, "Date filter for " + mappedUri + " has expanded, so resetting the last anchor for first sync of " + type + ".");
	            }
	            resetLastAnchorForFirstSync(r, syncTimestampFolderRowExistsInDB, accountId, typeId);
	        }

	        // Start from the device's filter; an admin limit (or an accumulated
	        // first sync anchor) may narrow the window further below.
	        long filterLimit = sessionInfo.getDeviceFilterMap().getReaperValue(scaType, sessionInfo, sessionInfo.getCalendar(), false) * 1000L /* convert to millis */;
	        // This is the whole number of days between now and the filter start, truncated. For
	        // example, 2.5 days of milliseconds gives 2.
	        long filterLimitDays = (sessionInfo.getCalendar().getTimeInMillis() - filterLimit) / 86400000L; 
	        
	        long userLimit = 0;
	        // Only types -3 and -26 have first sync anchors and admin limits. Any other type keeps
	        // userLimit at 0.
	        if (-3 == scaType)
	        {
    	        long firstSyncAnchorCalendar = getFirstSyncAnchorTime(sessionInfo, "FirstSyncAnchorCalendar");
    	        if (Gatekeeper.PRIME_SYNC_TIME_LIMITS_CALENDAR.isFeatureEnabled(userName) && 0 < Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt())
    	        {
		        	userLimit = AISManager.getInstance().generateEarliestDateInterested(sessionInfo.getPrefTimeZone(), Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt()).getTime();
		        	// An anchor of -1 means unset or unparsable, so only a real stored anchor that
		        	// predates the admin limit can widen the window. For example, an admin limit
		        	// of 30 days ago and an anchor 45 days ago give a 45-day window.
		        	boolean isFirstSyncAnchorTimeLessThanAdminLimit = (-1 < firstSyncAnchorCalendar && firstSyncAnchorCalendar < userLimit);
		        	if (isFirstSyncAnchorTimeLessThanAdminLimit)
		        	{
		        	    userLimit = firstSyncAnchorCalendar;
		        	}
		        
			        // A later time means a shorter window, so the user limit wins only when it
			        // starts after the device filter start. On a tie the device filter path is
			        // used.
			        if (userLimit > filterLimit)
			        {
	    				if (XLog.isLoggable(XLog.FINEST))
	    				{
	    					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5391, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getNotesIniName()
	    						+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt()
	    						+ " days is being applied as the device filter limit of "
	    						+ filterLimitDays
	    						+ " days is less restrictive");
	    				}
			            // The day count is taken from userLimit, not the configured days, because
			            // userLimit may have been replaced by the accumulated anchor. The limit
			            // name then records which of the two applied.
			            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorCalendar", firstSyncAnchorCalendar, userLimit, (sessionInfo.getCalendar().getTimeInMillis() - userLimit) / 86400000L, (userLimit == firstSyncAnchorCalendar ? "UserAccumulated" : "UserLimit"), "admin user", "PrimeSync.Limit.User.Calendar");
			        }
			        else
			        {
        				if (isFirstSyncAnchorTimeLessThanAdminLimit)
        				{
            				if (XLog.isLoggable(XLog.FINEST))
	    					{
	    						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5408, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getNotesIniName()
	    							+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt()
	    							+ " days is not being applied because data has been allowed to accumulate for "
	    							+ (sessionInfo.getCalendar().getTimeInMillis() - userLimit) / 86400000L
	    							+ " days based on the device filter limit of "
	    							+ filterLimitDays
	    							+ " days");
	    					}
        				}
        				else if (XLog.isLoggable(XLog.FINEST))
	    				{
	    					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5416, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getNotesIniName()
	    						+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt()
	    						+ " days is not being applied because the device filter limit of "
	    						+ filterLimitDays
	    						+ " days is equally or more restrictive");
	    				}
			        	
			            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorCalendar", firstSyncAnchorCalendar, filterLimit, filterLimitDays, "DeviceFilter", "device filter", null);
			        }
    	        }
    	        else
    	        {
    	            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorCalendar", firstSyncAnchorCalendar, filterLimit, filterLimitDays, "DeviceFilter", "device filter", null);
    	        }
	        }
	        else if (-26 == scaType)
	        {
	            long firstSyncAnchorMail = getFirstSyncAnchorTime(sessionInfo, "FirstSyncAnchorMail");
	            if (Gatekeeper.PRIME_SYNC_TIME_LIMITS_MAIL.isFeatureEnabled(userName) && 0 < Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt())
    	        {
		        	userLimit = AISManager.getInstance().generateEarliestDateInterested(sessionInfo.getPrefTimeZone(), Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt()).getTime();
		        	boolean isFirstSyncAnchorTimeLessThanAdminLimit = (-1 < firstSyncAnchorMail && firstSyncAnchorMail < userLimit);
		        	if (isFirstSyncAnchorTimeLessThanAdminLimit)
		        	{
		        	    userLimit = firstSyncAnchorMail;
		        	}
		        
			        if (userLimit > filterLimit)
			        {
	    				if (XLog.isLoggable(XLog.FINEST))
	    				{
	    					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5458, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getNotesIniName()
	    						+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt()
	    						+ " days is being applied as the device filter limit of "
	    						+ filterLimitDays
	    						+ " days is less restrictive");
	    				}
			        	
			            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorMail", firstSyncAnchorMail, userLimit, (sessionInfo.getCalendar().getTimeInMillis() - userLimit) / 86400000L, (userLimit == firstSyncAnchorMail ? "UserAccumulated" : "UserLimit"), "admin user", "PrimeSync.Limit.User.Mail");
			        }
			        else
			        {
        				if (isFirstSyncAnchorTimeLessThanAdminLimit)
        				{
            				if (XLog.isLoggable(XLog.FINEST))
	    					{
	    						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5475, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getNotesIniName()
	    							+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt()
	    							+ " days is not being applied because data has been allowed to accumulate for "
	    							+ (sessionInfo.getCalendar().getTimeInMillis() - userLimit) / 86400000L
	    							+ " days based on the device filter limit of "
	    							+ filterLimitDays
	    							+ " days");
	    					}
        				}
        				else if (XLog.isLoggable(XLog.FINEST))
	    				{
	    					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5483, 0, Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getNotesIniName()
	    						+ " user limit of " + Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt()
	    						+ " days is not being applied because the device filter limit of "
	    						+ filterLimitDays
	    						+ " days is equally or more restrictive");
	    				}

			            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorMail", firstSyncAnchorMail, filterLimit, filterLimitDays, "DeviceFilter", "device filter", null);
			        }
    	        }
    	        else
    	        {
    	            checkLimitTimes(accountId, typeId, type, sessionInfo, r, syncTimestampFolderRowExistsInDB, "FirstSyncAnchorMail", firstSyncAnchorMail, filterLimit, filterLimitDays, "DeviceFilter", "device filter", null);
    	        }
	        }
	        // The window start is the later (more restrictive) of the two candidates. userLimit
	        // stays 0 for other types or when no user limit applies, so filterLimit wins, since it
	        // is at least zero.
	        earliestDateInterested = new Timestamp(Math.max(userLimit, filterLimit));
        }

        return earliestDateInterested;
    }


    
    private long getFirstSyncAnchorTime(SessionInfo sessionInfo, String profileEntryName)
    {
        long retVal = -1;
        String firstSyncAnchorTimeStr = sessionInfo.getUserPreference(profileEntryName);
        // An empty value or "-1" means unset and yields -1 without logging. Any other unparsable
        // text also yields -1, but is logged as severe.
        if (null != firstSyncAnchorTimeStr && !firstSyncAnchorTimeStr.isEmpty() && !"-1".equals(firstSyncAnchorTimeStr))
        {
            try 
            {
                retVal = Long.parseLong(firstSyncAnchorTimeStr);
            }
            catch (Exception e) 
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "getFirstSyncAnchorTime", 5533, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") for " + profileEntryName
                            + " is invalid.", e);
                }
            }
        }
        return retVal;
    }
    
    private void checkLimitTimes(
            TSSAccountID accountId, 
            FieldID typeId, 
            String type, 
            SessionInfo sessionInfo,
            SelectSyncTimestampFolder.ResultRow r, 
            boolean syncTimestampFolderRowExistsInDB,
            String profileEntryName,
            long firstSyncAnchorTime,
            long limitTime,
            long limitDays,
            String limitName,
            String limitDescription,
            String limitStatName
        ) throws PersistenceException
    {
        String method = "checkLimitTimes";
        String firstSyncAnchorTimeStr = sessionInfo.getUserPreference(profileEntryName);
        // A negative anchor (-1 from getFirstSyncAnchorTime) is treated as no history. The folder
        // is forced back to a first sync and the limit is recorded as used.
        if (0 > firstSyncAnchorTime)
        {
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5568, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") is not set or invalid, so resetting the last anchor for first sync of " + type + ".");
            }
            resetLastAnchorForFirstSync(r, syncTimestampFolderRowExistsInDB, accountId, typeId);
            
            if (null != limitStatName)
            {
                Stats.inc("PrimeSync.Limit.User.Total");
                Stats.inc(limitStatName);
            }
            updateUsageCommentForFirstSyncLimit(type, limitDays, limitName);
        }
        else if (firstSyncAnchorTime < limitTime)
        {
            if (Configuration.NTS_DEBUG_CAFDB_CHECK_LIMIT_TIMES.getBoolean())
            {
	            if (XLog.isLoggable(XLog.FINEST))
	            {
	                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5585, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") is before the " + limitDescription + " limit time (" + buildAnchorTimeString(limitTime) + "), so the "
	                    + limitDescription + " limit can be used as-is without resetting the last anchor (" + buildAnchorTimeString(r.tsLastSyncTime) + ") for first sync of " + type + ".");
	            }
            }
            if (0 == r.tsLastSyncTime)
            {
                updateUsageCommentForFirstSyncLimit(type, limitDays, limitName);
            }
        }
        else if (firstSyncAnchorTime == limitTime)
        {
            if (Configuration.NTS_DEBUG_CAFDB_CHECK_LIMIT_TIMES.getBoolean())
            {
	            if (XLog.isLoggable(XLog.FINEST))
	            {
	                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5601, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") is the same as the " + limitDescription + " limit time, so the "
	                    + limitDescription + " limit can be used as-is without resetting the last anchor (" + buildAnchorTimeString(r.tsLastSyncTime) + ") for first sync of " + type + ".");
	            }
            }
            if (0 == r.tsLastSyncTime)
            {
                updateUsageCommentForFirstSyncLimit(type, limitDays, limitName);
            }
        }
        else
        {
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5614, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") is after the " + limitDescription + " limit time (" + buildAnchorTimeString(limitTime) + "), so the "
                    + limitDescription + " limit has increased enough that we are resetting if non-zero the last anchor (" + buildAnchorTimeString(r.tsLastSyncTime) + ") for first sync of " + type + ".");
            }
            resetLastAnchorForFirstSync(r, syncTimestampFolderRowExistsInDB, accountId, typeId);
            if (null != limitStatName)
            {
                Stats.inc("PrimeSync.Limit.User.Total");
                Stats.inc(limitStatName);
            }
            updateUsageCommentForFirstSyncLimit(type, limitDays, limitName);
        }
    }
    
    private String buildAnchorTimeString(String timeStr)
    {
        // A null value prints as "null" and an empty string prints unchanged, so neither reaches
        // the parser.
        if (null == timeStr)
        {
            return "null";
        }
        if (timeStr.isEmpty())
        {
            return timeStr;
        }
         
        try 
        {
            long time = Long.parseLong(timeStr);
            return buildAnchorTimeString(time);
        }
        catch (Exception e) 
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "buildAnchorTimeString", 5653, 0, "Anchor string is invalid: " + timeStr, e);
            }
            return "Invalid (" + timeStr + ")";    
        }
    }
    
    private String buildAnchorTimeString(long time)
    {
        StringBuilder sb = new StringBuilder(128);
        sb.append(time);
        // A human-readable date is added only for positive times, so 0 and -1 print as plain
        // numbers.
        if (0 < time)
        {
            sb.append(" (");
            sb.append(new Date(time));
            sb.append(')');
        }
        return sb.toString();
    }
    
    private void updateProfileSyncAnchorIfNotSet(SessionInfo sessionInfo, int scaType)
    {
        String method = "updateProfileSyncAnchorIfNotSet";
        String profileEntryName = null;
        // Other types have no anchor entry and are ignored.
        if (-3 == scaType)
        {
            profileEntryName = "FirstSyncAnchorCalendar";
        }
        else if (-26 == scaType)
        {
            profileEntryName = "FirstSyncAnchorMail";
        }
        else
        {
            return;
        }
        
        String firstSyncAnchorTimeStr = sessionInfo.getUserPreference(profileEntryName);
        // Only an unset anchor ("-1", empty or null) is filled in. An existing value, even an
        // unparsable one, is left unchanged here.
        if (null == firstSyncAnchorTimeStr || firstSyncAnchorTimeStr.isEmpty() || "-1".equals(firstSyncAnchorTimeStr))
        {
            long deviceFilterLimit = sessionInfo.getDeviceFilterMap().getReaperValue(scaType, sessionInfo, sessionInfo.getCalendar(), false) * 1000L /* convert to millis */;
            
            // A negative reaper value means no device filter time is available, so the current
            // time is stored instead. That anchor is the most restrictive one possible.
            if (0 > deviceFilterLimit)
            {
                // No usable device filter time, so use the current time instead.
                long time = System.currentTimeMillis();
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5724, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") for " + profileEntryName
                        + " is not set or invalid and this is not a first sync, so we need to store the current sync anchor time in the profile for possible later usage.  "
                        + "However, we could not calculate an existing time, so the curent time (" + buildAnchorTimeString(time) + ") will be used instead.");
                }
    
                updateProfileSyncAnchor(sessionInfo, scaType, time);
            }
            else
            {
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5733, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTimeStr) + ") for " + profileEntryName
                        + " is not set or invalid and this is not a first sync, so we need to store the current sync anchor time (" + buildAnchorTimeString(deviceFilterLimit) + ") in the profile for possible later usage.");
                }
    
                updateProfileSyncAnchor(sessionInfo, scaType, deviceFilterLimit);
            }
        }
    }

    private void updateProfileSyncAnchor(SessionInfo sessionInfo, int scaType, long time)
    {
        String method = "updateProfileSyncAnchor";
        String profileEntryName = null;
        if (-3 == scaType)
        {
            profileEntryName = "FirstSyncAnchorCalendar";
        }
        else if (-26 == scaType)
        {
            profileEntryName = "FirstSyncAnchorMail";
        }
        else
        {
            return;
        }
        
        long firstSyncAnchorTime = getFirstSyncAnchorTime(sessionInfo, profileEntryName);
        // The earliest anchor is kept. A stored time earlier than the new one is never
        // overwritten, so accumulated history can later widen the window past an admin limit.
        if (-1 < firstSyncAnchorTime && firstSyncAnchorTime < time)
        {
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", method, 5776, 0, "First sync anchor time (" + buildAnchorTimeString(firstSyncAnchorTime) + ") for " + profileEntryName
                        + " is less than the update sync anchor time (" + buildAnchorTimeString(time) + "), so the first sync anchor time will be preserved for possible later usage.");
            }
        }
        else
        {
            // The value is written to three places: the Domino profile (only when the dispatch
            // thread has a database), the session, and the cached user preferences. This keeps
            // later reads in this session and in later sessions consistent.
            DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
            if (null != dbInfo)
            {
                DominoDeviceProfileAccess profileReq = new DominoDeviceProfileAccess(dbInfo);
                profileReq.setUserProfileValue(profileEntryName, Long.toString(time));
            }
            
            sessionInfo.setUserPreference(profileEntryName, Long.toString(time));

            NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(sessionInfo.getLoginName(), true);
            if (null != prefs)
            {
                Map<String, Object> userPrefs = prefs.getUserPreference();
                if (null != userPrefs)
                {
                    userPrefs.put(profileEntryName, Long.toString(time));
                }
            }
        }
    }
    
}
