package com.pelrara.sync.db.cloudscape;

import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.db.CountSqlRunner;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SelectSqlRunner;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.db.UpdateSqlRunner;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Database maintenance and diagnostics helpers for a Cloudscape (Derby)
 * database, such as reading the disk utilization of a table.
 */
public final class CloudscapeTools implements IESMComponentTypes {

    /** Cloudscape property for setting the cache size */
    public static final String DERBY_STORAGE_PAGE_CACHE_SIZE =
            "derby.storage.pageCacheSize";

    // Cloudscape properties
    private static final String DERBY_INFOLOG_APPEND =
            "derby.infolog.append";
    private static final String DERBY_DRDA_TRACE_ALL =
        "derby.drda.traceAll";
    private static final String DERBY_LANGUAGE_LOG_STATEMENT_TEXT =
        "derby.language.logStatementText";
    private static final String DERBY_LANGUAGE_LOG_QUERY_PLAN =
        "derby.language.logQueryPlan";
    private static final String DERBY_LOCKS_DEADLOCK_TRACE =
            "derby.locks.deadlockTrace";
    private static final String DERBY_LOCKS_MONITOR =
        "derby.locks.monitor";
    private static final String DERBY_LOCKS_WAIT_TIMEOUT =
            "derby.locks.waitTimeout";
    private static final String DERBY_LOCKS_DEADLOCK_TIMEOUT =
            "derby.locks.deadlockTimeout";


    /* This class should not be instantiated */
    private CloudscapeTools() {}

    /**
     * Returns the estimated space saving (ESTIMSPACESAVING) reported
     * by SYSCS_DIAG.SPACE_TABLE for the given table.
     *
     * @param tableName the table to inspect
     * @return long
     */
    public static long freeableSpaceInTable(String tableName) {
      // Entry and exit tracing only happen at FINEST, so the argument list is built only when that
      // level is enabled.
      if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLentering(
              "com.pelrara.sync.db.cloudscape", "CloudscapeTools",
              "freeableSpaceInTable", 53, 0, tableName);
      }

      // The statement runs on whatever executer is the thread default, so a caller that swapped it
      // in for this thread gets this query on that connection.
      StatementExecuter se =
          StatementExecuter.getThreadDefaultStatementExecuter();
      // quotes are doubled so the name stays inside the SQL string literal
      String sql =
          "SELECT ESTIMSPACESAVING FROM "
              + "TABLE (SYSCS_DIAG.SPACE_TABLE('"
              + (tableName == null ? null : tableName.replace("'", "''"))
              + "')) AS T2";
      // The count runner is meant to read the single ESTIMSPACESAVING value from the one-row
      // result.
      CountSqlRunner ss =
          new CountSqlRunner(
              sql);

      try {
          // A failed query is logged at INFO and swallowed, so the caller gets whatever count the
          // runner holds rather than an exception.
          se.executeStatement(ss,false,true);
      } catch (PersistenceException pe) {
        if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo(
                "com.pelrara.sync.db.cloudscape", "CloudscapeTools",
                "freeableSpaceInTable", 63, 0, pe);
        }
      }
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting(
            "com.pelrara.sync.db.cloudscape", "CloudscapeTools",
            "freeableSpaceInTable", 65, 0, tableName, ss.getCount());
      }

      // The same count is returned whether or not the statement succeeded, so a failure cannot be
      // told apart from a real value by this return alone.
      return ss.getCount();
    }

    /**
     * Reads SYSCS_DIAG.SPACE_TABLE for the given table and returns the
     * product of its third and sixth columns.
     *
     * @param tableName the table to inspect
     * @return long
     */
    public static long logSpaceInTable(String tableName) {
      // This uses the same thread-default executer as freeableSpaceInTable and the same
      // doubled-quote escaping of the table name.
      StatementExecuter se =
          StatementExecuter.getThreadDefaultStatementExecuter();
      // quotes are doubled so the name stays inside the SQL string literal
      String sql = "SELECT * FROM TABLE (SYSCS_DIAG.SPACE_TABLE('"
              + (tableName == null ? null : tableName.replace("'", "''"))
              + "')) AS T2";
      SelectSqlRunner ss =
          new SelectSqlRunner(
              sql);

      try {
          // Failures are logged and swallowed here too, so the product below is computed even when
          // no rows were read.
          se.executeStatement(ss, false, true);
      } catch (PersistenceException pe) {
        if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo(
                "com.pelrara.sync.db.cloudscape", "CloudscapeTools",
                "logSpaceInTable", 87, 0, pe);
        }
      }

      if (XLog.isLoggable(XLog.FINEST)) {
          // The literal text "tableName" is logged, not the argument's value, followed by the
          // displayable result rows.
          XLog.zIMPLexiting(
              "com.pelrara.sync.db.cloudscape", "CloudscapeTools",
              "logSpaceInTable", 89, 0,
              "tableName" + '\n' + ss.getResultsToDisplay());
      }

      // The result is the product of the third and sixth columns of the SPACE_TABLE row, for
      // example 10 * 4096 = 40960.
      return(ss.getColumnCount(3) * ss.getColumnCount(6));
    }

    /**
     * Collapses all whitespace in the query to single spaces.
     *
     * @param query the statement to normalize
     * @return the normalized statement, or "" for a null or empty query
     */
    public static String normalizeStmt(String query)
    {
        String newquery = "";
        // A null or empty query gives "" rather than null, so callers can always call string
        // methods on the result.
        if ((query == null) || (query.length() <= 0)) {
            return newquery;
        }

        // convert newlines, tabs, and multi-spaces to single spaces
        // in the query so we can parse better.
        StringBuilder sbQuery = new StringBuilder(100);
        // StringTokenizer with default delimiters splits on space, tab, newline, carriage return
        // and form feed. For example "select\n\t a  from t" becomes "select a from t".
        StringTokenizer tok = new StringTokenizer(query);
        while(tok.hasMoreTokens()) {
            sbQuery.append(tok.nextToken());
            sbQuery.append(' ');
        }
        // Trimming drops the space left after the last token.
        newquery = sbQuery.toString().trim();
        return newquery;
    }

    /**
     * Runs a select, insert, update, delete or alter statement as given.
     *
     * @param query the statement to run
     * @return a displayable result, or null if nothing was run
     * @throws PersistenceException
     */

    public static String sqlPassthru(String query) throws PersistenceException
    {
        String result = null;
        int countResult = -1;
        StatementExecuter se =
            StatementExecuter.getThreadDefaultStatementExecuter();
        SelectSqlRunner ssr;
        // The normalized text is used only to classify the statement. The original query, with its
        // whitespace intact, is what gets executed.
        String newquery = normalizeStmt(query);
        // Locale.ENGLISH keeps lower-casing independent of the default locale, so the keyword
        // prefixes match everywhere.
        if (newquery
                          .toLowerCase(Locale.ENGLISH).startsWith("select")) {
            ssr=
                new SelectSqlRunner(
                    query);
            // A select honours the configured auto-commit setting. A result is shown only when the
            // executer reports a count of zero or more.
            countResult =
                se.executeStatement(ssr, Configuration.NTS_DB_AUTO_COMMIT
                                    .getBoolean(), true);
            if (countResult >-1) {
                result = ssr.getResultsToDisplay();
            }
        } else if (newquery
                          .toLowerCase(Locale.ENGLISH).startsWith("insert")
                          || newquery
                                    .toLowerCase(Locale.ENGLISH).startsWith(
                                            "update")
                          || newquery
                                    .toLowerCase(Locale.ENGLISH).startsWith(
                                            "delete")
                          || newquery
                                    .toLowerCase(Locale.ENGLISH).startsWith(
                                            "alter")) {
            // Insert, update, delete and alter all go through the update runner and share one
            // "Inserted/Updated/Deleted" message.
            countResult =
               UpdateSqlRunner.execute(query);
            if (countResult >-1) {
                result =
                    "Inserted/" + "Updated/" + "Deleted "
                            + countResult + " Record(s).";
            }
        }

        // Any statement type not listed above runs nothing and returns null.
        return result;

    }

    /**
     * Page size in KB: 8, 16 and 32 select those sizes, any other
     * value selects a 4k page size.
     *
     * @param pageSize the page size to configure
     */
    public static void configPageSize(int pageSize) {
      StatementExecuter se =
          StatementExecuter.getThreadDefaultStatementExecuter();

      // Any pageSize other than 8, 16 or 32 falls back to 4096 bytes, including 0, negative values
      // and sizes given in bytes such as 8192.
      String strPageSize = "4096"; // default

      switch(pageSize) {
          case 8:
            strPageSize = "8192";
            break;
          case 16:
            strPageSize = "16384";
            break;
          case 32:
            strPageSize = "32768";
            break;
        default:
            // no-operation.
            break;
      }

      // The property is set only on a Cloudscape database. On any other database this method does
      // nothing.
      if (se.isCloudscape()) {

          try {
              // A failure to set the page size is logged at INFO and not rethrown.
              SetDatabasePropertyStoredProc.runStoredProc(
                  "derby.storage.pageSize", strPageSize);
              if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLexiting(
                      "com.pelrara.sync.db.cloudscape", "CloudscapeTools",
                      "configPageSize", 193, 0,
                      "Finished setting up properties for Cloudscape: Page Size", strPageSize);
              }
          } catch(PersistenceException e) {
              if (XLog.isLoggable(XLog.INFO)) {
                  XLog.zIMPLinfo(
                      "com.pelrara.sync.db.cloudscape", "CloudscapeTools",
                      "configPageSize", 197, 0, "Unable to change Page Size." + e);
              }
          }
      }
    }

    /**
     * Run stored procedures to modify various database parameters.
     */
    public static void configCloudscapeProps() {
        // All properties are set in one try block, so the first failure skips every later
        // property. Reordering these calls changes which ones still get applied.
        try {

            // lock properties
            SetDatabasePropertyStoredProc.runStoredProc(DERBY_LOCKS_WAIT_TIMEOUT,
                    Configuration.NTS_DERBY_LOCKS_WAIT_TIMEOUT.getString());

            SetDatabasePropertyStoredProc.runStoredProc(DERBY_LOCKS_MONITOR,
                    Configuration.NTS_DERBY_LOCKS_MONITOR.getString());

            SetDatabasePropertyStoredProc.runStoredProc(DERBY_LOCKS_DEADLOCK_TIMEOUT,
                    Configuration.NTS_DERBY_LOCKS_DEADLOCK_TIMEOUT.getString());

            SetDatabasePropertyStoredProc.runStoredProc(DERBY_LOCKS_DEADLOCK_TRACE,
                    Configuration.NTS_DERBY_LOCKS_DEADLOCK_TRACE.getString());

            // statement logging properties
            SetDatabasePropertyStoredProc.runStoredProc(DERBY_LANGUAGE_LOG_QUERY_PLAN,
                    Configuration.NTS_DERBY_LANGUAGE_LOG_QUERY_PLAN.getString());

            SetDatabasePropertyStoredProc.runStoredProc(DERBY_LANGUAGE_LOG_STATEMENT_TEXT,
                    Configuration.NTS_DERBY_LANGUAGE_LOG_STATEMENT_TEXT.getString());

            SetDatabasePropertyStoredProc.runStoredProc(DERBY_DRDA_TRACE_ALL,
                    Configuration.NTS_DERBY_DRDA_TRACE_ALL.getString());

            SetDatabasePropertyStoredProc.runStoredProc(DERBY_INFOLOG_APPEND,
                    Configuration.NTS_DERBY_INFOLOG_APPEND.getString());

            // The page cache size is read as an int and passed on as its decimal string.
            SetDatabasePropertyStoredProc.runStoredProc(DERBY_STORAGE_PAGE_CACHE_SIZE,
                    Integer.toString(Configuration.NTS_DBPAGECACHESIZE.getInt()));


        } catch (PersistenceException pe) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo(
                    "com.pelrara.sync.db.cloudscape", "CloudscapeTools",
                    "configCloudscapeProps", 230, 0,
                    "Unable to run Cloudscape stored Procedures." + pe);
            }
        }

    }

}
