/*
 * Reads every ts_record_mapping row for one account and turns each into a ResultRow whose twelve
 * public fields are filled by column position. Callers either use the static helpers, which build
 * an instance, run executeStatement and return the first row, a List or an array, or they build an
 * instance and call one of its execute methods. The MoveManager and EnterpriseMigration variants
 * install a default StatementExecuter through setThreadDefaultStatementExecuter before running and
 * reset it in a finally block, so that choice covers only the one query. nextRow then walks the
 * collected results with an iterator kept on the instance.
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

public final class MoveSelectTSRecordMap extends
        AbstractListSelectStatement<MoveSelectTSRecordMap.ResultRow> {
    /**
     * Column order here is the contract for buildResultRowObject, which reads positions 1 to 12,
     * so adding or reordering a column means changing both places.
     */
    private final static String s_SQL = ""
            + "SELECT TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,"
            + "TIME_SENT,TS_TAGGED_FOR_SLOW_SYNC,TS_REMEMBER,"
            + "TS_CHANGE_READ,TS_CHANGE_MOVE,TS_CHANGE_DATA,TS_TYPE_FIELD_ID,TS_FOLDER_GUD_RECORD_ID "
            + "FROM ts_record_mapping " + "WHERE TS_ACCOUNT_ID=?";

    @Override
    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * Created on the first nextRow call and kept on the instance, so later calls advance through
     * the same list instead of starting over.
     */
    private Iterator<ResultRow> s_it = null;

    // Helper class
    public static final class ResultRow implements Cloneable {
        public long gudrecordid;
        public long deviceid;
        public String deviceRecordId;
        public long timesyncindevice;
        public long timesent;
        public int taggedForSS;
        public byte[] remember;
        public int changeRead;
        public int changeMove;
        public int changeData;
        public long typeFieldId;
        public long folderGudRecordId;

        @Override
        public String toString() {
            // remember is concatenated as an array reference, so its bytes never appear in the
            // text.
            return "gudrecordid=" + gudrecordid + "\ndeviceid=" + deviceid
                    + "\ndeviceRecordId=" + deviceRecordId + "\ntimesyncindevice="
                    + timesyncindevice + "\ntimesent=" + timesent + "\ntaggedForSS="
                    + taggedForSS + "\nremember=" + remember + "\nchangeRead=" + changeRead
                    + "\nchangeMove=" + changeMove + "\nchangeData=" + changeData
                    + "\ntypeFieldId=" + typeFieldId + "\nfolderGudRecordId=" + folderGudRecordId;
        }

        /**
         * Object.clone is shallow: primitives and Strings come over by value, but the copy shares
         * the same remember byte array, so writing into it changes both rows.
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

        // Read by index in SELECT order; for SQL NULL, getLong and getInt give 0 and getBytes or
        // getString give null, so a NULL number looks like zero here.
        rrow.gudrecordid = rs.getLong(1);
        rrow.deviceid = rs.getLong(2);
        rrow.deviceRecordId = rs.getString(3);
        rrow.timesyncindevice = rs.getLong(4);
        rrow.timesent = rs.getLong(5);
        rrow.taggedForSS = rs.getInt(6);
        rrow.remember = rs.getBytes(7);
        rrow.changeRead = rs.getInt(8);
        rrow.changeMove = rs.getInt(9);
        rrow.changeData = rs.getInt(10);
        rrow.typeFieldId = rs.getLong(11);
        rrow.folderGudRecordId = rs.getLong(12);

        return rrow;
    }

    /**
     * Runs the whole query but returns only the first row, or null when the account has none; any
     * further rows are dropped.
     */
    public static ResultRow getOneRow(long accountId) throws PersistenceException {
        MoveSelectTSRecordMap q = new MoveSelectTSRecordMap(accountId);
        // The first argument takes the NTS_DB_AUTO_COMMIT setting; every call in this class passes
        // false as the second.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * The array is sized from the list, so three mapped records give a ResultRow[3] and no records
     * give an empty array.
     */
    public static ResultRow[] getArray(long accountId) throws PersistenceException {
        List<ResultRow> v = getArrayList(accountId);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountId) throws PersistenceException {
        MoveSelectTSRecordMap q = new MoveSelectTSRecordMap(accountId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * Passes true where the static helpers pass the NTS_DB_AUTO_COMMIT setting; the reset in
     * finally runs even when the statement throws, so later statements on the thread do not keep
     * this executor.
     */
    public void executeMoveManager() throws PersistenceException {
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter
                    .getExecuter());
            executeStatement(true, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Reuses getArrayList while the MoveManager executor is installed, and converts the list to an
     * array only after the reset.
     */
    public static ResultRow[] getArrayMoveManager(long accountId) throws PersistenceException {
        List<ResultRow> v;
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter
                    .getExecuter());
            v = getArrayList(accountId);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * Here the executor is installed before the instance is built and before the try begins, and
     * getResults is read after the reset.
     */
    public static List<ResultRow> getArrayListMoveManager(long accountId)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter
                .getExecuter());
        MoveSelectTSRecordMap q = new MoveSelectTSRecordMap(accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public static ResultRow getOneRowMoveManager(long accountId) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter
                .getExecuter());
        MoveSelectTSRecordMap q = new MoveSelectTSRecordMap(accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Builds a new EnterpriseMigrationStatementExecutor on every call, whereas the MoveManager
     * paths obtain theirs from getExecuter.
     */
    public void executeEnterpriseMigration() throws PersistenceException {
        try {
            StatementExecuter
                    .setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            executeStatement(true, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static ResultRow[] getArrayEnterpriseMigration(long accountId)
            throws PersistenceException {
        List<ResultRow> v;
        try {
            StatementExecuter
                    .setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            v = getArrayList(accountId);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectTSRecordMap q = new MoveSelectTSRecordMap(accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public static ResultRow getOneRowEnterpriseMigration(long accountId)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectTSRecordMap q = new MoveSelectTSRecordMap(accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    private final long m_accountId;

    public MoveSelectTSRecordMap(long accountId) {
        super();

        this.m_accountId = accountId;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        int i = 0;
        statement.setLong(++i, m_accountId);
    }

    /**
     * Each call returns the next row from getResults and returns null once the rows run out, or on
     * the first call if there were none; the static helpers call it only after executeStatement.
     */
    public ResultRow nextRow() {
        if (s_it == null)
            s_it = getResults().iterator();

        if (!s_it.hasNext())
            return null;

        return s_it.next();
    }
}
