/*
 * Selects the banneddoc rows of one account whose FCOUNT is at or above a given threshold, and
 * maps each one into a ResultRow. For example, fcount 3 and account 42 match rows of account 42
 * with FCOUNT 3, 4 or more. The static helpers construct the query, run executeStatement with the
 * configured auto-commit flag, and return the first row or the full list. The EnterpriseMigration
 * variants install a migration executor as the thread default for the duration of the run.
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

public final class BannedDocObjSelectByAccountId extends AbstractListSelectStatement<BannedDocObjSelectByAccountId.ResultRow> {

	private static final String s_SQL = "SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,PCOUNT,FCOUNT,LASTUPDATED FROM banneddoc WHERE FCOUNT>=? AND TS_ACCOUNT_ID=?";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,PCOUNT,FCOUNT,LASTUPDATED FROM @tab(BANNEDDOC)where FCOUNT>=? and TS_ACCOUNT_ID=?");

	@Override
	public String getSqlString(){
		return s_SQL;
	}

	public static final class ResultRow extends BannedDocObject {
	}

  @Override
  protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException{
  	ResultRow rrow = new ResultRow();
  	// With a null result set the method returns null.
  	if (null == rs) {
  		return null;
  	}
    		// The positions 1 to 6 match the column order BACKEND_GUID, TS_ACCOUNT_ID, TYPE,
    		// PCOUNT, FCOUNT, LASTUPDATED in s_SQL; reordering either side shifts every field.
    		rrow.guid = rs.getString(1);
    		rrow.tsAccountID = rs.getLong(2);
    		rrow.infotype = rs.getInt(3);
    		rrow.pcount = rs.getInt(4);
    		rrow.fcount = rs.getInt(5);
    		// The timestamp is read in the time zone of the calendar tied to tableName.
    		rrow.lastUpdated = rs.getTimestamp(6, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
     return rrow;
  }

	/**
	 * The parameter order is threshold first, then account, which mirrors the placeholders in
	 * s_SQL. Returns null when no row meets the threshold.
	 */
	public static ResultRow getOneRow(int fcount, long tsAccountID) throws PersistenceException{
		BannedDocObjSelectByAccountId q = new BannedDocObjSelectByAccountId(fcount, tsAccountID);
   		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean() ,true);
   		return q.nextRow();
	}

    public static ResultRow getOneRowEnterpriseMigration(int fcount, long tsAccountID) throws PersistenceException {
    		
		// The thread default is swapped before construction and reset in finally, so an exception
		// from executeStatement cannot leave the migration executor in place for later statements
		// on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		BannedDocObjSelectByAccountId q = new BannedDocObjSelectByAccountId(fcount, tsAccountID);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * The array is sized to the list, so an empty result gives an empty array.
	 */
	public static ResultRow[] getArray(int fcount, long tsAccountID) throws PersistenceException{
		List<ResultRow> v = getArrayList(fcount, tsAccountID);
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(int fcount, long tsAccountID) throws PersistenceException{
		BannedDocObjSelectByAccountId q = new BannedDocObjSelectByAccountId(fcount, tsAccountID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean() ,true);
           return q.getResults();
	}

	public void execute() throws PersistenceException{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean() ,true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(int fcount, long tsAccountID) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		BannedDocObjSelectByAccountId q = new BannedDocObjSelectByAccountId(fcount, tsAccountID);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}						

     private final int m_fcount;
     private final long m_tsAccountID;

	public BannedDocObjSelectByAccountId (int fcount, long tsAccountID){
		m_fcount = fcount;
		m_tsAccountID = tsAccountID;
	}

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException{
    		// Index 1 is the FCOUNT placeholder and index 2 the account placeholder; swapping them
    		// would compare FCOUNT against the account id.
    		statement.setInt(1, m_fcount);
    		statement.setLong(2, m_tsAccountID);

    }

    /**
     * Lazily bound to the result list on the first nextRow call and never reset afterwards.
     */
    private Iterator<ResultRow> s_it = null;

	public ResultRow nextRow(){
		if (s_it==null){
			s_it = getResults().iterator();
		}
		// Returns null when there are no rows left, including when the query matched nothing.
		if (!s_it.hasNext()) return null;
		return s_it.next();
	}
}
