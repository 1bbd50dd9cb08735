/*
 * Counts travelerreplicas rows whose SERVER_ID matches no LID in the ts_global table. Without
 * placeholders, the constructor stores nothing and setParameters binds nothing. getSqlString
 * selects the dialect text, and each static helper runs a fresh instance with the configured
 * auto-commit flag, then reads the count row through nextRow or the list through getResults. The
 * migration variants install a thread-wide executor before the run and reset it in a finally
 * block.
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
public final class CountTravelerReplicasWithInvalidServerId extends AbstractListSelectStatement<CountTravelerReplicasWithInvalidServerId.ResultRow> {

	// NOT EXISTS counts every replica without a matching LID, including a null SERVER_ID, since
	// equality with null is never true; with server ids 10, 11 and null and ts_global holding LID
	// 10, the count is 2.
	private static final String s_SQLDB2=
"SELECT COUNT(*)" + 
"FROM travelerreplicas  T " + 
"WHERE NOT EXISTS(" +
"SELECT 1 " + 
"FROM ts_global  HB " + 
"WHERE T.SERVER_ID=HB.LID)"+
"WITH UR "; 

	// NOLOCK is applied to the outer table only; the ts_global lookup in the subquery has no hint.
	private static final String s_SQLServer=
"SELECT COUNT(*)" + 
"FROM travelerreplicas  T WITH (NOLOCK) " + 
"WHERE NOT EXISTS(" +
"SELECT 1 " + 
"FROM ts_global  HB " + 
"WHERE T.SERVER_ID=HB.LID)"; 

	private static final String s_SQLCloudscape=
"SELECT COUNT(*)" + 
"FROM travelerreplicas  T " + 
"WHERE NOT EXISTS(" +
"SELECT 1 " + 
"FROM ts_global  HB " + 
"WHERE T.SERVER_ID=HB.LID)"+
"WITH UR "; 

	private static final String s_MySQL=
"SELECT COUNT(*)" + 
"FROM travelerreplicas  T " + 
"WHERE NOT EXISTS(" +
"SELECT 1 " + 
"FROM ts_global  HB " + 
"WHERE T.SERVER_ID=HB.LID)"; 

	@Override
	public String getSqlString() {
		// SQL Server is tested first, and DB2 is the fallback when no dialect check matches.
		if (this.isSQLServer()) return s_SQLServer;
		else if(this.isMySQL()) return s_MySQL;
        else return (this.isCloudscape())?s_SQLCloudscape:s_SQLDB2;
	}

	// Per-instance cursor over getResults, created lazily on the first nextRow call.
	@SuppressWarnings("unchecked")
	private Iterator<ResultRow> s_it = null;
	// Computed once during class initialisation, so an exception from getTableNameFromSQL would
	// fail loading of this class.
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(TRAVELERREPLICAS;t)@sql(WITH)@sql((NOLOCK))where not exists(select 1 from @tab(TS_GLOBAL;hb)where t.server_id=hb.LID)@notsql(WITH UR)");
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
	
// The count is read from column 1 with getInt; a null result set yields null rather than a row.
protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if(null == rs) {
			return null;
		}
		rrow.count = rs.getInt(1);
		return rrow;	    
	  }
// The ungrouped COUNT(*) returns one row, so this gives that row, with count 0 when every replica
// has a matching LID.
public static ResultRow getOneRow() throws PersistenceException {
		CountTravelerReplicasWithInvalidServerId q = new CountTravelerReplicasWithInvalidServerId();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();	  
	  }
/**
   * Creates a query to be executed in db that functions as part of an enterprise migration.
   * Call this method instead of getOneRow() for enterprise migration.
   **/
public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		// Installed ahead of the try, and the finally below resets it even if executeStatement
		// throws, so other statements on this thread are unaffected.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountTravelerReplicasWithInvalidServerId q = new CountTravelerReplicasWithInvalidServerId();
	try {
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {		
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}		  
		// Runs after the reset, so only the executeStatement call above used the migration
		// executor.
		return q.nextRow();
	  }
public static ResultRow[] getArray() throws PersistenceException {
		List<ResultRow> v=getArrayList();
		return (ResultRow[])v.toArray(new ResultRow[v.size()]);
	  }
public static List<ResultRow> getArrayList() throws PersistenceException {
		CountTravelerReplicasWithInvalidServerId q = new CountTravelerReplicasWithInvalidServerId();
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
	CountTravelerReplicasWithInvalidServerId q = new CountTravelerReplicasWithInvalidServerId();
	try {
	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {		
	    StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return q.getResults();		  
	  }
// No placeholders appear in any dialect text, so nothing is bound.
protected void setParameters(PreparedStatement statement) throws SQLException {
	  }

	@SuppressWarnings("unchecked")
	public CountTravelerReplicasWithInvalidServerId.ResultRow nextRow() {
		if(s_it == null) {
			s_it=getResults().iterator();
	    }
		if(!s_it.hasNext()) {
			return null;
	    }
		return (ResultRow) s_it.next();
	}
public CountTravelerReplicasWithInvalidServerId() {
  }
}
