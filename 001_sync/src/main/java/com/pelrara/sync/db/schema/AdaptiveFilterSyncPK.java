/*
 * Adds the composite primary key PK_ADAPTIVE_FILTER_SYNC over TS_ACCOUNT_ID, TS_DEVICE_ID and
 * PIM_TYPE to adaptive_filter_sync. The DDL text is chosen by database type each time getSqlString
 * is called, so the same class serves every supported database. Each static entry point creates an
 * instance and runs it through the inherited executeStatement. The enterprise-migration forms
 * install an EnterpriseMigrationStatementExecutor as the thread default and restore it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdaptiveFilterSyncPK extends AbstractUpdateStatement {
	/**
	 * PCTFREE 10 on DB2 and fillfactor = 90 on SQL Server both ask for index pages filled to about
	 * 90 percent, leaving 10 percent free for later inserts.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE adaptive_filter_sync ADD CONSTRAINT PK_ADAPTIVE_FILTER_SYNC PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE) PCTFREE 10 ";
	private static final String s_SQLServer = "ALTER TABLE adaptive_filter_sync ADD CONSTRAINT PK_ADAPTIVE_FILTER_SYNC PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE) with fillfactor = 90";
	
    /**
     * The MySQL, Cloudscape and AS/400 DB2 texts carry no fill setting and are otherwise the same
     * statement.
     */
    private static final String s_MySQL = "ALTER TABLE adaptive_filter_sync ADD CONSTRAINT PK_ADAPTIVE_FILTER_SYNC PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE)";
    private static final String s_SQLCloudscape = "ALTER TABLE adaptive_filter_sync ADD CONSTRAINT PK_ADAPTIVE_FILTER_SYNC PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE)";
    private static final String s_SQLDB2AS400 = "ALTER TABLE adaptive_filter_sync ADD CONSTRAINT PK_ADAPTIVE_FILTER_SYNC PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE)";
	
	protected void setParameters( PreparedStatement statement ) throws SQLException {
	}
    
	public String getSqlString() {
		// The AS/400 check runs before the general DB2 check, so if both report true the AS/400
		// text without PCTFREE is the one returned.
		if (isAS400DB2()) {
			return s_SQLDB2AS400;
		} else if (isDB2()) {
			return s_SQLDB2;
		} else if (isCloudscape()) {
			return s_SQLCloudscape;	
		} else if(isMySQL()){
			return s_MySQL;
		} else {
			return s_SQLServer;
		}
	}
	
	public static int execute() throws PersistenceException {
		AdaptiveFilterSyncPK stmt = new AdaptiveFilterSyncPK();
		return stmt.executeStatement( false, true );
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		AdaptiveFilterSyncPK stmt = new AdaptiveFilterSyncPK();
		int ret;
		try {
			// The no-filter migration form passes false as the last flag, while the filtered
			// migration form below passes true.
			ret = stmt.executeStatement( false, false );
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
    
	public static int execute( ISQLExceptionFilter filter ) throws PersistenceException {
		AdaptiveFilterSyncPK stmt = new AdaptiveFilterSyncPK();
		return stmt.executeStatement( filter, false, true );
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		AdaptiveFilterSyncPK stmt = new AdaptiveFilterSyncPK();
		int ret;
		try {
			ret = stmt.executeStatement( filter, false, true );
		} finally {
			// In finally so the migration executer never outlives this call on the thread,
			// including when the statement fails.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
}
