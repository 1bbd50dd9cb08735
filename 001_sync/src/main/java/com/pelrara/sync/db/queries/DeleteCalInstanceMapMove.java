/*
 * Deletes every cal_instance_map row of one account, across all appointments and devices, with the
 * account id as the only bound parameter. Static entry points run the statement in one of three
 * ways: with the current executor, with the executor from MoveManagerStatementExecuter, or with a
 * new EnterpriseMigrationStatementExecutor. Each can also pass an ISQLExceptionFilter. The two
 * executor-swapping variants set the thread default before executing and reset it in finally.
 */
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
 *  delete from CAL_INSTANCE_MAP where TS_ACCOUNT_ID = ? 
 */
public final class DeleteCalInstanceMapMove extends AbstractUpdateStatement{
	
	/**
	 * Filters on TS_ACCOUNT_ID alone, so for one account it removes a superset of what
	 * DeleteCalInstanceMapByAppt and DeleteCalInstanceMap remove.
	 */
	private static final String s_SQL =
	    "DELETE FROM cal_instance_map WHERE TS_ACCOUNT_ID=?";
	
	@Override
	protected String getSqlString(){
	    return s_SQL;
	}
	
	private final long m_tsAccountId;
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_tsAccountId);
	}
	
	public DeleteCalInstanceMapMove(long tsAccountId){
	    m_tsAccountId = tsAccountId;
	}
	
	public static int execute(long tsAccountId) throws PersistenceException{
		DeleteCalInstanceMapMove q = new DeleteCalInstanceMapMove(tsAccountId);
		return q.executeStatement(false, false);
	}
	
	/**
	 * Filter overload of execute. It uses the thread's current default executor unchanged.
	 */
	public static int execute(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
    	DeleteCalInstanceMapMove q = new DeleteCalInstanceMapMove(tsAccountId);
    	return q.executeStatement(filter, false, false);
    }
	
	public static int executeMoveManager(long tsAccountId) throws PersistenceException{
        // The executor comes from MoveManagerStatementExecuter.getExecuter() rather than being
        // constructed here. It is installed before the statement runs, and the finally block
        // resets the thread default even if execution throws.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        DeleteCalInstanceMapMove q = new DeleteCalInstanceMapMove(tsAccountId);
        try {
            return q.executeStatement(false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int executeMoveManager(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        DeleteCalInstanceMapMove q = new DeleteCalInstanceMapMove(tsAccountId);
        try {
            return q.executeStatement(filter,false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Same pattern, but with a new EnterpriseMigrationStatementExecutor created for each call.
     */
    public static int executeEnterpriseMigration(long tsAccountId) throws PersistenceException{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteCalInstanceMapMove q = new DeleteCalInstanceMapMove(tsAccountId);
        try {
            return q.executeStatement(false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int executeEnterpriseMigration(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteCalInstanceMapMove q = new DeleteCalInstanceMapMove(tsAccountId);
        try {
            return q.executeStatement(filter,false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
}
