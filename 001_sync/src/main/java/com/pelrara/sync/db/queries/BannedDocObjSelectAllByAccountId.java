/*
 * Runs a SELECT on the banneddoc table for one account id and maps each result row into a
 * ResultRow, which is a BannedDocObject. Static helpers build an instance, call executeStatement
 * with the flag from Configuration.NTS_DB_AUTO_COMMIT, and return either the first row through
 * nextRow or the whole list. The EnterpriseMigration variants do the same while a different
 * executor is the thread's default. setParameters binds the id and buildResultRowObject maps one
 * row, as overrides of the list-select base class.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.BannedDocObject;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class BannedDocObjSelectAllByAccountId extends AbstractListSelectStatement<BannedDocObjSelectAllByAccountId.ResultRow> {

	private static final String s_SQL = "SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,PCOUNT,FCOUNT,LASTUPDATED FROM banneddoc WHERE TS_ACCOUNT_ID=?";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,PCOUNT,FCOUNT,LASTUPDATED FROM @tab(BANNEDDOC)where TS_ACCOUNT_ID=?");

	@Override
	public String getSqlString(){
		return s_SQL;
	}

	public static final class ResultRow extends BannedDocObject {
	}

  @Override
  protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException{
  	ResultRow rrow = new ResultRow();
  	// A null result set yields null rather than a row with unset fields.
  	if (null == rs) {
  		return null;
  	}
    		// Columns are read by position, so indexes 1 to 6 must stay in the order of the SELECT
    		// list in s_SQL.
    		rrow.guid = rs.getString(1);
    		rrow.tsAccountID = rs.getLong(2);
    		rrow.infotype = rs.getInt(3);
    		rrow.pcount = rs.getInt(4);
    		rrow.fcount = rs.getInt(5);
    		// The Calendar overload of getTimestamp reads LASTUPDATED in that calendar's time
    		// zone.
    		rrow.lastUpdated = rs.getTimestamp(6, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
     return rrow;
  }

	/**
	 * Gives back only the first row, or null when the account has no rows; any further rows are
	 * dropped along with the instance.
	 */
	public static ResultRow getOneRow(long tsAccountID) throws PersistenceException{
		BannedDocObjSelectAllByAccountId q = new BannedDocObjSelectAllByAccountId(tsAccountID);
   		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean() ,true);
   		return q.nextRow();
	}

    public static ResultRow getOneRowEnterpriseMigration(long tsAccountID) throws PersistenceException {
    		
		// The executor is set as the thread default before the query is built and restored in
		// finally, so a failing execution still returns the thread to its usual executor; the row
		// is read only after that reset.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		BannedDocObjSelectAllByAccountId q = new BannedDocObjSelectAllByAccountId(tsAccountID);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * An account with no rows yields a zero-length array.
	 */
	public static ResultRow[] getArray(long tsAccountID) throws PersistenceException{
		List<ResultRow> v = getArrayList(tsAccountID);
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long tsAccountID) throws PersistenceException{
		BannedDocObjSelectAllByAccountId q = new BannedDocObjSelectAllByAccountId(tsAccountID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean() ,true);
           return q.getResults();
	}

	public void execute() throws PersistenceException{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean() ,true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		BannedDocObjSelectAllByAccountId q = new BannedDocObjSelectAllByAccountId(tsAccountID);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}						

     private final long m_tsAccountID;

	public BannedDocObjSelectAllByAccountId (long tsAccountID){
		m_tsAccountID = tsAccountID;
	}

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException{
    		statement.setLong(1, m_tsAccountID);

    }

    /**
     * Created on the first nextRow call and kept on the instance, so successive calls walk the
     * same result list instead of restarting.
     */
    private Iterator<ResultRow> s_it = null;

	public ResultRow nextRow(){
		if (s_it==null){
			s_it = getResults().iterator();
		}
		// Once the list is used up, every later call returns null.
		if (!s_it.hasNext()) return null;
		return s_it.next();
	}
}
