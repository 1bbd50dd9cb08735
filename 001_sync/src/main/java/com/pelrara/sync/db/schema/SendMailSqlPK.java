/*
 * Adds the composite primary key PK_SENDMAIL over TS_ACCOUNT_ID, TS_DEVICE_ID and MAIL_ID to the
 * sendmail table, so it must run after SendMailCreateSql has created that table. Only the DB2 and
 * SQL Server texts differ, each adding an index page free-space setting. The MySQL, Cloudscape and
 * AS/400 texts are the bare constraint. The database rejects the constraint if existing rows
 * already repeat an account, device and mail id combination.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SendMailSqlPK extends AbstractUpdateStatement 
{
    /**
     * PCTFREE 10 leaves ten percent of each page free on DB2. This corresponds to the SQL Server
     * fillfactor of 90 below, where pages are filled to ninety percent.
     */
    private static final String s_SQLDB2 = "ALTER TABLE sendmail ADD CONSTRAINT PK_SENDMAIL PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID) PCTFREE 10 ";
    
    private static final String s_SQLServer = "ALTER TABLE sendmail ADD CONSTRAINT PK_SENDMAIL PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID) with fillfactor = 90";
    
    private static final String s_MySQL = "ALTER TABLE sendmail ADD CONSTRAINT PK_SENDMAIL PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID)";

	private static final String s_SQLCloudscape = "ALTER TABLE sendmail ADD CONSTRAINT PK_SENDMAIL PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID)";

    private static final String s_SQLDB2AS400 = "ALTER TABLE sendmail ADD CONSTRAINT PK_SENDMAIL PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID)";

    @Override
public String getSqlString() 
  {
    // AS/400 is checked before generic DB2 so that it gets the plain text rather than the PCTFREE
    // variant if isDB2 also reports true.
    if ( isAS400DB2() )
        return s_SQLDB2AS400;
	else if ( isDB2() )
    	return s_SQLDB2;
    else if ( isCloudscape() ) 
        return s_SQLCloudscape;
    else if ( isMySQL() ) 
        return s_MySQL;
    else
    	return s_SQLServer;
  }

  public static int execute() throws PersistenceException
  {            
    SendMailSqlPK stmt = new SendMailSqlPK();   
    return stmt.executeStatement(false, true);
  }
  
  // Runs with the enterprise migration executor installed for this thread
  public static int executeEnterpriseMigration() throws PersistenceException 
  {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SendMailSqlPK stmt = new SendMailSqlPK();   
      int ret;
      try
      {
          // The second argument is false here, as in the other unfiltered migration entry points,
          // while the remaining entry points pass true.
          ret = stmt.executeStatement(false, false);
      }
      finally
      {
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {            
    SendMailSqlPK stmt = new SendMailSqlPK();   
    return stmt.executeStatement(filter, false, true);
  }

  // Runs with the enterprise migration executor installed for this thread
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SendMailSqlPK stmt = new SendMailSqlPK();   
      int ret;
      try
      {
          ret = stmt.executeStatement(filter, false, true);
      }
      finally
      {
          // The finally block clears the thread default even when the ALTER fails, for instance
          // because duplicate keys block the constraint.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }
  
  /**
   * Empty because the ALTER TABLE text has no placeholders.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {   
  }
}
