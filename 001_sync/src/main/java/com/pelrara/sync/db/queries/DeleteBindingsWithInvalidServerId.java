/*
 * Removes every row of bind whose SERVER_ID matches no LID in ts_global, using a correlated NOT
 * EXISTS subquery that needs no bound parameters. getSqlString picks the statement text for the
 * current database dialect, and each static entry point builds a fresh instance and runs it
 * through executeStatement. The enterprise-migration variants install an
 * EnterpriseMigrationStatementExecutor as the thread's default executor for the length of that one
 * call.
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

/**
 * Sql:
 * DELETE @sql(b)
 * FROM   @tab(BIND;b) 
 * WHERE  NOT EXISTS (SELECT 1 
 *                    FROM   @tab(TS_GLOBAL;hb) 
 *                    WHERE  b.server_id = hb.lid)
 */
public final class DeleteBindingsWithInvalidServerId extends AbstractUpdateStatement{

    /**
     * DB2 text, identical to the Cloudscape and MySQL strings. Under standard SQL a binding whose
     * SERVER_ID is NULL never satisfies B.SERVER_ID=HB.LID, so NOT EXISTS is true and that row is
     * deleted too.
     */
    private static final String s_SQLDB2 = "DELETE FROM bind  B " +
                                           "WHERE NOT EXISTS(SELECT 1 FROM ts_global  HB " +
                                                            "WHERE B.SERVER_ID=HB.LID)";
    
    /**
     * SQL Server form: the alias is named right after DELETE and the table is given in a separate
     * FROM clause.
     */
    private static final String s_SQLServer = "DELETE B " +
                                           "FROM bind  B " +
                                           "WHERE NOT EXISTS(SELECT 1 FROM ts_global  HB " +
                                                            "WHERE B.SERVER_ID=HB.LID)";
    
    private static final String s_SQLCloudscape = "DELETE FROM bind  B " +
                                           "WHERE NOT EXISTS(SELECT 1 FROM ts_global  HB " +
                                                            "WHERE B.SERVER_ID=HB.LID)";
    
    private static final String s_MySQL = "DELETE FROM bind  B " +
                                           "WHERE NOT EXISTS(SELECT 1 FROM ts_global  HB " +
                                                            "WHERE B.SERVER_ID=HB.LID)";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete @sql(b)"+
                                                            "from @tab(BIND;b)"+
                                                            "where not exists(select 1 from @tab(TS_GLOBAL;hb)"+
                                                                             "where b.server_id=hb.LID)");
    
    @Override
    public String getSqlString() {
        // Checks run in this order and the first match wins. A database that is none of SQL
        // Server, MySQL or Cloudscape falls through to the DB2 text.
        if(isSQLServer())
            return s_SQLServer;
        if(isMySQL())
            return s_MySQL;
        if(isCloudscape())
            return s_SQLCloudscape;
        else return s_SQLDB2;
    }
    
    /**
     * The query has no placeholders, so there is nothing to bind.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
    
    public static int execute() throws PersistenceException{
        DeleteBindingsWithInvalidServerId q = new DeleteBindingsWithInvalidServerId();
        return q.executeStatement(false, false);
    }
    
    public static int executeEnterpriseMigration() throws PersistenceException{
        // The executor must be set before executeStatement runs. The finally block resets the
        // thread default even when the statement throws, so later statements on this thread do not
        // keep the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteBindingsWithInvalidServerId q = new DeleteBindingsWithInvalidServerId();
        try {
            return q.executeStatement(false,false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Same as execute() but passes the filter to executeStatement, together with the same two
     * false flags.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DeleteBindingsWithInvalidServerId q = new DeleteBindingsWithInvalidServerId();
        return q.executeStatement(filter,false, false);
    }
    
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteBindingsWithInvalidServerId q = new DeleteBindingsWithInvalidServerId();
        try {
            return q.executeStatement(filter,false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
}
