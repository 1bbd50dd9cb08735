/*
 * Adds the primary key PK_TS_RECORD_MAP to ts_record_mapping over account id, record id and device
 * id, using one statement text for every database. Each static entry point builds a fresh instance
 * and runs it. The migration overloads set a migration executor as the thread default around the
 * call and remove it again in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsRecordMappingAlterSqlPK
  extends AbstractUpdateStatement {
  /**
   * ts_record_mapping must already exist, and the statement fails if any existing rows repeat an
   * account, record and device triple. The create statement declares all three columns NOT NULL,
   * which a primary key requires.
   */
  private static final String s_SQL = "ALTER TABLE ts_record_mapping ADD CONSTRAINT PK_TS_RECORD_MAP PRIMARY KEY(TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_DEVICE_ID)";

  public String getSqlString() {
    return s_SQL;
  }

  public static int execute() throws PersistenceException {
    TsRecordMappingAlterSqlPK stmt = new TsRecordMappingAlterSqlPK();
    return stmt.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration() throws PersistenceException {
    // Resetting in finally means later statements on this thread go back to the default executor,
    // even after a failure.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    TsRecordMappingAlterSqlPK stmt = new TsRecordMappingAlterSqlPK();

    try {
      int ret = stmt.executeStatement(false, false);
      return ret;
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    TsRecordMappingAlterSqlPK stmt = new TsRecordMappingAlterSqlPK();
    return stmt.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    TsRecordMappingAlterSqlPK stmt = new TsRecordMappingAlterSqlPK();

    try {
      int ret = stmt.executeStatement(filter, false, true);
      return ret;
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }

  /**
   * Nothing to bind, since the constraint text has no parameters.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException {
  }
}
