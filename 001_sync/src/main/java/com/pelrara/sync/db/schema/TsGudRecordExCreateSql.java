/*
 * Creates table ts_gud_record_ex, which holds one binary value per account, record id and sequence
 * number; getSqlString chooses the column type and table placement per database platform. The
 * static entry points build a fresh instance and run it through the inherited executeStatement.
 * The enterprise-migration ones do this with an EnterpriseMigrationStatementExecutor set as the
 * thread's default for the duration of the call. It has to run before TsGudRecordExAlterSqlPK and
 * TsGudRecordExDB2VolatileSql, since both alter this table.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGudRecordExCreateSql extends AbstractUpdateStatement {
   private static final String s_SQLDB2 = "CREATE TABLE ts_gud_record_ex (TS_ACCOUNT_ID BIGINT NOT NULL,TS_GUD_RECORD_ID BIGINT NOT NULL,TS_SEQ BIGINT NOT NULL,TS_VALUE BLOB(2000)) IN TRAVELERTS ";
   private static final String s_SQLServer = "CREATE TABLE ts_gud_record_ex (TS_ACCOUNT_ID BIGINT NOT NULL,TS_GUD_RECORD_ID BIGINT NOT NULL,TS_SEQ BIGINT NOT NULL,TS_VALUE varbinary(MAX))";
   private static final String s_MySQL = "CREATE TABLE ts_gud_record_ex (TS_ACCOUNT_ID BIGINT NOT NULL,TS_GUD_RECORD_ID BIGINT NOT NULL,TS_SEQ BIGINT NOT NULL,TS_VALUE BLOB(2000))";
   private static final String s_SQLCloudscape = "CREATE TABLE ts_gud_record_ex (TS_ACCOUNT_ID BIGINT NOT NULL,TS_GUD_RECORD_ID BIGINT NOT NULL,TS_SEQ BIGINT NOT NULL,TS_VALUE BLOB(2000))";
   private static final String s_SQLDB2AS400 = "CREATE TABLE ts_gud_record_ex (TS_ACCOUNT_ID BIGINT NOT NULL,TS_GUD_RECORD_ID BIGINT NOT NULL,TS_SEQ BIGINT NOT NULL,TS_VALUE BLOB(2000))";

   /**
    * Every variant declares the three id columns NOT NULL so the primary key added by
    * TsGudRecordExAlterSqlPK can be placed on them; only TS_VALUE may be null.
    */
   @Override
   public String getSqlString() {
      // AS/400 precedes the DB2 check, so it never gets the IN TRAVELERTS clause, even if both
      // tests are true.
      if (isAS400DB2()) {
         return "CREATE TABLE ts_gud_record_ex (TS_ACCOUNT_ID BIGINT NOT NULL,TS_GUD_RECORD_ID BIGINT NOT NULL,TS_SEQ BIGINT NOT NULL,TS_VALUE BLOB(2000))";
      } else if (isDB2()) {
         // IN TRAVELERTS puts the table in the DB2 tablespace named TRAVELERTS, which must exist
         // on that database or the CREATE fails.
         return "CREATE TABLE ts_gud_record_ex (TS_ACCOUNT_ID BIGINT NOT NULL,TS_GUD_RECORD_ID BIGINT NOT NULL,TS_SEQ BIGINT NOT NULL,TS_VALUE BLOB(2000)) IN TRAVELERTS ";
      } else if (isCloudscape()) {
         return "CREATE TABLE ts_gud_record_ex (TS_ACCOUNT_ID BIGINT NOT NULL,TS_GUD_RECORD_ID BIGINT NOT NULL,TS_SEQ BIGINT NOT NULL,TS_VALUE BLOB(2000))";
      } else {
         // The last branch splits MySQL from the rest. MySQL gets BLOB(2000) like DB2 and
         // Cloudscape, while any other platform, SQL Server among them, gets varbinary(MAX).
         return isMySQL()
               ? "CREATE TABLE ts_gud_record_ex (TS_ACCOUNT_ID BIGINT NOT NULL,TS_GUD_RECORD_ID BIGINT NOT NULL,TS_SEQ BIGINT NOT NULL,TS_VALUE BLOB(2000))"
               : "CREATE TABLE ts_gud_record_ex (TS_ACCOUNT_ID BIGINT NOT NULL,TS_GUD_RECORD_ID BIGINT NOT NULL,TS_SEQ BIGINT NOT NULL,TS_VALUE varbinary(MAX))";
      }
   }

   public static int execute() throws PersistenceException {
      TsGudRecordExCreateSql stmt = new TsGudRecordExCreateSql();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudRecordExCreateSql stmt = new TsGudRecordExCreateSql();

      int ret;
      try {
         ret = stmt.executeStatement(false, false);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      TsGudRecordExCreateSql stmt = new TsGudRecordExCreateSql();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudRecordExCreateSql stmt = new TsGudRecordExCreateSql();

      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   @Override
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }
}
