/*
 * Counts the rows of ts_global whose DOMNAME matches a LIKE pattern passed in as the server name.
 * Static helpers or execute run executeStatement, setParameters binds the single pattern,
 * buildResultRowObject reads the count, and nextRow walks the results. COUNT(*) without GROUP BY
 * always returns exactly one row, so getOneRow yields that row, with a count of 0 when nothing
 * matches.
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

public final class SelectServersCount  extends AbstractListSelectStatement <SelectServersCount.ResultRow> {
    /**
     * The DB2 and Cloudscape texts end with WITH UR, SQL Server uses the WITH (NOLOCK) table hint,
     * and MySQL uses neither. Both clauses let the count read uncommitted rows instead of waiting
     * on locks.
     */
    private static final String s_SQLDB2 = "SELECT COUNT(*)"+ "FROM ts_global"+ " WHERE DOMNAME LIKE ?"+ " WITH UR "+ ""+ "";
    private static final String s_SQLServer = "SELECT COUNT(*)"+ "FROM ts_global WITH (NOLOCK)"+ " WHERE DOMNAME LIKE ? "+ ""+ "";
    private static final String s_SQLCloudscape = "SELECT COUNT(*)"+ "FROM ts_global"+ " WHERE DOMNAME LIKE ?"+ " WITH UR "+ ""+ "";
    private static final String s_MySQL = "SELECT COUNT(*)"+ "FROM ts_global"+ " WHERE DOMNAME LIKE ? "+ ""+ "";
    private static final String tableName
	    = SqlCalendarUtils.getTableNameFromSQL(
	            "SELECT COUNT(*)"+ 
	            "FROM @tab(TS_GLOBAL)@sql(WITH)@sql((NOLOCK))"+
	            "WHERE DOMNAME LIKE ?"+
	            " @notsql(WITH UR)");

    public String getSqlString() {
		// The checks run SQL Server, then MySQL, then Cloudscape, and DB2 is the fallback for any
		// other database.
		if ( isSQLServer() ) {
            return s_SQLServer;
        }
		if ( isMySQL() ) {
            return s_MySQL;
        }
		return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

    public static final class ResultRow implements Cloneable {
        public long count;
        
        
        public String toString() {
            return "count="+count;}
        
        // shallow copy
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch(CloneNotSupportedException ex) {
                return null;
            }
        }
    }
    private Iterator<ResultRow> s_it = null;
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
       // The single column is read at position 1. COUNT(*) is never NULL, so the value is always
       // the number of matched rows.
       ResultRow rrow = new ResultRow();
       if ( null == rs) {
           return null;
       }
        // 1:count
        rrow.count = rs.getLong(1);
        
        
        return rrow;
	}

    /**
     * The name is used as a LIKE pattern, so % and _ inside it act as wildcards. For example,
     * "srv%" counts every DOMNAME starting with srv, while a name without wildcards must match in
     * full.
     */
    public static ResultRow getOneRow(String servername) throws PersistenceException {
        SelectServersCount q = new SelectServersCount(servername);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        return q.nextRow();
    }
    
    /**
     * @see com.pelrara.sync.db.AbstractListSelectStatement
     */
    public static ResultRow getOneRowEnterpriseMigration(String servername) throws PersistenceException {
        // The migration executor is set before the query is built and run. It is reset in finally,
        // so the reset happens even if executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        SelectServersCount q = new SelectServersCount(servername);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return q.nextRow();
    }
    
    public static ResultRow[] getArray(String servername) throws PersistenceException  {
        List<ResultRow> v = getArrayList(servername);
        return v.toArray(new ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList(String servername) throws PersistenceException   {
        SelectServersCount q = new SelectServersCount(servername);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        return q.getResults();
    }
    
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(String servername) throws PersistenceException    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        SelectServersCount q = new SelectServersCount(servername);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return q.getResults();
    }
    public SelectServersCount(String servername) {
    	m_servername = servername; 
	}

    // allow custom PreparedStatement parameter processing
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // The pattern is bound unchanged and no wildcards are added, so callers must supply any
        // they need.
        statement.setString(1, m_servername);
    }

    private final String m_servername;

    /**
     * Lazily iterates getResults. The first call returns the single count row, and every later
     * call returns null.
     */
    public ResultRow nextRow() {
        if ( null == s_it) {
            s_it = getResults().iterator();
        }
        if ( !s_it.hasNext()) {
            return (ResultRow) null;
        }
        return s_it.next();
    }


}
