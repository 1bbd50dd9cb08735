/*
 * Finds guidmap rows of TYPE -26, joined to their account, for which no guidmap row of TYPE -27 in
 * the same account has a BACKEND_GUID equal to the first row's FOLDER. Each hit becomes a
 * ResultRow that reuses the fields of BackEndMonitor.FolderlessEmail. Static helpers run the query
 * and return the first row, a list or an array; the EnterpriseMigration variants install a
 * thread-default executor around the query and reset it in a finally block.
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

public final class NullFolderMappingsAllUsers extends AbstractListSelectStatement<NullFolderMappingsAllUsers.ResultRow> {
	/**
	 * Anti-join: an account whose TYPE -26 row has FOLDER "X" is listed unless the same account
	 * also has a TYPE -27 row whose BACKEND_GUID is "X".
	 */
	private static final String s_SQL =
			"SELECT E.FOLDER,E.BACKEND_GUID,E.CAF_GUID,A.ACCOUNT_ID FROM account A INNER JOIN guidmap E ON A.ACCOUNT_ID=E.TS_ACCOUNT_ID AND E.TYPE=-26 WHERE NOT EXISTS(SELECT*FROM guidmap F WHERE F.TYPE=-27 AND F.TS_ACCOUNT_ID=E.TS_ACCOUNT_ID AND F.BACKEND_GUID=E.FOLDER)";
	private static final String tableName =
			SqlCalendarUtils.getTableNameFromSQL(
					"select e.folder,e.backend_guid,e.caf_guid,a.account_id from @tab(ACCOUNT)a inner join @tab(guidmap)e " +
							"on a.account_id=e.ts_account_id and e.type=-26 " +
							"where not exists(select*from @tab(guidmap)f where f.type=-27 " +
							"and f.ts_account_id=e.ts_account_id and f.backend_guid=e.folder)");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static final class ResultRow extends BackEndMonitor.FolderlessEmail {
	}

	/**
	 * BACKEND_GUID goes into guid as a string, while CAF_GUID is read as a long into lguid.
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

	public static ResultRow getOneRow() throws PersistenceException {
		NullFolderMappingsAllUsers q = new NullFolderMappingsAllUsers();
		// The second argument is true here, whereas the user-name select passes false.
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		// Set local thread ThreadLocalStatementExecuter to EnterpriseMigration
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		NullFolderMappingsAllUsers q = new NullFolderMappingsAllUsers();

		try {
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.nextRow();
	}

	public static ResultRow[] getArray() throws PersistenceException {
		List<ResultRow> v = getArrayList();
		return v.toArray( new ResultRow[v.size()] );
	}

	public static List<ResultRow> getArrayList() throws PersistenceException {
		NullFolderMappingsAllUsers q = new NullFolderMappingsAllUsers();
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
	}

	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		// Set local thread ThreadLocalStatementExecuter to EnterpriseMigration
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		NullFolderMappingsAllUsers q = new NullFolderMappingsAllUsers();

		try {
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.getResults();
	}

	private Iterator<ResultRow> s_it = null;

	public NullFolderMappingsAllUsers() {}

	/**
	 * The query has no placeholders, so there is nothing to bind.
	 */
	protected void setParameters( PreparedStatement statement ) throws SQLException {}

	/**
	 * Hands out cached results one at a time and returns null once the iterator is exhausted.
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
