/*
 * Fetches the FILEIMAGE bytes of client_versions rows matching a client type and a version string.
 * The static helpers and the instance execute run the inherited executeStatement, which binds the
 * type and version through setParameters. The base class wraps each row into a ResultRow using
 * buildResultRowObject. Results come back as a List, an array or, through nextRow, one at a time
 * from a per-instance iterator created on first use. Migration variants set an
 * EnterpriseMigrationStatementExecutor as the thread's default only for the query and restore it
 * in finally.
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

public final class ClientVersionSelectFileImage extends AbstractListSelectStatement<ClientVersionSelectFileImage.ResultRow>{
		private static final String s_SQL = "SELECT FILEIMAGE FROM client_versions WHERE CLIENTTYPE=? AND VERSION=?";
		private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select FILEIMAGE from @tab(CLIENT_VERSIONS)where CLIENTTYPE=? and VERSION=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
	/**
	 * Lazy cursor used by nextRow. It is null until the first nextRow call and then reused, so
	 * repeated calls advance through the same result list.
	 */
	private Iterator<ResultRow> s_it = null;
	private final int m_clientType;
	private final String m_version;

	

    /**
     * Carries the FILEIMAGE bytes of one matching row.
     */
    public static final class ResultRow implements Cloneable {
        public byte[] fileImage;
        
		@Override
		public String toString() {
			// Concatenating a byte array uses the array's default Object.toString, so this shows
			// the array type and identity hash, not the bytes.
			return "fileImage="+fileImage
			;
		}
		
		/**
		 * The clone is shallow, so the copy and the original share one fileImage array. Writing
		 * into it through either one changes both.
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

        rrow.fileImage = rs.getBytes(1);
        return rrow;
    }
    
    /**
     * Returns the first row for the given type and version, or null when no row matches that pair.
     */
    public static ResultRow getOneRow(int clientType, String version) throws PersistenceException
	{
		ClientVersionSelectFileImage q = new ClientVersionSelectFileImage(clientType, version);
		q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}
    
    public static ResultRow getOneRowEnterpriseMigration(int clientType, String version) throws PersistenceException
	{
		 // The override is scoped to this thread and this query. The finally block resets it even
		 // if the select throws.
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      ClientVersionSelectFileImage q = new ClientVersionSelectFileImage(clientType, version);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
      return q.nextRow();
    }
	
	/**
	 * Built from getArrayList and sized to its length. No match gives a zero-length array.
	 */
	public static ResultRow[] getArray(int clientType, String version) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(clientType, version);
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList(int clientType, String version) throws PersistenceException
	{
		ClientVersionSelectFileImage q = new ClientVersionSelectFileImage(clientType, version);
		q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	/**
	 * Runs the query for the type and version given to the constructor. The results are then read
	 * through nextRow or getResults.
	 */
	public void execute() throws PersistenceException
	{
		executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	
	public static List<ResultRow> getArrayListEnterpriseMigration(int clientType, String version) throws PersistenceException
	{
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
         ClientVersionSelectFileImage q = new ClientVersionSelectFileImage(clientType, version);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return q.getResults();
    }
	
	public ClientVersionSelectFileImage(int clientType, String version) {
		m_clientType        = clientType;
		m_version           = version;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Index 1 is the int client type and index 2 the version string, in the order the
		// placeholders appear in the WHERE clause.
		statement.setInt(1,m_clientType);
		statement.setString(2,m_version);
        
	}
	
	/**
	 * Each call returns the next row and returns null once the list is exhausted. Example: with
	 * one match, the first call returns it and every later call returns null.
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
