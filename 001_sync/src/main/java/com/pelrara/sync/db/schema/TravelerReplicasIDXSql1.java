/*
 * Creates the non-unique index IDX_TRAVELERREPLICAS_1 on travelerreplicas(REPLICA_ID, SERVER_ID)
 * with one text for every database product. The table must already exist, so
 * TravelerReplicasCreateSql has to run first. Each static entry point runs a new instance through
 * executeStatement, and the migration variants install an EnterpriseMigrationStatementExecutor as
 * the thread default and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TravelerReplicasIDXSql1 extends AbstractUpdateStatement {    
    /**
     * REPLICA_ID leads, so the index serves lookups by replica id alone or by replica and server
     * together. Because it is not UNIQUE, duplicate pairs stay allowed.
     */
    private static final String s_SQL =
        "CREATE INDEX IDX_TRAVELERREPLICAS_1 " +
            "ON travelerreplicas (REPLICA_ID,SERVER_ID)";    

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * The SQL has no placeholders, so there is nothing to bind.
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException {
    	// No parameters
    }

    public static int execute() throws PersistenceException {
    	TravelerReplicasIDXSql1 stmt = new TravelerReplicasIDXSql1();
        return stmt.executeStatement(false, true);
    }
    
    public static int executeEnterpriseMigration()
	throws PersistenceException {
    	// The reset in finally restores the thread's executor even if index creation throws.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TravelerReplicasIDXSql1 stmt = new TravelerReplicasIDXSql1();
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
    	TravelerReplicasIDXSql1 stmt = new TravelerReplicasIDXSql1();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
	throws PersistenceException {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TravelerReplicasIDXSql1 stmt = new TravelerReplicasIDXSql1();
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
