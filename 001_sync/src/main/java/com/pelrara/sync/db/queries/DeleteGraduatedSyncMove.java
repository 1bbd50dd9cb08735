package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes every graduated_sync row of one account; the constructor holds the only bind value.
 */
public final class DeleteGraduatedSyncMove extends AbstractUpdateStatement {

	private final static String s_SQL = 
	   "DELETE FROM graduated_sync "
	 + "WHERE TS_ACCOUNT_ID=?"; 

	protected String getSqlString() {
		return s_SQL;
	}

	public static int execute(long tsAccountId) throws PersistenceException {
		DeleteGraduatedSyncMove q = new DeleteGraduatedSyncMove(tsAccountId);
		return q.executeStatement(false, false);
	}

	public static int execute(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
		DeleteGraduatedSyncMove q = new DeleteGraduatedSyncMove(tsAccountId);
		return q.executeStatement(filter, false, false);
	}
	
    /**
     * Runs the statement on the MoveManager statement executer.
     * @param tsAccountId account id to use filter with sql statement
     * @return returns the outcome of the new database statement
     * @throws PersistenceException
     */
    public static int executeMoveManager(long tsAccountId) throws PersistenceException {
    	int ret;
    	
		// The executer is set per thread before the statement is built, so executeStatement picks
		// it up; the finally below must always reset it, or later statements on this pooled thread
		// would run against the MoveManager executer.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		DeleteGraduatedSyncMove q = new DeleteGraduatedSyncMove(tsAccountId);
		try {
			// The two false flags are passed unchanged to the inherited executeStatement; every
			// entry point here uses the same pair.
			ret = q.executeStatement(false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}
    
    /**
     * Runs the statement on the MoveManager statement executer.
     * @param tsAccountId account id to use filter with sql statement
     * @param filter exception filter applied to SQL exceptions of the statement
     * @return returns the outcome of the new database statement
     * @throws PersistenceException
     */
    public static int executeMoveManager(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
    	int ret;
    	
    	StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
    	DeleteGraduatedSyncMove q = new DeleteGraduatedSyncMove(tsAccountId);
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}

    public static int executeEnterpriseMigration(long tsAccountId) throws PersistenceException {
		// A new migration executor is created per call and installed only for this thread until
		// the finally resets it.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteGraduatedSyncMove q = new DeleteGraduatedSyncMove(tsAccountId);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
    }
    
    public static int executeEnterpriseMigration(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteGraduatedSyncMove q = new DeleteGraduatedSyncMove(tsAccountId);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
    }
	private final long m_tsAccountId;

	public DeleteGraduatedSyncMove(long tsAccountId) {
		m_tsAccountId = tsAccountId;
	}

	/**
	 * Parameter order must match the placeholders in s_SQL: index 1 is TS_ACCOUNT_ID.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		int parameterIndex = 1;
		statement.setLong(parameterIndex++, m_tsAccountId);
	}
}
