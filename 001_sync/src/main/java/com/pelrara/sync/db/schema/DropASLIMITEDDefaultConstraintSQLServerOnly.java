/*
 * Removes the default constraint from the ASLIMITED column of the device table on SQL Server,
 * looking up that constraint's name before it is dropped. getSqlString returns one fixed T-SQL
 * batch. The static entry points create an instance and run it through the inherited
 * executeStatement, and the migration ones switch the thread's default StatementExecuter around
 * that call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropASLIMITEDDefaultConstraintSQLServerOnly extends AbstractUpdateStatement
{
  /**
   * The batch joins sysobjects to sysconstraints to find a default ('D') object on device whose
   * column id matches ASLIMITED in syscolumns. It then builds ALTER TABLE ... DROP CONSTRAINT from
   * that name and runs it with EXEC, because the name is read at run time rather than written into
   * the text.
   */
  private static final String s_SQL = "DECLARE @CONSTNAME VARCHAR(100),@CMD VARCHAR(1000)SET @CONSTNAME =(SELECT NAME FROM sysobjects SO JOIN sysconstraints SC ON SO.ID=SC.CONSTID WHERE OBJECT_NAME(SO.PARENT_OBJ)='device'AND SO.XTYPE='D'AND SC.COLID=(SELECT COLID FROM syscolumns WHERE ID=OBJECT_ID('device')AND NAME='ASLIMITED'))SET @CMD ='ALTER TABLE device  DROP CONSTRAINT '+@CONSTNAME EXEC(@CMD )";

  public String getSqlString()
  {
    // No database check is made here; the T-SQL variables and EXEC in the batch only parse on SQL
    // Server.
    return s_SQL;
  }

  protected void setParameters(PreparedStatement ps) throws SQLException
  {
  }

  public static int execute() throws PersistenceException
  {
    DropASLIMITEDDefaultConstraintSQLServerOnly ps = new DropASLIMITEDDefaultConstraintSQLServerOnly();
    return ps.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration() throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try
    {
      DropASLIMITEDDefaultConstraintSQLServerOnly ps = new DropASLIMITEDDefaultConstraintSQLServerOnly();
      return ps.executeStatement(false, false);
    }
    finally
    {
      // Resetting in finally runs whether or not the batch succeeds.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    DropASLIMITEDDefaultConstraintSQLServerOnly ps = new DropASLIMITEDDefaultConstraintSQLServerOnly();
    return ps.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try
    {
      DropASLIMITEDDefaultConstraintSQLServerOnly ps = new DropASLIMITEDDefaultConstraintSQLServerOnly();
      return ps.executeStatement(filter, false, true);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
}
