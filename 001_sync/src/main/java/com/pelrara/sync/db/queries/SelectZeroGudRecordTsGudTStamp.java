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

/** <li> <b>Class table fields:</b> <ul> <li> queried table field: ts_gud_timestamp.ts_account_id <li> mapped program field: accountId <li> queried table field: ts_gud_timestamp.ts_gud_record_id <li> mapped program field: gud </ul> </ul>
 */
public final class SelectZeroGudRecordTsGudTStamp extends AbstractListSelectStatement<SelectZeroGudRecordTsGudTStamp.ResultRow> {
    /**
     * Only rows whose TS_GUD_RECORD_ID is exactly 0 are selected, so every returned gud field is
     * 0.
     */
    private static final String s_SQL = "SELECT TS_ACCOUNT_ID,TS_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_GUD_RECORD_ID=0";

    public String getSqlString() {
        return s_SQL;
    }


	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("SELECT TS_ACCOUNT_ID,TS_GUD_RECORD_ID FROM @table(TS_GUD_TIMESTAMP)WHERE TS_GUD_RECORD_ID=0");

	/**
	 * Instance iterator state means a ResultRow sequence cannot be shared between query objects.
	 */
	private Iterator<ResultRow>  s_it = null;
    

	/** Result row object.
	 */
	public static final class ResultRow implements Cloneable {
        
        /** mapping from <code>ts_gud_timestamp.ts_account_id</code> field.
		 */
		public long accountId;

        /** mapping from <code>ts_gud_timestamp.ts_gud_record_id</code> field.
		 */
		public long gud;

        
        /** Creates a string representation of the data fields of this row
		 */
		public String toString() {
			return "accountId=" + this.accountId+"\n" + "gud=" + this.gud;
		}

		
		/** Returns a copy of this row
		 */
		public ResultRow copy() {
			try {
				// Two primitive longs only, so clone copies everything.
				return (ResultRow) this.clone();   //this.clone() should not be null.
			}
			catch (CloneNotSupportedException e) {
				return null; // impossible
			}
		}

	}

    
    
    /** row object factory method, called from static query methods to translate from the JDBC result set into a row object
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
        if (null == rs) return null;
         // getLong maps a NULL column to 0, which cannot be told apart from a stored 0 here.
         rrow.accountId = rs.getLong(1);
        rrow.gud = rs.getLong(2);
        
        
        return rrow;
    }
    


	/**
	 * Gives the first matching row or null; with several accounts matching, the others are
	 * dropped.
	 */
	public static ResultRow getOneRow() throws PersistenceException {
        SelectZeroGudRecordTsGudTStamp q = new SelectZeroGudRecordTsGudTStamp();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    SelectZeroGudRecordTsGudTStamp q = new SelectZeroGudRecordTsGudTStamp();
	    try {
	        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    } finally {
	        // Always restores the thread's default executor, including on failure.
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return q.nextRow();
	}

	/**
	 * Result is never null; no matching rows gives an empty array.
	 */
	public static ResultRow[] getArray() throws PersistenceException {
	    List<ResultRow> v = getArrayList();
	    return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList() throws PersistenceException {
		SelectZeroGudRecordTsGudTStamp q = new SelectZeroGudRecordTsGudTStamp();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    SelectZeroGudRecordTsGudTStamp q = new SelectZeroGudRecordTsGudTStamp();
	    try {
	        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    } finally {
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return q.getResults();
	}






    /** set statement parameters
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {

    }



	/**
	 * After the last row every call returns null rather than restarting.
	 */
	public ResultRow nextRow() {
		if (this.s_it == null) {
			this.s_it = getResults().iterator();
		}
		if (!this.s_it.hasNext()) {
			return null;
		}
		return this.s_it.next();
	}

}
