package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Row-list select over invitee_status with no parameters, so every call reads the whole table.
 */
public final class MigrateSelectInviteeStatus extends AbstractListSelectStatement<MigrateSelectInviteeStatus.ResultRow>
{

    @Override
    public String getSqlString() {
        return s_SQL;
    }

private static final String s_SQL = "SELECT APPT_UNID,STATUS,PURGE_DATE FROM invitee_status ";
private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select APPT_UNID,STATUS,PURGE_DATE from @tab(invitee_status)");



/**
 * Lazily created cursor over getResults(); it is per instance, so each new query object starts
 * from the first row.
 */
private Iterator<ResultRow> s_it = null;
public static final class ResultRow implements Cloneable
{
	public String apptUNID;
	public byte[] status;
	public long purgeDate;
	@Override
	public String toString() {
		StringBuilder tempStringBuilder = new StringBuilder();
		tempStringBuilder.append("apptUNID");
		tempStringBuilder.append("=");
		tempStringBuilder.append(apptUNID);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("status");
		tempStringBuilder.append("=");
		tempStringBuilder.append(status);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("purgeDate");
		tempStringBuilder.append("=");
		tempStringBuilder.append(purgeDate);

		return tempStringBuilder.toString();
	}

	/**
	 * Shallow-copies this object to a new object
	 * @return The new, copied object, or null if object does not implent Cloneable
	 */
	public ResultRow copy()
	{
		// ResultRow implements Cloneable, so clone() does not throw here; the copy shares the
		// status byte array with the original.
		try	{ return (ResultRow) clone(); }
		catch (CloneNotSupportedException e) { return null; }
	}
}

@Override
protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
{
	final ResultRow rrow = new ResultRow();
	// The row object is allocated before this check, so a null result set yields null rather than
	// an empty row.
	if(null == rs)
	{
		return null;
	}
	
	rrow.apptUNID = rs.getString(1);
	// Column order must match the SELECT list: 1 APPT_UNID, 2 STATUS, 3 PURGE_DATE.
	rrow.status = rs.getBytes(2);
	// getLong returns 0 for a SQL NULL, so a missing purge date reads as 0.
	rrow.purgeDate = rs.getLong(3);
	
	return rrow;
}

/**
 * Each statement has a single getOneRow implementation that will fetch the next row
 * of the result set. If more than one row matches the query condition, all rows beyond
 *  the next row will be discarded.  
 */
public static ResultRow getOneRow()
	throws PersistenceException
{
	MigrateSelectInviteeStatus q = new MigrateSelectInviteeStatus();
	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.nextRow();
}

public static ResultRow getOneRowEnterpriseMigration()
	throws PersistenceException
{
	// The executor is set per thread before construction, and the finally block restores the
	// default even if execution throws; the row is read only after the reset.
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	MigrateSelectInviteeStatus q = new MigrateSelectInviteeStatus();
	try{
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return q.nextRow();
}

/**
 * Gets an array of all rows.
 *
 * @return Java array of all rows in the result set.
 * @throws PersistenceException
 */
public static ResultRow[] getArray()
	throws PersistenceException
{
	final List<ResultRow> v = getArrayList();
	return v.toArray(new ResultRow[v.size()]);
}

// Same as getArray() but returns a list.
public static List<ResultRow> getArrayList()
	throws PersistenceException
{
	MigrateSelectInviteeStatus q = new MigrateSelectInviteeStatus();
	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.getResults();
}

/**
 * execute method doesn't return results
 * @throws PersistenceException 
 */
public void execute() throws PersistenceException {
	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
}

public static List<ResultRow> getArrayListEnterpriseMigration()
	throws PersistenceException
{
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	MigrateSelectInviteeStatus q = new MigrateSelectInviteeStatus();
	try{
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return q.getResults();
}

public MigrateSelectInviteeStatus()
{
	super(SimpleDerbyStatementExecuter.getExecuter());
}

@Override
protected void setParameters(PreparedStatement statement) throws SQLException
{
	
}
/**
 * Fetches the next row from the result set.
 *
 * @return Java object containing the fetched row, or null if there are no more rows.
 */

public ResultRow nextRow()
{
	if (s_it == null) {
	    // Created on first call only; later calls keep advancing the same iterator, and once it is
	    // exhausted every call returns null.
	    s_it = getResults().iterator();
	}

	if (!s_it.hasNext()) {
	    return null;
	}

	return s_it.next();
}
}
