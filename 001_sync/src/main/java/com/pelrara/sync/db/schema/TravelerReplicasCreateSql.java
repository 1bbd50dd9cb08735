/*
 * Creates the travelerreplicas table, with SERVER_ID, ACCOUNT_ID and REPLICA_ID all not null, and
 * getSqlString chooses the text for the connected database product. The table gets no key or index
 * here. TravelerReplicasPK and TravelerReplicasIDXSql1 add those, and because they alter and index
 * this table, this statement must run before them. The static entry points each run a new instance
 * via executeStatement, and the migration variants swap in an EnterpriseMigrationStatementExecutor
 * as the thread default for the duration of the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TravelerReplicasCreateSql extends AbstractUpdateStatement {
    /**
     * The DB2 form places the table in the TRAVELERTS tablespace with the IN clause, so that
     * tablespace must already exist for the statement to succeed.
     */
    private static final String s_SQLDB2 = 
        "CREATE TABLE travelerreplicas ("+
        "SERVER_ID BIGINT NOT NULL," +
        "ACCOUNT_ID BIGINT NOT NULL," +
        "REPLICA_ID VARCHAR(50)NOT NULL) " +
        "IN TRAVELERTS ";    
    
    /**
     * The SQL Server, MySQL and Cloudscape texts are identical.
     */
    private static final String s_SQLServer = 
        "CREATE TABLE travelerreplicas (" + 
        "SERVER_ID BIGINT NOT NULL," +
        "ACCOUNT_ID BIGINT NOT NULL," +
        "REPLICA_ID VARCHAR(50)NOT NULL)";     
        
	private static final String s_MySQL =
		"CREATE TABLE travelerreplicas (" +
		"SERVER_ID BIGINT NOT NULL," +
		"ACCOUNT_ID BIGINT NOT NULL," +
		"REPLICA_ID VARCHAR(50)NOT NULL)";

	private static final String s_SQLCloudscape =
		"CREATE TABLE travelerreplicas (" +
		"SERVER_ID BIGINT NOT NULL," +
		"ACCOUNT_ID BIGINT NOT NULL," +
		"REPLICA_ID VARCHAR(50)NOT NULL)";

	/**
	 * The AS/400 form is the only one that declares a CCSID on REPLICA_ID, which sets that
	 * column's coded character set.
	 */
	private static final String s_SQLDB2AS400 =
		"CREATE TABLE travelerreplicas (" +
		"SERVER_ID BIGINT NOT NULL," +
		"ACCOUNT_ID BIGINT NOT NULL," +
		"REPLICA_ID VARCHAR(50)  CCSID 1208 NOT NULL)";

	@Override
	public String getSqlString() {
		// The AS/400 test comes before the plain DB2 test, so a connection matching both gets the
		// CCSID form rather than the tablespace form.
		if( isAS400DB2() ) {
			return s_SQLDB2AS400;
		} else if(isDB2()) {
			return s_SQLDB2;
		} else if (isCloudscape()) {
			return s_SQLCloudscape;
		} else if (isMySQL()) {
			return s_MySQL;
		} else {
			// Any product not recognised above falls through to the SQL Server text.
			return s_SQLServer;
        }
    }

    /**
     * @see AbstractUpdateStatement#setParameters(PreparedStatement)
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException {
    	// No parameters
    }

    /**
     * Executes the statement.
     *
     * @return the number of rows affected.
     * @throws PersistenceException If execution fails.
     */
    public static int execute() throws PersistenceException {
        TravelerReplicasCreateSql stmt = new TravelerReplicasCreateSql();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration()
	throws PersistenceException {
    	// Set before running and reset in finally, so a failed CREATE does not leave the thread
    	// using the migration executor.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TravelerReplicasCreateSql stmt = new TravelerReplicasCreateSql();
    	int ret = -1;
    	try {
    		// The second flag is false here, while execute() and the filtered migration variant
    		// pass true.
    		ret = stmt.executeStatement(false, false);
    	}
    	finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	return ret;		
    }
    
    /**
     * Executes the statement.
     *
     * @return the number of rows affected.
     * @throws PersistenceException If execution fails.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	TravelerReplicasCreateSql stmt = new TravelerReplicasCreateSql();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
	throws PersistenceException {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TravelerReplicasCreateSql stmt = new TravelerReplicasCreateSql();
    	int ret = -1;
    	try {
    		ret = stmt.executeStatement(filter, false, true);
    	}
    	finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	return ret;
    }
}
