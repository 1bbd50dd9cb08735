/*
 * Writes one string into the INTERVALDEFRAG column of the dbmaintenance table. The value given to
 * a static entry point is kept in a final field by the constructor. When the inherited
 * executeStatement runs the SQL from getSqlString, setParameters binds that value to the single
 * placeholder. Enterprise-migration variants run this under a thread-wide
 * EnterpriseMigrationStatementExecutor that a finally block resets, and the filter overloads
 * forward an ISQLExceptionFilter.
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

public final class UpdateIntervalDefrag extends AbstractUpdateStatement
{
	/**
	 * With no WHERE clause, every row of dbmaintenance receives the same value.
	 */
	private static final String s_SQL = "UPDATE dbmaintenance SET INTERVALDEFRAG=?";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)SET INTERVALDEFRAG=?");

    /**
     * Nothing here checks the format of this value; it reaches the database exactly as passed, as
     * a string.
     */
    private final String m_intervDefrag;

	public UpdateIntervalDefrag(final String intervDefrag)
	{
        m_intervDefrag = intervDefrag;
	}
	
	public String getSqlString()
	{
		return s_SQL;
	}

    public static int execute(final String intervDefrag) throws PersistenceException
	{
        UpdateIntervalDefrag q = new UpdateIntervalDefrag(intervDefrag);
        // The second flag is true here, while the counter and sync-time updates pass false for
        // both flags.
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(final String intervDefrag) throws PersistenceException
    {
        // Setting the executor before the try lets the finally block undo it whether
        // executeStatement returns or throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateIntervalDefrag q = new UpdateIntervalDefrag(intervDefrag);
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
            final String intervDefrag, ISQLExceptionFilter filter) throws PersistenceException
    {
        UpdateIntervalDefrag q = new UpdateIntervalDefrag(intervDefrag);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(
            final String intervDefrag, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateIntervalDefrag q = new UpdateIntervalDefrag(intervDefrag);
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
		// Index 1 is the only ? in s_SQL.
		statement.setString(1, m_intervDefrag);
	}
}
