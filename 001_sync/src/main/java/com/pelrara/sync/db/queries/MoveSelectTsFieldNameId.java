/*
 * Looks up ts_field_name IDs whose name equals a given string. The constructor stores that string
 * and setParameters binds it as the only parameter on every execution. Static helpers build a
 * query, run it through executeStatement, and hand back the list, an array, or the first row. The
 * MoveManager and EnterpriseMigration variants wrap execution in a thread-default
 * StatementExecuter that is reset in a finally block. Instances can also be executed and then
 * walked with nextRow.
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
import java.util.List;

public final class MoveSelectTsFieldNameId extends AbstractListSelectStatement<MoveSelectTsFieldNameId.ResultRow>
{

	/**
	 * One placeholder, bound from m_tsfieldnamename. The match is by equality, so a name stored on
	 * more than one row returns several IDs and an unknown name returns none.
	 */
	private static final String s_SQL = "SELECT TS_FIELD_NAME_ID FROM ts_field_name WHERE TS_FIELD_NAME=?"; 
	protected String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Iterator used by nextRow. It is created lazily from getResults and then reused for the life
	 * of the instance.
	 */
	private java.util.Iterator<ResultRow> s_it = null;
	/**
	 * Name to look up. It is final, so every execution of this instance searches for the same
	 * string.
	 */
	private final String m_tsfieldnamename;

	/**
	 * One matched row carrying only the ID. For ID 42, toString gives tsfieldnameid=42.
	 */
	public static final class ResultRow implements Cloneable 
	{
		public long tsfieldnameid;
		
		public ResultRow() {}
		
		public String toString() 
		{ 
		    return "tsfieldnameid=" + tsfieldnameid ;
		} 
		
		
	    /**
	     * Shallow copy via Object.clone, which works because the class implements Cloneable. The
	     * catch returns null.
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
	 * Reads column 1 as a long, so a matched ID 42 becomes tsfieldnameid=42. A null result set
	 * yields null.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();

		if (null == rs)
            return null;


		rrow.tsfieldnameid = rs.getLong(1);

        return rrow;		
	}

	/**
	 * Returns the first matching ID row, or null when no row has that name. Callers must check for
	 * null before reading tsfieldnameid.
	 */
	public static ResultRow getOneRow(String tsfieldnamename) throws PersistenceException
	{
		MoveSelectTsFieldNameId q = new MoveSelectTsFieldNameId(tsfieldnamename);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	 * Array form of getArrayList. No match gives a zero-length array, not null.
	 */
	public static ResultRow[] getArray(String tsfieldnamename) throws PersistenceException
	{
		final List<ResultRow> v = MoveSelectTsFieldNameId.getArrayList(tsfieldnamename);

		final ResultRow[] result = v.toArray(new ResultRow[v.size()]);
		return result;
	}

	public static java.util.List<ResultRow> getArrayList(String tsfieldnamename) throws PersistenceException
	{
		MoveSelectTsFieldNameId q = new MoveSelectTsFieldNameId(tsfieldnamename);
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
	 * Runs with the MoveManager executer as the thread default and true as the first
	 * executeStatement argument. The finally resets the default even when the rethrown
	 * PersistenceException escapes.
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
	 * Installs the override and then delegates to getArrayList, which still passes the configured
	 * NTS_DB_AUTO_COMMIT flag. The reset precedes the array copy.
	 */
	public static ResultRow[] getArrayMoveManager(String tsfieldnamename) throws PersistenceException
	{
		List<ResultRow> v = null;
		try
		{
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			v = MoveSelectTsFieldNameId.getArrayList(tsfieldnamename);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		final ResultRow[] result = v.toArray(new ResultRow[v.size()]);
		return result;
	}

	/**
	 * The override is set before the query object is built, and the finally clears it once
	 * execution returns or throws.
	 */
	public static java.util.List<ResultRow> getArrayListMoveManager(String tsfieldnamename) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		MoveSelectTsFieldNameId q = new MoveSelectTsFieldNameId(tsfieldnamename);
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

	public static ResultRow getOneRowMoveManager(String tsfieldnamename) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		MoveSelectTsFieldNameId q = new MoveSelectTsFieldNameId(tsfieldnamename);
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
	 * Mirrors executeMoveManager but creates a new EnterpriseMigrationStatementExecutor on each
	 * call.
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

	public static ResultRow[] getArrayEnterpriseMigration(String tsfieldnamename) throws PersistenceException
	{
		List<ResultRow> v = null;
		try
		{
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			v = MoveSelectTsFieldNameId.getArrayList(tsfieldnamename);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		final ResultRow[] result = (ResultRow[])v.toArray(new ResultRow[v.size()]);
		return result;
	}

	public static java.util.List<ResultRow> getArrayListEnterpriseMigration(String tsfieldnamename) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectTsFieldNameId q = new MoveSelectTsFieldNameId(tsfieldnamename);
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

	public static ResultRow getOneRowEnterpriseMigration(String tsfieldnamename) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectTsFieldNameId q = new MoveSelectTsFieldNameId(tsfieldnamename);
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


	public MoveSelectTsFieldNameId(String tsfieldnamename)
	{
		m_tsfieldnamename = tsfieldnamename;
		
	}

	/**
	 * Binds the stored name at index 1, the only placeholder in s_SQL. Changing the SQL's
	 * parameters requires matching changes here.
	 */
	protected void setParameters(PreparedStatement ps) throws SQLException
	{		
		ps.setString(1, m_tsfieldnamename);
	}

	/**
	 * Yields the matched rows one at a time, then null. The iterator is fixed on first use, so
	 * call it after execution.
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
