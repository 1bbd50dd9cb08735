/*
 * Looks up account ids by login name, matching both a 64-bit Murmur2 hash of the name and the name
 * itself. The constructor keeps the name, setParameters derives the hash and binds both values,
 * and buildResultRowObject reads ACCOUNT_ID into a ResultRow. Static helpers build an instance,
 * run it and return the first row or all rows; the EnterpriseMigration variants install a
 * different thread-default executor only around executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Murmur2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/** <li> <b>Class table fields:</b> <ul> <li> queried table field: account.account_id
 */
public final class SelecttsAccountIDFromName extends AbstractListSelectStatement<SelecttsAccountIDFromName.ResultRow> {
    /**
     * Both conditions must hold, so a different login name that happens to share the same hash
     * value is not returned.
     */
    private static final String s_SQL = "SELECT ACCOUNT_ID FROM account WHERE LOGIN_NAME_HASH=? AND LOGIN_NAME=?";

    public String getSqlString() {
        return s_SQL;
    }


	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("SELECT ACCOUNT_ID FROM @tab(ACCOUNT)where LOGIN_NAME_HASH=? AND LOGIN_NAME=?");

	private Iterator<ResultRow> s_it = null;
    

	/** Result row object.
	 */
	public static final class ResultRow implements Cloneable {
        
        /** mapping from <code>account.account_id</code> field.
		 */
		public long tsAccountID;

        
        /** Creates a string representation of the data fields of this row
		 */
		public String toString() {
			return "tsAccountID=" + this.tsAccountID;
		}

		
		/** Returns a copy of this row
		 */
		public ResultRow copy() {
			try {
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
         rrow.tsAccountID = rs.getLong(1);
        
        return rrow;
    }
    


	/**
	 * Returns the first matching account, or null when no account has this login name.
	 */
	public static ResultRow getOneRow(String LoginName) throws PersistenceException {
        SelecttsAccountIDFromName q = new SelecttsAccountIDFromName(LoginName);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(String LoginName) throws PersistenceException {
	    // Set before construction and reset in the finally below, so the migration executor is the
	    // thread default only while this one statement runs, even if it throws.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    SelecttsAccountIDFromName q = new SelecttsAccountIDFromName(LoginName);
	    try {
	        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	    } finally {
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return q.nextRow();
	}

	public static ResultRow[] getArray(String LoginName) throws PersistenceException {
	    List<ResultRow> v = getArrayList(LoginName);
	    return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * Returns every account whose hash and name both match, as collected by getResults.
	 */
	public static List<ResultRow> getArrayList(String LoginName) throws PersistenceException {
		SelecttsAccountIDFromName q = new SelecttsAccountIDFromName(LoginName);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}
	public static List<ResultRow> getArrayListEnterpriseMigration(String LoginName) throws PersistenceException {
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    SelecttsAccountIDFromName q = new SelecttsAccountIDFromName(LoginName);
	    try {
	        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	    } finally {
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return q.getResults();
	}

    
    

    /**
     * Login name as given; both bound parameters are derived from it, so hash and name always
     * describe the same string.
     */
    private final String m_loginName;
    
    /** Constructor, taking parameters
     */
    public SelecttsAccountIDFromName(String loginName) {
        this.m_loginName = loginName;

    }
    
    
    

    
    /** set statement parameters
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    	// The hash is recomputed at each binding from the stored name, so it always matches
    	// placeholder 2. Example: for name n, placeholder 1 gets Murmur2.hash64(n) and placeholder
    	// 2 gets n.
    	statement.setLong(1, Murmur2.hash64(this.m_loginName));

    	statement.setString(2, this.m_loginName);

    }

    
    
	/**
	 * Hands out rows one per call, taking the iterator from getResults on the first call; returns
	 * null when none remain, which getOneRow passes on to report a missing account.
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
