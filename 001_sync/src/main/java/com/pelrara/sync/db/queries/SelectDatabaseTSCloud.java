/*
 * Asks the database for its current timestamp by selecting CURRENT_TIMESTAMP from the guidnext
 * table, converting it with a calendar chosen for that table. The result has one row per guidnext
 * row, so getOneRow keeps only the first and returns null if guidnext is empty. Unlike
 * SelectDatabaseTime, it uses one SQL text for all databases and passes true as the second
 * executeStatement argument. The static helpers and nextRow follow the same build, execute and
 * read pattern as the other query classes.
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
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

public final class SelectDatabaseTSCloud extends AbstractListSelectStatement<SelectDatabaseTSCloud.ResultRow> 
{

    private static final String s_SQL = new StringBuffer()
                .append("SELECT ")
                .append("CURRENT_TIMESTAMP ")
                .append("FROM ")
                .append("guidnext ")
                
            .toString();
    /**
     * Computed once at class initialization. buildResultRowObject reads it to look up the
     * calendar.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "SELECT CURRENT_TIMESTAMP from @tab(GUIDNEXT)" );

    @Override
    public String getSqlString() 
    {
        return s_SQL;
    }

    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        /**
         * java.sql.Timestamp is mutable, and copy shares the same instance. Changing ts through a
         * copy therefore changes the original too.
         */
        public Timestamp ts;

        public String toString()
        {
            return new StringBuffer()
                    .append("ts=").append(ts)
                .toString();
        }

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
        ResultRow rrow = new ResultRow();
        if (null==rs) {
            return null;
        }
        // The calendar supplies the time zone JDBC uses to build the Timestamp when the database
        // value carries none. The same stored value can therefore map to different instants
        // depending on that calendar.
        rrow.ts = rs.getTimestamp(1, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
        return rrow;
    }

    public static ResultRow getOneRow(
)
            throws PersistenceException
    {
        SelectDatabaseTSCloud q = new SelectDatabaseTSCloud(
);


        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(
)
            throws PersistenceException
    {
        // The executer is installed before the query is built and executed. The finally block
        // below restores the default even if executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDatabaseTSCloud q = new SelectDatabaseTSCloud(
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
        return v.toArray(new ResultRow [v.size()]);
    }

    public static List<ResultRow> getArrayList(
)
            throws PersistenceException
    {
        SelectDatabaseTSCloud q = new SelectDatabaseTSCloud(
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
        SelectDatabaseTSCloud q = new SelectDatabaseTSCloud(
);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    

    public SelectDatabaseTSCloud(
)    
    {
    }

    /**
     * There are no placeholders to bind.
     */
    protected void setParameters(PreparedStatement statement) 
        throws SQLException
    {        
    }
    /**
     * The first call creates the iterator over getResults. Later calls advance it and return null
     * at the end.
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
