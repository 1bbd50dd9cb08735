/*
 * Drops the index IDX_SEC_RECORDS_2 on sec_records. getSqlString chooses the SQL form for each
 * database, because the DROP INDEX syntax differs between them. The static entry points build a
 * fresh instance and run it through the inherited executeStatement. The enterprise-migration ones
 * install an EnterpriseMigrationStatementExecutor as the thread's default for that one call and
 * reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

final public class DropIndexOnSecRecords
    extends AbstractUpdateStatement
{
    private static final String s_SQLDB2 = "DROP INDEX IDX_SEC_RECORDS_2";
    /**
     * Table-qualified table.index form, used as the fallback for any database not matched as DB2,
     * Cloudscape or MySQL.
     */
    private static final String s_SQLServer = "DROP INDEX sec_records.IDX_SEC_RECORDS_2";
	/**
	 * MySQL names the table in an ON clause instead of as a qualifier.
	 */
	private static final String s_MySQL = "DROP INDEX IDX_SEC_RECORDS_2 on sec_records";
	private static final String s_SQLCloudscape = "DROP INDEX IDX_SEC_RECORDS_2";

	public DropIndexOnSecRecords() {
	}

	@Override
    public String getSqlString()
    {
        // The checks run in the order DB2, Cloudscape, MySQL. On MySQL the first two tests fail
        // and the third returns "DROP INDEX IDX_SEC_RECORDS_2 on sec_records". A database matched
        // by none of them gets "DROP INDEX sec_records.IDX_SEC_RECORDS_2".
        if(this.isDB2()) {
            return s_SQLDB2;
        }
        else if(this.isCloudscape())
		{
			return s_SQLCloudscape;
		}
		else if ( this.isMySQL() ) {
			return s_MySQL;
		}
        return s_SQLServer;
    }

    public static int execute() throws PersistenceException
    {
        DropIndexOnSecRecords stmt = new DropIndexOnSecRecords();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropIndexOnSecRecords stmt = new DropIndexOnSecRecords();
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
        DropIndexOnSecRecords stmt = new DropIndexOnSecRecords();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropIndexOnSecRecords stmt = new DropIndexOnSecRecords();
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
