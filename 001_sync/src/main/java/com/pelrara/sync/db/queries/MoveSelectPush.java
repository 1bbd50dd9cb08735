package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

/**
 * A select over the push table for one account, mapping the ten selected columns into a ResultRow.
 */
public final class MoveSelectPush extends com.pelrara.sync.db.AbstractListSelectStatement<com.pelrara.sync.db.queries.MoveSelectPush.ResultRow> {
    /** returns the SQL string for this query */
    @Override  
	protected String getSqlString() {
        return s_SQL;
    }

    /**
     * Column order must match the indexes 1 to 10 read in buildResultRowObject; the single
     * placeholder is the account id bound in setParameters.
     */
    private static final String s_SQL =
        "SELECT SERVER_ID,TS_DEVICE_ID,SMS_ADDRESS,APPSTOSYNC,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,LAST_OPTIMAL_INTERVAL,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS FROM push WHERE TS_ACCOUNT_ID=?";


    public static final class ResultRow implements Cloneable {
        /** ServerID used to identify the server */
		public long serverId;
        /** Id of the push device. */
		public long deviceId;
        /** The device's SMS address */
		public String smsAddress;
        /** The apps to sync */
		public String appsToSync;
        /** The notification type to use */
		public int notType;
        /** The change flags record */
		public byte[] changeFlags;
        /** The offline time */
		public long offlineTime;
        /** The last optimal interval */
		public int last_optimal;
        /** The manufacturer provider id */
		public int manufacturerProviderId;
        /** The manufacturer address of the device */
		public String manufacturerAddress;

        /**
         * changeFlags is a byte array, so this prints the array reference rather than its
         * contents.
         */
        @Override
		public String toString() {
			return "serverId=" + serverId + "\ndeviceId=" + deviceId + "\nsmsAddress=" + smsAddress + "\nappsToSync=" + appsToSync + "\nnotType=" + notType + "\nchangeFlags=" + changeFlags + "\nofflineTime=" + offlineTime + "\nlast_optimal=" + last_optimal + "\nmanufacturerProviderId=" + manufacturerProviderId + "\nmanufacturerAddress=" + manufacturerAddress;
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
		if (null==rs) {
			return null;
        }
		rrow.serverId = rs.getLong(1);
		rrow.deviceId = rs.getLong(2);
		rrow.smsAddress = rs.getString(3);
		rrow.appsToSync = rs.getString(4);
		rrow.notType = rs.getInt(5);
		// getBytes returns null when the column is SQL NULL; the int and long reads below return 0
		// for SQL NULL instead.
		rrow.changeFlags = rs.getBytes(6);
		rrow.offlineTime = rs.getLong(7);
		rrow.last_optimal = rs.getInt(8);
		rrow.manufacturerProviderId = rs.getInt(9);
		rrow.manufacturerAddress = rs.getString(10);
		return rrow;
	}


    /** Selects the first row returned from the query */
    public static ResultRow getOneRow(long accountId) throws PersistenceException {
		MoveSelectPush q = new MoveSelectPush(accountId);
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
        MoveSelectPush q = new MoveSelectPush(accountId);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        this.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * Passes true for the first executeStatement flag rather than the configured auto-commit value
     * used by execute.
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
     * The executer is installed before the query is built and removed in finally, so the thread
     * default is restored even when executeStatement throws.
     */
    public static java.util.List<ResultRow> getArrayListMoveManager(long accountId) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectPush q = new MoveSelectPush(accountId);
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
        MoveSelectPush q = new MoveSelectPush(accountId);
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
     MoveSelectPush q = new MoveSelectPush(accountId);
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
     MoveSelectPush q = new MoveSelectPush(accountId);
      try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return q.nextRow();
  }
  

    public MoveSelectPush(long accountId) {
		super();
        m_accountId=accountId;
    }

    @Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        statement.setLong(1, m_accountId); 
    }

	/** returns the next row for this query, and uses getResults() as the source of data. This API is not recommended for any Iterator/Collection/Set loop - use getArrayList() or getArray() instead (or directly use getResults() if needed) */
    public ResultRow nextRow() {
        if (s_it==null) {
            s_it = this.getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        } else {
            return s_it.next();
        }
    }
    private java.util.Iterator<ResultRow> s_it = null;
    private final long m_accountId;
}
