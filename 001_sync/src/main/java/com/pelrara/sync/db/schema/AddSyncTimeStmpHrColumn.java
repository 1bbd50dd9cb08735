package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class is used to add the new column TS_LAST_SYNC_TIME_HR to TS_SYNC_TIMESTAMP_FOLDER
 * table.
 * The SQL statement to be executed is "ALTER TABLE TS_SYNC_TIMESTAMP_FOLDER ADD TS_LAST_SYNC_TIME_HR
 * BIGINT NOT NULL DEFAULT 0".
 */

public final class AddSyncTimeStmpHrColumn extends AbstractUpdateStatement {
    /**
     * NOT NULL with DEFAULT 0 lets the column be added to a table that already has rows, since
     * existing rows take 0.
     */
    private static final String s_SQL = "ALTER TABLE TS_SYNC_TIMESTAMP_FOLDER" +
                                        " ADD TS_LAST_SYNC_TIME_HR" +
                                        " BIGINT NOT NULL DEFAULT 0";

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        return s_SQL;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * Executes the AddSyncTimeStmpHrColumn statement.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute() throws PersistenceException {
        // Each call builds its own statement instance.
        AddSyncTimeStmpHrColumn stmt = new AddSyncTimeStmpHrColumn();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes the AddSyncTimeStmpHrColumn statement with the enterprise
     * migration statement executor set for the current thread.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // This sets a thread-local default executor; the finally block below must reset it so
        // other statements on this thread are not affected.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AddSyncTimeStmpHrColumn stmt = new AddSyncTimeStmpHrColumn();
        try {
            // This passes (false, false), whereas the filtered migration overload passes (false,
            // true).
            ret = stmt.executeStatement(false, false);
        }
        finally {
            // This reset runs on both success and failure.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Executes the AddSyncTimeStmpHrColumn statement, passing SQL errors
     * through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AddSyncTimeStmpHrColumn stmt = new AddSyncTimeStmpHrColumn();
        return stmt.executeStatement(filter, false, true);
    }

    /**
     * Executes the AddSyncTimeStmpHrColumn statement with the enterprise
     * migration statement executor set for the current thread, passing
     * SQL errors through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        // Same pattern as the overload without a filter: set the executor, execute, and always
        // reset it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AddSyncTimeStmpHrColumn stmt = new AddSyncTimeStmpHrColumn();
        try {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }
 
    
}
