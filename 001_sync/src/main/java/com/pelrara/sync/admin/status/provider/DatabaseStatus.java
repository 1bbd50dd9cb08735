package com.pelrara.sync.admin.status.provider;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.status.StatusID;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusManager;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.DerbyTableSpaceInfo2;
import com.pelrara.sync.db.queries.DerbyTableSpaceInfo2.ResultRow;
import com.pelrara.sync.db.queries.GudSelectOODEmailsInFolderFetchFirst;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.StatValue;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.Version;

import java.io.File;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to monitor database related events and report status if applicable.
 */
public final class DatabaseStatus extends AbstractStatusProvider {

   private static final String classname = DatabaseStatus.class.getName();
   /**
    * Built during class initialization, so the constructor runs before any caller can reach
    * getInstance and this provider takes its ordinal then.
    */
   private static final DatabaseStatus instance = new DatabaseStatus();  
   final NumberFormat numberFormat = NumberFormat.getInstance();
   
   private static final String SQL_JDBC_FOR_16 = "sqljdbc4.";
   private static final String SQL_JDBC_FOR_18 = "sqljdbc42.";
   private static String javaVersion = "";
   
   private DatabaseStatus() {
      numberFormat.setMaximumFractionDigits(0);
      // Unfilled-page counts and byte totals are logged and reported as whole numbers of at most
      // eight integer digits.
      numberFormat.setMaximumIntegerDigits(8);
   }
   
   /**
    * @return the single instance of this class.
    */
   public static DatabaseStatus getInstance() {
      return instance;
   }

   @Override
   public List<StatusObject> getStatus(boolean ignoreFilters) {

      List<StatusObject> statusList = new ArrayList<StatusObject>();
      boolean filtered = false;

      // A pending connection failure always produces a RED status, whichever filters are set; a
      // bad user name or password gets its own status ID and filter key so it can be told apart
      // from other connection errors.
      if( sqlException != null ) {
         StatusID statusID =
            (sqlException instanceof SQLInvalidAuthorizationSpecException) ? StatusID.NTS_STATUS_SERVER_DB_CONN_BAD_USER_OR_PASSWORD : StatusID.NTS_STATUS_SERVER_DB_CONN_FAILURE;
         String filterThis =
            StatusID.NTS_STATUS_SERVER_DB_CONN_BAD_USER_OR_PASSWORD.equals(statusID) ? "dbUserPassword"
               : "dbConnection";
               
         // We ALWAYS add the status if we get an SQLException, regardless of whether the filters would filter the messages.
         String url = TransactionManager.getDBUrl();
         
         // When the transaction manager has no URL yet, the configured external connection URL is
         // shown instead, so the message still names a target.
         if (url == null || url.isEmpty()){
        	 url = Configuration.NTS_DBCONNECTIONURL_EXT.getString();   
         }
	 
	 String[] msgArgs = { url };
         StatusObject status = new StatusObject(statusID, StatusLevel.RED, false, classname, filterThis, msgArgs );
         statusList.add( status );
      }


      // Generate status for key exhaustion and depletion.
      if ( ServerUIDManager.getPercentUniqueKeysAvailable() <= Configuration.NTS_STATUS_SERVER_LOW_ON_KEYS_YELLOW
            .getInt() )
      {
         StatusID statusID = StatusID.NTS_STATUS_SERVER_LOW_ON_UNIQUE_IDS;
         // The percentage is fetched again for the message and again for the level, so all three
         // reads can differ if keys are handed out between them.
         String[] msgArgs = { String.valueOf( ServerUIDManager.getPercentUniqueKeysAvailable() ) };
         StatusObject status = new StatusObject( statusID,
                                                 ( ServerUIDManager.getPercentUniqueKeysAvailable() <= Configuration.NTS_STATUS_SERVER_LOW_ON_KEYS_RED
                                                       .getInt() ) ? StatusLevel.RED : StatusLevel.YELLOW,
                                                 false,
                                                 classname,
                                                 "uniqueKeys",
                                                 msgArgs );
         statusList.add( status );
      }
      // Same two-level check as for unique keys: at or below the yellow limit reports, and at or
      // below the red limit the report is RED.
      if ( ServerUIDManager.getPercentServerIDKeysAvailable() <= Configuration.NTS_STATUS_SERVER_LOW_ON_SERVER_IDS_YELLOW
            .getInt() )
      {
         StatusID statusID = StatusID.NTS_STATUS_SERVER_LOW_ON_SERVER_IDS;
         String[] msgArgs = { String.valueOf( ServerUIDManager.getPercentServerIDKeysAvailable() ) };
         StatusObject status = new StatusObject( statusID,
                                                 ( ServerUIDManager.getPercentServerIDKeysAvailable() <= Configuration.NTS_STATUS_SERVER_LOW_ON_SERVER_IDS_RED
                                                       .getInt() ) ? StatusLevel.RED : StatusLevel.YELLOW,
                                                 false,
                                                 classname,
                                                 "serverKeys",
                                                 msgArgs );
         statusList.add( status );
      }
      
      // Generate database performance information - HISTOGRAM - if we are using Derby only
      if (TransactionManager.isCloudscape()) {
         Map<String, List<Long>> queryMap = new HashMap<String, List<Long>>();
         Map<String, Boolean> yellowThresholdMap = new HashMap<String, Boolean>();
         Map<String, Boolean> redThresholdMap = new HashMap<String, Boolean>();
   
         // add more select queries below
         queryMap.put(GudSelect.class.getSimpleName(), getDbQueryStatsValues("Database.Query.Histogram."+GudSelect.class.getSimpleName()+"."));
         // This stat prefix has no trailing dot, unlike the GudSelect one above it, so it matches
         // any stat name that starts with this text.
         queryMap.put(GudSelectOODEmailsInFolderFetchFirst.class.getSimpleName(), getDbQueryStatsValues("Database.Query.Histogram."+GudSelectOODEmailsInFolderFetchFirst.class.getSimpleName()));
         
         Set<String> keys = queryMap.keySet();
         Iterator<String> keyIter = keys.iterator();
         while (keyIter.hasNext()){
             long totalCount = 0;
             long aboveThreshold = 0;
             String key = keyIter.next();
             for (int i=0; i < Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES.length; i++){
                 long currentCount = queryMap.get(key).get(i);
                 totalCount += currentCount;
                 // Histogram buckets at or above the configured index are counted as slow; with a
                 // threshold of 3, buckets 3 and above add to aboveThreshold.
                 if (Configuration.NTS_STATUS_DERBY_QUERY_INTERVAL_THRESHOLD.getInt() <= i) {
                	 aboveThreshold += currentCount;
                 }
             }
            
             // Integer percentage that is truncated and guarded against zero; for example 7 slow
             // out of 20 queries gives 35, and no queries at all gives 0.
             long abovePct = (totalCount>0)?(aboveThreshold*100L/totalCount):0;
             if (Configuration.NTS_STATUS_DERBY_QUERY_PCT_OVER_RED.getInt() <= abovePct ){
            	 redThresholdMap.put(key, true);  
            	 // A query over the red limit is recorded only as red, never also as yellow.
            	 continue;
             }
             
             if (Configuration.NTS_STATUS_DERBY_QUERY_PCT_OVER_YELLOW.getInt() <= abovePct ){
            	 yellowThresholdMap.put(key, true);  
             }
         }
       
      try {
         List<DerbyTableSpaceInfo2.ResultRow> results = DerbyTableSpaceInfo2.getArrayList();
         // When running under JUnit, rows set through setJunitResults replace or add to the live
         // rows by conglomerate name before the checks below.
         if ( MainTaskUtil.runningJunit )
         {
            /* The purpose of this is to allow one to run Junit while getting test
             * test data from you own system.  Assuming one understands what they're doing,
             * this data will be overwritten in the results returned by Derby with the Junit
             * test data.  Thereby the data used to produce test data can be re-used in Junit test
             * results.  This assumes that you built test results as in DatabaseStatusTest junit
             * test class and set it as in the testDerbyStatus test method.
             *  
             */
            updateResultsForJunit( results );
         }
         StringBuilder sb = new StringBuilder();
         final String formatStr = "%-30s %10s %10s %10s %10s %10s %11s";
         if ( XLog.isLoggable( XLog.FINER ) )
         {
            XLog.zIMPLfiner( "com.pelrara.sync.admin.status.provider", "DatabaseStatus", "getStatus", 182, 0,
                    String.format( formatStr, "Conglomerate Name", "Savings", "All Pages", "Free Pages", "Unfilled", "page Size", "Total Bytes" ) );
         }
         long yellowLimit = Configuration.NTS_STATUS_DERBY_UNFILLED_PAGES_YELLOW.getLong();
         long redLimit = Configuration.NTS_STATUS_DERBY_UNFILLED_PAGES_RED.getLong();

         for ( DerbyTableSpaceInfo2.ResultRow resultRow : results )
         {
            sb.setLength( 0 );
            if ( XLog.isLoggable( XLog.FINER ) )
            {
               XLog.zIMPLfiner( "com.pelrara.sync.admin.status.provider", "DatabaseStatus", "getStatus", 189, 0,
                       String.format( formatStr,
                                      resultRow.conglomerateName,
                                      numberFormat.format( resultRow.estimatedSaving ),
                                      numberFormat.format( resultRow.numAllocatedPages ),
                                      numberFormat.format( resultRow.numFreePages ),
                                      numberFormat.format( resultRow.numUnfilledPages ),
                                      numberFormat.format( resultRow.pageSize ),
                                      numberFormat.format( resultRow.pageSize * resultRow.numAllocatedPages ) ) );
            }
            StatusLevel level = null;
            // Unfilled pages alone do not raise a status: red needs at least one query over the
            // red slow-query share, and yellow needs at least one over the yellow share. A
            // red-level table count with only yellow slow queries falls through to YELLOW.
            if ( ( resultRow.numUnfilledPages> redLimit) && (!redThresholdMap.isEmpty() ))
            {
               level = StatusLevel.RED;
            }
            else if ( (resultRow.numUnfilledPages>yellowLimit) && (!yellowThresholdMap.isEmpty()) )
            {
               level = StatusLevel.YELLOW;
            }
            if ( null != level ) {
               String[] msgArgs = { resultRow.conglomerateName, numberFormat.format( resultRow.numUnfilledPages ) };
               StatusObject status = new StatusObject( StatusID.NTS_STATUS_DB_UNFILLED_PAGES,
                                                       level,
                                                       false,
                                                       classname,
                                                       "DefragLimts",
                                                       msgArgs );

               statusList.add( status );
            }
         }
      }
      catch ( DBConnectionsAllUsedException e )
      {
         // Ignore any error connecting to the DB and just log it.  Get status needs to keep moving.
         if ( XLog.isLoggable( XLog.INFO ) )
         {
            XLog.zIMPLinfo( "com.pelrara.sync.admin.status.provider", "DatabaseStatus", "getStatus", 218, 0, e );
         }
      }
      catch ( PersistenceException e )
      {
         // Ignore any error connecting to the DB and just log it.  Get status needs to keep moving.
         if ( XLog.isLoggable( XLog.SEVERE ) )
         {
            XLog.zIMPLerror( "com.pelrara.sync.admin.status.provider", "DatabaseStatus", "getStatus", 222, 0, e );
         }
      }
      }
      
      // Check that the JDBC SQL driver matches the accepted Java version.
      if (TransactionManager.isSqlServer()) {
    	  try {
    		  // If javaVersion is null or "", then get the Java version being used
    		  if (null == javaVersion || javaVersion.isEmpty()) {
    			  // Java version strings such as 1.6.0_45 are cut at the underscore to 1.6.0 so
    			  // that versionCompare sees only the dotted part. The result is cached in a
    			  // static for later calls.
    			  javaVersion = System.getProperties().getProperty("java.version");
    			  int index = javaVersion.indexOf('_');
    			  if (index > 0) {
    				  javaVersion = javaVersion.substring(0, index);
    			  }
    		  }    		 
    		  
    		  // Check the minimum acceptance versions to ensure we are not using the 4 driver with 1.8
    		  if ( 1 > Version.versionCompare("1.8", javaVersion))  
    		  {
    			  // Confirm that no sqljdbc4 files exist on the system.
    			  if (Configuration.NTS_DBPATH.getString().contains(SQL_JDBC_FOR_16))
    			  {
    				  String[] msgArgs = { javaVersion, Configuration.NTS_DBPATH.getString()};
    	              StatusObject status = new StatusObject( StatusID.NTS_STATUS_SERVER_DB_MSSQL_JDBC_DRIVER_MISMATCH,
                                                              StatusLevel.RED,
                                                              false,
                                                              classname, "JDBCVersion", msgArgs);
    	              statusList.add(status);
    			  }  
    			  else
    			  {
    				  // Examine directory to see if the 4 version is located in lib directory
    				  File tavDir = new File(Configuration.NTS_DIR_TRAVELER_BINARY_LIB.getString()); 
    				  // listFiles returns null when the directory is missing or unreadable; the
    				  // loop then throws, and the catch below logs a warning instead of adding a
    				  // status.
    				  File[] files = tavDir.listFiles();
    				  String path = null;
    				  for (File f: files)
    				  { 
    					  path = f.getPath();
    					  
    					  if (path.contains(SQL_JDBC_FOR_16)) {
    						  String[] msgArgs = { javaVersion, f.getAbsolutePath()};
        	                  StatusObject status = new StatusObject( StatusID.NTS_STATUS_SERVER_DB_MSSQL_JDBC_DRIVER_MISMATCH,
                                                                      StatusLevel.RED,
                                                                      false,
                                                                      classname, "JDBCVersion", msgArgs);
        	                  statusList.add(status);
    					  }	
    				  }
    				  
    			  }  
    		  }
    		  // Check the minimum acceptance versions to ensure we are not using the 42 driver before 1.8
    		  else if ( 1 > Version.versionCompare("1.6", javaVersion)) 
    		  {
    			  // Confirm that no sqljdbc42 files exist on the system. 
    			  if (Configuration.NTS_DBPATH.getString().contains(SQL_JDBC_FOR_18)) 
    			  {
    				  String[] msgArgs = { javaVersion, Configuration.NTS_DBPATH.getString()};
    	              StatusObject status = new StatusObject( StatusID.NTS_STATUS_SERVER_DB_MSSQL_JDBC_DRIVER_MISMATCH,
                                                              StatusLevel.RED,
                                                              false,
                                                              classname, "JDBCVersion", msgArgs);
    	              statusList.add(status);
    			  }  
    			  else
    			  {
    				  // Examine directory to see if the 42 version is located in lib directory
    				  File tavDir = new File(Configuration.NTS_DIR_TRAVELER_BINARY_LIB.getString()); 
    				  File[] files = tavDir.listFiles();
    				  String path = null;
    				  for (File f: files)
    				  { 
    					  path = f.getPath();
    					  
    					  if (path.contains(SQL_JDBC_FOR_18)) {
    						  String[] msgArgs = { javaVersion, f.getAbsolutePath()};
        	                  StatusObject status = new StatusObject( StatusID.NTS_STATUS_SERVER_DB_MSSQL_JDBC_DRIVER_MISMATCH,
                                                                      StatusLevel.RED,
                                                                      false,
                                                                      classname, "JDBCVersion", msgArgs);
        	                  statusList.add(status);
    					  }	
    				  }  
    			  }		
    		  }
    		  else
    		  {
    			  if (XLog.isLoggable(XLog.WARNING) )
    			  {
    		         XLog.zIMPLwarning( "com.pelrara.sync.admin.status.provider", "DatabaseStatus", "getStatus", 293, 0, "Unexpected Java Version detected: " + javaVersion);
    			  }  
    		  }
    	  } catch (Exception ex) 
    	  {
    		  if (XLog.isLoggable(XLog.WARNING) )
    		  {
		         XLog.zIMPLwarning( "com.pelrara.sync.admin.status.provider", "DatabaseStatus", "getStatus", 298, 0, 
		        		 			"Unable to verify if current JDBC driver version matches current Java version: " + javaVersion, ex);
    		  }  
    	  }
      }
      
      // Add any status reported by the transaction manager.
      TransactionManager.getStatus( statusList, ignoreFilters );

      return statusList;
   }
   
   private static SQLException sqlException;
   
   /**
    * Record an SQL exception.  Report a status update if it is of a different kind than the pending one.
    * @param sqle the exception that occurred
    */
   public static void reportException( final SQLException sqle ) {
      
      // A status push happens only on the first exception or when the exception class changes, so
      // repeated failures of the same kind do not flood the status manager. The stored exception
      // is replaced either way.
      boolean newException = sqlException == null || !sqlException.getClass().equals( sqle.getClass() );
      
      sqlException = sqle;
      // The instance check covers a call made while the class is still initializing and the static
      // instance is not yet set.
      if( newException && instance != null ) {
         StatusManager.getInstance().reportStatus( instance, instance.getStatus( false ) );
      }
   }
   
   /**
    * Clear a pending exception.
    */
   public static void clearException() {
      // Later getStatus calls stop reporting the connection failure; nothing is pushed to the
      // status manager here.
      sqlException = null;
   }

   Map<String, ResultRow>junitResults = null;

   @SuppressWarnings( "boxing" )
   private void updateResultsForJunit( List<DerbyTableSpaceInfo2.ResultRow> results ) {
      // A null list is replaced only locally, so the caller never sees the merged rows in that
      // case.
      if ( null == results )
      {
         results = new ArrayList<ResultRow>();
      }
      if ( ( null != junitResults ) && ( !junitResults.isEmpty() ) )
      {
         /* The purpose of this is to allow one to run Junit while getting test
          * test data from you own system.  Assuming one understands what they're doing,
          * this data will be overwritten in the results returned by Derby with the Junit
          * test data.  Thereby the data used to produce test data can be re-used in Junit test
          * results.  This assumes that you built test results as in DatabaseStatusTest junit
          * test class and set it as in the testDerbyStatus test method.
          *  
          */
         Map<String, ResultRow> workingResultsSet = new HashMap<String, ResultRow>();
         for ( ResultRow result : results )
         {
            workingResultsSet.put( result.conglomerateName, result );
         }
         Set<String> keys = junitResults.keySet();
         Iterator<String> keysIter = keys.iterator();
         while ( keysIter.hasNext() )
         {
            String key = keysIter.next();
            // A JUnit row overrides a live row with the same conglomerate name, and the row it
            // replaces is logged at FINEST.
            ResultRow dupResults = workingResultsSet.put( key, junitResults.get( key ) );
            if ( XLog.isLoggable( XLog.FINEST ) )
            {
               XLog.zIMPLfinest( "com.pelrara.sync.admin.status.provider", "DatabaseStatus", "updateResultsForJunit", 347, 0,
                              "OldResults=" + dupResults + "\nNewResults=" + junitResults.get( key ) );
            }
         }
         // The caller's list is rewritten in place, since that list is what getStatus goes on to
         // check. Row order then follows HashMap iteration, not Derby's order.
         results.clear();
         results.addAll( workingResultsSet.values() );
      }
   }

   public void setJunitResults( List<ResultRow> testResults ) {
      if ( null != testResults )
      {
         if ( null == junitResults )
         {
            /*
             * Create new buffer for junit results.  That way we can set items from our
             * production system if so desired.
             */
            junitResults = new HashMap<String, ResultRow>();
         }
         // Each call replaces the previous test rows entirely; a later duplicate name in
         // testResults wins.
         junitResults.clear();
         for ( ResultRow result : testResults )
         {
            junitResults.put( result.conglomerateName, result );
         }
      }
      else
      {
         if ( null != junitResults )
         {
            junitResults.clear();
         }
         // Passing null turns off the JUnit override, because updateResultsForJunit does nothing
         // when this map is null.
         junitResults = null;       // remove this allocation completely.
      }
   }

   /**
    * This method reads Database query histogram statistics from Stats and returns the
    * values in a List.  Only the count of requests are interesting how fast they were
    * is part of the name.
    * @return An ArrayList&lt;Long&gt; for the database query histogram values.
    */
   private List<Long> getDbQueryStatsValues(String statName) {
	   // Get a list of Long values per select that correlates with the
	   // Stats database histogram query values.
	   List<Long> dbQueryValues = new ArrayList<Long> (Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES.length);
	   for (int i=0; i<Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES.length; i++) {
		   // Starts every bucket at zero so the caller can read every index even when no stats
		   // exist for the query.
		   dbQueryValues.add(i, (long)0);
       }
          
       // Get actual performance data for current select
       Map<String, StatValue> dbQueryStats = Stats.getStats(statName);
          
       // Iterate over StatValue keys and lookup each interval value by name in Stats
       Iterator<String> iterKeys = dbQueryStats.keySet().iterator();
       while (iterKeys.hasNext()) {
	       String key = iterKeys.next(); 
	       if (null == key) {
	    	   continue;
	       }
	       int i = 0;
	       for (i=0; i<Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES.length; i++) {
	          // A stat is placed in the first bucket whose name occurs anywhere in its key. If one
	          // bucket name is contained in another, the earlier one in the array takes the value.
	          if (key.indexOf(Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES[i]) > -1) {
	    	     try {
	    	        // A value that cannot be parsed leaves the bucket at zero and is logged at
	    	        // FINER; matching then goes on with the later bucket names.
	    	        dbQueryValues.set(i, dbQueryStats.get(key).getLongValue());
	    	        break;
	    	     } catch (NumberFormatException numberFormatEx) {
	    	        if ( XLog.isLoggable( XLog.FINER ) ) {
	    	    	   XLog.zIMPLfiner("com.pelrara.sync.admin.status.provider", "DatabaseStatus", "getDbQueryStatsValues", 404, 0, numberFormatEx.toString());
		             }
		          }
	           }
	       }
       }
       return dbQueryValues;
   }
   
   @Override
   public long getDelay()
   {
      // Thirty minutes in milliseconds (30 * 60 * 1000 = 1,800,000), the delay this provider
      // returns in place of the inherited 0.
      return 30 * 60 * 1000l;
   }
}
