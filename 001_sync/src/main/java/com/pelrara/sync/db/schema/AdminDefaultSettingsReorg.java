/*
 * Issues a DB2 REORG of the defaultsettings table through the SYSPROC.ADMIN_CMD procedure, with
 * reads still allowed while it runs. Each static entry point builds a fresh statement and runs it
 * once. It runs either on the current default executer or, in the two migration variants, on an
 * EnterpriseMigrationStatementExecutor installed just for that call. The int from executeStatement
 * is passed back unchanged.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettingsReorg
   extends AbstractUpdateStatement
{
    /**
     * One fixed CALL text with no placeholders. It is returned for every connection type, since
     * getSqlString makes no dialect check.
     */
    private static final String s_SQL = "CALL SYSPROC.ADMIN_CMD('REORG TABLE defaultsettings ALLOW READ ACCESS')";

    public String getSqlString()    { return s_SQL; }

    public static int execute()
       throws PersistenceException
    {
        AdminDefaultSettingsReorg    stmt    = new AdminDefaultSettingsReorg();
        return( stmt.executeStatement(false,true) );
    }
    
    /**
     * The setter runs before the try, so once executeStatement is entered the reset in finally
     * covers every exit, including a thrown PersistenceException. Later statements then go back to
     * the earlier default executer. This variant passes false for both flags.
     */
    public static int executeEnterpriseMigration()
       throws PersistenceException
    {
        // Run with the enterprise migration executer on this thread, restored afterwards
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AdminDefaultSettingsReorg    stmt    = new AdminDefaultSettingsReorg();
        try {
            ret = stmt.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(ISQLExceptionFilter sqlExceptionFilter)
       throws PersistenceException
    {
        AdminDefaultSettingsReorg    stmt    = new AdminDefaultSettingsReorg();

        return( stmt.executeStatement(sqlExceptionFilter,false,true) );
    }
    
    /**
     * Same swap-and-restore as the no-filter migration call, but the filter goes to
     * executeStatement with the flags false and true.
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter sqlExceptionFilter)
       throws PersistenceException
    {
        // Run with the enterprise migration executer on this thread, restored afterwards
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AdminDefaultSettingsReorg    stmt    = new AdminDefaultSettingsReorg();
        try {
            ret = stmt.executeStatement(sqlExceptionFilter, false, true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Left empty because the CALL text has no ? placeholders to bind.
     */
    protected void setParameters( PreparedStatement statement )
       throws SQLException
    {
    }
}
