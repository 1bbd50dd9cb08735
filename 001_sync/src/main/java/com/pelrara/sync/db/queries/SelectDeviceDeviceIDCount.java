/*
 * Counts DEVICE rows for one organisation whose username and device id each match a
 * case-insensitive LIKE pattern and whose deletion state differs from a given value. A static
 * helper or the execute method runs a statement that binds four values in setParameters and goes
 * through executeStatement with the configured auto-commit flag. getSqlString chooses one of four
 * dialect texts, and buildResultRowObject maps the single COUNT(*) row into a ResultRow. Results
 * come back as the first row through nextRow, as a list through getResults, or as an array. The
 * migration variants set the thread's default statement executer before running and reset it in a
 * finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * This class deals with database table DEVICE.
 * It is an implementation of the SELECT statement.
 **/
@SuppressWarnings("unused")
public final class SelectDeviceDeviceIDCount extends AbstractListSelectStatement<SelectDeviceDeviceIDCount.ResultRow> {
    /**
     * SQL Server is tested first, then MySQL, then Cloudscape, and every other database falls
     * through to the DB2 text; the Cloudscape and DB2 texts are the same and both read with WITH
     * UR.
     */
    @Override
    public String getSqlString() {
        if (isSQLServer()) {
            return s_SQLServer;
        } else if (isMySQL()) {
            return s_MySQL;
        }
        return (isCloudscape()) ? s_SQLCloudscape : s_SQLDB2;
    }

    /**
     * One result row; COUNT(*) with no GROUP BY returns exactly one row, so a successful run
     * yields one ResultRow even when nothing matches, with count 0.
     */
    public static final class ResultRow implements Cloneable {
        public long count;

        @Override
        public String toString() {
            return "count=" + count;
        }

        /**
         * A shallow clone suffices because the only field is a primitive long.
         */
        public ResultRow copy() {
            try {
                return (ResultRow)clone();
            }
            catch (CloneNotSupportedException e) {
                // can't happen
                return null;
            }
        }
    }

    //####################################################################
    //FIELDS
    //####################################################################
    private Iterator<ResultRow> s_it = null;
    /**
     * First LIKE pattern, matched after upper-casing both sides; without wildcards, "ann" matches
     * only usernames equal to ANN in any case.
     */
    private final String m_username;
    /**
     * Second LIKE pattern, applied to DEVICEID the same way; for example "%ipad%" matches any
     * device id containing IPAD in any case.
     */
    private final String m_deviceid;
    /**
     * Used with != in every dialect text, so this state is excluded; rows whose DELETION_STATE is
     * NULL also fail the != test and are not counted.
     */
    private final int m_deletion_state;
    /**
     * Bound as the fourth and last parameter; restricts the count to one organisation.
     */
    private final long m_orgID;

    //####################################################################
    //SQL
    //####################################################################
    private static final String s_SQLDB2 = "SELECT COUNT(*)"+
                                        "FROM device "+
                                        "WHERE "+
                                          "UPPER(USERNAME)"+
                                            "LIKE "+
                                          "UPPER(?)"+
                                          "AND "+
                                          "UPPER(DEVICEID)"+
                                            "LIKE "+
                                          "UPPER(?)"+
                                          "AND "+
                                          "DELETION_STATE!=? "+
                                          "AND "+
                            		      "ORGID=? "+
                                "WITH UR ";

    /**
     * WITH (NOLOCK) here and WITH UR in the DB2 and Cloudscape texts both let the count read
     * uncommitted rows instead of waiting on locks.
     */
    private static final String s_SQLServer = "SELECT COUNT(*)"+
                                        "FROM device WITH (NOLOCK) "+
                                        "WHERE "+
                                        "UPPER(USERNAME)"+
                                          "LIKE "+
                                        "UPPER(?)"+
                                          "AND "+
                                        "UPPER(DEVICEID)"+
                                          "LIKE "+
                                        "UPPER(?)"+
                                          "AND "+
                                        "DELETION_STATE!=? "+
                                          "AND "+
                            		    "ORGID=? ";

    private static final String s_SQLCloudscape = "SELECT COUNT(*)"+
                                        "FROM device "+
                                        "WHERE "+
                                        "UPPER(USERNAME)"+
                                          "LIKE "+
                                        "UPPER(?)"+
                                          "AND "+
                                        "UPPER(DEVICEID)"+
                                          "LIKE "+
                                        "UPPER(?)"+
                                          "AND "+
                                        "DELETION_STATE!=? "+
                                          "AND "+
                            		    "ORGID=? "+
                                "WITH UR ";

    /**
     * Fragments concatenate without spaces, as in COUNT(*)FROM, UPPER(DEVICEID)LIKE and
     * UPPER(?)AND. These parse because each ends in a parenthesis, so any edited fragment ending
     * in a word needs a trailing space.
     */
    private static final String s_MySQL = "SELECT COUNT(*)"+
                                        "FROM device "+
                                        "WHERE "+
                                        "UPPER(USERNAME)"+
                                          "LIKE "+
                                        "UPPER(?)"+
                                          "AND "+
                                        "UPPER(DEVICEID)"+
                                          "LIKE "+
                                        "UPPER(?)"+
                                          "AND "+
                                        "DELETION_STATE!=? "+
                                          "AND "+
                            		    "ORGID=? ";

    //The name of the affected table.
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICEID)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)");

    /**
     * The ResultRow is built before the null check, yet a null ResultSet returns null, not an
     * empty row; column 1 holds the COUNT(*) value read as a long.
     */
    @Override
    protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {
        final ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        rrow.count = rs.getLong(1);
        return rrow;
    }

    //####################################################################
    //Executes a SELECT in the database.
    //#####################################################################
    public static ResultRow getOneRow(final String username, final String deviceid, final int deletion_state, final long orgID) throws PersistenceException {
        // Each call builds its own statement, so no iterator state carries over between calls.
        final SelectDeviceDeviceIDCount q = new SelectDeviceDeviceIDCount(username, deviceid, deletion_state, orgID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Returns the one count row, or null when the result list is empty.
        return q.nextRow();
    }

    //####################################################################
    //MIGRATION METHODS TOOL
    //#####################################################################
    public static ResultRow getOneRowEnterpriseMigration(final String username, final String deviceid, final int deletion_state, final long orgID) throws PersistenceException {
        // The migration executer is installed before the statement is constructed and executed.
        // The finally block resets the thread default even if executeStatement throws, so it does
        // not leak into later statements on this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectDeviceDeviceIDCount q = new SelectDeviceDeviceIDCount(username, deviceid, deletion_state, orgID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // The row is read after the reset, from results already fetched during execution.
        return q.nextRow();
    }

    //####################################################################
    //Executes a SELECT in the database.
    //#####################################################################
    public static ResultRow[] getArray(final String username, final String deviceid, final int deletion_state, final long orgID) throws PersistenceException {
        // Wraps getArrayList; COUNT(*) gives a one-element array, for example {count=0} when no
        // device matches.
        final List<ResultRow> v = getArrayList(username, deviceid, deletion_state, orgID);
        return v.toArray(new ResultRow[v.size()]);
    }

    //####################################################################
    //Executes a SELECT in the database.
    //#####################################################################
    public static List<ResultRow> getArrayList(final String username, final String deviceid, final int deletion_state, final long orgID) throws PersistenceException {
        // Constructs, executes and returns the raw result list, which for this query has one
        // entry.
        final SelectDeviceDeviceIDCount q = new SelectDeviceDeviceIDCount(username, deviceid, deletion_state, orgID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }


    /**
     * Lets a caller that built the statement directly run it with the same auto-commit setting as
     * the static helpers, then read the count with nextRow or getResults.
     */
    public void execute() throws PersistenceException {
    	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    
    //####################################################################
    //MIGRATION METHODS TOOL
    //#####################################################################
    public static List<ResultRow> getArrayListEnterpriseMigration(final String username, final String deviceid, final int deletion_state, final long orgID) throws PersistenceException {
        // Same set, execute and reset sequence as getOneRowEnterpriseMigration, returning the list
        // instead of the first row.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectDeviceDeviceIDCount q = new SelectDeviceDeviceIDCount(username, deviceid, deletion_state, orgID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    //####################################################################
    //CONSTRUCTOR
    //#####################################################################
    public SelectDeviceDeviceIDCount(final String username, final String deviceid, final int deletion_state, final long orgID) {
      // Stores the four values without checks; they reach the database only when setParameters
      // binds them.
      m_username = username;
      m_deviceid = deviceid;
      m_deletion_state = deletion_state;
      m_orgID = orgID;
    }

    /**
     * The order here must match the placeholders in every dialect text. For example, "ann",
     * "%ipad%", 3 and 7 count org 7's devices owned by ANN in any case, with an id containing IPAD
     * and a deletion state other than 3.
     */
    @Override
    protected void setParameters(final PreparedStatement statement) throws SQLException {
        statement.setString(1, m_username);
        statement.setString(2, m_deviceid);
        statement.setInt(3, m_deletion_state);
        statement.setLong(4, m_orgID);
    }

    /**
     * Fixes the iterator from getResults on the first call and then advances it, so each row is
     * returned once and null follows the last. Calling this before execution would fix the
     * iterator to whatever getResults held then.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = this.getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
