/*
 * Writes the same seven-column account row, with LOGIN_NAME_HASH computed from the login name, but
 * offers three ways to run it. The plain execute methods use the thread's current default
 * executer; executeMoveManager installs the executer returned by
 * MoveManagerStatementExecuter.getExecuter(); executeEnterpriseMigration installs a new
 * EnterpriseMigrationStatementExecutor. Each override is set before the statement runs and reset
 * in a finally block, whether the insert succeeds or throws. Every path ends in the inherited
 * executeStatement, which reads getSqlString and binds values through setParameters.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Murmur2;

import java.sql.PreparedStatement;
import java.sql.SQLException;

// out: "INSERT INTO account (ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS)VALUES(?,?,?,?,?,?,?)"
// note the statement can be run with the MoveManager, Enterprise migration, or the default executer
public final class InsertAccountMove extends AbstractUpdateStatement {

    // this is the SQL string used for all DBMS.  Standard SQL insert statement
    private static final String s_SQL = "INSERT INTO account (ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS)VALUES(?,?,?,?,?,?,?)";

   /**
    * Protected, so it is reached from the base class when the statement is prepared; the text is
    * the same for every database.
    */
   @Override
   protected String getSqlString() {
        return s_SQL;
    }

    /**
     * No executer override is installed, so the insert runs through whatever default the thread
     * already has.
     */
    public static int execute(long accountId,String loginName,long lastTimeLogin,long failedLogin,String replicaId,long flags) throws PersistenceException {
        InsertAccountMove q = new InsertAccountMove(accountId,loginName,lastTimeLogin,failedLogin,replicaId,flags);
        return q.executeStatement(false,false);
    }

    public static int execute(long accountId,String loginName,long lastTimeLogin,long failedLogin,String replicaId,long flags,ISQLExceptionFilter filter) throws PersistenceException {
        InsertAccountMove q = new InsertAccountMove(accountId,loginName,lastTimeLogin,failedLogin,replicaId,flags);
        return q.executeStatement(filter,false,false);
    }

    public static int executeMoveManager(long accountId, String loginName, long lastTimeLogin, long failedLogin, String replicaId, long flags) throws PersistenceException {
        // getExecuter supplies the executer instance here, whereas the migration variants
        // construct a new executor on each call.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertAccountMove q = new InsertAccountMove(accountId,loginName,lastTimeLogin,failedLogin,replicaId,flags);
        int ret;
        try {
            ret = q.executeStatement(false,false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Combines the move-manager executer with a filter passed through to executeStatement for
     * handling SQL errors.
     */
    public static int executeMoveManager(long accountId,String loginName,long lastTimeLogin,long failedLogin,String replicaId,long flags,ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertAccountMove q = new InsertAccountMove(accountId,loginName,lastTimeLogin,failedLogin,replicaId,flags);
        int ret;
        try {
            ret = q.executeStatement(filter,false,false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int executeEnterpriseMigration(long accountId, String loginName, long lastTimeLogin, long failedLogin, String replicaId, long flags) throws PersistenceException {
        // The reset in finally runs even when executeStatement throws, so a failed insert does not
        // leave later statements on this thread going through the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertAccountMove q = new InsertAccountMove(accountId,loginName,lastTimeLogin,failedLogin,replicaId,flags);
        int ret;
        try {
            ret = q.executeStatement(false,false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int executeEnterpriseMigration(long accountId,String loginName,long lastTimeLogin,long failedLogin,String replicaId,long flags,ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertAccountMove q = new InsertAccountMove(accountId,loginName,lastTimeLogin,failedLogin,replicaId,flags);
        int ret;
        try {
            ret = q.executeStatement(filter,false,false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    // constructor
    public InsertAccountMove(long accountId, String loginName, long lastTimeLogin, long failedLogin, String replicaId, long flags) {
        m_accountId=accountId;
        m_loginName=loginName;
        m_lastTimeLogin=lastTimeLogin;
        m_failedLogin=failedLogin;
        m_replicaId=replicaId;
        m_flags=flags;
    }


    // set the parameters as defined in s_SQL
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Seven placeholders are bound from six fields; position 3 is derived, so this index order
        // must stay in step with the column list in s_SQL.
        statement.setLong(1, m_accountId);
        statement.setString(2, m_loginName);
        // Hashing the stored login name at bind time keeps LOGIN_NAME_HASH consistent with
        // LOGIN_NAME in every row this class writes.
        statement.setLong(3, Murmur2.hash64(m_loginName));
        statement.setLong(4, m_lastTimeLogin);
        statement.setLong(5, m_failedLogin);
        statement.setString(6, m_replicaId);
        statement.setLong(7, m_flags);
    }

    // private member variables
    private final long m_accountId;
    private final String m_loginName;
    private final long m_lastTimeLogin;
    private final long m_failedLogin;
    private final String m_replicaId;
    private final long m_flags;
}
