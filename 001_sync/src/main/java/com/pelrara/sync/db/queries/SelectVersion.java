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

/** <li> <b>Class table fields:</b> <ul> <li> queried table field: schemaversion.schemaversion <li> mapped program field: version <li> queried table field: schemaversion.maxversion <li> mapped program field: maxversion </ul> </ul>
 */
public final class SelectVersion extends AbstractListSelectStatement<SelectVersion.ResultRow> {
    /**
     * No WHERE clause, so every row of schemaversion is returned; getOneRow keeps only the first.
     */
    private static final String s_SQL = "SELECT SCHEMAVERSION,MAXVERSION FROM schemaversion ";

    public String getSqlString() {
        return s_SQL;
    }


	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("select schemaversion,maxversion from @tab(schemaversion)");

	private Iterator<ResultRow> s_it = null;
    

	/** Result row object.
	 */
	public static final class ResultRow implements Cloneable {
        
        /** mapping from <code>schemaversion</code> field.
		 */
		public String version;

        public String maxversion;

        
        /** Creates a string representation of the data fields of this row
		 */
		public String toString() {
			// Either column may print as "null" because getString returns null for SQL NULL.
			return "version=" + this.version+"\n" + "maxversion=" + this.maxversion;
		}

		
		/** Returns a copy of this row
		 */
		public ResultRow copy() {
			try {
				// Both fields are immutable Strings, so a shallow clone cannot share mutable state
				// with the original.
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
        // getString returns null for a NULL column, so version and maxversion may each be null.
        rrow.version = rs.getString(1);
        rrow.maxversion = rs.getString(2);
        
        
        return rrow;
    }
    


	/**
	 * Returns null when schemaversion is empty.
	 */
	public static ResultRow getOneRow() throws PersistenceException {
        SelectVersion q = new SelectVersion();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    SelectVersion q = new SelectVersion();
	    try {
	        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    } finally {
	        // Reset sits in finally so the thread's default executor is restored even when the
	        // query fails.
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return q.nextRow();
	}

	public static ResultRow[] getArray() throws PersistenceException {
	    List<ResultRow> v = getArrayList();
	    return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList() throws PersistenceException {
		SelectVersion q = new SelectVersion();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    SelectVersion q = new SelectVersion();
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
	 * Lazily binds the iterator to the cached results, so getArrayList and nextRow see the same
	 * rows.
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
