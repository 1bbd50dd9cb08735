/*
 * Looks up the TS_GUD_RECORD_ID values stored in ts_record_mapping for one account, one device and
 * one device-side record id, and wraps each value in a ResultRow. A static helper builds an
 * instance, runs executeStatement, and then returns the first row, all rows as a list, or all rows
 * as an array. A caller can also build an instance, call execute and read rows with nextRow. The
 * constructor's three values are bound to the query's placeholders in setParameters, and
 * getSqlString chooses the SQL text for the current database.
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

public final class SelectDeviceRecordToGudMapping extends AbstractListSelectStatement<SelectDeviceRecordToGudMapping.ResultRow>
{
	private final static String s_SQLDB2 = "SELECT TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?" +
		" AND TS_DEVICE_RECORD_ID=?";

	private final static String s_SQLServer = "SELECT TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?" +
		" AND TS_DEVICE_RECORD_ID=?";

	/**
	 * The "--DERBY-PROPERTIES" hint makes Derby use index IDX_TS_RECORD_MAP_2. The hint is an SQL
	 * line comment, so the \r after it ends the comment. Without the \r, the WHERE clause would be
	 * commented out and every mapping row would match.
	 */
	private final static String s_SQLCloudscape = "SELECT TS_GUD_RECORD_ID FROM ts_record_mapping " +
		" --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_2 \r WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_DEVICE_RECORD_ID=?";

	private final static String s_MySQL = "SELECT TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?" +
		" AND TS_DEVICE_RECORD_ID=?";

	private static final String tableName = 
		SqlCalendarUtils.getTableNameFromSQL("select ts_gud_record_id from @tab(ts_record_mapping)@derbyindex(IDX_TS_RECORD_MAP_2)"
				+ "where ts_account_id=? and ts_device_id=? and ts_device_record_id=?");

    /**
     * Checks SQL Server first, then MySQL, then Cloudscape, and otherwise falls back to the DB2
     * text. Only the Cloudscape text differs, and only by its index hint.
     */
    public String getSqlString()
    {
	    if (isSQLServer()) return s_SQLServer;
		else if (isMySQL()) return s_MySQL;
	    else return isCloudscape()? s_SQLCloudscape: s_SQLDB2;
    }

    /**
     * A cursor over getResults for nextRow. It is created on the first nextRow call and kept on
     * the instance, so each later call moves on by one row.
     */
    private Iterator<ResultRow> s_it = null;
    public static final class ResultRow implements Cloneable 
    {
        public long gudRecId;

		public String toString()
        {
            return "gudRecId="+ gudRecId;
        }

        /**
         * clone copies the single long field, so the copy does not share state with the original.
         * The catch returns null, but it cannot be reached while the class implements Cloneable.
         */
        public ResultRow copy()
        {
            try
            {
                return (ResultRow)clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }

    }

	@Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

		// The row is allocated before this check, so a null result set yields a null row rather
		// than a row holding 0.
		if (null == rs) return null;
        rrow.gudRecId = rs.getLong(1);
        return rrow;
    }

    /**
     * Returns the first matching row, or null when the account, device and record id have no
     * mapping.
     */
    public static ResultRow getOneRow(long ACCOUNTID, long devId, String deviceRecId) throws PersistenceException
    {
        SelectDeviceRecordToGudMapping q =
		    new SelectDeviceRecordToGudMapping(ACCOUNTID, devId, deviceRecId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long devId, String deviceRecId) throws PersistenceException
    {
        // The executor is set before executing so that this query runs through the migration
        // executor. The reset sits in finally so that a failing executeStatement still restores
        // the thread's default, and later statements on the same thread are not left on the
        // migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceRecordToGudMapping q =
		    new SelectDeviceRecordToGudMapping(ACCOUNTID, devId, deviceRecId);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray(long ACCOUNTID, long devId, String deviceRecId) throws PersistenceException
    {
        List <ResultRow> v = getArrayList(ACCOUNTID, devId, deviceRecId);
        // The array is sized to the list, so it holds exactly the fetched rows, and none on an
        // empty result.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long ACCOUNTID, long devId, String deviceRecId)
        throws PersistenceException
    {
        SelectDeviceRecordToGudMapping q =
		    new SelectDeviceRecordToGudMapping(ACCOUNTID, devId, deviceRecId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long devId, String deviceRecId) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceRecordToGudMapping q =
		    new SelectDeviceRecordToGudMapping(ACCOUNTID, devId, deviceRecId);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

	private final long m_ACCOUNTID;

	private final long m_devId;

	private final String m_deviceRecId;

	public SelectDeviceRecordToGudMapping(long ACCOUNTID, long devId, String deviceRecId)
    {
        m_ACCOUNTID = ACCOUNTID;
        m_devId = devId;
        m_deviceRecId = deviceRecId;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Binds in placeholder order: account, then device, then device record id as a string.
        statement.setLong(1, m_ACCOUNTID);
        statement.setLong(2, m_devId);
		statement.setString(3, m_deviceRecId);
    }

    public ResultRow nextRow()
    {
        // For example, with two matching rows, successive calls return the first row, then the
        // second, then null on every further call.
        if (s_it == null) s_it = getResults().iterator();
        if (s_it.hasNext() == false) {
            return null;
        }
        return (ResultRow)s_it.next();
    }

}
