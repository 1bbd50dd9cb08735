package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the TS_SYNC_PROTOCOL_VERSION column to ts_sync_timestamp, with one SQL string per database
 * type; only the AS/400 DB2 form differs from the rest.
 */
public final class AddSyncProtocolVersion extends AbstractUpdateStatement {
    private static final String s_SQLDB2 = "ALTER TABLE ts_sync_timestamp ADD TS_SYNC_PROTOCOL_VERSION VARCHAR(5)" +
                                            "DEFAULT" + 
                                            "''";
    
    private static final String s_SQLServer = "ALTER TABLE ts_sync_timestamp ADD TS_SYNC_PROTOCOL_VERSION VARCHAR(5)" +
                                                       "DEFAULT" + 
                                                       "''";
    
    private static final String s_MySQL = "ALTER TABLE ts_sync_timestamp ADD TS_SYNC_PROTOCOL_VERSION VARCHAR(5)" +
                                           "DEFAULT" + 
                                           "''";
    
    private static final String s_SQLCloudscape = "ALTER TABLE ts_sync_timestamp ADD TS_SYNC_PROTOCOL_VERSION VARCHAR(5)" +
                                                   "DEFAULT" + 
                                                   "''";
    
    /**
     * This is the only variant with a CCSID clause on the new column; the other four strings are
     * identical.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE ts_sync_timestamp ADD TS_SYNC_PROTOCOL_VERSION VARCHAR(5) " +
                                                 " CCSID 1208 " +
                                                 "DEFAULT" + 
                                                 "''";

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        // The AS/400 check comes before the plain DB2 check, so the AS/400 form wins even if
        // isDB2() is also true there. Any type not matched falls through to the SQL Server string.
        if (isAS400DB2()) {
            return s_SQLDB2AS400;
        } else if (isDB2()) {
            return s_SQLDB2;
        } else if (isCloudscape()) {
            return s_SQLCloudscape;
        } else if (isMySQL()) {
            return s_MySQL;
        }else
            return s_SQLServer;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

   


    /**
     * Executes the AddSyncProtocolVersion statement.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute() throws PersistenceException {
        // A fresh statement object per call, so no state is shared between executions.
        AddSyncProtocolVersion stmt = new AddSyncProtocolVersion();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes the AddSyncProtocolVersion statement with the enterprise
     * migration statement executor set for the current thread.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executor is set per thread and must be reset in the finally block, or later
        // statements on this thread would keep using the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AddSyncProtocolVersion stmt = new AddSyncProtocolVersion();
        try {
            // Unlike the filtered migration overload, this one passes false as the second flag.
            ret = stmt.executeStatement(false, false);
        }
        finally {
            // This runs even when executeStatement throws, so the thread default is always
            // restored.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Executes the AddSyncProtocolVersion statement, passing SQL errors
     * through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AddSyncProtocolVersion stmt = new AddSyncProtocolVersion();
        return stmt.executeStatement(filter, false, true);
    }

    /**
     * Executes the AddSyncProtocolVersion statement with the enterprise
     * migration statement executor set for the current thread, passing
     * SQL errors through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        // Same thread-scoped set and reset as the overload without a filter, but it passes the
        // flags (false, true).
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AddSyncProtocolVersion stmt = new AddSyncProtocolVersion();
        try {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }
}
