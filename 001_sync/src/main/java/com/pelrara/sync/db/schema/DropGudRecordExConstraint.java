/*
 * Drops the check constraint CK_TS_GUD_REC_EX_1 from TS_GUD_RECORD_EX. Each static entry point
 * builds a fresh instance and calls the inherited executeStatement, which takes its SQL from
 * getSqlString. The enterprise-migration variants first set an
 * EnterpriseMigrationStatementExecutor as the thread's default executor and reset it in a finally
 * block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

final public class DropGudRecordExConstraint
    extends AbstractUpdateStatement
{
    private static final String s_SQL = "ALTER TABLE TS_GUD_RECORD_EX DROP CHECK CK_TS_GUD_REC_EX_1";

	public DropGudRecordExConstraint() {
	}

	@Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute() throws PersistenceException
    {
        DropGudRecordExConstraint stmt = new DropGudRecordExConstraint();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // Installed before the statement is built and run, so the thread default is in place when
        // executeStatement is called.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGudRecordExConstraint stmt = new DropGudRecordExConstraint();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // Runs even when executeStatement throws, so the reset follows every call of this
            // method.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Same as execute(), except that the filter is passed through to executeStatement.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropGudRecordExConstraint stmt = new DropGudRecordExConstraint();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGudRecordExConstraint stmt = new DropGudRecordExConstraint();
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
     * The SQL has no parameter markers, so nothing is bound.
     */
    protected void setParameters(java.sql.PreparedStatement statement)
        throws java.sql.SQLException
    {
    }
}
