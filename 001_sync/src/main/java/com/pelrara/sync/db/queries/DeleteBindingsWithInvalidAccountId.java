/*
 * Deletes orphaned rows from bind, meaning rows whose ACCOUNT_ID matches no row in account.
 * getSqlString chooses the statement text by database dialect each time it is called, using
 * dialect checks inherited from the base class. Each static method creates a new instance,
 * executes it and returns the int from executeStatement. The migration variants put an
 * EnterpriseMigrationStatementExecutor in place as the thread's default executer before the call
 * and reset it in finally. No parameters are bound.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DeleteBindingsWithInvalidAccountId extends AbstractUpdateStatement {

    /**
     * For example, a bind row with ACCOUNT_ID 7 is deleted when account has no row with 7 and kept
     * when one exists; a row with a NULL ACCOUNT_ID is deleted too, because the equality is never
     * true for NULL.
     */
    private static final String s_SQLDB2 = "DELETE FROM " +
            "bind  " +
            "B WHERE NOT EXISTS(SELECT 1 FROM " +
            "account  " +
            "A WHERE B.ACCOUNT_ID=A.ACCOUNT_ID)";
    /**
     * SQL Server form: the alias B is named between DELETE and FROM, the T-SQL way of deleting
     * from an aliased table.
     */
    private static final String s_SQLServer =  "DELETE B FROM " +
            "bind  " +
            "B WHERE NOT EXISTS(SELECT 1 FROM " +
            "account  " +
            "A WHERE B.ACCOUNT_ID=A.ACCOUNT_ID)";
    /**
     * The DB2, Cloudscape and MySQL strings hold identical text; only the SQL Server form differs.
     */
    private static final String s_SQLCloudscape = "DELETE FROM " +
            "bind  " +
            "B WHERE NOT EXISTS(SELECT 1 FROM " +
            "account  " +
            "A WHERE B.ACCOUNT_ID=A.ACCOUNT_ID)";
    private static final String s_MySQL = "DELETE FROM " +
            "bind  " +
            "B WHERE NOT EXISTS(SELECT 1 FROM " +
            "account  " +
            "A WHERE B.ACCOUNT_ID=A.ACCOUNT_ID)";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("delete @sql(b)from @tab(BIND;b)where not exists(select 1 from @tab(ACCOUNT;a)where b.account_id=a.account_id)");

    /**
     * The checks run in the order SQL Server, MySQL, Cloudscape, and a database that matches none
     * of them gets the DB2 text.
     */
    @Override public String getSqlString() {
        if (isSQLServer()) {
            return s_SQLServer;
        }
        else if (isMySQL()) {
            return s_MySQL;
        }
        else return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
    }

    /**
     * Batch or single execution version.
     *
     * @throws PersistenceException
     */
	public static int execute() throws PersistenceException {
		DeleteBindingsWithInvalidAccountId q = new DeleteBindingsWithInvalidAccountId();
		// Both flags are false, as in the other entry points here.
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteBindingsWithInvalidAccountId q = new DeleteBindingsWithInvalidAccountId();
			ret = q.executeStatement(false, false);
		} finally {
			// In finally so a failing delete cannot leave the migration executer as this thread's
			// default for later statements.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Execute with ISQLExceptionFilter, batch or single execution version.
     *
     * @param  filter ISQLExceptionFilter object
     * @throws PersistenceException
     */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		DeleteBindingsWithInvalidAccountId q = new DeleteBindingsWithInvalidAccountId();
		// Same statement and flags; only the filter is forwarded.
		return q.executeStatement(filter, false, false);
	}

	/**
	 * Execute with ISQLExceptionFilter, batch or single for the enterprise migration execution version.
	 *
	 * @param  filter ISQLExceptionFilter object
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteBindingsWithInvalidAccountId q = new DeleteBindingsWithInvalidAccountId();
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Empty because none of the four statement texts has a placeholder.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {

    }
}
