/*
 * Loads the ACCOUNT_ID, FMAILSERVER and FMAILFILE columns of all rows in the replicas table as
 * ResultRow objects. Static helpers create a new instance per call and execute it with the
 * NTS_DB_AUTO_COMMIT setting and false. They hand back the first row through nextRow or every row
 * through getResults. The EnterpriseMigration helpers set a thread-wide default StatementExecuter
 * around execution and clear it afterwards.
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

public final class ReplicasSelectAll extends AbstractListSelectStatement<ReplicasSelectAll.ResultRow> {
	
	/**
	 * One row, filled by column position: accountId from 1, fmailserver from 2, fmailfile from 3.
	 */
	public static final class ResultRow implements Cloneable {
		public long accountId;
		public String fmailserver;
		public String fmailfile;
		
		
		public String toString() {
			return
			    "accountId=" + accountId +
			    "\nfmailserver=" + fmailserver +
			    "\nfmailfile=" + fmailfile
			;
		}
		
		public ResultRow copy() {
			try {
				return (ResultRow)this.clone();
			} catch(CloneNotSupportedException e) {
				return null;
			}
		}
	}
	
	/**
	 * The query has no filter or ordering, so every row is returned and row order is up to the
	 * database.
	 */
	private static final String s_SQL = "SELECT ACCOUNT_ID,FMAILSERVER,FMAILFILE FROM replicas ";


	public String getSqlString() {
		return s_SQL;
	}
	

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ACCOUNT_ID,FMAILSERVER,FMAILFILE from @tab(REPLICAS)");
	private Iterator<ResultRow> s_it = null;
	
	/**
	 * Columns are read by index 1 to 3, so reordering the SELECT list in s_SQL needs the same
	 * change here.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        // the result set number starts from 1 not 0
        rrow.accountId = rs.getLong(1);
        rrow.fmailserver = rs.getString(2);
        rrow.fmailfile = rs.getString(3);
		return rrow;
	}
	
    /**
     * Yields null when replicas has no rows; otherwise only the first row returned is kept.
     */
    public static ResultRow getOneRow() throws PersistenceException {
        ReplicasSelectAll q = new ReplicasSelectAll();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
        // The executor override happens first and is undone in finally, so a failing
        // executeStatement still leaves the thread with its normal default.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        ReplicasSelectAll q = new ReplicasSelectAll();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }    
        return q.nextRow();
    }


    /**
     * Builds the list via getArrayList and copies it into an array of exactly its size, empty when
     * the table is.
     */
    public static ResultRow[] getArray() throws PersistenceException {
    	List<ResultRow> v = getArrayList();
       	return v.toArray(new ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList() throws PersistenceException {
        ReplicasSelectAll q = new ReplicasSelectAll();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        ReplicasSelectAll q = new ReplicasSelectAll();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

	
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
	
    /**
     * Iteration over getResults() starts on the first call and the iterator stays on this
     * instance, so repeated calls step through the rows until null marks the end.
     */
    public ResultRow nextRow() {
    	if (s_it == null) {
    		s_it = getResults().iterator();
    	}
    	
    	if (!s_it.hasNext()) {
    		return null;
    	}
    	
    	return s_it.next();
    }
}
