package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Lists the names of base tables, not views, in the given schema from INFORMATION_SCHEMA.TABLES.
 * It only works on databases that provide that standard view.
 */
public final class SelectSQLAllTables extends AbstractListSelectStatement<SelectSQLAllTables.ResultRow> {

	/**
	 * This query is used to get list of all the tables present in the Schema.
	 */

	/**
	 * Holds a single row in the result set.
	 */
	public final static class ResultRow implements Cloneable {


		/**
		 * This holds one table name per row, not a list, despite the field name.
		 */
		public String tableList;


		/**
		 * Returns a string containing the field values
		 * of this single row of the result set.  May be useful for
		 * debugging.
		 * @return A string containing the columns of the row.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append( "tableList=" );
			sb.append( this.tableList );
			return sb.toString();
		}

		/**
		 * Makes a copy of this row object.
		 * @return A copy of the row object.
		 */
		public ResultRow copy() {
			try {
				// ResultRow implements Cloneable, so the catch branch is not reached. The copy
				// shares the String reference.
				return (ResultRow)clone();
			} catch ( CloneNotSupportedException x ) {
				//			just in case...
				return null;
			}
		}

	}

	@Override
	protected ResultRow buildResultRowObject( ResultSet rs ) throws SQLException {
		ResultRow rrow = new ResultRow();
		// The row object is created before this check, so a null ResultSet gives null.
		if ( null == rs ) return null;
		int c = 1;
		rrow.tableList = rs.getString(c++);
		return rrow;
	}


	/**
	 * Runs the query and retrieves one row.
	 * The statement is closed before
	 * the result is returned.  This sort of method should only be called
	 * if statement caching is enabled or if you are certain that there will
	 * only be one row returned and the resources for the statement can be
	 * released immediately.
	 * @param tableSchema See {@link #m_tableSchema m_tableSchema}.
	 * @return Result row with columns selected.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static ResultRow getOneRow( String tableSchema )
		throws PersistenceException {
		SelectSQLAllTables q = new SelectSQLAllTables(tableSchema);
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		// This returns only the first table name, in whatever order the database returns it, or
		// null if the schema has no base tables.
		return q.nextRow();
	}

	/**
	 * Runs the query using a thread default statement executer
	 * to prevent access of the database while that is being migrated
	 * and retrieves one row.
	 * The statement is closed (returned to pool if connection pooling is enabled)
	 * before the result is returned.
	 * @param tableSchema See {@link #m_tableSchema m_tableSchema}.
	 * @return Result row with columns selected.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static ResultRow getOneRowEnterpriseMigration( String tableSchema )
		throws PersistenceException {
			// The executer is set before the query and reset in finally, so it does not outlive
			// this call on the thread.
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
			SelectSQLAllTables q = new SelectSQLAllTables(tableSchema);
			try {
				q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.nextRow();
		}

	/**
	 * Runs the query and converts the result set to an array.  This
	 * closes (or returns to pool) the statement before the results are returned.
	 * @param tableSchema See {@link #m_tableSchema m_tableSchema}.
	 * @return Result rows with columns selected in an array.
	 * @throws PersistenceException if a problem occurs
	 */

	public static ResultRow[] getArray( String tableSchema )
		throws PersistenceException {
		java.util.List<ResultRow> v = getArrayList( tableSchema );
		ResultRow[] array = new ResultRow[ v.size() ];
		return v.toArray( array );
	}

	/**
	 * Runs the query and retrieves all rows as an <code>Vector</code> or <code>ArrayList</code>.
	 * @param tableSchema See {@link #m_tableSchema m_tableSchema}.
	 * @return Vector (or ArrayList) with list of result rows for all rows returned from select.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static java.util.List<ResultRow> getArrayList( String tableSchema )
		throws PersistenceException {
		SelectSQLAllTables q = new SelectSQLAllTables(tableSchema);
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		return q.getResults();
	}

	/**
	 *  Executes the statement;  same as calling
	 *  executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
	 */
	public void execute() throws PersistenceException {
		executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
	}

	/**
	 * Runs the query using a thread default statement executer
	 * to prevent access of the database while that is being migrated
	 * and retrieves all rows as an <code>Vector</code> or <code>ArrayList</code>.
	 * @param tableSchema See {@link #m_tableSchema m_tableSchema}.
	 * @return Vector (or ArrayList) with list of result rows for all rows returned from select.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static java.util.List<ResultRow> getArrayListEnterpriseMigration( String tableSchema )
		throws PersistenceException {
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
			SelectSQLAllTables q = new SelectSQLAllTables(tableSchema);
			try {
				q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.getResults();
		}

	private final static String s_SQL =
		"SELECT TABLE_NAME"
		+ " FROM INFORMATION_SCHEMA.TABLES"
		+ " WHERE TABLE_TYPE='BASE TABLE'AND TABLE_SCHEMA=?" ;

	/**
	 * Gets the SQL string for this query.
	 * @return SQLString for this query
	 */
	@Override
	public String getSqlString() {
		return s_SQL;
	}

	private final static String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL(
		"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE='BASE TABLE'AND TABLE_SCHEMA=?");

	/**
	 * The iterator is per instance and is created lazily by nextRow.
	 */
	private java.util.Iterator<ResultRow> s_it = null;
	private final String m_tableSchema;

	/**
	 * Create the query.
	 * @param tableSchema
	 */

	public SelectSQLAllTables( String tableSchema ) {
		m_tableSchema = tableSchema;
	}

	@Override
	protected void setParameters( PreparedStatement statement ) throws SQLException {
		// The schema name is bound as a parameter, not spliced into the SQL. Passing null gives a
		// comparison with NULL, which matches no rows.
		statement.setString( 1, m_tableSchema );
	}

	/**
	 * Returns the next row of the result set as a <code>ResultRow</code> object.
	 * The result set must have already
	 * been computed.  If the result set is not already computed, the method
	 * {@link AbstractListSelectStatement#executeStatement(boolean, boolean) executeStatement(boolean, boolean)}
	 * must be called first with release statement set to false.
	 * To retrieve the result set objects, use repeated calls to {@link #nextRow() nextRow()}
	 * and then call release explicitly.
	 * @return Result row with columns selected.  Returns null if there are no more rows.
	 */

	public ResultRow nextRow() {
		// The iterator is built once from getResults(). After the last row, every call returns
		// null.
		if ( s_it == null ) s_it = getResults().iterator();
		if ( !s_it.hasNext() ) return null;
		return s_it.next();
	}



}
