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
 * Reads the STATUS column of invitee_status for one APPT_UNID; an appointment may match zero or
 * more rows.
 */
public final class GetInviteeStatus extends AbstractListSelectStatement<GetInviteeStatus.ResultRow>
{
    private static final String  s_SQL = "SELECT STATUS FROM invitee_status WHERE APPT_UNID=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select STATUS from @tab(INVITEE_STATUS)where APPT_UNID=?");

    public String getSqlString() {
       return  s_SQL; 
    }

    public static final class ResultRow implements Cloneable
    {
        /**
         * Holds the raw STATUS bytes. A SQL NULL in that column gives null here.
         */
        public byte[] statusMap;

        public String toString() {
            // Concatenating a byte[] prints the array's identity string, not its contents.
            return "statusMap" + '=' + statusMap;
        }

        /**
         * clone is shallow, so the copy shares the same statusMap array as the original.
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
        if (null == rs) {
            return null;
        }
        rrow.statusMap = rs.getBytes(1);
        return rrow;
    }


    private Iterator<ResultRow> s_it = null;

    /**
     * Get a row in a format most convenient for a caller that expects just one row
     * 
     * @return ResultRow The select result row, null if nothing is found.
     * @throws PersistenceException
     */
    public static ResultRow getOneRow(String apptunid) throws PersistenceException {
        GetInviteeStatus q = new GetInviteeStatus(apptunid);
        q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); // may throw exception
        // When several rows match, only the first is returned, in whatever order the database
        // delivers them.
        return q.nextRow();
    }

    /**
     * Get a row in a format most convenient for a caller that expects just one row. Does not use the default statement executer.
     * Instead it uses the EnterpriseMigrationStatementExecutor.
     * @return ResultRow The select result row, null if nothing is found.
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration(String apptunid) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        GetInviteeStatus q = new GetInviteeStatus(apptunid);
        try
        {
            q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); // may throw exception
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Called after the reset, so it only reads rows fetched during executeStatement.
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
        GetInviteeStatus q = new GetInviteeStatus(apptunid);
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
        GetInviteeStatus q = new GetInviteeStatus(apptunid);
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
     * Creates a new <code>GetInviteeStatus</code> object.
      */
    public GetInviteeStatus(String apptunid)
    {
        m_apptunid = apptunid;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Binds APPT_UNID as parameter 1. A null id binds SQL NULL, and because the WHERE uses =,
        // that matches no rows.
        statement.setString(1,m_apptunid);
    }


    /**
     * Retrieves next record in ResultSet. Forward only cursor.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) return null;
        return s_it.next();
    }
}
