/*
 * Enlarges the MANUFACTURER_ADDRESS column of the push table to VARCHAR(4096). The syntax differs
 * per database, so getSqlString selects one of five texts through the inherited dialect checks.
 * The static entry points create an instance and run it. The enterprise-migration ones swap in an
 * EnterpriseMigrationStatementExecutor as the thread default for that one call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AlterPushManufacturerAddress4096 extends AbstractUpdateStatement {
   /**
    * DB2, Cloudscape and AS400 use ALTER COLUMN ... SET DATA TYPE, MySQL uses MODIFY, and SQL
    * Server uses ALTER COLUMN with the type alone; all keep VARCHAR, none NVARCHAR.
    */
   private static final String s_SQLDB2 = "ALTER TABLE push ALTER COLUMN MANUFACTURER_ADDRESS SET DATA TYPE VARCHAR(4096)";
   private static final String s_SQLServer = "ALTER TABLE push ALTER COLUMN MANUFACTURER_ADDRESS VARCHAR(4096)";
   private static final String s_MySQL = "ALTER TABLE push MODIFY MANUFACTURER_ADDRESS VARCHAR(4096)";
   private static final String s_SQLCloudscape = "ALTER TABLE push ALTER COLUMN MANUFACTURER_ADDRESS SET DATA TYPE VARCHAR(4096)";
   private static final String s_SQLDB2AS400 = "ALTER TABLE push ALTER COLUMN MANUFACTURER_ADDRESS SET DATA TYPE VARCHAR(4096)  CCSID 1208 ";

   @Override
public String getSqlString() {
      // AS400 comes first so the CCSID 1208 form is not shadowed by the general DB2 branch.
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
      // Any unmatched database receives the SQL Server form.
      return s_SQLServer;
   }

   // create a new instance of this statement and execute it with default error handling
   public static int execute() throws PersistenceException {
      AlterPushManufacturerAddress4096 stmt = new AlterPushManufacturerAddress4096();
      return stmt.executeStatement(false, true);
   }

   // create a new instance of this statement and execute it with error handling appropriate for enterprise migration
   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AlterPushManufacturerAddress4096 stmt = new AlterPushManufacturerAddress4096();
      try {
         // This overload alone passes false for the second flag.
         return stmt.executeStatement(false, false);
      } finally {
         // Resetting in finally keeps the thread default from leaking past this call on failure.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AlterPushManufacturerAddress4096 stmt = new AlterPushManufacturerAddress4096();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AlterPushManufacturerAddress4096 stmt = new AlterPushManufacturerAddress4096();
      try {
         return stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   /**
    * The DDL text has no placeholders to fill.
    */
   @Override
protected void setParameters(PreparedStatement statement) throws SQLException {
   }
}
