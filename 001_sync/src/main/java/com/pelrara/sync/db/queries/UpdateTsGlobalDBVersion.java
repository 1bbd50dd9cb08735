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
 * A class to update the DBVersions
 * 
 * 
 */
public final class UpdateTsGlobalDBVersion extends AbstractUpdateStatement {

    /**
     * UPDATE ts_global SET DBVERSION=? WHERE DOMNAME=?
     */
    private static final String s_SQL = "UPDATE ts_global SET " 
        + "DBVERSION=?"
        + " WHERE DOMNAME=?";
    
    /**
     * Define the table name to test against
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_global)"
            + "set DBVERSION=?"
            + " where DOMNAME=?" );

    /** domain name **/
    private final String m_domainname;
    
    /** version of the db **/
    private final long m_version;

    /**
     * @return sql String: UPDATE ts_global SET DBVERSION=? WHERE DOMNAME=?
     */
    public String getSqlString() {
        // Index 1 is the new version and index 2 the domain-name key, which is the order
        // setParameters binds them.
        return s_SQL;
    }

    /**
     * Static method to do the update
     * @param version
     * @param domainname
     * @return rows affected
     * @throws PersistenceException
     */
    public static int execute(long version, String domainname) throws PersistenceException {
        UpdateTsGlobalDBVersion q = new UpdateTsGlobalDBVersion(version, domainname);
        return q.executeStatement(false, false);
    }
    
    /**
     * This method should ONLY be called from MIGRATION or VERSION_UPDATE code!!  
     * The StatementExecutor that is being invoked ignores rows updated.  In 
     * some cases we are ok with this.  
     * @param version
     * @param domainname
     * @return rows affected
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(long version, String domainname) throws PersistenceException {
    	// The migration executor is put in place as the thread default first. It is reset in
    	// finally whatever the outcome.
    	StatementExecuter.setThreadDefaultStatementExecuter(
    			new EnterpriseMigrationStatementExecutor());
        UpdateTsGlobalDBVersion q = new UpdateTsGlobalDBVersion(version, domainname);
        try{
        	return q.executeStatement(false, false);
        } finally{
        	// Restores the normal executor for this thread.
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * @param version
     * @param domainname
     * @param filter
     * @return rows affected
     * @throws PersistenceException
     */
    public static int execute(long version, String domainname, ISQLExceptionFilter filter ) throws PersistenceException {
        // Same update, with the exception filter passed through.
        return new UpdateTsGlobalDBVersion(version, domainname).executeStatement(filter, false, false);
    }
    
    /**
     * This method should ONLY be called from MIGRATION or VERSION_UPDATE code!!  
     * The StatementExecutor that is being invoked ignores rows updated.  In 
     * some cases we are ok with this.  
     * @param version
     * @param domainname
     * @param filter
     * @return rows affected
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(long version, String domainname, ISQLExceptionFilter filter) 
    throws PersistenceException {
    	// Same thread-default swap as above, with the filter forwarded to executeStatement.
    	StatementExecuter.setThreadDefaultStatementExecuter(
    			new EnterpriseMigrationStatementExecutor());
        UpdateTsGlobalDBVersion q = new UpdateTsGlobalDBVersion(version, domainname);
        try{
        	return q.executeStatement(filter, false, false);
        } finally{
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
  
    public UpdateTsGlobalDBVersion(long version, String domainname) {
        m_version = version;
        m_domainname = domainname;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
    	statement.setLong(1, m_version);
    	// A null domain name is bound as is, so the WHERE DOMNAME=? comparison gets a null value.
    	statement.setString(2, m_domainname);
     }
    
}
