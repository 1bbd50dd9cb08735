/*
 * Reads every PUSH row for one account and maps each row into a ResultRow with twelve public
 * fields. A caller either builds an instance with the account id and calls execute, or uses one of
 * the static helpers that build, execute and return the first row or the whole list. The account
 * id given to the constructor is bound to the single ? when the statement runs. The
 * EnterpriseMigration variants install a different thread-default statement executer around the
 * execution and reset it afterwards. nextRow then walks the collected results through a
 * per-instance iterator.
 */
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
 * Produced from the MigrateSelectPush entry in MigrateSelectMake, whose column and parameter
 * declarations this class mirrors.
 */
public final class MigrateSelectPush extends AbstractListSelectStatement<MigrateSelectPush.ResultRow>
{

    @Override
    public String getSqlString() {
        return s_SQL;
    }

/**
 * The twelve columns appear in the same order as the ResultRow fields, and buildResultRowObject
 * depends on this when it reads them by index.
 */
private static final String s_SQL = "SELECT SERVER_ID,TS_DEVICE_ID,SMS_ADDRESS,APPSTOSYNC,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,LAST_OPTIMAL_INTERVAL,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS,CLIENT_UUID,PROTOCOL_VERSION FROM push WHERE TS_ACCOUNT_ID=?";
private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select SERVER_ID,TS_DEVICE_ID,SMS_ADDRESS,APPSTOSYNC,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,LAST_OPTIMAL_INTERVAL,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS,CLIENT_UUID,PROTOCOL_VERSION from @tab(PUSH)where ts_account_id=?");



/**
 * Despite the s_ prefix, this iterator belongs to the instance, so each query object keeps its own
 * cursor; nextRow creates it on its first call.
 */
private Iterator<ResultRow> s_it = null;
private final long m_accountId;

/**
 * Has one public field per selected column, in select order; the fields are filled directly, with
 * no validation.
 */
public static final class ResultRow implements Cloneable
{
	public long serverId;
	public long deviceId;
	public String smsAddress;
	public String appsToSync;
	public short notType;
	/**
	 * toString appends this array through StringBuilder.append(Object), so it prints the array's
	 * default Object form rather than its bytes.
	 */
	public byte[] changeFlags;
	public long offlineTime;
	public int last_optimal;
	public short manufacturerProviderId;
	public String manufacturerAddress;
	public String clientUUID;
	public short protocolVersion;
	@Override
	public String toString() {
		StringBuilder tempStringBuilder = new StringBuilder();
		tempStringBuilder.append("serverId");
		tempStringBuilder.append("=");
		tempStringBuilder.append(serverId);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("deviceId");
		tempStringBuilder.append("=");
		tempStringBuilder.append(deviceId);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("smsAddress");
		tempStringBuilder.append("=");
		tempStringBuilder.append(smsAddress);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("appsToSync");
		tempStringBuilder.append("=");
		tempStringBuilder.append(appsToSync);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("notType");
		tempStringBuilder.append("=");
		tempStringBuilder.append(notType);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("changeFlags");
		tempStringBuilder.append("=");
		tempStringBuilder.append(changeFlags);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("offlineTime");
		tempStringBuilder.append("=");
		tempStringBuilder.append(offlineTime);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("last_optimal");
		tempStringBuilder.append("=");
		tempStringBuilder.append(last_optimal);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("manufacturerProviderId");
		tempStringBuilder.append("=");
		tempStringBuilder.append(manufacturerProviderId);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("manufacturerAddress");
		tempStringBuilder.append("=");
		tempStringBuilder.append(manufacturerAddress);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("clientUUID");
		tempStringBuilder.append("=");
		tempStringBuilder.append(clientUUID);
		tempStringBuilder.append("\n");
		tempStringBuilder.append("protocolVersion");
		tempStringBuilder.append("=");
		tempStringBuilder.append(protocolVersion);

		return tempStringBuilder.toString();
	}

	/**
	 * Shallow-copies this object to a new object
	 * @return The new, copied object, or null if object does not implent Cloneable
	 */
	public ResultRow copy()
	{
		// ResultRow implements Cloneable, so Object.clone succeeds here and the catch only
		// satisfies the checked exception. The copy is shallow, so changeFlags is the same array
		// in both rows.
		try	{ return (ResultRow) clone(); }
		catch (CloneNotSupportedException e) { return null; }
	}
}

@Override
protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
{
	// A null ResultSet yields null instead of a row.
	final ResultRow rrow = new ResultRow();
	if(null == rs)
	{
		return null;
	}
	
	// JDBC column indexes start at 1. For SQL NULL, getLong, getInt and getShort give 0, while
	// getString and getBytes give null.
	rrow.serverId = rs.getLong(1);
	rrow.deviceId = rs.getLong(2);
	rrow.smsAddress = rs.getString(3);
	rrow.appsToSync = rs.getString(4);
	rrow.notType = rs.getShort(5);
	rrow.changeFlags = rs.getBytes(6);
	rrow.offlineTime = rs.getLong(7);
	rrow.last_optimal = rs.getInt(8);
	rrow.manufacturerProviderId = rs.getShort(9);
	rrow.manufacturerAddress = rs.getString(10);
	rrow.clientUUID = rs.getString(11);
	rrow.protocolVersion = rs.getShort(12);
	
	return rrow;
}

/**
 * Each statement has a single getOneRow implementation that will fetch the next row
 * of the result set. If more than one row matches the query condition, all rows beyond
 *  the next row will be discarded.  
 */
public static ResultRow getOneRow(final long accountId)
	throws PersistenceException
{
	// Runs the full query, then returns only the first collected row, or null when the account has
	// no PUSH rows.
	MigrateSelectPush q = new MigrateSelectPush(accountId);
	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.nextRow();
}

public static ResultRow getOneRowEnterpriseMigration(final long accountId)
	throws PersistenceException
{
	// The executer is installed before the query object is built and executed. The finally resets
	// it even if execution throws, so it does not carry over to later statements on this thread.
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	MigrateSelectPush q = new MigrateSelectPush(accountId);
	try{
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	// Called after the reset; it only reads the results already collected by executeStatement.
	return q.nextRow();
}

/**
 * Gets an array of all rows.
 *
 * @return Java array of all rows in the result set.
 * @throws PersistenceException
 */
public static ResultRow[] getArray(final long accountId)
	throws PersistenceException
{
	// Sizing the array from the list gives a zero-length array when no rows match.
	final List<ResultRow> v = getArrayList(accountId);
	return v.toArray(new ResultRow[v.size()]);
}

// Same as getArray() but returns a list.
public static List<ResultRow> getArrayList(final long accountId)
	throws PersistenceException
{
	MigrateSelectPush q = new MigrateSelectPush(accountId);
	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.getResults();
}

/**
 * execute method doesn't return results
 * @throws PersistenceException 
 */
public void execute() throws PersistenceException {
	// Afterwards the rows are available through nextRow or getResults on this same instance.
	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
}

public static List<ResultRow> getArrayListEnterpriseMigration(final long accountId)
	throws PersistenceException
{
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	MigrateSelectPush q = new MigrateSelectPush(accountId);
	try{
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return q.getResults();
}
/*
* Constructor - initialize member fields
 */

public MigrateSelectPush(final long accountId)
{
	super(SimpleDerbyStatementExecuter.getExecuter());

	// Final, so every execution of this instance binds the same account id.
	m_accountId = accountId;
}

@Override
protected void setParameters(PreparedStatement statement) throws SQLException
{
	// Binds index 1, the only ? in s_SQL (ts_account_id).
	statement.setLong(1, m_accountId);
}
/**
 * Fetches the next row from the result set.
 *
 * @return Java object containing the fetched row, or null if there are no more rows.
 */

public ResultRow nextRow()
{
	// The iterator is taken once; rows added to getResults later are not seen by it.
	if (s_it == null) {
	    s_it = getResults().iterator();
	}

	// Once the rows are exhausted, every further call keeps returning null, because the iterator
	// is never reset.
	if (!s_it.hasNext()) {
	    return null;
	}

	return s_it.next();
}
}
