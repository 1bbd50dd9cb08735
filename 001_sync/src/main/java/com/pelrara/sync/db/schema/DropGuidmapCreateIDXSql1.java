/*
 * Drops the index IDX_GUIDMAP_1. getSqlString supplies the fixed DDL to the inherited
 * executeStatement. Four static entry points cover the plain and enterprise-migration paths, each
 * with or without an ISQLExceptionFilter. The migration paths swap in an
 * EnterpriseMigrationStatementExecutor as the thread default for the length of one call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

final public class DropGuidmapCreateIDXSql1
    extends AbstractUpdateStatement
{
    /**
     * Unqualified DROP INDEX form, sent as it is to every database; the trailing space is part of
     * the text.
     */
    private static final String s_SQL = "DROP INDEX IDX_GUIDMAP_1 ";

	public DropGuidmapCreateIDXSql1() {
	}

	@Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute() throws PersistenceException
    {
        DropGuidmapCreateIDXSql1 stmt = new DropGuidmapCreateIDXSql1();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // The setting applies to the whole thread, so it is paired with the reset in the finally
        // block below.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGuidmapCreateIDXSql1 stmt = new DropGuidmapCreateIDXSql1();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * A new instance is built for each call and the filter is forwarded to executeStatement.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropGuidmapCreateIDXSql1 stmt = new DropGuidmapCreateIDXSql1();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGuidmapCreateIDXSql1 stmt = new DropGuidmapCreateIDXSql1();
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
     * Empty because the DDL takes no parameters.
     */
    protected void setParameters(java.sql.PreparedStatement statement)
        throws java.sql.SQLException
    {
    }
}
