/*
 * Widens the DEVICE_PROVIDER column of the device table to 100 characters. getSqlString maps the
 * database reported by the inherited checks to one of five fixed ALTER texts. Callers use the
 * static methods, which each make a throwaway instance and call executeStatement. The
 * enterprise-migration versions wrap that call between setting and resetting a thread-default
 * EnterpriseMigrationStatementExecutor.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AlterDeviceProviderDataTypeSQLServerOnly extends AbstractUpdateStatement {
   /**
    * Each text sets length 100; SQL Server gets NVARCHAR, the AS400 text adds CCSID 1208, and DB2,
    * MySQL and Cloudscape share the same plain VARCHAR text.
    */
   private static final String s_SQLDB2 = "ALTER TABLE device ALTER COLUMN DEVICE_PROVIDER VARCHAR(100)";
   private static final String s_SQLServer = "ALTER TABLE device ALTER COLUMN DEVICE_PROVIDER NVARCHAR(100)";
   private static final String s_MySQL = "ALTER TABLE device ALTER COLUMN DEVICE_PROVIDER VARCHAR(100)";
   private static final String s_SQLCloudscape = "ALTER TABLE device ALTER COLUMN DEVICE_PROVIDER VARCHAR(100)";
   private static final String s_SQLDB2AS400 = "ALTER TABLE device ALTER COLUMN DEVICE_PROVIDER VARCHAR(100)  CCSID 1208 ";

   @Override
public String getSqlString() {
      // The order matters: putting isDB2 first could send an AS400 database to the text without
      // the CCSID clause.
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
      // Every database not matched above, SQL Server included, ends here.
      return s_SQLServer;
   }

   // create a new instance of this statement and execute it with default error handling
   public static int execute() throws PersistenceException {
      AlterDeviceProviderDataTypeSQLServerOnly stmt = new AlterDeviceProviderDataTypeSQLServerOnly();
      return stmt.executeStatement(false, true);
   }

   // create a new instance of this statement and execute it with error handling appropriate for enterprise migration
   public static int executeEnterpriseMigration() throws PersistenceException {
      // Installed before the try, so the finally below always has a setting to undo once the call
      // starts.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AlterDeviceProviderDataTypeSQLServerOnly stmt = new AlterDeviceProviderDataTypeSQLServerOnly();
      try {
         // Second flag is false here but true in the filtered overload and both plain execute
         // methods.
         return stmt.executeStatement(false, false);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AlterDeviceProviderDataTypeSQLServerOnly stmt = new AlterDeviceProviderDataTypeSQLServerOnly();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AlterDeviceProviderDataTypeSQLServerOnly stmt = new AlterDeviceProviderDataTypeSQLServerOnly();
      try {
         return stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   /**
    * Left empty because the statement is plain DDL without parameters.
    */
   @Override
protected void setParameters(PreparedStatement statement) throws SQLException {
   }

}
