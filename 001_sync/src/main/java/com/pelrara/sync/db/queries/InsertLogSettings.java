/*
 * Inserts one name/value pair into the logsettings table. Each static method wraps the two strings
 * in an instance and calls the inherited executeStatement, with getSqlString and setParameters
 * providing the SQL and its two values in PNAME, PVALUE order. The executeMoveManager and
 * executeEnterpriseMigration variants swap the thread's default StatementExecuter for that one
 * call and restore it in a finally block. The filter overloads forward an ISQLExceptionFilter to
 * executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A SQL Insert statement.
 * 
 *   INSERT INTO logsettings (PNAME,PVALUE)
 *     VALUES(?,?)
 */
public final class InsertLogSettings extends AbstractUpdateStatement {
    /**
     * Two placeholders, bound in setParameters as index 1 = PNAME and index 2 = PVALUE; changing
     * the column list means changing those binds in step.
     */
    private final static String s_SQL =
          "INSERT INTO logsettings "
        + "(PNAME,"
        + "PVALUE)"
        + "VALUES(?,?)";

    private final String m_pname;
    private final String m_pvalue;

    protected String getSqlString() {
        return s_SQL;
    }

    //=============  Static Execute Methods.
    public static int execute(String pname, String pvalue)
        throws PersistenceException
    {
        // Plain path: no change to the thread's default executer, and the result of
        // executeStatement is returned unchanged.
        InsertLogSettings q =  new InsertLogSettings(pname, pvalue);
        return q.executeStatement(false, false);
    }

    public static int execute(String pname, String pvalue, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        InsertLogSettings q =  new InsertLogSettings(pname, pvalue);
        return q.executeStatement(filter, false, false);
    }

    public static int executeMoveManager(String pname, String pvalue)
        throws PersistenceException
    {
        // Must happen before executeStatement and be undone in the finally below; without the
        // reset, an exception would leave this thread on the move-manager executer.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

        InsertLogSettings q = new InsertLogSettings(pname, pvalue);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int executeMoveManager(String pname, String pvalue, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

        InsertLogSettings q = new InsertLogSettings(pname, pvalue);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int executeEnterpriseMigration(String pname, String pvalue)
        throws PersistenceException
    {
        // A new EnterpriseMigrationStatementExecutor is created per call and is no longer the
        // default once the finally block resets it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        InsertLogSettings q = new InsertLogSettings(pname, pvalue);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int executeEnterpriseMigration(String pname, String pvalue, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        InsertLogSettings q = new InsertLogSettings(pname, pvalue);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public InsertLogSettings(String pname, String pvalue) {
        m_pname = pname;
        m_pvalue = pvalue;
    }

    // --------------------   Inherit Interface -----------------------
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Starts at 1 because JDBC parameter indexes are 1-based; after both binds, i is 3, one
        // past the last placeholder.
        int i = 1;
        // @PNAME
        statement.setString(i++, m_pname);

        // @PVALUE
        statement.setString(i++, m_pvalue);
    }
	
}
