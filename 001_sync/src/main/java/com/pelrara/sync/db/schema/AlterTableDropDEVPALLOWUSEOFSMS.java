/*
 * Drops the DEVPALLOWUSEOFSMS column from the defaultsettings table with one ALTER text sent to
 * every database, unlike the sibling schema statements that pick a text per dialect. The static
 * entry points build a new instance and run it through executeStatement. The enterprise-migration
 * ones set and then reset a thread-default EnterpriseMigrationStatementExecutor around the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AlterTableDropDEVPALLOWUSEOFSMS extends AbstractUpdateStatement {
   private static final String s_SQL = "ALTER TABLE defaultsettings DROP DEVPALLOWUSEOFSMS";

   @Override
public String getSqlString() {
      // No dialect check is made; every database receives the same DROP text.
      return s_SQL;
   }

   // create a new instance of this statement and execute it with default error handling
   public static int execute() throws PersistenceException {
      AlterTableDropDEVPALLOWUSEOFSMS stmt = new AlterTableDropDEVPALLOWUSEOFSMS();
      return stmt.executeStatement(false, true);
   }

   // create a new instance of this statement and execute it with error handling appropriate for enterprise migration
   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AlterTableDropDEVPALLOWUSEOFSMS stmt = new AlterTableDropDEVPALLOWUSEOFSMS();
      try {
         // Flags (false, false) here, against (false, true) in the filtered enterprise overload.
         return stmt.executeStatement(false, false);
      } finally {
         // Restores the thread default even if the drop fails, for instance because the column is
         // already gone.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AlterTableDropDEVPALLOWUSEOFSMS stmt = new AlterTableDropDEVPALLOWUSEOFSMS();
      // Runs without touching the thread-default executor, so the filter works alongside whatever
      // default is already set.
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AlterTableDropDEVPALLOWUSEOFSMS stmt = new AlterTableDropDEVPALLOWUSEOFSMS();
      try {
         return stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   /**
    * Nothing to bind: the DROP text carries no parameters.
    */
   @Override
protected void setParameters(PreparedStatement statement) throws SQLException {
   }
}
