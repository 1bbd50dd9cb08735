/*
 * Creates the index IDX_ADAPTIVE_FILTER_SYNC_1 on the AFS_STATE column of adaptive_filter_sync as
 * a one-shot schema statement. Each static entry point builds a fresh instance and hands it to the
 * inherited executeStatement, which takes the text from getSqlString and binds through
 * setParameters. The enterprise-migration variants make an EnterpriseMigrationStatementExecutor
 * the thread's default executer for the length of the call and reset it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdaptiveFilterSyncIDXSql1 extends AbstractUpdateStatement {
	/**
	 * One SQL text for every database type; getSqlString does not branch.
	 */
	private static final String s_SQL = "CREATE INDEX IDX_ADAPTIVE_FILTER_SYNC_1 ON adaptive_filter_sync (AFS_STATE)";
	
	/**
	 * The DDL has no placeholders, so there is nothing to bind.
	 */
	protected void setParameters( PreparedStatement statement ) throws SQLException {
	}
    
	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute() throws PersistenceException {
		AdaptiveFilterSyncIDXSql1 stmt = new AdaptiveFilterSyncIDXSql1();
		return stmt.executeStatement( false, true );
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		AdaptiveFilterSyncIDXSql1 stmt = new AdaptiveFilterSyncIDXSql1();
		int ret;
		try {
			ret = stmt.executeStatement( false, false );
		} finally {
			// Runs in finally so the thread does not keep the migration executer after this call,
			// even when executeStatement throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
    
	public static int execute( ISQLExceptionFilter filter ) throws PersistenceException {
		AdaptiveFilterSyncIDXSql1 stmt = new AdaptiveFilterSyncIDXSql1();
		// The filter is passed through to executeStatement with the same flags as the no-argument
		// execute.
		return stmt.executeStatement( filter, false, true );
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		AdaptiveFilterSyncIDXSql1 stmt = new AdaptiveFilterSyncIDXSql1();
		int ret;
		try {
			ret = stmt.executeStatement( filter, false, true );
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
}
