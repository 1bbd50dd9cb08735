/*
 * Builds and runs the DDL that creates the cal_instance_map table, picking one of five dialect
 * texts at run time. getSqlString chooses the text using the database-type tests inherited from
 * AbstractUpdateStatement, and setParameters binds nothing. Each static entry point builds a fresh
 * instance and hands it to executeStatement. The two migration entry points install an
 * EnterpriseMigrationStatementExecutor as the thread's default for the call and remove it
 * afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class CalInstanceMapCreateSql extends AbstractUpdateStatement {
    
    /**
     * DB2 places the table in the TRAVELERTS tablespace and stores both date columns as
     * BLOB(32672), where SQL Server uses varbinary(MAX).
     */
    private static final String s_SQLDB2 = "CREATE TABLE cal_instance_map (TS_ACCOUNT_ID BIGINT NOT NULL,APPT_UNID VARCHAR(200)NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,OFFSET INTEGER NOT NULL,BACKEND_DATES BLOB(32672)NOT NULL,DEVICE_DATES BLOB(32672)NOT NULL,RRULE VARCHAR(257)NOT NULL,START_DATE BIGINT NOT NULL) IN TRAVELERTS ";
    private static final String s_SQLServer = "CREATE TABLE cal_instance_map (TS_ACCOUNT_ID BIGINT NOT NULL,APPT_UNID VARCHAR(200)NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,OFFSET INTEGER NOT NULL,BACKEND_DATES varbinary(MAX)NOT NULL,DEVICE_DATES varbinary(MAX)NOT NULL,RRULE VARCHAR(257)NOT NULL,START_DATE BIGINT NOT NULL)";
    /**
     * OFFSET is a reserved word in MySQL, so only this text quotes it with backticks.
     */
    private static final String s_MySQL = "CREATE TABLE cal_instance_map (TS_ACCOUNT_ID BIGINT NOT NULL,APPT_UNID VARCHAR(200)NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,`OFFSET` INTEGER NOT NULL,BACKEND_DATES BLOB(32672)NOT NULL,DEVICE_DATES BLOB(32672)NOT NULL,RRULE VARCHAR(257)NOT NULL,START_DATE BIGINT NOT NULL)";
    private static final String s_SQLCloudscape = "CREATE TABLE cal_instance_map (TS_ACCOUNT_ID BIGINT NOT NULL,APPT_UNID VARCHAR(200)NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,OFFSET INTEGER NOT NULL,BACKEND_DATES BLOB(32672)NOT NULL,DEVICE_DATES BLOB(32672)NOT NULL,RRULE VARCHAR(257)NOT NULL,START_DATE BIGINT NOT NULL)";
    /**
     * AS/400 adds a CCSID clause to the two character columns, APPT_UNID and RRULE, and has no
     * tablespace clause.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE cal_instance_map (TS_ACCOUNT_ID BIGINT NOT NULL,APPT_UNID VARCHAR(200)  CCSID 1208 NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,OFFSET INTEGER NOT NULL,BACKEND_DATES BLOB(32672)NOT NULL,DEVICE_DATES BLOB(32672)NOT NULL,RRULE VARCHAR(257)  CCSID 1208 NOT NULL,START_DATE BIGINT NOT NULL)";
    
	@Override
    public String getSqlString() {
		// AS/400 is tested before plain DB2, so if both tests held the AS/400 text would win. Any
		// database failing all four tests gets the SQL Server text.
		if (isAS400DB2())
			return s_SQLDB2AS400;
		else if (isDB2())
			return s_SQLDB2;
		else if(isCloudscape())
			return s_SQLCloudscape;
		else if(isMySQL())
			return s_MySQL;
        else
            return s_SQLServer;
	}
    
    /**
     * The DDL has no placeholders, so there is nothing to bind.
     */
    @Override
    protected void setParameters(final PreparedStatement statement) throws SQLException {
    //empty
       
    }
    
    


    /**
     * Runs with whatever executor is currently the thread's default and without an exception
     * filter.
     */
    public static int execute() throws PersistenceException {final CalInstanceMapCreateSql stmt = new CalInstanceMapCreateSql();
                                                            return stmt.executeStatement(false, true); }
    
    /*
     * Runs the statement with the enterprise migration executor installed for this thread.
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
     	// The executor is installed before the try, and the finally removes it whether the
     	// statement succeeds or throws, so later statements on this thread do not inherit it.
     	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CalInstanceMapCreateSql stmt = new CalInstanceMapCreateSql();
        try {
	    	return stmt.executeStatement(false, false);
	    } finally {
	    	StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
    }
    
    public static int execute(final ISQLExceptionFilter filter) throws PersistenceException {
    	final CalInstanceMapCreateSql stmt = new CalInstanceMapCreateSql();
    	return stmt.executeStatement(filter, false, true);
    }
    
   
    /**
     * Uses the same install-and-reset pattern, but forwards the filter and passes the same flags
     * as execute(filter), whose second flag is true.
     */
    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {
     	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CalInstanceMapCreateSql stmt = new CalInstanceMapCreateSql();
        
        try {
        	return stmt.executeStatement(filter, false, true);
	    } finally {
	    	StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
    }
    
 

}
