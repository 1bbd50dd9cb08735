/*
 * Counts DEVICE rows for one organisation whose username and wipe-options value each match a
 * case-insensitive LIKE pattern and whose deletion state is not the given value. A static helper,
 * or a caller holding an instance, runs the statement through executeStatement with the configured
 * auto-commit flag. setParameters binds the four values in placeholder order, and getSqlString
 * picks the dialect text. buildResultRowObject maps the single COUNT(*) row into a ResultRow,
 * which comes back through nextRow, getResults or an array. The migration variants set the
 * thread's default statement executer before running and reset it in a finally block so the change
 * stays around that one execution.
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
public final class SelectDeviceDeviceWipeOptionsCount extends AbstractListSelectStatement<SelectDeviceDeviceWipeOptionsCount.ResultRow> {
    /**
     * The order of tests matters only in that SQL Server and MySQL are matched before the
     * Cloudscape check; any other database gets the DB2 text, which equals the Cloudscape one.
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
     * Carries the count; COUNT(*) with no GROUP BY yields exactly one row, so a successful
     * execution produces one ResultRow, with count 0 when nothing matches.
     */
    public static final class ResultRow implements Cloneable {
        public long count;

        @Override
        public String toString() {
            return "count=" + count;
        }

        /**
         * The only field is a primitive long, so the shallow clone shares nothing with the
         * original.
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
     * First LIKE pattern, compared after upper-casing both sides, so "ann%" matches ANN, Ann2 and
     * annette alike.
     */
    private final String m_username;
    /**
     * Second LIKE pattern, compared against DEVICE_WIPE_OPTIONS the same way; rows where that
     * column is NULL never satisfy LIKE and are not counted.
     */
    private final String m_device_wipe_options;
    /**
     * Used with != in every dialect text, so devices in this state are left out, and so are rows
     * with a NULL DELETION_STATE, since != on NULL is never true.
     */
    private final int m_deletion_state;
    /**
     * Bound fourth; restricts the count to a single organisation.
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
                                          "UPPER(DEVICE_WIPE_OPTIONS)"+
                                            "LIKE "+
                                          "UPPER(?)"+
                                          "AND "+
                                          "DELETION_STATE!=? "+
                                          "AND "+
                            		      "ORGID=? "+
                                "WITH UR ";

    /**
     * WITH (NOLOCK) lets the count read without waiting on locks, matching the WITH UR read used
     * in the DB2 and Cloudscape texts, so uncommitted changes may be counted.
     */
    private static final String s_SQLServer = "SELECT COUNT(*)"+
                                        "FROM device WITH (NOLOCK) "+
                                        "WHERE "+
                                        "UPPER(USERNAME)"+
                                          "LIKE "+
                                        "UPPER(?)"+
                                          "AND "+
                                        "UPPER(DEVICE_WIPE_OPTIONS)"+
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
                                        "UPPER(DEVICE_WIPE_OPTIONS)"+
                                          "LIKE "+
                                        "UPPER(?)"+
                                          "AND "+
                                        "DELETION_STATE!=? "+
                                          "AND "+
                            		    "ORGID=? "+
                                "WITH UR ";

    /**
     * The fragments concatenate without spaces, for example UPPER(DEVICE_WIPE_OPTIONS)LIKE and
     * UPPER(?)AND. They parse only because each such fragment ends in a parenthesis, so an edited
     * fragment ending in a word needs a trailing space.
     */
    private static final String s_MySQL = "SELECT COUNT(*)"+
                                        "FROM device "+
                                        "WHERE "+
                                        "UPPER(USERNAME)"+
                                          "LIKE "+
                                        "UPPER(?)"+
                                          "AND "+
                                        "UPPER(DEVICE_WIPE_OPTIONS)"+
                                          "LIKE "+
                                        "UPPER(?)"+
                                          "AND "+
                                        "DELETION_STATE!=? "+
                                          "AND "+
                            		    "ORGID=? ";

    //The name of the affected table.
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_WIPE_OPTIONS)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)");

    /**
     * Although the row is created before the null check, a null ResultSet returns null; otherwise
     * column 1, the COUNT(*) value, is read as a long.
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
    public static ResultRow getOneRow(final String username, final String device_wipe_options, final int deletion_state, final long orgID) throws PersistenceException {
        // A new statement per call keeps the iterator in nextRow from being shared between calls.
        final SelectDeviceDeviceWipeOptionsCount q = new SelectDeviceDeviceWipeOptionsCount(username, device_wipe_options, deletion_state, orgID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Gives back the single count row, or null if the result list is empty.
        return q.nextRow();
    }

    //####################################################################
    //MIGRATION METHODS TOOL
    //#####################################################################
    public static ResultRow getOneRowEnterpriseMigration(final String username, final String device_wipe_options, final int deletion_state, final long orgID) throws PersistenceException {
        // The migration executer becomes the thread default before the statement is built and
        // executed. The finally block resets it whether or not executeStatement throws, so an
        // exception does not leave it set for later statements on this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectDeviceDeviceWipeOptionsCount q = new SelectDeviceDeviceWipeOptionsCount(username, device_wipe_options, deletion_state, orgID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Reads from results fetched during execution, after the thread default has been reset.
        return q.nextRow();
    }

    //####################################################################
    //Executes a SELECT in the database.
    //#####################################################################
    public static ResultRow[] getArray(final String username, final String device_wipe_options, final int deletion_state, final long orgID) throws PersistenceException {
        // Converts getArrayList's result into a presized array; for this query it has one element,
        // for example {count=2}.
        final List<ResultRow> v = getArrayList(username, device_wipe_options, deletion_state, orgID);
        return v.toArray(new ResultRow[v.size()]);
    }

    //####################################################################
    //Executes a SELECT in the database.
    //#####################################################################
    public static List<ResultRow> getArrayList(final String username, final String device_wipe_options, final int deletion_state, final long orgID) throws PersistenceException {
        // Constructs and runs the statement, returning the raw result list of one count row.
        final SelectDeviceDeviceWipeOptionsCount q = new SelectDeviceDeviceWipeOptionsCount(username, device_wipe_options, deletion_state, orgID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }


    /**
     * Runs an instance the caller built directly, with the same auto-commit setting as the static
     * helpers; the count is then read with nextRow or getResults.
     */
    public void execute() throws PersistenceException {
    	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    
    //####################################################################
    //MIGRATION METHODS TOOL
    //#####################################################################
    public static List<ResultRow> getArrayListEnterpriseMigration(final String username, final String device_wipe_options, final int deletion_state, final long orgID) throws PersistenceException {
        // Same set, execute and reset sequence as getOneRowEnterpriseMigration, but returns the
        // list rather than its first row.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectDeviceDeviceWipeOptionsCount q = new SelectDeviceDeviceWipeOptionsCount(username, device_wipe_options, deletion_state, orgID);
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
    public SelectDeviceDeviceWipeOptionsCount(final String username, final String device_wipe_options, final int deletion_state, final long orgID) {
      // The four values are kept as given, with no validation, and reach the database only through
      // setParameters.
      m_username = username;
      m_device_wipe_options = device_wipe_options;
      m_deletion_state = deletion_state;
      m_orgID = orgID;
    }

    /**
     * Placeholder order is username pattern, wipe-options pattern, excluded state, then
     * organisation. For example, "ann%", "%A%", 1 and 7 count org 7's devices with a username
     * starting ANN, an options value containing A in any case, and a deletion state other than 1.
     */
    @Override
    protected void setParameters(final PreparedStatement statement) throws SQLException {
        statement.setString(1, m_username);
        statement.setString(2, m_device_wipe_options);
        statement.setInt(3, m_deletion_state);
        statement.setLong(4, m_orgID);
    }

    /**
     * The iterator comes from getResults on the first call and is only advanced afterwards, so
     * rows are returned once each, then null. The statement must already be executed when this is
     * first called, because the iterator is fixed at that point.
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
