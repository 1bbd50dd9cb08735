/*
 * Deletes every row of the sendmail table with one unconditional DELETE that takes no parameters.
 * Static execute methods build an instance, run it with both flags false, optionally passing an
 * ISQLExceptionFilter, and return the int from executeStatement; the EnterpriseMigration variants
 * do the same under a different thread-default executor that is reset in a finally block.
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

public final class SendMailClear extends AbstractUpdateStatement {
    private static final String s_SQL = "DELETE FROM sendmail ";

    public String getSqlString() {
        return s_SQL;
    }


	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("DELETE FROM @tab(SENDMAIL)");




	/**
	 * Passes false for both flags rather than the configured NTS_DB_AUTO_COMMIT value that the
	 * select queries read.
	 */
	public static int execute() throws PersistenceException {
        SendMailClear q = new SendMailClear();
        return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
	    // Reset happens in finally, so an exception from the delete cannot leave the migration
	    // executor as this thread's default.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    SendMailClear q = new SendMailClear();
	    int ret;
	    try {
	        ret = q.executeStatement(false, false);
	    } finally {
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return ret;
	}


	/**
	 * Same as execute() except that the given filter is handed to executeStatement along with the
	 * flags.
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        SendMailClear q = new SendMailClear();
        return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    SendMailClear q = new SendMailClear();
	    int ret;
	    try {
	        ret = q.executeStatement(filter, false, false);
	    } finally {
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return ret;
	}

	/** Constructor
	 */
	public SendMailClear() {
         }
    /** set statement parameters
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }


}
