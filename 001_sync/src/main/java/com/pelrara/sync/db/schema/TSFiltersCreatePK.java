/*
 * Adds a primary key named PK_TSFILTERS on ACCOUNT_ID to ts_filters, and getSqlString picks the
 * ALTER TABLE text for the connected database product. Each static entry point builds a fresh
 * instance and hands it to the inherited executeStatement. The executeEnterpriseMigration variants
 * first install an EnterpriseMigrationStatementExecutor as the thread's default executor and reset
 * it afterwards. None of the texts contain placeholders, so setParameters binds nothing.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TSFiltersCreatePK extends AbstractUpdateStatement {
    
    /**
     * The DB2 form adds PCTFREE 10, which keeps ten percent of each page free. The SQL Server form
     * below does the same thing with a fill factor of 90.
     */
    private static final String s_SQLDB2 = 
        "ALTER TABLE ts_filters " + 
        "ADD CONSTRAINT PK_TSFILTERS PRIMARY KEY(ACCOUNT_ID) " +
        "PCTFREE 10 ";    
    
    private static final String s_SQLServer = 
        "ALTER TABLE ts_filters " + 
        "ADD CONSTRAINT PK_TSFILTERS PRIMARY KEY(ACCOUNT_ID) " +
        "with fillfactor = 90";       
        
	private static final String s_MySQL =
		"ALTER TABLE ts_filters " +
		"ADD CONSTRAINT PK_TSFILTERS PRIMARY KEY(ACCOUNT_ID)";

    private static final String s_SQLCloudscape = 
		"ALTER TABLE ts_filters " +
		"ADD CONSTRAINT PK_TSFILTERS PRIMARY KEY(ACCOUNT_ID)";

	private static final String s_SQLDB2AS400 =
		"ALTER TABLE ts_filters " +
		"ADD CONSTRAINT PK_TSFILTERS PRIMARY KEY(ACCOUNT_ID)";

    /**
     * @see AbstractUpdateStatement#getSqlString()
     */
    @Override
    public String getSqlString() {
		// The AS/400 test runs before the plain DB2 test, so if both report true, the AS/400 text
		// without PCTFREE is used.
		if( isAS400DB2() ) {
			return s_SQLDB2AS400;
		} else if( isDB2() ) {
            return s_SQLDB2;
		} else if (isCloudscape()) {
			return s_SQLCloudscape;
		}  else if (isMySQL()) {
			return s_MySQL;
        } else {
            // Any product not matched above gets the fillfactor form, not just SQL Server.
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
        TSFiltersCreatePK stmt = new TSFiltersCreatePK();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration()
	throws PersistenceException {
    	// The executor is set on the current thread before the statement runs and reset in the
    	// finally block. A PersistenceException therefore cannot leave later statements on this
    	// thread running through the migration executor.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TSFiltersCreatePK stmt = new TSFiltersCreatePK();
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
        TSFiltersCreatePK stmt = new TSFiltersCreatePK();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
	throws PersistenceException {
    	// The same thread-default set and reset as above, here around the filtered call.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TSFiltersCreatePK stmt = new TSFiltersCreatePK();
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
