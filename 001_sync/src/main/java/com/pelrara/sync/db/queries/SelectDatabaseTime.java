/*
 * Fetches the database server's current timestamp with a SELECT that has no FROM clause, using the
 * keyword spelling for the connected database. buildResultRowObject reads the single column as a
 * Timestamp, using the calendar looked up for tableName. The static helpers create an instance,
 * execute it, and return the first row through nextRow or the full list. The EnterpriseMigration
 * variants run under a thread default StatementExecuter that is reset afterwards.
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

public final class SelectDatabaseTime extends AbstractListSelectStatement<SelectDatabaseTime.ResultRow> 
{

    /**
     * The DB2 and Cloudscape forms write the value as "current timestamp" with a space. The SQL
     * Server and MySQL forms write "current_timestamp".
     */
    private static final String s_SQLDB2 = new StringBuffer()
                .append("SELECT ")
                .append("current timestamp ")
            .toString();
    private static final String s_SQLServer = new StringBuffer()
                .append("SELECT ")
                .append("current_timestamp ")
            .toString();
    private static final String s_SQLCloudscape = new StringBuffer()
                .append("SELECT ")
                .append("current timestamp ")
            .toString();
    private static final String s_MySQL = new StringBuffer()
                .append("SELECT ")
                .append("current_timestamp ")
            .toString();
    /**
     * Read only by buildResultRowObject, for the calendar lookup.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select @sysdate" );

    @Override
    public String getSqlString() 
    {
        // SQL Server is tested first, then MySQL, then Cloudscape; any other database gets the DB2
        // text.
        if (isSQLServer()) {
            return s_SQLServer;
        } else if (isMySQL()) {
            return s_MySQL;
        } else if (isCloudscape()) {
            return s_SQLCloudscape;
        } else return s_SQLDB2;
    }

    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        /**
         * copy shares this mutable Timestamp instance with the original.
         */
        public Timestamp date;

        public String toString()
        {
            return new StringBuffer()
                    .append("date=").append(date)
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
        // The calendar gives the time zone JDBC applies when the value carries none. Reading
        // without it would use the JVM's default zone.
        rrow.date = rs.getTimestamp(1, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
        return rrow;
    }

    /**
     * A SELECT without FROM yields a single row, so this returns that row, or null if nothing came
     * back.
     */
    public static ResultRow getOneRow(
)
            throws PersistenceException
    {
        SelectDatabaseTime q = new SelectDatabaseTime(
);


        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(
)
            throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDatabaseTime q = new SelectDatabaseTime(
);

        try {
            // Passes false as the second argument, where SelectDatabaseTSCloud passes true.
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            // Reset in finally so a failure does not leave the migration executer as this thread's
            // default.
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
        SelectDatabaseTime q = new SelectDatabaseTime(
);


        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }
    
    public static List<ResultRow> getArrayListEnterpriseMigration(
)
            throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDatabaseTime q = new SelectDatabaseTime(
);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    

    public SelectDatabaseTime(
)    
    {
    }

    /**
     * No dialect form has placeholders, so nothing is bound.
     */
    protected void setParameters(PreparedStatement statement) 
        throws SQLException
    {        
    }
    /**
     * Creates the iterator over getResults on the first call and returns null once it is
     * exhausted.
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
