/*
 * Reads one account's timestamp rows for one type field whose TS_CACHE3 is at or below a cutoff,
 * returning each row's record id, folder record id and logical-delete value. getSqlString picks
 * the SQL text for the connected database, and setParameters binds the three constructor values to
 * its placeholders. buildResultRowObject maps each result-set row by column position into a
 * ResultRow. The static helpers each build one instance, execute it, and return either the first
 * row through nextRow or the whole list. The EnterpriseMigration variants install a thread default
 * StatementExecuter before execution and reset it afterwards.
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

public final class SelectDataReapRecords extends AbstractListSelectStatement<SelectDataReapRecords.ResultRow> 
{

    /**
     * Concatenates to "...WHERE(TS_ACCOUNT_ID=?)AND(TS_TYPE_FIELD_ID=?)AND(TS_CACHE3<=?)" with no
     * spaces, and the parentheses keep the keywords apart. The placeholder order must match
     * setParameters.
     */
    private static final String s_SQLDB2 = new StringBuffer()
                .append("SELECT ")
                .append("TS_GUD_RECORD_ID,TS_FOLDER_GUD_RECORD_ID,TS_LOGICAL_DEL ")
                .append("FROM ")
                .append("ts_gud_timestamp ")
                
                .append("WHERE")
                .append("(TS_ACCOUNT_ID=?)")
                .append("AND")
                .append("(TS_TYPE_FIELD_ID=?)")
                .append("AND")
                .append("(TS_CACHE3<=?)")
            .toString();
    private static final String s_SQLServer = new StringBuffer()
                .append("SELECT ")
                .append("TS_GUD_RECORD_ID,TS_FOLDER_GUD_RECORD_ID,TS_LOGICAL_DEL ")
                .append("FROM ")
                .append("ts_gud_timestamp ")
                
                .append("WHERE")
                .append("(TS_ACCOUNT_ID=?)")
                .append("AND")
                .append("(TS_TYPE_FIELD_ID=?)")
                .append("AND")
                .append("(TS_CACHE3<=?)")
            .toString();
    /**
     * The Derby "--DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_6" comment asks the optimizer to use
     * that index. A "--" comment runs to the end of the line, so the "\r" after it ends the
     * comment and the WHERE clause is still parsed. Without the "\r" the filter would be commented
     * out.
     */
    private static final String s_SQLCloudscape = new StringBuffer()
                .append("SELECT ")
                .append("TS_GUD_RECORD_ID,TS_FOLDER_GUD_RECORD_ID,TS_LOGICAL_DEL ")
                .append("FROM ")
                .append("ts_gud_timestamp ")
                .append(" --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_6 \r ")
                .append("WHERE")
                .append("(TS_ACCOUNT_ID=?)")
                .append("AND")
                .append("(TS_TYPE_FIELD_ID=?)")
                .append("AND")
                .append("(TS_CACHE3<=?)")
            .toString();
    private static final String s_MySQL = new StringBuffer()
                .append("SELECT ")
                .append("TS_GUD_RECORD_ID,TS_FOLDER_GUD_RECORD_ID,TS_LOGICAL_DEL ")
                .append("FROM ")
                .append("ts_gud_timestamp ")
                
                .append("WHERE")
                .append("(TS_ACCOUNT_ID=?)")
                .append("AND")
                .append("(TS_TYPE_FIELD_ID=?)")
                .append("AND")
                .append("(TS_CACHE3<=?)")
            .toString();
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select ts_gud_record_id,TS_FOLDER_GUD_RECORD_ID,ts_logical_del from @tab(ts_gud_timestamp)@derbyindex(IDX_TS_GUD_TSTAMP_6)where(ts_account_id=?)and(ts_type_field_id=?)and(ts_cache3<=?)" );

    @Override
    public String getSqlString() 
    {
        // The checks run in this order, so any database that is none of SQL Server, MySQL or
        // Cloudscape gets the DB2 text.
        if (isSQLServer()) {
            return s_SQLServer;
        } else if (isMySQL()) {
            return s_MySQL;
        } else if (isCloudscape()) {
            return s_SQLCloudscape;
        } else return s_SQLDB2;
    }

    /**
     * This is an instance field, so each query object keeps its own read position for nextRow.
     */
    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        public long gudRecordID;
        public long parentGudRecordID;
        public int tsLogicalDel;

        public String toString()
        {
            return new StringBuffer()
                    .append("gudRecordID=").append(gudRecordID).append("\n")
                    .append("parentGudRecordID=").append(parentGudRecordID).append("\n")
                    .append("tsLogicalDel=").append(tsLogicalDel)
                .toString();
        }

        /**
         * Makes a shallow copy, and since all fields are primitives the copy is independent. The
         * class implements Cloneable, so the null branch is not reached.
         */
        public ResultRow copy()
        {
            try
            {
                return (ResultRow) this.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    /**
     * The row is created before the null check, so a null result set yields null rather than an
     * empty row.
     */
    protected ResultRow buildResultRowObject(ResultSet rs)
        throws java.sql.SQLException 
    {
        ResultRow rrow = new ResultRow();
        if (null==rs) {
            return null;
        }
        // Columns are read by position, so the SELECT list order must stay as it is. Per JDBC, a
        // SQL NULL in these columns comes back as 0.
        rrow.gudRecordID = rs.getLong(1);
        rrow.parentGudRecordID = rs.getLong(2);
        rrow.tsLogicalDel = rs.getInt(3);
        return rrow;
    }

    /**
     * Returns the first row in database order (the SQL has no ORDER BY), or null when nothing
     * matches.
     */
    public static ResultRow getOneRow(
        long ACCOUNTID,
        long tsTypeFieldId,
        long tsCache3)
            throws PersistenceException
    {
        SelectDataReapRecords q = new SelectDataReapRecords(
            ACCOUNTID,
            tsTypeFieldId,
            tsCache3);


        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(
        long ACCOUNTID,
        long tsTypeFieldId,
        long tsCache3)
            throws PersistenceException
    {
        // The executer is installed before the query is built and run. The finally block restores
        // the thread default even if executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDataReapRecords q = new SelectDataReapRecords(
            ACCOUNTID,
            tsTypeFieldId,
            tsCache3);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray(
        long ACCOUNTID,
        long tsTypeFieldId,
        long tsCache3)
            throws PersistenceException
    {
        List<ResultRow> v = getArrayList(
            ACCOUNTID,
            tsTypeFieldId,
            tsCache3);
        // An empty result gives a zero-length array, not null.
        return v.toArray(new ResultRow [v.size()]);
    }

    public static List<ResultRow> getArrayList(
        long ACCOUNTID,
        long tsTypeFieldId,
        long tsCache3)
            throws PersistenceException
    {
        SelectDataReapRecords q = new SelectDataReapRecords(
            ACCOUNTID,
            tsTypeFieldId,
            tsCache3);


        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.getResults();
    }

    /**
     * For callers that construct the object themselves; read the rows afterwards with nextRow or
     * getResults.
     */
    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }
    
    public static List<ResultRow> getArrayListEnterpriseMigration(
        long ACCOUNTID,
        long tsTypeFieldId,
        long tsCache3)
            throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDataReapRecords q = new SelectDataReapRecords(
            ACCOUNTID,
            tsTypeFieldId,
            tsCache3);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    
    private final long m_ACCOUNTID;
    private final long m_tsTypeFieldId;
    private final long m_tsCache3;
    
    public SelectDataReapRecords(
        long ACCOUNTID,
        long tsTypeFieldId,
        long tsCache3
)    
    {
        m_ACCOUNTID = ACCOUNTID;
        m_tsTypeFieldId = tsTypeFieldId;
        m_tsCache3 = tsCache3;
    }

    /**
     * Indexes 1 to 3 follow the placeholder order, and the bound on TS_CACHE3 is inclusive. With
     * cutoff 100, a row with TS_CACHE3 100 is returned and one with 101 is not.
     */
    protected void setParameters(PreparedStatement statement) 
        throws SQLException
    {
        statement.setLong(1,m_ACCOUNTID);
        statement.setLong(2,m_tsTypeFieldId);
        statement.setLong(3,m_tsCache3);
    }
    /**
     * The first call builds the iterator from getResults. Each later call advances it, and null
     * marks the end.
     */
    public ResultRow nextRow()
    {
        if (s_it == null) {
            s_it = this.getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return (ResultRow)s_it.next();
    }

}
