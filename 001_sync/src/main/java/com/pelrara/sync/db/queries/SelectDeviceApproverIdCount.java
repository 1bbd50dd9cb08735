/*
 * Counts rows of the device table whose user name and approver id both match case-insensitive LIKE
 * patterns, excluding one deletion state and keeping only one organization id. Static helpers
 * build an instance, run it with the configured auto-commit flag, and return either the first row
 * or all rows; the EnterpriseMigration variants do the same under a migration executor installed
 * for the current thread. getSqlString chooses the database-specific text, setParameters binds the
 * stored filters, and buildResultRowObject wraps column 1 in a ResultRow. Because COUNT(*) has no
 * GROUP BY, each run yields exactly one row.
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

/**
 * Counts the device rows matching a user name and approver id pattern.
 */


    public final class SelectDeviceApproverIdCount
    extends AbstractListSelectStatement<SelectDeviceApproverIdCount.ResultRow>
    
{
	
	/**
	 * One result row; count is public and filled in by buildResultRowObject.
	 */
	public static final class ResultRow implements Cloneable
	{
        /**
        Number of matching rows in the device table.
    */
  	public long   count;


	  	@Override
	  	public String toString() {
		return
          "count=" + count;
	  	}


        /**
         * Shallow copy via Object.clone. Because the class implements Cloneable, the null return
         * in the catch is not reached.
         */
        public ResultRow copy()
        {
           try
           {
               return (ResultRow)clone();
           }
           catch (CloneNotSupportedException ex)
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
            {
                return null;
            }
           // A filter that matches nothing still gives one row with COUNT(*) equal to 0, so count
           // becomes 0.
           rrow.count   = rs.getLong  (1);

		    return rrow;
	}





	/**
	Query text for each supported database.
 */
private static final String s_SQLDB2 =
"SELECT COUNT(*)" +
"FROM device " +
"WHERE UPPER(USERNAME)" +
"LIKE UPPER(?)" +
"AND UPPER(APPROVERID)" +
"LIKE UPPER(?)" +
"AND DELETION_STATE!=? " + 
"AND ORGID=? " +
"WITH UR ";

/**
 * Uses the WITH (NOLOCK) table hint in place of the trailing WITH UR found in the DB2 and
 * Cloudscape texts; the MySQL text carries no hint.
 */
private static final String s_SQLServer =
"SELECT COUNT(*)" +
"FROM device WITH (NOLOCK) " +
"WHERE UPPER(USERNAME)" +
"LIKE UPPER(?)" +
"AND UPPER(APPROVERID)" +
"LIKE UPPER(?)" +
"AND DELETION_STATE!=? " + 
"AND ORGID=? ";

private static final String s_SQLCloudscape =
"SELECT COUNT(*)" +
"FROM device " +
"WHERE UPPER(USERNAME)" +
"LIKE UPPER(?)" +
"AND UPPER(APPROVERID)" +
"LIKE UPPER(?)" +
"AND DELETION_STATE!=? " + 
"AND ORGID=? " +
"WITH UR ";

private static final String s_MySQL =
"SELECT COUNT(*)" +
"FROM device " +
"WHERE UPPER(USERNAME)" +
"LIKE UPPER(?)" +
"AND UPPER(APPROVERID)" +
"LIKE UPPER(?)" +
"AND DELETION_STATE!=? " + 
"AND ORGID=? ";


private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "SELECT COUNT(*)" +
    "FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))" +
    "WHERE UPPER(USERNAME)" +
    "LIKE UPPER(?)" +
    "AND UPPER(APPROVERID)" +
    "LIKE UPPER(?)" +
    "AND DELETION_STATE!=? " + 
    "AND ORGID=? " + 
    "@notsql(WITH UR)");  

@Override
public String getSqlString() {
	String sResultSQL;
	
    // SQL Server is tested first and DB2 is the default branch, so an unrecognized database
    // receives s_SQLDB2 with WITH UR.
    if (isSQLServer()) {
        sResultSQL = s_SQLServer;
     } else if (isMySQL()) {
        sResultSQL = s_MySQL;
    } else if(isCloudscape()){
    	sResultSQL = s_SQLCloudscape;
    } else {
        sResultSQL = s_SQLDB2;
    }
    return sResultSQL;
}

    /**
     * Iterator that nextRow creates lazily; it belongs to this instance, so separate queries never
     * share a position.
     */
    private Iterator<ResultRow> s_it = null;
    /**
     * get the first result row, or null if there is none.
     */
    public static ResultRow getOneRow(String username,String approver_id,int deletion_state,long orgID)
    throws PersistenceException
    {
    	SelectDeviceApproverIdCount q=new SelectDeviceApproverIdCount(username,approver_id,deletion_state,orgID);

        q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean()   , true);
        return q.nextRow();
    }

    /**
     * get the first result row using the enterprise migration executor, or null if there is none.
     */
    public static ResultRow getOneRowEnterpriseMigration(String username,String approver_id,int deletion_state,long orgID)
    throws PersistenceException
    {
    	// The default executor is swapped before the run and restored in finally even when
    	// executeStatement throws.
    	StatementExecuter.setThreadDefaultStatementExecuter(
	 			new EnterpriseMigrationStatementExecutor());
    	SelectDeviceApproverIdCount q=new SelectDeviceApproverIdCount(username,approver_id,deletion_state,orgID);
    	 try
 		{
 		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , true);
 		}
 		finally
 		{
 			StatementExecuter.resetThreadDefaultStatementExecuter();
 		}
        // Reads from q's stored results after the thread default has been restored.
        return q.nextRow();
    }
    
    /**
     * get all result rows as an array.
     */
    public static ResultRow[] getArray(String username,String approver_id,int deletion_state,long orgID)
    throws PersistenceException
    {
        List<ResultRow> v=getArrayList(username,approver_id,deletion_state,orgID);
        // Sized from the list, so one count row yields a one-element array.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * get all result rows.
     */
    public static List<ResultRow> getArrayList(String username,String approver_id,int deletion_state,long orgID)
    throws PersistenceException
    {
    	SelectDeviceApproverIdCount q=new SelectDeviceApproverIdCount (username,approver_id,deletion_state,orgID);
    	q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
        return q.getResults();
    }

    /**
     * Runs with the configured auto-commit flag. It must precede nextRow, since nextRow fixes its
     * iterator from getResults on its first call.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    /**
     * Same as getArrayList, wrapped in the set-and-reset of the thread's default executor used by
     * getOneRowEnterpriseMigration.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(String username,String approver_id,
    												int deletion_state,long orgID)
    throws PersistenceException
    {
    	StatementExecuter.setThreadDefaultStatementExecuter(
	 			new EnterpriseMigrationStatementExecutor());

    	SelectDeviceApproverIdCount q=new SelectDeviceApproverIdCount (username,approver_id,deletion_state,orgID);
        try
        {
        	q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );        
        }
        finally
        {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Both patterns go to LIKE unchanged, so wildcards come from the caller; "a%" matches approver
     * ids starting with a or A.
     */
    public SelectDeviceApproverIdCount(String username,String approver_id ,int deletion_state,long orgID)
    {
       
        m_username=username;

     
        m_approver_id=approver_id;
        m_deletion_state=deletion_state;
        
        m_orgID=orgID;

    
    }
    
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    	 // Binding order must match the placeholders: user name pattern, approver id pattern,
    	 // deletion state to exclude, then organization id.
    	 statement.setString(1,m_username);
        statement.setString(2,m_approver_id);
        statement.setInt(3,m_deletion_state);
        statement.setLong(4,m_orgID);

    }

    private final String m_username;

    private final String m_approver_id;
    /**
     * Rows whose DELETION_STATE equals this value are not counted, since the query tests
     * DELETION_STATE!=?.
     */
    private final int    m_deletion_state;
    private final long    m_orgID;

   

 

    /**
     * Hands out rows one per call and returns null once they are exhausted; the first call gives
     * the count row and the next gives null.
     */
    public ResultRow nextRow()
    {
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
}// class SelectDeviceApproverIdCount
