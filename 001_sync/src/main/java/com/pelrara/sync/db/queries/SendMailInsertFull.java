/*
 * Inserts one sendmail row with all four columns bound from the caller, including the TIMESENT
 * timestamp. SendMailInsert, by contrast, lets the database stamp the time. An instance holds the
 * account id, device id, mail id and timestamp, and setParameters binds them in column order. The
 * static helpers return the int from the inherited executeStatement, optionally with an
 * ISQLExceptionFilter or under an EnterpriseMigrationStatementExecutor set as the thread default
 * and reset in finally.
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
import java.sql.Timestamp;

/**
 * Statement: INSERT INTO sendmail (TS_ACCOUNT_ID, TS_DEVICE_ID, MAIL_ID, TIMESENT) VALUES(?, ?, ?, ?)
 */
public final class SendMailInsertFull extends AbstractUpdateStatement
{
    public static int execute( 
      final long accountId,
      final long deviceId,
      String mailId,
      Timestamp TIMESENT )
    throws PersistenceException
    {
        SendMailInsertFull q = new SendMailInsertFull( accountId,
						       deviceId,
						       mailId,
						       TIMESENT );
        // Uses the same false, false flags as SendMailInsert.
        return q.executeStatement(false, false);
    }
    
    /**
     * Executes the statement using an Enterprise SQL Executer.
     */
    public static int executeEnterpriseMigration( 
      final long accountId,
      final long deviceId,
      String mailId,
      Timestamp TIMESENT )
    throws  PersistenceException
    {
    	// Set before the instance is built. The finally block resets the thread default whether
    	// the insert returns or throws.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailInsertFull q = new SendMailInsertFull( accountId,
						       deviceId,
						       mailId,
						       TIMESENT );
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
      Timestamp TIMESENT,
      final ISQLExceptionFilter filter )
    throws PersistenceException
    {
        SendMailInsertFull q = new SendMailInsertFull( accountId,
						       deviceId,
						       mailId,
						       TIMESENT );
        // The filter is passed through to executeStatement with unchanged flags.
        return q.executeStatement(filter, false, false);
    }
    
    /**
     * Executes the statement with the given SQL exception filter using an Enterprise SQL Executer.
     */
    public static int executeEnterpriseMigration( 
      final long accountId,
      final long deviceId,
      String mailId,
      Timestamp TIMESENT,
      final ISQLExceptionFilter filter )
    throws  PersistenceException
    {
    	// Adds the executor swap to the filtered form. The reset in finally still runs if the
    	// filtered insert throws.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailInsertFull q = new SendMailInsertFull( accountId,
						       deviceId,
						       mailId,
						       TIMESENT );
        try {
        return q.executeStatement(filter, false, false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public SendMailInsertFull( 
      final long accountId,
      final long deviceId,
      String mailId,
      Timestamp TIMESENT )
    {
        this.m_accountId = accountId;
        this.m_deviceId = deviceId;
        this.m_mailId = mailId;
        this.m_TIMESENT = TIMESENT;
    }
    
    /**
     * The four placeholders are filled in the column order of s_SQL: account id, device id and
     * mail id, then TIMESENT at index 4.
     */
    @Override
	protected void setParameters(final PreparedStatement statement) throws SQLException
    {
        int c = 0;
        statement.setLong(++c, this.m_accountId);
        statement.setLong(++c, this.m_deviceId);
        statement.setString(++c, this.m_mailId);
        // Bound without a Calendar, so JDBC applies the JVM default time zone. SendMailList reads
        // TIMESENT back with a per-table calendar from SqlCalendarUtils.
        statement.setTimestamp(++c, this.m_TIMESENT);
    }

    private final long m_accountId;
    private final long m_deviceId;
    private final String m_mailId;
    private final Timestamp m_TIMESENT;

    @Override
	public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * One text serves every database, because the time is a bound value and no dialect-specific
     * current-time expression is needed.
     */
    private static final String s_SQL =
      "INSERT INTO sendmail (TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT)"
    + "VALUES(?,?,?,?)";
    
    /**
     * Template with a fourth placeholder in the TIMESENT position, evaluated once at class load.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    		"INSERT INTO @tab(SENDMAIL)"
    		+ "(TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT)"
    		+ "VALUES"
    		+ "(?,?,?,?)");


}
