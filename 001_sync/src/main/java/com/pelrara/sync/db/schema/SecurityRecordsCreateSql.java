/*
 * Creates the sec_records table. It chooses among five dialect-specific CREATE TABLE texts by the
 * database type that the base class reports. getSqlString picks the text, and each static entry
 * point builds a fresh statement and hands it to the inherited executeStatement, with or without a
 * caller-supplied SQL exception filter. The two enterprise-migration entry points make an
 * EnterpriseMigrationStatementExecutor the thread default for the duration of the call and reset
 * it afterwards. No parameters are bound, because none of the texts has placeholders.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SecurityRecordsCreateSql extends AbstractUpdateStatement 
{
    /**
     * DB2 text. The trailing IN TRAVELERTS clause places the table in that tablespace, which must
     * already exist. All five texts declare the same fourteen columns in the same order, so a
     * column change has to be repeated in each.
     */
    private static final String s_SQLDB2 = "CREATE TABLE sec_records (" +
        "USER_ID VARCHAR(514)NOT NULL," +
        "DEVICE_ID VARCHAR(754)NOT NULL," +
        "SMS_ADDRESS VARCHAR(100)," +
        "NONCE VARCHAR(60)," +
        "SECURITY_APP_FLAG SMALLINT," +
        "CREATION_TIME BIGINT," +
        "REQUEST_TIME BIGINT," +
        "EXECUTION_TIME BIGINT," +
        "SECURITY_APP_FLAG_FAILED SMALLINT," +
        "SECURITY_REASON_CODE SMALLINT," +
        "REQUESTER_ID VARCHAR(754)," +
        "APPROVAL_FLAG SMALLINT," +
        "APPROVER_ID VARCHAR(754)," +
        "APPROVAL_TIME BIGINT) IN TRAVELERTS ";
    
    
    /**
     * SQL Server text. USER_ID, REQUESTER_ID and APPROVER_ID are NVARCHAR here, while DEVICE_ID
     * and the other character columns stay VARCHAR as in the other dialects.
     */
    private static final String s_SQLServer = "CREATE TABLE sec_records (" +
    "USER_ID NVARCHAR(514)NOT NULL," +
    "DEVICE_ID VARCHAR(754)NOT NULL," +
    "SMS_ADDRESS VARCHAR(100)," +
    "NONCE VARCHAR(60)," +
    "SECURITY_APP_FLAG SMALLINT," +
    "CREATION_TIME BIGINT," +
    "REQUEST_TIME BIGINT," +
    "EXECUTION_TIME BIGINT," +
    "SECURITY_APP_FLAG_FAILED SMALLINT," +
    "SECURITY_REASON_CODE SMALLINT," +
    "REQUESTER_ID NVARCHAR(754)," +
    "APPROVAL_FLAG SMALLINT," +
    "APPROVER_ID NVARCHAR(754)," +
    "APPROVAL_TIME BIGINT)";
    
    
    /**
     * MySQL text. It has the same columns and types as the DB2 text without the tablespace clause,
     * and the Cloudscape text below is identical to it.
     */
    private static final String s_MySQL = "CREATE TABLE sec_records (" +
    		"USER_ID VARCHAR(514)NOT NULL," +
    		"DEVICE_ID VARCHAR(754)NOT NULL," +
    		"SMS_ADDRESS VARCHAR(100)," +
    		"NONCE VARCHAR(60)," +
    		"SECURITY_APP_FLAG SMALLINT," +
    		"CREATION_TIME BIGINT," +
    		"REQUEST_TIME BIGINT," +
    		"EXECUTION_TIME BIGINT," +
    		"SECURITY_APP_FLAG_FAILED SMALLINT," +
    		"SECURITY_REASON_CODE SMALLINT," +
    		"REQUESTER_ID VARCHAR(754)," +
    		"APPROVAL_FLAG SMALLINT," +
    		"APPROVER_ID VARCHAR(754)," +
    		"APPROVAL_TIME BIGINT)";

  private static final String s_SQLCloudscape = "CREATE TABLE sec_records (" +
                                      "USER_ID VARCHAR(514)NOT NULL," +
                                      "DEVICE_ID VARCHAR(754)NOT NULL," +
                                      "SMS_ADDRESS VARCHAR(100)," +
                                      "NONCE VARCHAR(60)," +
                                      "SECURITY_APP_FLAG SMALLINT," +
                                      "CREATION_TIME BIGINT," +
                                      "REQUEST_TIME BIGINT," +
                                      "EXECUTION_TIME BIGINT," +
                                      "SECURITY_APP_FLAG_FAILED SMALLINT," +
                                      "SECURITY_REASON_CODE SMALLINT," +
                                      "REQUESTER_ID VARCHAR(754)," +
                                      "APPROVAL_FLAG SMALLINT," +
                                      "APPROVER_ID VARCHAR(754)," +
                                      "APPROVAL_TIME BIGINT)";
  
  /**
   * AS/400 text. It adds an explicit CCSID clause to every character column and leaves the
   * SMALLINT and BIGINT columns as in the other dialects.
   */
  private static final String s_SQLDB2AS400 = "CREATE TABLE sec_records (" +
    "USER_ID VARCHAR(514)  CCSID 1208 NOT NULL," +
    "DEVICE_ID VARCHAR(754)  CCSID 1208 NOT NULL," +
    "SMS_ADDRESS VARCHAR(100)  CCSID 1208 ," +
    "NONCE VARCHAR(60)  CCSID 1208 ," +
    "SECURITY_APP_FLAG SMALLINT," +
    "CREATION_TIME BIGINT," +
    "REQUEST_TIME BIGINT," +
    "EXECUTION_TIME BIGINT," +
    "SECURITY_APP_FLAG_FAILED SMALLINT," +
    "SECURITY_REASON_CODE SMALLINT," +
    "REQUESTER_ID VARCHAR(754)  CCSID 1208 ," +
    "APPROVAL_FLAG SMALLINT," +
    "APPROVER_ID VARCHAR(754)  CCSID 1208 ," +
    "APPROVAL_TIME BIGINT)";
  

  @Override
public String getSqlString() 
  {
	// isAS400DB2 is tested before isDB2 so that the AS/400 text still wins if both report true.
	// Any type that none of the four checks matches falls through to the SQL Server text.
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

  /**
   * Plain entry point with no filter and no change to the thread-default executor. It passes
   * false, true to executeStatement and returns that int unchanged.
   */
  public static int execute() throws PersistenceException
  {            
    SecurityRecordsCreateSql stmt = new SecurityRecordsCreateSql();   
    return stmt.executeStatement(false, true);
  }
  
  // Runs with the enterprise migration executor installed for this thread
  public static int executeEnterpriseMigration() throws PersistenceException
  {
      // The executor is installed before the statement is built, so it is already the thread
      // default when executeStatement runs.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SecurityRecordsCreateSql stmt = new SecurityRecordsCreateSql();   
      int ret;
      try
      {
          // The second argument here is false, whereas execute() and the filtered migration
          // variant pass true.
          ret = stmt.executeStatement(false, false);
      }
      finally
      {
          // This runs in finally so the thread default is cleared even when executeStatement
          // throws. Otherwise later statements on the same thread would keep using the migration
          // executor.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  /**
   * Same as execute(), except that the given filter is passed through as the first argument of
   * executeStatement.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {            
    SecurityRecordsCreateSql stmt = new SecurityRecordsCreateSql();   
    return stmt.executeStatement(filter, false, true);
  }

  // Runs with the enterprise migration executor installed for this thread
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SecurityRecordsCreateSql stmt = new SecurityRecordsCreateSql();   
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
   * Left empty because the DDL contains no ? placeholders to bind.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {   
  }
}
