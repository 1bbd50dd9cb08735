package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

// in: "INSERT INTO @tab(BANNEDDOC)(BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,LASTUPDATED)VALUES(?,?,?,?,@sysdate)"
// out_mssql: "INSERT INTO banneddoc (BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,LASTUPDATED)VALUES(?,?,?,?,current_timestamp )"
// out_db2: "INSERT INTO banneddoc (BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,LASTUPDATED)VALUES(?,?,?,?,current timestamp )"
// out_mysql: "INSERT INTO banneddoc (BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,LASTUPDATED)VALUES(?,?,?,?,current_timestamp )"
public final class InsertBannedDoc extends AbstractUpdateStatement {

    // this is the SQL string used for DB2.  DB2 has a slightly different form for the current timestamp value
    private static final String s_SQLDB2 = "INSERT INTO banneddoc (BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,LASTUPDATED)VALUES(?,?,?,?,current timestamp )";

    // this is the SQL string used for Microsoft SQL Server. Slightly different current_timestamp column
    private static final String s_SQLServer = "INSERT INTO banneddoc (BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,LASTUPDATED)VALUES(?,?,?,?,current_timestamp )";

    // this is the SQL string used for Cloudscape.  It uses the same time stamp form as DB2
    private static final String s_SQLCloudscape = "INSERT INTO banneddoc (BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,LASTUPDATED)VALUES(?,?,?,?,current timestamp )";

    // this is the SQL string used for MySQL. Same as the SQLServer record
    private static final String s_MySQL = "INSERT INTO banneddoc (BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,LASTUPDATED)VALUES(?,?,?,?,current_timestamp )";

    // table name parsed from the template SQL
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(BANNEDDOC)(BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,LASTUPDATED)VALUES(?,?,?,?,@sysdate)");

    @Override
    public String getSqlString() {
        // Picks the SQL per database: SQL Server and MySQL use current_timestamp, Cloudscape and
        // DB2 use current timestamp. Any database not matched falls through to the DB2 form.
        if( isSQLServer() )
            return s_SQLServer;
        if( isMySQL() )
            return s_MySQL;
        // Cloudscape and DB2 strings are identical, so either branch gives the same text.
        return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
    }

    /**
     * Inserts one banned document row stamped with the database's current time and returns the
     * executer's result count.
     */
    public static int execute(String guid,int infoType,long tsAccountID, int pCount) throws PersistenceException {
        InsertBannedDoc q = new InsertBannedDoc(guid,infoType,tsAccountID,pCount);
        return q.executeStatement(false,true);
    }

    public static int executeEnterpriseMigration(String guid,int infoType,long tsAccountID, int pCount) throws PersistenceException {
        // The executer override applies to this thread only and is cleared in finally.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertBannedDoc q = new InsertBannedDoc(guid,infoType,tsAccountID, pCount);
        int ret;
        try {
            ret = q.executeStatement(false,true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Filtered variant; the same second flag, true, is passed as in the unfiltered execute.
     */
    public static int execute(String guid, int infoType, long tsAccountID, int pCount, ISQLExceptionFilter filter) throws PersistenceException {
        InsertBannedDoc q = new InsertBannedDoc(guid,infoType,tsAccountID, pCount);
        return q.executeStatement(filter,false,true);
    }

    public static int executeEnterpriseMigration(String guid,int infoType,long tsAccountID, int pCount,ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertBannedDoc q = new InsertBannedDoc(guid,infoType,tsAccountID, pCount);
        int ret;
        try {
            ret = q.executeStatement(filter,false,true);
        } finally {
            // Restores the thread default even when the insert throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    // constructor
    public InsertBannedDoc(String guid, int infoType, long tsAccountID, int pCount) {
        m_guid=guid;
        m_infoType=infoType;
        m_tsAccountID=tsAccountID;
        m_pCount=pCount;
    }

    
    // set the parameters as defined in s_SQL
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Only four placeholders; LASTUPDATED is set by the database clock, not by a bound
        // parameter.
        statement.setString(1, m_guid);
        statement.setInt(2, m_infoType);
        statement.setLong(3, m_tsAccountID);
        statement.setInt(4, m_pCount);
    }

    // private member variables
    private final String m_guid;
    private final int m_infoType;
    private final long m_tsAccountID;
    private final int m_pCount;
}
