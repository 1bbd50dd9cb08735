/*
 * Builds the CREATE TABLE statement for client_versions in the active database's dialect and runs
 * it through AbstractUpdateStatement. getSqlString picks one of five fixed SQL strings using the
 * base class's dialect checks. The static execute methods each build a fresh instance and call
 * executeStatement. The migration variants first install an EnterpriseMigrationStatementExecutor
 * as the thread default and remove it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Create the client_versions table.
 */
public final class ClientVersionsCreateSql extends AbstractUpdateStatement
{
  /**
   * Empty because none of the CREATE TABLE strings contains a ? placeholder, so there is nothing
   * to bind.
   */
  @Override
  protected void setParameters( PreparedStatement statement ) throws SQLException
  {
  }


  /**
   * AS/400 is tested before generic DB2, so it gets its own string whatever isDB2 would report
   * there. Any dialect that matches none of the four checks falls through to the SQL Server text.
   */
  @Override
  public String getSqlString()
  {

    // DB2 for AS/400
    if( isAS400DB2() )
      return s_SQLDB2AS400;

    // DB2 for Windows / UNIX
    if( isDB2() )
      return s_SQLDB2;

    // Cloudscape
    if (isCloudscape())
      return s_SQLCloudscape;

    // MySQL
    if (isMySQL())
      return s_MySQL;
    
    // Otherwise we assume SQL Server
    return s_SQLServer;
  }
  
  /**
   * The DB2 text places the table in the TRAVELERTS tablespace. FILEIMAGE is capped at 16777216
   * bytes (16 x 1024 x 1024), the same limit the MySQL, Cloudscape and AS/400 texts use.
   */
  private static final String s_SQLDB2 =
    "CREATE TABLE client_versions ("
    +"CLIENTTYPE INTEGER NOT NULL,"
    +"VERSION VARCHAR(32)NOT NULL,"
    +"ASSIGNMENTLIST VARCHAR(3072),"
    +"DEFAULTSTATE INTEGER NOT NULL,"
    +"FILEIMAGE BLOB(16777216)) IN TRAVELERTS ";
    
  /**
   * Only SQL Server stores ASSIGNMENTLIST as NVARCHAR and FILEIMAGE as varbinary(MAX), with no
   * fixed byte cap.
   */
  private static final String s_SQLServer = 
    "CREATE TABLE client_versions ("
    +"CLIENTTYPE INTEGER NOT NULL,"
    +"VERSION VARCHAR(32)NOT NULL,"
    +"ASSIGNMENTLIST NVARCHAR(3072),"
    +"DEFAULTSTATE INTEGER NOT NULL,"
    +"FILEIMAGE varbinary(MAX))";

  private static final String s_MySQL = 
    "CREATE TABLE client_versions ("
    +"CLIENTTYPE INTEGER NOT NULL,"
    +"VERSION VARCHAR(32)NOT NULL,"
    +"ASSIGNMENTLIST VARCHAR(3072),"
    +"DEFAULTSTATE INTEGER NOT NULL,"
    +"FILEIMAGE BLOB(16777216))";
  
  private static final String s_SQLCloudscape =
    "CREATE TABLE client_versions ("
    +"CLIENTTYPE INTEGER NOT NULL,"
    +"VERSION VARCHAR(32)NOT NULL,"
    +"ASSIGNMENTLIST VARCHAR(3072),"
    +"DEFAULTSTATE INTEGER NOT NULL,"
    +"FILEIMAGE BLOB(16777216))";
  
  /**
   * The AS/400 text adds CCSID 1208 to the two character columns.
   */
  private static final String s_SQLDB2AS400 =
    "CREATE TABLE client_versions (" 
    +"CLIENTTYPE INTEGER NOT NULL," 
    +"VERSION VARCHAR(32)  CCSID 1208 NOT NULL," 
    +"ASSIGNMENTLIST VARCHAR(3072)  CCSID 1208 ,"
    +"DEFAULTSTATE INTEGER NOT NULL,"
    +"FILEIMAGE BLOB(16777216))";


  /**
   * Execute the statement.
   * @return the count of the update
   */
  public static int execute() throws PersistenceException
  {
    ClientVersionsCreateSql stmt = new ClientVersionsCreateSql();
    return stmt.executeStatement(false, true);
  }
  
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    // The migration executor is installed before the statement is built and run. The finally block
    // removes it, so later work on this thread uses the default executor again even if
    // executeStatement throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    ClientVersionsCreateSql stmt = new ClientVersionsCreateSql();
    try {
      return stmt.executeStatement(false, false);
    }
    finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }


  /**
   * Execute the statement.
   * @return the count of the update
   */
  public static int execute(ISQLExceptionFilter exceptionFilter) throws PersistenceException
  {
    ClientVersionsCreateSql stmt = new ClientVersionsCreateSql();
    return stmt.executeStatement(exceptionFilter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter exceptionFilter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    ClientVersionsCreateSql stmt = new ClientVersionsCreateSql();
    try {
      return stmt.executeStatement(exceptionFilter, false, true);
    }
    finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }


}
 // class ClientVersionsCreateSql
