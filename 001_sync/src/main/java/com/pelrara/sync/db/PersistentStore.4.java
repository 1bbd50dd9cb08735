package com.pelrara.sync.db;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.db.cloudscape.CloudscapeTools;
import com.pelrara.sync.db.queries.ExportTable;
import com.pelrara.sync.db.queries.ImportTable;
import com.pelrara.sync.db.schema.DropTsGudTstampCreateIDXSql2;
import com.pelrara.sync.db.schema.GuidmapCreateSql;
import com.pelrara.sync.db.schema.TsGudTimestampAlterSqlPK;
import com.pelrara.sync.db.schema.TsGudTimestampCreateSql;
import com.pelrara.sync.db.schema.TsGudTstampCreateIDXSql2;
import com.pelrara.sync.db.schema.TsRecordMappingAlterSqlPK;
import com.pelrara.sync.db.schema.TsRecordMappingCreateSql;
import com.pelrara.sync.db.schemamake.DBSchemaCreator;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PersistentStore implements IDominoConstants {
    private static List<IConnectionFactory> factoryList = new ArrayList<IConnectionFactory>();
    
    private static Map<String, String> constraintMap = new HashMap<String, String>();

    // 0 = not started, 2 = running, 3 = stopped, 4 = shut down
    private static short COMP_STATE;
    
     private static boolean m_runningFromServlet = false;
    
     private static String primaryURL, secondaryURL;
     // Which url (primary or secondary) we're using:
     // 1 or 3 = use primary, otherwise use secondary
     
     private static short usePrimaryURL=0;
    
    private static boolean changePageSizeForTables() {
        
        final String GUIDMAPEXPORT = Configuration.NTS_DIR_TRAVELER_DATA.getString()+"/NTS_guidmapExport.tmp";
        final String RECORDMAPEXPORT = Configuration.NTS_DIR_TRAVELER_DATA.getString()+"/NTS_recordmapExport.tmp";
        final String GUDTSEXPORT = Configuration.NTS_DIR_TRAVELER_DATA.getString()+"/NTS_gudExport.tmp";
        
        
        // Returns false without touching anything when the store is not Cloudscape, when GUIDMAP
        // already sits in 4k pages, or when an export file from an earlier run is still present.
        // Otherwise it returns true even if one or more tables failed and were renamed back.
        if (!TransactionManager.isCloudscape() || isGuidMap4k()) {
            consoleMessage("GUIDMAP already migrated to 4k page sizes");
            return false;
        }
        
        // Set the page size, for newly created tables
        CloudscapeTools.configPageSize(4);
        
        // A previous export file must be removed by the user before retrying
        
        if (new File(GUIDMAPEXPORT).exists()) {
            consoleMessage("Previous NTS_guidmapExport.tmp file exists.  Delete first, before retrying");
            return false;
        }
        
        if (new File(GUDTSEXPORT).exists()) {
            consoleMessage("Previous NTS_gudExport.tmp file exists.  Delete first, before retrying");
            return false;
        }
        
        if (new File(RECORDMAPEXPORT).exists()) {
            consoleMessage("Previous NTS_recordmapExport.tmp file exists.  Delete first, before retrying");
            return false;
        }
        
        // The original table is kept as a copy by renaming it, so it can be
        // put back if the conversion fails.
        
        ISQLExceptionFilter ignoreNotExisting = new ISQLExceptionFilter(){
            // Only these two SQL states are swallowed, so cleanup steps may hit absent objects;
            // every other SQL failure still throws.
            public boolean ignoreException(SQLException ex) {
                return "42Y55".equals(ex.getSQLState()) || "42X65".equals(ex.getSQLState());
            }
        };
        

        // GUIDMAP
        try {      
            // Remove a backup copy left over from an earlier run
            UpdateSqlRunner.execute("DROP TABLE GUIDMAP2",ignoreNotExisting);
            
            // Rename the table to GUIDMAP2, export its data to a local file,
            // create a new GUIDMAP table, then import the data
            UpdateSqlRunner.execute("RENAME TABLE GUIDMAP TO GUIDMAP2");
            consoleMessage("Exporting GUIDMAP data to file: NTS_guidmapExport.tmp");
            ExportTable.execute("GUIDMAP2",GUIDMAPEXPORT);
            consoleMessage("Creating New GUIDMAP with 4k Pages");
            GuidmapCreateSql.execute();
            consoleMessage("Importing GUIDMAP data");
            ImportTable.execute("GUIDMAP",GUIDMAPEXPORT);
            // only DROP GUIDMAP2, if we made it this far
            UpdateSqlRunner.execute("DROP TABLE GUIDMAP2");  
            // delete file if we make it this far
            new File(GUIDMAPEXPORT).delete();
            
        } catch (Exception ex ) {
           if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "changePageSizeForTables",
                    1421, 0, "Unable to Export GUIDMAP, attempting to revert back to old Pages ", ex);
            }
           // Put it back
           try {
            // Restores the untouched copy under its old name. If the failure came before the
            // rename, this throws too and is only logged at INFO.
            UpdateSqlRunner.execute("RENAME TABLE GUIDMAP2 TO GUIDMAP");
           } catch (PersistenceException pe) {
               if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore",
                        "changePageSizeForTables", 1428, 0, pe);
            }
           }
        }
        

        // TS_RECORD_MAPPING
        try {
            // Remove a backup copy left over from an earlier run
            UpdateSqlRunner.execute("DROP TABLE TS_RECORD_MAPPING2",ignoreNotExisting);
            
            // Same procedure as for GUIDMAP
            UpdateSqlRunner.execute("ALTER TABLE TS_RECORD_MAPPING DROP CONSTRAINT PK_TS_RECORD_MAP");
            DropTsGudTstampCreateIDXSql2.execute(ignoreNotExisting);
            UpdateSqlRunner.execute("RENAME TABLE TS_RECORD_MAPPING TO TS_RECORD_MAPPING2");
            consoleMessage("Exporting TS_RECORD_MAPPING data to file: NTS_recordmapExport.tmp");
            ExportTable.execute("TS_RECORD_MAPPING2",RECORDMAPEXPORT);
            consoleMessage("Creating New TS_RECORD_MAPPING with 4k Pages");
            TsRecordMappingCreateSql.execute();
            TsRecordMappingAlterSqlPK.execute();
            consoleMessage("Importing TS_RECORD_MAPPING data");
            ImportTable.execute("TS_RECORD_MAPPING",RECORDMAPEXPORT);
            // only DROP TS_RECORD_MAPPING2, if we made it this far
            UpdateSqlRunner.execute("DROP TABLE TS_RECORD_MAPPING2"); 
            // delete file if we make it this far
            new File(RECORDMAPEXPORT).delete();
              
        } catch (Exception ex ) {
           if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "changePageSizeForTables",
                    1453, 0, "Unable to Export TS_RECORD_MAPPING, attempting to revert back to old Pages ", ex);
            }
           try {
            UpdateSqlRunner.execute("RENAME TABLE TS_RECORD_MAPPING2 TO TS_RECORD_MAPPING");
            // After renaming back, the primary key is re-added; the filter ignores those two SQL
            // states if that fails.
            TsRecordMappingAlterSqlPK.execute(ignoreNotExisting);
           } catch (PersistenceException pe) {
               if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore",
                        "changePageSizeForTables", 1461, 0, pe);
            }
           }
        }
           
        // TS_GUD_TIMESTAMP
        try {
            
            // Remove a backup copy left over from an earlier run
            UpdateSqlRunner.execute("DROP TABLE TS_GUD_TIMESTAMP2",ignoreNotExisting);
            
            // Same procedure as for GUIDMAP
            UpdateSqlRunner.execute("ALTER TABLE TS_GUD_TIMESTAMP DROP CONSTRAINT PK_TS_GUD_TSTAMP");
            UpdateSqlRunner.execute("RENAME TABLE TS_GUD_TIMESTAMP TO TS_GUD_TIMESTAMP2");
            consoleMessage("Exporting TS_GUD_TIMESTAMP data to file: NTS_gudExport.tmp");
            ExportTable.execute("TS_GUD_TIMESTAMP2",GUDTSEXPORT);
            consoleMessage("Creating New TS_GUD_TIMESTAMP with 4k Pages");
            TsGudTimestampCreateSql.execute();
            TsGudTimestampAlterSqlPK.execute();
            TsGudTstampCreateIDXSql2.execute();
            consoleMessage("Importing TS_GUD_TIMESTAMP data");
            ImportTable.execute("TS_GUD_TIMESTAMP",GUDTSEXPORT);
            // only DROP TS_GUD_TIMESTAMP2, if we made it this far
            UpdateSqlRunner.execute("DROP TABLE TS_GUD_TIMESTAMP2"); 
            // delete file if we make it this far
            new File(GUDTSEXPORT).delete();
            
        } catch (Exception ex ) {
           if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "changePageSizeForTables",
                    1486, 0, "Unable to Export TS_RECORD_MAPPING, attempting to revert back to old Pages ", ex);
            }
           try {
            UpdateSqlRunner.execute("RENAME TABLE TS_GUD_TIMESTAMP2 TO TS_GUD_TIMESTAMP");
            // The dropped primary key and index are rebuilt on the restored copy, with the same
            // two SQL states ignored.
            TsGudTimestampAlterSqlPK.execute(ignoreNotExisting);
            TsGudTstampCreateIDXSql2.execute(ignoreNotExisting);
           } catch (PersistenceException pe) {
               if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore",
                        "changePageSizeForTables", 1495, 0, pe);
                }
           }
        }
        return true;
    }
    
    public static boolean checkIndexOrConstraintExists(String name, boolean isConstraint, boolean isCheckConstraint, Connection connection) {
        
        // With the check switched off this reports "exists", so callers treat every index or
        // constraint as already present.
        if (!Configuration.NTS_DB_INDEX_CHECK.getBoolean()) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore",
                        "checkIndexOrConstraintExists", 1530, 0, Configuration.NTS_DB_INDEX_CHECK.getNotesIniName()
                                + "=false, skipping lookup for index or constraint " + name);
            }
            return true;
        }
        
        try {
            if (TransactionManager.isSqlServer()) {
                
                SelectSqlRunner ss;
                
                // SQL Server and non-AS400 DB2 choose the query by isCheckConstraint, while AS400
                // and Cloudscape choose it by isConstraint. MySQL uses the constraint query if
                // either flag is set.
                if (isCheckConstraint) {
                    ss = new SelectSqlRunner("select name from sys.check_constraints where name='" + name + "'");
                } else {
                    ss = new SelectSqlRunner("select name from sys.indexes where name='" + name + "'");
                }       
                // A null connection runs the query through TransactionManager. Otherwise it runs
                // on the caller's connection, which is left open.
                if (null == connection) {
                    return 0 < TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                } else {
                    return 0 < countRowsUsingConnection(ss.getSqlString(), connection);
                }                
            }
            else if (TransactionManager.isDB2()) {
                String schemaName = getDB2SchemaName();
                if (TransactionManager.isAS400()) {
                    SelectSqlRunner ss;
                    
                    if (isConstraint) {
                        // Only checks that a constraint with this name exists,
                        // not what the constraint checks for
                        ss = new SelectSqlRunner("select CONSTRAINT_NAME from " + schemaName
                                + ".syscst  where CONSTRAINT_NAME='" + name + "'");
                    } else {
                        ss = new SelectSqlRunner("select INDEX_NAME from " + schemaName
                                + ".sysindexes where INDEX_NAME='" + name + "'");
                    }
                    if (null == connection) {
                        return 0 < TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                    }
                    else {
                        return 0 < countRowsUsingConnection(ss.getSqlString(), connection);
                    }
                }
                
                else { // DB2 not AS400
                    SelectSqlRunner ss;
                    
                    // Need the schema for DB2
                    String schema = getSchema();
                    
                    if (isCheckConstraint) {
                        
                        // The schema is compared case-insensitively; the constraint or index name
                        // must match exactly as stored.
                        ss = new SelectSqlRunner("select CONSTNAME from syscat.checks where CONSTNAME='" + name
                            + "' and  UPPER(TABSCHEMA)=UPPER('" + schema + "')");
                    } else {
                        ss = new SelectSqlRunner("select INDNAME from syscat.indexes where INDNAME='" + name
                                + "' and  UPPER(TABSCHEMA)=UPPER('" + schema + "')");
                    }
                    if (null == connection) {
                        return 0 < TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                    }
                    else {
                        return 0 < countRowsUsingConnection(ss.getSqlString(), connection);
                    }
                }
             
            } else if (TransactionManager.isCloudscape()) {

                SelectSqlRunner ss;
                
                if (isConstraint) {
                    ss = new SelectSqlRunner("select CONSTRAINTNAME from sys.sysconstraints where CONSTRAINTNAME='"
                            + name + "'");
                } else {
                    ss = new SelectSqlRunner(
                            "select CONGLOMERATENAME from sys.sysconglomerates where CONGLOMERATENAME='" + name + "'");
                }
                if (null == connection) {
                    return 0 < TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                } else {
                    return 0 < countRowsUsingConnection(ss.getSqlString(), connection);
                }
            } else if (TransactionManager.isMySQL()){
                
                SelectSqlRunner ss;
                                
                // This matches any constraint on the table, not the named one, so it returns true
                // once the table has at least one constraint.
                if (isConstraint || isCheckConstraint) {
                    // constraintMap maps a constraint name to its table name. Without an entry,
                    // the first three characters are cut off, e.g. "PK_GUIDMAP" becomes "GUIDMAP".
                    // A name shorter than three characters throws, which is caught below and gives
                    // false.
                    if (constraintMap.containsKey(name)) {
                        ss = new SelectSqlRunner(
                                "SELECT TABLE_NAME FROM information_schema.table_constraints WHERE CONSTRAINT_SCHEMA = database() AND UPPER(TABLE_NAME) = UPPER('"
                                        + constraintMap.get(name) + "')");
                    }
                    else{
                        // The table name follows the three-character constraint name prefix
                        ss = new SelectSqlRunner(
                                "SELECT TABLE_NAME FROM information_schema.table_constraints WHERE CONSTRAINT_SCHEMA = database() AND UPPER(TABLE_NAME) = UPPER('"
                                        + name.substring(3) + "')");
                    }
                    
                    
                } else {
                    // Index names are compared case-insensitively within the current MySQL
                    // database.
                    ss = new SelectSqlRunner(
                            "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = database() AND UPPER(INDEX_NAME) = UPPER('"
                                    + name + "')");
                }
                if (null == connection) {
                    return 0 < TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                } else {
                    return 0 < countRowsUsingConnection(ss.getSqlString(), connection);
                }                
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkIndexOrConstraintExists", 1650, 0, e);
            }
        }

        return false;
    }


    /**
     * Counts by reading every row, so the cost grows with the result size. The result set and
     * statement are closed even when the query throws; the connection belongs to the caller and
     * stays open.
     */
    public static int countRowsUsingConnection(String sql, Connection connection) throws SQLException  {
        PreparedStatement statement = null;
        ResultSet results = null;
        int rows = 0;
        try {
            statement = connection.prepareStatement(sql);            
            results = statement.executeQuery();
            while (results.next()) {
                rows++;                
            }
        } finally {
            if (null != results) {
                results.close();
            }
            if (null != statement) {
                statement.close();
            }
        }
        return rows;
    }

    /**
     * Any Throwable from the console is swallowed and traced only at FINEST, so console output can
     * never abort a migration or check.
     */
    static void consoleMessage(String message) {    
        try { 
            MainTask.getInstance().consoleMessage(message);
        } catch (Throwable t) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore",
                        "consoleMessage", 1711, 0, message);
            }
        }
    }
    
    // Checks Derby's space table for GUIDMAP stored in 4k pages
    private static boolean isGuidMap4k() {
        try {
            return 3 <= SelectSqlRunner.execute("SELECT ESTIMSPACESAVING FROM TABLE (SYSCS_DIAG.SPACE_TABLE('GUIDMAP')) AS T2 where PAGESIZE = 4096");
        } catch (PersistenceException pe) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore",
                        "isGuidMap4k", 1729, 0, pe);
            }
        }
        
        return false;
    }
    
    /**
     * Derby reads derby.storage.pageCacheSize when the engine boots, so this must run before the
     * first Derby connection is made.
     */
    private static void setupCloudscapeSystemProperties() {
       
        String pgSize = Integer.toString(Configuration.NTS_DBPAGECACHESIZE.getInt());
        System.setProperty("derby.storage.pageCacheSize", pgSize);  
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore",
                    "setupCloudscapeSystemProperties", 1741, 0, 
                    "derby.storage.pageCacheSize="+pgSize);
        }
    }
    
    /**
     * Needs at least one registered factory. An empty list throws IndexOutOfBoundsException, which
     * none of the catches below handles.
     */
    public static void checkDBExistence(boolean isMigratePossible, boolean printErrorMessage, boolean isStartup) throws InterruptedException,
    ComponentNotStartedException {
        try {
            MainTaskUtil.setInitializationStatusMessage(null, isStartup);
            // Holds the same lock as shutdown, so factories cannot be removed while the schema is
            // being checked.
            synchronized (factoryList) {
                Connection conn = factoryList.get(0).getConnection(false);
                Transaction transaction = factoryList.get(0).getTransaction(conn, false);
                transaction.addListener(factoryList.get(0).getTransactionListener(conn));
                try {
                    DBSchemaCreator.checkNeedForDBSchemaAndCreateIt(conn.getWarnings(), m_runningFromServlet, isMigratePossible);
                }
                finally {
                    // Completes the transaction even when schema creation throws.
                    transaction.complete(true);
                }
            }
            
        }
        catch (PersistenceException pe) {
            if (printErrorMessage) {
                String msg = MsgResource.getMessage("NTS_ADMN_540");
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkDBExistence", 1792, 0, msg, pe);
                }
            }
        } catch (SQLInvalidAuthorizationSpecException invAuth) {
            String msg = MsgResource.getMessage("NTS_DB_USER_PASSWORD_ERROR");
            if (printErrorMessage ) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkDBExistence", 1800, 0, msg, invAuth);
                }
            }
            throw new ComponentNotStartedException(msg, invAuth);
        } catch (SQLException e) {
            String msg = MsgResource.getMessage("NTS_ADMN_540");
            if (printErrorMessage ) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkDBExistence", 1809, 0, msg, e);
                }
            }
            throw new ComponentNotStartedException(msg, e);
       }
        
    }


    
    public static void restart() throws CAFException {
        // Only a stopped component (3) can be restarted. Any other state throws.
        if (COMP_STATE == 3) {
            COMP_STATE = 2;
        } else {
            throw new CAFInvalidComponentStateException(Short.toString(COMP_STATE));
        }
    }

    public static void shutdown(long msTimeToWait) throws CAFException {
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.db", "PersistentStore", "shutdown",
                    1854, 0, "Wait up to " + msTimeToWait + "ms");
        }
        
        
        long timeStart = System.currentTimeMillis();
        try {
            // Factories and the TransactionManager are shut down before the state check, so they
            // are released even when the state turns out to be invalid.
            synchronized (factoryList) {
                while (!factoryList.isEmpty()) {
                    IConnectionFactory factory = factoryList.remove(0);
                    factory.shutdown();
                }
            }

        
          TransactionManager.shutdown();  
          
          // A component that never started stays at 0 instead of moving to 4.
          if (COMP_STATE == 0) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "shutdown",
                        1872, 0, "not started yet, so ignoring this shutdown request");
            }
          } else if (COMP_STATE != 3 && COMP_STATE != 2) {
              if (XLog.isLoggable(XLog.FINER)) {
                  XLog.zIMPLfiner("com.pelrara.sync.db", "PersistentStore", "shutdown",
                          1880, 0, "Invalid component state" + Short.toString(COMP_STATE));
              }
              throw new CAFInvalidComponentStateException(Short.toString(COMP_STATE));              
          } else {
              COMP_STATE = 4;
          }
        } finally {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore", "shutdown",
                        1886, 0, "Wait up to " + msTimeToWait + "ms",    
                        "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
            }
        }
        
    }

    public static void stop() throws CAFException {
        // Stopping an already shut down component (4) is silently accepted. Any other state except
        // running throws.
        if (COMP_STATE == 2) {
            COMP_STATE = 3;
        } else if (COMP_STATE != 4) { 
            throw new CAFInvalidComponentStateException("Invalid state: " + COMP_STATE);
        }
    }

    public static boolean isRunning() {
        return COMP_STATE == 2;
    }

    private static long getCurrentDeathInterval() {
        // The setting is in seconds; the long literal makes the multiplication 64-bit, so large
        // values cannot overflow int. For example, 300 gives 300000 ms.
        return Configuration.NTS_DBCONNECTIONDEATHINTERVAL.getInt() * 1000L;
    }

    public static Long createDeathTimeStamp() {
        Long deathTime = System.currentTimeMillis() + getCurrentDeathInterval();
        return deathTime;
    }
    
    public static String getPrimaryURL() {
        return primaryURL;
    }
    
    public static String getSecondaryURL() {
        return secondaryURL;
    }
    
    public static short getUsePrimaryURL() {
        return usePrimaryURL;
    }
    
    public static String getCurrentURL() {
        // Any value other than 1 or 3, including the initial 0, selects the secondary URL.
        String url = (usePrimaryURL==1 || usePrimaryURL==3) ? primaryURL : secondaryURL;
        
        // A null or empty URL falls back to NTS_DBCONNECTIONURL, then NTS_DBCONNECTIONURL_EXT. The
        // result can still be null or empty if all are unset.
        if (null== url || url.isEmpty()) {
            url = Configuration.NTS_DBCONNECTIONURL.getString();
        }
        if (url==null || url.isEmpty()) {
            url = Configuration.NTS_DBCONNECTIONURL_EXT.getString();
        }
        return url;
    }
}
