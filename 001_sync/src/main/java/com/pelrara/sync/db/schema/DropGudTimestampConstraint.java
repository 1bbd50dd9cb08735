/*
 * Removes the check constraint CK_TS_GUD_TSTAMP_1 from TS_GUD_TIMESTAMP using the inherited
 * executeStatement, which reads the DDL back through getSqlString. The plain entry points leave
 * the thread's default executor untouched. The enterprise-migration ones first set an
 * EnterpriseMigrationStatementExecutor as the thread default, then reset it when the call ends,
 * even on failure.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

final public class DropGudTimestampConstraint
    extends AbstractUpdateStatement
{
    /**
     * Constant DDL that getSqlString returns unchanged for every database.
     */
    private static final String s_SQL = "ALTER TABLE TS_GUD_TIMESTAMP DROP CHECK CK_TS_GUD_TSTAMP_1";

	public DropGudTimestampConstraint() {
	}

	@Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute() throws PersistenceException
    {
        DropGudTimestampConstraint stmt = new DropGudTimestampConstraint();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // Must come before executeStatement so that the statement runs under the migration
        // executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGudTimestampConstraint stmt = new DropGudTimestampConstraint();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // The finally block makes sure the reset happens even if the drop throws
            // PersistenceException.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropGudTimestampConstraint stmt = new DropGudTimestampConstraint();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGudTimestampConstraint stmt = new DropGudTimestampConstraint();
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
     * Nothing to bind, because the statement text has no placeholders.
     */
    protected void setParameters(java.sql.PreparedStatement statement)
        throws java.sql.SQLException
    {
    }
}
