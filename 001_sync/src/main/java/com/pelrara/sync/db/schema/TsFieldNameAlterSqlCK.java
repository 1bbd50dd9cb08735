/*
 * Adds the check constraint CK_TS_FIELD_NAME to ts_field_name, requiring TS_FIELD_NAME_ID to be
 * positive, with one SQL text for every database product. Each static entry point runs a new
 * instance through the inherited executeStatement. The executeEnterpriseMigration variants install
 * an EnterpriseMigrationStatementExecutor as the thread default and reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsFieldNameAlterSqlCK extends AbstractUpdateStatement {
    /**
     * Zero and negative ids are rejected by the strict greater-than. For example, an id of 0 or -1
     * violates the constraint, while 1 satisfies it.
     */
    private static final String s_SQL =
        "ALTER TABLE ts_field_name " +
            "ADD CONSTRAINT CK_TS_FIELD_NAME "+
            "CHECK(TS_FIELD_NAME_ID>0)";

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * There are no placeholders, so nothing is bound.
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException {
    	// No parameters
    }

    public static int execute() throws PersistenceException {
    	TsFieldNameAlterSqlCK stmt = new TsFieldNameAlterSqlCK();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration()
	throws PersistenceException {
    	// The thread default is restored in finally even if adding the constraint throws.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TsFieldNameAlterSqlCK stmt = new TsFieldNameAlterSqlCK();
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
    	TsFieldNameAlterSqlCK stmt = new TsFieldNameAlterSqlCK();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
	throws PersistenceException {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TsFieldNameAlterSqlCK stmt = new TsFieldNameAlterSqlCK();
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
