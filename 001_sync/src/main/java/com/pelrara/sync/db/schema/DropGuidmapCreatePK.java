/*
 * Drops the primary-key constraint PK_GUIDMAP from the guidmap table. The statement has no
 * parameters and one fixed SQL text. The static methods create a throwaway instance and run it
 * through executeStatement, and the enterprise-migration variants make an
 * EnterpriseMigrationStatementExecutor the thread's default for the length of the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

final public class DropGuidmapCreatePK
    extends AbstractUpdateStatement
{
    /**
     * This ALTER TABLE ... DROP CONSTRAINT form is used for all databases, since getSqlString does
     * not branch.
     */
    private static final String s_SQL = "ALTER TABLE guidmap DROP CONSTRAINT PK_GUIDMAP";

	public DropGuidmapCreatePK() {
	}

	@Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute() throws PersistenceException
    {
        DropGuidmapCreatePK stmt = new DropGuidmapCreatePK();
        // Runs under the thread's current default executor, which this method leaves as it is.
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGuidmapCreatePK stmt = new DropGuidmapCreatePK();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // Placed in finally, so a failed drop still reaches the reset of the thread setting
            // made above.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Filter variant of execute(); the filter is the only thing added to the call.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropGuidmapCreatePK stmt = new DropGuidmapCreatePK();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropGuidmapCreatePK stmt = new DropGuidmapCreatePK();
        try
        {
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
