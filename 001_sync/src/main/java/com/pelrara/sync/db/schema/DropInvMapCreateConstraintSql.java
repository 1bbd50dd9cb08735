/*
 * Drops the primary-key constraint PK_INVMAP from inv_map with a single fixed ALTER TABLE
 * statement. The static entry points create a new instance and run it through the inherited
 * executeStatement, with or without an ISQLExceptionFilter. The enterprise-migration ones make an
 * EnterpriseMigrationStatementExecutor the thread's default for the call and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

final public class DropInvMapCreateConstraintSql
    extends AbstractUpdateStatement
{
    private static final String s_SQL = "ALTER TABLE inv_map DROP CONSTRAINT PK_INVMAP";

	public DropInvMapCreateConstraintSql() {
	}

	@Override
    public String getSqlString()
    {
        // Returns the same constant for every database type.
        return s_SQL;
    }

    public static int execute() throws PersistenceException
    {
        DropInvMapCreateConstraintSql stmt = new DropInvMapCreateConstraintSql();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // The setting is scoped to the thread, which is why it is paired with the finally block
        // below rather than passed to the statement.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropInvMapCreateConstraintSql stmt = new DropInvMapCreateConstraintSql();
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
        DropInvMapCreateConstraintSql stmt = new DropInvMapCreateConstraintSql();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropInvMapCreateConstraintSql stmt = new DropInvMapCreateConstraintSql();
        try
        {
            // Forwards the caller's filter, and the reset below runs whether this call returns or
            // throws.
            return stmt.executeStatement(filter, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Empty, as the SQL has no parameters.
     */
    protected void setParameters(java.sql.PreparedStatement statement)
        throws java.sql.SQLException
    {
    }
}
