/*
 * Finds the BACKEND_GUID and CAF_GUID pairs in guidmap for one account, type and folder, and
 * returns them as ResultRow objects holding guid and lguid. The constructor stores the three
 * filter values, and setParameters binds them to the query's placeholders when the inherited
 * executeStatement runs. Static helpers return the first row, a list or an array, and the
 * EnterpriseMigration variants wrap execution in a thread-default
 * EnterpriseMigrationStatementExecutor. nextRow walks getResults() through an iterator stored on
 * the instance.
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

public final class SelectGUIDAndLGUIDFromFolder extends AbstractListSelectStatement<SelectGUIDAndLGUIDFromFolder.ResultRow>
{
    /**
     * There is no ORDER BY, so the order of rows, and therefore the row that getOneRow returns, is
     * left to the database.
     */
    private static final String s_SQL = 
        "SELECT BACKEND_GUID,CAF_GUID " +
		"FROM guidmap " +		
        "WHERE TS_ACCOUNT_ID=? " +
        "AND TYPE=? " +
        "AND FOLDER=?";
        
   @Override
   public String getSqlString() {return s_SQL;}
   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT BACKEND_GUID,CAF_GUID FROM @tab(guidmap)where TS_ACCOUNT_ID=? and TYPE=? and FOLDER=?");
   private Iterator<ResultRow> s_it = null;
   /**
    * The filter values are bound in this order: account as a long, type as an int, folder as a
    * String. A null folder is passed to setString as it stands.
    */
   private final long m_tsAccountID;
   private final int m_type;
   private final String m_folder;
    
    /**
     * Use public static getOneRow or getArrayList to construct.
     */
    public static final class ResultRow implements Cloneable
    {
        public String guid;
        public long lguid;
        
        @Override
        public String toString()
        {
            return  "guid=" + guid + "\n" +
                    "lguid=" + lguid;
        }
        
        public ResultRow copy()
        {
            try	
            {	
                return (ResultRow)clone();	
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs)
            return null;       
        // guid comes from BACKEND_GUID as text. lguid comes from CAF_GUID through getLong, which
        // gives 0 when CAF_GUID is SQL NULL.
        rrow.guid = rs.getString(1);
        rrow.lguid = rs.getLong(2);
        return rrow;
    }

    /**
     * execute SQL select statement, then return the next ResultRow from the result
     */
    public static ResultRow getOneRow(long tsAccountID, int type, String folder)
                        throws PersistenceException
    {
        SelectGUIDAndLGUIDFromFolder q = new SelectGUIDAndLGUIDFromFolder(tsAccountID, type, folder);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Returns only the first matching row, or null when the account, type and folder match
        // nothing.
        return q.nextRow();
    }
    
     /**
     * execute SQL select statement: Uses EnterpriseMigrationStatementExecutor
     *  , then return the next ResultRow from the result
     */
    public static ResultRow getOneRowEnterpriseMigration(long tsAccountID, int type, String folder)                               
                        throws PersistenceException
    {
        // The migration executor is installed for this thread before construction. The finally
        // block resets it, so an exception from executeStatement does not leave it in place.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectGUIDAndLGUIDFromFolder q = new SelectGUIDAndLGUIDFromFolder(tsAccountID, type, folder);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    
     /**
     * execute SQL select statement, then return the result as an array
     */
    public static ResultRow[] getArray(long tsAccountID, int type, String folder)
                        throws PersistenceException
    {
        List<ResultRow> v = getArrayList(tsAccountID, type, folder);
        // For an empty match, the result is a zero-length array.
        return (ResultRow[])v.toArray(new ResultRow[v.size()]);
    }

   /**
     * execute SQL select statement, then return the result as a list
     */
   public static List<ResultRow> getArrayList(long tsAccountID, int type, String folder)
                        throws PersistenceException
    {
        SelectGUIDAndLGUIDFromFolder q = new SelectGUIDAndLGUIDFromFolder(tsAccountID, type, folder);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }

    
        
    /**
     *  execute this statement; the results must then be retrieved directly.
     * @throws PersistenceException 
     */
    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        
    }

    /**
     * execute SQL select statement Uses EnterpriseMigrationStatementExecutor
     */
   public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID, int type, String folder)
                        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectGUIDAndLGUIDFromFolder q = new SelectGUIDAndLGUIDFromFolder(tsAccountID, type, folder);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * constructor
     */
    public SelectGUIDAndLGUIDFromFolder(long tsAccountID, int type, String folder)
    {
        m_tsAccountID = tsAccountID;
        m_type = type;
        m_folder = folder;
    }

    @Override
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The indices follow the WHERE clause: 1 is TS_ACCOUNT_ID, 2 is TYPE, 3 is FOLDER.
        // Reordering the query means reordering these calls.
        statement.setLong(1, m_tsAccountID);
        statement.setInt(2, m_type);
        statement.setString(3, m_folder);
    }

    
    /**
     * The iterator is created once from getResults(), so repeated calls step through the rows and
     * then return null when none are left.
     */
    public ResultRow nextRow()
    {
        if (s_it == null){
            s_it = getResults().iterator();
        }
        if (s_it.hasNext() == false) return null;
        return (ResultRow)s_it.next();
    }
    
}
