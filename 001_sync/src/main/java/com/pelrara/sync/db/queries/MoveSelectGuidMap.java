package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

/**
 * A select over the guidmap table for one account, built on AbstractListSelectStatement; each row
 * becomes a ResultRow with the six selected columns.
 */
public final class MoveSelectGuidMap extends com.pelrara.sync.db.AbstractListSelectStatement<com.pelrara.sync.db.queries.MoveSelectGuidMap.ResultRow> {
    /** returns the SQL string for this query */
    @Override  
	protected String getSqlString() {
        return s_SQL;
    }

	/**
	 * The single placeholder is bound in setParameters from m_accountId; the column order here
	 * must match the indexes read in buildResultRowObject.
	 */
	private static final String s_SQL =
		"SELECT CAF_GUID,BACKEND_GUID,TYPE,FOLDER,PCOUNT,FCOUNT FROM guidmap WHERE TS_ACCOUNT_ID=?";


    public static final class ResultRow implements Cloneable {
        /** The CAF_GUID column: identifier of the folder or message */
		public long gudrecordid;
        /** The GUID provided by the backend */
		public String backendGUID;
        /** Identifies the GuidMap as representing a folder or a message */
		public int type;
        /** The folder column */
		public String folder;
        /** The pcount column */
		public int pcount;
        /** The fcount column */
		public int fcount;

        @Override
		public String toString() {
			return "gudrecordid=" + gudrecordid + "\nbackendGUID=" + backendGUID + "\ntype=" + type + "\nfolder=" + folder + "\npcount=" + pcount + "\nfcount=" + fcount;
		};

        /** creates a shallow copy of this object. this and all object references are copied unchanged, all primitive types are actually copied */
        public ResultRow copy() {
            try {
                // The row class implements Cloneable, so the catch below is not reached in
                // practice; the copy shares the backendGUID and folder strings.
                return (ResultRow)this.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

	@Override
	protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
		ResultRow rrow = new ResultRow();
		// The row object is built before this check, so on a null result set it is discarded and
		// null is returned instead.
		if (null==rs) {
			return null;
        }
		// Column indexes 1 to 6 follow the SELECT list order; reordering the SQL columns without
		// changing these reads would fill the wrong fields.
		rrow.gudrecordid = rs.getLong(1);
		rrow.backendGUID = rs.getString(2);
		rrow.type = rs.getInt(3);
		rrow.folder = rs.getString(4);
		rrow.pcount = rs.getInt(5);
		rrow.fcount = rs.getInt(6);
		return rrow;
	}


    /** Selects the first row returned from the query */
    public static ResultRow getOneRow(long accountId) throws PersistenceException {
		MoveSelectGuidMap q = new MoveSelectGuidMap(accountId);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /** returns results in a simple array */
    public static ResultRow[] getArray(long accountId) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v = getArrayList(accountId);
        return v.toArray(new ResultRow[v.size()]);
    }

    /** returns the java.util.List (from getResults()) containing the list returned from the query */
    public static java.util.List<ResultRow> getArrayList(long accountId) throws com.pelrara.sync.db.PersistenceException {
        MoveSelectGuidMap q = new MoveSelectGuidMap(accountId);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    public void execute() throws PersistenceException {
        this.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    /**
     * Unlike execute, this passes true for the first executeStatement flag instead of the
     * configured auto-commit setting.
     */
    public void executeMoveManager() throws PersistenceException {
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            this.executeStatement(true, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * getArrayList runs inside the try, so it picks up the move manager executer; the array
     * conversion happens after the reset and needs no database access.
     */
    public static ResultRow[] getArrayMoveManager(long accountId) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v;
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            v = getArrayList(accountId);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }
    
    /**
     * The thread default executer is set before the query object is built and reset in finally, so
     * an exception from executeStatement still restores the thread's default.
     */
    public static java.util.List<ResultRow> getArrayListMoveManager(long accountId) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectGuidMap q = new MoveSelectGuidMap(accountId);
        try {
            q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    /** Selects the first row returned from the query */
    public static ResultRow getOneRowMoveManager(long accountId) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectGuidMap q = new MoveSelectGuidMap(accountId);
        try {
            q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    
  /**
   * Each call creates a new EnterpriseMigrationStatementExecutor rather than reusing a shared one,
   * and always resets the thread default afterwards.
   */
  public void executeEnterpriseMigration() throws PersistenceException {
    try {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        this.executeStatement(true, false);
    }
    finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  public static ResultRow[] getArrayEnterpriseMigration(long accountId) throws com.pelrara.sync.db.PersistenceException {
      java.util.List<ResultRow> v;
      try {
          StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
          v = getArrayList(accountId);
      }
      finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return v.toArray(new ResultRow[v.size()]);
  }
  
  /** returns the java.util.List (from getResults()) containing the list returned from the query */
  public static java.util.List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws com.pelrara.sync.db.PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
     MoveSelectGuidMap q = new MoveSelectGuidMap(accountId);
      try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return q.getResults();
  }
  
  /** Selects the first row returned from the query */
  public static ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
     MoveSelectGuidMap q = new MoveSelectGuidMap(accountId);
      try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return q.nextRow();
  }
  

    public MoveSelectGuidMap(long accountId) {
		super();
        this.m_accountId=accountId;
    }

    @Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        statement.setLong(1, this.m_accountId); 
    }

	/** returns the next row for this query, and uses getResults() as the source of data. This API is not recommended for any Iterator/Collection/Set loop - use getArrayList() or getArray() instead (or directly use getResults() if needed) */
    public ResultRow nextRow() {
        if (this.s_it==null) {
            this.s_it = this.getResults().iterator();
        }
        if (!this.s_it.hasNext()) {
            return null;
        } else {
            return this.s_it.next();
        }
    }
    private java.util.Iterator<ResultRow> s_it = null;
    private final long m_accountId;
}
