/*
 * Reads, across all accounts, every ts_gud_timestamp row whose TS_SHORT_VALUE is not null, giving
 * account, record, folder and type ids with the short value. The query takes no keys: one SQL text
 * serves every database and setParameters binds nothing. Static helpers create an instance, run
 * it, and return the first row or the whole list. The EnterpriseMigration variants wrap execution
 * in a thread-default EnterpriseMigrationStatementExecutor that is reset in finally.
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
public final class SelectTsGudTimestampShortValueNotNull extends AbstractListSelectStatement<SelectTsGudTimestampShortValueNotNull.ResultRow>
{
	/**
	 * Without account or folder filters this is a scan of the whole table. It also has no
	 * TS_LOGICAL_DEL condition, so logically deleted rows with a short value are included.
	 */
	private static final String s_SQL = "SELECT TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_FOLDER_FIELD_ID,TS_SHORT_VALUE,TS_TYPE_FIELD_ID FROM ts_gud_timestamp WHERE TS_SHORT_VALUE IS NOT NULL";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_account_id,ts_gud_record_id,ts_folder_field_id,ts_short_value,ts_type_field_id from @tab(ts_gud_timestamp)"
	    			+"where ts_short_value is not null");

		
	/**
	 * The same text is used whatever the database, so there is no Derby constraint hint here.
	 */
	public String getSqlString() {
		return s_SQL;
	}

    /**
     * Lazily built iterator that nextRow advances; each instance has its own.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    

    public static final class ResultRow implements Cloneable
    {
        public long tsAccountId;
        public long tsGudRecordId;
        public long tsFolderFieldId;
        /**
         * Never null in rows from this query, because the WHERE clause excludes NULL short values.
         */
        public byte[] tsShortValue;
        public long tsTypeFieldId;

        public String toString()
        {
            // tsShortValue prints as the array's type and identity hash, not its contents.
            return "tsAccountId=" + this.tsAccountId + "\n" + "tsGudRecordId=" + this.tsGudRecordId + "\n" + "tsFolderFieldId=" + this.tsFolderFieldId + "\n"
                    + "tsShortValue=" + this.tsShortValue + "\n" + "tsTypeFieldId=" + this.tsTypeFieldId;
        }

        /**
         * The clone is shallow: tsShortValue still refers to the original array, so changing its
         * bytes affects both rows.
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
     * Positions 1 to 5 follow the SELECT order: account, record, folder, short value, type. A null
     * ResultSet returns null.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs)
            return null;

        rrow.tsAccountId = rs.getLong(1);
        rrow.tsGudRecordId = rs.getLong(2);
        rrow.tsFolderFieldId = rs.getLong(3);
        rrow.tsShortValue = rs.getBytes(4);
        rrow.tsTypeFieldId = rs.getLong(5);

        return rrow;
    }

    /**
     * Returns the first qualifying row in whatever order the database yields them, or null when no
     * row has a short value.
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        SelectTsGudTimestampShortValueNotNull q = new SelectTsGudTimestampShortValueNotNull();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    /**
     * Resets the thread default in finally so that a failure cannot leave the migration executor
     * in place for later statements.
     */
    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGudTimestampShortValueNotNull q = new SelectTsGudTimestampShortValueNotNull();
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
     * Returns a zero-length array when no rows qualify.
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        SelectTsGudTimestampShortValueNotNull q = new SelectTsGudTimestampShortValueNotNull();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    public void execute() throws PersistenceException{
    	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }    

    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGudTimestampShortValueNotNull q = new SelectTsGudTimestampShortValueNotNull();
        try {
                q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        }
        finally
        {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }       
        return q.getResults();
    }

	/**
	 * The SQL has no placeholders, so nothing is bound.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
    {

            // no parameters
        
    }
    
    /**
     * Each call returns the next row, then null once every row has been returned.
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
