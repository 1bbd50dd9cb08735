/*
 * Deletes the GUD timestamp rows of one account and one GUD record that are marked logically
 * deleted, but only once no record-mapping row for that account and record remains. getSqlString
 * picks the statement text for the current database platform, and setParameters binds the two ids
 * into its four placeholders. The static execute helpers build an instance and run it, either on
 * the thread's default executer or, in the enterprise-migration variants, on an
 * EnterpriseMigrationStatementExecutor installed for the duration of the call.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Drop GUD timestamp records of a logically deleted record that no longer has any record mapping.
 */
public final class CleanupGudTimestampCompletedDeletesForGudRecordID extends AbstractUpdateStatement 
{    
    /**
     * The NOT EXISTS guard turns the delete into a no-op while any mapping for the record
     * survives, and TS_LOGICAL_DEL<>0 leaves live timestamp rows untouched.
     */
    private static final String s_SQLDB2 = "DELETE FROM ts_gud_timestamp " +
    		"WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_LOGICAL_DEL<>0 AND NOT EXISTS("  +
    		"SELECT 1 FROM ts_record_mapping  B WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=?)";

    private static final String s_SQLServer = s_SQLDB2;
    
    /**
     * This is the same statement with a Derby properties comment that forces the subquery onto
     * PK_TS_RECORD_MAP. The \r ends that line comment, so the WHERE clause after it is still
     * parsed.
     */
    private static final String s_SQLCloudscape = "DELETE FROM ts_gud_timestamp " +
    		"WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_LOGICAL_DEL<>0 AND NOT EXISTS(" +
    		"SELECT 1 FROM ts_record_mapping  B  --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r" +
    		" WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=?)"; 
    
    private static final String s_MySQL = s_SQLDB2;

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ts_gud_timestamp)where ts_account_id=? and ts_gud_record_id=? and ts_logical_del<>0 and not exists(select 1 from @tab(ts_record_mapping;b)@derbyconstraint(PK_TS_RECORD_MAP)where b.ts_account_id=? and b.ts_gud_record_id=?)"); 
    
    private final long m_accountId;
    private final long m_gudRecordId;
    
    /**
     * @return the SQL string for the target database platform.
     */
    public String getSqlString()
    {
        // SQL Server is tested first, then MySQL, then Cloudscape, and any other platform gets the
        // DB2 text.
        if (isSQLServer()) {
            return s_SQLServer;     
        } else if (isMySQL()) {
            return s_MySQL;
        } else if (isCloudscape()) {
            return s_SQLCloudscape;
        } else {
            return s_SQLDB2;
        }
    }   

    public static int execute(long accountId, long gudRecordId)
    throws PersistenceException
    {
        CleanupGudTimestampCompletedDeletesForGudRecordID q = new CleanupGudTimestampCompletedDeletesForGudRecordID(accountId, gudRecordId);
        return q.executeStatement(false, false);    
    }
    
    public static int executeEnterpriseMigration(long accountId, long gudRecordId)
    throws PersistenceException
    {
        // The executer is installed before the statement is built and executed. It is reset in
        // finally so that a failing execution does not leave it as the thread default for later
        // statements.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CleanupGudTimestampCompletedDeletesForGudRecordID q = new CleanupGudTimestampCompletedDeletesForGudRecordID(accountId, gudRecordId);
        int ret;
        try {
        	ret=q.executeStatement(false, false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;   
    }
    
    /**
     * This behaves the same as the two-argument execute but passes the ISQLExceptionFilter on to
     * executeStatement.
     */
    public static int execute(long accountId, long gudRecordId, ISQLExceptionFilter filter)
    throws PersistenceException
    {
        CleanupGudTimestampCompletedDeletesForGudRecordID q = new CleanupGudTimestampCompletedDeletesForGudRecordID(accountId, gudRecordId);
        return q.executeStatement(filter, false, false);    
    }
    
    public static int executeEnterpriseMigration(long accountId, long gudRecordId, ISQLExceptionFilter filter)
    throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CleanupGudTimestampCompletedDeletesForGudRecordID q = new CleanupGudTimestampCompletedDeletesForGudRecordID(accountId, gudRecordId);
        int ret;
        try {
        	ret=q.executeStatement(filter, false, false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;   
    }

    public CleanupGudTimestampCompletedDeletesForGudRecordID(long accountId, long gudRecordId)
    {
        super();
        m_accountId = accountId;
        m_gudRecordId = gudRecordId;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Placeholders 1-2 belong to the outer delete and 3-4 to the subquery, so both ids are
        // bound twice. For accountId 7 and gudRecordId 42, the bound values are 7, 42, 7, 42.
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_gudRecordId);
        statement.setLong(3, m_accountId);
        statement.setLong(4, m_gudRecordId);
    }

}
