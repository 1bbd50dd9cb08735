/*
 * Drops the REF_ACCOUNT_DCH foreign key from change_history, choosing the DDL by database type in
 * getSqlString before the inherited executeStatement runs it. DB2, Cloudscape and MySQL get the
 * DROP FOREIGN KEY form. Any other database gets DROP CONSTRAINT. The static methods build an
 * instance per call. The enterprise-migration variants install an
 * EnterpriseMigrationStatementExecutor as the thread default and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropChangeHistorySqlFK extends AbstractUpdateStatement
{
  /**
   * This text is the same as the MySQL and Cloudscape strings; each is kept as its own constant
   * per dialect.
   */
  private static final String s_SQLDB2 =         "ALTER TABLE change_history DROP FOREIGN KEY REF_ACCOUNT_DCH"; 
  /**
   * The DROP CONSTRAINT form, used for every database that none of the three checks in
   * getSqlString matches.
   */
  private static final String s_SQLServer =         "ALTER TABLE change_history DROP CONSTRAINT REF_ACCOUNT_DCH"; 
  private static final String s_MySQL =         "ALTER TABLE change_history DROP FOREIGN KEY REF_ACCOUNT_DCH"; 
  private static final String s_SQLCloudscape =         "ALTER TABLE change_history DROP FOREIGN KEY REF_ACCOUNT_DCH"; 



  public DropChangeHistorySqlFK(){

  }

  /**
   * Checks the inherited dialect tests in a fixed order and takes the first match: DB2, then
   * Cloudscape, then MySQL. For example, on a database where isDB2, isCloudscape and isMySQL are
   * all false, it returns s_SQLServer. The null start value is always replaced, since the final
   * else covers every remaining case.
   */
  public String getSqlString()
  {
    String result = null;
    if(isDB2()){
      result = s_SQLDB2;
    }else if(isCloudscape()){
      result = s_SQLCloudscape;
    }else if(isMySQL()) {
      result = s_MySQL;
    }else{
      result = s_SQLServer;
    }
    return result;
  }

  public static int execute() throws PersistenceException
  {
    DropChangeHistorySqlFK stmt = new DropChangeHistorySqlFK();
    return stmt.executeStatement(false, true);
  }

  /**
   * Passes false for both flags, whereas execute() passes true as the second.
   */
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DropChangeHistorySqlFK stmt = new DropChangeHistorySqlFK();
    int ret;
    try
    {
      ret = stmt.executeStatement(false, false);
    }
    finally
    {
      // Resets in finally so an exception from the drop still removes the migration executor from
      // the thread default.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    DropChangeHistorySqlFK stmt = new DropChangeHistorySqlFK();
    return stmt.executeStatement(filter, false, true);
  }

  /**
   * The second flag is true here, as in execute(filter).
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DropChangeHistorySqlFK stmt = new DropChangeHistorySqlFK();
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
   * Empty because no variant of the SQL has ? placeholders.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
  }
}
