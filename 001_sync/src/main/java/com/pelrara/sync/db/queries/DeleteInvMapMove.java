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
 * Deletes all inv_map rows of one account, while DeleteInvInfo also matches a DEVUID.
 */
public final class DeleteInvMapMove extends AbstractUpdateStatement {

	private final static String s_SQL = 
	   "DELETE FROM inv_map "
	 + "WHERE TS_ACCOUNT_ID=?"; 

	protected String getSqlString() {
		return s_SQL;
	}


	public static int execute(long tsAccountId) throws PersistenceException {
		DeleteInvMapMove q = new DeleteInvMapMove(tsAccountId);
		return q.executeStatement(false, false);
	}

	public static int execute(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
		DeleteInvMapMove q = new DeleteInvMapMove(tsAccountId);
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
    	
		// The MoveManager executer is set on this thread before the statement is built; the
		// finally must reset it so the thread does not keep this executer afterwards.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		DeleteInvMapMove q = new DeleteInvMapMove(tsAccountId);
		try {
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
    	DeleteInvMapMove q = new DeleteInvMapMove(tsAccountId);
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}

    public static int executeEnterpriseMigration(long tsAccountId) throws PersistenceException {
		// A new migration executor is installed only for this thread and reset in the finally,
		// even if the delete throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteInvMapMove q = new DeleteInvMapMove(tsAccountId);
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
		DeleteInvMapMove q = new DeleteInvMapMove(tsAccountId);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
    }
	private final long m_tsAccountId;

	public DeleteInvMapMove(long tsAccountId) {
		m_tsAccountId = tsAccountId;
	}

	/**
	 * Only one placeholder exists, so index 1 is TS_ACCOUNT_ID.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		int parameterIndex = 1;
		statement.setLong(parameterIndex++, m_tsAccountId);
	}
}
