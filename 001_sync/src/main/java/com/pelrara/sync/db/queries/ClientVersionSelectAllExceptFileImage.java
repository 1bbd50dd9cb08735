/*
 * Reads every client_versions row, taking CLIENTTYPE, VERSION, ASSIGNMENTLIST and DEFAULTSTATE but
 * not FILEIMAGE. executeStatement runs getSqlString, and the base class turns each result row into
 * a ResultRow through buildResultRowObject. Callers can get the rows as a List, as an array, or
 * one at a time through nextRow. nextRow keeps a per-instance iterator over getResults, so it must
 * be called after the statement has run. Migration variants make an
 * EnterpriseMigrationStatementExecutor the thread's default executor only for the query and reset
 * it in finally.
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

public final class ClientVersionSelectAllExceptFileImage extends AbstractListSelectStatement<ClientVersionSelectAllExceptFileImage.ResultRow>{
	private static final String s_SQL = "SELECT CLIENTTYPE,VERSION,ASSIGNMENTLIST,DEFAULTSTATE FROM client_versions ";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select CLIENTTYPE,VERSION,ASSIGNMENTLIST,DEFAULTSTATE from @tab(CLIENT_VERSIONS)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
	/**
	 * Cursor for nextRow over getResults(). It stays null until the first nextRow call and belongs
	 * to this instance, so each query object walks its own results.
	 */
	private Iterator<ResultRow> s_it = null;

	

    /**
     * Holds one selected row as public mutable fields, in the same order as the SELECT list.
     */
    public static final class ResultRow implements Cloneable {
        public int clientType;
        public String version;
        public String assignmentList;
        public int defaultState;
        
		@Override
		public String toString() {
			return "clientType="+clientType+
				"\nversion="+version+
				"\nassignmentList="+assignmentList+
				"\ndefaultState="+defaultState 
			;
		}
		
		/**
		 * Object.clone gives a shallow field copy. Since ResultRow implements Cloneable, clone
		 * does not throw here, so the null branch is not reached in practice.
		 */
		public ResultRow copy() {
			try{
				return (ResultRow)clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
    }
    
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
        	return null;
        }

        rrow.clientType        = rs.getInt(1);
        rrow.version           = rs.getString(2);
        rrow.assignmentList    = rs.getString(3);
        rrow.defaultState      = rs.getInt(4);

        return rrow;
    }
    
    /**
     * The query has no WHERE or ORDER BY, so this returns whichever row the database delivers
     * first. It returns null when the table is empty.
     */
    public static ResultRow getOneRow() throws PersistenceException
	{
		ClientVersionSelectAllExceptFileImage q = new ClientVersionSelectAllExceptFileImage();
		q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();
	}
    
    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
	{
		 // Set before executing and reset in finally so the migration executor does not stay in
		 // place for this thread after a failure.
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            ClientVersionSelectAllExceptFileImage q = new ClientVersionSelectAllExceptFileImage();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return q.nextRow();
    }
	
	/**
	 * The array is sized to the list. An empty result gives a zero-length array, not null.
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		ClientVersionSelectAllExceptFileImage q = new ClientVersionSelectAllExceptFileImage();
		q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}

	/**
	 * Lets a caller that created an instance run the query and then read the rows with nextRow or
	 * getResults. The first flag comes from the NTS_DB_AUTO_COMMIT configuration entry, as in the
	 * static methods.
	 */
	public void execute() throws PersistenceException
	{
		executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
	}

	
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            ClientVersionSelectAllExceptFileImage q = new ClientVersionSelectAllExceptFileImage();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return q.getResults();
    }
    
	/**
	 * The SQL has no placeholders, so there is nothing to bind.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException		 {
		
	}
    
	/**
	 * Trace with two results: the first call creates the iterator and returns row 1, the second
	 * call returns row 2, and every later call returns null.
	 */
	public ResultRow nextRow()
	{
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
	return s_it.next();
	}
}
