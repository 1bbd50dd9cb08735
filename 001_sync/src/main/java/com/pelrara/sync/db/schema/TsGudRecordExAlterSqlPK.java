/*
 * Adds the composite primary key PK_TS_GUD_REC_EX over TS_ACCOUNT_ID, TS_GUD_RECORD_ID and TS_SEQ
 * to table ts_gud_record_ex. getSqlString picks the DDL text for the current database platform.
 * Each static entry point builds a fresh instance and hands it to the inherited executeStatement.
 * The enterprise-migration variants first install an EnterpriseMigrationStatementExecutor as the
 * thread's default executer and reset it afterwards. The table must already exist, as created by
 * TsGudRecordExCreateSql, and must hold no duplicate key triples, or the ALTER fails.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGudRecordExAlterSqlPK extends AbstractUpdateStatement {
   private static final String s_SQLDB2 = "ALTER TABLE ts_gud_record_ex ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ) PCTFREE 10 ";
   private static final String s_SQLServer = "ALTER TABLE ts_gud_record_ex ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ) with fillfactor = 90";
   private static final String s_MySQL = "ALTER TABLE ts_gud_record_ex ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ)";
   private static final String s_SQLCloudscape = "ALTER TABLE ts_gud_record_ex ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ)";
   private static final String s_SQLDB2AS400 = "ALTER TABLE ts_gud_record_ex ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ)";

   @Override
   public String getSqlString() {
      // AS/400 is tested before the general DB2 check, so if both report true the AS/400 form
      // without PCTFREE is used.
      if (isAS400DB2()) {
         return "ALTER TABLE ts_gud_record_ex ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ)";
      } else if (isDB2()) {
         // PCTFREE 10 leaves 10 percent of each index page free for later inserts.
         return "ALTER TABLE ts_gud_record_ex ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ) PCTFREE 10 ";
      } else if (isCloudscape()) {
         return "ALTER TABLE ts_gud_record_ex ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ)";
      } else if (isMySQL()) {
         return "ALTER TABLE ts_gud_record_ex ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ)";
      } else {
         // Every platform not matched above, SQL Server among them, gets the fillfactor form. A
         // fillfactor of 90 fills index pages to 90 percent, the same 10 percent headroom that
         // PCTFREE 10 gives on DB2.
         return "ALTER TABLE ts_gud_record_ex ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ) with fillfactor = 90";
      }
   }

   public static int execute() throws PersistenceException {
      TsGudRecordExAlterSqlPK stmt = new TsGudRecordExAlterSqlPK();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      // The executer is set before executeStatement so the statement runs through it. The finally
      // block below resets it even if the statement throws, so it does not stay in force for later
      // statements on this thread.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudRecordExAlterSqlPK stmt = new TsGudRecordExAlterSqlPK();

      int ret;
      try {
         ret = stmt.executeStatement(false, false);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      TsGudRecordExAlterSqlPK stmt = new TsGudRecordExAlterSqlPK();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudRecordExAlterSqlPK stmt = new TsGudRecordExAlterSqlPK();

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
