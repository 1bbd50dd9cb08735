/*
 * Counts the device rows of one organization whose username and WIPESUPPORTED value match
 * case-insensitive LIKE patterns and whose deletion state is not the given one. An instance holds
 * the four filters. getSqlString chooses the text for the active database, setParameters fills its
 * four placeholders in order, and buildResultRowObject reads the single count column. The static
 * helpers create an instance, execute it with the configured auto-commit flag and return the first
 * row, the list or an array. The migration variants swap the thread's default statement executer
 * in and out around the run.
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

public final class SelectDeviceWipeSupportedCount extends AbstractListSelectStatement<SelectDeviceWipeSupportedCount.ResultRow>
{
    
    /**
     * One count per run: COUNT(*) with no grouping always returns exactly one row, holding 0 when
     * no device matches.
     */
    public final static class ResultRow implements Cloneable
    {
        public String toString()
        {
            return "count="+count;
        }  
        /**
         * Shallow copy of the single field; since the class implements Cloneable, clone does not
         * throw and null is not returned.
         */
        public ResultRow copy() 
        {
            try
            {
                return (ResultRow) this.clone();   
            }
            catch(CloneNotSupportedException ce)
            {
                return null;
            } 
        }  
        public long count;
    }
    
    /**
     * Column 1 is the count; a null ResultSet gives null rather than a row.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if( null==rs ) return null;
        int currentColumn = 1;
        rrow.count = rs.getLong(currentColumn++);
        return rrow;
    }  
    
    /**
     * Set up on the first nextRow call and kept on this instance, so later calls continue where
     * the previous one stopped.
     */
    private Iterator<ResultRow> s_it = null;   // For use with nextRow only
    
    // Static fetching routines
    
    public static ResultRow getOneRow(java.lang.String username, java.lang.String wipe, int state, long orgId) throws PersistenceException
    {
        SelectDeviceWipeSupportedCount q = new SelectDeviceWipeSupportedCount(username, wipe, state, orgId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // With a count query this first row is the only one; for example, two non-matching devices
        // and one matching device give count=1.
        return (ResultRow) q.nextRow();
    }  
    
    public static ResultRow getOneRowEnterpriseMigration(java.lang.String username, java.lang.String wipe, int state,  long orgId) throws PersistenceException
    {
        // Installs the migration executer for this thread only; the finally block below restores
        // the default even when the query throws, so later statements on the thread are not
        // redirected.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceWipeSupportedCount q = new SelectDeviceWipeSupportedCount(username, wipe, state, orgId);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// The rows were gathered inside executeStatement, so reading them here, after the reset,
		// needs no executer.
		return (ResultRow) q.nextRow();
	} /* getOneRowEnterpriseMigration */
    
    public static ResultRow[] getArray(java.lang.String username, java.lang.String wipe, int state, long orgId) throws PersistenceException
    {
        List<ResultRow> v = getArrayList(username, wipe, state, orgId);
        // For this query the array always has length 1.
        return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }  
    
    public static List<ResultRow> getArrayList(java.lang.String username, java.lang.String wipe, int state, long orgId) throws PersistenceException
    {
        SelectDeviceWipeSupportedCount q = new SelectDeviceWipeSupportedCount(username, wipe, state, orgId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }  
    
    /**
     * Instance entry point for callers that constructed the query themselves; it uses the same
     * auto-commit flag as the static helpers, and results are read afterwards with nextRow or
     * getResults.
     */
    public void execute() throws PersistenceException
    {
        this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    
    public static List<ResultRow> getArrayListEnterpriseMigration(java.lang.String username, java.lang.String wipe, int state, long orgId) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceWipeSupportedCount q = new SelectDeviceWipeSupportedCount(username, wipe, state, orgId);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    } /* getArrayListEnterpriseMigration */
    
    
    private final java.lang.String m_username;
    private final java.lang.String m_wipeSupported;
    private final int m_deletion_state;
    private final long m_orgID;
    
    public SelectDeviceWipeSupportedCount(java.lang.String username, java.lang.String wipe, int state, long orgId)
    {
        this.m_username = username;
        this.m_wipeSupported = wipe;
        this.m_deletion_state = state;
        this.m_orgID=orgId;
    } /* constructor */
    
    /**
     * Values go in placeholder order: username pattern, wipe-supported pattern, excluded deletion
     * state, organization id; every dialect string uses this same order.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        int currentColumn = 1;
        statement.setString(currentColumn++, this.m_username);
        statement.setString(currentColumn++, this.m_wipeSupported);
        statement.setInt   (currentColumn++, this.m_deletion_state);
        statement.setLong  (currentColumn++, this.m_orgID);
    }  
    
    /**
     * Returns null when the result list is empty or every row has already been returned.
     */
    public ResultRow nextRow()
    {
        if(null==s_it )
        {
            s_it=this.getResults().iterator();
        }
        if(!s_it.hasNext()) return null;
        return (ResultRow) s_it.next();
    } 
    
    /**
     * The DB2 text is the fallback for any database that is not SQL Server, MySQL or Cloudscape.
     */
    public String getSqlString()
    {
		if (this.isSQLServer())
		{
			return s_SQLServer;
		}
		else if (this.isMySQL())
		{
			return s_MySQL;
		}
		else if (this.isCloudscape())
		{
			return s_SQLCloudscape;
		}
		else
		{
			return s_SQLDB2;
		}
    }
    
    /**
     * UPPER on both sides makes matching case-insensitive: the pattern "tr%" matches a
     * WIPESUPPORTED value of "TRUE". A null pattern never matches, so the count is 0. WITH UR on
     * DB2 and NOLOCK on SQL Server let the count see uncommitted rows.
     */
    private static final String s_SQLDB2 = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(WIPESUPPORTED)LIKE UPPER(?)"+
    			"AND DELETION_STATE!=? AND ORGID=? WITH UR ";
    
    
    // SQL Server
    private static final String s_SQLServer = "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(WIPESUPPORTED)LIKE UPPER(?)"+
    			"AND DELETION_STATE!=? AND ORGID=? ";
    
    
    // CLOUDSCAPE
    private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(WIPESUPPORTED)LIKE UPPER(?)"+
    			"AND DELETION_STATE!=? AND ORGID=? WITH UR ";
    
    
    // mySQL DB
    private static final String s_MySQL = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(WIPESUPPORTED)LIKE UPPER(?)"+
										"AND DELETION_STATE!=? AND ORGID=? ";
    
    /**
     * Evaluated once when the class loads; the template mirrors the dialect strings, so changes to
     * the query conditions have to be repeated here.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(WIPESUPPORTED)LIKE UPPER(?)" +			   "AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)" );
    
}
