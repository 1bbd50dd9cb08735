/*
 * Reads the ts_gud_timestamp rows for one account, type field id and folder field id whose
 * TS_LOGICAL_DEL is 0, giving record id, both modification times and the short value for each. An
 * instance holds the three keys. getSqlString picks the SQL text for the current database,
 * setParameters binds the keys, and buildResultRowObject turns each result row into a ResultRow.
 * The static helpers build an instance, run it, and return either the first row through nextRow or
 * the whole list. The EnterpriseMigration variants run the same query with an
 * EnterpriseMigrationStatementExecutor installed as the thread default for the duration of the
 * call.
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
public final class SelectTsGudTimestampByFolder extends AbstractListSelectStatement<SelectTsGudTimestampByFolder.ResultRow>
{
	private static final String s_SQLDB2 = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_SHORT_VALUE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_LOGICAL_DEL=0";

	private static final String s_SQLServer = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_SHORT_VALUE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_LOGICAL_DEL=0";

	/**
	 * The -- opens a Derby properties comment that forces the PK_TS_GUD_TSTAMP constraint to be
	 * used. The \r ends that comment; without it the WHERE clause would be swallowed into the
	 * comment.
	 */
	private static final String s_SQLCloudscape = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_SHORT_VALUE FROM ts_gud_timestamp  --DERBY-PROPERTIES constraint=PK_TS_GUD_TSTAMP \r WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_LOGICAL_DEL=0";

	private static final String s_MySQL = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_SHORT_VALUE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_LOGICAL_DEL=0";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_gud_record_id,ts_mod_time_in_gud,ts_mod_time_in_device,ts_short_value from @tab(ts_gud_timestamp)@derbyconstraint(PK_TS_GUD_TSTAMP)"
    			+"where ts_account_id=? and ts_type_field_id=? and ts_folder_field_id=? and ts_logical_del=0");

		
	/**
	 * Tests SQL Server, then MySQL, then Cloudscape, and falls back to the DB2 text for any other
	 * database. The four texts differ only in Cloudscape's hint, so a change to the columns or the
	 * filter must be made in each of them.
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
     * Cursor created lazily over getResults() and shared by successive nextRow calls. It is per
     * instance, so each query object walks its own results.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    private final long m_ACCOUNTID;
    private final long m_typeFieldId;
    private final long m_folderFieldId;

    public static final class ResultRow implements Cloneable
    {
        public long gudRecordId;
        public long tsModTimeInGud;
        public long tsModTimeInDevice;
        public byte[] shortValue;

        /**
         * shortValue is appended through the array's default toString, which shows its type and
         * identity hash rather than its bytes.
         */
        public String toString()
        {
            return "gudRecordId=" + this.gudRecordId + "\n" + "tsModTimeInGud=" + this.tsModTimeInGud + "\n" + "tsModTimeInDevice=" + this.tsModTimeInDevice + "\n"
                    +"shortValue="+this.shortValue;
        }

        /**
         * Object.clone makes a shallow copy, so the copy shares the same shortValue array. Because
         * the class implements Cloneable, the catch branch is not reached in practice.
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
     * Reads columns by position, so indexes 1 to 4 must follow the SELECT list order. A SQL NULL
     * time comes back as 0 from getLong, and a NULL short value as a null array from getBytes.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs)
            return null;

        rrow.gudRecordId = rs.getLong(1);
        rrow.tsModTimeInGud = rs.getLong(2);
        rrow.tsModTimeInDevice = rs.getLong(3);
        rrow.shortValue = rs.getBytes(4);

        return rrow;
    }

    /**
     * Returns the first matching row, or null when nothing matches; any further rows are not
     * returned.
     */
    public static ResultRow getOneRow(long ACCOUNTID, long typeFieldId, long folderFieldId) throws PersistenceException
    {
        SelectTsGudTimestampByFolder q = new SelectTsGudTimestampByFolder(ACCOUNTID, typeFieldId, folderFieldId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    /**
     * The migration executor is installed before the query is built and run. It is reset in
     * finally so that a failed execution does not leave it as the thread's default for later
     * statements. The row is read after the reset.
     */
    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long typeFieldId, long folderFieldId) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGudTimestampByFolder q = new SelectTsGudTimestampByFolder(ACCOUNTID, typeFieldId, folderFieldId);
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
     * An empty result gives a zero-length array, not null.
     */
    public static ResultRow[] getArray(long ACCOUNTID, long typeFieldId, long folderFieldId) throws PersistenceException
    {
        List<ResultRow> v = getArrayList(ACCOUNTID, typeFieldId, folderFieldId);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long ACCOUNTID, long typeFieldId, long folderFieldId) throws PersistenceException
    {
        SelectTsGudTimestampByFolder q = new SelectTsGudTimestampByFolder(ACCOUNTID, typeFieldId, folderFieldId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    /**
     * Lets a caller that constructs the query itself run it and then read it with nextRow or
     * getResults.
     */
    public void execute() throws PersistenceException{
    	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }    

    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long typeFieldId, long folderFieldId) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGudTimestampByFolder q = new SelectTsGudTimestampByFolder(ACCOUNTID, typeFieldId, folderFieldId);
        try {
                q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        }
        finally
        {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }       
        return q.getResults();
    }

    public SelectTsGudTimestampByFolder(long _ACCOUNTID, long _typeFieldId, long _folderFieldId)
	{
		m_ACCOUNTID = _ACCOUNTID;
		m_typeFieldId = _typeFieldId;
		m_folderFieldId = _folderFieldId;
	}

	/**
	 * Indexes follow the placeholder order in every SQL text: account, then type field, then
	 * folder field.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
    {

            statement.setLong(1, m_ACCOUNTID);
        
            statement.setLong(2, m_typeFieldId);
        
            statement.setLong(3, m_folderFieldId);
        
    }
    
    /**
     * Each call advances the iterator by one and returns null once it is exhausted. getResults is
     * consulted only on the first call.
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
