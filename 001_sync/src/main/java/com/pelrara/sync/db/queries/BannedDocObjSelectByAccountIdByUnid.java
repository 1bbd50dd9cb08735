/*
 * Looks up banneddoc rows matching both an account id and a BACKEND_GUID, and maps each one into a
 * ResultRow. The static entry points build the query with the two keys and run it with the
 * configured auto-commit flag. They then return either the first match through nextRow or every
 * match through getResults. The EnterpriseMigration forms make a migration executor the thread
 * default only while executeStatement runs. A caller holding an instance can instead call execute
 * and then page through the results with nextRow.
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

public final class BannedDocObjSelectByAccountIdByUnid extends AbstractListSelectStatement<BannedDocObjSelectByAccountIdByUnid.ResultRow> {

	private static final String s_SQL = "SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,PCOUNT,FCOUNT,LASTUPDATED FROM banneddoc WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,PCOUNT,FCOUNT,LASTUPDATED FROM @tab(BANNEDDOC)where TS_ACCOUNT_ID=? and BACKEND_GUID=?");

	@Override
	public String getSqlString(){
		return s_SQL;
	}

	public static final class ResultRow extends BannedDocObject {
	}

  @Override
  protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException{
  	ResultRow rrow = new ResultRow();
  	// A null result set makes the method return null.
  	if (null == rs) {
  		return null;
  	}
    		// Fields are filled by column position, so the indexes must track the SELECT list
    		// order in s_SQL.
    		rrow.guid = rs.getString(1);
    		rrow.tsAccountID = rs.getLong(2);
    		rrow.infotype = rs.getInt(3);
    		rrow.pcount = rs.getInt(4);
    		rrow.fcount = rs.getInt(5);
    		// LASTUPDATED is read in the time zone of the calendar returned for tableName.
    		rrow.lastUpdated = rs.getTimestamp(6, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
     return rrow;
  }

	/**
	 * Returns the first matching row, or null if the account has no row with that GUID.
	 */
	public static ResultRow getOneRow(long tsAccountID, String BACKEND_GUID) throws PersistenceException{
		BannedDocObjSelectByAccountIdByUnid q = new BannedDocObjSelectByAccountIdByUnid(tsAccountID, BACKEND_GUID);
   		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean() ,true);
   		return q.nextRow();
	}

    public static ResultRow getOneRowEnterpriseMigration(long tsAccountID, String BACKEND_GUID) throws PersistenceException {
    		
		// Setting the default before building the query and resetting it in finally keeps the swap
		// limited to this one execution, even when it throws. The row is read after the reset.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		BannedDocObjSelectByAccountIdByUnid q = new BannedDocObjSelectByAccountIdByUnid(tsAccountID, BACKEND_GUID);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * No matching row gives a zero-length array.
	 */
	public static ResultRow[] getArray(long tsAccountID, String BACKEND_GUID) throws PersistenceException{
		List<ResultRow> v = getArrayList(tsAccountID, BACKEND_GUID);
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long tsAccountID, String BACKEND_GUID) throws PersistenceException{
		BannedDocObjSelectByAccountIdByUnid q = new BannedDocObjSelectByAccountIdByUnid(tsAccountID, BACKEND_GUID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean() ,true);
           return q.getResults();
	}

	/**
	 * Runs the statement on an instance the caller built; the rows can then be read through
	 * nextRow or getResults.
	 */
	public void execute() throws PersistenceException{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean() ,true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID, String BACKEND_GUID) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		BannedDocObjSelectByAccountIdByUnid q = new BannedDocObjSelectByAccountIdByUnid(tsAccountID, BACKEND_GUID);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}						

     private final long m_tsAccountID;
     private final String m_BACKEND_GUID;

	public BannedDocObjSelectByAccountIdByUnid (long tsAccountID, String BACKEND_GUID){
		m_tsAccountID = tsAccountID;
		m_BACKEND_GUID = BACKEND_GUID;
	}

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException{
    		// Bound in the same order as the placeholders in s_SQL: the account id at 1 and the
    		// GUID string at 2.
    		statement.setLong(1, m_tsAccountID);
    		statement.setString(2, m_BACKEND_GUID);

    }

    /**
     * Set on the first nextRow call and kept, so each later call continues from where the previous
     * one stopped.
     */
    private Iterator<ResultRow> s_it = null;

	public ResultRow nextRow(){
		if (s_it==null){
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) return null;
		// Each call hands out the next row until the list is used up, and null after that.
		return s_it.next();
	}
}
