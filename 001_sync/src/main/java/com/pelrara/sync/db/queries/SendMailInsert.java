/*
 * Inserts one sendmail row for an account, device and mail id. TIMESENT comes from the database's
 * own current-timestamp expression rather than from a bound value. getSqlString chooses the
 * statement text by database type, setParameters binds the three ids, and the static helpers build
 * an instance and return the int from the inherited executeStatement. Overloads add an
 * ISQLExceptionFilter, and the EnterpriseMigration forms set an
 * EnterpriseMigrationStatementExecutor as the thread default around the run and reset it in
 * finally.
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

/**
 * Statement: INSERT INTO sendmail (TS_ACCOUNT_ID, TS_DEVICE_ID, MAIL_ID, TIMESENT) VALUES(?, ?, ?, current timestamp)
 */
public final class SendMailInsert extends AbstractUpdateStatement
{
    public static int execute( 
      final long accountId,
      final long deviceId,
      String mailId )
    throws  PersistenceException
    {
        SendMailInsert q = new SendMailInsert( accountId,
						       deviceId,
						       mailId );
        // Both flags are false here, whereas the deletes in this package pass false, true.
        return q.executeStatement(false, false);
    }
    
    /**
     * Executes the statement using an Enterprise SQL Executer.
     */
    public static int executeEnterpriseMigration( 
      final long accountId,
      final long deviceId,
      String mailId )
    throws  PersistenceException
    {
    	// Set before the instance is created. The finally reset runs once the insert returns or
    	// throws, so the thread default is restored either way.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailInsert q = new SendMailInsert( accountId,
						       deviceId,
						       mailId );
        try {
	        return q.executeStatement(false, false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Executes the statement with the given SQL exception filter.
     */
    public static int execute( 
      final long accountId,
      final long deviceId,
      String mailId,
      final ISQLExceptionFilter filter )
    throws  PersistenceException
    {
        SendMailInsert q = new SendMailInsert( accountId,
						       deviceId,
						       mailId );
        // Filtered form: the flags are unchanged and the filter is passed through to
        // executeStatement.
        return q.executeStatement(filter, false, false);
    }
    
    /**
     * Executes the statement with the given SQL exception filter using an Enterprise SQL Executer.
     */
    public static int executeEnterpriseMigration( 
      final long accountId,
      final long deviceId,
      String mailId,
      final ISQLExceptionFilter filter )
    throws  PersistenceException
    {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailInsert q = new SendMailInsert( accountId,
						       deviceId,
						       mailId );
        try {
        return q.executeStatement(filter, false, false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public SendMailInsert( 
      final long accountId,
      final long deviceId,
      String mailId )
    {
        this.m_accountId = accountId;
        this.m_deviceId = deviceId;
        this.m_mailId = mailId;
    }
    
    @Override
	protected void setParameters(final PreparedStatement statement) throws SQLException
    {
        // Only three placeholders are bound, because TIMESENT is written by the SQL text itself. A
        // fourth bind here would not match the statement.
        int c = 0;
        statement.setLong(++c, this.m_accountId);
        statement.setLong(++c, this.m_deviceId);
        statement.setString(++c, this.m_mailId);
    }

    private final long m_accountId;
    private final long m_deviceId;
    private final String m_mailId;

    @Override
	public String getSqlString()
    {
        // The checks run in a fixed order: SQL Server, then MySQL, then Cloudscape, and any other
        // database gets the DB2 text. SQL Server and MySQL use current_timestamp, while the others
        // use the two-word current timestamp.
        if (isSQLServer())
        {
            return s_SQLServer;
        }
        if (isMySQL())
        {
            return s_MySQL;
        }
    	if (isCloudscape())
    	{
    		return s_SQLCloudscape;
    	}
        return s_SQLDB2;
    }

    /**
     * Fallback text for any database that none of the checks in getSqlString match.
     */
    private static final String s_SQLDB2 =
      "INSERT INTO sendmail (TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT)"
    + "VALUES(?,?,?,current timestamp )";
    
    private static final String s_SQLServer =
      "INSERT INTO sendmail (TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT)"
    + "VALUES(?,?,?,current_timestamp )";
    
    /**
     * Same text as s_SQLDB2, kept as its own constant for the Cloudscape branch.
     */
    private static final String s_SQLCloudscape =
      "INSERT INTO sendmail (TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT)"
    + "VALUES(?,?,?,current timestamp )";
    
    private static final String s_MySQL =
      "INSERT INTO sendmail (TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT)"
    + "VALUES(?,?,?,current_timestamp )";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    		"INSERT INTO @tab(SENDMAIL)"
    		+ "(TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT)"
    		+ "VALUES"
    		+ "(?,?,?,@sysdate)");


}
