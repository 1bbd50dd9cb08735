/*
 * Removes the column TS_DEVICE_ID from TS_SYNC_TIMESTAMP_FOLDER. Four static methods each create a
 * fresh instance and call the inherited executeStatement with the DDL from getSqlString; two of
 * them accept an ISQLExceptionFilter and forward it. The two enterprise-migration methods set an
 * EnterpriseMigrationStatementExecutor as the thread-wide default before the call and reset it in
 * finally. This keeps the override from leaking to later statements on that thread.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropTstmpFolderDeviceIDColumn extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {

		return s_SQL;
	}

	private static final String s_SQL = "ALTER TABLE TS_SYNC_TIMESTAMP_FOLDER DROP COLUMN TS_DEVICE_ID" ;

	/**
	 * Execute the update
	 * @return number of records updated
	 */
	public static int execute()
		throws PersistenceException {

		DropTstmpFolderDeviceIDColumn stmt = new DropTstmpFolderDeviceIDColumn();

		// The value is returned as executeStatement gives it; nothing here compares it with one.
		int shouldBeOne = stmt.executeStatement(false, true);
		return shouldBeOne;
	}

	public static int executeEnterpriseMigration() throws PersistenceException{
	        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropTstmpFolderDeviceIDColumn stmt = new DropTstmpFolderDeviceIDColumn();
        // Unused on the exception path, since the exception escapes after the finally block runs.
        int ret = 0;
        try{
        // Flags are false, false; the filter overload of this method passes false, true instead.
        ret = stmt.executeStatement(false, false);
	}
	finally {
        // reset the default statement executer
        StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
        return ret;
	}


	/**
	 * Execute the update
	 * @return number of records updated
	 */
	public static int execute(ISQLExceptionFilter sqlFiter)
		throws PersistenceException {

		DropTstmpFolderDeviceIDColumn stmt = new DropTstmpFolderDeviceIDColumn();

		int shouldBeOne = stmt.executeStatement(sqlFiter, false, true);
		return shouldBeOne;
	}


	public static int executeEnterpriseMigration(ISQLExceptionFilter sqlFiter)   throws PersistenceException {
        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropTstmpFolderDeviceIDColumn stmt = new DropTstmpFolderDeviceIDColumn();
        int ret = 0;
        try{
        ret = stmt.executeStatement(sqlFiter, false, true);
	}
	finally {
        // reset the default statement executer
        StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
        return ret;
	}

	/**
	 * Nothing to bind, because the ALTER TABLE text has no parameter markers.
	 */
	@Override
	protected void setParameters(PreparedStatement statement)
		throws SQLException {

	}
}
