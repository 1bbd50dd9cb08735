/*
 * Holds the push table's query definitions as string tables and, when run as a program, hands them
 * to buildFiles, which is not declared here and so comes from QueriesMake or one of its ancestors.
 * Each s_query row gives a name, a description, an SQL template, the parameter declarations and
 * the result columns; each u_query row gives the first four only. Templates use @tab(push) and
 * other @-markers in place of plain SQL, and the comma-separated parameter declarations match the
 * ? placeholders in order, so editing one without the other breaks that pairing.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

/**
 * Carries only static tables and a static entry point, with no instance state, and nothing here
 * opens a connection or runs a statement. A query with result columns belongs in s_query; one
 * without belongs in u_query.
 */
public class PushQueriesMake extends QueriesMake
{

    /**
     * Select definitions, five strings per row. Each result declaration follows its own
     * statement's column order: ListenerSelectAllListenersForUser and
     * ListenerSelectListenerWithManufacturerAddress read APPSTOSYNC before SEQ, unlike the other
     * two listener reads, and the manufacturer-address read stops after MANUFACTURER_ADDRESS,
     * yielding 13 values instead of 15. An empty parameter string, as in SelectOrphanedPush and
     * CountAllPush, means no bound values. The batch size 100 in SelectAccountIDsFromPushOnServer
     * is written in three markers, so all three carry the same value; SelectOrphanedPush uses
     * DISTINCT, giving one row per account id absent from ACCOUNT.
     */
    protected static String[][] s_query =
    {
            { "ListenerSelectListenersForServer",
                    "SQL_QUERY_SELECT_LISTENERS_FOR_SERVER",
                    "select TS_ACCOUNT_ID, TS_DEVICE_ID, SMS_ADDRESS, NOTIFICATION_TYPE, CHANGE_FLAGS, OFFLINE_TIME, LAST_OPTIMAL_INTERVAL, SEQ, APPSTOSYNC, FIRST_RUNS, MANUFACTURER_PROVIDER_ID, MANUFACTURER_ADDRESS, CLIENT_UUID, PROTOCOL_VERSION from @tab(push) @derbyindex(IDX_PUSH_3) where SERVER_ID = ?",
                    "long serverId",
                    "long tsAccountId, long tsDeviceId, String smsAddress, short notificationType, byte[] changeFlags, long offlineTime, int lastOptimalInterval, long seq, String appsToSync, int firstRuns, short manufacturerProviderId, String manufacturerAddress, String clientUUID, short protocolVersion" },
            { "ListenerSelectListenerAllServers",
                    "SQL_QUERY_SELECT_LISTENER_ALL_SERVER",
                    "select SERVER_ID, TS_ACCOUNT_ID, TS_DEVICE_ID, SMS_ADDRESS, NOTIFICATION_TYPE, CHANGE_FLAGS, OFFLINE_TIME, LAST_OPTIMAL_INTERVAL, SEQ, APPSTOSYNC, FIRST_RUNS, MANUFACTURER_PROVIDER_ID, MANUFACTURER_ADDRESS, CLIENT_UUID, PROTOCOL_VERSION from @tab(push) where TS_ACCOUNT_ID = ? AND TS_DEVICE_ID = ?",
                    "long tsAccountId, long tsDeviceId",
                    "long serverId, long tsAccountId, long tsDeviceId, String smsAddress, short notificationType, byte[] changeFlags, long offlineTime, int lastOptimalInterval, long seq, String appsToSync, int firstRuns, short manufacturerProviderId, String manufacturerAddress, String clientUUID, short protocolVersion" },
            { "ListenerSelectAllListenersForUser",
                    "SQL_QUERY_SELECT_LISTENER_FOR_USER",
                    "select SERVER_ID, TS_ACCOUNT_ID, TS_DEVICE_ID, SMS_ADDRESS, NOTIFICATION_TYPE, CHANGE_FLAGS, OFFLINE_TIME, LAST_OPTIMAL_INTERVAL, APPSTOSYNC, SEQ, FIRST_RUNS, MANUFACTURER_PROVIDER_ID, MANUFACTURER_ADDRESS, CLIENT_UUID, PROTOCOL_VERSION from @tab(push) where TS_ACCOUNT_ID = ?",
                    "long tsAccountId",
                    "long serverId, long tsAccountId, long tsDeviceId, String smsAddress, short notificationType, byte[] changeFlags, long offlineTime, int lastOptimalInterval, String appsToSync, long seq, int firstRuns, short manufacturerProviderId, String manufacturerAddress, String clientUUID, short protocolVersion" },
            { "SelectAccountIDsFromPushOnServer",
                    "Select up to 100 Listeners on the Server.  Often used for taking over 100 Listeners (all types, not just SMS) from a Dead Server.",
                    "select @top(100) TS_ACCOUNT_ID from @tab(push) @forupdate(where SERVER_ID=? @FETCH(100) @OPTIMIZE(100))",
                    "long serverId", "long tsAccountId" },
            { "ListenerSelectListenerWithManufacturerAddress",
                    "SQL_QUERY_SELECT_LISTENER_WITH_MAN_ADDRESS",
                    "select SERVER_ID, TS_ACCOUNT_ID, TS_DEVICE_ID, SMS_ADDRESS, NOTIFICATION_TYPE, CHANGE_FLAGS, OFFLINE_TIME, LAST_OPTIMAL_INTERVAL, APPSTOSYNC, SEQ, FIRST_RUNS, MANUFACTURER_PROVIDER_ID, MANUFACTURER_ADDRESS from @tab(push) where MANUFACTURER_ADDRESS = ?",
                    "String manufacturerAddress",
                    "long serverId, long tsAccountId, long tsDeviceId, String smsAddress, short notificationType, byte[] changeFlags, long offlineTime, int lastOptimalInterval, String appsToSync, long seq, int firstRuns, short manufacturerProviderId, String manufacturerAddress" },
            { "SelectUnMigratedUsers", "Sql_select unmigrated",
                    "SELECT @top(100) USER_ID, DEVICE_ID from @tab(push) WHERE SERVER=? AND USER_ID is not null @FETCH(100)",
                    "String server", "String userId, String deviceId" },
            { "SelectOrphanedPush",
                    "This class retrieves a list of push entries with accountIds that are not present in the account table",
                    "select DISTINCT TS_ACCOUNT_ID from @tab(PUSH) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))",
                    "", "long tsAccountId" },
            { "CountAllPush",
                    "Counts all of the records in the push table",
                    "select count(*) from @tab(PUSH)", "", "int count" } };

    /**
     * Update definitions, four strings per row. Most per-device updates set SEQ to setSeq only
     * where SEQ still equals seq, so a row changes only if no other write has changed SEQ since
     * the caller read it. For example, with seq 0 and setSeq 1 the first update matches a freshly
     * inserted row, since InsertListener writes SEQ as the literal 0, and a second caller still
     * passing seq 0 then matches nothing. UpdateListenerTakeOwnership,
     * UpdateListenerDecrementFirstRun and UpdateListenerFirstRunForServer skip that check; the
     * last, given firstRuns 3, serverId 7 and firstRunsCompare 3, touches only server 7 rows not
     * already at 3.
     */
    protected static String[][] u_query =
    {
            { "DeleteListener",
                    "Delete a listener for an account ID and device ID",
                    "DELETE FROM @tab(push) where SERVER_ID = ? and TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ?",
                    "long serverId, long tsAccountId, long tsDeviceId" },
            { "DeleteListeners", "Delete all listeners for an account ID",
                    "DELETE FROM @tab(push) where SERVER_ID = ? and TS_ACCOUNT_ID = ?",
                    "long serverId, long tsAccountId" },
            { "InsertListener", "SQL_INSERT_LISTENER",
                    "INSERT INTO @tab(push) (SERVER_ID, TS_ACCOUNT_ID, TS_DEVICE_ID, SMS_ADDRESS, NOTIFICATION_TYPE, CHANGE_FLAGS, OFFLINE_TIME, LAST_OPTIMAL_INTERVAL, SEQ, APPSTOSYNC, MANUFACTURER_PROVIDER_ID, MANUFACTURER_ADDRESS, CLIENT_UUID, PROTOCOL_VERSION) VALUES(?,?,?,?,?,?,?,?,0,?,?,?,?,?)",
                    "long serverId, long tsAccountId, long tsDeviceId, String smsAddress, short notificationType, byte[] changeFlags, long offlineTime, int lastOptimalInterval, String appsToSync, short manufacturerProviderId, String manufacturerAddress, String clientUUID, short protocolVersion" },
            { "UpdateListenerMultiple",
                    "SQL_UPDATE_LISTENER_MULTIPLE",
                    "UPDATE @tab(push) SET SMS_ADDRESS=?, NOTIFICATION_TYPE=?, CHANGE_FLAGS=?, OFFLINE_TIME=?, LAST_OPTIMAL_INTERVAL=?, SEQ=?, APPSTOSYNC=?, MANUFACTURER_PROVIDER_ID=?, MANUFACTURER_ADDRESS=?, CLIENT_UUID=?, PROTOCOL_VERSION=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=? ",
                    "String smsAddress, short notificationType, byte[] changeFlags, long offlineTime, long lastOptimalInterval, long setSeq, String appsToSync, short manufacturerProviderId, String manufacturerAddress, String clientUUID, short protocolVersion, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerManufacturerAddressAndProviderId",
                    "SQL_UPDATE_LISTENER_MANUFACTURER_ADDRESS_AND_MANUFACTURER_PROVIDER_ID",
                    "UPDATE @tab(push) SET MANUFACTURER_ADDRESS=?, MANUFACTURER_PROVIDER_ID=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "String manufacturerAddress, short manufacturerProviderId, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerAppsToSyncAndChangeFlags",
                    "SQL_UPDATE_LISTENER_APPS_TO_SYNC_AND_CHANGE_FLAGS",
                    "UPDATE @tab(push) SET APPSTOSYNC=?, CHANGE_FLAGS=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "String AppsToSync, byte[] changeFlags, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerSmsAddress", "SQL_UPDATE_LISTENER_SMS_ADDRESS",
                    "UPDATE @tab(push) SET SMS_ADDRESS=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "String smsAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerAppsToSync", "SQL_UPDATE_LISTENER_APPS_TO_SYNC",
                    "UPDATE @tab(push) SET APPSTOSYNC=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "String AppsToSync, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerNotificationType",
                    "SQL_UPDATE_LISTENER_NOTIFICATION_TYPE",
                    "UPDATE @tab(push) SET NOTIFICATION_TYPE=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "short notificationType, long setSeq,long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerChangeFlags", "SQL_UPDATE_LISTENER_CHANGE_FLAGS",
                    "UPDATE @tab(push) SET CHANGE_FLAGS=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "byte[] changeFlags, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerOfflineTime", "SQL_UPDATE_LISTENER_OFFLINE_TIME",
                    "UPDATE @tab(push) SET OFFLINE_TIME=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "long offlineTime, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerLastOptimalInterval",
                    "SQL_UPDATE_LISTENER_LAST_OPTIMAL_INTERVAL",
                    "UPDATE @tab(push) SET LAST_OPTIMAL_INTERVAL=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "int lastOptimalInterval, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerTakeOwnership",
                    "SQL_UPDATE_LISTENER_TAKE_OWNERSHIP",
                    "UPDATE @tab(push) SET SERVER_ID = ?, FIRST_RUNS=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ?",
                    "long serverId, int firstRuns, long tsAccountId, long tsDeviceId" },
            { "UpdateListenerDecrementFirstRun",
                    "SQL_UPDATE_LISTENER_DECREMENT_FIRST_RUN",
                    "UPDATE @tab(push) SET FIRST_RUNS = FIRST_RUNS-1 where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ?",
                    "long tsAccountId, long tsDeviceId" },
            { "UpdateListenerFirstRunForServer",
                    "SQL_UPDATE_LISTENER_FIRST_RUN_FOR_SERVER",
                    "UPDATE @tab(push) SET FIRST_RUNS = ? where SERVER_ID = ? and FIRST_RUNS != ?",
                    "int firstRuns, long serverId, int firstRunsCompare" },
            { "UpdateListenerManufacturerAddress",
                    "SQL_UPDATE_LISTENER_MANUFACTURER_ADDRESS",
                    "UPDATE @tab(push) SET MANUFACTURER_ADDRESS=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "String manufacturerAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerManufacturerProviderId",
                    "SQL_UPDATE_LISTENER_MANUFACTURER_PROVIDER_ID",
                    "UPDATE @tab(push) SET MANUFACTURER_PROVIDER_ID=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "short manufacturerProviderId, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerClientUUID",
                    "SQL_UPDATE_LISTENER_CLIENT_UUID",
                    "UPDATE @tab(push) SET CLIENT_UUID=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "String clientUUID, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "UpdateListenerProtocolVersion",
                    "SQL_UPDATE_LISTENER_PROTOCOL_VERSION",
                    "UPDATE @tab(push) SET PROTOCOL_VERSION=?, SEQ=? where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ? AND SEQ=?",
                    "short protocolVersion, long setSeq, long tsAccountId, long tsDeviceId, long seq" },
            { "MigratePushUser",
                    "Sql_update migrate",
                    "UPDATE @tab(push) SET TS_ACCOUNT_ID=?, TS_DEVICE_ID=?, USER_ID=NULL WHERE SERVER=? AND USER_ID=? AND DEVICE_ID=?",
                    "long tsAccountId, long tsDeviceId, String server, String userId, String deviceId" },
            { "DeleteOldListener", "SQL_DELETE_LISTENER",
                    "DELETE FROM @tab(push) where SERVER = ? and USER_ID = ? and DEVICE_ID = ?",
                    "String server, String userId, String deviceId" }

    };

    /**
     * Protected and empty: the class is used through its static members, and this constructor is
     * reachable only from this package and from subclasses.
     */
    protected PushQueriesMake()
    {
    };

    /**
     * Runs as a standalone program and ignores argv; an IOException from either buildFiles call
     * ends the run, so if the first call throws, the update table is never processed.
     */
    public static void main(String[] argv) throws IOException
    {
        // Passes the select table first, with true as the second argument and this class's own
        // package as the target; the last two flags, false and true, are the same as in the update
        // call below.
        buildFiles(s_query, true, "com.pelrara.sync.db.queries", false, true);
        // Passes the update table with false as the second argument. MigratePushUser in that table
        // clears USER_ID, so a migrated row no longer matches SelectUnMigratedUsers, which keeps
        // only rows with a non-null USER_ID; rerunning that select after a batch therefore moves
        // on to rows not yet migrated.
        buildFiles(u_query, false, "com.pelrara.sync.db.queries", false, true);
    }
}
