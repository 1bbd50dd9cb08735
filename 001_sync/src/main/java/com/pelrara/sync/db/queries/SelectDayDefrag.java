/*
 * Reads the DAYDEFRAG value from every row of the dbmaintenance table as a string. The query has
 * no parameters and one SQL text for all databases, and buildResultRowObject copies column 1 into
 * a ResultRow. The static helpers build, execute and read an instance, taking the first row
 * through nextRow or returning the full list. The EnterpriseMigration variants set a thread
 * default StatementExecuter before execution and reset it afterwards.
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

public final class SelectDayDefrag extends AbstractListSelectStatement<SelectDayDefrag.ResultRow> 
{

    /**
     * There is no WHERE or ORDER BY, so when dbmaintenance has several rows, getOneRow returns
     * whichever one the database yields first.
     */
    private static final String s_SQL = new StringBuffer()
                .append("SELECT ")
                .append("DAYDEFRAG ")
                .append("FROM ")
                .append("dbmaintenance ")
                
            .toString();
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "SELECT DAYDEFRAG FROM @tab(DBMAINTENANCE)" );

    @Override
    public String getSqlString() 
    {
        return s_SQL;
    }

    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        public String dayDefrag;

        public String toString()
        {
            return new StringBuffer()
                    .append("dayDefrag=").append(dayDefrag)
                .toString();
        }

        /**
         * Makes a shallow copy; the only field is an immutable String, so sharing it is harmless.
         */
        public ResultRow copy()
        {
            try
            {
                return (ResultRow) this.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    protected ResultRow buildResultRowObject(ResultSet rs)
        throws java.sql.SQLException 
    {
        // The row is created before the null check, so a null result set gives null, not an empty
        // row.
        ResultRow rrow = new ResultRow();
        if (null==rs) {
            return null;
        }
        // getString returns null when DAYDEFRAG is SQL NULL, so users of dayDefrag must handle
        // null.
        rrow.dayDefrag = rs.getString(1);
        return rrow;
    }

    public static ResultRow getOneRow(
)
            throws PersistenceException
    {
        SelectDayDefrag q = new SelectDayDefrag(
);


        // Passes true as the second argument, as SelectDatabaseTSCloud does.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(
)
            throws PersistenceException
    {
        // The executer must be set before executeStatement. The finally block restores the thread
        // default whether or not execution throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDayDefrag q = new SelectDayDefrag(
);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray(
)
            throws PersistenceException
    {
        List<ResultRow> v = getArrayList(
);
        // An empty table gives a zero-length array.
        return v.toArray(new ResultRow [v.size()]);
    }

    public static List<ResultRow> getArrayList(
)
            throws PersistenceException
    {
        SelectDayDefrag q = new SelectDayDefrag(
);


        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        return q.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
    }
    
    public static List<ResultRow> getArrayListEnterpriseMigration(
)
            throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDayDefrag q = new SelectDayDefrag(
);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    

    public SelectDayDefrag(
)    
    {
    }

    /**
     * There is nothing to bind, because the SQL has no placeholders.
     */
    protected void setParameters(PreparedStatement statement) 
        throws SQLException
    {        
    }
    /**
     * The first call builds the iterator from getResults. Each call then returns the next row, and
     * null at the end.
     */
    public ResultRow nextRow()
    {
        if (s_it == null) {
            s_it = this.getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return (ResultRow)s_it.next();
    }

}
