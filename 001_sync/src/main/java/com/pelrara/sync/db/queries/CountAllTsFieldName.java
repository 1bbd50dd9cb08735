/*
 * Counts the rows of the ts_field_name table and delivers the total as a ResultRow. Each static
 * helper makes a new instance, calls executeStatement with the auto-commit flag from
 * Configuration, and then returns either a single row from nextRow or the full list from
 * getResults. The EnterpriseMigration versions set an EnterpriseMigrationStatementExecutor as the
 * current thread's default, execute, and reset the default in finally. That ordering limits the
 * executor to this one query, even when execution fails.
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

public final class CountAllTsFieldName extends AbstractListSelectStatement<CountAllTsFieldName.ResultRow>
{


    /**
     * The query takes no parameters, which is why setParameters is empty.
     */
    private static final String s_SQL = "SELECT COUNT(*)FROM ts_field_name ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(TS_FIELD_NAME)");

    public String getSqlString() {
        return s_SQL;
    }

    
    
    public static final class ResultRow implements Cloneable
    {
        public int count;
                public String toString() {
            return "count=" + count; }
        
        /**
         * clone cannot throw since the class is Cloneable; the copy holds its own int, so changing
         * one does not affect the other.
         */
        public ResultRow copy() { try { return (ResultRow)clone(); } catch (CloneNotSupportedException e) {return null; } }
     }

    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {

        ResultRow rrow = new ResultRow();
        // The row is made first, but a null result set still returns null, not a row with count 0.
        if (null == rs) return null;
        // The first column carries the COUNT(*) figure, so 7 stored rows give count 7.
        rrow.count = rs.getInt(1);
           return rrow;
    }


    /**
     * Lazily created cursor over this instance's results, which is shared by successive nextRow
     * calls.
     */
    private Iterator<ResultRow> s_it = null;


    	public static ResultRow getOneRow() throws PersistenceException {

        CountAllTsFieldName q = new CountAllTsFieldName();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // One row comes back from COUNT(*), so the first nextRow returns the total.
        return q.nextRow();
    	}
    	
    	
     		public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {  

	    // This must run before executeStatement so the execution happens while the migration
	    // executor is the thread's default.
	    StatementExecuter.setThreadDefaultStatementExecuter(
		new EnterpriseMigrationStatementExecutor());	    


        CountAllTsFieldName q = new CountAllTsFieldName();

		try {

        	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

		} finally {
		
		    	// The finally clause resets the default even after an exception, so no later
		    	// statement on this thread inherits it.
		    	StatementExecuter.resetThreadDefaultStatementExecuter();

		}

        // This is read after the reset and uses the results gathered during execution.
        return q.nextRow();

   	}


    public static ResultRow[] getArray() throws PersistenceException {

        List<ResultRow> v = getArrayList();
        // The exact-size array is filled from the list, so an empty list gives a zero-length
        // array.
        return v.toArray(new ResultRow[v.size()]);

    }


    public static List<ResultRow> getArrayList() throws PersistenceException {

        CountAllTsFieldName q = new CountAllTsFieldName();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    

    /**
     * Runs the query on this instance so that nextRow or getResults can read its rows.
     */
    public void execute() throws PersistenceException {
    
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    
    }
    
    public static List<ResultRow> getArrayListEnterpriseMigration() 
	throws PersistenceException {

	    StatementExecuter.setThreadDefaultStatementExecuter(
		new EnterpriseMigrationStatementExecutor());	    

            CountAllTsFieldName q = new CountAllTsFieldName();
		try {

        	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

		} finally {
		
		    	StatementExecuter.resetThreadDefaultStatementExecuter();

		}
        return q.getResults();
    }



	protected void setParameters(PreparedStatement statement) throws SQLException 
	{

    }

    public ResultRow nextRow() {
        // Creating the iterator once keeps the position between calls, so the list does not
        // restart at its first row.
        if (s_it == null) {
            s_it = getResults().iterator();
        }

        // Once the single count row has been returned, the next call gets null.
        if (!s_it.hasNext()) return null;

        return s_it.next();
   }



}
