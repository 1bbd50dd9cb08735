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
 * Statement encapsulation for selecting values from the ExcludeNames table.
 * 
 * @see ResultSet
 *
 */


public final class SelectExcludeNames extends AbstractListSelectStatement<SelectExcludeNames.ResultRow> {


	

    /**
     * A single column, mapped by position to exclude_name.
     */
    private static final String s_SQL = 
        "SELECT NAME FROM " +
        "excludenames ";

    /**
     * This is used only to resolve the table name and is not executed.
     */
    private static final String tableName =
    		SqlCalendarUtils.getTableNameFromSQL("SELECT name" +
    		                                     " FROM @tab(EXCLUDENAMES)");
    	  
 public String getSqlString() {
     return s_SQL;
 }

 /**
  * Per-instance state for nextRow, set on the first call.
  */
 private Iterator<ResultRow> s_it = null;

public static final class ResultRow implements Cloneable {

	public String exclude_name;
	
	/**
	 * Get the string representation of this data object.
	 * 
	 * @return  Result String
	 */
	public String toString() {
		return "exclude_name=" + exclude_name;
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
 * Column 1 is read into exclude_name. A null ResultSet returns null.
 */
protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {

	ResultRow rrow = new ResultRow();
	
	int psi = 1;

	if (null == rs) {
		return null;
	}

	rrow.exclude_name = rs.getString(psi++);
	
	return rrow;
}


/**
 * @return ResultRow             Get a single row of the result set.
 * @throws PersistenceException  If the query fails
 */
 public static ResultRow getOneRow()
     throws PersistenceException {
 	
    SelectExcludeNames q = new SelectExcludeNames();
    // This passes true as the second argument, the same as the Android domain query.
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    return q.nextRow();
 }

/**
 * Migration specific version.
 * 
 * @see #getOneRow()
 */
public static ResultRow getOneRowEnterpriseMigration()
    throws PersistenceException {
    // The override is thread-local for the call and is always reset in finally, even on failure.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectExcludeNames q = new SelectExcludeNames();
    try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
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
  	
     SelectExcludeNames q = new SelectExcludeNames();
     q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
     return q.getResults();
 }

public void execute() throws PersistenceException {
	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
}

/**
 * Migration specific version.
 * 
 * @see #getArrayList()
 */
public static List<ResultRow> getArrayListEnterpriseMigration()
    throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectExcludeNames q = new SelectExcludeNames();
    try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
}


protected void setParameters(final PreparedStatement statement) throws SQLException {
}


	
	/**
	 * Returns the next cached row, or null when none remain. The iterator is never rewound.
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
