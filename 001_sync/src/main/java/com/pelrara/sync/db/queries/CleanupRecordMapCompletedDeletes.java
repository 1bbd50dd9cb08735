/*
 * Deletes, for one account, every record-mapping row whose device record id is null and whose GUD
 * record has no timestamp row with TS_LOGICAL_DEL equal to 0 in that account. getSqlString chooses
 * the statement text per platform, and setParameters binds the account id to both placeholders.
 * The static helpers run the statement directly or under a temporarily installed
 * EnterpriseMigrationStatementExecutor. Rows nulled by ClearRecordMappingForDevRecordID become
 * candidates here, and removing them lets CleanupGudTimestampCompletedDeletesForGudRecordID drop
 * the logically deleted timestamps of the same record.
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
 * Drop record mappings of completed deletes that no longer have a live GUD timestamp.
 */
public final class CleanupRecordMapCompletedDeletes extends AbstractUpdateStatement 
{    
    /**
     * The correlated subquery checks each candidate mapping row against the timestamps with its
     * own TS_GUD_RECORD_ID. For example, a mapping (account 7, null device record, GUD record 42)
     * is deleted when record 42 has only rows with TS_LOGICAL_DEL=1, and it is kept if any row has
     * TS_LOGICAL_DEL=0.
     */
    private static final String s_SQLDB2 = "DELETE FROM ts_record_mapping " +
    		"WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_RECORD_ID IS NULL AND NOT EXISTS(SELECT 1 FROM ts_gud_timestamp " +
    		" B WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=ts_record_mapping .TS_GUD_RECORD_ID AND B.TS_LOGICAL_DEL=0)";

    private static final String s_SQLServer = s_SQLDB2;
    
    /**
     * The Derby properties comment steers the subquery to index IDX_TS_GUD_TSTAMP_2. The trailing
     * \r ends the line comment, so the WHERE clause after it is still parsed.
     */
    private static final String s_SQLCloudscape = "DELETE FROM ts_record_mapping " +
    		"WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_RECORD_ID IS NULL AND NOT EXISTS(" +
    		"SELECT 1 FROM ts_gud_timestamp  B  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r" +
    		" WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=ts_record_mapping .TS_GUD_RECORD_ID AND B.TS_LOGICAL_DEL=0)"; 
    
    private static final String s_MySQL = s_SQLDB2;

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ts_record_mapping)where ts_account_id=? and ts_device_record_id is null and not exists(select 1 from @tab(ts_gud_timestamp;b)@derbyindex(IDX_TS_GUD_TSTAMP_2)where b.ts_account_id=? and b.ts_gud_record_id=@tab(ts_record_mapping).ts_gud_record_id and b.ts_logical_del=0)");
    
    private final long m_accountId;
    
    /**
     * @return the SQL string for the target database platform.
     */
    public String getSqlString()
    {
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

    public static int execute(long accountId)
    throws PersistenceException
    {
        CleanupRecordMapCompletedDeletes q = new CleanupRecordMapCompletedDeletes(accountId);
        return q.executeStatement(false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId)
    throws PersistenceException
    {
        // The executer is reset in finally, so it stays installed only for this one statement,
        // even when execution throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CleanupRecordMapCompletedDeletes q = new CleanupRecordMapCompletedDeletes(accountId);
        int ret;
        try {
        	ret=q.executeStatement(false, false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;   
    }

    public static int execute(long accountId, ISQLExceptionFilter filter)
    throws PersistenceException
    {
        CleanupRecordMapCompletedDeletes q = new CleanupRecordMapCompletedDeletes(accountId);
        return q.executeStatement(filter, false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, ISQLExceptionFilter filter)
    throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CleanupRecordMapCompletedDeletes q = new CleanupRecordMapCompletedDeletes(accountId);
        int ret;
        try {
        	ret=q.executeStatement(filter, false, false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;   
    }

    public CleanupRecordMapCompletedDeletes(long accountId)
    {
        super();
        m_accountId = accountId;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The outer filter and the subquery each restrict by account, so the same id fills both
        // placeholders.
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_accountId);
    }

}
