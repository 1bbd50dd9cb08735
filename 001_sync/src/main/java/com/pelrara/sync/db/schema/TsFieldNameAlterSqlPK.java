/*
 * Adds the primary key PK_TS_FIELD_NAME on TS_FIELD_NAME_ID to ts_field_name, using one SQL text
 * for every database product. Each static entry point runs a new instance through
 * executeStatement, and the migration variants set an EnterpriseMigrationStatementExecutor as the
 * thread default and reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsFieldNameAlterSqlPK extends AbstractUpdateStatement {
    /**
     * The key makes each TS_FIELD_NAME_ID unique and non-null, so the ALTER fails if existing rows
     * repeat an id. Together with CK_TS_FIELD_NAME, ids end up unique and greater than zero.
     */
    private static final String s_SQL =
        "ALTER TABLE ts_field_name " +
            "ADD CONSTRAINT PK_TS_FIELD_NAME "+
            "PRIMARY KEY(TS_FIELD_NAME_ID)";

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * The statement has no placeholders to bind.
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException {
    	// No parameters
    }

    public static int execute() throws PersistenceException {
    	TsFieldNameAlterSqlPK stmt = new TsFieldNameAlterSqlPK();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration()
	throws PersistenceException {
    	// Resetting in finally keeps a failed ALTER from leaving this thread on the migration
    	// executor.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TsFieldNameAlterSqlPK stmt = new TsFieldNameAlterSqlPK();
    	int ret = -1;
    	try {
    		// The second flag is false here but true in execute() and the filtered migration
    		// variant.
    		ret = stmt.executeStatement(false, false);
    	}
    	finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	return ret;		
    }
    
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	TsFieldNameAlterSqlPK stmt = new TsFieldNameAlterSqlPK();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
	throws PersistenceException {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TsFieldNameAlterSqlPK stmt = new TsFieldNameAlterSqlPK();
    	int ret = -1;
    	try {
    		ret = stmt.executeStatement(filter, false, true);
    	}
    	finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	return ret;
    }
    
}
