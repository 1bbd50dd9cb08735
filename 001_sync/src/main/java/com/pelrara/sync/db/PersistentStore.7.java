package com.pelrara.sync.db;

import com.pelrara.sync.db.queries.SelectDBCFGValueAllPartitions;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Version;
import java.io.PrintStream;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public final class PersistentStore implements IDominoConstants {

	  // The list of JDBC IConnectionFactory objects. It is shared between threads, so access
	  // to it is guarded by synchronizing on the list.
	private static List<IConnectionFactory> factoryList = new ArrayList<IConnectionFactory>();

	// Print the HADR remote host and service configured for each database partition
	private static void printStatusHADR(PrintStream out) {
		// A TreeSet prints the partitions in ascending order. A partition can appear from either
		// the host or the service query, so its other column may be empty.
		Set<Integer> partitions = new TreeSet<Integer>();
		Map<Integer, String> hosts = new HashMap<Integer, String>();
		Map<Integer, String> svcs = new HashMap<Integer, String>();
		String partitionLabel = "Partition";
		int partitionColLength = partitionLabel.length();
		String hostLabel = "Host";
		int hostColLength = hostLabel.length();
		String serviceLabel = "Service";
		int serviceColLength = serviceLabel.length();
		
		try {
			List<SelectDBCFGValueAllPartitions.ResultRow> hostRRS = SelectDBCFGValueAllPartitions
					.getArrayList("hadr_remote_host");

			if (!hostRRS.isEmpty()) {
				for (SelectDBCFGValueAllPartitions.ResultRow rr : hostRRS) {
					// Rows that are null or have an empty value are skipped, so a partition whose
					// value is blank neither widens the column nor gets a row.
					if (null != rr && null != rr.value && !rr.value.isEmpty()) {
						partitions.add(Integer.valueOf(rr.dbpartitionnum));
						partitionColLength = Math.max(partitionColLength, Integer.toString(rr.dbpartitionnum).length());
						hosts.put(rr.dbpartitionnum, rr.value);
						hostColLength = Math.max(hostColLength, rr.value.length());
					}
				}
			}

			List<SelectDBCFGValueAllPartitions.ResultRow> svcRRS = SelectDBCFGValueAllPartitions
					.getArrayList("hadr_remote_svc");

			if (!svcRRS.isEmpty()) {
				for (SelectDBCFGValueAllPartitions.ResultRow rr : svcRRS) {
					if (null != rr && null != rr.value && !rr.value.isEmpty()) {
						partitions.add(Integer.valueOf(rr.dbpartitionnum));
						partitionColLength = Math.max(partitionColLength, Integer.toString(rr.dbpartitionnum).length());
						svcs.put(rr.dbpartitionnum, rr.value);
						serviceColLength = Math.max(serviceColLength, rr.value.length());
					}

				}
			}

			if (hosts.isEmpty() && svcs.isEmpty()) {
				out.println("Database HADR configuration: None");
			} else {
				StringBuilder sb = new StringBuilder();
								
				// Each column is left-justified and padded to its widest entry, with the label
				// length as the minimum. For example, widths 9, 4 and 7 give "   %-9s  %-4s  %-7s
				// ".
				sb.append("   %-").append(partitionColLength).append("s  ");
				sb.append("%-").append(hostColLength).append("s  ");
				sb.append("%-").append(serviceColLength).append("s  ");

				String format = sb.toString();
				// Clears the built format so the Formatter, which appends into this same builder,
				// starts each line on an empty buffer; without it the first row would carry the
				// format text in front.
				sb.setLength(0);
				
				out.println("Database HADR configuration:");
				Formatter formatter = new Formatter(sb, Locale.ENGLISH); 
				formatter.format(format, partitionLabel, hostLabel, serviceLabel);
				out.println(sb.toString());
				sb.setLength(0);
				for (Integer partition : partitions) {
					String host = hosts.get(partition);
					String svc = svcs.get(partition);

					// A partition with only a host or only a service passes null for the missing
					// value, which Formatter prints as "null".
					formatter.format(format, partition.toString(), host, svc);
					out.println(sb.toString());
					sb.setLength(0);
				}
				formatter.close();
			}
		} catch (DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "printStatusHADR", 3400, 0, e);
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "printStatusHADR", 3404, 0, e);
		}
	}
	
	/**
	 * Get version of the database we are connected to.
	 * 
	 * @return String representing the database version, or "0.0" if it cannot be determined
	 */
		private static String getDBVersion() {
			// Stays "0.0" when there is no metadata or any lookup fails, so callers comparing
			// versions see the lowest possible value.
			String dbVersion = "0.0";
			DatabaseMetaData DBdata = null;

	    	try {
	    		DBdata = TransactionManager.getDbMetaData();
	    		if (DBdata != null) {
	    			int dbMajorVersion = DBdata.getDatabaseMajorVersion();
	    			int dbMinorVersion = DBdata.getDatabaseMinorVersion();
	    			String dbProductVersion = DBdata.getDatabaseProductVersion();

	    			if (TransactionManager.isDB2()) {
	    				dbVersion = Version.getDB2VersionString(dbProductVersion, dbMajorVersion, dbMinorVersion);
	    			} else if (TransactionManager.isSqlServer()) {
	    				dbVersion = dbMajorVersion+"."+dbMinorVersion;
	    			} else if (TransactionManager.isMySQL()) {
	    				// MySQL reports the full product version string rather than major.minor.
	    				dbVersion = DBdata.getDatabaseProductVersion();
	    			} else {
	    				dbVersion = dbMajorVersion+"."+dbMinorVersion;
	    			}
	    		}

	    		if (XLog.isLoggable(XLog.FINEST))
	    			XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "getDBVersion", 3448, 0, "Database version detected: " + dbVersion);
	    	} catch (Exception e) {
	    		if (XLog.isLoggable(XLog.SEVERE))
	    			XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "getDBVersion", 3453, 0, "Error trying to determine database version", e);
	    	}

	    	return dbVersion;
		}
		
		/**
		 * Compares the version of the database we are connected to with a minimum version.
		 * 
		 * @return negative value if the current database version is lower or could not be compared,
		 * 0 if same and a positive value if the current database version is newer
		 */
		private static int checkDBVersion(String thisDBVersion, String minDBVersion) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "checkDBVersion", 3471, 0, "Comparing DB version detected: " 
		    		+ thisDBVersion + " to minimum required: " + minDBVersion);

		    try {
	    		int dbVersionCompare = Version.versionCompare(thisDBVersion, minDBVersion);
	    		if (dbVersionCompare >= 0) {
	    			if (XLog.isLoggable(XLog.FINEST))
	    				XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "checkDBVersion", 3477, 0, "Database version found (" + thisDBVersion 
    	    				+ ") is equal to or higher than the minimum version required (" + minDBVersion + ")");
	    		} else {
	    			if (XLog.isLoggable(XLog.WARNING))
	    				XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "checkDBVersion", 3482, 0, "Database version found (" + thisDBVersion 
    	    				+ ") is lower than the minimum version required (" + minDBVersion + ")");
	    		}
		    	return dbVersionCompare;
	    	} catch (Exception e) {
	    		if (XLog.isLoggable(XLog.SEVERE))
	    			XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkDBVersion", 3489, 0, "Database version found (" + thisDBVersion 
	    				+ ") could not be compared to the minimum version required (" + minDBVersion + ")", e);
	    	}

	    	// Reached only when the comparison threw. Returning -1 makes a version that cannot be
	    	// compared count as below the minimum.
	    	return -1;
	    }
		
		/**
		 * Generate the connection properties appropriate for the database product.
		 */
		public static Properties generateConnProps(Configuration.JDBCDriverInfo jdbcDriverInfo,
				String userid, String password) {
			
			Properties connProps = new Properties();

			connProps.put("user", userid);
			connProps.put("password", password);

			// Report the client user to DB2
			if (jdbcDriverInfo == Configuration.JDBCDriverInfo.db2 || jdbcDriverInfo == Configuration.JDBCDriverInfo.as400) {
				connProps.put("clientUser", userid);
				
				// Client reroute alternate server
				if (!Configuration.NTS_DB2_ALT_SERVER.isDefaultValue()) {
					connProps.put("clientRerouteAlternateServerName", Configuration.NTS_DB2_ALT_SERVER.getString());
					connProps.put("clientRerouteAlternatePortNumber", Configuration.NTS_DB2_ALT_PORT.getString());
				}
	
				// Explicitly set the current schema for the connection
				String schemaName = getDB2SchemaName();
				// With no schema name the property is left out, so the driver's default schema
				// applies.
				if(schemaName!=null)
					connProps.put("currentSchema", schemaName);

			}
	    	int connectionLockTimeout = Configuration.NTS_DB_CONNECTION_LOCK_TIMEOUT.getInt();
	    	int connectionLoginTimeout = Configuration.NTS_DB_CONNECTION_LOGIN_TIMEOUT.getInt();
	    	int queryExecutionTimeout = Configuration.NTS_DB_QUERY_EXECUTION_TIMEOUT.getInt();
			
	    	if (jdbcDriverInfo == Configuration.JDBCDriverInfo.db2 || jdbcDriverInfo == Configuration.JDBCDriverInfo.as400) {
				connProps.put("currentLockTimeout", connectionLockTimeout);

				// A timeout of zero or less leaves commandTimeout unset rather than passing it
				// through.
				if (queryExecutionTimeout > 0)
					connProps.put("commandTimeout", queryExecutionTimeout);

				connProps.put("loginTimeout", connectionLoginTimeout);
			} else if (jdbcDriverInfo == Configuration.JDBCDriverInfo.sql) {
				// The configured value is multiplied by 1000 and passed as a string, e.g. 30
				// becomes "30000".
				connProps.put("lockTimeout", Integer.toString(connectionLockTimeout*1000));
				connProps.put("loginTimeout", Integer.toString(connectionLoginTimeout));
			} else if (jdbcDriverInfo == Configuration.JDBCDriverInfo.mysql) {
				connProps.put("connectTimeout", connectionLoginTimeout);
			}
			return connProps;
		}

		/**
		 * Get an instance of a connection factory.
		 * @return the first connection factory in the list
		 */
		public static IConnectionFactory getConnectionFactory()
		{
			// Locks the shared list so a concurrent change cannot race this read. If the list is
			// empty, get(0) throws IndexOutOfBoundsException.
			synchronized(PersistentStore.factoryList)
			{
				return PersistentStore.factoryList.get(0);
			}
		}
}
