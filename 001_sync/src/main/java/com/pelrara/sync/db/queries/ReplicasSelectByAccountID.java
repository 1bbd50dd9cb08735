/*
 * Looks up the FMAILSERVER and FMAILFILE values of the replicas rows whose ACCOUNT_ID equals a
 * given id. The constructor keeps the id in a final field, and setParameters binds it as the
 * statement's only parameter when the inherited executeStatement runs. Static helpers wrap
 * construction and execution and return the first match through nextRow or all matches through
 * getResults. The EnterpriseMigration forms do the same under a temporary thread-default
 * StatementExecuter.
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

public final class ReplicasSelectByAccountID extends AbstractListSelectStatement<ReplicasSelectByAccountID.ResultRow> {
	
	/**
	 * Holds one match; the account id is not selected, so rows carry only server and file.
	 */
	public static final class ResultRow implements Cloneable {
		public String fmailserver;
		public String fmailfile;
		
		
		public String toString() {
			return
			    "fmailserver=" + fmailserver +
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
	 * There is one placeholder, bound to m_ACCOUNTID; an id with no matching rows gives an empty
	 * result set.
	 */
	private static final String s_SQL = "SELECT FMAILSERVER,FMAILFILE FROM replicas WHERE ACCOUNT_ID=?";


	public String getSqlString() {
		return s_SQL;
	}
	

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select FMAILSERVER,FMAILFILE from @tab(REPLICAS)where ACCOUNT_ID=?");
	private Iterator<ResultRow> s_it = null;
	/**
	 * Set once by the constructor, so each instance queries a single account.
	 */
	private final long m_ACCOUNTID;
	
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        // the result set number starts from 1 not 0
        rrow.fmailserver = rs.getString(1);
        rrow.fmailfile = rs.getString(2);
		return rrow;
	}
	
    /**
     * Returns the first match for the account, or null if it has none; when several rows share the
     * id, the rest are ignored.
     */
    public static ResultRow getOneRow(long ACCOUNTID) throws PersistenceException {
        ReplicasSelectByAccountID q = new ReplicasSelectByAccountID(ACCOUNTID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        ReplicasSelectByAccountID q = new ReplicasSelectByAccountID(ACCOUNTID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            // The reset runs in finally before nextRow, so only executeStatement sees the
            // migration executor.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }    
        return q.nextRow();
    }


    /**
     * For example, two rows for the id give an array of length 2, and none gives length 0.
     */
    public static ResultRow[] getArray(long ACCOUNTID) throws PersistenceException {
    	List<ResultRow> v = getArrayList(ACCOUNTID);
       	return v.toArray(new ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList(long ACCOUNTID) throws PersistenceException {
        ReplicasSelectByAccountID q = new ReplicasSelectByAccountID(ACCOUNTID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        ReplicasSelectByAccountID q = new ReplicasSelectByAccountID(ACCOUNTID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

	public ReplicasSelectByAccountID(long ACCOUNTID) {
		m_ACCOUNTID	= ACCOUNTID;
	}
	
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Parameter index 1 is the sole ? in the WHERE clause of s_SQL.
		statement.setLong(1, m_ACCOUNTID);
	}
	
    /**
     * Creates the iterator on first use and returns rows in list order, then null after the last.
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
