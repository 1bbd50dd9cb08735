/*
 * Admin console command that resets the stored last-sync folder timestamps to a chosen moment, for
 * one user or, when the user argument is "*", for every user. process() calls parseParameters(),
 * which reads a date (M/d/yy or M/d), an optional time (H:m:s or H:m) and the rest of the line as
 * a user name into a SetLastSyncParameters. A date without a year, or a time without a day, is
 * pinned to the latest such moment that is not after now. The chosen moment is then written
 * through one of two update queries and the outcome is printed; the command is flagged as a debug
 * command and reports LocalOnly remoteability.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.UpdateLastSyncTimestampFolderAllTypesWithCheck;
import com.pelrara.sync.db.queries.UpdateLastSyncTimestampFolderAllUsers;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SetLastSync extends AbstractAddinCommand {
    
    /**
     * Result of parseParameters(): a null date means the arguments could not be used, and dbInfo
     * is set only when a single user was resolved.
     */
    public static class SetLastSyncParameters {
        public Date date = null;
        public DominoDBInfo dbInfo = null;
        public boolean allUsers = false;
    }

    public SetLastSync() {
        super("SetLastSync", "NTS_HELP_931");		
        setDebugCommand(true);
    }

    @Override
    public int process() {
        // Return codes: 0 on success, 1 when no date was parsed, 2 when no user could be resolved;
        // exceptions map through printException.
        int rc = 0;
        
        try {
            SetLastSyncParameters params = parseParameters();
            
            if (params.date == null) {
                String msg = MsgResource.getMessage("NTS_ADMN_509", getName());
                printMessage(msg);
                usage();
                rc = 1;
            } else if (params.dbInfo == null && !params.allUsers) {
                // Neither a resolved user nor "*": this branch returns 2 without printing a
                // message.
                rc = 2;
            } else {
                String msg = null;
                // hr is the millisecond timestamp integer-divided by 16777216, so 50331648 ms
                // gives 3; both update queries receive it along with the raw milliseconds.
                final long hr = params.date.getTime() / 16777216L;

                int numUpdates = 0;
                if (params.allUsers) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "SetLastSync", "process", 69,
                                0, String.format("Reseting last sync folder timestamps for all users to %s", params.date.toString()));
                    }
                    
                    // The returned row count only selects between the success message and the
                    // nothing-updated message.
                    numUpdates = UpdateLastSyncTimestampFolderAllUsers.execute(params.date.getTime(), hr);
                    
                    if (numUpdates > 0) {
                        msg = MsgResource.getMessage("NTS_ADDIN_SET_LAST_SYNC_RESET_ALL_SUCCESS", params.date.toString());
                    } else {
                        msg = MsgResource.getMessage("NTS_ADDIN_SET_LAST_SYNC_RESET_ALL_NONE");
                    }
                } else {
                    String userId = params.dbInfo.getTravelerUser();
                    // Tags later log output with this user.
                    XLog.setLoggingContext(userId);
                    
                    // A result of -1 from the user cache means no account id was found; that case
                    // prints NTS_ADMN_504, returns 2 and runs no update.
                    long accountId = UserCacheManager.getInstance().getAccountId(userId);
                    if (-1 != accountId) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "SetLastSync", "process", 90,
                                    0, String.format("Reseting last sync folder timestamps for user %s to %s", userId, params.date.toString()));
                        }

                        // Limited to the rows of this one account.
                        numUpdates = UpdateLastSyncTimestampFolderAllTypesWithCheck.execute(params.date.getTime(), hr, accountId);
                        
                        if (numUpdates > 0) {
                            msg = MsgResource.getMessage("NTS_ADDIN_SET_LAST_SYNC_RESET_USER_SUCCESS", userId, params.date.toString());
                        } else {
                            msg = MsgResource.getMessage("NTS_ADDIN_SET_LAST_SYNC_RESET_USER_NONE", userId);
                        }
                    } else {
                        msg = MsgResource.getMessage("NTS_ADMN_504", getInputCommand(), userId);
                        rc = 2;
                    }
                }
                
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "SetLastSync", "process", 111,
                            0, msg);
                }
                printMessage(msg);
            }
        } catch (Exception ex) {
            rc = printException(ex);
        }
        
        return rc;
    }
    
    /**
     * Needs at least two remaining parameters; with fewer, the returned object stays empty and
     * process() prints usage. The first parameter is tried as a date, then as a time. After a
     * date, the second parameter is tried as a time whose hour, minute, second and millisecond
     * replace those of the date; otherwise it starts the user name. Example: "3/5 14:30 Jane Doe"
     * gives March 5 at 14:30 for user "Jane Doe".
     */
    SetLastSyncParameters parseParameters() {
        SetLastSyncParameters params = new SetLastSyncParameters();
        
        if (getRemainingParameterCount() >= 2) {
            String firstParameter = nextParameter();
            
            boolean dateSet = false;
            Date date = parseDateString(firstParameter);
            String userName = null;
            // If neither parse succeeds, date stays null, but the remaining text is still taken as
            // the user name.
            if (date == null) {
                date = parseTimeString(firstParameter);
            } else {
                dateSet = true;
            }
            
            if (dateSet) {
                // So far so good.  Parse the next parameter as a time string.  If it isn't a
                // time then take what we have and user name.  If it is a time then we need to
                // take the time and set it on the date.
                String secondParameter = nextParameter();
                Date time = parseTimeString(secondParameter);
                if (time != null) {
                    // Apply the time to the date.
                    Calendar timeCalendar = Calendar.getInstance();
                    timeCalendar.setTime(time);
                    
                    Calendar dateCalendar = Calendar.getInstance();
                    dateCalendar.setTime(date);
                    // Only the time-of-day fields are copied, so the day that parseTimeString
                    // pinned the time to is discarded.
                    dateCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
                    dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
                    dateCalendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));
                    dateCalendar.set(Calendar.MILLISECOND, timeCalendar.get(Calendar.MILLISECOND));
                    date = dateCalendar.getTime();
                } else {
                    // This is the user name.
                    userName = secondParameter;
                }
            }
            
            params.date = date;
            
            if (userName != null) {
                // Rejoins the rest of the line so that user names containing spaces survive
                // tokenizing.
                String lastRemainingParams = getAllRemainingParameters();
                if (lastRemainingParams != null) {
                    // Mush the user name with the last of the parameters.
                    userName = String.format("%s %s", userName, lastRemainingParams);
                }
            } else {
                userName = getAllRemainingParameters();
            }
            
            // Only a lone "*", ignoring surrounding spaces, selects every user.
            if (userName != null && "*".equals(userName.trim())) {
                params.allUsers = true;
            } else {
                try {
                    // On success normalizeUser fills the inherited dbInfo, which is then handed
                    // over; a bad user leaves params.dbInfo null.
                    normalizeUser(userName, null, dbInfo, false, false);
                    params.dbInfo = dbInfo;
                } catch (NTSBadUserException e) {
                    // leave dbInfo unset; the caller reports the error.
                }
            }
        }
        
        return params;
    }
    
    /**
     * True when parseDateString accepts the string in either form.
     */
    boolean isDateString(String firstParameter) {
        boolean parseSuccess = false;
        if (parseDateString(firstParameter) != null) {
            parseSuccess = true;
        }
        return parseSuccess;
    }

    /**
     * Returns null when neither pattern matches. The year-less form gets the current year, or the
     * previous year if that would lie in the future: on March 5, "12/25" becomes December 25 of
     * last year, while "3/1" stays in this year.
     */
    Date parseDateString(String dateString) {
        SimpleDateFormat fullDateParser = new SimpleDateFormat("M/d/yy", Locale.ENGLISH);
        SimpleDateFormat monthDayDateParser = new SimpleDateFormat("M/d", Locale.ENGLISH);
        Date retVal = null;
        
        // There are three possibilities to test for:
        // 1. Full date (month/day/year)
        // 2. Month/day
        // 3. Not valid.
        
        try {
            // The full pattern is tried first because parse accepts a matching prefix, so M/d
            // would otherwise take "3/5/24" and drop the year.
            retVal = fullDateParser.parse(dateString);
        } catch (ParseException e) {
            try {
                retVal = monthDayDateParser.parse(dateString);
                
                // Okay we parsed but it is just month/day, so we want to take
                // the year into account too, if the month/day is fit to use as
                // a past date.  If not we want to subtract one year.
                Calendar nowCalendar = Calendar.getInstance();
                Calendar cal = Calendar.getInstance();
                cal.setTime(retVal);
                cal.set(Calendar.YEAR, nowCalendar.get(Calendar.YEAR));
                if (cal.compareTo(nowCalendar) > 0) {
                    cal.set(Calendar.YEAR, nowCalendar.get(Calendar.YEAR) - 1);
                }
                retVal = cal.getTime();
            } catch (ParseException e1) {
            }
        }
        return retVal;
    }

    /**
     * Returns null when neither pattern matches. A parsed time is placed on today's date, or on
     * yesterday's if that would be later than now: at 10:00, "14:30" yields yesterday at 14:30 and
     * "9:15" yields today at 9:15.
     */
    Date parseTimeString(String timeString) {
        // Watch out for collisions with date format.  Can't have
        // the time string look like a date string.
        
        SimpleDateFormat fullTimeParser = new SimpleDateFormat("H:m:s", Locale.ENGLISH);
        SimpleDateFormat hourMinuteTimeParser = new SimpleDateFormat("H:m", Locale.ENGLISH);
        Date retVal = null;
        
        try {
            // H:m:s is tried first because parse accepts a matching prefix, so H:m alone would
            // read "14:30:15" and silently drop the seconds.
            retVal = fullTimeParser.parse(timeString);
        } catch (ParseException e) {
            try {
                retVal = hourMinuteTimeParser.parse(timeString);
            } catch (ParseException e1) {
            }
        }
        
        if (retVal != null) {
            // Make sure we set at least the day of the date format
            // so that the time is always at a point before now().
            Calendar nowCalendar = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            cal.setTime(retVal);
            cal.set(Calendar.DAY_OF_YEAR, nowCalendar.get(Calendar.DAY_OF_YEAR));
            cal.set(Calendar.YEAR, nowCalendar.get(Calendar.YEAR));
            if (cal.compareTo(nowCalendar) > 0) {
                cal.add(Calendar.DAY_OF_YEAR, -1);
            }
            
            retVal = cal.getTime();
        }
        
        return retVal;
    }
    
    @Override
    protected AbstractAddinCommand.Remoteability getRemoteability() {
        return AbstractAddinCommand.Remoteability.LocalOnly;
    }

}
