/*
 * Lists the login names of accounts that have a guidmap row of TYPE -27 whose FOLDER is empty or a
 * single space, or a TYPE -26 row whose FOLDER matches no TYPE -27 BACKEND_GUID of the same
 * account. The number of names returned is capped by a row limit. getSqlString picks the SQL
 * dialect and writes the limit into the text, and the inherited executeStatement runs it. Rows
 * come back through getResults or through nextRow, which walks them one at a time. Each static
 * helper builds a fresh instance, and the enterprise-migration helpers install a thread-level
 * executor only for the duration of executeStatement.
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

/**
 * A read-only query that returns one ResultRow per matching account, mapped from the result set by
 * buildResultRowObject.
 */
public final class MaxUsersWithFolderProblems extends AbstractListSelectStatement<MaxUsersWithFolderProblems.ResultRow>
{
	/**
	 * Default DB2 text, with the limit applied by a trailing fetch-first clause. The WHERE
	 * condition is identical in all five strings and only the limit syntax differs, so any change
	 * to the condition has to be repeated in each one.
	 */
	private static final String s_SQLDB2 = "SELECT A.LOGIN_NAME FROM account A WHERE EXISTS(SELECT*FROM guidmap F WHERE A.ACCOUNT_ID=F.TS_ACCOUNT_ID AND F.TYPE=-27 AND F.FOLDER IN('',' '))OR EXISTS(SELECT*FROM guidmap E WHERE A.ACCOUNT_ID=E.TS_ACCOUNT_ID AND E.TYPE=-26 AND NOT EXISTS(SELECT*FROM guidmap F WHERE F.TYPE=-27 AND F.TS_ACCOUNT_ID=E.TS_ACCOUNT_ID AND F.BACKEND_GUID=E.FOLDER))fetch first ?ROWLIMIT rows only";
	/**
	 * SQL Server puts the limit in TOP(...) right after SELECT instead of at the end.
	 */
	private static final String s_SQLServer = "SELECT TOP(?ROWLIMIT) A.LOGIN_NAME FROM account A WHERE EXISTS(SELECT*FROM guidmap F WHERE A.ACCOUNT_ID=F.TS_ACCOUNT_ID AND F.TYPE=-27 AND F.FOLDER IN('',' '))OR EXISTS(SELECT*FROM guidmap E WHERE A.ACCOUNT_ID=E.TS_ACCOUNT_ID AND E.TYPE=-26 AND NOT EXISTS(SELECT*FROM guidmap F WHERE F.TYPE=-27 AND F.TS_ACCOUNT_ID=E.TS_ACCOUNT_ID AND F.BACKEND_GUID=E.FOLDER))";
	private static final String s_SQLCloudscape = "SELECT A.LOGIN_NAME FROM account A WHERE EXISTS(SELECT*FROM guidmap F WHERE A.ACCOUNT_ID=F.TS_ACCOUNT_ID AND F.TYPE=-27 AND F.FOLDER IN('',' '))OR EXISTS(SELECT*FROM guidmap E WHERE A.ACCOUNT_ID=E.TS_ACCOUNT_ID AND E.TYPE=-26 AND NOT EXISTS(SELECT*FROM guidmap F WHERE F.TYPE=-27 AND F.TS_ACCOUNT_ID=E.TS_ACCOUNT_ID AND F.BACKEND_GUID=E.FOLDER))fetch first ?ROWLIMIT rows only";
	/**
	 * MySQL applies the limit with a trailing limit clause.
	 */
	private static final String s_MySQL = "SELECT A.LOGIN_NAME FROM account A WHERE EXISTS(SELECT*FROM guidmap F WHERE A.ACCOUNT_ID=F.TS_ACCOUNT_ID AND F.TYPE=-27 AND F.FOLDER IN('',' '))OR EXISTS(SELECT*FROM guidmap E WHERE A.ACCOUNT_ID=E.TS_ACCOUNT_ID AND E.TYPE=-26 AND NOT EXISTS(SELECT*FROM guidmap F WHERE F.TYPE=-27 AND F.TS_ACCOUNT_ID=E.TS_ACCOUNT_ID AND F.BACKEND_GUID=E.FOLDER))limit ?ROWLIMIT";
	/**
	 * Chosen when isAS400DB2() is true, and ends with its own row-limit suffix.
	 */
	private static final String s_SQLDB2AS400 = "SELECT A.LOGIN_NAME FROM account A WHERE EXISTS(SELECT*FROM guidmap F WHERE A.ACCOUNT_ID=F.TS_ACCOUNT_ID AND F.TYPE=-27 AND F.FOLDER IN('',' '))OR EXISTS(SELECT*FROM guidmap E WHERE A.ACCOUNT_ID=E.TS_ACCOUNT_ID AND E.TYPE=-26 AND NOT EXISTS(SELECT*FROM guidmap F WHERE F.TYPE=-27 AND F.TS_ACCOUNT_ID=E.TS_ACCOUNT_ID AND F.BACKEND_GUID=E.FOLDER))setMaxRows ?ROWLIMIT";
	/**
	 * Set once by the static block from the template SQL.
	 */
	private static final String tableName;
	/**
	 * Plain text replacement of every ?ROWLIMIT with the decimal form of m_rowLimit; for example,
	 * 50 turns TOP(?ROWLIMIT) into TOP(50). Because the limit is never a JDBC placeholder, zero or
	 * negative values are inserted unchanged.
	 */
	private String replaceRowLimitParm(String sqlText){
		return sqlText.replace("?ROWLIMIT", String.valueOf(m_rowLimit));
	}
	static {
		// Template in @top/@tab/@fetch notation, used only to derive tableName; getSqlString never
		// reads it.
		String origSql = "select @top(?rowLimit)a.login_name from @tab(ACCOUNT)a where exists(select*from @tab(guidmap)f where a.account_id=f.ts_account_id and f.type=-27 and f.folder in('',' '))or exists(select*from @tab(guidmap)e where a.account_id=e.ts_account_id and e.type=-26 and not exists(select*from @tab(guidmap)f where f.type=-27 and f.ts_account_id=e.ts_account_id and f.backend_guid=e.folder))@fetch(?rowLimit)";
		tableName = SqlCalendarUtils.getTableNameFromSQL(origSql);

	}

	/**
	 * The checks run in a fixed order: SQL Server, MySQL, AS400, Cloudscape, then DB2 as the
	 * fallback, and the first true predicate wins. For example, a MySQL connection with a row
	 * limit of 10 yields text ending in "limit 10".
	 */
	@Override
	public String getSqlString()
	{
		if (this.isSQLServer()) return replaceRowLimitParm(s_SQLServer);
		if (this.isMySQL()) return replaceRowLimitParm(s_MySQL);
		if (this.isAS400DB2()) return replaceRowLimitParm(s_SQLDB2AS400);
		if (this.isCloudscape()) return replaceRowLimitParm(s_SQLCloudscape);
		else return replaceRowLimitParm(s_SQLDB2);
	}
	
	/**
	 * Created lazily by the first nextRow call and kept on the instance, so later calls continue
	 * from where the previous one stopped instead of restarting.
	 */
	private Iterator<MaxUsersWithFolderProblems.ResultRow> s_it = null;

	public final static class ResultRow implements Cloneable {
		
		public String loginName;
		@Override
		public String toString(){
			return ("loginName="+loginName);
		}
		/**
		 * Shallow copy through Object.clone, so the copy shares the same immutable loginName
		 * string.
		 */
		public ResultRow copy()
		{
			try {

				return (ResultRow) clone();

			}
			catch (CloneNotSupportedException e) { // cannot happen

				return null;

			}
		}
	}

	/**
	 * Reads column 1, the only column selected (LOGIN_NAME).
	 */
	@Override
	protected MaxUsersWithFolderProblems.ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		// A null result set yields null instead of a row.
		if (null==rs) return null;
		rrow.loginName=rs.getString(1);
		return rrow;
	}

	/**
	 * Read only when the SQL text is built, so it must be fixed before execution.
	 */
	private final int m_rowLimit ;

	/**
	 * Runs the query with the configured auto-commit flag and returns its first row, or null when
	 * nothing matched.
	 */
	public static MaxUsersWithFolderProblems.ResultRow getOneRow(int rowLimit) throws PersistenceException
	{
		MaxUsersWithFolderProblems q = new MaxUsersWithFolderProblems(rowLimit);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.nextRow();
	}
	
	/**
	 * Obtains a resultRow used for enterprise migration
	 * 
	 * @param rowLimit
	 * @return
	 * @throws PersistenceException
	 */
	public static MaxUsersWithFolderProblems.ResultRow getOneRowEnterpriseMigration(int rowLimit) throws PersistenceException
	{
	    // The executor is installed for the whole thread before q is built and executed, so q runs
	    // under it.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    MaxUsersWithFolderProblems q = new MaxUsersWithFolderProblems(rowLimit);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            // Resetting in finally keeps a failed execution from leaving the migration executor in
            // place for later statements on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

		// Reads the first row from the results q holds, after the thread executor has already been
		// reset.
		return q.nextRow();
	}

	/**
	 * Copies the list into an array of exactly its size, so an empty result gives a zero-length
	 * array.
	 */
	public static MaxUsersWithFolderProblems.ResultRow[] getArray(int rowLimit) throws PersistenceException
	{
		List<MaxUsersWithFolderProblems.ResultRow> v = getArrayList(rowLimit);
        return v.toArray(new MaxUsersWithFolderProblems.ResultRow[v.size()]);
	}

	/**
	 * Fresh instance per call; returns every row up to rowLimit from getResults.
	 */
	public static List<MaxUsersWithFolderProblems.ResultRow> getArrayList(int rowLimit) throws PersistenceException
	{
		MaxUsersWithFolderProblems q = new MaxUsersWithFolderProblems(rowLimit);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}

	/**
	 * Runs this query; results are then read with nextRow() or getResults().
	 */
	public void execute() throws PersistenceException
	{
		// Same execution flags as the static helpers, but runs on this existing instance.
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}
	
    /**
     * Obtain results for enterprise migration
     * @param rowLimit
     * @return a list of ResultRow
     * @throws PersistenceException
     */
    public static List<MaxUsersWithFolderProblems.ResultRow> getArrayListEnterpriseMigration(int rowLimit) throws PersistenceException
    {
        // Same set, execute, reset-in-finally pattern as getOneRowEnterpriseMigration, but returns
        // the whole list.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MaxUsersWithFolderProblems q = new MaxUsersWithFolderProblems(rowLimit);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

	/**
	 * Unlike the delete statements, this constructor passes no executor to the superclass.
	 */
	public MaxUsersWithFolderProblems(int rowLimit)
	{
		m_rowLimit = rowLimit;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement)throws SQLException
	{
		// Nothing to do: the row limit is substituted into the SQL text
	}

	/**
	 * Returns null once the iterator is exhausted, and keeps returning null on later calls because
	 * the iterator is never recreated.
	 */
	public MaxUsersWithFolderProblems.ResultRow nextRow()  {
		if (s_it == null) s_it = this.getResults().iterator();
		if (!s_it.hasNext()) return null;
		return s_it.next();
	}
	

}
