/*
 * Reports Derby space usage for every user table by joining SYS.SYSTABLES with the
 * SYSCS_DIAG.SPACE_TABLE table function and mapping each result row into a ResultRow. The query
 * takes no parameters. Callers either collect all rows at once through getArray, getArrayList or
 * getArrayListEnterpriseMigration, or read them one at a time with nextRow after execute has run.
 * The Enterprise variants make an EnterpriseMigrationStatementExecutor the thread default only
 * while the statement executes, and they restore the default in a finally block.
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

public final class DerbyTableSpaceInfo2 extends AbstractListSelectStatement<DerbyTableSpaceInfo2.ResultRow>
{
	private static final String s_SQL;
	private static final String tableName;

	/**
	 * Holds one SPACE_TABLE row, and its fields follow the seven selected columns in the same
	 * order.
	 */
	public static final class ResultRow implements Cloneable
	{
		public String conglomerateName;
		public int isIndex;
		public long numAllocatedPages;
		public long numFreePages;
		public long numUnfilledPages;
		public int pageSize;
		public long estimatedSaving;

		@Override
		public String toString()
		{
			return "conglomerateName=" + conglomerateName
			 + "\nisIndex=" + isIndex
			 + "\nnumAllocatedPages=" + numAllocatedPages
			 + "\nnumFreePages=" + numFreePages
			 + "\nnumUnfilledPages=" + numUnfilledPages
			 + "\npageSize=" + pageSize
			 + "\nestimatedSaving=" + estimatedSaving;
		}

		/**
		 * Returns a shallow copy, which shares nothing mutable because every field is a primitive
		 * or an immutable String. The null branch can only run if clone throws, and implementing
		 * Cloneable keeps Object.clone from doing so for this class.
		 */
		public ResultRow copy()
		{
			try
			{
				return (ResultRow) this.clone();
			}
			catch (CloneNotSupportedException e)
			{
				return null;
			}
		}
	}
	static {
		// TABLETYPE='T' keeps only user tables, leaving out system tables and views, and a table
		// can produce several rows: one for the table itself and one for each of its indexes.
		s_SQL = "SELECT T2.CONGLOMERATENAME,T2.ISINDEX,T2.NUMALLOCATEDPAGES,T2.NUMFREEPAGES,T2.NUMUNFILLEDPAGES,T2.PAGESIZE,T2.ESTIMSPACESAVING FROM sys.systables  SYSTABS ,TABLE(SYSCS_DIAG.SPACE_TABLE(SYSTABS.TABLENAME))AS T2 WHERE SYSTABS.TABLETYPE='T'";
		tableName = SqlCalendarUtils.getTableNameFromSQL("select T2.CONGLOMERATENAME,T2.ISINDEX,T2.NUMALLOCATEDPAGES,T2.NUMFREEPAGES,T2.NUMUNFILLEDPAGES,T2.PAGESIZE,T2.ESTIMSPACESAVING from @tab(SYS.SYSTABLES;systabs),TABLE(SYSCS_DIAG.SPACE_TABLE(systabs.tablename))AS T2 where systabs.tabletype='T'");
	}

	@Override
	public String getSqlString() { return s_SQL; }

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException 
	{
		ResultRow rrow = new ResultRow();
		if (null == rs)
			return null;
		// Column numbers 1 to 7 follow the SELECT list, so any change to the order of the query's
		// columns must be matched here.
		rrow.conglomerateName = rs.getString(1);
		rrow.isIndex = rs.getInt(2);
		rrow.numAllocatedPages = rs.getLong(3);
		rrow.numFreePages = rs.getLong(4);
		rrow.numUnfilledPages = rs.getLong(5);
		rrow.pageSize = rs.getInt(6);
		rrow.estimatedSaving = rs.getLong(7);
		return rrow;
	}

	/**
	 * Executes a new instance and returns only its first row, or null when the query yields no
	 * rows.
	 */
	public static ResultRow getOneRow()
	  throws PersistenceException
	{
		DerbyTableSpaceInfo2 q = new DerbyTableSpaceInfo2();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}
	
	
	public static  ResultRow getOneRowEnterpriseMigration()
	throws PersistenceException
	{
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	DerbyTableSpaceInfo2 q = new DerbyTableSpaceInfo2();
	try    {
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	finally    {
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	// The executor has already been reset when nextRow runs, so only the statement execution
	// happens under the migration executor.
	return  q.nextRow();	

	}

	public static  ResultRow[] getArray()
	  throws PersistenceException
	{
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList()
	  throws PersistenceException
	{
		DerbyTableSpaceInfo2 q = new DerbyTableSpaceInfo2();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * This cursor belongs to each instance, despite the s_ prefix, and is created lazily on the
	 * first nextRow call.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * The query has no placeholders, so there is nothing to bind.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}

	/**
	 * This method can not be used together with ArrayList method, for it treats results object as
	 * an iterator.
	 * 
	 * @return the next row read once execute method called.
	 */
	public ResultRow nextRow()
	{
		// The first call fixes the iterator and later calls continue from it, so each row is
		// returned once and every call after the last row returns null.
		if (s_it == null)
		{
			s_it = getResults().iterator();
		}

		if (!s_it.hasNext())
		{
			return null;
		}
		return s_it.next();
	}

	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DerbyTableSpaceInfo2 q = new DerbyTableSpaceInfo2();
		try    {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally    {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
}
