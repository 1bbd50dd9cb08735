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
 * A class to update the heartbeat
 * 
 * 
 */
public final class UpdateTsGlobalHeartbeat extends AbstractUpdateStatement {

    /** DB2 form of the statement **/
    private static final String s_SQLDB2 = "UPDATE ts_global SET " 
        + "HEART_BEAT=current timestamp " +
        ",AI=?,NUM_USERS=?,NUM_DEVICES=?,"
        + "STATUS=?"
        + " WHERE LID=?";
    
    /** SQL Server form of the statement **/
    private static final String s_SQLServer = "UPDATE ts_global SET " 
        + "HEART_BEAT=current_timestamp " +
        ",AI=?,NUM_USERS=?,NUM_DEVICES=?,"
        + "STATUS=?"
        + " WHERE LID=?";
    
    /** Cloudscape form of the statement **/
    private static final String s_SQLCloudscape = "UPDATE ts_global SET " 
        + "HEART_BEAT=current timestamp " +
        ",AI=?,NUM_USERS=?,NUM_DEVICES=?,"
        + "STATUS=?"
        + " WHERE LID=?";
    
    /** MySQL form of the statement **/
    private static final String s_MySQL = "UPDATE ts_global SET " 
        + "HEART_BEAT=current_timestamp " +
        ",AI=?,NUM_USERS=?,NUM_DEVICES=?,"
        + "STATUS=?"
        + " WHERE LID=?";
    
    
    /**
     * Define the table name to test against
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_global)"
            + "set heart_beat=@sysdate,AI=?,NUM_USERS=?,NUM_DEVICES=?,STATUS=?"
            + " where LID=?" );

    /** AI value **/
    private final int m_ai;
    
    /** number of users **/
    private final long m_numberUsers;
    
    /** number of devices **/
    private final long m_numberDevices;
    
    /** status **/
    private final long m_status;
    
    /** lid **/
    private final long m_lid;

    /**
     * @return Returns the string executed with executeStatement()
     */
    public String getSqlString() {
    	// Only the timestamp spelling differs between dialects: SQL Server and MySQL use
    	// current_timestamp, and DB2 or Cloudscape use "current timestamp".
    	if(isSQLServer()){    		
            return s_SQLServer;
    	}
    	else if(isMySQL()){
    		return s_MySQL;
    	}
    	else if(isCloudscape()){
            return s_SQLCloudscape;
    	}
    	
        // Any database not matched above gets the DB2 form.
        return s_SQLDB2;
    }

    /**
     * Static method to do the update
     * @param ai
     * @param numberUsers
     * @param numberDevices
     * @param status
     * @param lid
     * @return rows affected
     * @throws PersistenceException
     */
    public static int execute(int ai, long numberUsers, long numberDevices, long status, long lid ) throws PersistenceException {
       
        UpdateTsGlobalHeartbeat q = new UpdateTsGlobalHeartbeat(ai, numberUsers, numberDevices, status, lid);
        // HEART_BEAT takes the database's current time, so callers only supply the counters,
        // status and LID.
        return q.executeStatement(false, false);
    }
    
    /**
     * This method should ONLY be called from MIGRATION or VERSION_UPDATE code!!  
     * The StatementExecutor that is being invoked ignores rows updated.  In 
     * some cases we are ok with this.  
     * @param ai
     * @param numberUsers
     * @param numberDevices
     * @param status
     * @param lid
     * @return rows affected
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(int ai, long numberUsers, long numberDevices, long status, long lid) 
    throws PersistenceException {
    	// Installed before the statement is created and run, so executeStatement uses the
    	// migration executor for this one call.
    	StatementExecuter.setThreadDefaultStatementExecuter(
    			new EnterpriseMigrationStatementExecutor());
        UpdateTsGlobalHeartbeat q = new UpdateTsGlobalHeartbeat(ai, numberUsers, numberDevices, status, lid);
        try{
        	return q.executeStatement(false, false);
        } finally{
        	// Reset in finally so the migration executor does not stay on the thread after a
        	// failure.
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * @param ai
     * @param numberUsers
     * @param numberDevices
     * @param status
     * @param lid
     * @param filter
     * @return rows affected
     * @throws PersistenceException
     */
    public static int execute(int ai, 
    		long numberUsers, long numberDevices, long status, long lid, ISQLExceptionFilter filter ) throws PersistenceException {
        
    	return new UpdateTsGlobalHeartbeat(ai, numberUsers, numberDevices, status, lid)
            .executeStatement(filter, false, false);
    }
    
    /**
     * This method should ONLY be called from MIGRATION or VERSION_UPDATE code!!  
     * The StatementExecutor that is being invoked ignores rows updated.  In 
     * some cases we are ok with this.  
     * @param ai
     * @param numberUsers
     * @param numberDevices
     * @param status
     * @param lid
     * @param filter
     * @return rows affected
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(int ai, 
    		long numberUsers, long numberDevices, long status, long lid, ISQLExceptionFilter filter ) 
    throws PersistenceException {
    	// Same swap and restore, with the filter handed through.
    	StatementExecuter.setThreadDefaultStatementExecuter(
    			new EnterpriseMigrationStatementExecutor());
        UpdateTsGlobalHeartbeat q = new UpdateTsGlobalHeartbeat(ai, numberUsers, numberDevices, status, lid);
        try{
        	return q.executeStatement(filter, false, false);
        } finally{
        	// Always restores the thread default.
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
  
    public UpdateTsGlobalHeartbeat(int ai, long numberUsers, long numberDevices, long status, long lid) {
        m_ai = ai;
        m_numberUsers = numberUsers;
        m_numberDevices = numberDevices;
        m_status = status;
        m_lid = lid;
    }

    /**
     * HEART_BEAT has no placeholder, so parameter 1 is AI and LID is last at 5, following the SET
     * order in the SQL strings.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    	statement.setInt(1, m_ai);
    	statement.setLong(2, m_numberUsers);
    	statement.setLong(3, m_numberDevices);
    	statement.setLong(4, m_status);
    	statement.setLong(5, m_lid);
     }
    
}
