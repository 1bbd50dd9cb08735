/*
 * Fetches DOMNAME and FLAGS from move_user for one account and maps each row to a ResultRow, using
 * the same SQL for every dialect. Plain helpers use whatever executor is the thread default. The
 * MoveManager helpers install the executor from MoveManagerStatementExecuter, and the
 * EnterpriseMigration helpers install a new EnterpriseMigrationStatementExecutor; both reset the
 * thread default in a finally block. executeMoveManager and executeEnterpriseMigration pass true
 * as the first executeStatement argument, while every static helper passes the configured
 * NTS_DB_AUTO_COMMIT value. Results come back through getResults or the lazily iterated nextRow.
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

/*
select
	DOMNAME, FLAGS
from
	move_user
where
	ACCOUNT_ID=?
*/
public final class SelectMoveUserWithAccountId extends AbstractListSelectStatement<SelectMoveUserWithAccountId.ResultRow>
{
	/**
	 * No dialect switch: getSqlString returns this one text for every database.
	 */
	private static final String s_SQL = "SELECT DOMNAME,FLAGS FROM move_user WHERE ACCOUNT_ID=?";

    protected String getSqlString() {
		return s_SQL;
	}

  /**
   * Created on the first nextRow call and kept, so successive calls step through the same results
   * and then return null.
   */
  private Iterator<ResultRow> s_it = null;
  private final long m_accountId;
  
  public static final class ResultRow implements Cloneable
  {
    public String  domName;
    public long  flag;
    
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("domName=").append(domName).append("\n");
      buf.append("flag=").append(flag);
      return buf.toString();
    }
    
    public ResultRow copy()
    {
      try {
        return (ResultRow)clone();
      }
      catch(CloneNotSupportedException e) {
      }
      // Should never come here since there implemented the cloneable interface
      return null;
    }
  }

  /**
   * Columns are read by position; getString gives null for an SQL NULL DOMNAME. A null result set
   * yields null instead of a row.
   */
  protected ResultRow buildResultRowObject(ResultSet rs) throws java.sql.SQLException
  {
    ResultRow rrow = new ResultRow();
    if (null == rs) {
      return null;
    }
    rrow.domName = rs.getString(1);
    // FLAGS is read as a long; an SQL NULL reads as 0.
    rrow.flag = rs.getLong(2);
    return rrow;
  }
  
  public static ResultRow getOneRow(long accountId)
    throws PersistenceException
  {
    SelectMoveUserWithAccountId q = new SelectMoveUserWithAccountId(accountId);
    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
    // First row, or null when the account has no move_user row.
    return q.nextRow();
  }

  public static ResultRow[] getArray(long accountId)
    throws PersistenceException 
  {
    List<ResultRow> v = getArrayList( accountId);
    return v.toArray(new ResultRow[v.size()]);
  }
  
  public static List<ResultRow> getArrayList(long accountId)
    throws PersistenceException
  {
    SelectMoveUserWithAccountId q = new SelectMoveUserWithAccountId(accountId);
    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
    return q.getResults();
  }
  
    public void execute() throws PersistenceException
    {

         executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );

    }

  public void executeMoveManager() throws PersistenceException
    {
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            // Passes true rather than the configured NTS_DB_AUTO_COMMIT value that execute() uses.
            executeStatement( true, false );
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

  public static ResultRow[] getArrayMoveManager(long accountId)
    throws PersistenceException 
   {
		List<ResultRow> v;
		try {
			// Installing the executor before calling getArrayList makes the query built there run
			// under it as the thread default; the list is turned into an array only after the
			// reset.
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			v = getArrayList( accountId);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return v.toArray(new ResultRow[v.size()]);
	}

  public static List<ResultRow> getArrayListMoveManager(long accountId)
    throws PersistenceException
    {
 	   // The executor is set before the try and reset in finally; getResults is read from the
 	   // query after the reset.
 	   StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
 	   SelectMoveUserWithAccountId q = new SelectMoveUserWithAccountId(accountId);
 	   try {
 	     q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
 	   } finally {
 		  StatementExecuter.resetThreadDefaultStatementExecuter();
 	   }
 	   return q.getResults();
    }
  public static ResultRow getOneRowMoveManager(long accountId)
    throws PersistenceException
    {
      StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
      SelectMoveUserWithAccountId q = new SelectMoveUserWithAccountId(accountId);
      try {
       q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
      } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      // First row or null, read after the thread default has been restored.
      return q.nextRow();
    }

  public void executeEnterpriseMigration() throws PersistenceException
    {
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            // Same pattern as executeMoveManager, with a fresh migration executor and true as the
            // first argument.
            executeStatement( true, false );
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

  public static ResultRow[] getArrayEnterpriseMigration(long accountId)
    throws PersistenceException 
   {
		List<ResultRow> v;
		try {
			// The nested getArrayList picks up this executor as the thread default; the finally
			// block restores it even if the query throws.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			v = getArrayList( accountId);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return v.toArray(new ResultRow[v.size()]);
	}

  public static List<ResultRow> getArrayListEnterpriseMigration(long accountId)
    throws PersistenceException
    {
 	   StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	   SelectMoveUserWithAccountId q = new SelectMoveUserWithAccountId(accountId);
 	   try {
 	     q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
 	   } finally {
 		  StatementExecuter.resetThreadDefaultStatementExecuter();
 	   }
 	   return q.getResults();
    }
  public static ResultRow getOneRowEnterpriseMigration(long accountId)
    throws PersistenceException
    {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SelectMoveUserWithAccountId q = new SelectMoveUserWithAccountId(accountId);
      try {
       q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
      } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return q.nextRow();
    }

  public SelectMoveUserWithAccountId(long accountId)
  {
    m_accountId = accountId;
  }
  
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {
    // Binds the single ACCOUNT_ID placeholder.
    statement.setLong(1,m_accountId);
  }
  
  public ResultRow nextRow()
  {
    if (s_it == null) {
      s_it = getResults().iterator();
    }
    if (!s_it.hasNext()) {
      return null;
    }

    return s_it.next();
  }
}
