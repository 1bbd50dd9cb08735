/*
 * Holds tables of delete-query definitions and a main method that feeds them to the inherited
 * buildFiles generator. Each row has five strings: a query name, a description, SQL with @tab(...)
 * table markers and ? placeholders, a Java-style parameter list with one entry per placeholder,
 * and a fifth entry that is empty in every row.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

public class AdminDeleteQueriesMake extends QueriesMake {
    /**
     * Protected, so instances can be made only from this package or subclasses; main uses static
     * members alone.
     */
    protected AdminDeleteQueriesMake() {
    }

    /**
     * Rows with a WHERE clause delete only matching rows; DeleteOldDefaultSettings has no WHERE
     * clause and no parameters, so it empties DEFAULTSETTINGS.
     */
    protected static String d_query[][] = {
        {
            "DeleteDeviceWithDeviceIdandUsername", 
            "Delete devices which have a specified id and username",
            "DELETE FROM @tab(DEVICE) where deviceid = ? AND username =?",
            "String deviceId, String username", 
            ""
        },
        {
            "DeleteUsersWithUserName", 
            "Remove users with the same username",
            "DELETE FROM @tab(USERS) where username = ?",
            "String user_name", 
            ""
        },
        {
            "DeleteOldDefaultSettings", 
            "Delete old default settings entry.",
            "DELETE FROM @tab(DEFAULTSETTINGS)",
            "", 
            ""
        },
        {
            "DeleteFromApprovedApp", 
            "Delete approved application for appid and ostype for that organization",
            "DELETE FROM @tab(APPROVEDAPPS) where appId =? AND osType= ? AND orgId=?",
            "String appId, String osType, long orgId", 
            ""
        }
    };

    /**
     * No row here has a WHERE clause or parameters, so each delete clears its whole names table.
     */
    protected static String delete_names_query[][] = {
        {
            "DeleteAllIncludeNames", 
            "Delete All Included names for the default settings.",
            "DELETE FROM @tab(INCLUDENAMES)",
            "", 
            ""
        },
        {
            "DeleteAllExcludeNames", 
            "Delete All Excluded names for the default settings.",
            "DELETE  FROM @tab(EXCLUDENAMES)",
            "", 
            ""
        },
        {
            "DeleteAllApprovalNotifyNames", 
            "Delete All approval names for the default settings.",
            "DELETE  FROM @tab(APPROVALNOTIFYNAMES)",
            "", 
            ""
        },
        {
            "DeleteAllAndroidDomainNames", 
            "Delete All domain names for the default settings.",
            "DELETE  FROM @tab(EXCLUDEDOMAINNAMES)",
            "", 
            ""
        }
    };
    
    /**
     * This generator writes query classes into com.pelrara.sync.db.queries. Only d_query is built
     * with countQuery true; delete_names_query passes false. Paging is off for both.
     */
    public static void main(String argv[]) throws IOException {
        boolean pagingSupport = false;
        boolean countQuery = true;
        buildFiles(d_query, pagingSupport, "com.pelrara.sync.db.queries",
                   false, countQuery);
        // Runs only after the first call returns, writing into the same package.
        buildFiles(delete_names_query, pagingSupport,
                   "com.pelrara.sync.db.queries",
                   false, false);
    }
}
