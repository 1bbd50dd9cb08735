/*
 * Deletes client_versions rows whose CLIENTTYPE and VERSION equal the given values. Static entry
 * points build an instance with the type and version and call the inherited executeStatement,
 * which runs getSqlString and binds the values through setParameters. Migration variants
 * temporarily make an EnterpriseMigrationStatementExecutor the thread's default executor and reset
 * it in finally. Filter variants forward an ISQLExceptionFilter to executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class ClientVersionDelete extends AbstractUpdateStatement  {
		private static final String s_SQL = "DELETE FROM client_versions WHERE CLIENTTYPE=? AND VERSION=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(CLIENT_VERSIONS)where CLIENTTYPE=? and VERSION=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
	/**
	 * Example: execute(2, "1.0") targets every row with CLIENTTYPE 2 and VERSION '1.0' and returns
	 * the int given by executeStatement. Both flags are false.
	 */
	public static int execute (int clientType, String version) throws PersistenceException
	{
		ClientVersionDelete q = new ClientVersionDelete(clientType, version);
		return q.executeStatement(false,false);
	}

	
	public static int executeEnterpriseMigration (int clientType, String version) throws PersistenceException
	{
		 // Set before the statement and reset in finally, so a failed delete still restores the
		 // thread's default executor.
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            ClientVersionDelete q = new ClientVersionDelete(clientType, version);
            int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return ret;
    }
	
	
	public static int execute(int clientType, String version, ISQLExceptionFilter filter) throws PersistenceException
	{
		ClientVersionDelete q = new ClientVersionDelete(clientType, version);
		// The same delete as the two-argument execute, with the filter forwarded to
		// executeStatement.
		return q.executeStatement(filter,false,false);
	}

	
	public static int executeEnterpriseMigration(int clientType, String version, ISQLExceptionFilter filter) throws PersistenceException
	{
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            ClientVersionDelete q = new ClientVersionDelete(clientType, version);
            int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return ret;
    }
    
	private final int m_clientType;
	private final String m_version;
        
	public ClientVersionDelete (int clientType, String version) {
		m_clientType        = clientType;
		m_version           = version;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Index 1 takes the int type and index 2 the version string, in the order the placeholders
		// appear in the WHERE clause.
		statement.setInt(1,m_clientType);
		statement.setString(2,m_version);
	}
}
