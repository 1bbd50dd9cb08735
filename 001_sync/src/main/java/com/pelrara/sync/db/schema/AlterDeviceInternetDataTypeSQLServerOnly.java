/*
 * Widens the EMAIL_INTERNET column of the device table to 250 characters, choosing the ALTER text
 * for the current database through the inherited dialect checks. The four static entry points each
 * create a new instance and pass it to executeStatement. The two enterprise-migration variants set
 * EnterpriseMigrationStatementExecutor as the thread's default executor before running and reset
 * it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AlterDeviceInternetDataTypeSQLServerOnly extends AbstractUpdateStatement {
   /**
    * Five texts with one length, 250: NVARCHAR for SQL Server, VARCHAR elsewhere, plus a CCSID
    * 1208 clause for AS400.
    */
   private static final String s_SQLDB2 = "ALTER TABLE device ALTER COLUMN EMAIL_INTERNET VARCHAR(250)";
   private static final String s_SQLServer = "ALTER TABLE device ALTER COLUMN EMAIL_INTERNET NVARCHAR(250)";
   private static final String s_MySQL = "ALTER TABLE device ALTER COLUMN EMAIL_INTERNET VARCHAR(250)";
   private static final String s_SQLCloudscape = "ALTER TABLE device ALTER COLUMN EMAIL_INTERNET VARCHAR(250)";
   private static final String s_SQLDB2AS400 = "ALTER TABLE device ALTER COLUMN EMAIL_INTERNET VARCHAR(250)  CCSID 1208 ";

   @Override
public String getSqlString() {
      // Checked ahead of isDB2 so that an AS400 connection always takes the CCSID variant.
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
      // Fallback: reached only when AS400, DB2, Cloudscape and MySQL all test false.
      return s_SQLServer;
   }

   // create a new instance of this statement and execute it with default error handling
   public static int execute() throws PersistenceException {
      AlterDeviceInternetDataTypeSQLServerOnly stmt = new AlterDeviceInternetDataTypeSQLServerOnly();
      return stmt.executeStatement(false, true);
   }

   // create a new instance of this statement and execute it with error handling appropriate for enterprise migration
   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AlterDeviceInternetDataTypeSQLServerOnly stmt = new AlterDeviceInternetDataTypeSQLServerOnly();
      try {
         // The no-filter enterprise variant passes (false, false), while the filtered one below
         // passes (false, true).
         return stmt.executeStatement(false, false);
      } finally {
         // The finally block guarantees the thread default is restored even when executeStatement
         // throws.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AlterDeviceInternetDataTypeSQLServerOnly stmt = new AlterDeviceInternetDataTypeSQLServerOnly();
      // The filter is handed straight to executeStatement; no thread default is changed on this
      // path.
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AlterDeviceInternetDataTypeSQLServerOnly stmt = new AlterDeviceInternetDataTypeSQLServerOnly();
      try {
         return stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   /**
    * No bind parameters exist in any of the five texts.
    */
   @Override
protected void setParameters(PreparedStatement statement) throws SQLException {
   }

}
