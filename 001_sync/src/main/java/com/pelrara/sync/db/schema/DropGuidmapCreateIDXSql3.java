/*
 * Drops the index IDX_GUIDMAP_3 by handing a constant DROP INDEX statement to
 * AbstractUpdateStatement.executeStatement. Callers choose one of the static methods. The plain
 * ones run the statement directly, while the enterprise-migration ones wrap the run between
 * setting and resetting an EnterpriseMigrationStatementExecutor as the thread's default executor.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

final public class DropGuidmapCreateIDXSql3
    extends AbstractUpdateStatement
{
    private static final String s_SQL = "DROP INDEX IDX_GUIDMAP_3 ";

	public DropGuidmapCreateIDXSql3() {
	}

	/**
	 * Ignores the database type and always yields s_SQL.
	 */
	@Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute() throws PersistenceException
    {
        DropGuidmapCreateIDXSql3 stmt = new DropGuidmapCreateIDXSql3();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // Set on the thread rather than on the instance, which is why the reset below must always
        // run.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGuidmapCreateIDXSql3 stmt = new DropGuidmapCreateIDXSql3();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropGuidmapCreateIDXSql3 stmt = new DropGuidmapCreateIDXSql3();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGuidmapCreateIDXSql3 stmt = new DropGuidmapCreateIDXSql3();
        try
        {
            // Forwards the caller's filter to executeStatement, with both flags fixed in code.
            return stmt.executeStatement(filter, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * s_SQL has no placeholders, so this method has nothing to set.
     */
    protected void setParameters(java.sql.PreparedStatement statement)
        throws java.sql.SQLException
    {
    }
}
