package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateNumbIDXDefrag extends AbstractUpdateStatement {
	
	/**
	 * With no WHERE clause every row of dbmaintenance gets the new NUMBIDXDEFRAG value.
	 */
	private static final String s_SQL = 
		"UPDATE dbmaintenance SET NUMBIDXDEFRAG=?";
		
	/**
	 * tableName is not read here; it must name the same table as s_SQL.
	 */
	private static final String tableName = 
		SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)SET NUMBIDXDEFRAG=?");
		
	public String getSqlString() {
		return s_SQL;
	}
	
	/**
	 * Executes this UpdateNumbIDXDefrag statement with the given parameters.
	 * 
	 * @param numbIDXDefrag
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int execute(String numbIDXDefrag) throws PersistenceException{
        UpdateNumbIDXDefrag q = new UpdateNumbIDXDefrag(numbIDXDefrag);
        // The count of rows changed is returned; zero means dbmaintenance has no rows.
        return q.executeStatement(false, true);
    }
    
	/**
	 * Executes this UpdateNumbIDXDefrag statement with the given parameters for an Enterprise migration.
	 * 
	 * @param numbIDXDefrag
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String numbIDXDefrag) throws PersistenceException{
	    // Set before the statement runs and reset in finally, so the migration executor never
	    // outlives this call on the thread.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateNumbIDXDefrag q = new UpdateNumbIDXDefrag(numbIDXDefrag);
        int ret;
		try {
		    ret = q.executeStatement(false, true);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * As execute(numbIDXDefrag) except that the passed
     * exception filter will be used to filter out selected SQLExceptions that would
     * otherwise be thrown as a PersistenceException. 
     *  
     * @param numbIDXDefrag
     * @param filter
     * @return update count
     * @throws PersistenceException
     */
    public static int execute(String numbIDXDefrag, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateNumbIDXDefrag  q = new UpdateNumbIDXDefrag(numbIDXDefrag);
        return q.executeStatement(filter, false, true);
    }

	/**
	 * As executeEnterpriseMigration(numbIDXDefrag) except that the passed
	 * exception filter will be used to filter out selected SQLExceptions that would
	 * otherwise be thrown as a PersistenceException. 
	 *
	 * @param numbIDXDefrag
	 * @param filter
	 * @return update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String numbIDXDefrag, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateNumbIDXDefrag  q = new UpdateNumbIDXDefrag(numbIDXDefrag);
        int ret;
		try {
		    ret = q.executeStatement(filter, false, true);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    private final String m_numbIDXDefrag; 
    
    public UpdateNumbIDXDefrag(String numbIDXDefrag) {
		m_numbIDXDefrag = numbIDXDefrag; 
	}

	protected void setParameters(PreparedStatement statement)
		throws SQLException {
			// The value is bound as a string even though the column name suggests a count; no
			// parsing or range check happens here.
			statement.setString(1, m_numbIDXDefrag);
	}
	

    

}
