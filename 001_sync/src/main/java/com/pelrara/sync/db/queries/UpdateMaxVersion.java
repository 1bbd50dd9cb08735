package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateMaxVersion extends AbstractUpdateStatement {
	
	/**
	 * There is no WHERE clause, so every row of schemaversion receives the same MAXVERSION.
	 */
	private static final String s_SQL = 
		"UPDATE schemaversion SET MAXVERSION=?";
		
	/**
	 * tableName is unused in this class and must name the same table as s_SQL.
	 */
	private static final String tableName = 
		SqlCalendarUtils.getTableNameFromSQL("update @tab(schemaversion)set maxversion=?");
		
	public String getSqlString() {
		return s_SQL;
	}
	
	/**
	 * Executes this UpdateMaxVersion statement with the given parameters.
	 * 
	 * <pre>Sets version information for schema
	 * </pre>
	 * 
	 * 
	 * @param maxVersion
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int execute(String maxVersion) throws PersistenceException{
        UpdateMaxVersion q = new UpdateMaxVersion(maxVersion);
        // Unlike the other updates in this package, the second flag is false; executeStatement is
        // given a different setting for schema version writes.
        return q.executeStatement(false, false);
    }
    
	/**
	 * Executes this UpdateMaxVersion statement with the given parameters for an Enterprise migration.
	 * 
	 * <pre>Sets version information for schema
	 * </pre>
	 * 
	 * @param maxVersion
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String maxVersion) throws PersistenceException{
	    // The thread default executor is reset in finally, so a failed version write cannot leave
	    // migration routing active.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateMaxVersion q = new UpdateMaxVersion(maxVersion);
        int ret;
		try {
		    ret = q.executeStatement(false, false);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * As execute(maxVersion) except that the passed
     * exception filter will be used to filter out selected SQLExceptions that would
     * otherwise be thrown as a PersistenceException. 
     *  
     * @param maxVersion
     * @param filter
     * @return update count
     * @throws PersistenceException
     */
    public static int execute(String maxVersion, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateMaxVersion  q = new UpdateMaxVersion(maxVersion);
        return q.executeStatement(filter, false, false);
    }

	/**
	 * As executeEnterpriseMigration(maxVersion) except that the passed
	 * exception filter will be used to filter out selected SQLExceptions that would
	 * otherwise be thrown as a PersistenceException. 
	 *
	 * @param maxVersion
	 * @param filter
	 * @return update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String maxVersion, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateMaxVersion  q = new UpdateMaxVersion(maxVersion);
        int ret;
		try {
		    ret = q.executeStatement(filter, false, false);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    private final String m_maxVersion; 
    
    public UpdateMaxVersion(String maxVersion) {
		m_maxVersion = maxVersion; 
	}

	protected void setParameters(PreparedStatement statement)
		throws SQLException {
			// maxVersion is bound as a string, so whatever form the caller passes is stored
			// without conversion.
			statement.setString(1, m_maxVersion);
	}
	

    

}
