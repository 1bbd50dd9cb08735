package com.pelrara.sync.db;

import com.pelrara.sync.db.queries.SqlMangler;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class runs arbitrary SQL update statements. The SqlMangler will be applied to the  
 * SQL when it contains '@'.   
 *  
 */
public final class UpdateSqlRunner extends AbstractUpdateStatement 
{
    private final String m_sql;

    /**
     * Constructor
     * 
     * @param sql
     *            query
     */
    public UpdateSqlRunner(String sql) 
    {
        m_sql = sql;
    }

    /**
     * Must implement this method in order to return the sql string to be
     * executed
     * 
     * @return the sql string to be executed
     */
    protected String getSqlString() 
    {
        // Mangling runs only when the text contains '@'; any other SQL is executed exactly as
        // given.
        if (m_sql.contains("@")) 
        {
            return SqlMangler.mangle(m_sql, getSqlManglerDbType());
        }
        return m_sql;
    }

    /**
     * The update runs without auto-commit and with high priority.
     */
    public static int execute(String sql) 
    throws PersistenceException 
    {
        return TransactionManager.execute(new UpdateSqlRunner(sql), false, true);
    }
    
    /**
     * Same as execute, but goes through the enterprise migration transaction manager.
     */
    public static int executeEnterpriseMigration(String sql) 
    throws PersistenceException 
    {
        return EnterpriseMigrationTransactionManager.execute(new UpdateSqlRunner(sql), false, true);
    }
    
    public static int execute(String sql, ISQLExceptionFilter filter) 
    throws PersistenceException 
    {
        return TransactionManager.execute(new UpdateSqlRunner(sql), filter, false, true);
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException 
    {
        // nothing to do here, no parameters
    }
}
