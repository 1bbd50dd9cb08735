/*
 * Counts the account rows whose FLAGS value passes four paired tests, with eight long parameters
 * taken in placeholder order. In each pair the odd-numbered value divides FLAGS, and the row stays
 * only if MOD of the quotient by 2 is not 1. The even-numbered value is a FLAGS value the row must
 * not equal, and all four pairs must hold. COUNT(*) without GROUP BY yields one row, so getOneRow
 * returns the count and the list and array helpers hold one element. The MoveManager and
 * EnterpriseMigration variants run the same query under a thread default statement executer that
 * is reset in a finally block.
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

public final class MoveSelectCountAccountNotMoved extends AbstractListSelectStatement<MoveSelectCountAccountNotMoved.ResultRow> {
    /**
     * Example with integer division: divisor 4 and FLAGS 13 give 13/4 = 3 and MOD(3,2) = 1, so the
     * row is left out. FLAGS 9 gives 9/4 = 2 and MOD 0, so the row counts unless 9 equals that
     * pair's excluded value. A NULL FLAGS fails every comparison and is not counted, and a zero
     * divisor makes the database divide by zero.
     */
    static private final String s_SQL = "SELECT COUNT(*)FROM account WHERE MOD((FLAGS/?),2)<>1 AND FLAGS<>? AND MOD((FLAGS/?),2)<>1 AND FLAGS<>? AND MOD((FLAGS/?),2)<>1 AND FLAGS<>? AND MOD((FLAGS/?),2)<>1 AND FLAGS<>?";

    @Override
    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * Holds the single COUNT(*) value; having only a long field, a copy made by copy is fully
     * independent.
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
     * The aggregate returns exactly one row, so a successful run returns that row rather than
     * null.
     */
    public static ResultRow getOneRow (long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
        throws PersistenceException
    {
        MoveSelectCountAccountNotMoved q = new MoveSelectCountAccountNotMoved(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
        // The first argument is the boolean from Configuration.NTS_DB_AUTO_COMMIT, while the
        // instance executeMoveManager and executeEnterpriseMigration pass true.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * The array holds the single count row.
     */
    public static ResultRow[] getArray (long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
        throws PersistenceException
    {
        List<ResultRow> v = getArrayList(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList (long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
        throws PersistenceException
    {
        MoveSelectCountAccountNotMoved q = new MoveSelectCountAccountNotMoved(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Runs on the thread's current default executer; read the count afterward with nextRow.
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
     * getArrayList's query runs on the executer set just before it.
     */
    public static ResultRow[] getArrayMoveManager(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
			throws PersistenceException {
		List<ResultRow> v;
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			v = getArrayList(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return v.toArray(new ResultRow[v.size()]);
	}
    /**
     * The executer is installed before the try, and the count is read from q after the reset.
     */
    public static List<ResultRow> getArrayListMoveManager(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter
						.getExecuter());
		MoveSelectCountAccountNotMoved q = new MoveSelectCountAccountNotMoved(
				flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
					false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}


    public static ResultRow getOneRowMoveManager(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter
						.getExecuter());
		MoveSelectCountAccountNotMoved q = new MoveSelectCountAccountNotMoved(
				flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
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
   
	public static ResultRow[] getArrayEnterpriseMigration(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
			throws PersistenceException {
		List<ResultRow> v;
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			v = getArrayList(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectCountAccountNotMoved q = new MoveSelectCountAccountNotMoved(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public static ResultRow getOneRowEnterpriseMigration(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectCountAccountNotMoved q = new MoveSelectCountAccountNotMoved(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

    /**
     * The odd-numbered fields are divisors and the even-numbered ones are excluded FLAGS values,
     * matching placeholder positions 1 to 8.
     */
    private final long m_flag1;
    private final long m_flag2;
    private final long m_flag3;
    private final long m_flag4;
    private final long m_flag5;
    private final long m_flag6;
    private final long m_flag7;
    private final long m_flag8;

    public MoveSelectCountAccountNotMoved (long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8) {
        m_flag1 = flag1;
        m_flag2 = flag2;
        m_flag3 = flag3;
        m_flag4 = flag4;
        m_flag5 = flag5;
        m_flag6 = flag6;
        m_flag7 = flag7;
        m_flag8 = flag8;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // The binding order must follow the SQL, where the placeholders alternate divisor and
        // excluded value for each of the four pairs.
        statement.setLong(1, m_flag1);
        statement.setLong(2, m_flag2);
        statement.setLong(3, m_flag3);
        statement.setLong(4, m_flag4);
        statement.setLong(5, m_flag5);
        statement.setLong(6, m_flag6);
        statement.setLong(7, m_flag7);
        statement.setLong(8, m_flag8);
    }

    /**
     * The iterator is created by the first nextRow call and kept per instance.
     */
    private Iterator<ResultRow> s_it = null;
    /**
     * The first call returns the count row and any later call returns null, since the list has one
     * element; call it only after execution.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!(s_it.hasNext())) { return null; }
        return s_it.next();
    }
    
}
