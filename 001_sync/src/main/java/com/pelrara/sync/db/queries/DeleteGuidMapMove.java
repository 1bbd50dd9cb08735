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
 * Deletes every guidmap row of one account, unlike DeleteGuidMappingWhereAccountIdLGUID which also
 * matches CAF_GUID.
 */
public final class DeleteGuidMapMove extends AbstractUpdateStatement {

	private final static String s_SQL = 
	   "DELETE FROM guidmap "
	 + "WHERE TS_ACCOUNT_ID=?"; 

	protected String getSqlString() {
		return s_SQL;
	}


	public static int execute(long tsAccountId) throws PersistenceException {
		DeleteGuidMapMove q = new DeleteGuidMapMove(tsAccountId);
		return q.executeStatement(false, false);
	}

	public static int execute(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
		DeleteGuidMapMove q = new DeleteGuidMapMove(tsAccountId);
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
    	
		// The MoveManager executer is installed on this thread before building the query; the
		// finally below must reset it, or every later statement on the thread would keep using it.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		DeleteGuidMapMove q = new DeleteGuidMapMove(tsAccountId);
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
    	DeleteGuidMapMove q = new DeleteGuidMapMove(tsAccountId);
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}

    public static int executeEnterpriseMigration(long tsAccountId) throws PersistenceException {
		// A fresh migration executor is set for this thread only; the reset in finally runs
		// whether the delete succeeds or throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteGuidMapMove q = new DeleteGuidMapMove(tsAccountId);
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
		DeleteGuidMapMove q = new DeleteGuidMapMove(tsAccountId);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
    }
	private final long m_tsAccountId;

	public DeleteGuidMapMove(long tsAccountId) {
		m_tsAccountId = tsAccountId;
	}

	/**
	 * Only one placeholder exists, so index 1 carries TS_ACCOUNT_ID.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		int parameterIndex = 1;
		statement.setLong(parameterIndex++, m_tsAccountId);
	}
}
