/*
 * Reads every row of the schemaversion table, giving each row's SCHEMAVERSION, MAXVERSION and
 * DATAVERSION as strings. The query has no parameters, so setParameters binds nothing, and
 * buildResultRowObject copies the three columns by position into a ResultRow. The static helpers
 * build an instance, execute it, and return the first row through nextRow or the whole list. The
 * EnterpriseMigration variants wrap execution in a thread default StatementExecuter that is reset
 * afterwards.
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

public final class SelectDataVersion extends AbstractListSelectStatement<SelectDataVersion.ResultRow> 
{

    /**
     * One text serves every database. It has no WHERE or ORDER BY, so all rows come back in
     * whatever order the database returns.
     */
    private static final String s_SQL = new StringBuffer()
                .append("SELECT ")
                .append("SCHEMAVERSION,MAXVERSION,DATAVERSION ")
                .append("FROM ")
                .append("schemaversion ")
                
            .toString();
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select schemaversion,maxversion,dataversion from @tab(schemaversion)" );

    @Override
    public String getSqlString() 
    {
        return s_SQL;
    }

    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        public String version;
        public String maxversion;
        public String dataversion;

        public String toString()
        {
            return new StringBuffer()
                    .append("version=").append(version).append("\n")
                    .append("maxversion=").append(maxversion).append("\n")
                    .append("dataversion=").append(dataversion)
                .toString();
        }

        /**
         * Makes a shallow copy in which the String fields are shared, which is harmless because
         * String is immutable. The class implements Cloneable, so the null branch is not reached.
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
        ResultRow rrow = new ResultRow();
        if (null==rs) {
            return null;
        }
        // The SCHEMAVERSION column lands in the field named version. getString gives null for a
        // SQL NULL.
        rrow.version = rs.getString(1);
        rrow.maxversion = rs.getString(2);
        rrow.dataversion = rs.getString(3);
        return rrow;
    }

    /**
     * Returns the first row, or null when the table is empty; any further rows are dropped.
     */
    public static ResultRow getOneRow(
)
            throws PersistenceException
    {
        SelectDataVersion q = new SelectDataVersion(
);


        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(
)
            throws PersistenceException
    {
        // The executer must be installed before executeStatement runs. The finally block restores
        // the thread default even if execution fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDataVersion q = new SelectDataVersion(
);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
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
        SelectDataVersion q = new SelectDataVersion(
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
        SelectDataVersion q = new SelectDataVersion(
);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    

    public SelectDataVersion(
)    
    {
    }

    /**
     * Empty because the SQL has no placeholders. Adding a filter needs matching bind calls here,
     * in placeholder order.
     */
    protected void setParameters(PreparedStatement statement) 
        throws SQLException
    {        
    }
    /**
     * Builds the iterator lazily on the first call, then hands out one row per call and null once
     * it is exhausted.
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
