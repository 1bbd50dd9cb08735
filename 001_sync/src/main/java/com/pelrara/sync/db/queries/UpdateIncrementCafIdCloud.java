/*
 * Adds one to the GUIDNEXT counter in the guidnext table through a statement that takes no
 * parameters. Each static entry point builds a fresh instance and hands it to the inherited
 * executeStatement, which runs the SQL from getSqlString after calling setParameters. The
 * enterprise-migration variants make an EnterpriseMigrationStatementExecutor the calling thread's
 * default executor for that one call and reset it afterwards. The filter overloads pass an
 * ISQLExceptionFilter through unchanged.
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

public final class UpdateIncrementCafIdCloud extends AbstractUpdateStatement
{
	/**
	 * There is no WHERE clause, so every row of guidnext is incremented. The addition happens
	 * inside the database, so no earlier read of the value is needed.
	 */
	private static final String s_SQL = "UPDATE guidnext SET GUIDNEXT=GUIDNEXT+1";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(GUIDNEXT)SET GUIDNEXT=GUIDNEXT+1");

	public UpdateIncrementCafIdCloud()
	{
	}
	
	public String getSqlString()
	{
		return s_SQL;
	}

    public static int execute() throws PersistenceException
	{
        UpdateIncrementCafIdCloud q = new UpdateIncrementCafIdCloud();
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // The thread default is set before the try, so the finally block always resets it. This
        // also holds when executeStatement throws, so the thread does not keep the migration
        // executor after a failure.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateIncrementCafIdCloud q = new UpdateIncrementCafIdCloud();
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException
    {
        UpdateIncrementCafIdCloud q = new UpdateIncrementCafIdCloud();
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateIncrementCafIdCloud q = new UpdateIncrementCafIdCloud();
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Left empty because s_SQL has no ? placeholders to bind.
     */
    protected void setParameters(PreparedStatement statement) 
		throws SQLException
	{
	}
}
