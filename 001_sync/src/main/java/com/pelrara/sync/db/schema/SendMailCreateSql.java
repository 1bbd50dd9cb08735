/*
 * Creates the sendmail table, whose rows pair an account id and a device id with a mail id and the
 * time it was sent. It picks one of five dialect texts by database type in getSqlString. The
 * static entry points run that text directly or with an SQL exception filter. The
 * enterprise-migration ones wrap the call in a thread-default EnterpriseMigrationStatementExecutor
 * that is reset afterwards. All four columns are NOT NULL, which lets SendMailSqlPK later put its
 * primary key over three of them.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SendMailCreateSql extends AbstractUpdateStatement 
{
    /**
     * DB2 text. The IN TRAVELERTS clause puts the table in that tablespace. The literal pieces
     * join as VARCHAR(50)NOT NULL with no space, the same form the sec_records texts use.
     */
    private static final String s_SQLDB2 = "CREATE TABLE sendmail (" +
        "TS_ACCOUNT_ID BIGINT NOT NULL," +
        "TS_DEVICE_ID BIGINT NOT NULL," +
        "MAIL_ID VARCHAR(50)" +
        "NOT NULL," +
        "TIMESENT timestamp NOT NULL) IN TRAVELERTS ";
    
    /**
     * TIMESENT is datetime2 on SQL Server and datetime(6) on MySQL, while the DB2, AS/400 and
     * Cloudscape texts use timestamp. The other columns match across dialects.
     */
    private static final String s_SQLServer = "CREATE TABLE sendmail (" +
    "TS_ACCOUNT_ID BIGINT NOT NULL," +
    "TS_DEVICE_ID BIGINT NOT NULL," +
    "MAIL_ID VARCHAR(50)" +
    "NOT NULL," +
    "TIMESENT datetime2 NOT NULL)";
    
    private static final String s_MySQL = "CREATE TABLE sendmail (" +
    "TS_ACCOUNT_ID BIGINT NOT NULL," +
    "TS_DEVICE_ID BIGINT NOT NULL," +
    "MAIL_ID VARCHAR(50)" +
    "NOT NULL," +
    "TIMESENT datetime(6) NOT NULL)";

  private static final String s_SQLCloudscape = "CREATE TABLE sendmail (" +
                                      "TS_ACCOUNT_ID BIGINT NOT NULL," +
                                      "TS_DEVICE_ID BIGINT NOT NULL," +
                                      "MAIL_ID VARCHAR(50)"+
                                      "NOT NULL," +
                                      "TIMESENT timestamp NOT NULL)";
  
  /**
   * Only the AS/400 text gives MAIL_ID an explicit CCSID clause. The BIGINT and timestamp columns
   * carry none.
   */
  private static final String s_SQLDB2AS400 = "CREATE TABLE sendmail (" +
    "TS_ACCOUNT_ID BIGINT NOT NULL," +
    "TS_DEVICE_ID BIGINT NOT NULL," +
    "MAIL_ID VARCHAR(50)  CCSID 1208 NOT NULL," +
    "TIMESENT timestamp NOT NULL)";
  

  @Override
public String getSqlString() 
  {
	// Same dispatch order as the other schema statements: AS/400 is checked before generic DB2,
	// and SQL Server is the fallback for any other type.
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
    SendMailCreateSql stmt = new SendMailCreateSql();   
    return stmt.executeStatement(false, true);
  }
  
  // Runs with the enterprise migration executor installed for this thread
  public static int executeEnterpriseMigration() throws PersistenceException
  {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SendMailCreateSql stmt = new SendMailCreateSql();   
      int ret;
      try
      {
          // The second argument is false here, unlike the other three entry points of this class.
          ret = stmt.executeStatement(false, false);
      }
      finally
      {
          // Cleared in finally so the migration executor does not remain the thread default after
          // a failed CREATE.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {            
    SendMailCreateSql stmt = new SendMailCreateSql();   
    return stmt.executeStatement(filter, false, true);
  }

  // Runs with the enterprise migration executor installed for this thread
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SendMailCreateSql stmt = new SendMailCreateSql();   
      int ret;
      try
      {
          ret = stmt.executeStatement(filter, false, true);
      }
      finally
      {
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }
  
  /**
   * Nothing to bind, because the DDL has no placeholders.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {   
  }
}
