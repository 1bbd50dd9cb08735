/*
 * Stores a string in the LASTDEFRAG column of the dbmaintenance table. The constructor keeps the
 * value, and setParameters binds it when the inherited executeStatement runs the SQL returned by
 * getSqlString. Each static entry point creates its own instance, so no state is shared between
 * calls. The enterprise-migration forms wrap the run in a thread-wide
 * EnterpriseMigrationStatementExecutor and always reset it, and the filter forms hand an
 * ISQLExceptionFilter to executeStatement.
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

public final class UpdateLastDefrag extends AbstractUpdateStatement
{
	/**
	 * There is no WHERE clause, so all rows of dbmaintenance get this value.
	 */
	private static final String s_SQL = "UPDATE dbmaintenance SET LASTDEFRAG=?";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)SET LASTDEFRAG=?");

    /**
     * Passed to the database as given, with no parsing or check of its content.
     */
    private final String m_lastDefrag;

	public UpdateLastDefrag(final String lastDefrag)
	{
        m_lastDefrag = lastDefrag;
	}
	
	public String getSqlString()
	{
		return s_SQL;
	}

    public static int execute(final String lastDefrag) throws PersistenceException
	{
        UpdateLastDefrag q = new UpdateLastDefrag(lastDefrag);
        // These are the same flag values the INTERVALDEFRAG update passes: false, then true.
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(final String lastDefrag) throws PersistenceException
    {
        // The reset in the finally block matches this call, so a failed statement does not leave
        // the migration executor as the thread default.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateLastDefrag q = new UpdateLastDefrag(lastDefrag);
        int ret;
        try
        {
            ret = q.executeStatement(false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(
            final String lastDefrag, ISQLExceptionFilter filter) throws PersistenceException
    {
        UpdateLastDefrag q = new UpdateLastDefrag(lastDefrag);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(
            final String lastDefrag, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateLastDefrag q = new UpdateLastDefrag(lastDefrag);
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    protected void setParameters(final PreparedStatement statement) 
		throws SQLException
	{
		// Binds the value to the single placeholder, at index 1.
		statement.setString(1, m_lastDefrag);
	}
}
