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
 * Statement encapsulation for selecting the excluded Android domain names
 * from the ExcludeDomainNames table.
 * 
 * @see ResultSet
 *
 */


public final class SelectExcludeAndroidDomainNames extends AbstractListSelectStatement<SelectExcludeAndroidDomainNames.ResultRow> {


	

    /**
     * A single column, read by position into domain_name.
     */
    private static final String s_SQL = 
        "SELECT DEVPANDROIDEXTDOMAINEXCLUDE FROM " +
        "excludedomainnames ";

    /**
     * This is used only to resolve the table name. The query itself is s_SQL.
     */
    private static final String tableName =
    		SqlCalendarUtils.getTableNameFromSQL("SELECT devpandroidextdomainexclude" +
    		                                     " FROM @tab(EXCLUDEDOMAINNAMES)");
    	  
 public String getSqlString() {
     return s_SQL;
 }

 /**
  * The cursor for nextRow, created on the first call.
  */
 private Iterator<ResultRow> s_it = null;

public static final class ResultRow implements Cloneable {

	public String domain_name;
	
	/**
	 * Get the string representation of this data object.
	 * 
	 * @return  Result String
	 */
	public String toString() {
		return "domain_name=" + domain_name;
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
 * A null ResultSet yields null. Otherwise column 1 becomes domain_name, which may be null if the
 * column is NULL.
 */
protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {

	ResultRow rrow = new ResultRow();
	
	int psi = 1;

	if (null == rs) {
		return null;
	}

	rrow.domain_name = rs.getString(psi++);
	
	return rrow;
}


/**
 * @return ResultRow             Get a single row of the result set.
 * @throws PersistenceException  If the query fails
 */
 public static ResultRow getOneRow()
     throws PersistenceException {
 	
    SelectExcludeAndroidDomainNames q = new SelectExcludeAndroidDomainNames();
    // The second argument is true here, unlike the duplicate queries, which pass false.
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
    // This thread uses the migration executor only while the query runs, and the finally block
    // resets it.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectExcludeAndroidDomainNames q = new SelectExcludeAndroidDomainNames();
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
     // A table with no rows gives an empty array.
     return v.toArray(new ResultRow[v.size()]);
 }

/**
 * @return List             Get a list of result set rows.
 * @throws PersistenceException  If the query fails
 */
 public static List<ResultRow> getArrayList()
     throws PersistenceException {
  	
     SelectExcludeAndroidDomainNames q = new SelectExcludeAndroidDomainNames();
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
    SelectExcludeAndroidDomainNames q = new SelectExcludeAndroidDomainNames();
    try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
}


/**
 * No placeholders, so there is nothing to bind.
 */
protected void setParameters(final PreparedStatement statement) throws SQLException {
}


	
	/**
	 * Successive calls step through the cached list. null signals the end.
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
