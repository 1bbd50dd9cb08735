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
 * Statement encapsulation for selecting all Duplicate entries in the SEC_RECORDS
 * table.  Duplicates by user_id and device_id are identified in this query.		
 * @see ResultSet
 *
 */


public final class SelectDuplicateSecurityRecords extends AbstractListSelectStatement<SelectDuplicateSecurityRecords.ResultRow> {
		
    /**
     * COUNT(*) comes first and is read as an int. Only user/device pairs that appear more than
     * once are returned.
     */
    private static final String s_SQL = 
        "SELECT COUNT(*),USER_ID,DEVICE_ID FROM sec_records GROUP BY USER_ID,DEVICE_ID HAVING COUNT(*)>1";

    /**
     * This is only used to resolve the table name and is not executed.
     */
    private static final String tableName =
    		SqlCalendarUtils.getTableNameFromSQL("select COUNT(*),USER_ID,DEVICE_ID from @tab(SEC_RECORDS)" +
                           "GROUP BY USER_ID,DEVICE_ID HAVING COUNT(*)>1");
    	  
 public String getSqlString() {
     return s_SQL;
 }

 /**
  * This holds nextRow's position for this instance and is created lazily on the first call.
  */
 private Iterator<ResultRow> s_it = null;

/**
 * One duplicate group. dupeCount is always at least 2 because of the HAVING clause.
 */
public static final class ResultRow implements Cloneable {

	public int dupeCount;
	public String userId;
	public String deviceId;
	
	/**
	 * Get the string representation of this data object.
	 * 
	 * @return  Result String
	 */
	public String toString() {
		return "dupeCount=" + dupeCount + "\n" + "userId=" + userId + "\n" + "deviceId="
				+ deviceId;
	}
	
	public ResultRow copy() {
		try {
			return (ResultRow) clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
}

/**
 * Values are read by position, in the order count, user, device, matching the SELECT list.
 */
protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {

	ResultRow rrow = new ResultRow();
	
	int psi = 1;

	if (null == rs) {
		return null;
	}

	rrow.dupeCount = rs.getInt(psi++);
	rrow.userId = rs.getString(psi++);
	rrow.deviceId = rs.getString(psi++);
	
	return rrow;
}


/**
 * @return ResultRow             Get a single row of the result set.
 * @throws PersistenceException  If the query fails
 */
 public static ResultRow getOneRow()
     throws PersistenceException {
 	
    SelectDuplicateSecurityRecords q = new SelectDuplicateSecurityRecords();
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    // With no duplicates this returns null. Otherwise it returns only the first group.
    return q.nextRow();
 }

/**
 * Migration specific version.
 * 
 * @see #getOneRow()
 */
public static ResultRow getOneRowEnterpriseMigration()
    throws PersistenceException {
    // The executor override applies to this thread for the duration of the query and is undone in
    // finally.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectDuplicateSecurityRecords q = new SelectDuplicateSecurityRecords();
    try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
}


/**
 * @return ResultRow[]             Get an array of result set rows.
 * @throws PersistenceException  If the query fails
 */
 public static ResultRow[] getArray()
     throws PersistenceException {
 	
     final List<ResultRow> v = getArrayList();
     return v.toArray(new ResultRow[v.size()]);
 }

/**
 * @return List             Get a list of result set rows.
 * @throws PersistenceException  If the query fails
 */
 public static List<ResultRow> getArrayList()
     throws PersistenceException {
 	
     SelectDuplicateSecurityRecords q = new SelectDuplicateSecurityRecords();
     q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
     return q.getResults();
 }

public void execute() throws PersistenceException {
	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
}

/**
 * Migration specific version.
 * 
 * @see #getArrayList()
 */
public static List<ResultRow> getArrayListEnterpriseMigration()
    throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectDuplicateSecurityRecords q = new SelectDuplicateSecurityRecords();
    try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
}


/**
 * The query has no placeholders, so there is nothing to bind.
 */
protected void setParameters(final PreparedStatement statement) throws SQLException {
}


	
	/**
	 * This walks the cached results one at a time and returns null at the end. The iterator is
	 * never reset.
	 */
	public ResultRow nextRow() {

		if (s_it == null) {
			s_it = getResults().iterator();
		}

		if (!s_it.hasNext()) {
			return null;
		}

		return (ResultRow) s_it.next();
	}

}
