/*
 * Overwrites all ten defragmentation settings columns of the dbmaintenance table in one UPDATE.
 * Each static execute or executeEnterpriseMigration call builds a one-shot instance holding the
 * ten string values and runs it through the inherited executeStatement, which calls setParameters
 * to bind them to the placeholders of the SQL returned by getSqlString. The migration variants
 * install an EnterpriseMigrationStatementExecutor as the current thread's default executer just
 * around that call and reset it in a finally block afterwards.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateAllDBMaintenance extends AbstractUpdateStatement
{
    /**
     * There is no WHERE clause, so every row in dbmaintenance receives the same ten values; the
     * order of the SET list fixes the parameter indices used in setParameters.
     */
    private static final String s_SQL =
        "UPDATE dbmaintenance SET LASTDEFRAG=?,INTERVALDEFRAG=?,AUTODEFRAG=?,TIMEDEFRAG=?,CHECKDEFRAG=?,DAYDEFRAG=?,PERCENTDEFRAG=?,NUMBIDXDEFRAG=?,FUNCTDEFRAG=?,SERVERDEFRAG=?";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)SET LASTDEFRAG=?,INTERVALDEFRAG=?,AUTODEFRAG=?,TIMEDEFRAG=?,CHECKDEFRAG=?,DAYDEFRAG=?,PERCENTDEFRAG=?,NUMBIDXDEFRAG=?,FUNCTDEFRAG=?,SERVERDEFRAG=?");
            
    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    /**
     * The ten fields hold the new column values in the same order as the SET list; all are kept as
     * strings and bound with setString, whatever the column names suggest about their content.
     */
    private final String m_lastDefrag;
    private final String m_intervDefrag;
    private final String m_autoDefrag;
    private final String m_timeDefrag;
    private final String m_checkDefrag;
    private final String m_dayDefrag;
    private final String m_percentDefrag;
    private final String m_numbIDXDefrag;
    private final String m_functdefrag; 
    private final String m_serverDefrag;
    
    
    /**
     * Binds the ten values and runs the update on whichever executer is the thread's current
     * default, passing the same false, true flags that every overload in this class uses.
     */
    public static int execute( 
    String lastDefrag,
    String intervDefrag,
    String autoDefrag,
    String timeDefrag,
    String checkDefrag,
    String dayDefrag,
    String percentDefrag,
    String numbIDXDefrag,
    String functdefrag, 
    String serverDefrag
    )
    throws PersistenceException
    {
        UpdateAllDBMaintenance q = new UpdateAllDBMaintenance(lastDefrag,intervDefrag,autoDefrag,timeDefrag,checkDefrag,dayDefrag,percentDefrag,numbIDXDefrag,functdefrag,serverDefrag);  
        return q.executeStatement(false, true);
    }
    
    /**
     * Routes this one update through an EnterpriseMigrationStatementExecutor by making it the
     * thread default first, then puts the default back.
     */
    @SuppressWarnings("ucd")
    public static int executeEnterpriseMigration( 
        String lastDefrag,
        String intervDefrag,
        String autoDefrag,
        String timeDefrag,
        String checkDefrag,
        String dayDefrag,
        String percentDefrag,
        String numbIDXDefrag,
        String functdefrag, 
        String serverDefrag
        )
        throws PersistenceException
        {
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            UpdateAllDBMaintenance q = new UpdateAllDBMaintenance(lastDefrag,intervDefrag,autoDefrag,timeDefrag,checkDefrag,dayDefrag,percentDefrag,numbIDXDefrag,functdefrag,serverDefrag);
            int ret;
            try
            {
                ret = q.executeStatement(false, true);
            }
            finally
            {
                // Inside finally so that the thread default is reset even when executeStatement
                // throws, and later statements on this thread stop using the migration executer.
                StatementExecuter.resetThreadDefaultStatementExecuter();
            }
            return ret;
        }
    
    
    
    /**
     * Same as the ten-argument execute, except that the caller's filter is handed to
     * executeStatement as its first argument; how SQL errors are filtered is decided there.
     */
    public static int execute( 
        String lastDefrag,
        String intervDefrag,
        String autoDefrag,
        String timeDefrag,
        String checkDefrag,
        String dayDefrag,
        String percentDefrag,
        String numbIDXDefrag,
        String functdefrag, 
        String serverDefrag,
        ISQLExceptionFilter filter
        )
        throws PersistenceException
        {
            UpdateAllDBMaintenance q = new UpdateAllDBMaintenance(lastDefrag,intervDefrag,autoDefrag,timeDefrag,checkDefrag,dayDefrag,percentDefrag,numbIDXDefrag,functdefrag,serverDefrag);  
            return q.executeStatement(filter,false, true);
        }
    
    @SuppressWarnings("ucd")
    public static int executeEnterpriseMigration( 
        String lastDefrag,
        String intervDefrag,
        String autoDefrag,
        String timeDefrag,
        String checkDefrag,
        String dayDefrag,
        String percentDefrag,
        String numbIDXDefrag,
        String functdefrag, 
        String serverDefrag,
        ISQLExceptionFilter filter
        )
        throws PersistenceException
        {
            // Combines both variants: installs the migration executer, runs with the filter, and
            // resets the thread default in finally exactly as the unfiltered migration method
            // does.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            UpdateAllDBMaintenance q = new UpdateAllDBMaintenance(lastDefrag,intervDefrag,autoDefrag,timeDefrag,checkDefrag,dayDefrag,percentDefrag,numbIDXDefrag,functdefrag,serverDefrag);
            int ret;
            try
            {
                ret = q.executeStatement(filter,false, true);
            }
            finally
            {
                StatementExecuter.resetThreadDefaultStatementExecuter();
            }
            return ret;
        }
    
    
    
    /**
     * Only stores the arguments, without any checks; null values reach setString unchanged when
     * the statement is executed.
     */
    public UpdateAllDBMaintenance(
        String lastDefrag,
        String intervDefrag,
        String autoDefrag,
        String timeDefrag,
        String checkDefrag,
        String dayDefrag,
        String percentDefrag,
        String numbIDXDefrag,
        String functdefrag,
        String serverDefrag
        )
    {
        m_lastDefrag = lastDefrag;
        m_intervDefrag = intervDefrag;
        m_autoDefrag = autoDefrag;
        m_timeDefrag = timeDefrag;
        m_checkDefrag = checkDefrag;
        m_dayDefrag = dayDefrag;
        m_percentDefrag = percentDefrag;
        m_numbIDXDefrag = numbIDXDefrag;
        m_functdefrag = functdefrag;
        m_serverDefrag = serverDefrag;
    }
    
    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    @Override
    protected void setParameters(PreparedStatement statement)
    throws SQLException
    {
        // Indices 1 to 10 follow the SET list of s_SQL exactly; adding, removing or reordering a
        // column there needs the same change here, or values land in the wrong columns.
        statement.setString(1, m_lastDefrag);
        statement.setString(2, m_intervDefrag);
        statement.setString(3, m_autoDefrag);
        statement.setString(4, m_timeDefrag);
        statement.setString(5, m_checkDefrag);
        statement.setString(6, m_dayDefrag);
        statement.setString(7, m_percentDefrag);
        statement.setString(8, m_numbIDXDefrag);
        statement.setString(9, m_functdefrag);
        statement.setString(10, m_serverDefrag);
        
    }
}
