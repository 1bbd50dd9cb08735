/*
 * Inserts one row into the approvedapps table from eight caller-supplied values, seven strings and
 * one long organization id, bound in the order of the column list in s_SQL. Static execute methods
 * build an instance and call the inherited executeStatement, which reads the SQL from getSqlString
 * and binds values through setParameters. The executeEnterpriseMigration methods install an
 * EnterpriseMigrationStatementExecutor as the thread's default for the duration of the call and
 * reset it in a finally block. Every path passes false and then true as the two flags to
 * executeStatement.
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

// in: "INSERT INTO @tab(APPROVEDAPPS)(appId,osType,name,signature,appState,version,orgId,versionState)VALUES(?,?,?,?,?,?,?,?)"
// out: "INSERT INTO approvedapps (APPID,OSTYPE,NAME,SIGNATURE,APPSTATE,VERSION,ORGID,VERSIONSTATE)VALUES(?,?,?,?,?,?,?,?)"
public final class InsertApprovedApp extends AbstractUpdateStatement {

    // this is the SQL string used for all DBMS.  Standard SQL insert statement
    private static final String s_SQL = "INSERT INTO approvedapps (APPID,OSTYPE,NAME,SIGNATURE,APPSTATE,VERSION,ORGID,VERSIONSTATE)VALUES(?,?,?,?,?,?,?,?)";

    // table name parsed from the template SQL
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(APPROVEDAPPS)(appId,osType,name,signature,appState,version,orgId,versionState)VALUES(?,?,?,?,?,?,?,?)");

    /**
     * One statement text serves every database, since no vendor-specific function appears in it.
     */
    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * The two boolean flags passed here are repeated in every variant below; changing them in only
     * one place would make the filtered or migration paths behave differently from this one.
     */
    public static int execute(String appId,String osType,String name,String signature,String appState,String version,long orgId,String versionState) throws PersistenceException {
        InsertApprovedApp q = new InsertApprovedApp(appId,osType,name,signature,appState,version,orgId,versionState);
        return q.executeStatement(false,true);
    }

    public static int executeEnterpriseMigration(String appId,String osType,String name,String signature,String appState,String version,long orgId,String versionState) throws PersistenceException {
        // Set before the try so the finally below always pairs it with a reset, even if the insert
        // throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertApprovedApp q = new InsertApprovedApp(appId,osType,name,signature,appState,version,orgId,versionState);
        int ret;
        try {
            ret = q.executeStatement(false,true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * The filter goes to executeStatement, which can use it on SQL errors raised by the insert.
     */
    public static int execute(String appId,String osType,String name,String signature,String appState,String version,long orgId,String versionState,ISQLExceptionFilter filter) throws PersistenceException {
        InsertApprovedApp q = new InsertApprovedApp(appId,osType,name,signature,appState,version,orgId,versionState);
        return q.executeStatement(filter,false,true);
    }

    public static int executeEnterpriseMigration(String appId,String osType,String name,String signature,String appState,String version,long orgId,String versionState,ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertApprovedApp q = new InsertApprovedApp(appId,osType,name,signature,appState,version,orgId,versionState);
        int ret;
        try {
            ret = q.executeStatement(filter,false,true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    // constructor
    public InsertApprovedApp(String appId, String osType, String name, String signature, String appState, String version, long orgId, String versionState) {
        m_appId=appId;
        m_osType=osType;
        m_name=name;
        m_signature=signature;
        m_appState=appState;
        m_version=version;
        m_orgId=orgId;
        m_versionState=versionState;
    }


    // set the parameters as defined in s_SQL
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Positions 1 to 8 follow the column order APPID through VERSIONSTATE; orgId at position 7
        // is the only numeric value and is bound with setLong.
        statement.setString(1, m_appId);
        statement.setString(2, m_osType);
        statement.setString(3, m_name);
        statement.setString(4, m_signature);
        statement.setString(5, m_appState);
        statement.setString(6, m_version);
        statement.setLong(7, m_orgId);
        statement.setString(8, m_versionState);
    }

    // private member variables
    private final String m_appId;
    private final String m_osType;
    private final String m_name;
    private final String m_signature;
    private final String m_appState;
    private final String m_version;
    private final long m_orgId;
    private final String m_versionState;
}
