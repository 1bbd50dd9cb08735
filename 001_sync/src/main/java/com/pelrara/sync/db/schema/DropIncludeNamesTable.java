/*
 * Drops the whole includenames table, not just an index or a constraint. Each static method
 * creates a new instance and runs its constant SQL through executeStatement. The
 * enterprise-migration methods bracket that run by setting an EnterpriseMigrationStatementExecutor
 * as the thread default and resetting it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

final public class DropIncludeNamesTable
	extends AbstractUpdateStatement
{
    /**
     * A whole-table drop with no parameters, the same for every database.
     */
    private static final String s_SQL = "DROP TABLE includenames ";

	public DropIncludeNamesTable() {
	}

	@Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute() throws PersistenceException
    {
        DropIncludeNamesTable stmt = new DropIncludeNamesTable();
        // Returns the int that executeStatement reports and touches no thread setting.
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropIncludeNamesTable stmt = new DropIncludeNamesTable();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // Always runs after the statement, whether it returns or throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropIncludeNamesTable stmt = new DropIncludeNamesTable();
        return stmt.executeStatement(filter, false, true);
    }

    /**
     * Combines the filter pass-through with the thread-default swap of the method above.
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropIncludeNamesTable stmt = new DropIncludeNamesTable();
        try
        {
            return stmt.executeStatement(filter, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Left empty because the DDL has no ? markers.
     */
    protected void setParameters(java.sql.PreparedStatement statement)
        throws java.sql.SQLException
    {
    }
}
