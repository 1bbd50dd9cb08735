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
 * Reads every account row: login name, id, last login time and failed login value. It takes no
 * filter.
 */
public final class MigrateSelectNames extends AbstractListSelectStatement<MigrateSelectNames.ResultRow>
{

    @Override
    public String getSqlString() {
        return s_SQL;
    }

private static final String s_SQL = "SELECT LOGIN_NAME,ACCOUNT_ID,LAST_TIME_LOGIN,FAILED_LOGIN FROM account ";
private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select login_name,account_id,LAST_TIME_LOGIN,FAILED_LOGIN from @tab(account)");



/**
 * Per-instance iterator used by nextRow(); it stays null until the first call.
 */
private Iterator<ResultRow> s_it = null;
public static final class ResultRow implements Cloneable
{
	public String loginName;
	public long accountId;
	public long lastTime;
	public long failed;
	@Override
	public String toString() {
		StringBuilder tempStringBuilder = new StringBuilder();
		tempStringBuilder.append("loginName");
		tempStringBuilder.append("=");
		tempStringBuilder.append(loginName);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("accountId");
		tempStringBuilder.append("=");
		tempStringBuilder.append(accountId);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("lastTime");
		tempStringBuilder.append("=");
		tempStringBuilder.append(lastTime);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("failed");
		tempStringBuilder.append("=");
		tempStringBuilder.append(failed);

		return tempStringBuilder.toString();
	}

	/**
	 * Shallow-copies this object to a new object
	 * @return The new, copied object, or null if object does not implent Cloneable
	 */
	public ResultRow copy()
	{
		// Shallow copy; the class implements Cloneable, so null is not returned in practice.
		try	{ return (ResultRow) clone(); }
		catch (CloneNotSupportedException e) { return null; }
	}
}

@Override
protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
{
	final ResultRow rrow = new ResultRow();
	// The null check runs after the ResultRow is allocated, and a null ResultSet produces a null
	// row.
	if(null == rs)
	{
		return null;
	}
	
	rrow.loginName = rs.getString(1);
	// Numeric columns read through getLong become 0 when NULL, so a 0 account id or time may mean
	// the stored value was NULL.
	rrow.accountId = rs.getLong(2);
	rrow.lastTime = rs.getLong(3);
	rrow.failed = rs.getLong(4);
	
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
	MigrateSelectNames q = new MigrateSelectNames();
	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	// Only the first row is returned; the rest of the table is still read into getResults().
	return q.nextRow();
}

public static ResultRow getOneRowEnterpriseMigration()
	throws PersistenceException
{
	// The thread default executor is swapped only for the duration of executeStatement. The
	// finally block guarantees the reset so later statements on this thread use the normal
	// executor.
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	MigrateSelectNames q = new MigrateSelectNames();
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
	MigrateSelectNames q = new MigrateSelectNames();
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
	// Same swap-and-reset pattern as getOneRowEnterpriseMigration, but it returns all account
	// rows.
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	MigrateSelectNames q = new MigrateSelectNames();
	try{
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return q.getResults();
}

public MigrateSelectNames()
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
	    // Built from the already-fetched list, so executeStatement must run first. Otherwise the
	    // iterator reflects whatever getResults() holds before execution.
	    s_it = getResults().iterator();
	}

	if (!s_it.hasNext()) {
	    return null;
	}

	return s_it.next();
}
}
