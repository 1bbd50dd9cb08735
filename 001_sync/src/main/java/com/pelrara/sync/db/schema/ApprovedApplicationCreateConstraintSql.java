/*
 * Adds the PK_APPROVEDAPPS primary key on (ORGID, APPID, OSTYPE) to the approvedapps table.
 * getSqlString picks the dialect text through the inherited checks, so only the storage clause
 * differs between databases. The static entry points create an instance and execute it. The
 * enterprise-migration pair wraps execution with a thread-default
 * EnterpriseMigrationStatementExecutor that is removed in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class ApprovedApplicationCreateConstraintSql extends AbstractUpdateStatement {
   /**
    * DB2 reserves free space with PCTFREE 10 and SQL Server with fillfactor = 90, the same split
    * of 100 - 10 = 90 percent filled. MySQL, Cloudscape and AS400 add no storage clause, and AS400
    * also has no CCSID clause here, since the statement changes no column type.
    */
   private static final String s_SQLDB2 = "ALTER TABLE approvedapps ADD CONSTRAINT PK_APPROVEDAPPS PRIMARY KEY(ORGID,APPID,OSTYPE) PCTFREE 10 ";
   private static final String s_SQLServer = "ALTER TABLE approvedapps ADD CONSTRAINT PK_APPROVEDAPPS PRIMARY KEY(ORGID,APPID,OSTYPE) with fillfactor = 90";
   private static final String s_MySQL = "ALTER TABLE approvedapps ADD CONSTRAINT PK_APPROVEDAPPS PRIMARY KEY(ORGID,APPID,OSTYPE)";
   private static final String s_SQLCloudscape = "ALTER TABLE approvedapps ADD CONSTRAINT PK_APPROVEDAPPS PRIMARY KEY(ORGID,APPID,OSTYPE)";
   private static final String s_SQLDB2AS400 = "ALTER TABLE approvedapps ADD CONSTRAINT PK_APPROVEDAPPS PRIMARY KEY(ORGID,APPID,OSTYPE)";

   @Override
public String getSqlString() {
      // Tested before isDB2 so AS400 gets the text without PCTFREE.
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
      // SQL Server text, with its fillfactor, is the default for any unmatched database.
      return s_SQLServer;
   }

   // create a new instance of this statement and execute it with default error handling
   public static int execute() throws PersistenceException {
      ApprovedApplicationCreateConstraintSql stmt = new ApprovedApplicationCreateConstraintSql();
      return stmt.executeStatement(false, true);
   }

   // create a new instance of this statement and execute it with error handling appropriate for enterprise migration
   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      ApprovedApplicationCreateConstraintSql stmt = new ApprovedApplicationCreateConstraintSql();
      try {
         // The second flag is false only in this overload.
         return stmt.executeStatement(false, false);
      } finally {
         // In finally so the enterprise executor never outlives this call on the thread.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      ApprovedApplicationCreateConstraintSql stmt = new ApprovedApplicationCreateConstraintSql();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      ApprovedApplicationCreateConstraintSql stmt = new ApprovedApplicationCreateConstraintSql();
      try {
         return stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }

   /**
    * Constraint DDL has no parameters to set.
    */
   @Override
protected void setParameters(PreparedStatement statement) throws SQLException {
   }
}
