/*
 * Marks ts_record_mapping as VOLATILE, a DB2 table attribute, using a single statement text that
 * is not switched by database type. Static entry points build an instance and run it through
 * executeStatement. The migration overloads bracket the run by setting the thread's default
 * statement executor before it and resetting it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsRecordMappingDB2VolatileSql
  extends AbstractUpdateStatement {
  /**
   * This is DB2 syntax only. VOLATILE tells the DB2 optimizer that the table's row count varies
   * widely, which steers it toward index access instead of relying on collected statistics. The
   * table must exist before this runs.
   */
  private static final String s_SQL = "ALTER TABLE ts_record_mapping VOLATILE";

  public String getSqlString() {
    return s_SQL;
  }

  public static int execute() throws PersistenceException {
    TsRecordMappingDB2VolatileSql stmt = new TsRecordMappingDB2VolatileSql();
    return stmt.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration() throws PersistenceException {
    // The executor is set before the try and cleared in finally, so the override lasts for just
    // this one call.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    TsRecordMappingDB2VolatileSql stmt = new TsRecordMappingDB2VolatileSql();

    try {
      int ret = stmt.executeStatement(false, false);
      return ret;
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    TsRecordMappingDB2VolatileSql stmt = new TsRecordMappingDB2VolatileSql();
    return stmt.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    TsRecordMappingDB2VolatileSql stmt = new TsRecordMappingDB2VolatileSql();

    try {
      int ret = stmt.executeStatement(filter, false, true);
      return ret;
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }

  /**
   * Nothing to bind.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException {
  }
}
