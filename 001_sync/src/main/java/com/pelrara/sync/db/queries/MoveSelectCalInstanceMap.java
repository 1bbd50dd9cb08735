/*
 * Reads the cal_instance_map rows stored for one account id and returns them as ResultRow objects.
 * The constructor keeps the id, setParameters binds it to the query's single placeholder, and
 * buildResultRowObject copies the seven selected columns by position into a new ResultRow. A
 * caller can run an instance through execute, executeMoveManager or executeEnterpriseMigration and
 * then read rows with nextRow or getResults. The static helpers instead build, run and read a
 * query in one call. The MoveManager and EnterpriseMigration variants install a thread default
 * statement executer first and reset it in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class MoveSelectCalInstanceMap extends AbstractListSelectStatement<MoveSelectCalInstanceMap.ResultRow> {
    /**
     * The column order here must match the positional reads in buildResultRowObject, so adding or
     * reordering a column means changing both.
     */
    static private final String s_SQL = "SELECT APPT_UNID,TS_DEVICE_ID,OFFSET,BACKEND_DATES,DEVICE_DATES,RRULE,START_DATE FROM cal_instance_map WHERE TS_ACCOUNT_ID=?";

    @Override
    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * A NULL String or byte[] column arrives as null, while a NULL numeric column reads as 0
     * through getLong or getInt.
     */
    public static final class ResultRow implements Cloneable {
        public String      appt_unid;
        public long        ts_device_id;
        public int         offset;
        public byte[]      backend_dates;
        public byte[]      device_dates;
        public String      rrule;
        public long        start_date;

        /**
         * The byte[] fields print through the array's default toString, which shows type and
         * identity hash rather than the bytes.
         */
        public String toString() {
            return "appt_unid=" + appt_unid + "\n" +
                   "ts_device_id=" + ts_device_id + "\n" +
                   "offset=" + offset + "\n" +
                   "backend_dates=" + backend_dates + "\n" +
                   "device_dates=" + device_dates + "\n" +
                   "rrule=" + rrule + "\n" +
                   "start_date=" + start_date;
        }

        /**
         * Object.clone makes a shallow copy, so the copy shares the backend_dates and device_dates
         * arrays with this row.
         */
        public ResultRow copy() { 
            try { return (ResultRow)this.clone(); }
            catch(CloneNotSupportedException e) { return null; }
        }
    }
    
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) { return null; }
        rrow.appt_unid = rs.getString(1);
        rrow.ts_device_id = rs.getLong(2);
        rrow.offset = rs.getInt(3);
        rrow.backend_dates = rs.getBytes(4);
        rrow.device_dates = rs.getBytes(5);
        rrow.rrule = rs.getString(6);
        rrow.start_date = rs.getLong(7);
        return rrow;
    }

    /**
     * Returns the first row, or null when the account has no rows.
     */
    public static ResultRow getOneRow (long accountid)
        throws PersistenceException
    {
        MoveSelectCalInstanceMap q = new MoveSelectCalInstanceMap(accountid);
        // The first argument comes from Configuration.NTS_DB_AUTO_COMMIT, whereas
        // executeMoveManager and executeEnterpriseMigration pass true.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * An account with no rows gives an empty array.
     */
    public static ResultRow[] getArray (long accountid)
        throws PersistenceException
    {
        List<ResultRow> v = getArrayList(accountid);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList (long accountid)
        throws PersistenceException
    {
        MoveSelectCalInstanceMap q = new MoveSelectCalInstanceMap(accountid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Runs on the thread's current default executer; read the rows afterward with nextRow or
     * getResults.
     */
    public void execute ()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * The MoveManager executer is the thread default only while this statement runs, and the
     * finally block resets it even if executeStatement throws.
     */
    public void executeMoveManager() throws PersistenceException{
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			executeStatement(true, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

    /**
     * getArrayList's query runs on the executer installed just before it.
     */
    public static ResultRow[] getArrayMoveManager(long accountid)
			throws PersistenceException {
		List<ResultRow> v;
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			v = getArrayList(accountid);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return v.toArray(new ResultRow[v.size()]);
	}
    /**
     * Unlike getArrayMoveManager, the executer is set before the try, and the rows are read from q
     * after the reset.
     */
    public static List<ResultRow> getArrayListMoveManager(long accountid)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter
						.getExecuter());
		MoveSelectCalInstanceMap q = new MoveSelectCalInstanceMap(
				accountid);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
					false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}


    public static ResultRow getOneRowMoveManager(long accountid)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter
						.getExecuter());
		MoveSelectCalInstanceMap q = new MoveSelectCalInstanceMap(
				accountid);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
					false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

    /**
     * A new EnterpriseMigrationStatementExecutor is created for each call, while the MoveManager
     * path takes its executer from getExecuter.
     */
    public void executeEnterpriseMigration() throws PersistenceException{
      try {
         StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
         executeStatement(true, false);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }
   
	public static ResultRow[] getArrayEnterpriseMigration(long accountid)
			throws PersistenceException {
		List<ResultRow> v;
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			v = getArrayList(accountid);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(long accountid)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectCalInstanceMap q = new MoveSelectCalInstanceMap(accountid);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public static ResultRow getOneRowEnterpriseMigration(long accountid)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectCalInstanceMap q = new MoveSelectCalInstanceMap(accountid);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

    private final long m_accountid;

    public MoveSelectCalInstanceMap (long accountid) {
        m_accountid = accountid;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Binds the account id to the WHERE clause's only placeholder.
        statement.setLong(1, m_accountid);
    }

    /**
     * The iterator is created by the first nextRow call and kept per instance, so each later call
     * advances through the same list.
     */
    private Iterator<ResultRow> s_it = null;
    /**
     * Returns the next row on each call and null once the list is used up; call it only after the
     * statement has run.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!(s_it.hasNext())) { return null; }
        return s_it.next();
    }
    
}
