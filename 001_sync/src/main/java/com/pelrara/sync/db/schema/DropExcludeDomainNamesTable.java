/*
 * Drops the excludedomainnames table. Every entry point creates a new statement object and runs it
 * through AbstractUpdateStatement. The migration variants bracket the run with setting and
 * resetting an EnterpriseMigrationStatementExecutor as the thread default, so the choice of
 * executer does not leak past the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropExcludeDomainNamesTable extends AbstractUpdateStatement {
   
    /**
     * No placeholders appear, so the same text serves every call.
     */
    private final static String s_SQL = "DROP TABLE excludedomainnames " ;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Unfiltered run with false then true as the executeStatement flags.
     */
    public static int execute() throws PersistenceException {
        DropExcludeDomainNamesTable stmt = new DropExcludeDomainNamesTable();
        return stmt.executeStatement(false, true);
    }
     
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Must come before executeStatement so that the run happens while the migration executer
        // is the thread default.
        StatementExecuter.setThreadDefaultStatementExecuter(
                    new EnterpriseMigrationStatementExecutor());        
        DropExcludeDomainNamesTable stmt = new DropExcludeDomainNamesTable();
        int ret;
        // ret is declared outside the try so that it can be returned once the finally has reset
        // the executer.
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
     

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropExcludeDomainNamesTable stmt = new DropExcludeDomainNamesTable();
        return stmt.executeStatement(filter, false, true);
    }
     
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
                throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        DropExcludeDomainNamesTable stmt = new DropExcludeDomainNamesTable();
        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;  
    }  

    /**
     * Empty because there are no parameters to bind.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
