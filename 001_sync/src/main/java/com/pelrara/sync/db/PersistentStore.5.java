package com.pelrara.sync.db;

import com.pelrara.sync.db.queries.SelectAutoDefrag;
import com.pelrara.sync.db.queries.SelectCheckDefrag;
import com.pelrara.sync.db.queries.SelectDataVersion;
import com.pelrara.sync.db.queries.SelectDayDefrag;
import com.pelrara.sync.db.queries.SelectFunctDefrag;
import com.pelrara.sync.db.queries.SelectIntervalDefrag;
import com.pelrara.sync.db.queries.SelectLastDefrag;
import com.pelrara.sync.db.queries.SelectLastStat;
import com.pelrara.sync.db.queries.SelectNumbIDXDefrag;
import com.pelrara.sync.db.queries.SelectPercentDefrag;
import com.pelrara.sync.db.queries.SelectServerDefrag;
import com.pelrara.sync.db.queries.SelectTimeDefrag;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

/**
 * Interface class to the Persistent Store.
 *
 * You never instantiate this class. You get to the functions by calling
 * static methods on the class itself.
 */
public final class PersistentStore
    implements IDominoConstants
{
    // Maps of database configuration parameter names to descriptive names
    private static Map<String, String> db2Map;
    private static Map<String, String> mySQLMap;
    private static Map<String, String> SQLServerMap;
    private static short usePrimaryURL;
    private static boolean isMemcachedPrimary;

    /**
     * Sets whether the primary or the secondary database server URL is used.
     *
     * @param use_primary
     */
    public static void setUsePrimaryURL(short use_primary) {
        // The value is stored as given with no range check.
        usePrimaryURL = use_primary;
    }


    /**
     * Returns the current URL if it is a Derby URL, otherwise the default Derby URL.
     *
     * @return String
     */
    public static String getDerbyURL () {
        String url = getCurrentURL();
        // The prefix check ignores case. Locale.ENGLISH keeps the lower-casing from depending on
        // the default locale. Any null, empty or non-Derby URL falls back to the default.
        if (null == url || url.isEmpty() || !url.toLowerCase(Locale.ENGLISH).startsWith("jdbc:derby"))
            url = "jdbc:derby:ntsdb;create=true";
        return url;
    }

    /**
     * This is only recorded here. It is printed by printStatus when the alternate configuration
     * output is enabled.
     */
    public static void setMemcachedPrimary(boolean key) {
        isMemcachedPrimary = key;
    }

    public static boolean isMemcachedPrimary() {
        return isMemcachedPrimary;
    }

    public static void printStatus(PrintStream out) {
        DatabaseMetaData DBdata = null;

        try {
            // A null from getDbMetaData means nothing is printed at all.
            DBdata = TransactionManager.getDbMetaData();
            if (DBdata != null) {
                String databaseProductName = DBdata.getDatabaseProductName();
                String databaseProductVersion = DBdata.getDatabaseProductVersion();
                String databaseURL = DBdata.getURL();
                String schema = getSchema();
                int jdbcMajorVersion = DBdata.getJDBCMajorVersion();
                int jdbcMinorVersion = DBdata.getJDBCMinorVersion();
                int dbMajorVersion = DBdata.getDatabaseMajorVersion();
                int dbMinorVersion = DBdata.getDatabaseMinorVersion();
                SelectDataVersion.ResultRow rr = SelectDataVersion.getOneRow();

                // The metadata and data-version queries run even when out is null. Only the
                // printing is skipped.
                if (out != null) {
                    out.println("Database Product Name: " + databaseProductName);
                    out.println("Database Product Version: " + databaseProductVersion);
                    out.println("Database Version Major.Minor: " + dbMajorVersion + "." + dbMinorVersion);
                    out.println("Database Driver Major.Minor: " + jdbcMajorVersion + "." + jdbcMinorVersion);
                    out.println("Database Connection URL: " + databaseURL);

                    // The primary and secondary URLs are shown only when the alternate DB2
                    // configuration feature or the debug override is on.
                    if (Gatekeeper.DB2_USE_ALTERNATE_CONFIGURATION.isFeatureEnabled() || Configuration.NTS_DEBUG_DB2_USE_SERVER_OVERRIDE_ENABLED.getBoolean()) {
                        out.println("Database Primary Connection URL: " + getPrimaryURL());
                        out.println("Database Secondary Connection URL: " + getSecondaryURL());
                        out.println("Use Database URL: " + getUsePrimaryURL());
                        out.println("Started with memcached value for Use Database URL:" + PersistentStore.isMemcachedPrimary);
                    }

                    // This has its own try so that a failed parse or an UnknownHostException from
                    // the lookup prints a null IP and the rest of the status still follows.
                    try {
                        if (TransactionManager.isSqlServer() || TransactionManager.isDB2() || TransactionManager.isMySQL()) {
                            String dbURL = databaseURL.split("//")[1].split(":")[0];
                            out.println("Database Connection IP: "
                                        + InetAddress.getByName(dbURL).getHostAddress());
                        }
                    } catch (Exception e) {
                        if(XLog.isLoggable(XLog.FINER)){
                            XLog.zIMPLfiner("com.pelrara.sync.db", "PersistentStore", "printStatus", 2053, 0, "Unable to determine the IP of the database server for Systemdump.");
                        }
                        out.println("Database Connection IP: null");
                    }

                    // If there is no data-version row, all three schema version lines print null.
                    out.println("Database Schema Minimum Version: " + ((null == rr) ? null : rr.version));
                    out.println("Database Schema Maximum Version: " + ((null == rr) ? null : rr.maxversion));
                    out.println("Database Schema Data Version: " + ((null == rr) ? null : rr.dataversion));
                    // This is the version the running code expects, so it can be compared with the
                    // stored versions above.
                    out.println("Traveler Code Schema Version: " + DBSchemaConstants.CURRENTVERSION);
                    out.println("Traveler Database Schema Name: " + schema);
                    out.println("Traveler Database Schema User: " + Configuration.NTS_DBUSER.getString());

                    if (TransactionManager.isDB2() && !TransactionManager.isAS400()) {
                        // The schema name is upper-cased for this lookup. It runs only for DB2
                        // that is not on IBM i.
                        String lastStat = SelectLastStat.getOneRow(getSchema().toUpperCase(Locale.ENGLISH)).statsTime;
                        out.println("Database Maintenance Last Statistic Update: " + (null == lastStat ? "null" : lastStat));

                    }

                    // The defrag settings are skipped on LotusLive installs. Their own catch means
                    // a PersistenceException here is logged and the HADR or snapshot section below
                    // still runs.
                    if (!Configuration.isInstallLotusLive()) {
                        try {
                            String lastDefrag = SelectLastDefrag.getOneRow().lastDefrag;
                            String intervalDefrag = SelectIntervalDefrag.getOneRow().IntervalDefrag;
                            String autoDefrag = SelectAutoDefrag.getOneRow().AutoDefrag;
                            String timeDefrag = SelectTimeDefrag.getOneRow().timeDefrag;
                            String checkDefrag = SelectCheckDefrag.getOneRow().checkDefrag;
                            String dayDefrag  = SelectDayDefrag.getOneRow().dayDefrag;
                            String percentDefrag = SelectPercentDefrag.getOneRow().percentDefrag;
                            String idxDefrag = SelectNumbIDXDefrag.getOneRow().numbIDXDefrag;
                            String functDefrag = SelectFunctDefrag.getOneRow().functDefrag;
                            String serverDefrag = SelectServerDefrag.getOneRow().serverDefrag;
                            out.println("Database Maintenance Last Defrag: " + (null == lastDefrag ? "null" : lastDefrag));
                            out.println("Database Maintenance Interval: " + intervalDefrag);
                            out.println("Database Maintenance Auto: " + autoDefrag);
                            out.println("Database Maintenance Time: " + (null == timeDefrag ? "null" : timeDefrag));
                            out.println("Database Maintenance Check Threshold: "+checkDefrag);
                            out.println("Database Maintenance Day: "+ dayDefrag);
                            out.println("Database Maintenance Percent Threshold: "+percentDefrag);
                            out.println("Database Maintenance Number of Indexes Threshold: "+idxDefrag);
                            out.println("Database Maintenance Functions Threshold: "+functDefrag);
                            out.println("Database Maintenance Server: "+serverDefrag);
                        } catch (PersistenceException e) {
                            if(XLog.isLoggable(XLog.SEVERE)){
                                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "printStatus", 2099, 0,e);
                            }
                        }
                    }

                    // DB2 on IBM i prints a fixed note instead of HADR data. SQL Server prints
                    // snapshot isolation, and MySQL adds nothing here.
                    if (TransactionManager.isDB2()) {
                        if (TransactionManager.isAS400()) {
                            out.println("Database HADR configuration: DB2 on IBM i doesn't support Database HADR. IBM i provides PowerHA for HADR solution.");
                        } else {
                            printStatusHADR(out);
                        }
                    } else if(TransactionManager.isSqlServer()) {
                        printSnapIso(out);
                    }
                }
            }
        } catch (SQLException e) {
            String msg = MsgResource.getMessage("NTS_ADMN_540");
            if(XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "printStatus", 2124, 0, msg);
            }

            if(XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "printStatus", 2125, 0, e.getMessage());
            }
        }
    }

    /* Writes the current database user's permissions to the given stream. */
    public static void dumpDBUserPermissions ( PrintStream fileOut) {

        try {
            if (TransactionManager.isDB2()) {
                String DB2Results = "";
                StringBuilder sb = new StringBuilder();
                // The results are limited to the session user and the current schema. LISTAGG
                // folds all privileges on one object into one row, and substr bounds column widths
                // for display.
                String sql = "SELECT substr(AUTHID,1,15) as AUTHID,LISTAGG(PRIVILEGE,', ' ) as PRIVILEGE ,substr(OBJECTNAME,1,10) as OBJECTNAME,substr(OBJECTSCHEMA,1,10) as  OBJECTSCHEMA,OBJECTTYPE FROM  SYSIBMADM.PRIVILEGES where AUTHID=SESSION_USER AND OBJECTSCHEMA ='"+getSchema() + "' group by AUTHID,OBJECTNAME,OBJECTSCHEMA,OBJECTTYPE";
               SelectSqlRunner ss = new SelectSqlRunner(sql);
               TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
               DB2Results = ss.getResultsToDisplay();
               BufferedReader buffR = new BufferedReader(new StringReader(DB2Results));
               // skip the header line
               buffR.readLine();
               String processing;
               while ((processing = buffR.readLine()) != null) {
               		// split takes a regex, so the pipe is escaped. An unescaped "|" is an empty
               		// alternation and would split between every character.
               		String fragments[] = processing.split("\\|");
               		// Each DB2 row must split into at least five fields. A shorter row throws into
               		// the outer catch, and because sb is written only after the loop, every row of
               		// this section is lost, not just the bad one.
               		sb.append(fragments[0]+"   "+fragments[1]+"   "+fragments[2]+"   "+fragments[3]+"   "+fragments[4]+"\n");
               }
               fileOut.append(sb.toString());
               fileOut.println();
            }
            else if (TransactionManager.isSqlServer()) {
                String SQLResults = "";
            		StringBuilder sb = new StringBuilder();
				String sql = "SELECT replace(class_desc,'OBJECT_OR_COLUMN','TABLE') class_desc ,USER_NAME(grantee_principal_id) [User], CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id)  WHEN class = 3 THEN SCHEMA_NAME(major_id) END [Securable] , STRING_AGG (permission_name ,',') as permission_name FROM sys.database_permissions  where USER_NAME(grantee_principal_id)=SUSER_NAME()  group by class_desc,USER_NAME(grantee_principal_id),CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id) WHEN class = 3 THEN SCHEMA_NAME(major_id) END order by class_desc,CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id) WHEN class = 3 THEN SCHEMA_NAME(major_id) END";
                // Class 0, 1 and 3 map to the database, object and schema names. Any other class
                // leaves Securable null. STRING_AGG folds each grantee's permissions on one
                // securable into one row.
                SelectSqlRunner ss = new SelectSqlRunner("SELECT replace(class_desc,'OBJECT_OR_COLUMN','TABLE') class_desc ,USER_NAME(grantee_principal_id) [User], CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id)  WHEN class = 3 THEN SCHEMA_NAME(major_id) END [Securable] , STRING_AGG (permission_name ,',') as permission_name FROM sys.database_permissions  where USER_NAME(grantee_principal_id)=SUSER_NAME()  group by class_desc,USER_NAME(grantee_principal_id),CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id) WHEN class = 3 THEN SCHEMA_NAME(major_id) END order by class_desc,CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id) WHEN class = 3 THEN SCHEMA_NAME(major_id) END");
                TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                SQLResults = ss.getResultsToDisplay();
                BufferedReader buffR = new BufferedReader(new StringReader(SQLResults));
                // skip the header line
                buffR.readLine();
                String processing;
                while ((processing = buffR.readLine()) != null) {
                	   String fragments[] = processing.split("\\|");
                   sb.append(fragments[0]+"   "+fragments[1]+"   "+fragments[2]+"   "+fragments[3]+"\n");
                }
                fileOut.append(sb.toString());
                fileOut.println();
            }
            else if (TransactionManager.isMySQL()) {
                String MySQLResults = "";
           		  StringBuilder sb = new StringBuilder();
				  String sql = "SHOW GRANTS";
           	      SelectSqlRunner ss = new SelectSqlRunner("SHOW GRANTS");
           	      TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
           	      MySQLResults = ss.getResultsToDisplay();
           	      BufferedReader buffR = new BufferedReader(new StringReader(MySQLResults));
           	      // skip the header line
           	      buffR.readLine();
           	      String processing;
           	      while ((processing = buffR.readLine()) != null) {
           	    	  String fragments[] = processing.split("\\|");
           	          // SHOW GRANTS returns one grant statement per row, so only the first field
           	          // is kept.
           	          sb.append(fragments[0]+"\n");
           	      }
           	      fileOut.append(sb.toString());
           	      fileOut.println();
           }
        } catch ( Exception e ) {
               // This catch ends whichever branch was running. Rows already gathered in sb but not
               // yet appended are not written.
               fileOut.println("Exception caught trying to retrieve DB2 configuration data: " + e.getMessage());
               if (XLog.isLoggable(XLog.FINE))
                   XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpDBUserPermissions", 2221, 0,e);
        	}
    }

    /* Writes the current database user's ownership, admin, role and group information to the given stream. */
    public static void dumpSqlServerDBUserType ( PrintStream fileOut) {
		try {
			// Handles SQL Server and DB2. For any other database this writes nothing.
			if (TransactionManager.isSqlServer()) {
	        	String MySQLResults = "";
	        	String sql = "SELECT 'DATABASE_OWNER' KEY_NAME,suser_sname( owner_sid) VALUE FROM sys.databases where name=DB_NAME() UNION SELECT 'IS_ADMIN' KEY_NAME ,case when IS_SRVROLEMEMBER ('sysadmin',name)=1 THEN 'Yes' ELSE 'No' END VALUE FROM master.sys.server_principals WHERE  name =suser_sname()";
	        	SelectSqlRunner ss = new SelectSqlRunner("SELECT 'DATABASE_OWNER' KEY_NAME,suser_sname( owner_sid) VALUE FROM sys.databases where name=DB_NAME() UNION SELECT 'IS_ADMIN' KEY_NAME ,case when IS_SRVROLEMEMBER ('sysadmin',name)=1 THEN 'Yes' ELSE 'No' END VALUE FROM master.sys.server_principals WHERE  name =suser_sname()");
	        	TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	        	MySQLResults = ss.getResultsToDisplay();
	        	BufferedReader buffR = new BufferedReader(new StringReader(MySQLResults));
	        	// skip the header line
	        	buffR.readLine();
	        	String processing;
	        	while ((processing = buffR.readLine()) != null) {
	        		String fragments[] = processing.split("\\|");
	        		// Each row is expected to have a key and a value field. A row with no
	        		// separator throws into the catch and ends the dump.
	        		fileOut.println(fragments[0]+ " : "+fragments[1]);
	        	}
	        	fileOut.println();
			}
			else if(TransactionManager.isDB2()) {
	        	String MySQLResults = "";
	        	String sql = "select 'RoleName' as Key, rolename as Value from table(SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID(SESSION_USER,'U')) union select 'Group' as Key ,group as Value from table (SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID(SESSION_USER))";
	        	SelectSqlRunner ss = new SelectSqlRunner("select 'RoleName' as Key, rolename as Value from table(SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID(SESSION_USER,'U')) union select 'Group' as Key ,group as Value from table (SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID(SESSION_USER))");
	        	TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	        	MySQLResults = ss.getResultsToDisplay();
	        	BufferedReader buffR = new BufferedReader(new StringReader(MySQLResults));
	        	// skip the header line
	        	buffR.readLine();
	        	String processing;
	        	while ((processing = buffR.readLine()) != null) {
	        		String fragments[] = processing.split("\\|");
	        		fileOut.println(fragments[0]+ " : "+fragments[1]);
	        	}
	        	fileOut.println();
			}
		} catch (Exception e) {
			// Anything already printed by the loop stays in the stream, followed by this message.
			fileOut.println("Exception caught trying to retrieve user type data: " + e.getMessage());
			if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpSqlServerDBUserType", 2279, 0,e);
		}
    }


    /* Writes the database configuration parameters, with descriptive names where known, to the given stream. */
    public static void dumpDBConfiguration ( PrintStream fileOut) {

		  try {
          if (TransactionManager.isDB2()) {
              String DB2Results = "";
              // The map must be filled before the loop reads it, or every lookup below would fail
              // on the map.
              defineConfigMapDB2();
              StringBuilder sb = new StringBuilder();
              String sql = "SELECT NAME,VALUE FROM SYSIBMADM.DBCFG";
              SelectSqlRunner ss = new SelectSqlRunner("SELECT NAME,VALUE FROM SYSIBMADM.DBCFG");
              TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
              DB2Results = ss.getResultsToDisplay();
              BufferedReader buffR = new BufferedReader(new StringReader(DB2Results));
              // skip the header line
              buffR.readLine();
              String processing;
              while ((processing = buffR.readLine()) != null) {
              	String fragments[] = processing.split("\\|");
              	// Keys are trimmed before lookup because the display text pads columns. A known
              	// name prints as "Description (NAME) = value"; an unknown one prints as "NAME =
              	// value".
              	if (db2Map.get(fragments[0].trim()) != null) {
              		// Rows end in "\r\n" whatever the platform, while the closing println uses the
              		// platform separator.
              		sb.append(db2Map.get(fragments[0].trim())+" ("+fragments[0].trim()+") = "+fragments[1].trim()+"\r\n");
              	} else {
              		sb.append(fragments[0].trim()+" = "+fragments[1].trim()+"\r\n");
              	}
              }
              fileOut.append(sb.toString());
              fileOut.println();
          }
          else if (TransactionManager.isSqlServer()) {
              String SQLServerResults = "";
              defineConfigMapSQLServer();
              StringBuilder sb = new StringBuilder();
              String sql = "SELECT CONVERT(varchar(100),name),CONVERT(varchar(100),value) FROM sys.configurations";
              // Both columns are converted to varchar(100), so the variant-typed value column
              // comes back as plain text and longer text is cut to 100 characters.
              SelectSqlRunner ss = new SelectSqlRunner("SELECT CONVERT(varchar(100),name),CONVERT(varchar(100),value) FROM sys.configurations");
              TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
              SQLServerResults = ss.getResultsToDisplay();
              BufferedReader buffR = new BufferedReader(new StringReader(SQLServerResults));
              // skip the header line
              buffR.readLine();
              String processing;
              while ((processing = buffR.readLine()) != null) {
              	String fragments[] = processing.split("\\|");
              	if (SQLServerMap.get(fragments[0].trim()) != null) {
              		sb.append(SQLServerMap.get(fragments[0].trim())+" ("+fragments[0].trim()+") = "+fragments[1].trim()+"\r\n");
              	} else {
              		sb.append(fragments[0].trim()+" = "+fragments[1].trim()+"\r\n");
              	}
              }
              fileOut.append(sb.toString());
              fileOut.println();
          }
          else if (TransactionManager.isMySQL()) {
         		  String MySQLResults = "";
         		  defineConfigMapMySQL();
         		  StringBuilder sb = new StringBuilder();
          	   String sql = "SHOW VARIABLES";
          	   SelectSqlRunner ss = new SelectSqlRunner("SHOW VARIABLES");
          	   TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
          	   MySQLResults = ss.getResultsToDisplay();
          	   BufferedReader buffR = new BufferedReader(new StringReader(MySQLResults));
          	   // skip the header line
          	   buffR.readLine();
          	   String processing;
          	   while ((processing = buffR.readLine()) != null) {
          	    	 String fragments[] = processing.split("\\|");
          	    	 if (mySQLMap.get(fragments[0].trim()) != null) {
               		   sb.append(mySQLMap.get(fragments[0].trim())+" ("+fragments[0].trim()+") = "+fragments[1].trim()+"\r\n");
               	   } else {
               		   sb.append(fragments[0].trim()+" = "+fragments[1].trim()+"\r\n");
               	   }
          	   }
          	   fileOut.append(sb.toString());
          	   fileOut.println();
          }
       } catch ( Exception e ) {
              fileOut.println("Exception caught trying to retrieve DB2 configuration data: " + e.getMessage());
              if (XLog.isLoggable(XLog.FINE))
                  XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpDBConfiguration", 2397, 0,e);
       	}
   }

}
