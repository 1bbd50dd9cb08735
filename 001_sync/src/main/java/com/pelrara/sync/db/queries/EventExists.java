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
 * Counts invitee_status rows for one APPT_UNID. Because of COUNT(*), the result always has exactly
 * one row, and that row is 0 when nothing matches.
 */
public final class EventExists extends AbstractListSelectStatement<EventExists.ResultRow>
{
    /**
     * There is no space before FROM, so the SQL text depends on the database accepting
     * COUNT(*)FROM as written.
     */
    private static final String  s_SQL = "SELECT COUNT(*)FROM invitee_status WHERE APPT_UNID=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select COUNT(*)from @tab(INVITEE_STATUS)where APPT_UNID=?");

    public String getSqlString() {
       return  s_SQL; 
    }

    public static final class ResultRow implements Cloneable
    {
        public int eventCount;

        public String toString() {
            return "eventCount" + '=' + eventCount;
        }

        /**
         * This is a shallow clone, and for the single int field that is a full copy. The catch
         * cannot be reached because the class implements Cloneable.
         */
        public ResultRow copy() {
            try {
                return (ResultRow)clone();
            }
            catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        // The row object has already been built before this check, so a null rs returns null and
        // discards it.
        if (null == rs) {
            return null;
        }
        rrow.eventCount = rs.getInt(1);
        return rrow;
    }


    /**
     * This is a per-instance cursor despite the s_ prefix; it is created on the first call to
     * nextRow and is not reset afterwards.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Get a row in a format most convenient for a caller that expects just one row
     * 
     * @return ResultRow The select result row, null if nothing is found.
     * @throws PersistenceException
     */
    public static ResultRow getOneRow(String apptunid) throws PersistenceException {
        EventExists q = new EventExists(apptunid);
        q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); // may throw exception
        // Returns the single count row. The null return named in the doc would only happen if no
        // row came back at all.
        return q.nextRow();
    }

    /**
     * Get a row in a format most convenient for a caller that expects just one row. Does not use the default statement executer.
     * Instead it uses the EnterpriseMigrationStatementExecutor.
     * @return ResultRow The select result row, null if nothing is found.
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration(String apptunid) throws PersistenceException {
        // The executer is set before the query object is built, and finally resets it, so it
        // covers only this one execution.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        EventExists q = new EventExists(apptunid);
        try
        {
            q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); // may throw exception
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // The results are read after the reset, so the rows must already have been fetched when
        // executeStatement returned.
        return q.nextRow();
    }

    /**
     * Get result set in an Array
     * 
     * @return array containing select results, if results were found. An empty array
     *         is returned if nothing is found.
     * @throws PersistenceException
     */
    public static ResultRow[] getArray(String apptunid) throws PersistenceException {
        List<ResultRow> v = getArrayList(apptunid);
        return v.toArray(new ResultRow[v.size()]) ;
    }

    /**
     * Get result set in an ArrayList
     * 
     * @return a List containing select results, if results were found An empty List
     *         is returned if nothing is found.
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList(String apptunid) throws PersistenceException {
        EventExists q = new EventExists(apptunid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); // may throw exception
        return q.getResults();
    }

    /**
     * Executes the select; the results are read with nextRow or getResults.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); // may throw exception
    }

    /**
     * Get result set in an ArrayList. Does not use the default statement executer.
     * Instead it uses the EnterpriseMigrationStatementExecutor.
     * @return a List containing select results, if results were found An empty List
     *         is returned if nothing is found.
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(String apptunid) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        EventExists q = new EventExists(apptunid);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); // may throw exception
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    private final String m_apptunid;

    /**
     * Creates a new <code>EventExists</code> object.
      */
    public EventExists(String apptunid)
    {
        m_apptunid = apptunid;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        statement.setString(1,m_apptunid);
    }


    /**
     * Retrieves next record in ResultSet. Forward only cursor.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            // Later calls continue from the same iterator. If results are fetched again, this
            // iterator does not start over.
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) return null;
        return s_it.next();
    }
}
