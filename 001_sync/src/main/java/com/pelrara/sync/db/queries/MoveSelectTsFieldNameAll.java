/*
 * Runs an unfiltered select over ts_field_name and turns each row's ID and name into a ResultRow.
 * Static helpers each build a fresh query, run it with the inherited executeStatement, and return
 * the list, an exactly sized array, or only the first row. The MoveManager and EnterpriseMigration
 * variants install a thread-default StatementExecuter first and reset it in a finally block, so
 * the override does not carry over to later work on the same thread. An instance can also be
 * executed directly and then read row by row with nextRow.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class MoveSelectTsFieldNameAll extends AbstractListSelectStatement<MoveSelectTsFieldNameAll.ResultRow>
{

	/**
	 * The select has no placeholders, so setParameters binds nothing. Its column order fixes the
	 * positions read in buildResultRowObject.
	 */
	private static final String s_SQL = "SELECT TS_FIELD_NAME_ID,TS_FIELD_NAME FROM ts_field_name "; 
	protected String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Cursor for nextRow. It is created from getResults on the first call and kept afterwards, so
	 * each later call continues from where the previous one stopped.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Mutable holder for one row with public fields. For a row (7, "subject"), toString gives two
	 * lines: tsFieldNameID=7 and tsFieldName=subject.
	 */
	public static final class ResultRow implements Cloneable 
	{
		public long tsFieldNameID;
		public String tsFieldName;
		
		public ResultRow() {}
		
		public String toString() 
		{ 
		    return "tsFieldNameID=" + tsFieldNameID + "\ntsFieldName=" + tsFieldName;
		} 
		
		
	    /**
	     * The class implements Cloneable, so Object.clone makes a shallow field-by-field copy. The
	     * catch returns null instead of throwing.
	     */
	    public ResultRow copy()
	    {
	        try
	        {
	            return (ResultRow) this.clone();
	        }
	        catch (CloneNotSupportedException cnse)
	        {
	            return null;
	        }
	    }
	}

	/**
	 * Reads columns by position, so a row (7, "subject") becomes tsFieldNameID=7 and
	 * tsFieldName="subject". A null result set returns null rather than an empty row.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();

		if (null == rs)
            return null;


		rrow.tsFieldNameID = rs.getLong(1);
		rrow.tsFieldName = rs.getString(2);

        return rrow;		
	}

	/**
	 * Fetches the whole table but returns only the first row, or null when the table is empty.
	 */
	public static ResultRow getOneRow() throws PersistenceException
	{
		MoveSelectTsFieldNameAll q = new MoveSelectTsFieldNameAll();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	 * Delegates to getArrayList and copies the list into an array of the same size. An empty table
	 * gives a zero-length array.
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{
		final List<ResultRow> v = MoveSelectTsFieldNameAll.getArrayList();

		final ResultRow[] result = v.toArray(new ResultRow[v.size()]);
		return result;
	}

	public static java.util.List<ResultRow> getArrayList() throws PersistenceException
	{
		MoveSelectTsFieldNameAll q = new MoveSelectTsFieldNameAll();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();

	}

	/**
	 * @throws PersistenceException
	 */
	public void execute() throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * Passes true as the first executeStatement argument, where execute passes the configured
	 * NTS_DB_AUTO_COMMIT value. The catch rethrows unchanged, and the finally restores the thread
	 * default whether the query succeeds or fails.
	 */
	public void executeMoveManager() throws PersistenceException
	{
		try
		{
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			this.executeStatement(true,false);
		}
		catch (PersistenceException pe)
		{
			throw pe;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * The override wraps getArrayList, which still passes the configured NTS_DB_AUTO_COMMIT value.
	 * The reset runs before the array copy, so the default is back even if execution throws.
	 */
	public static ResultRow[] getArrayMoveManager() throws PersistenceException
	{
		List<ResultRow> v = null;
		try
		{
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			v = MoveSelectTsFieldNameAll.getArrayList();
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		final ResultRow[] result = v.toArray(new ResultRow[v.size()]);
		return result;
	}

	public static java.util.List<ResultRow> getArrayListMoveManager() throws PersistenceException
	{
		// The executer is installed before the try but only after nothing can fail in between.
		// Results are read after the reset.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		MoveSelectTsFieldNameAll q = new MoveSelectTsFieldNameAll();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public static ResultRow getOneRowMoveManager() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		MoveSelectTsFieldNameAll q = new MoveSelectTsFieldNameAll();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * Same pattern as executeMoveManager, except that each call creates a new
	 * EnterpriseMigrationStatementExecutor.
	 */
	public void executeEnterpriseMigration() throws PersistenceException
	{
		try
		{
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			this.executeStatement(true,false);
		}
		catch (PersistenceException pe)
		{
			throw pe;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static ResultRow[] getArrayEnterpriseMigration() throws PersistenceException
	{
		List<ResultRow> v = null;
		try
		{
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			v = MoveSelectTsFieldNameAll.getArrayList();
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		final ResultRow[] result = (ResultRow[])v.toArray(new ResultRow[v.size()]);
		return result;
	}

	public static java.util.List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectTsFieldNameAll q = new MoveSelectTsFieldNameAll();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectTsFieldNameAll q = new MoveSelectTsFieldNameAll();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}


	protected void setParameters(PreparedStatement ps) throws SQLException
	{		
	}

	/**
	 * Returns successive rows from getResults, and null once they run out or when none came back.
	 * Because the iterator is kept after the first call, execute the query before the first
	 * nextRow.
	 */
	public ResultRow nextRow()
	{
		if (s_it == null)
		{
			s_it = this.getResults().iterator();
		}
		if (!s_it.hasNext()) 
			return null;

		return s_it.next();
	}

}
