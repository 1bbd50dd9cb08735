package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdatePercentDefrag extends AbstractUpdateStatement {
	
	/**
	 * With no WHERE clause every row of dbmaintenance gets the new PERCENTDEFRAG value.
	 */
	private static final String s_SQL = 
		"UPDATE dbmaintenance SET PERCENTDEFRAG=?";
		
	/**
	 * tableName is not read here; it must name the same table as s_SQL.
	 */
	private static final String tableName = 
		SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)SET PERCENTDEFRAG=?");
		
	public String getSqlString() {
		return s_SQL;
	}
	
	/**
	 * Executes this UpdatePercentDefrag statement with the given parameters.
	 * 
	 * @param percentDefrag
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int execute(String percentDefrag) throws PersistenceException{
        UpdatePercentDefrag q = new UpdatePercentDefrag(percentDefrag);
        // The count of rows changed is returned; zero means dbmaintenance has no rows.
        return q.executeStatement(false, true);
    }
    
	/**
	 * Executes this UpdatePercentDefrag statement with the given parameters for an Enterprise migration.
	 * 
	 * @param percentDefrag
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String percentDefrag) throws PersistenceException{
	    // Set before the statement runs and reset in finally, so the migration executor never
	    // outlives this call on the thread.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdatePercentDefrag q = new UpdatePercentDefrag(percentDefrag);
        int ret;
		try {
		    ret = q.executeStatement(false, true);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * As execute(percentDefrag) except that the passed
     * exception filter will be used to filter out selected SQLExceptions that would
     * otherwise be thrown as a PersistenceException. 
     *  
     * @param percentDefrag
     * @param filter
     * @return update count
     * @throws PersistenceException
     */
    public static int execute(String percentDefrag, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdatePercentDefrag  q = new UpdatePercentDefrag(percentDefrag);
        return q.executeStatement(filter, false, true);
    }

	/**
	 * As executeEnterpriseMigration(percentDefrag) except that the passed
	 * exception filter will be used to filter out selected SQLExceptions that would
	 * otherwise be thrown as a PersistenceException. 
	 *
	 * @param percentDefrag
	 * @param filter
	 * @return update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String percentDefrag, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdatePercentDefrag  q = new UpdatePercentDefrag(percentDefrag);
        int ret;
		try {
		    ret = q.executeStatement(filter, false, true);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    private final String m_percentDefrag; 
    
    public UpdatePercentDefrag(String percentDefrag) {
		m_percentDefrag = percentDefrag; 
	}

	protected void setParameters(PreparedStatement statement)
		throws SQLException {
			// The percentage is bound as a string; no numeric or 0 to 100 range check is made
			// here.
			statement.setString(1, m_percentDefrag);
	}
	

    

}
