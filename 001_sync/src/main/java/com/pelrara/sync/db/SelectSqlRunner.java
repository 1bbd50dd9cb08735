/*
 * Runs a caller-supplied SQL string with no bound parameters.
 * FormatResultSetToString.resultForDisplay writes the formatted output and per-column counts into
 * this instance's buffer and map.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.db.queries.SqlMangler;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to execute any SQL passed in to it. USE WITH CAUTION!!!
 */
public class SelectSqlRunner extends AbstractSelectStatement {

    private final String m_sql;
    private final StringBuilder results = new StringBuilder();
    private final Map<Integer, Long> resultsCounts = Collections.synchronizedMap( new HashMap<Integer, Long>() );
    
    public SelectSqlRunner(String sql) {
        this.m_sql = sql;
    }
    
    /**
     * Text containing @ is rewritten by SqlMangler for the current database type; any other text
     * runs exactly as given.
     */
    protected String getSqlString() {
        if ( m_sql.contains("@") ) {
            return SqlMangler.mangle(m_sql, getSqlManglerDbType());
        }
        return m_sql;
    }

    protected void setParameters(PreparedStatement d_PreparedStatement) throws SQLException {
        // do nothing
    }

    /**
     * Execute the statement.
     * 
     * @throws PersistenceException Denotes problem with operation.
     */
    public int execute() throws PersistenceException
    {
        return TransactionManager.execute(this, 
                             Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } //execute
    
    /**
     * Execute the statement through the enterprise migration transaction manager.
     */
    public static int executeEnterpriseMigration(String sql)
                throws PersistenceException {
        // Works like the static execute but runs through EnterpriseMigrationTransactionManager,
        // and the new instance is likewise discarded.
        return EnterpriseMigrationTransactionManager.execute(
                new SelectSqlRunner(sql),Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true); 
    }

    /**
     * Execute the statement.
     * 
     * @throws PersistenceException Denotes problem with operation.
     */
    public static int execute(String sql) throws PersistenceException
    {
        // The instance created here is discarded, so its formatted output can't be read. To use
        // getResultsToDisplay or getColumnCount, construct a SelectSqlRunner and call its instance
        // execute() instead.
        return 
             TransactionManager.execute(new SelectSqlRunner(sql), 
                             Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } //execute
    
    @Override
    protected int processResultSet(ResultSet resultSet) throws SQLException {
        return FormatResultSetToString.resultForDisplay(resultSet, results, resultsCounts);
    }

    public String getResultsToDisplay() {
        return results.toString();
    }
    
    public long getColumnCount(int column) {
        // A column with no recorded count reads as 0; the int column is autoboxed to Integer for
        // the lookup.
        return ( resultsCounts.containsKey(column) ) ? resultsCounts.get(column) : 0;
    }


} //SelectSqlRunner
