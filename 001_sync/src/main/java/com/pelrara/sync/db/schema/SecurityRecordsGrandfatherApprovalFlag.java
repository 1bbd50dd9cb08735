/*
 * Sets APPROVAL_FLAG to 16 on every existing row of SEC_RECORDS, using the same static entry
 * points and thread-default executor handling as the table-creation statements. With no WHERE
 * clause the update touches all rows and overwrites any value already stored. The table and its
 * APPROVAL_FLAG column must exist first. The returned int is whatever executeStatement yields.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SecurityRecordsGrandfatherApprovalFlag extends AbstractUpdateStatement 
{
    /**
     * This SQL is constant with no placeholders, which is why setParameters binds nothing.
     */
    private static final String s_SQL = "UPDATE SEC_RECORDS SET APPROVAL_FLAG=16";
    
  @Override
public String getSqlString() 
  {
    return s_SQL;
  }

  public static int execute() throws PersistenceException
  {            
    SecurityRecordsGrandfatherApprovalFlag stmt = new SecurityRecordsGrandfatherApprovalFlag();   
    return stmt.executeStatement(false, true);
  }
  
  // Runs with the enterprise migration executor installed for this thread
  public static int executeEnterpriseMigration() throws PersistenceException
  {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SecurityRecordsGrandfatherApprovalFlag stmt = new SecurityRecordsGrandfatherApprovalFlag();   
      int ret;
      try
      {
          // As in the other unfiltered migration entry points, the second argument is false here,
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
    SecurityRecordsGrandfatherApprovalFlag stmt = new SecurityRecordsGrandfatherApprovalFlag();   
    return stmt.executeStatement(filter, false, true);
  }

  // Runs with the enterprise migration executor installed for this thread
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SecurityRecordsGrandfatherApprovalFlag stmt = new SecurityRecordsGrandfatherApprovalFlag();   
      int ret;
      try
      {
          ret = stmt.executeStatement(filter, false, true);
      }
      finally
      {
          // The reset runs in finally so that a failed update does not leave the migration
          // executor as this thread's default.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }
  
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {   
  }
}
