/*
 * Holds a table of named banneddoc statements and a main entry point that passes the table to
 * buildFiles for the com.pelrara.sync.db.queries package. Each entry lists, in order: a name, a
 * description, a SQL template using @tab and @sysdate markers, and a Java parameter list whose
 * order matches the template's placeholders.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

public class BannedDocMake extends QueriesMake
{
    protected BannedDocMake()
    {
        super();
    }

    protected final static String u_query[][] = 
        {

            { "InsertBannedDoc",
              "SQL to insert a new banned document record at the current time",
              "INSERT INTO @tab(BANNEDDOC) (BACKEND_GUID, TYPE, TS_ACCOUNT_ID, PCOUNT, LASTUPDATED) VALUES(?,?,?,?,@sysdate)", 
              "String guid, int infoType, long tsAccountID, int pCount" },

            { "InsertBannedDocFull",
              "SQL to insert a new banned document record at a specific time",
              "INSERT INTO @tab(BANNEDDOC) (BACKEND_GUID, TYPE, TS_ACCOUNT_ID, PCOUNT, FCOUNT, LASTUPDATED) VALUES(?,?,?,?,?,?)", 
              "String guid, int infoType, long tsAccountID, int pCount, int fCount, Timestamp lastUpdated" },

            { "DeleteBannedDocByUnid",
              "SQL_DELETE_BANNEDDOC_DELETE_UNID",
              "DELETE FROM @tab(BANNEDDOC) where TS_ACCOUNT_ID = ? and  BACKEND_GUID=?",
              "long tsAccountId, String guid" },

            { "UpdateBannedDocPCountIncrementByUnid",
              "SQL update pcount",
              "UPDATE @tab(BANNEDDOC) SET PCOUNT=PCOUNT+1, LASTUPDATED=@sysdate WHERE TS_ACCOUNT_ID=? and BACKEND_GUID=?",
              "long tsAccountId, String guid" },

            { "UpdateBannedDocPCountDecrementByUnid",
              "SQL update pcount",
              "UPDATE @tab(BANNEDDOC) SET PCOUNT=PCOUNT-1, LASTUPDATED=@sysdate WHERE TS_ACCOUNT_ID=? and BACKEND_GUID=?",
              "long tsAccountId, String guid" },

            { "UpdateBannedDocSetFCount",
              "SQL update fcount",
              "UPDATE @tab(BANNEDDOC) SET FCOUNT=?, LASTUPDATED=@sysdate WHERE TS_ACCOUNT_ID=? and BACKEND_GUID=?",
              "int fcount, long tsAccountId, String guid" },

            { "UpdateBannedDocSetFCountClearPCount",
              "SQL update fcount",
              "UPDATE @tab(BANNEDDOC) SET FCOUNT=?, PCOUNT=0, LASTUPDATED=@sysdate WHERE TS_ACCOUNT_ID=? and BACKEND_GUID=?",
              "int fcount, long tsAccountId, String guid" },

        };

    public static void main( String argv[] ) throws IOException
    {
        try
        {
            boolean recreate = false;
            boolean debugPrint = true;

            // Passes the table with recreate false and debugPrint true, along with the target
            // package name.
            buildFiles(u_query, recreate, "com.pelrara.sync.db.queries", false, debugPrint);
        }
        catch (IOException ioEx)
        {
            // The IOException is printed with its stack trace and then rethrown, so main still
            // ends with the failure.
            System.out.println( "Exception: " + ioEx.toString() );
            ioEx.printStackTrace();
            throw ioEx;
        }
    }
}
