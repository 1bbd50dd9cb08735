/*
 * Looks up every ts_global row whose SITE equals a given integer and returns each as a ResultRow
 * holding its LID and DOMNAME. The base list-select class runs the statement, and this class
 * supplies three parts: the SQL, binding the site into its single placeholder in setParameters,
 * and mapping each result-set row in buildResultRowObject. The static helpers build a fresh query
 * for each call and return the first row, a List or an array. The MoveManager and
 * EnterpriseMigration variants first install a thread default statement executer and reset it in a
 * finally block, so the swap covers only that one execution. nextRow walks the stored results with
 * a cached iterator, so it yields rows only after the statement has executed.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

public final class MoveSelectLIDforSite extends com.pelrara.sync.db.AbstractListSelectStatement<com.pelrara.sync.db.queries.MoveSelectLIDforSite.ResultRow> {
    /** returns the SQL string for this query */
    @Override  
	protected String getSqlString() {
        return s_SQL;
    }

	/**
	 * Column order in this SELECT fixes the indexes read in buildResultRowObject, so reordering or
	 * adding columns here must be matched there.
	 */
	private static final String s_SQL =
		"SELECT LID,DOMNAME FROM ts_global WHERE SITE=?";


    public static final class ResultRow implements Cloneable {
        /** The LID of the server in the requested site */
		public long serverLid;
        /** domname */
		public String domName;

        @Override
		public String toString() {
			return "serverLid=" + serverLid + "\ndomName=" + domName;
		};

        /** creates a shallow copy of this object. this and all object references are copied unchanged, all primitive types are actually copied */
        public ResultRow copy() {
            try {
                return (ResultRow)this.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

	@Override
	protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
		ResultRow rrow = new ResultRow();
		// A null result set yields null instead of a row, and the ResultRow allocated above is
		// then discarded.
		if (null==rs) {
			return null;
        }
		// JDBC column indexes are 1-based and follow the SELECT list: 1 is LID, 2 is DOMNAME.
		// getLong returns 0 when LID is SQL NULL.
		rrow.serverLid = rs.getLong(1);
		rrow.domName = rs.getString(2);
		return rrow;
	}


    /** Selects the first row returned from the query */
    public static ResultRow getOneRow(int site) throws PersistenceException {
		MoveSelectLIDforSite q = new MoveSelectLIDforSite(site);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // On a freshly executed query this returns the first stored row, or null when the site
        // matched no rows.
        return q.nextRow();
    }

    /** returns results in a simple array */
    public static ResultRow[] getArray(int site) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v = getArrayList(site);
        // An empty result list gives a zero-length array, not null.
        return v.toArray(new ResultRow[v.size()]);
    }

    /** returns the java.util.List (from getResults()) containing the list returned from the query */
    public static java.util.List<ResultRow> getArrayList(int site) throws com.pelrara.sync.db.PersistenceException {
        MoveSelectLIDforSite q = new MoveSelectLIDforSite(site);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    public void execute() throws PersistenceException {
        this.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    public void executeMoveManager() throws PersistenceException {
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            // Passes a fixed true as the first argument, where execute passes the configured
            // auto-commit value.
            this.executeStatement(true, false);
        }
        finally {
            // Resetting in finally keeps the executer installed above from staying the default for
            // later statements on this thread, even when executeStatement throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static ResultRow[] getArrayMoveManager(int site) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v;
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            // getArrayList picks no executer itself, so it runs with whatever thread default is
            // installed on the line above.
            v = getArrayList(site);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }
    
    public static java.util.List<ResultRow> getArrayListMoveManager(int site) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectLIDforSite q = new MoveSelectLIDforSite(site);
        try {
            q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    /** Selects the first row returned from the query */
    public static ResultRow getOneRowMoveManager(int site) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectLIDforSite q = new MoveSelectLIDforSite(site);
        try {
            q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    
  public void executeEnterpriseMigration() throws PersistenceException {
    try {
        // A new EnterpriseMigrationStatementExecutor is created for each call, while the
        // MoveManager path takes its executer from getExecuter.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        this.executeStatement(true, false);
    }
    finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  public static ResultRow[] getArrayEnterpriseMigration(int site) throws com.pelrara.sync.db.PersistenceException {
      java.util.List<ResultRow> v;
      try {
          StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
          v = getArrayList(site);
      }
      finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return v.toArray(new ResultRow[v.size()]);
  }
  
  /** returns the java.util.List (from getResults()) containing the list returned from the query */
  public static java.util.List<ResultRow> getArrayListEnterpriseMigration(int site) throws com.pelrara.sync.db.PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
     MoveSelectLIDforSite q = new MoveSelectLIDforSite(site);
      try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return q.getResults();
  }
  
  /** Selects the first row returned from the query */
  public static ResultRow getOneRowEnterpriseMigration(int site) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
     MoveSelectLIDforSite q = new MoveSelectLIDforSite(site);
      try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return q.nextRow();
  }
  

    public MoveSelectLIDforSite(int site) {
		super();
        this.m_site=site;
    }

    @Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        // Index 1 is the only placeholder in s_SQL.
        statement.setInt(1, this.m_site); 
    }

	/** returns the next row for this query, and uses getResults() as the source of data. This API is not recommended for any Iterator/Collection/Set loop - use getArrayList() or getArray() instead (or directly use getResults() if needed) */
    public ResultRow nextRow() {
        // The iterator is created on the first call and kept in s_it, so each later call continues
        // from the previous one. For example, with two stored rows, successive calls return row
        // one, then row two, then null on every call after that.
        if (this.s_it==null) {
            this.s_it = this.getResults().iterator();
        }
        if (!this.s_it.hasNext()) {
            return null;
        } else {
            return this.s_it.next();
        }
    }
    /**
     * Cursor over getResults(), null until the first nextRow call.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    /**
     * Set once at construction and bound again each time setParameters runs.
     */
    private final int m_site;
}
