/*
 * Inserts one row into the account table from six caller-supplied values and fills the seventh
 * column, LOGIN_NAME_HASH, with a 64-bit Murmur2 hash of the login name. Each static execute
 * variant builds an instance and calls the inherited executeStatement, which takes the SQL from
 * getSqlString and binds values through setParameters. The executeEnterpriseMigration variants
 * install an EnterpriseMigrationStatementExecutor as the thread's default executer and reset it in
 * a finally block, so the override ends with the call even when the insert throws.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Murmur2;

import java.sql.PreparedStatement;
import java.sql.SQLException;

// in: "insert into @tab(account)(account_id,login_name,login_name_hash,last_time_login,failed_login,replica_Id,flags)values(?,?,?,?,?,?,?)"
// out: "INSERT INTO account (ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS)VALUES(?,?,?,?,?,?,?)"
public final class InsertAccount extends AbstractUpdateStatement {

    // this is the SQL string used for all DBMS.  Standard SQL insert statement
    private static final String s_SQL = "INSERT INTO account (ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS)VALUES(?,?,?,?,?,?,?)";

    // table name parsed from the template SQL
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(account)(account_id,login_name,login_name_hash,last_time_login,failed_login,replica_Id,flags)values(?,?,?,?,?,?,?)");

    /**
     * The same text is returned for every database type, since the insert uses no vendor-specific
     * syntax.
     */
    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Runs the insert with whatever statement executer is already the thread's default and returns
     * the int result of executeStatement.
     */
    public static int execute(long accountId,String loginName,long lastTimeLogin,long failedLogin,String replicaId,long flags) throws PersistenceException {
        InsertAccount q = new InsertAccount(accountId,loginName,lastTimeLogin,failedLogin,replicaId,flags);
        return q.executeStatement(false,false);
    }

    public static int executeEnterpriseMigration(long accountId,String loginName,long lastTimeLogin,long failedLogin,String replicaId,long flags) throws PersistenceException {
        // Set before the try so that the finally below always pairs it with a reset; code run
        // later on this thread no longer goes through the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertAccount q = new InsertAccount(accountId,loginName,lastTimeLogin,failedLogin,replicaId,flags);
        int ret;
        try {
            ret = q.executeStatement(false,false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same as the first execute, but the filter is passed on to executeStatement so it can act on
     * SQL errors raised by the insert.
     */
    public static int execute(long accountId,String loginName,long lastTimeLogin,long failedLogin,String replicaId,long flags,ISQLExceptionFilter filter) throws PersistenceException {
        InsertAccount q = new InsertAccount(accountId,loginName,lastTimeLogin,failedLogin,replicaId,flags);
        return q.executeStatement(filter,false,false);
    }

    public static int executeEnterpriseMigration(long accountId,String loginName,long lastTimeLogin,long failedLogin,String replicaId,long flags,ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertAccount q = new InsertAccount(accountId,loginName,lastTimeLogin,failedLogin,replicaId,flags);
        int ret;
        try {
            ret = q.executeStatement(filter,false,false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    // constructor
    public InsertAccount(long accountId, String loginName, long lastTimeLogin, long failedLogin, String replicaId, long flags) {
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
        // Indexes follow the column order in s_SQL; changing one without the other writes values
        // into the wrong columns.
        statement.setLong(1, m_accountId);
        statement.setString(2, m_loginName);
        // The hash is computed here from the stored login name rather than passed in, so
        // LOGIN_NAME_HASH always matches LOGIN_NAME in rows written by this class.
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
