/*
 * Adds the primary key PK_DBMAINT on ROW_ID to the dbmaintenance table, using dialect-specific
 * ALTER TABLE text chosen by getSqlString. CreateQueryCaller runs it after DBMaintenanceCreateSql
 * and before DBMaintenanceInsertSingleRow, so the key is in place when that row is inserted. Each
 * static execute method builds a new instance and calls executeStatement. The migration variants
 * set the thread-default executor before that call and reset it afterwards.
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
 * Add the primary key constraint of the dbmaintenance table.
 */
public final class DBMaintPK extends AbstractUpdateStatement
{
  @Override
  protected void setParameters( PreparedStatement statement ) throws SQLException
  
	{
  }

  /**
   * Any dialect the four checks do not recognise receives the SQL Server text.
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
   * PCTFREE 10 on DB2 and fillfactor = 90 on SQL Server each keep roughly a tenth of every index
   * page free; MySQL, Cloudscape and AS/400 get the bare constraint.
   */
  private static final String s_SQLDB2 =
    "ALTER TABLE dbmaintenance ADD CONSTRAINT PK_DBMAINT PRIMARY KEY(ROW_ID) PCTFREE 10 ";
  private static final String s_SQLServer =
    "ALTER TABLE dbmaintenance ADD CONSTRAINT PK_DBMAINT PRIMARY KEY(ROW_ID) with fillfactor = 90";
  private static final String s_MySQL =
    "ALTER TABLE dbmaintenance ADD CONSTRAINT PK_DBMAINT PRIMARY KEY(ROW_ID)";
  private static final String s_SQLCloudscape =
    "ALTER TABLE dbmaintenance ADD CONSTRAINT PK_DBMAINT PRIMARY KEY(ROW_ID)";
  private static final String s_SQLDB2AS400 =
    "ALTER TABLE dbmaintenance ADD CONSTRAINT PK_DBMAINT PRIMARY KEY(ROW_ID)";
  /**
   * Execute the statement.
   * @return the count of the update
   */
  public static int execute() throws PersistenceException
  {
    DBMaintPK stmt = new DBMaintPK();
    return stmt.executeStatement(false, true);
  }
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    // The executor is installed before construction and cleared in finally, so the thread does not
    // keep the migration executor after this call returns or throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DBMaintPK stmt = new DBMaintPK();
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
    DBMaintPK stmt = new DBMaintPK();
    return stmt.executeStatement(exceptionFilter, false, true);
  }
  public static int executeEnterpriseMigration(ISQLExceptionFilter exceptionFilter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DBMaintPK stmt = new DBMaintPK();
    try {
      return stmt.executeStatement(exceptionFilter, false, true);
    }
    finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
}
 // class DBMaintPK
