/*
 * Counts travelerreplicas rows whose ACCOUNT_ID matches no row in the account table. The query
 * takes no parameters, so the constructor stores nothing and setParameters binds nothing.
 * getSqlString chooses the dialect text, and the static helpers run a fresh instance with the
 * configured auto-commit setting, returning the count row through nextRow or the list through
 * getResults. The migration variants install a thread-wide executor for the run and reset it in a
 * finally block.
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

@SuppressWarnings({"unchecked", "serial"})
public final class CountTravelerReplicasWithInvalidAccountId extends AbstractListSelectStatement<CountTravelerReplicasWithInvalidAccountId.ResultRow> {

	// NOT EXISTS also counts replicas whose ACCOUNT_ID is null, because the equality in the
	// subquery is never true for null; with replica account ids 5, 7 and null and an account table
	// holding only 5, the count is 2.
	private static final String s_SQLDB2=
"SELECT COUNT(*)" + 
"FROM travelerreplicas  T " + 
"WHERE NOT EXISTS(" +
"SELECT 1 " + 
"FROM account  A " + 
"WHERE T.ACCOUNT_ID=A.ACCOUNT_ID)"+
"WITH UR "; 

	// Only the outer table carries the NOLOCK hint; the account lookup inside the subquery has no
	// hint of its own.
	private static final String s_SQLServer=
"SELECT COUNT(*)" + 
"FROM travelerreplicas  T WITH (NOLOCK) " + 
"WHERE NOT EXISTS(" +
"SELECT 1 " + 
"FROM account  A " + 
"WHERE T.ACCOUNT_ID=A.ACCOUNT_ID)"; 

	private static final String s_SQLCloudscape=
"SELECT COUNT(*)" + 
"FROM travelerreplicas  T " + 
"WHERE NOT EXISTS(" +
"SELECT 1 " + 
"FROM account  A " + 
"WHERE T.ACCOUNT_ID=A.ACCOUNT_ID)"+
"WITH UR "; 

	private static final String s_MySQL=
"SELECT COUNT(*)" + 
"FROM travelerreplicas  T " + 
"WHERE NOT EXISTS(" +
"SELECT 1 " + 
"FROM account  A " + 
"WHERE T.ACCOUNT_ID=A.ACCOUNT_ID)"; 

	@Override
	public String getSqlString() {
		// SQL Server is checked first, and DB2 is the fallback when no dialect check matches.
		if (this.isSQLServer()) return s_SQLServer;
		else if(this.isMySQL()) return s_MySQL;
        else return (this.isCloudscape())?s_SQLCloudscape:s_SQLDB2;
	}

	// Per-instance cursor over getResults, created on the first nextRow call and advanced by each
	// later one.
	@SuppressWarnings("unchecked")
	private Iterator<ResultRow> s_it = null;
	// Evaluated once during class initialisation, so an exception from getTableNameFromSQL would
	// fail loading of this class.
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(TRAVELERREPLICAS;t)@sql(WITH)@sql((NOLOCK))where not exists(select 1 from @tab(ACCOUNT;a)where t.account_id=a.account_id)@notsql(WITH UR)");
public static final class ResultRow implements Cloneable {
	public int count;

	public String toString() {
		return "count=" + count;
	  }
	  
	public ResultRow copy() {
		try {
			return (ResultRow) clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	  }
}
	
// Reads the count from column 1 as an int; a null result set yields null instead of a row.
protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if(null == rs) {
			return null;
		}
		rrow.count = rs.getInt(1);
		return rrow;	    
	  }
// The ungrouped COUNT(*) yields one row, so this returns that row, whose count is 0 when every
// replica has a matching account.
public static ResultRow getOneRow() throws PersistenceException {
		CountTravelerReplicasWithInvalidAccountId q = new CountTravelerReplicasWithInvalidAccountId();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();	  
	  }
/**
   * Creates a query to be executed in db that functions as part of an enterprise migration.
   * Call this method instead of getOneRow() for enterprise migration.
   **/
public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		// Set before the try, and the finally below resets it even when executeStatement throws,
		// so later statements on this thread use the default executor again.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountTravelerReplicasWithInvalidAccountId q = new CountTravelerReplicasWithInvalidAccountId();
	try {
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {		
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}		  
		// Called after the reset, so only the executeStatement call above ran under the migration
		// executor.
		return q.nextRow();
	  }
public static ResultRow[] getArray() throws PersistenceException {
		List<ResultRow> v=getArrayList();
		return (ResultRow[])v.toArray(new ResultRow[v.size()]);
	  }
public static List<ResultRow> getArrayList() throws PersistenceException {
		CountTravelerReplicasWithInvalidAccountId q = new CountTravelerReplicasWithInvalidAccountId();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();	  
	  }
public void execute() throws PersistenceException{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
/**
	 * Creates a query to be executed in db that functions as part of an enterprise migration.
   * Call this method instead of getArrayList() for enterprise migration.
	*/
public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	CountTravelerReplicasWithInvalidAccountId q = new CountTravelerReplicasWithInvalidAccountId();
	try {
	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {		
	    StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return q.getResults();		  
	  }
// The query has no placeholders, so there is nothing to bind.
protected void setParameters(PreparedStatement statement) throws SQLException {
	  }

	@SuppressWarnings("unchecked")
	public CountTravelerReplicasWithInvalidAccountId.ResultRow nextRow() {
		if(s_it == null) {
			s_it=getResults().iterator();
	    }
		// Null once every row has been returned.
		if(!s_it.hasNext()) {
			return null;
	    }
		return (ResultRow) s_it.next();
	}
public CountTravelerReplicasWithInvalidAccountId() {
  }
}
