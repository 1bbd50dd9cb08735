/*
 * Counts the account rows whose FLAGS value either gives an odd quotient when divided by the first
 * parameter or equals the second. The constructor stores both values, setParameters binds them in
 * placeholder order, and buildResultRowObject reads the single COUNT(*) column into a ResultRow.
 * Static helpers build, run and read a query in one call. Alternatively, an instance can be run
 * through execute, executeMoveManager or executeEnterpriseMigration and read with nextRow. The
 * MoveManager and EnterpriseMigration variants swap the thread default statement executer for the
 * call and reset it in a finally block.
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

public final class MoveSelectCountAccountsInMoveStateAlg extends AbstractListSelectStatement<MoveSelectCountAccountsInMoveStateAlg.ResultRow> {
    /**
     * Either clause alone counts a row. Example with integer division and a first parameter of 8:
     * FLAGS 12 gives 12/8 = 1 and MOD 1, so it counts. FLAGS 5 gives 0, so it counts only if the
     * second parameter is 5. A NULL FLAGS is never counted, and a zero divisor makes the database
     * divide by zero.
     */
    static private final String s_SQL = "SELECT COUNT(*)FROM account WHERE MOD((FLAGS/?),2)<>0 OR FLAGS=?";

    @Override
    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * Holds the single COUNT(*) value.
     */
    public static final class ResultRow implements Cloneable {
        public long                 count;

        public String toString() {
            return "count=" + count;
        }

        public ResultRow copy() { 
            try { return (ResultRow)this.clone(); }
            catch(CloneNotSupportedException e) { return null; }
        }
    }
    
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) { return null; }
        rrow.count = rs.getLong(1);
        return rrow;
    }

    /**
     * The aggregate yields exactly one row, so a successful run returns it rather than null.
     */
    public static ResultRow getOneRow (long flag1, long flag2)
        throws PersistenceException
    {
        MoveSelectCountAccountsInMoveStateAlg q = new MoveSelectCountAccountsInMoveStateAlg(flag1, flag2);
        // The first argument comes from Configuration.NTS_DB_AUTO_COMMIT, while executeMoveManager
        // and executeEnterpriseMigration pass true.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * The array holds the single count row.
     */
    public static ResultRow[] getArray (long flag1, long flag2)
        throws PersistenceException
    {
        List<ResultRow> v = getArrayList(flag1, flag2);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList (long flag1, long flag2)
        throws PersistenceException
    {
        MoveSelectCountAccountsInMoveStateAlg q = new MoveSelectCountAccountsInMoveStateAlg(flag1, flag2);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute ()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * The MoveManager executer stays installed only for this statement, and the finally block
     * resets it even when executeStatement throws.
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
     * getArrayList runs on the executer set just before it.
     */
    public static ResultRow[] getArrayMoveManager(long flag1, long flag2)
			throws PersistenceException {
		List<ResultRow> v;
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			v = getArrayList(flag1, flag2);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return v.toArray(new ResultRow[v.size()]);
	}
    /**
     * The executer is set before the try, and the count is read from q after the reset.
     */
    public static List<ResultRow> getArrayListMoveManager(long flag1, long flag2)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter
						.getExecuter());
		MoveSelectCountAccountsInMoveStateAlg q = new MoveSelectCountAccountsInMoveStateAlg(
				flag1, flag2);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
					false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}


    public static ResultRow getOneRowMoveManager(long flag1, long flag2)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter
						.getExecuter());
		MoveSelectCountAccountsInMoveStateAlg q = new MoveSelectCountAccountsInMoveStateAlg(
				flag1, flag2);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
					false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

    /**
     * A new EnterpriseMigrationStatementExecutor is built for each call.
     */
    public void executeEnterpriseMigration() throws PersistenceException{
      try {
         StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
         executeStatement(true, false);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
   }
   
	public static ResultRow[] getArrayEnterpriseMigration(long flag1, long flag2)
			throws PersistenceException {
		List<ResultRow> v;
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			v = getArrayList(flag1, flag2);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(long flag1, long flag2)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectCountAccountsInMoveStateAlg q = new MoveSelectCountAccountsInMoveStateAlg(flag1, flag2);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public static ResultRow getOneRowEnterpriseMigration(long flag1, long flag2)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectCountAccountsInMoveStateAlg q = new MoveSelectCountAccountsInMoveStateAlg(flag1, flag2);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

    /**
     * m_flag1 is the divisor and m_flag2 the FLAGS value that counts on its own.
     */
    private final long m_flag1;
    private final long m_flag2;

    public MoveSelectCountAccountsInMoveStateAlg (long flag1, long flag2) {
        m_flag1 = flag1;
        m_flag2 = flag2;
    }

    /**
     * The order matters: placeholder 1 is the divisor and placeholder 2 the equality value.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_flag1);
        statement.setLong(2, m_flag2);
    }

    /**
     * The iterator is created by the first nextRow call and kept per instance.
     */
    private Iterator<ResultRow> s_it = null;
    /**
     * The first call returns the count row and later calls return null; call it only after
     * execution.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!(s_it.hasNext())) { return null; }
        return s_it.next();
    }
    
}
