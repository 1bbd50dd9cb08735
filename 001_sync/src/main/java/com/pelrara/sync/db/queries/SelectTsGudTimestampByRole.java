/*
 * Reads the ts_gud_timestamp rows for one account, type field id and TS_CACHE1 value, giving
 * record id, both modification times and TS_LOGICAL_DEL. There is no logical-delete filter here,
 * so deleted rows are returned too, and callers can tell them apart by tsLogicalDel. An instance
 * holds the three keys, picks the SQL for the current database, binds the keys and maps each
 * result row to a ResultRow. Static helpers run it for the first row or the full list. The
 * EnterpriseMigration variants install a migration executor as the thread default around execution
 * and reset it afterwards.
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

@SuppressWarnings("all")
public final class SelectTsGudTimestampByRole extends AbstractListSelectStatement<SelectTsGudTimestampByRole.ResultRow>
{
	private static final String s_SQLDB2 = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_LOGICAL_DEL FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_CACHE1=?";

	private static final String s_SQLServer = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_LOGICAL_DEL FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_CACHE1=?";

	/**
	 * The \r closes the -- Derby properties comment that selects the PK_TS_GUD_TSTAMP constraint.
	 * Without it the WHERE clause would fall inside the comment.
	 */
	private static final String s_SQLCloudscape = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_LOGICAL_DEL FROM ts_gud_timestamp  --DERBY-PROPERTIES constraint=PK_TS_GUD_TSTAMP \r WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_CACHE1=?";

	private static final String s_MySQL = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_LOGICAL_DEL FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_CACHE1=?";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_gud_record_id,ts_mod_time_in_gud,ts_mod_time_in_device,ts_logical_del from @tab(ts_gud_timestamp)@derbyconstraint(PK_TS_GUD_TSTAMP)"
    			+"where ts_account_id=? and ts_type_field_id=? and ts_cache1=?");

		
	/**
	 * The checks run in the order SQL Server, MySQL, Cloudscape; any other database gets the DB2
	 * text. Only the Cloudscape text differs, by its hint.
	 */
	public String getSqlString() {
		if (isSQLServer()) {
    		return s_SQLServer; 
    	}
    	else if (isMySQL()) {
    		return s_MySQL;
    	}
    	else if (isCloudscape()) {
            return s_SQLCloudscape;
        }
        else {
            return s_SQLDB2;
        }
	}

    /**
     * Per-instance cursor that nextRow creates on first use and advances on each call.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    private final long m_ACCOUNTID;
    private final long m_typeFieldId;
    private final long m_cache1;

    public static final class ResultRow implements Cloneable
    {
        public long gudRecordId;
        public long tsModTimeInGud;
        public long tsModTimeInDevice;
        /**
         * Read with getInt, so a SQL NULL in TS_LOGICAL_DEL reads as 0, the same as a row that is
         * not deleted.
         */
        public int tsLogicalDel;

        public String toString()
        {
            // Every field is a primitive, so the output shows actual values.
            return "gudRecordId=" + this.gudRecordId + "\n" + "tsModTimeInGud=" + this.tsModTimeInGud + "\n" + "tsModTimeInDevice=" + this.tsModTimeInDevice + "\n"
                    + "tsLogicalDel=" + this.tsLogicalDel;
        }

        /**
         * The shallow clone copies all four primitive fields, so the copy is fully independent.
         * The catch branch is not reached because the class implements Cloneable.
         */
        public ResultRow copy()
        {
            try
            {
                return (ResultRow) this.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    /**
     * Column positions 1 to 4 must match the SELECT list order. A null ResultSet yields null
     * instead of a row.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs)
            return null;

        rrow.gudRecordId = rs.getLong(1);
        rrow.tsModTimeInGud = rs.getLong(2);
        rrow.tsModTimeInDevice = rs.getLong(3);
        rrow.tsLogicalDel = rs.getInt(4);

        return rrow;
    }

    /**
     * Gives the first row in result order, or null if none match. Since deleted rows are included,
     * the first row may be a deleted one.
     */
    public static ResultRow getOneRow(long ACCOUNTID, long typeFieldId, long cache1) throws PersistenceException
    {
        SelectTsGudTimestampByRole q = new SelectTsGudTimestampByRole(ACCOUNTID, typeFieldId, cache1);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    /**
     * The executor is set before the query object exists and is reset in finally even if execution
     * throws. This keeps later statements on this thread on the normal executor.
     */
    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long typeFieldId, long cache1) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGudTimestampByRole q = new SelectTsGudTimestampByRole(ACCOUNTID, typeFieldId, cache1);
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Copies the list into an array of exactly its size; no rows give an empty array.
     */
    public static ResultRow[] getArray(long ACCOUNTID, long typeFieldId, long cache1) throws PersistenceException
    {
        List<ResultRow> v = getArrayList(ACCOUNTID, typeFieldId, cache1);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long ACCOUNTID, long typeFieldId, long cache1) throws PersistenceException
    {
        SelectTsGudTimestampByRole q = new SelectTsGudTimestampByRole(ACCOUNTID, typeFieldId, cache1);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    /**
     * For callers that create the instance directly; results are then read with nextRow or
     * getResults.
     */
    public void execute() throws PersistenceException{
    	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }    

    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long typeFieldId, long cache1) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGudTimestampByRole q = new SelectTsGudTimestampByRole(ACCOUNTID, typeFieldId, cache1);
        try {
                q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        }
        finally
        {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }       
        return q.getResults();
    }

    public SelectTsGudTimestampByRole(long _ACCOUNTID, long _typeFieldId, long _cache1)
	{
		m_ACCOUNTID = _ACCOUNTID;
		m_typeFieldId = _typeFieldId;
		m_cache1 = _cache1;
	}

	/**
	 * The third placeholder is TS_CACHE1, bound from m_cache1 after account and type field ids.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
    {

            statement.setLong(1, m_ACCOUNTID);
        
            statement.setLong(2, m_typeFieldId);
        
            statement.setLong(3, m_cache1);
        
    }
    
    /**
     * Walks the results one row per call and returns null after the last. A second call to
     * getOneRow-style reading on the same instance continues from where it stopped.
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

}
