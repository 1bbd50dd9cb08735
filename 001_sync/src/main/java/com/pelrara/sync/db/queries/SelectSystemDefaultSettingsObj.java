/*
 * Reads the SETTINGS column of adminsettings for one ORGID as raw bytes. Unlike the timestamp
 * queries, one SQL text serves every database and executeStatement is called with true as its
 * second argument. setParameters binds the organisation id as a string, and buildResultRowObject
 * stores the bytes in a ResultRow. Static helpers return the first row, an array or a list.
 * Otherwise, an instance is run with execute and read with nextRow. The EnterpriseMigration
 * helpers wrap the run in a thread default statement executer that is reset in a finally block.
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

public final class SelectSystemDefaultSettingsObj extends AbstractListSelectStatement<SelectSystemDefaultSettingsObj.ResultRow>
{


    
    /**
     * A single text with no per-database variant, so getSqlString needs no database check.
     */
    private static final String s_SQL = "SELECT SETTINGS FROM adminsettings WHERE ORGID=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT settings FROM @tab(ADMINSETTINGS)WHERE orgid=?");

    
    
	/** Get the SQL text */
	@Override
	public String getSqlString()
	{
		return s_SQL;
	}
    
    


    

    /**
     * Cursor for nextRow, made on its first call and owned by this instance.
     */
    private Iterator<ResultRow> s_it = null;
    /**
     * Bound with setString; a null id binds SQL NULL, and ORGID=NULL matches no row, so the result
     * is empty.
     */
    private final String m_orgid;

    /**
     * Holds the settings bytes exactly as JDBC returned them.
     */
    public static final class ResultRow implements Cloneable
    {
        
        public byte[] settings;
        

        /**
         * Returns a String of the attribute values, separated by newlines
         */
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            // Appending a byte array uses its default Object string, so the output shows the
            // array's identity, not its contents.
            sb.append("settings=").append(settings);
            
            return sb.toString();
        }


        /**
         * Retuns a copy of this ResultRow object
         */        
        public ResultRow copy()
        {
            try
            {
                // Object.clone is shallow, so the copy shares the same settings array and changes
                // to its bytes show in both rows.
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
        // getBytes returns null when SETTINGS is SQL NULL, so callers must handle a null settings
        // array.
        rrow.settings = rs.getBytes(1);
        return rrow;
    }

    public static ResultRow getOneRow(String orgid) throws PersistenceException
    {
        
         // Returns the first matching row or null; if several rows share the ORGID, the rest are
         // ignored.
         SelectSystemDefaultSettingsObj q = new SelectSystemDefaultSettingsObj(orgid);
         q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    true);
         return q.nextRow();
    }
    
    /**
	 * Runs the query with the enterprise migration statement executer.
	 */
	public static ResultRow getOneRowEnterpriseMigration(String orgid)
            throws PersistenceException
	{

		// Set on the current thread first; the finally block resets it even when executeStatement
		// throws.
		StatementExecuter.setThreadDefaultStatementExecuter(
		                new EnterpriseMigrationStatementExecutor());

		SelectSystemDefaultSettingsObj q =
		                new SelectSystemDefaultSettingsObj(orgid);

		try
        {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally
        {
			StatementExecuter.resetThreadDefaultStatementExecuter();
        }

		return q.nextRow();
    }


    public static ResultRow[] getArray(String orgid) throws PersistenceException
    {
        List<ResultRow> v = getArrayList(orgid);
        // No matching ORGID gives a zero-length array.
        return (ResultRow[])v.toArray(new ResultRow[v.size()] );
    }

    public static List<ResultRow> getArrayList(String orgid) throws PersistenceException
    {
        
         SelectSystemDefaultSettingsObj q = new SelectSystemDefaultSettingsObj(orgid);
         q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    true);
         return q.getResults();
    }
    
    /**
     * execute the query.
     */
    public void execute() throws PersistenceException
    {
        // Passes true as the second argument, the same value every helper in this class uses.
        executeStatement(
            Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

        /**
	 * Runs the query with the enterprise migration statement executer.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(
			String orgid) throws PersistenceException {

		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		SelectSystemDefaultSettingsObj q = new SelectSystemDefaultSettingsObj(orgid);

		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.getResults();
	}

    public SelectSystemDefaultSettingsObj(String orgid)
    {
        
        m_orgid = orgid;
        
    }

    /**
     * 1: orgid
     */    
    @Override
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        
        // Placeholder 1 is ORGID.
        statement.setString(1,m_orgid);
        
    }

    public ResultRow nextRow()
    {
        // Made on the first call and then advanced; one row gives that row, then null on every
        // later call.
        if (s_it == null)
            s_it = getResults().iterator();
            
        if (! s_it.hasNext())
        {
            return null;
        }    
        else
        {
           return (ResultRow)s_it.next();
        }
    }

}
