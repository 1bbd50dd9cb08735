/*
 * Reads ACCOUNT_ID and FMAILSERVER from every row of the replicas table into ResultRow objects.
 * Each static helper builds a fresh instance and runs the inherited executeStatement with the
 * configured NTS_DB_AUTO_COMMIT flag. It then returns either the first row via nextRow or the full
 * list via getResults. The EnterpriseMigration helpers swap the thread's default StatementExecuter
 * only while the statement runs.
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

public final class ReplicasSelectAccountIDAndFMailServer extends AbstractListSelectStatement<ReplicasSelectAccountIDAndFMailServer.ResultRow> {
	
	/**
	 * Column 1 fills accountId and column 2 fills fmailserver; per JDBC, a SQL NULL gives 0 and
	 * null respectively.
	 */
	public static final class ResultRow implements Cloneable {
		public long accountId;
		public String fmailserver;
		
		
		public String toString() {
			return
			    "accountId=" + accountId +
			    "\nfmailserver=" + fmailserver
			;
		}
		
		/**
		 * Shallow copy through Object.clone; the copy shares the same fmailserver String.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow)this.clone();
			} catch(CloneNotSupportedException e) {
				return null;
			}
		}
	}
	
	/**
	 * With no WHERE and no ORDER BY, the whole table comes back in an order the database picks.
	 */
	private static final String s_SQL = "SELECT ACCOUNT_ID,FMAILSERVER FROM replicas ";


	public String getSqlString() {
		return s_SQL;
	}
	

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ACCOUNT_ID,FMAILSERVER from @tab(REPLICAS)");
	private Iterator<ResultRow> s_it = null;
	
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        // the result set number starts from 1 not 0
        rrow.accountId = rs.getLong(1);
        rrow.fmailserver = rs.getString(2);
		return rrow;
	}
	
    /**
     * Returns the first row, or null for an empty table; any further rows are ignored.
     */
    public static ResultRow getOneRow() throws PersistenceException {
        ReplicasSelectAccountIDAndFMailServer q = new ReplicasSelectAccountIDAndFMailServer();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
        // The executor is installed before execution and removed in the finally block, so the
        // thread default is reset even if executeStatement throws; nextRow reads only after the
        // reset.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        ReplicasSelectAccountIDAndFMailServer q = new ReplicasSelectAccountIDAndFMailServer();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }    
        return q.nextRow();
    }


    public static ResultRow[] getArray() throws PersistenceException {
    	List<ResultRow> v = getArrayList();
       	return v.toArray(new ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList() throws PersistenceException {
        ReplicasSelectAccountIDAndFMailServer q = new ReplicasSelectAccountIDAndFMailServer();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        ReplicasSelectAccountIDAndFMailServer q = new ReplicasSelectAccountIDAndFMailServer();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

	
	/**
	 * The SQL has no placeholders, so nothing is bound.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
	
    /**
     * The first call opens an iterator over getResults(); each call returns the next row in list
     * order, or null once none remain.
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
