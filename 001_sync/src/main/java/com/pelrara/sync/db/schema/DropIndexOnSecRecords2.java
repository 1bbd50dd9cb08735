/*
 * Drops the index IDX_SEC_RECORDS_2 from sec_records. getSqlString picks the DROP INDEX syntax at
 * run time from the base class's isDB2, isCloudscape and isMySQL checks. Callers use the static
 * methods, which each run a new instance through executeStatement. The enterprise-migration
 * variants set an EnterpriseMigrationStatementExecutor as the thread default beforehand and reset
 * it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

final public class DropIndexOnSecRecords2
    extends AbstractUpdateStatement
{
    /**
     * DB2 and Cloudscape take the bare index name, so these two constants hold the same text.
     */
    private static final String s_SQLDB2 = "DROP INDEX IDX_SEC_RECORDS_2";
    private static final String s_SQLServer = "DROP INDEX sec_records.IDX_SEC_RECORDS_2";
	private static final String s_MySQL = "DROP INDEX IDX_SEC_RECORDS_2 on sec_records";
	private static final String s_SQLCloudscape = "DROP INDEX IDX_SEC_RECORDS_2";

	public DropIndexOnSecRecords2() {
	}

	@Override
    public String getSqlString()
    {
        // The SQL Server form is the default: a database that none of the three checks matches
        // falls through to "DROP INDEX sec_records.IDX_SEC_RECORDS_2".
        if(this.isDB2()) {
            return s_SQLDB2;
        }
        else if(this.isCloudscape())
		{
			return s_SQLCloudscape;
		}
		else if ( this.isMySQL() ) {
			// The MySQL form puts the table after ON instead of prefixing it to the index.
			return s_MySQL;
		}
        return s_SQLServer;
    }

    public static int execute() throws PersistenceException
    {
        DropIndexOnSecRecords2 stmt = new DropIndexOnSecRecords2();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropIndexOnSecRecords2 stmt = new DropIndexOnSecRecords2();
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
        DropIndexOnSecRecords2 stmt = new DropIndexOnSecRecords2();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropIndexOnSecRecords2 stmt = new DropIndexOnSecRecords2();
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
     * None of the four forms has placeholders, so nothing is bound.
     */
    protected void setParameters(java.sql.PreparedStatement statement)
        throws java.sql.SQLException
    {
    }
}
