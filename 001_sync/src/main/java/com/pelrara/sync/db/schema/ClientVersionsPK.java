/*
 * Adds the composite primary key PK_CLIENT_VERSIONS over CLIENTTYPE and VERSION to
 * client_versions, so each version string can appear only once per client type. The table must
 * already exist; CreateQueryCaller runs this right after ClientVersionsCreateSql. getSqlString
 * selects the dialect text, and setParameters binds nothing. The static execute methods build an
 * instance and call executeStatement, and the migration variants wrap that call in a
 * thread-default EnterpriseMigrationStatementExecutor.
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
 * Add the primary key constraint of the client_versions table.
 */
public final class ClientVersionsPK extends AbstractUpdateStatement
{
  @Override
  protected void setParameters( PreparedStatement statement ) throws SQLException
  
	{
  }

  /**
   * Uses the same dialect order as the table creator: AS/400 before generic DB2, with SQL Server
   * as the fallback.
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
   * PCTFREE 10 on DB2 and fillfactor = 90 on SQL Server both leave about a tenth of each index
   * page free for later inserts. The other dialects use the plain constraint.
   */
  private static final String s_SQLDB2 =
    "ALTER TABLE client_versions ADD CONSTRAINT PK_CLIENT_VERSIONS PRIMARY KEY(CLIENTTYPE,VERSION) PCTFREE 10 ";
  private static final String s_SQLServer =
    "ALTER TABLE client_versions ADD CONSTRAINT PK_CLIENT_VERSIONS PRIMARY KEY(CLIENTTYPE,VERSION) with fillfactor = 90";
  private static final String s_MySQL =
    "ALTER TABLE client_versions ADD CONSTRAINT PK_CLIENT_VERSIONS PRIMARY KEY(CLIENTTYPE,VERSION)";
  private static final String s_SQLCloudscape =
    "ALTER TABLE client_versions ADD CONSTRAINT PK_CLIENT_VERSIONS PRIMARY KEY(CLIENTTYPE,VERSION)";
  private static final String s_SQLDB2AS400 =
    "ALTER TABLE client_versions ADD CONSTRAINT PK_CLIENT_VERSIONS PRIMARY KEY(CLIENTTYPE,VERSION)";
  /**
   * Execute the statement.
   * @return the count of the update
   */
  public static int execute() throws PersistenceException
  {
    ClientVersionsPK stmt = new ClientVersionsPK();
    return stmt.executeStatement(false, true);
  }
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    ClientVersionsPK stmt = new ClientVersionsPK();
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
    ClientVersionsPK stmt = new ClientVersionsPK();
    return stmt.executeStatement(exceptionFilter, false, true);
  }
  /**
   * The reset sits in finally, so a failing ALTER cannot leave the migration executor bound to
   * this thread.
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter exceptionFilter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    ClientVersionsPK stmt = new ClientVersionsPK();
    try {
      return stmt.executeStatement(exceptionFilter, false, true);
    }
    finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
}
 // class ClientVersionsPK
