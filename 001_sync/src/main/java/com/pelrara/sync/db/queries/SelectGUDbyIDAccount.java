/*
 * Looks up the type field id, folder field id, modification time and logical-delete value from
 * ts_gud_timestamp for one account id and one record id. getSqlString picks an SQL text for the
 * connected database dialect, and setParameters binds the two ids that the constructor stores. The
 * static helpers construct, execute and read the statement in one call, optionally under an
 * EnterpriseMigrationStatementExecutor that is set for the current thread and reset afterward.
 * nextRow and the list and array helpers all read from the same getResults() of an executed
 * instance.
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

public final class SelectGUDbyIDAccount extends AbstractListSelectStatement<SelectGUDbyIDAccount.ResultRow>
{
    /**
     * The DB2 text, which is also the fallback for any dialect that getSqlString does not test for
     * by name.
     */
    private static final String s_SQLDB2 = 
        "SELECT TS_TYPE_FIELD_ID," +
		"TS_FOLDER_FIELD_ID," +
		"TS_MOD_TIME_IN_GUD," +
        "TS_LOGICAL_DEL " +
		"FROM ts_gud_timestamp " +
        "WHERE TS_ACCOUNT_ID=? " + 
        "AND " +
        "TS_GUD_RECORD_ID=?";

    private static final String s_SQLServer = 
    	"SELECT TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_LOGICAL_DEL FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    /**
     * A Derby property comment runs to the end of its line, so the \r after it is required:
     * without it the WHERE clause would become part of the comment and the query would return rows
     * for every account.
     */
    private static final String s_SQLCloudscape = 
    	"SELECT TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_LOGICAL_DEL FROM ts_gud_timestamp "
    	//Derby index hint
    	+ " --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r"
    	+ " WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String s_MySQL = 
	"SELECT TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD," +
	"TS_LOGICAL_DEL FROM ts_gud_timestamp " +
    "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
	        
   /**
    * Dialects are tested in this order: SQL Server, then MySQL, then Cloudscape. Any other
    * database gets the DB2 text, so a new dialect must be added here to get its own SQL.
    */
   @Override
   public String getSqlString()
   {
	   if( isSQLServer() )
	   {
		   return s_SQLServer;
	   }
       else if( isMySQL() )
       {
    	   return s_MySQL;
       }
	   else if ( isCloudscape() )
	   {
		   return s_SQLCloudscape;
	   }
	   else
	   {
		   //DB2
		   return s_SQLDB2;
	   }
   }
   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_type_field_id,ts_folder_field_id,ts_mod_time_in_gud,TS_LOGICAL_DEL from @tab(ts_gud_timestamp)@derbyindex(IDX_TS_GUD_TSTAMP_2)where ts_account_id=? and ts_gud_record_id=?");
    private Iterator<ResultRow> s_it = null;
    /**
     * The account id is bound to the first ? and the record id to the second ?. Both are fixed at
     * construction, so re-running an instance repeats the same lookup.
     */
    private final long m_tsACCOUNTID;
    private final long m_tsGudRecordId;
    
    /**
     * Use public static getOneRow or getArrayList to construct.
     */
    public static final class ResultRow implements Cloneable
    {
        public long tsTypeFieldId;
        public long tsFolderFieldId;
        public long tsModTimeInGud;
        public long tsLogicalDel;

        @Override
        public String toString()
        {
            return  "tsTypeFieldId=" + tsTypeFieldId + "\n" +
                    "tsFolderFieldId=" + tsFolderFieldId + "\n" +
                    "tsModTimeInGud=" + tsModTimeInGud + "\n" + 
                    "tsLogicalDel=" + tsLogicalDel;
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
        // The row is created before this check; a null result set returns null instead of a zeroed
        // row.
        if (null == rs)
            return null;       
        // Columns are read by position in SELECT order. getLong returns 0 for SQL NULL, so a null
        // column cannot be told apart from a stored 0.
        rrow.tsTypeFieldId = rs.getLong(1);
        rrow.tsFolderFieldId = rs.getLong(2);
        rrow.tsModTimeInGud = rs.getLong(3);
          rrow.tsLogicalDel = rs.getLong(4);
        return rrow;
    }

    /**
     * execute SQL select statement, then return the next ResultRow from the result
     */
    public static ResultRow getOneRow(long tsACCOUNTID, long tsGudRecordId)
                        throws PersistenceException
    {
        SelectGUDbyIDAccount q = new SelectGUDbyIDAccount(tsACCOUNTID, tsGudRecordId);
        // Every entry point of this class passes false as the second executeStatement argument,
        // while the other queries in this package pass true. Changing it here alone would make the
        // helpers behave differently from one another.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
     /**
     * execute SQL select statement: Uses EnterpriseMigrationStatementExecutor
     *  , then return the next ResultRow from the result
     */
    public static ResultRow getOneRowEnterpriseMigration(long tsACCOUNTID, long tsGudRecordId)                               
                        throws PersistenceException
    {
        // The executor is set before construction and cleared in finally, even on failure, so that
        // only this execution runs under the migration executor on this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectGUDbyIDAccount q = new SelectGUDbyIDAccount(tsACCOUNTID, tsGudRecordId);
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
     * execute SQL select statement, then return the result as an array
     */
    public static ResultRow[] getArray(long tsACCOUNTID, long tsGudRecordId)
                        throws PersistenceException
    {
        List<ResultRow> v = getArrayList(tsACCOUNTID, tsGudRecordId);
        // An empty result becomes a zero-length array; toArray fills the presized array directly.
        return v.toArray(new ResultRow[v.size()]);
    }

   /**
     * execute SQL select statement, then return the result as a list
     */
   public static List<ResultRow> getArrayList(long tsACCOUNTID, long tsGudRecordId)
                        throws PersistenceException
    {
        SelectGUDbyIDAccount q = new SelectGUDbyIDAccount(tsACCOUNTID, tsGudRecordId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    
        
    /**
     *  execute this statement; the results must then be retrieved directly.
     * @throws PersistenceException 
     */
    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        
    }

    /**
     * execute SQL select statement Uses EnterpriseMigrationStatementExecutor
     */
   public static List<ResultRow> getArrayListEnterpriseMigration(long tsACCOUNTID, long tsGudRecordId)
                        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectGUDbyIDAccount q = new SelectGUDbyIDAccount(tsACCOUNTID, tsGudRecordId);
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

    /**
     * constructor
     */
    public SelectGUDbyIDAccount(long tsACCOUNTID, long tsGudRecordId)
    {
        this.m_tsACCOUNTID = tsACCOUNTID;
        this.m_tsGudRecordId = tsGudRecordId;
    }

    
    @Override
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The binding order must match the WHERE clause in every dialect's text: TS_ACCOUNT_ID
        // first, TS_GUD_RECORD_ID second.
        statement.setLong(1, m_tsACCOUNTID);
        statement.setLong(2, m_tsGudRecordId);
    }

    
    public ResultRow nextRow()
    {
        if (s_it == null){
            s_it = getResults().iterator();
        }
        if (s_it.hasNext() == false) return null;
        return (ResultRow)s_it.next();
    }
    
}
