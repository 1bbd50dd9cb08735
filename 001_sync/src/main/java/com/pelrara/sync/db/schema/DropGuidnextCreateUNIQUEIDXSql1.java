/*
 * Drops the index IDX_GUIDNEXT_1 with a fixed DROP INDEX statement run by the inherited
 * executeStatement. The four static entry points differ in two ways. One is whether an
 * ISQLExceptionFilter is passed through. The other is whether an
 * EnterpriseMigrationStatementExecutor is installed as the thread's default executor around the
 * call and reset in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

final public class DropGuidnextCreateUNIQUEIDXSql1
    extends AbstractUpdateStatement
{
    /**
     * Same text for every database; getSqlString returns it without checking the database type.
     */
    private static final String s_SQL = "DROP INDEX IDX_GUIDNEXT_1 ";

	public DropGuidnextCreateUNIQUEIDXSql1() {
	}

	@Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute() throws PersistenceException
    {
        DropGuidnextCreateUNIQUEIDXSql1 stmt = new DropGuidnextCreateUNIQUEIDXSql1();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // Installed before the instance is built and run; the executor is not passed to the
        // statement, only set on the thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGuidnextCreateUNIQUEIDXSql1 stmt = new DropGuidnextCreateUNIQUEIDXSql1();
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
        DropGuidnextCreateUNIQUEIDXSql1 stmt = new DropGuidnextCreateUNIQUEIDXSql1();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGuidnextCreateUNIQUEIDXSql1 stmt = new DropGuidnextCreateUNIQUEIDXSql1();
        try
        {
            // Uses the same flags as the filtered execute(), and the finally block still undoes
            // the thread setting made above.
            return stmt.executeStatement(filter, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    protected void setParameters(java.sql.PreparedStatement statement)
        throws java.sql.SQLException
    {
    }
}
