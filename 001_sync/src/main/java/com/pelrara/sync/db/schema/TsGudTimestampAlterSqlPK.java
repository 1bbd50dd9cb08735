/*
 * Adds primary key PK_TS_GUD_TSTAMP to ts_gud_timestamp over four columns: account id, type field
 * id, folder field id and record id. Each such combination can then appear only once, and
 * getSqlString chooses the index storage options per platform. Static entry points create an
 * instance and pass it to the inherited executeStatement. The enterprise-migration ones route it
 * through an EnterpriseMigrationStatementExecutor set as the thread default and reset afterwards.
 * The table has to exist and hold no duplicate key combinations, or the ALTER fails.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGudTimestampAlterSqlPK extends AbstractUpdateStatement {
   private static final String s_SQLDB2 = "ALTER TABLE ts_gud_timestamp ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY(TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_GUD_RECORD_ID) PCTFREE 10 ";
   private static final String s_SQLServer = "ALTER TABLE ts_gud_timestamp ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY(TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_GUD_RECORD_ID) with fillfactor = 90";
   private static final String s_MySQL = "ALTER TABLE ts_gud_timestamp ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY(TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_GUD_RECORD_ID)";
   private static final String s_SQLCloudscape = "ALTER TABLE ts_gud_timestamp ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY(TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_GUD_RECORD_ID)";
   private static final String s_SQLDB2AS400 = "ALTER TABLE ts_gud_timestamp ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY(TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_GUD_RECORD_ID)";

   @Override
   public String getSqlString() {
      // Checked ahead of isDB2, so an AS/400 connection gets no PCTFREE even if isDB2 is also
      // true.
      if (isAS400DB2()) {
         return "ALTER TABLE ts_gud_timestamp ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY(TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_GUD_RECORD_ID)";
      } else if (isDB2()) {
         // PCTFREE 10 keeps 10 percent of each index page empty for rows inserted later.
         return "ALTER TABLE ts_gud_timestamp ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY(TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_GUD_RECORD_ID) PCTFREE 10 ";
      } else if (isCloudscape()) {
         return "ALTER TABLE ts_gud_timestamp ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY(TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_GUD_RECORD_ID)";
      } else if (isMySQL()) {
         return "ALTER TABLE ts_gud_timestamp ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY(TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_GUD_RECORD_ID)";
      } else {
         // Fallback for any other platform, SQL Server among them. A fillfactor of 90 fills index
         // pages to 90 percent, leaving the same 10 percent free as the DB2 branch.
         return "ALTER TABLE ts_gud_timestamp ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY(TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_GUD_RECORD_ID) with fillfactor = 90";
      }
   }

   public static int execute() throws PersistenceException {
      TsGudTimestampAlterSqlPK stmt = new TsGudTimestampAlterSqlPK();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      // Set before the statement is created and run, so executeStatement goes through the
      // migration executer.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudTimestampAlterSqlPK stmt = new TsGudTimestampAlterSqlPK();

      int ret;
      try {
         ret = stmt.executeStatement(false, false);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      TsGudTimestampAlterSqlPK stmt = new TsGudTimestampAlterSqlPK();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudTimestampAlterSqlPK stmt = new TsGudTimestampAlterSqlPK();

      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         // Runs even when executeStatement throws, so a failing statement does not leave the
         // migration executer set on this thread.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   @Override
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }
}
