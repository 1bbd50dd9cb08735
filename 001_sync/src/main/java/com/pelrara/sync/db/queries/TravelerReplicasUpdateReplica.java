/*
 * Sets the replica id on the travelerreplicas rows that match a given server id and account id.
 * Static entry points build an immutable instance, and the inherited executeStatement runs s_SQL
 * with the five placeholders filled by setParameters. The executeEnterpriseMigration forms make an
 * EnterpriseMigrationStatementExecutor the thread's default executer for that call and reset it in
 * finally. The filter overloads pass the caller's ISQLExceptionFilter through unchanged.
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

public final class TravelerReplicasUpdateReplica extends AbstractUpdateStatement {

   /**
    * SERVER_ID and ACCOUNT_ID are set to the same values the WHERE clause matches on, so matching
    * rows keep their ids and only REPLICA_ID changes.
    */
   private final static String s_SQL = "UPDATE travelerreplicas SET SERVER_ID=?,ACCOUNT_ID=?,REPLICA_ID=? WHERE SERVER_ID=? AND ACCOUNT_ID=?";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "Update @tab(TRAVELERREPLICAS)set SERVER_ID=?,ACCOUNT_ID=?,REPLICA_ID=? where SERVER_ID=? and ACCOUNT_ID=?");

   public String getSqlString() {
      return s_SQL;
   }

   public static int execute(long serverId, long accountId, String replicaId) 
   throws PersistenceException {
      TravelerReplicasUpdateReplica q = new TravelerReplicasUpdateReplica(serverId, accountId, replicaId);
      return q.executeStatement(false, false);
   }

   public static int executeEnterpriseMigration(long serverId, long accountId, String replicaId) 
   throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TravelerReplicasUpdateReplica q = new TravelerReplicasUpdateReplica(serverId, accountId, replicaId);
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
      TravelerReplicasUpdateReplica q = new TravelerReplicasUpdateReplica(serverId, accountId, replicaId);
      return q.executeStatement(filter, false, false);
   }

   public static int executeEnterpriseMigration(long serverId, long accountId, 
   String replicaId, ISQLExceptionFilter filter) throws PersistenceException {
      // Setting the executer happens outside the try, while the reset in finally runs whether or
      // not the update throws.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TravelerReplicasUpdateReplica q = new TravelerReplicasUpdateReplica(serverId, accountId, replicaId);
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

   public TravelerReplicasUpdateReplica(long serverId, long accountId, String replicaId) {
      m_serverId = serverId;
      m_accountId = accountId;
      m_replicaId = replicaId;
   }

   /**
    * The two ids are bound twice, once for SET and once for WHERE. For example, serverId 7,
    * accountId 42 and replicaId "r1" bind 7, 42, "r1", 7, 42, so every row with server 7 and
    * account 42 gets replica "r1". If no row matches, nothing is changed.
    */
   protected void setParameters(PreparedStatement statement) 
   throws SQLException {
      statement.setLong(1, m_serverId);
      statement.setLong(2, m_accountId);
      statement.setString(3, m_replicaId);
      statement.setLong(4, m_serverId);
      statement.setLong(5, m_accountId);
   }
}
