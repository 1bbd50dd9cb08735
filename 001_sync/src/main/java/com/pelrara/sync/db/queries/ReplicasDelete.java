package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes all replicas rows for one account ID; zero rows matching gives a count of 0, not an
 * error.
 */
public final class ReplicasDelete extends AbstractUpdateStatement
{
    
    private static final String s_SQL = "DELETE FROM replicas WHERE ACCOUNT_ID=?";
    
    private static final String tableName = SqlCalendarUtils
    .getTableNameFromSQL("DELETE FROM @tab(Replicas)" +
    		"where ACCOUNT_ID=?");
    
    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    /**
     * Execute the statement in the thread default statement executer.
     * @param param the value of the parameter
     * @return the number of rows updated
     * @exception PersistenceException thrown if the statement fails to execute.
     */
    public static int execute( long param ) throws PersistenceException
    {
        ReplicasDelete q = new ReplicasDelete( param );
        // Both flags false, unlike ReplicaDeleteUserSql, which passes true for the second flag on
        // the same delete.
        return q.executeStatement( false, false );
    }
    
    /**
     * Execute the statement in an enterprise migration statement executer, and reset default statement executer
     * to its value on entry.
     * @param param the value of the parameter
     * @return the number of rows updated
     * @exception PersistenceException thrown if the statement fails to execute.
     */
    public static int executeEnterpriseMigration( long param ) throws PersistenceException
    {
    	// The thread default is replaced for the duration of this one statement and restored in
    	// finally, so later statements on the thread use the previous executer.
    	StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
    	ReplicasDelete q = new ReplicasDelete( param );
    	int ret;
    	try {
    		ret = q.executeStatement( false, false );
    	} finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	return ret;
    }
    
    /**
     * Execute the statement in the thread default statement executer.
     * @param param the value of the parameter
     * @param filter the exception filter to use for this execution
     * @return the number of rows updated
     * @exception PersistenceException thrown if the statement fails to execute.
     */
    public static int execute( long param, ISQLExceptionFilter filter ) throws PersistenceException
    {
        ReplicasDelete q = new ReplicasDelete( param );
        return q.executeStatement( filter, false, false );
    }
    
    /**
     * Execute the statement in an enterprise migration statement executer, and reset default statement executer
     * to its value on entry.
     * @param param the value of the parameter
     * @param filter the exception filter to use for this execution
     * @return the number of rows updated
     * @exception PersistenceException thrown if the statement fails to execute.
     */
    public static int executeEnterpriseMigration( long param, ISQLExceptionFilter filter ) throws PersistenceException
    {
    	// Filter variant of the migration path; reset still happens in finally if the filter lets
    	// the exception through.
    	StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
    	ReplicasDelete q = new ReplicasDelete( param );
    	int ret;
    	try {
    		ret = q.executeStatement( filter, false, false );
    	} finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	return ret;
    }
    
    private final long m_accountId;
    
    public ReplicasDelete( long accountId )
    {
        super();
        m_accountId = accountId;
    }
    
    @Override
    protected void setParameters( PreparedStatement statement ) throws SQLException
    {
        int col = 1;
        // Binds the account ID to the single ? in s_SQL.
        statement.setLong( col++, m_accountId );
    }
}
