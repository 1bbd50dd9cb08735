/*
 * Selects thirteen columns of every ts_gud_timestamp row whose TS_ACCOUNT_ID equals a given
 * account id and maps each row into a ResultRow. The columns are the record id, type, folder,
 * three modification times, the logical-delete flag, a hash code, a short binary value, three
 * cache values and the folder record id. The class supplies the SQL, binds the id as a long and
 * converts each row by column index. The inherited executeStatement and getResults run the query
 * and hold the rows. Static helpers create a fresh query per call and return the first row, an
 * array or a list. The MoveManager and EnterpriseMigration variants set a thread-default
 * StatementExecuter only for the duration of execution and reset it in finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

@SuppressWarnings("all")
public final class MoveSelectTSGudTS
    extends AbstractListSelectStatement<MoveSelectTSGudTS.ResultRow>
{
    private static final String s_SQL;
    static
    {
        // The order of the thirteen selected columns must stay in step with the indexes 1 to 13 in
        // buildResultRowObject; the one placeholder takes m_accountId.
        s_SQL = "SELECT TS_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_BE,TS_LOGICAL_DEL,TS_HASHCODE,TS_SHORT_VALUE,TS_CACHE1,TS_CACHE2,TS_CACHE3,TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=?";

    }

    protected String getSqlString() { return s_SQL; }

    /**
     * Lazily created cursor over this instance's results, used only by nextRow.
     */
    private java.util.Iterator<ResultRow> s_it = null;

    private final long m_accountId;
    
    /**
     * Every numeric column maps to a long, and only the short value is held as bytes.
     */
    public static final class ResultRow
        implements Cloneable
    {
        public long gudrecordid;
        public long type;
        public long folder;
        public long modtimeingud;
        public long modtimeindevice;
        public long modtimeinbe;
        public long logicaldel;
        public long hashcode;
        /**
         * Holds the array returned by getBytes; it is null when the column is SQL NULL.
         */
        public byte[] shortvale;
        public long cache1;
        public long cache2;
        public long cache3;
        public long foldergud;

        public String toString()
        {
            // Concatenating shortvale prints the array's type and identity hash, not its bytes.
            return "gudrecordid=" + gudrecordid + "\n" +  
                   "type=" + type + "\n" +  
                   "folder=" + folder + "\n" +  
                   "modtimeingud=" + modtimeingud + "\n" +  
                   "modtimeindevice=" + modtimeindevice + "\n" +  
                   "modtimeinbe=" + modtimeinbe + "\n" +  
                   "logicaldel=" + logicaldel + "\n" +  
                   "hashcode=" + hashcode + "\n" +  
                   "shortvale=" + shortvale + "\n" +  
                   "cache1=" + cache1 + "\n" +  
                   "cache2=" + cache2 + "\n" +  
                   "cache3=" + cache3 + "\n" +  
                   "foldergud=" + foldergud;
        }

        /**
         * Returns a shallow copy.
         */
        public ResultRow copy()
        {
            try
            {
                // The clone is shallow: the copy shares the same shortvale array, so changing its
                // bytes through one row changes the other too.
                return (ResultRow) this.clone();
            }
            catch(CloneNotSupportedException e)      // this shouldn't happen, since we are Cloneable
            {
                return null;
            }
        }
    }

    /**
     * A null ResultSet returns null; otherwise each column is read by its position in the SELECT
     * list.
     */
    protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException
    {
        ResultRow rrow;

        if(null == rs)
        {
            return null;
        }
        rrow = new ResultRow();
        // getLong returns 0 for a SQL NULL, so a NULL time, hash or cache value reads the same as
        // a stored 0.
        rrow.gudrecordid = rs.getLong(1); 
        rrow.type = rs.getLong(2); 
        rrow.folder = rs.getLong(3); 
        rrow.modtimeingud = rs.getLong(4); 
        rrow.modtimeindevice = rs.getLong(5); 
        rrow.modtimeinbe = rs.getLong(6); 
        rrow.logicaldel = rs.getLong(7); 
        rrow.hashcode = rs.getLong(8); 
        // getBytes gives null for a SQL NULL, unlike the long columns, which give 0.
        rrow.shortvale = rs.getBytes(9); 
        rrow.cache1 = rs.getLong(10); 
        rrow.cache2 = rs.getLong(11); 
        rrow.cache3 = rs.getLong(12); 
        rrow.foldergud = rs.getLong(13); 
        return rrow;
    }


    /**
     * Returns the first row for the account, or null when the account has none; other rows are
     * dropped.
     */
    public static ResultRow getOneRow(long accountId) throws PersistenceException
    {
        MoveSelectTSGudTS q = new MoveSelectTSGudTS(accountId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * Builds the list through getArrayList and copies it into an array sized to the list, so no
     * rows gives a zero-length array.
     */
    public static MoveSelectTSGudTS.ResultRow[] getArray(long accountId) throws PersistenceException
    {
        java.util.List<ResultRow> v = getArrayList(accountId);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayList(long accountId) throws PersistenceException
    {
        MoveSelectTSGudTS q = new MoveSelectTSGudTS(accountId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

	/**
	 * Runs the query on this instance with the configured auto-commit setting; rows are then
	 * available through nextRow or getResults.
	 */
	public void execute() throws PersistenceException 
	{

        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
    
    /**
     * Passes auto-commit true, whereas the static MoveManager helpers pass the configured value;
     * the reset in finally runs whether or not executeStatement throws.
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
    
    public static MoveSelectTSGudTS.ResultRow[] getArrayMoveManager(long accountId) throws PersistenceException
    {
    	java.util.List<ResultRow> v;
    	try {
        	// Because getArrayList runs inside this try, its new query executes through the
        	// MoveManager executer.
        	StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        	v = getArrayList(accountId);
    	} finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
        return v.toArray(new ResultRow[v.size()]);
    }
    
    /**
     * Only executeStatement runs under the swapped executer; getResults is read after the thread
     * default has been reset.
     */
    public static java.util.List<ResultRow> getArrayListMoveManager(long accountId) throws PersistenceException
    {
    	StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectTSGudTS q = new MoveSelectTSGudTS(accountId);

        try {
        	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return q.getResults();
    }
    
    /**
     * Same set, execute and reset sequence as getArrayListMoveManager, returning only the first
     * row or null.
     */
    public static ResultRow getOneRowMoveManager(long accountId) throws PersistenceException
    {
    	StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectTSGudTS q = new MoveSelectTSGudTS(accountId);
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
			// A new migration executor is created on each call instead of one shared instance.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			executeStatement(true, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * Mirrors getArrayMoveManager but with a fresh EnterpriseMigrationStatementExecutor as the
	 * thread default.
	 */
	public static ResultRow[] getArrayEnterpriseMigration(long accountId) throws PersistenceException {
		java.util.List<ResultRow> v;
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			v = getArrayList(accountId);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static java.util.List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException {
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			MoveSelectTSGudTS q = new MoveSelectTSGudTS(accountId);

			try {
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}

			return q.getResults();
	}

	/**
	 * Returns the first row read through a migration executor, or null when the account has no
	 * rows.
	 */
	public static ResultRow getOneRowEnterpriseMigration(long accountId)	throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectTSGudTS q = new MoveSelectTSGudTS(accountId);

		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

        return q.nextRow();
   }

    /**
     * Only stores the account id; the statement runs later through execute or a variant.
     */
    public MoveSelectTSGudTS(long accountId)
    {
        super();
        m_accountId = accountId;

    }

    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
    {

        // Binds the account id as a long to the single placeholder.
        statement.setLong(1,m_accountId);
    }

    /**
     * Returns the rows one by one from a single iterator over getResults. For example, with three
     * rows for the account, the fourth and later calls return null.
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
