package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A class to update the server uid offsets
 * 
 * 
 */
public final class UpdateTsGlobalIDServerOffset extends AbstractUpdateStatement {

    /**
     * UPDATE ts_global_id SET UID_OFFSET=? WHERE LID=?
     */
    private static final String s_SQL = "UPDATE ts_global_id SET " 
        + "UID_OFFSET=?"
        + " WHERE LID=?";
    
    /**
     * Define the table name to test against
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_global_id)"
            + "set UID_OFFSET=?"
            + " where LID=?" );

    /** uid offset **/
    private final int m_offset;
    
    /** lid **/
    private final long m_lid;

    /**
     * @return sql String: UPDATE ts_global_id SET UID_OFFSET=? WHERE LID=?
     */
    public String getSqlString() {
        // Parameter 1 is the offset and parameter 2 the LID key, as bound in setParameters.
        return s_SQL;
    }

    /**
     * Static method to do the update
     * @param offset
     * @param lid
     * @return rows affected
     * @throws PersistenceException
     */
    public static int execute(int offset, long lid) throws PersistenceException {
        UpdateTsGlobalIDServerOffset q = new UpdateTsGlobalIDServerOffset(offset, lid);
        return q.executeStatement(false, false);
    }
    
    /**
     * This method should ONLY be called from MIGRATION or VERSION_UPDATE code!!  
     * The StatementExecutor that is being invoked ignores rows updated.  In 
     * some cases we are ok with this.  
     * @param offset
     * @param lid
     * @return rows affected
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(int offset, long lid) throws PersistenceException {
    	// The migration executor becomes the thread default for this update only. The finally
    	// block clears it.
    	StatementExecuter.setThreadDefaultStatementExecuter(
    			new EnterpriseMigrationStatementExecutor());
        UpdateTsGlobalIDServerOffset q = new UpdateTsGlobalIDServerOffset(offset, lid);
        try{
        	return q.executeStatement(false, false);
        } finally{
        	// Runs even if the statement throws, so later work on this thread uses the normal
        	// executor.
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * @param offset
     * @param lid
     * @param filter
     * @return rows affected
     * @throws PersistenceException
     */
    public static int execute(int offset, long lid, ISQLExceptionFilter filter ) throws PersistenceException {
        // The filter goes to executeStatement; the executor is whatever the thread default already
        // is.
        return new UpdateTsGlobalIDServerOffset(offset, lid).executeStatement(filter, false, false);
    }
    
    /**
     * This method should ONLY be called from MIGRATION or VERSION_UPDATE code!!  
     * The StatementExecutor that is being invoked ignores rows updated.  In 
     * some cases we are ok with this.  
     * @param offset
     * @param lid
     * @param filter
     * @return rows affected
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(int offset, long lid, ISQLExceptionFilter filter) 
    throws PersistenceException {
    	// Same thread-default swap and guaranteed reset as the unfiltered migration call.
    	StatementExecuter.setThreadDefaultStatementExecuter(
    			new EnterpriseMigrationStatementExecutor());
        UpdateTsGlobalIDServerOffset q = new UpdateTsGlobalIDServerOffset(offset, lid);
        try{
        	return q.executeStatement(filter, false, false);
        } finally{
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
  
    public UpdateTsGlobalIDServerOffset(int offset, long lid) {
        m_offset = offset;
        m_lid = lid;
    }

    /**
     * The offset is bound with setInt because it is held as an int; the LID is bound with setLong.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    	statement.setInt(1, m_offset);
    	statement.setLong(2, m_lid);
     }
    
}
