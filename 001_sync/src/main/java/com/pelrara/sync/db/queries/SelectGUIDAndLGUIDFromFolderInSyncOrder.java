/*
 * Lists the BACKEND_GUID and CAF_GUID pairs of one account, type and folder from guidmap,
 * restricted to entries whose ts_gud_timestamp row has a given TS_CACHE1 value. The rows are
 * ordered oldest first by TS_MOD_TIME_IN_DEVICE. The four constructor values are bound by
 * setParameters when the inherited executeStatement runs. The static helpers return the first row,
 * a list or an array, optionally under a thread-default EnterpriseMigrationStatementExecutor.
 * nextRow reads getResults() through an iterator kept per instance.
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

public final class SelectGUIDAndLGUIDFromFolderInSyncOrder extends AbstractListSelectStatement<SelectGUIDAndLGUIDFromFolderInSyncOrder.ResultRow>
{
    /**
     * CAF_GUID is joined to TS_GUD_RECORD_ID. TS_ACCOUNT_ID is qualified with G because
     * ts_gud_timestamp also has that column, so the account filter applies to the guidmap side. A
     * guidmap entry that matches several timestamp rows appears once per matching row.
     */
    private static final String s_SQL = 
        "SELECT BACKEND_GUID,CAF_GUID " +
		"FROM guidmap G INNER JOIN ts_gud_timestamp ON CAF_GUID=TS_GUD_RECORD_ID " +		
        "WHERE G.TS_ACCOUNT_ID=? " +
        "AND TYPE=? " +
        "AND FOLDER=? " +
        "AND TS_CACHE1=? " +
        "ORDER BY TS_MOD_TIME_IN_DEVICE ASC";
        
   @Override
   public String getSqlString() {return s_SQL;}
   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT BACKEND_GUID,CAF_GUID FROM @tab(guidmap)g inner join @tab(TS_GUD_TIMESTAMP)on CAF_GUID=TS_GUD_RECORD_ID where g.TS_ACCOUNT_ID=? and TYPE=? and FOLDER=? and TS_CACHE1=? order by TS_MOD_TIME_IN_DEVICE ASC");
   private Iterator<ResultRow> s_it = null;
   private final long m_tsAccountID;
   private final int m_type;
   private final String m_folder;
   /**
    * The role value is bound to the TS_CACHE1 condition as the fourth parameter.
    */
   private final int m_role;
    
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
        rrow.guid = rs.getString(1);
        // lguid is the join key CAF_GUID, read as a long.
        rrow.lguid = rs.getLong(2);
        return rrow;
    }

    /**
     * execute SQL select statement, then return the next ResultRow from the result
     */
    public static ResultRow getOneRow(long tsAccountID, int type, String folder, int role)
                        throws PersistenceException
    {
        SelectGUIDAndLGUIDFromFolderInSyncOrder q = new SelectGUIDAndLGUIDFromFolderInSyncOrder(tsAccountID, type, folder, role);
        // Because of the ascending ORDER BY, the first row is the match with the smallest
        // TS_MOD_TIME_IN_DEVICE. The method returns null when nothing matches.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
    }
    
     /**
     * execute SQL select statement: Uses EnterpriseMigrationStatementExecutor
     *  , then return the next ResultRow from the result
     */
    public static ResultRow getOneRowEnterpriseMigration(long tsAccountID, int type, String folder, int role)                               
                        throws PersistenceException
    {
        // The thread default is set before the statement is built and is always reset in finally,
        // so other statements on the thread use the normal executor again.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectGUIDAndLGUIDFromFolderInSyncOrder q = new SelectGUIDAndLGUIDFromFolderInSyncOrder(tsAccountID, type, folder, role);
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
    public static ResultRow[] getArray(long tsAccountID, int type, String folder, int role)
                        throws PersistenceException
    {
        List<ResultRow> v = getArrayList(tsAccountID, type, folder, role);
        // Copies the ordered list into an array of the same length, which is zero-length for no
        // match.
        return (ResultRow[])v.toArray(new ResultRow[v.size()]);
    }

   /**
     * execute SQL select statement, then return the result as a list
     */
   public static List<ResultRow> getArrayList(long tsAccountID, int type, String folder, int role)
                        throws PersistenceException
    {
        SelectGUIDAndLGUIDFromFolderInSyncOrder q = new SelectGUIDAndLGUIDFromFolderInSyncOrder(tsAccountID, type, folder, role);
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
   public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID, int type, String folder, int role)
                        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectGUIDAndLGUIDFromFolderInSyncOrder q = new SelectGUIDAndLGUIDFromFolderInSyncOrder(tsAccountID, type, folder, role);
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
    public SelectGUIDAndLGUIDFromFolderInSyncOrder(long tsAccountID, int type, String folder, int role)
    {
        m_tsAccountID = tsAccountID;
        m_type = type;
        m_folder = folder;
        m_role = role;
    }

    @Override
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The parameter order mirrors the WHERE clause: 1 is account, 2 is TYPE, 3 is FOLDER, 4 is
        // TS_CACHE1. All four must change together with the query.
        statement.setLong(1, m_tsAccountID);
        statement.setInt(2, m_type);
        statement.setString(3, m_folder);
        statement.setInt(4, m_role);
    }

    
    /**
     * The rows come back in the query's TS_MOD_TIME_IN_DEVICE order; the method returns null once
     * they are used up or when there were none.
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
