/*
 * Finds the mapped record id for an account, device and device-side record id, keeping only
 * records whose ts_gud_timestamp row for the same account carries a given type field id. The query
 * joins ts_record_mapping (alias M) to ts_gud_timestamp (alias T) on the record id and returns T's
 * copy of that id. Callers use the static helpers or build an instance, execute it and step
 * through rows with nextRow. The EnterpriseMigration helpers swap in a thread-wide statement
 * executor only for the duration of executeStatement.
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

public final class SelectDeviceRecordTypeToGudMapping extends AbstractListSelectStatement<SelectDeviceRecordTypeToGudMapping.ResultRow>
{
	/**
	 * This is an implicit join. M is filtered by account, device and device record id, and T is
	 * filtered by account and type field id. Rows are paired where the record ids are equal, so a
	 * mapping without a timestamp row of the requested type returns nothing.
	 */
	private final static String s_SQLDB2 = "SELECT T.TS_GUD_RECORD_ID FROM ts_record_mapping " + " M ,ts_gud_timestamp " +
		" T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=?" +
		" AND M.TS_DEVICE_RECORD_ID=? AND T.TS_ACCOUNT_ID=? AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID" +
		" AND T.TS_TYPE_FIELD_ID=?";

	private final static String s_SQLServer = "SELECT T.TS_GUD_RECORD_ID FROM ts_record_mapping " + " M ,ts_gud_timestamp " +
		" T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=?" +
		" AND M.TS_DEVICE_RECORD_ID=? AND T.TS_ACCOUNT_ID=? AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID" +
		" AND T.TS_TYPE_FIELD_ID=?";

	/**
	 * Each table carries its own Derby index hint: IDX_TS_RECORD_MAP_2 for M and
	 * IDX_TS_GUD_TSTAMP_2 for T. Each hint is a line comment ended by \r, so the comma, T's alias
	 * and the WHERE clause stay part of the statement.
	 */
	private final static String s_SQLCloudscape = "SELECT T.TS_GUD_RECORD_ID FROM ts_record_mapping " +
		" M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_2 \r ,ts_gud_timestamp " +
		" T  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=?" +
		" AND M.TS_DEVICE_RECORD_ID=? AND T.TS_ACCOUNT_ID=? AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID" +
		" AND T.TS_TYPE_FIELD_ID=?";

	private final static String s_MySQL = "SELECT T.TS_GUD_RECORD_ID FROM ts_record_mapping " +
		" M ,ts_gud_timestamp " + " T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=?" +
		" AND M.TS_DEVICE_RECORD_ID=? AND T.TS_ACCOUNT_ID=? AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID" +
		" AND T.TS_TYPE_FIELD_ID=?";

	/**
	 * Computed once, when the class loads, from a marked-up form of the join that tags each table
	 * with its alias and its Derby index.
	 */
	private static final String tableName = 
		SqlCalendarUtils.getTableNameFromSQL("select t.ts_gud_record_id from @tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_2)," +
				"@tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_2)" +
				"where m.ts_account_id=? and m.ts_device_id=? and m.ts_device_record_id=? and t.ts_account_id=? and t.ts_gud_record_id=m.ts_gud_record_id" +
				" and t.ts_type_field_id=?");

    /**
     * Uses the same dispatch order as the other queries: SQL Server, MySQL, Cloudscape, then DB2.
     * Only the Cloudscape text differs, by its index hints.
     */
    public String getSqlString()
    {
	    if (isSQLServer()) return s_SQLServer;
		else if (isMySQL()) return s_MySQL;
	    else return isCloudscape()? s_SQLCloudscape: s_SQLDB2;
    }

    /**
     * A per-instance cursor that nextRow creates on its first call. Later calls continue from
     * where the previous one stopped.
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
         * Both fields of the copy are independent of the original because the only field is a
         * primitive long. The catch returns null, but it cannot be reached while Cloneable is
         * implemented.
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

		// A null result set gives a null row. Otherwise column 1 is read as a long.
		if (null == rs) return null;
        rrow.gudRecId = rs.getLong(1);
        return rrow;
    }

    /**
     * Returns the first matching row, or null when no record of that type is mapped.
     */
    public static ResultRow getOneRow(long accountId, long devId, String deviceRecId, long typeFieldId) throws PersistenceException
    {
        SelectDeviceRecordTypeToGudMapping q =
		    new SelectDeviceRecordTypeToGudMapping(accountId, devId, deviceRecId, typeFieldId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(long accountId, long devId, String deviceRecId, long typeFieldId) throws PersistenceException
    {
        // The reset runs in finally, so the thread's default executor is restored even when
        // executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceRecordTypeToGudMapping q =
		    new SelectDeviceRecordTypeToGudMapping(accountId, devId, deviceRecId, typeFieldId);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray(long accountId, long devId, String deviceRecId, long typeFieldId) throws PersistenceException
    {
        List <ResultRow> v = getArrayList(accountId, devId, deviceRecId, typeFieldId);
        // The array length equals the number of rows fetched.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountId, long devId, String deviceRecId, long typeFieldId)
        throws PersistenceException
    {
        SelectDeviceRecordTypeToGudMapping q =
		    new SelectDeviceRecordTypeToGudMapping(accountId, devId, deviceRecId, typeFieldId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId, long devId, String deviceRecId, long typeFieldId) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceRecordTypeToGudMapping q =
		    new SelectDeviceRecordTypeToGudMapping(accountId, devId, deviceRecId, typeFieldId);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

	private final long m_accountId;

	private final long m_devId;

	private final String m_deviceRecId;

	private final long m_typeFieldId;

	public SelectDeviceRecordTypeToGudMapping(long accountId, long devId, String deviceRecId, long typeFieldId)
    {
        m_accountId = accountId;
        m_devId = devId;
        m_deviceRecId = deviceRecId;
		m_typeFieldId = typeFieldId;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The account id is bound twice, at positions 1 and 4, because both M and T are filtered
        // by it. For example, accountId 7, devId 3, deviceRecId "A1" and typeFieldId 2 give the
        // parameters 7, 3, "A1", 7, 2.
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_devId);
        statement.setString(3, m_deviceRecId);
        statement.setLong(4, m_accountId);
		statement.setLong(5, m_typeFieldId);
    }

    public ResultRow nextRow()
    {
        // For example, with one match, the first call returns that row and every later call
        // returns null.
        if (s_it == null) s_it = getResults().iterator();
        if (s_it.hasNext() == false) {
            return null;
        }
        return (ResultRow)s_it.next();
    }

}
