package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

// in: "update @tab(ts_global_id)set UID_NEXT=UID_NEXT+1 where LID=?"
// out: "UPDATE ts_global_id SET UID_NEXT=UID_NEXT+1 WHERE LID=?"
// note an SQL UPDATE statement that increments the next integer identifier in the counters table
public final class IncrementTsGlobalUIDNext extends AbstractUpdateStatement {

    // this is the SQL string used for all DBMS.  Standard SQL.
    private static final String s_SQL = "UPDATE ts_global_id SET UID_NEXT=UID_NEXT+1 WHERE LID=?";

    // our table name
    private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("update @tab(ts_global_id)set UID_NEXT=UID_NEXT+1 where LID=?");

    @Override
    public String getSqlString() {
        return s_SQL;
    }


    /**
     * Runs on whatever statement executer is the thread default; returns the count the executer
     * reports, normally the number of rows updated, so 0 means no row has this LID.
     */
    public static int execute(long lid) throws PersistenceException {
        IncrementTsGlobalUIDNext q = new IncrementTsGlobalUIDNext(lid);
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(long lid) throws PersistenceException {
        // The executer is swapped for this thread only, so it must be reset after the call whether
        // or not the statement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        IncrementTsGlobalUIDNext q = new IncrementTsGlobalUIDNext(lid);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Restores the thread default even on PersistenceException; without this, later
            // statements on the same thread would keep using the migration executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same as the plain execute, but SQL exceptions pass through the given filter first.
     */
    public static int execute(long lid,ISQLExceptionFilter filter) throws PersistenceException {
        IncrementTsGlobalUIDNext q = new IncrementTsGlobalUIDNext(lid);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long lid, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        IncrementTsGlobalUIDNext q = new IncrementTsGlobalUIDNext(lid);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    // constructor
    public IncrementTsGlobalUIDNext(long lid) {
        m_lid=lid;
    }

    // set the parameters as defined in s_SQL
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // The single placeholder is the LID in the WHERE clause.
        statement.setLong(1, m_lid);
    }

    // private member variables
    private final long m_lid;

}
