/*
 * Creates the ts_global_id table with wording chosen for the database in use, following the same
 * pattern as the ts_global create. getSqlString selects the text through the base class's database
 * checks. The static methods run a new instance, optionally with an ISQLExceptionFilter or under
 * the thread-wide migration executer. The create itself adds no key or index; TsGlobalIDPK,
 * TsGlobalIDIndex1 and TsGlobalIDOffset add those and can only succeed once this table exists.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGlobalIDCreateSql extends AbstractUpdateStatement {
   /**
    * DB2 text, placed in the TRAVELERTS tablespace by the trailing clause.
    */
   private static final String s_SQLDB2 = "CREATE TABLE ts_global_id (DOMNAME VARCHAR(256)NOT NULL,LID BIGINT NOT NULL,UID_NEXT BIGINT NOT NULL DEFAULT 0,UID_OFFSET INTEGER NOT NULL) IN TRAVELERTS ";
   /**
    * SQL Server text; it differs from the MySQL and Cloudscape ones only in DOMNAME being
    * NVARCHAR.
    */
   private static final String s_SQLServer = "CREATE TABLE ts_global_id (DOMNAME NVARCHAR(256)NOT NULL,LID BIGINT NOT NULL,UID_NEXT BIGINT NOT NULL DEFAULT 0,UID_OFFSET INTEGER NOT NULL)";
   private static final String s_MySQL = "CREATE TABLE ts_global_id (DOMNAME VARCHAR(256)NOT NULL,LID BIGINT NOT NULL,UID_NEXT BIGINT NOT NULL DEFAULT 0,UID_OFFSET INTEGER NOT NULL)";
   private static final String s_SQLCloudscape = "CREATE TABLE ts_global_id (DOMNAME VARCHAR(256)NOT NULL,LID BIGINT NOT NULL,UID_NEXT BIGINT NOT NULL DEFAULT 0,UID_OFFSET INTEGER NOT NULL)";
   /**
    * AS/400 DB2 text with CCSID 1208 on DOMNAME, the table's only character column.
    */
   private static final String s_SQLDB2AS400 = "CREATE TABLE ts_global_id (DOMNAME VARCHAR(256)  CCSID 1208 NOT NULL,LID BIGINT NOT NULL,UID_NEXT BIGINT NOT NULL DEFAULT 0,UID_OFFSET INTEGER NOT NULL)";

   /**
    * AS/400 is tested before general DB2, so it wins when both checks hold. In every variant
    * DOMNAME, LID and UID_OFFSET must be given on insert, while UID_NEXT starts at 0 when omitted.
    */
   public String getSqlString() {
      if (this.isAS400DB2()) {
         return "CREATE TABLE ts_global_id (DOMNAME VARCHAR(256)  CCSID 1208 NOT NULL,LID BIGINT NOT NULL,UID_NEXT BIGINT NOT NULL DEFAULT 0,UID_OFFSET INTEGER NOT NULL)";
      } else if (this.isDB2()) {
         return "CREATE TABLE ts_global_id (DOMNAME VARCHAR(256)NOT NULL,LID BIGINT NOT NULL,UID_NEXT BIGINT NOT NULL DEFAULT 0,UID_OFFSET INTEGER NOT NULL) IN TRAVELERTS ";
      } else if (this.isCloudscape()) {
         return "CREATE TABLE ts_global_id (DOMNAME VARCHAR(256)NOT NULL,LID BIGINT NOT NULL,UID_NEXT BIGINT NOT NULL DEFAULT 0,UID_OFFSET INTEGER NOT NULL)";
      } else {
         // Any database other than the ones above and MySQL gets the SQL Server text.
         return this.isMySQL() ? "CREATE TABLE ts_global_id (DOMNAME VARCHAR(256)NOT NULL,LID BIGINT NOT NULL,UID_NEXT BIGINT NOT NULL DEFAULT 0,UID_OFFSET INTEGER NOT NULL)" : "CREATE TABLE ts_global_id (DOMNAME NVARCHAR(256)NOT NULL,LID BIGINT NOT NULL,UID_NEXT BIGINT NOT NULL DEFAULT 0,UID_OFFSET INTEGER NOT NULL)";
      }
   }

   /**
    * No placeholders, so nothing to bind.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   public static int execute() throws PersistenceException {
      TsGlobalIDCreateSql stmt = new TsGlobalIDCreateSql();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalIDCreateSql stmt = new TsGlobalIDCreateSql();

      int ret;
      try {
         ret = stmt.executeStatement(false, false);
      } finally {
         // Reset in finally so a failed create does not leave the migration executer set on this
         // thread.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      TsGlobalIDCreateSql stmt = new TsGlobalIDCreateSql();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalIDCreateSql stmt = new TsGlobalIDCreateSql();

      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
