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
 * A class to update ts_global
 * 
 * 
 */
public final class UpdateTsGlobal extends AbstractUpdateStatement {

	/** DB2 form of the statement **/
	private static final String s_SQLDB2 = 
		"UPDATE ts_global SET " 
			+ "DOMNAME=?,HOSTNAME=?,IP=?,PORT=?,"
			+ "SERVLET_PORT=?,DBVERSION=?,AI=?,NUM_USERS=?,"
			+ "NUM_DEVICES=?,HEART_BEAT=current timestamp "
			+ ",START_UP_TIME=current timestamp "
			+ ",STATUS=?,BUILD_LEVEL=?,SITE=? WHERE LID=?";
	
	/** SQL Server form of the statement **/
	private static final String s_SQLServer = 
		"UPDATE ts_global SET " 
			+ "DOMNAME=?,HOSTNAME=?,IP=?,PORT=?,"
			+ "SERVLET_PORT=?,DBVERSION=?,AI=?,NUM_USERS=?,"
			+ "NUM_DEVICES=?,HEART_BEAT=current_timestamp "
			+ ",START_UP_TIME=current_timestamp "
			+ ",STATUS=?,BUILD_LEVEL=?,SITE=? WHERE LID=?";
	
	/** Cloudscape form of the statement **/
	private static final String s_SQLCloudscape = 
		"UPDATE ts_global SET " 
			+ "DOMNAME=?,HOSTNAME=?,IP=?,PORT=?,"
			+ "SERVLET_PORT=?,DBVERSION=?,AI=?,NUM_USERS=?,"
			+ "NUM_DEVICES=?,HEART_BEAT=current timestamp "
			+ ",START_UP_TIME=current timestamp "
			+ ",STATUS=?,BUILD_LEVEL=?,SITE=? WHERE LID=?";
	
	/** MySQL form of the statement **/
	private static final String s_MySQL = 
		"UPDATE ts_global SET " 
			+ "DOMNAME=?,HOSTNAME=?,IP=?,PORT=?,"
			+ "SERVLET_PORT=?,DBVERSION=?,AI=?,NUM_USERS=?,"
			+ "NUM_DEVICES=?,HEART_BEAT=current_timestamp "
			+ ",START_UP_TIME=current_timestamp "
			+ ",STATUS=?,BUILD_LEVEL=?,SITE=? WHERE LID=?";
	
    /**
     * Define the table name to test against
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_global)"
            + "set DOMNAME=?,HOSTNAME=?,IP=?,PORT=?,SERVLET_PORT=?,DBVERSION=?," +
                    "AI=?,NUM_USERS=?,NUM_DEVICES=?,HEART_BEAT=@sysdate,START_UP_TIME=@sysdate," +
                    "STATUS=?,BUILD_LEVEL=?,SITE=?" +
                    " where LID=?" );  

    /** Domain name  **/
    private final String m_name;
    
    /** hostname **/
    private final String m_hostname;
    
    /** IP Address **/
    private final String m_ip;
    
    /** port **/
    private final int m_port;
    
    /** servlet port **/
    private final int m_servletPort;
    
    /** version of the db **/
    private final long m_version;
    
    /** AI value **/
    private final int m_ai;
    
    /** number of users **/
    private final long m_numberUsers;
    
    /** number of devices **/
    private final long m_numberDevices;
    
    /** status **/
    private final long m_status;
    
    /** build level of server **/
    private final String m_buildLevel;
    
    
    /** site **/
    private final int m_site;
    
    /** lid **/
    private final long m_lid;

    /**
     * @return Returns the string executed with executeStatement()
     */
    public String getSqlString() {
    	// SQL Server and MySQL spell the function current_timestamp, while DB2 and Cloudscape use
    	// "current timestamp". The bound parameters are the same in every form.
    	if(isSQLServer()){
    		return s_SQLServer;
    	}
    	else if(isMySQL()){
    		return s_MySQL;
    	}
    	else if(isCloudscape()){
    		return s_SQLCloudscape;
    	}
    	
    	//default to db2
        return s_SQLDB2;
    }

    /**
     * Static method to do the update
     * @param name
     * @param hostname
     * @param ip
     * @param port
     * @param servletPort
     * @param version
     * @param ai
     * @param numberUsers
     * @param numberDevices
     * @param status
     * @param buildLevel
     * @param site
     * @param lid
     * @return rows affected
     * @throws PersistenceException
     */
    public static int execute(String name, String hostname, String ip, int port, int servletPort, 
    		long version, int ai, long numberUsers, long numberDevices, long status, String buildLevel, int site, long lid ) throws PersistenceException {
       
        UpdateTsGlobal q = new UpdateTsGlobal(name, hostname, ip, port, servletPort, 
        		version, ai, numberUsers, numberDevices, status, buildLevel, site, lid);
        // Both HEART_BEAT and START_UP_TIME are set by the database clock, not by a bound value,
        // so no time argument is passed in.
        return q.executeStatement(false, false);
    }
    
    /**
     * This method should ONLY be called from MIGRATION or VERSION_UPDATE code!!  
     * The StatementExecutor that is being invoked ignores rows updated.  In 
     * some cases we are ok with this.  
     * @param name
     * @param hostname
     * @param ip
     * @param port
     * @param servletPort
     * @param version
     * @param ai
     * @param numberUsers
     * @param numberDevices
     * @param status
     * @param buildLevel
     * @param site
     * @param lid
     * @return rows affected
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(String name, String hostname, String ip, 
    		int port, int servletPort, 
    		long version, int ai, long numberUsers, 
    		long numberDevices, long status, String buildLevel, int site, long lid ) throws PersistenceException {
    	
    	// The migration executor is made the thread default before the statement is built and run,
    	// and it is cleared in finally so other statements on this thread are unaffected.
    	StatementExecuter.setThreadDefaultStatementExecuter(
    			new EnterpriseMigrationStatementExecutor());
        UpdateTsGlobal q = new UpdateTsGlobal(name, hostname, ip, port, servletPort, 
        		version, ai, numberUsers, numberDevices, status, buildLevel, site, lid);
        try{
        	return q.executeStatement(false, false);
        } finally{
        	// Runs on both normal return and exception.
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * @param name
     * @param hostname
     * @param ip
     * @param port
     * @param servletPort
     * @param version
     * @param ai
     * @param numberUsers
     * @param numberDevices
     * @param status
     * @param buildLevel
     * @param site
     * @param lid
     * @param filter
     * @return rows affected
     * @throws PersistenceException
     */
    public static int execute(String name, String hostname, String ip, int port, int servletPort, 
    		long version, int ai, long numberUsers, 
    		long numberDevices, long status, String buildLevel, int site, long lid, ISQLExceptionFilter filter ) throws PersistenceException {
    	
    	 UpdateTsGlobal q = new UpdateTsGlobal(name, hostname, ip, port, servletPort, 
         		version, ai, numberUsers, numberDevices, status, buildLevel, site, lid);
         // Same statement as the plain execute, with the exception filter handed to
         // executeStatement.
         return q.executeStatement(filter, false, false);
    }
    
    /**
     * This method should ONLY be called from MIGRATION or VERSION_UPDATE code!!  
     * The StatementExecutor that is being invoked ignores rows updated.  In 
     * some cases we are ok with this.  
     * @param name
     * @param hostname
     * @param ip
     * @param port
     * @param servletPort
     * @param version
     * @param ai
     * @param numberUsers
     * @param numberDevices
     * @param status
     * @param buildLevel
     * @param site
     * @param lid
     * @param filter
     * @return rows affected
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(String name, String hostname, String ip, 
    		int port, int servletPort, 
    		long version, int ai, long numberUsers, 
    		long numberDevices, long status, String buildLevel, int site, long lid, ISQLExceptionFilter filter 
    ) throws PersistenceException {
    	
    	// Same swap and restore as the unfiltered migration form; the filter only goes to
    	// executeStatement.
    	StatementExecuter.setThreadDefaultStatementExecuter(
    			new EnterpriseMigrationStatementExecutor());
        UpdateTsGlobal q = new UpdateTsGlobal(name, hostname, ip, port, servletPort, 
        		version, ai, numberUsers, numberDevices, status, buildLevel, site, lid);
        try{
        	return q.executeStatement(filter, false, false);
        } finally{
        	// Always restores the thread default, even when the update fails.
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

  
    public UpdateTsGlobal(String  name, String hostname, String ip, int port, 
    		int servletPort, long version, 
    		int ai, long numberUsers, long numberDevices, long status, 
    		String buildLevel, int site, long lid
    ) {
		m_name = name;
        m_hostname = hostname;
        m_ip = ip;
        m_port = port;
        m_servletPort = servletPort;
        m_version = version;
        m_ai = ai;
        m_numberUsers = numberUsers;
        m_numberDevices = numberDevices;
        m_status = status;
        m_buildLevel = buildLevel;
        m_site = site;
        m_lid = lid;
    }

    /**
     * Thirteen placeholders: 1 to 12 follow the SET column order, skipping the two timestamp
     * columns, which take no parameter. Index 13 is the LID key. The setInt and setLong calls
     * follow the field types.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    	statement.setString(1, m_name);
    	statement.setString(2, m_hostname);
    	statement.setString(3, m_ip);
    	statement.setInt(4, m_port);
    	statement.setInt(5, m_servletPort);
    	statement.setLong(6, m_version);
    	statement.setInt(7, m_ai);
    	statement.setLong(8, m_numberUsers);
    	statement.setLong(9, m_numberDevices);
    	statement.setLong(10, m_status);
    	// A null build level is passed to setString as is.
    	statement.setString(11, m_buildLevel);
    	statement.setInt(12, m_site);
    	statement.setLong(13, m_lid);
     }
    
}
