/*
 * Calls the Derby system procedure SYSCS_UTIL.SYSCS_IMPORT_TABLE to load rows from a file into a
 * named table. The constructor stores the table and file names, and setParameters binds them to
 * the two placeholders. The static helpers build an instance, run executeStatement and cast its
 * result to Integer. The EnterpriseMigration variants set a thread default statement executer for
 * the run and reset it in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class ImportTable extends AbstractUpdateStatement {
   /**
    * Arguments in procedure order: a NULL schema, so the current schema is used; the table name;
    * the file name; NULL column delimiter, character delimiter and codeset, so the procedure
    * defaults apply; and 0 as the replace flag, which appends to the table rather than replacing
    * its rows.
    */
   private static final String s_SQL =
      "CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE(NULL,?,?,NULL,NULL,NULL,0)";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE(null,?,?,null,null,null,0)");

   @Override
   public String getSqlString() {
      // Returns one string for every database, since the procedure belongs to Derby.
      return s_SQL;
   }

   // ???? Do I need to autocommit during this operation ?????
   public static int execute(String tableName, String fileName) throws PersistenceException {
      ImportTable q = new ImportTable(tableName, fileName);
      // Both flags are false here, while the guidmap deletes pass true as the second one.
      return ((Integer)q.executeStatement(false, false)).intValue();
   }
   
   // ???? Do I need to autocommit during this operation ?????
   public static int executeEnterpriseMigration(String tableName, String fileName) throws PersistenceException {
      // Set before executeStatement and reset in finally, so the executer is removed from the
      // thread even when the import throws.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      ImportTable q = new ImportTable(tableName, fileName);
      int ret;
      try {
         ret = ((Integer)q.executeStatement(false, false)).intValue();
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   // ???? Do I need to autocommit during this operation ?????
   public static int execute(String tableName, String fileName, ISQLExceptionFilter filter) throws PersistenceException {
      ImportTable q = new ImportTable(tableName, fileName);
      return ((Integer)q.executeStatement(filter, false, false)).intValue();
   }

   // ???? Do I need to autocommit during this operation ?????
   public static int executeEnterpriseMigration(String tableName, String fileName, ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      ImportTable q = new ImportTable(tableName, fileName);
      int ret;
      try {
         ret = ((Integer)q.executeStatement(filter, false, false)).intValue();
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   private final String m_tableName;
   private final String m_fileName;

   /**
    * Neither name is checked here; both reach the procedure exactly as given.
    */
   public ImportTable(String tableName, String fileName) {
      m_tableName = tableName;
      m_fileName = fileName;
   }

   @Override
   protected void setParameters(PreparedStatement statement) throws java.sql.SQLException {
      // The table name must go to the first placeholder and the file name to the second, matching
      // the procedure's argument order.
      statement.setString(1, m_tableName);
      statement.setString(2, m_fileName);
   }
}
