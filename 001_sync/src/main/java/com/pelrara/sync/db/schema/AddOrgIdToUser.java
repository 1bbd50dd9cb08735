/*
 * A single ALTER TABLE string is used for every database, with no dialect test in getSqlString.
 * Each static entry point builds an instance and calls the inherited executeStatement. The
 * migration variants swap in an EnterpriseMigrationStatementExecutor as the default executer
 * before the call and reset it in finally, so it is undone on both success and failure.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class is used to add an orgId Column to Users Table. 
 */
public final class AddOrgIdToUser extends AbstractUpdateStatement {    
   
    /**
     * DEFAULT 0 gives rows already in users a value, which allows the NOT NULL constraint on a
     * non-empty table.
     */
    private final static String s_SQL = "ALTER TABLE users ADD ORGID BIGINT NOT NULL DEFAULT 0";
    /**
     * Returned unchanged for every database kind.
     */
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Nothing to bind, as the SQL holds no ? markers.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
    
    static public int execute() throws PersistenceException {
        AddOrgIdToUser stmt = new AddOrgIdToUser();
        // Returns executeStatement's result, passing false, true without a filter.
        return stmt.executeStatement(false, true);
    }

    static public int executeEnterpriseMigration()
        throws PersistenceException
    {
        // Installed first so executeStatement runs through the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddOrgIdToUser stmt = new AddOrgIdToUser();;
        
        try {
            ret = stmt.executeStatement(false, false); 
        }finally  {
            // In finally so the default executer is reset even on PersistenceException.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return ret;
    }
    
    static public int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AddOrgIdToUser stmt = new AddOrgIdToUser();
        return stmt.executeStatement(filter, false, true);
    }

    static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddOrgIdToUser stmt= new AddOrgIdToUser();
        
        try {
            // Passes false, true, the same as execute(filter); the unfiltered migration call
            // passes false, false.
            ret = stmt.executeStatement(filter, false, true); 
        }finally  {
        	
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
}
