package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Inserts the single row of the dbmaintenance table
 */
public final class DBMaintenanceInsertSingleRow extends AbstractUpdateStatement {
   /**
    * Only LASTDEFRAG is named, so every other column takes its NOT NULL default from the create
    * statement, for example PERCENTDEFRAG 30 and ROW_ID 1.
    */
   private static final String s_SQL = "INSERT INTO dbmaintenance "
   + "(LASTDEFRAG)"
   + "VALUES(NULL)";

   /**
    * @return the sql string to execute
    */
   public String getSqlString() {
      // Nothing here checks for an existing row, so a second run adds another row, because the
      // create statement gives ROW_ID no unique constraint.
      return s_SQL;
   }

   /**
    * Sets all SQL parameters prior to execution of the SQL statement
    *
    * @param stmt The prepared statement to be executed
    *
    * @throws SQLException if a error occurs
    */
   protected void setParameters(PreparedStatement stmt)
     throws SQLException
   {
   }

   /**
    * Executes this statement with automatic retry/recovery
    * on DBConnection objects.
    * @return number of rows affected
    * @throws PersistenceException
    */
   static public int execute()
    throws PersistenceException
   {
      DBMaintenanceInsertSingleRow stmt = new DBMaintenanceInsertSingleRow();
      return stmt.executeStatement(false, true);
   }

   static public int executeEnterpriseMigration()
    throws PersistenceException
   {
      // The thread default executor is swapped only for this call and is reset in the finally
      // block, so later statements on the thread use the normal executor.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      DBMaintenanceInsertSingleRow stmt = new DBMaintenanceInsertSingleRow();
      int ret;
      try {
         // The second flag is false here, while the filtered migration variant passes true.
         ret = stmt.executeStatement(false, false);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   /**
    * Executes this statement with automatic retry/recovery
    * on DBConnection objects.
    * @param filter the <code>ISQLExceptionFilter</code> to use during the statement execution.
    * @return number of rows affected
    * @throws PersistenceException
    */
   static public int execute(ISQLExceptionFilter filter)
    throws PersistenceException
   {
      DBMaintenanceInsertSingleRow stmt = new DBMaintenanceInsertSingleRow();
      return stmt.executeStatement(filter, false, true);
   }

   static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
    throws PersistenceException
   {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      DBMaintenanceInsertSingleRow stmt = new DBMaintenanceInsertSingleRow();
      int ret;
      try {
         // Here the second flag is true, unlike the unfiltered migration variant above.
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

}
