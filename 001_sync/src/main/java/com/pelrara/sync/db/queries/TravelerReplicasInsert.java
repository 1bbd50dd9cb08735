/*
 * Inserts one row into travelerreplicas that ties a server id and an account id to a replica id
 * string. Each static entry point builds an immutable instance holding the three values, and the
 * inherited executeStatement runs the text from getSqlString, with setParameters binding the
 * values. The executeEnterpriseMigration forms make an EnterpriseMigrationStatementExecutor the
 * thread's default executer for that one call only. The filter overloads pass the caller's
 * ISQLExceptionFilter through and otherwise behave like their plain twins.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TravelerReplicasInsert extends AbstractUpdateStatement {

   private final static String s_SQL = "INSERT INTO travelerreplicas (SERVER_ID,ACCOUNT_ID,REPLICA_ID)VALUES(?,?,?)";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "INSERT INTO @tab(TRAVELERREPLICAS)(SERVER_ID,ACCOUNT_ID,REPLICA_ID)VALUES(?,?,?)");

   public String getSqlString() {
      return s_SQL;
   }

   public static int execute(long serverId, long accountId, String replicaId) 
   throws PersistenceException {
      TravelerReplicasInsert q = new TravelerReplicasInsert(serverId, accountId, replicaId);
      return q.executeStatement(false, false);
   }

   public static int executeEnterpriseMigration(long serverId, long accountId, String replicaId) 
   throws PersistenceException {
      // The executer is set before the try and reset in finally, so the thread's default is reset
      // even when executeStatement throws.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TravelerReplicasInsert q = new TravelerReplicasInsert(serverId, accountId, replicaId);
      int ret;
      try {
         ret = q.executeStatement(false, false);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   public static int execute(long serverId, long accountId, String replicaId, 
   ISQLExceptionFilter filter) throws PersistenceException {
      TravelerReplicasInsert q = new TravelerReplicasInsert(serverId, accountId, replicaId);
      // The filter goes to executeStatement together with the same two false flags the plain
      // execute uses.
      return q.executeStatement(filter, false, false);
   }

   public static int executeEnterpriseMigration(long serverId, long accountId, 
   String replicaId, ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TravelerReplicasInsert q = new TravelerReplicasInsert(serverId, accountId, replicaId);
      int ret;
      try {
         ret = q.executeStatement(filter, false, false);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   private final long m_serverId;

   private final long m_accountId;

   private final String m_replicaId;

   public TravelerReplicasInsert(long serverId, long accountId, String replicaId) {
      m_serverId = serverId;
      m_accountId = accountId;
      m_replicaId = replicaId;
   }

   protected void setParameters(PreparedStatement statement) 
   throws SQLException {
      // Indexes 1 to 3 follow the column order SERVER_ID, ACCOUNT_ID, REPLICA_ID in s_SQL, so
      // reordering either side alone would put values into the wrong columns.
      statement.setLong(1, m_serverId);
      statement.setLong(2, m_accountId);
      statement.setString(3, m_replicaId);
   }
}
