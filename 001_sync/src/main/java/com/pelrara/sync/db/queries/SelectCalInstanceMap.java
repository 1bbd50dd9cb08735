/*
 * Looks up the rows of cal_instance_map for one account, appointment id and device. Each row
 * carries an offset, two binary date blobs, an rrule string and a start date. The three keys are
 * fixed at construction and bound in setParameters in placeholder order, and buildResultRowObject
 * maps the columns back by position. Static helpers create a fresh instance per call, execute it
 * with the auto-commit flag from Configuration, and return the first row via nextRow or every row
 * via getResults. The migration variants keep an EnterpriseMigrationStatementExecutor as the
 * thread default only while executing.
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
 *
 * Table: CAL_INSTANCE_MAP Exec SQL Like 'select offset,backend_dates,device_dates,rrule,start_date from CAL_INSTANCE_MAP where ts_account_id=? and appt_unid=? and ts_device_id=?'
 */
public final class SelectCalInstanceMap extends AbstractListSelectStatement<SelectCalInstanceMap.ResultRow> {
    private static final String s_SQL = ("SELECT OFFSET,BACKEND_DATES,DEVICE_DATES,RRULE,START_DATE FROM cal_instance_map WHERE TS_ACCOUNT_ID=? AND APPT_UNID=? AND TS_DEVICE_ID=?");

    /**
     * Returns one statement for every database; no dialect check is made.
     */
    @Override
    public String getSqlString() {
        return s_SQL;
    }

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select offset,backend_dates,device_dates,rrule,start_date from @tab(CAL_INSTANCE_MAP)where ts_account_id=? and APPT_UNID=? and ts_device_id=?");

    /**
     * Lazily built iterator for nextRow; it is not reset if the statement is executed again.
     */
    private Iterator<ResultRow> s_it = null;

    /**
    * Bean ResultRow for SELECT result set
    */
    public static final class ResultRow implements Cloneable {

        public int offset;

        public byte[] backend_dates;

        public byte[] device_dates;

        public String rrule;

        public long start_date;


        @Override
        public String toString() {
            // The two byte arrays are concatenated through the default Object.toString, so the
            // output shows their type and identity hash rather than their contents.
            return (("offset" + '=' + offset + '\n') + ("backend_dates" + '=' + backend_dates + '\n') + ("device_dates" + '=' + device_dates + '\n') + ("rrule" + '=' + rrule + '\n') + ("start_date" + '=' + start_date));
        }

        /**
         * The clone is shallow: backend_dates and device_dates arrays are shared with the
         * original, so changing bytes in the copy changes them in the source row too.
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
        // Columns are read by position in SELECT order; getBytes and getString return null for SQL
        // NULL, while getInt and getLong return 0.
        final ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        rrow.offset = rs.getInt(1);
        rrow.backend_dates = rs.getBytes(2);
        rrow.device_dates = rs.getBytes(3);
        rrow.rrule = rs.getString(4);
        rrow.start_date = rs.getLong(5);
        return rrow;
    }

    /**
     * Example: getOneRow(5, "A1", 7) binds 5, "A1" and 7 to the three placeholders and returns the
     * first matching row, or null if nothing matches.
     */
    public static ResultRow getOneRow(long accountid, String appt_unid, long ts_device_id) throws PersistenceException {
        SelectCalInstanceMap q = new SelectCalInstanceMap(accountid, appt_unid, ts_device_id);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
	/**
	 * Get one row for the Enterprise Migration Tool.
	 */
	public static ResultRow getOneRowEnterpriseMigration(long accountid, String appt_unid, long ts_device_id) throws PersistenceException {
		// The thread default executor is replaced only for the executeStatement call; the finally
		// block restores it even when execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectCalInstanceMap q = new SelectCalInstanceMap(accountid, appt_unid, ts_device_id);
		try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
    /**
     * Converts the list from getArrayList; no match gives an empty array, not null.
     */
    public static ResultRow[] getArray(long accountid, String appt_unid, long ts_device_id) throws PersistenceException {
        List<ResultRow> v = getArrayList(accountid, appt_unid, ts_device_id);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountid, String appt_unid, long ts_device_id) throws PersistenceException {
        SelectCalInstanceMap q = new SelectCalInstanceMap(accountid, appt_unid, ts_device_id);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Runs this instance with the configured auto-commit flag; follow it with nextRow or
     * getResults.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
	/**
	 * Get array list for the Enterprise Migration Tool.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(long accountid, String appt_unid, long ts_device_id) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectCalInstanceMap q = new SelectCalInstanceMap(accountid, appt_unid, ts_device_id);
		try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

    private final long m_accountid;

    private final String m_appt_unid;

    private final long m_ts_device_id;

    /**
     * The keys are only stored here and are bound when the statement runs, so an instance always
     * queries the same account, appointment and device.
     */
    public SelectCalInstanceMap(long accountid, String appt_unid, long ts_device_id) {
        super();
        m_accountid = accountid;
        m_appt_unid = appt_unid;
        m_ts_device_id = ts_device_id;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Indexes follow the placeholder order in the WHERE clause: 1 is TS_ACCOUNT_ID, 2 is
        // APPT_UNID and 3 is TS_DEVICE_ID; changing the order on one side only mismatches the
        // binding.
        statement.setLong(1, m_accountid);
        statement.setString(2, m_appt_unid);
        statement.setLong(3, m_ts_device_id);
    }

    /**
     * First call captures getResults().iterator(); later calls advance it and return null after
     * the last row.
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
