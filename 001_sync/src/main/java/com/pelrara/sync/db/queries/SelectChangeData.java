/*
 * Fetches the TS_CHANGE_DATA value from ts_record_mapping for one account, record id and device,
 * returned as an int per row. The three ids are stored at construction and bound in setParameters.
 * getSqlString picks the dialect text, which differs only by the Derby constraint hint. Static
 * helpers run a fresh instance with the configured auto-commit flag and return the first row
 * through nextRow or all rows through getResults. The migration variants swap in
 * EnterpriseMigrationStatementExecutor as the thread default just for the execution step.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Get change data from ts_record_mapping where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?
 *
 */
public final class SelectChangeData extends AbstractListSelectStatement<SelectChangeData.ResultRow> {
	private static final String s_SQLDB2 = ("SELECT TS_CHANGE_DATA FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?");
	private static final String s_SQLServer = ("SELECT TS_CHANGE_DATA FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?");
	/**
	 * The Derby properties hint lives in an SQL line comment ended by the carriage return; without
	 * that break the WHERE clause would fall inside the comment and the three-key filter would be
	 * lost.
	 */
	private static final String s_SQLCloudscape = ("SELECT TS_CHANGE_DATA FROM ts_record_mapping  --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?");
    private static final String s_MySQL = ("SELECT TS_CHANGE_DATA FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?");

    /**
     * Checks SQL Server first, then MySQL, then Cloudscape, and otherwise returns the DB2 text.
     */
    @Override
    public String getSqlString() {
        if (isSQLServer()) {
            return (s_SQLServer);
		} else if (isMySQL()) {
			return (s_MySQL);
        } else {
            return (isCloudscape() ? s_SQLCloudscape : s_SQLDB2);
        }
    }

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_change_data from @tab(ts_record_mapping)@derbyconstraint(PK_TS_RECORD_MAP)where TS_ACCOUNT_ID=? and TS_GUD_RECORD_ID=? and TS_DEVICE_ID=?");

	/**
	 * Iterator over the fetched rows, created on the first nextRow call and kept for the
	 * instance's lifetime.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
     * Bean ResultRow for SELECT result set
     */
    public static final class ResultRow implements Cloneable {

        public int tsChangeData;

        @Override
        public String toString() {
            return (("tsChangeData" + '=' + tsChangeData));
        }

        /**
         * Cloneable is implemented, so clone succeeds and the null return is not reached; the copy
         * carries the same int value.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch (CloneNotSupportedException _ex) {
                return null;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {
        // Returns null for a null ResultSet; otherwise column 1 is read as an int, and a SQL NULL
        // reads as 0, which cannot be told apart from a stored 0.
        final ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        rrow.tsChangeData = rs.getInt(1);
        return rrow;
    }

    /**
     * Example: getOneRow(5, 42, 7) binds 5, 42 and 7 to TS_ACCOUNT_ID, TS_GUD_RECORD_ID and
     * TS_DEVICE_ID, then returns the first matching row or null.
     */
    public static ResultRow getOneRow(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) throws PersistenceException {
        SelectChangeData q = new SelectChangeData(ACCOUNTID, tsGudRecordId, tsDeviceID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    /**
     * Get one row for the Enterprise Migration Tool.
     */
    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) throws PersistenceException {
        // Installs the migration executor before building and running the query; the finally block
        // resets the thread default even if execution fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectChangeData q = new SelectChangeData(ACCOUNTID, tsGudRecordId, tsDeviceID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    /**
     * Builds an array sized to the list from getArrayList, giving a zero-length array when no row
     * matches.
     */
    public static ResultRow[] getArray(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) throws PersistenceException {
        List<ResultRow> v = getArrayList(ACCOUNTID, tsGudRecordId, tsDeviceID);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) throws PersistenceException {
        SelectChangeData q = new SelectChangeData(ACCOUNTID, tsGudRecordId, tsDeviceID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Executes with the auto-commit flag from Configuration; results are then read through nextRow
     * or getResults.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    /**
     * Get array list for the Enterprise Migration Tool.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) throws PersistenceException {
        // The same bracketing as the single-row variant: the override lasts only for
        // executeStatement, and the results are read after the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectChangeData q = new SelectChangeData(ACCOUNTID, tsGudRecordId, tsDeviceID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    private final long m_ACCOUNTID;
    private final long m_tsGudRecordId;
    private final long m_tsDeviceID;

    /**
     * Stores the three ids that setParameters binds later, so an instance always runs the same
     * lookup.
     */
    public SelectChangeData(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) {
        super();
        m_ACCOUNTID = ACCOUNTID;
        m_tsGudRecordId = tsGudRecordId;
        m_tsDeviceID = tsDeviceID;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Binding indexes match the placeholder order: account first, then record id, then device.
        statement.setLong(1, m_ACCOUNTID);
        statement.setLong(2, m_tsGudRecordId);
        statement.setLong(3, m_tsDeviceID);
    }

    /**
     * Returns successive rows from an iterator taken once from getResults, and null when none
     * remain.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        } else {
            return s_it.next();
        }
    }

}
