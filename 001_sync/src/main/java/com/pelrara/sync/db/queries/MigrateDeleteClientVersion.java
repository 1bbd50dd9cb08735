/*
 * Deletes the client_versions rows that match both a client type and a version string. Static
 * helpers create an instance, and setParameters binds the type and version in placeholder order
 * before the inherited executeStatement runs the DELETE and returns the update count. The
 * enterprise-migration overloads install a thread-level executor around the call and reset it in
 * finally, and the filter overloads pass an ISQLExceptionFilter through to executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class MigrateDeleteClientVersion extends AbstractUpdateStatement
{
	/**
	 * Both conditions must match, so a row is deleted only when its client type and its version
	 * are both equal to the given values.
	 */
	private static final String s_SQL = "DELETE FROM client_versions WHERE CLIENTTYPE=? AND VERSION=?";
	private static final String tableName;
	static {
		// Template in @tab notation, used only to compute tableName.
		String origSql = "delete from @tab(CLIENT_VERSIONS)where clientType=? and version=?";
		tableName = SqlCalendarUtils.getTableNameFromSQL(origSql);
	}

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	private final int m_clientType ;
	/**
	 * Bound with setString, so a null version binds SQL NULL, and the "=" comparison then matches
	 * no rows.
	 */
	private final String m_version ;

	/**
	 * Runs without a filter, with false as both flags, and returns the number of rows removed.
	 */
	public static int execute(int clientType, String version) throws PersistenceException
	{
		MigrateDeleteClientVersion q = new MigrateDeleteClientVersion(clientType,version);
		return q.executeStatement(false, false);
	}
	
	/**
	 * Executes the prepared statement for Enterprise migration.
	 * 
	 * @param clientType Client Type
	 * @param version
	 * @return Update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(int clientType, String version) throws PersistenceException 
	{
        // Set before constructing the statement so it takes effect for the whole execution on this
        // thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateDeleteClientVersion q = new MigrateDeleteClientVersion(clientType,version);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Always reset, even when the delete throws, so later statements on the thread do not
            // inherit it.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
	}

	/**
	 * Same delete as execute, with SQLExceptions routed through the given filter.
	 */
	public static int execute(int clientType, String version, ISQLExceptionFilter filter) throws PersistenceException
	{
		MigrateDeleteClientVersion q = new MigrateDeleteClientVersion(clientType,version);
		return q.executeStatement(filter, false, false);
	}
	
	/**
	 * Executes the prepared statement for Enterprise migration.
	 * 
	 * @param clientType Client Type
	 * @param version
	 * @param filter SQLException filter to process. It may be null.
	 * @return Update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(int clientType, String version, ISQLExceptionFilter filter) throws PersistenceException
	{
        // Same set, execute, reset-in-finally pattern as the unfiltered overload, plus the filter.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MigrateDeleteClientVersion q = new MigrateDeleteClientVersion(clientType,version);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
	}

	public MigrateDeleteClientVersion(int clientType, String version)
	{
		// Binds this statement to the executor returned by
		// SimpleDerbyStatementExecuter.getExecuter().
		super(SimpleDerbyStatementExecuter.getExecuter());
		m_clientType = clientType;
		m_version=version;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement)throws SQLException
	{
		// Binding order must follow the placeholders: client type at 1, version at 2.
		statement.setInt(1, m_clientType);
		statement.setString(2, m_version);
	}

}
