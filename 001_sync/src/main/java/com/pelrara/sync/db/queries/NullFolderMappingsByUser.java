/*
 * Selects one account's guidmap rows of TYPE -26 for which no TYPE -27 row in the same account has
 * a BACKEND_GUID equal to that row's FOLDER. Each hit is mapped onto the fields of
 * BackEndMonitor.FolderlessEmail. Static helpers construct the query with the account id, run it
 * and return the first row, a list or an array. The EnterpriseMigration variants swap in a
 * thread-default executor only for the duration of the query and reset it in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.dca.BackEndMonitor;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class NullFolderMappingsByUser extends AbstractListSelectStatement<NullFolderMappingsByUser.ResultRow> {
	/**
	 * Unlike the all-users query, there is no join to the account table; the filter applies to
	 * guidmap alone, with one placeholder for TS_ACCOUNT_ID.
	 */
	private static final String s_SQL =
			"SELECT E.FOLDER,E.BACKEND_GUID,E.CAF_GUID,E.TS_ACCOUNT_ID FROM guidmap E WHERE E.TYPE=-26 AND E.TS_ACCOUNT_ID=? AND NOT EXISTS(SELECT*FROM guidmap F WHERE F.TYPE=-27 AND F.TS_ACCOUNT_ID=E.TS_ACCOUNT_ID AND F.BACKEND_GUID=E.FOLDER)";
	private static final String tableName =
			SqlCalendarUtils.getTableNameFromSQL(
					"select e.folder,e.backend_guid,e.caf_guid,e.ts_account_id from @tab(guidmap)e " +
							"where e.type=-26 and e.ts_account_id=? " +
							"and not exists(select*from @tab(guidmap)f where f.type=-27 and f.ts_account_id=e.ts_account_id " +
							"and f.backend_guid=e.folder)");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static final class ResultRow extends BackEndMonitor.FolderlessEmail {
	}

	/**
	 * Column 4 is E.TS_ACCOUNT_ID, so accountId equals the bound account id on every row returned.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if( null == rs )
			return null;
		rrow.folder = rs.getString( 1 );
		rrow.guid = rs.getString( 2 );
		rrow.lguid = rs.getLong( 3 );
		rrow.accountId = rs.getLong( 4 );
		return rrow;
	}

	/**
	 * Returns null when the account has no such row.
	 */
	public static ResultRow getOneRow(long tsAccountID) throws PersistenceException {
		NullFolderMappingsByUser q = new NullFolderMappingsByUser(tsAccountID);
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long tsAccountID) throws PersistenceException {
		// Set local thread ThreadLocalStatementExecuter to EnterpriseMigration
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		NullFolderMappingsByUser q = new NullFolderMappingsByUser(tsAccountID);

		try {
			// If the query throws, the finally block still restores the default executor.
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		// Reads the first result after the thread default has been reset.
		return q.nextRow();
	}

	public static ResultRow[] getArray(long tsAccountID) throws PersistenceException {
		List<ResultRow> v = getArrayList(tsAccountID);
		return v.toArray( new ResultRow[v.size()] );
	}

	public static List<ResultRow> getArrayList(long tsAccountID) throws PersistenceException {
		NullFolderMappingsByUser q = new NullFolderMappingsByUser(tsAccountID);
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID) throws PersistenceException {
		// Set local thread ThreadLocalStatementExecuter to EnterpriseMigration
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		NullFolderMappingsByUser q = new NullFolderMappingsByUser(tsAccountID);

		try {
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.getResults();
	}

	/**
	 * Created on the first nextRow call and kept per instance, so a second query object starts
	 * again from the first row.
	 */
	private Iterator<ResultRow> s_it = null;

	private final long m_tsAccountID;

	public NullFolderMappingsByUser(long tsAccountID) {
		m_tsAccountID = tsAccountID;
	}

	protected void setParameters( PreparedStatement statement ) throws SQLException {
		// Binds the account id given to the constructor to the single placeholder.
		statement.setLong( 1, m_tsAccountID );
	}

	/**
	 * With three matching rows, calls return rows one to three in turn, then null from then on.
	 */
	public ResultRow nextRow() {
		// walk through the results one row per call, null once exhausted
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return s_it.next();
	}

}
