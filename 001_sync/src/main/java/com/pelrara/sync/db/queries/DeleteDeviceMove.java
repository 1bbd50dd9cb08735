/*
 * Deletes all device rows whose USERNAME equals the given name, regardless of device id. The
 * username is kept in a final field and bound as the only parameter. Static methods create a fresh
 * instance per call and run it through executeStatement with the current executor, the
 * move-manager executor or a new enterprise-migration executor, each with or without an
 * ISQLExceptionFilter.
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
 * 
 *Delete from DEVICE where USERNAME = ?
 */
public final class DeleteDeviceMove extends AbstractUpdateStatement{

	/**
	 * Unlike DeleteDeviceWithDeviceIdandUsername, there is no DEVICEID condition here, so a user
	 * with several devices loses every one of those rows.
	 */
	private static final String s_SQL =
		"DELETE FROM device WHERE USERNAME=?";

	@Override
	protected String getSqlString() {
		return s_SQL;
	}

	private final String m_username;

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setString( 1, m_username );
	}

	public DeleteDeviceMove( String username ) {
		m_username = username;
	}

	public static int execute( String username ) throws PersistenceException{
	    DeleteDeviceMove q = new DeleteDeviceMove( username );
	    return q.executeStatement(false, false);
	}
	
	/**
	 * Runs with whatever executor the thread currently has, passing the filter to
	 * executeStatement.
	 */
	public static int execute(String username, ISQLExceptionFilter filter) throws PersistenceException {
    	DeleteDeviceMove q = new DeleteDeviceMove( username );
    	return q.executeStatement(filter, false, false);
    }
	
	public static int executeMoveManager(String username) throws PersistenceException{
        // Installed before executing. The finally block resets the thread default so it does not
        // leak into later statements on this thread, even if execution throws.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        DeleteDeviceMove q = new DeleteDeviceMove( username );
        try {
            return q.executeStatement(false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Combines the move-manager executor with a filter passed to executeStatement.
     */
    public static int executeMoveManager(String username, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        DeleteDeviceMove q = new DeleteDeviceMove( username );
        try {
            return q.executeStatement(filter,false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
	
    public static int executeEnterpriseMigration(String username) throws PersistenceException{
        // A new EnterpriseMigrationStatementExecutor is constructed for each call and removed
        // again in finally.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteDeviceMove q = new DeleteDeviceMove( username );
        try {
            return q.executeStatement(false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int executeEnterpriseMigration(String username, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteDeviceMove q = new DeleteDeviceMove( username );
        try {
            return q.executeStatement(filter,false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
}
