/*
 * Drops the index IDX_TS_RECORD_MAP_6 using the execution logic inherited from
 * AbstractUpdateStatement; this class supplies only a fixed SQL string and an empty parameter
 * binder. Each of the four static entry points builds a fresh instance and calls executeStatement,
 * two of them with an ISQLExceptionFilter. The two migration variants install an
 * EnterpriseMigrationStatementExecutor for the duration of that single call only.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropTsRecordMapCreateIDXSql6 extends AbstractUpdateStatement {

   /**
    * Left empty because the DROP INDEX text has no ? placeholders, so there is nothing to bind
    * before execution.
    */
   @Override
   protected void setParameters(PreparedStatement preparedStatement) throws SQLException {
	}

   private static final String s_SQL = "DROP INDEX IDX_TS_RECORD_MAP_6 " ;
   @Override
public String getSqlString() {
      return s_SQL;
   }
   /**
	 * execute a prepared statement query.
	 *
	 */
   public static int execute()  throws PersistenceException {
	 DropTsRecordMapCreateIDXSql6 stmt  = new DropTsRecordMapCreateIDXSql6();
     return stmt.executeStatement(false, true);
   }
   /**
	 * execute a prepared statement query utilizing the EnterpriseMigrationStatementExecuter.
	 *
	 */
   public static int executeEnterpriseMigration()  throws PersistenceException {
       // The migration executer is set before the statement runs so that executeStatement uses it.
       // The reset in finally undoes the swap even when a PersistenceException escapes, so later
       // statements don't keep running through the migration executer.
       StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
       DropTsRecordMapCreateIDXSql6 stmt  = new DropTsRecordMapCreateIDXSql6();
       try
       {
          return stmt.executeStatement(false,false);
       }
       finally
       {
          //Set the thread's StatementExecuter back to the default
          StatementExecuter.resetThreadDefaultStatementExecuter();
       }
    }
   /**
	 * execute a prepared statement query.
	 *
	 */
   public static int execute( ISQLExceptionFilter filter)  throws PersistenceException {
	 DropTsRecordMapCreateIDXSql6 stmt  = new DropTsRecordMapCreateIDXSql6();
     return stmt.executeStatement(filter, false, true);
   }
   /**
	 * execute a prepared statement query utilizing the EnterpriseMigrationStatementExecuter.
	 *
	 */
   public static int executeEnterpriseMigration( ISQLExceptionFilter filter)  throws PersistenceException {
       // This is the same executer swap as the unfiltered migration variant; the filter itself is
       // only passed through to executeStatement.
       StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
       DropTsRecordMapCreateIDXSql6 stmt  = new DropTsRecordMapCreateIDXSql6();
       try
       {
          return stmt.executeStatement(filter, false, true);
       }
       finally
       {
          //Set the thread's StatementExecuter back to the default
          StatementExecuter.resetThreadDefaultStatementExecuter();
       }
    }
}
