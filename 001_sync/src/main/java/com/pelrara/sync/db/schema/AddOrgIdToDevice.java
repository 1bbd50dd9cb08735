/*
 * One ALTER TABLE string serves every database, so getSqlString has no dialect branches. The
 * static entry points build an instance and run it through the inherited executeStatement; the two
 * migration variants first install an EnterpriseMigrationStatementExecutor as the default executer
 * and reset it in a finally block once the call ends.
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
 * This class is used to add an orgId Column to Device Table. 
 */
public final class AddOrgIdToDevice extends AbstractUpdateStatement {    
   
    /**
     * DEFAULT 0 fills the new column on existing rows, which lets it be declared NOT NULL on a
     * table that already has data.
     */
    private final static String s_SQL = "ALTER TABLE device ADD ORGID BIGINT NOT NULL DEFAULT 0";
    /**
     * The same text is returned whatever database is in use.
     */
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Empty: the SQL has no placeholders.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
    
    static public int execute() throws PersistenceException {
        AddOrgIdToDevice stmt = new AddOrgIdToDevice();
        // Returns executeStatement's result, called with false, true and no filter.
        return stmt.executeStatement(false, true);
    }

    static public int executeEnterpriseMigration()
        throws PersistenceException
    {
        // Set before executeStatement so that call uses the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddOrgIdToDevice stmt = new AddOrgIdToDevice();;
        
        try {
            ret = stmt.executeStatement(false, false); 
        }finally  {
            // In finally so the default is reset even when the ALTER fails.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return ret;
    }
    
    static public int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AddOrgIdToDevice stmt = new AddOrgIdToDevice();
        return stmt.executeStatement(filter, false, true);
    }

    static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddOrgIdToDevice stmt= new AddOrgIdToDevice();
        
        try {
            // Flags false, true, matching execute(filter), while the no-filter migration passes
            // false, false.
            ret = stmt.executeStatement(filter, false, true); 
        }finally  {
        	
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
}
