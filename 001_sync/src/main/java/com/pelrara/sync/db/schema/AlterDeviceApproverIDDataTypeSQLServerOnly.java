/*
 * Widens the APPROVERID column of the device table to 100 characters, using one ALTER text per
 * database family. getSqlString picks the text through the inherited dialect checks. Each static
 * entry point builds a fresh instance and runs it through the inherited executeStatement. The
 * enterprise-migration entry points install an EnterpriseMigrationStatementExecutor as the thread
 * default only for the length of the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AlterDeviceApproverIDDataTypeSQLServerOnly extends AbstractUpdateStatement {
   /**
    * Only the SQL Server text uses NVARCHAR, which stores Unicode; the others use VARCHAR, and the
    * AS400 text adds a CCSID 1208 clause.
    */
   private static final String s_SQLDB2 = "ALTER TABLE device ALTER COLUMN APPROVERID VARCHAR(100)";
   private static final String s_SQLServer = "ALTER TABLE device ALTER COLUMN APPROVERID NVARCHAR(100)";
   private static final String s_MySQL = "ALTER TABLE device ALTER COLUMN APPROVERID VARCHAR(100)";
   private static final String s_SQLCloudscape = "ALTER TABLE device ALTER COLUMN APPROVERID VARCHAR(100)";
   private static final String s_SQLDB2AS400 = "ALTER TABLE device ALTER COLUMN APPROVERID VARCHAR(100)  CCSID 1208 ";

   @Override
public String getSqlString() {
      // AS400 is tested before plain DB2, so the CCSID text is chosen whenever isAS400DB2 holds,
      // whatever isDB2 would return.
      if (isAS400DB2()) {
         return s_SQLDB2AS400; // Would be on AS400 DB2
      }
      if (isDB2()) {
         return s_SQLDB2;
      }
      if (isCloudscape()) {
         return s_SQLCloudscape;
      }
      if (isMySQL()) {
        return s_MySQL;
     }
      // A database that none of the four checks claims gets the SQL Server text.
      return s_SQLServer;
   }

   // create a new instance of this statement and execute it with default error handling
   public static int execute() throws PersistenceException {
      AlterDeviceApproverIDDataTypeSQLServerOnly stmt = new AlterDeviceApproverIDDataTypeSQLServerOnly();
      return stmt.executeStatement(false, true);
   }

   // create a new instance of this statement and execute it with error handling appropriate for enterprise migration
   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AlterDeviceApproverIDDataTypeSQLServerOnly stmt = new AlterDeviceApproverIDDataTypeSQLServerOnly();
      try {
         // Unlike the other three entry points, this one passes false as the second flag.
         return stmt.executeStatement(false, false);
      } finally {
         // Runs in finally, so a thrown PersistenceException does not leave this thread on the
         // enterprise executor for later statements.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AlterDeviceApproverIDDataTypeSQLServerOnly stmt = new AlterDeviceApproverIDDataTypeSQLServerOnly();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AlterDeviceApproverIDDataTypeSQLServerOnly stmt = new AlterDeviceApproverIDDataTypeSQLServerOnly();
      try {
         return stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   /**
    * The ALTER text has no placeholders, so there is nothing to bind.
    */
   @Override
protected void setParameters(PreparedStatement statement) throws SQLException {
   }

}
