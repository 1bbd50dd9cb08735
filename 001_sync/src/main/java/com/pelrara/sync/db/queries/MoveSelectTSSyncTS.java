/*
 * Loads the ts_sync_timestamp rows for one account, one ResultRow per device, holding its id,
 * name, description and the two numeric sync columns. The static helpers build an instance, run
 * executeStatement and return the first row, a List or an array. The instance methods run the
 * statement and leave the rows for nextRow or getResults. The MoveManager and EnterpriseMigration
 * paths swap in another default StatementExecuter for the duration of the query and restore it in
 * finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class MoveSelectTSSyncTS extends AbstractListSelectStatement<MoveSelectTSSyncTS.ResultRow> {
    /**
     * buildResultRowObject reads these five columns by position, so their order here must match
     * it; the single placeholder is filled by setParameters.
     */
    private final static String s_SQL
    = "" +
    "SELECT TS_DEVICE_ID,TS_DEVICE_NAME,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT " +
    "FROM ts_sync_timestamp " +
    "WHERE TS_ACCOUNT_ID=?";

    @Override
    protected String getSqlString() { return s_SQL; }
    /**
     * Iterator for nextRow, made lazily and held per instance, so successive calls resume where
     * the last one stopped.
     */
    private Iterator<ResultRow> s_it = null;

    // Helper class
    public static final class ResultRow implements Cloneable {
        public long devId;
        public String deviceName;
        public String devDesc;
        public long syncInGud;
        public long syncCount;

        @Override
        public String toString() {
            return "devId=" + devId +
              "\ndeviceName=" + deviceName +
              "\ndevDesc=" + devDesc +
              "\nsyncInGud=" + syncInGud +
              "\nsyncCount=" + syncCount;
        }
        /**
         * Every field is a primitive or a String, so the shallow clone yields a row that can be
         * changed without touching the original.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch (CloneNotSupportedException ex) {
                return null;
            }
        }
    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();

        if (null == rs)
            return null;

        rrow.devId = rs.getLong(1);
        rrow.deviceName = rs.getString(2);
        rrow.devDesc = rs.getString(3);
        rrow.syncInGud = rs.getLong(4);
        rrow.syncCount = rs.getLong(5);

        return rrow;
    }

    /**
     * Only the first device row is returned; with two devices for the account, the second is
     * fetched but ignored, and with none the result is null.
     */
    public static ResultRow getOneRow(long accountId) throws PersistenceException {
        MoveSelectTSSyncTS q = new MoveSelectTSSyncTS(accountId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.nextRow();
    }

    /**
     * Delegates to getArrayList and copies into an array of exactly the list's size.
     */
    public static ResultRow[] getArray(long accountId) throws PersistenceException {
        List<ResultRow> v = getArrayList(accountId);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountId) throws PersistenceException {
        MoveSelectTSSyncTS q = new MoveSelectTSSyncTS(accountId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }

    /**
     * Runs with true as the first argument instead of the configured NTS_DB_AUTO_COMMIT value, and
     * always resets the executor afterwards, even on failure.
     */
    public void executeMoveManager() throws PersistenceException {
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            executeStatement(true,false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * The list is fetched while the MoveManager executor is installed; the conversion to an array
     * happens after the reset.
     */
    public static ResultRow[] getArrayMoveManager(long accountId) throws PersistenceException {
        List<ResultRow> v;
        try {
        	StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        	v = getArrayList(accountId);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    	return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * Installs the executor before constructing the query and before the try, then reads
     * getResults once the executor has been reset.
     */
    public static List<ResultRow> getArrayListMoveManager(long accountId) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectTSSyncTS q = new MoveSelectTSSyncTS(accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public static ResultRow getOneRowMoveManager(long accountId) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectTSSyncTS q = new MoveSelectTSSyncTS(accountId);
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * A fresh EnterpriseMigrationStatementExecutor is created per call and passed true as the
     * first argument, like executeMoveManager.
     */
    public void executeEnterpriseMigration() throws PersistenceException {
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            executeStatement(true,false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static ResultRow[] getArrayEnterpriseMigration(long accountId) throws PersistenceException {
        List<ResultRow> v;
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            v = getArrayList(accountId);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectTSSyncTS q = new MoveSelectTSSyncTS(accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public static ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectTSSyncTS q = new MoveSelectTSSyncTS(accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    private final long m_accountId;

    public MoveSelectTSSyncTS(long accountId) {
        super();

        this.m_accountId = accountId;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        int i=0;
        statement.setLong(++i, m_accountId);
    }

    /**
     * Steps through getResults one row per call and returns null when none remain; the rows must
     * already have been produced by one of the execute paths.
     */
    public ResultRow nextRow() {
        if (s_it==null)
            s_it = getResults().iterator();

        if (!s_it.hasNext())
            return null;

        return s_it.next();
    }

}
