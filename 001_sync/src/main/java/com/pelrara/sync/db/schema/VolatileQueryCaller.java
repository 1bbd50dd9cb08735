package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Static helper only; the private constructor prevents instances.
 */
public final class VolatileQueryCaller {

    /**
     * Runs all the DB2 volatile table statements
     * @param isEnterpriseMigration whether to run them with the enterprise migration executor
     * @throws PersistenceException
     */
    public static void executeQueries(boolean isEnterpriseMigration) throws PersistenceException {
        if (isEnterpriseMigration) {
            // The executor is set once here so that all five statements below run on this thread
            // with it.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        }
        try {
        // Runs the five statements in this fixed order, each through its own execute().
        GuidmapDB2VolatileSql.execute();
        TsGudRecordExDB2VolatileSql.execute();
        TsGudTimestampDB2VolatileSql.execute();
        TsRecordMappingDB2VolatileSql.execute();
        TsSyncTimestampFolderDB2VolatileSql.execute();
        } finally {
        if (isEnterpriseMigration) {
            // This reset is reached even when one of the five statements throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        }
    }

    protected void setParameters (PreparedStatement statement) throws SQLException {
    }

    private VolatileQueryCaller() {}
}
