/*
 * Selects the domain name, host name, IP and LID of every ts_global row whose DOMNAME equals a
 * given name, and maps each row into a ResultRow. The class supplies the SQL text, binds the one
 * parameter and converts each result row. The inherited executeStatement and getResults run the
 * query and hold the mapped rows. Static helpers build a fresh query per call, run it and return
 * the first row, an array or a list. The MoveManager and EnterpriseMigration variants install a
 * thread-default StatementExecuter before running and reset it in a finally block, so the swap
 * lasts only for that call on the current thread.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

@SuppressWarnings("all")
public final class MoveSelectTSGlobalWithDominoName
    extends AbstractListSelectStatement<MoveSelectTSGlobalWithDominoName.ResultRow>
{
    /**
     * The SQL is fixed once at class load; its column order must match the indexes read in
     * buildResultRowObject, and its single placeholder is bound from m_domName.
     */
    private static final String s_SQL;
    static
    {
        s_SQL = "SELECT DOMNAME,HOSTNAME,IP,LID FROM ts_global WHERE DOMNAME=?";

    }

    protected String getSqlString() { return s_SQL; }

    /**
     * Cursor over this instance's results, created on the first nextRow call; it is an instance
     * field, so each query object walks its own rows.
     */
    private java.util.Iterator<ResultRow> s_it = null;

    private final String m_domName;
    
    /**
     * One mapped result row with public fields that buildResultRowObject fills directly.
     */
    public static final class ResultRow
        implements Cloneable
    {
        public java.lang.String domName;
        public java.lang.String hostName;
        public java.lang.String ip;
        public long LID;

        public String toString()
        {
            return "domName=" + domName + "\n" +  
                   "hostName=" + hostName + "\n" +  
                   "ip=" + ip + "\n" +  
                   "LID=" + LID;
        }

        /**
         * Returns a shallow copy.
         */
        public ResultRow copy()
        {
            try
            {
                // Object.clone copies the four fields; the Strings are shared, which is harmless
                // because String is immutable.
                return (ResultRow) this.clone();
            }
            catch(CloneNotSupportedException e)      // this shouldn't happen, since we are Cloneable
            {
                return null;
            }
        }
    }

    protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException
    {
        ResultRow rrow;

        // A null ResultSet yields a null row instead of an exception.
        if(null == rs)
        {
            return null;
        }
        rrow = new ResultRow();
        // Indexes 1 to 4 follow the SELECT list; getString gives null for a SQL NULL, while
        // getLong at index 4 gives 0.
        rrow.domName = rs.getString(1); 
        rrow.hostName = rs.getString(2); 
        rrow.ip = rs.getString(3); 
        rrow.LID = rs.getLong(4); 
        return rrow;
    }


    /**
     * Runs with the configured auto-commit flag and returns the first matching row, or null if
     * none matched; any further rows are ignored.
     */
    public static ResultRow getOneRow(String domName) throws PersistenceException
    {
        MoveSelectTSGlobalWithDominoName q = new MoveSelectTSGlobalWithDominoName(domName);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * A query matching nothing yields a zero-length array.
     */
    public static MoveSelectTSGlobalWithDominoName.ResultRow[] getArray(String domName) throws PersistenceException
    {
        java.util.List<ResultRow> v = getArrayList(domName);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayList(String domName) throws PersistenceException
    {
        MoveSelectTSGlobalWithDominoName q = new MoveSelectTSGlobalWithDominoName(domName);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

	/**
	 * Runs this instance's query; read the rows afterwards with nextRow or getResults.
	 */
	public void execute() throws PersistenceException 
	{

        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
    
    /**
     * Unlike the static MoveManager helpers, this passes auto-commit true instead of the
     * configured value; the finally block restores the thread default even if the statement
     * throws.
     */
    public void executeMoveManager() throws PersistenceException
    {
    	try {
        	StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        	executeStatement(true, false);
    	} finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    }
    
    public static MoveSelectTSGlobalWithDominoName.ResultRow[] getArrayMoveManager(String domName) throws PersistenceException
    {
    	java.util.List<ResultRow> v;
    	try {
        	// getArrayList, called inside the try, picks up the MoveManager executer as the thread
        	// default.
        	StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        	v = getArrayList(domName);
    	} finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
        return v.toArray(new ResultRow[v.size()]);
    }
    
    public static java.util.List<ResultRow> getArrayListMoveManager(String domName) throws PersistenceException
    {
    	StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectTSGlobalWithDominoName q = new MoveSelectTSGlobalWithDominoName(domName);

        try {
        	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        // The results are read after the reset, because only executeStatement needs the swapped
        // executer.
        return q.getResults();
    }
    
    public static ResultRow getOneRowMoveManager(String domName) throws PersistenceException
    {
    	StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectTSGlobalWithDominoName q = new MoveSelectTSGlobalWithDominoName(domName);
        try {
        	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return q.nextRow();
    }
    
    // Enterprise Migration (in-line migration):
	// need to always use <code>EnterpriseMigrationStatementExecutor</code>
	// instance.	   
	
	public void executeEnterpriseMigration() throws PersistenceException {
		try {
			// Each call builds its own executor rather than taking a shared one from getExecuter
			// as the MoveManager path does.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			executeStatement(true, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	public static ResultRow[] getArrayEnterpriseMigration(String domName) throws PersistenceException {
		java.util.List<ResultRow> v;
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			v = getArrayList(domName);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return v.toArray(new ResultRow[v.size()]);
	}
	
	/**
	 * Same pattern as getArrayListMoveManager, but with a new migration executor.
	 */
	public static java.util.List<ResultRow> getArrayListEnterpriseMigration(String domName) throws PersistenceException {
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			MoveSelectTSGlobalWithDominoName q = new MoveSelectTSGlobalWithDominoName(domName);

			try {
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}

			return q.getResults();
	}

	public static ResultRow getOneRowEnterpriseMigration(String domName)	throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectTSGlobalWithDominoName q = new MoveSelectTSGlobalWithDominoName(domName);

		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

        return q.nextRow();
   }

    /**
     * Only stores the name; no query runs until execute or one of the execute variants is called.
     */
    public MoveSelectTSGlobalWithDominoName(String domName)
    {
        super();
        m_domName = domName;

    }

    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
    {

        statement.setString(1,m_domName);
    }

    /**
     * The first call takes an iterator over getResults, and later calls advance it. For example,
     * with two matching rows, the calls return row 1, row 2, then null on every further call.
     */
    public ResultRow nextRow()
    {
        if (s_it == null)
            s_it = getResults().iterator();

        if (!s_it.hasNext())
            return null;

        return s_it.next();

    }
}
