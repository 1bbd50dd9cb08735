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
  Move specific query statement
 */
public final class InsertTsFieldNameMove extends AbstractUpdateStatement
{
    /**
     * The returned SQL has two placeholders, and setParameters binds exactly indexes 1 and 2.
     */
    @Override
    protected String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Execute the INSERT INTO ts_field_name statement
     * @param tsFieldNameId The value for the ts_field_name_id field
     * @param tsFieldName The value for the ts_field_name field
     * @return The number of rows modified
     */
	public static int execute(long tsFieldNameId, String tsFieldName) throws PersistenceException
    {
        // This runs on the thread's current default executor; use executeMoveManager or
        // executeEnterpriseMigration to route the insert elsewhere.
        InsertTsFieldNameMove q = new InsertTsFieldNameMove(tsFieldNameId, tsFieldName);
        return q.executeStatement(false, false);
    }

    /**
     * Execute the INSERT INTO ts_field_name statement
     * @param tsFieldNameId The value for the ts_field_name_id field
     * @param tsFieldName The value for the ts_field_name field
     * @param filter Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
	public static int execute(long tsFieldNameId, String tsFieldName, ISQLExceptionFilter filter) throws PersistenceException
    {
        InsertTsFieldNameMove q = new InsertTsFieldNameMove(tsFieldNameId, tsFieldName);
        return q.executeStatement(filter, false, false);
    }

    /**
	 * Execute the INSERT INTO ts_field_name statement using the Move-Manager
	 * statement executor
	 * 
	 * @param tsFieldNameId
	 *            The value for the TS_FIELD_NAME_ID field
	 * @param tsFieldName
	 *            The value for the TS_FIELD_NAME field
	 * @return The number of rows modified
	 */
    public static int executeMoveManager(long tsFieldNameId, String tsFieldName) throws PersistenceException
    {
        // Installing the Move-Manager executor as the thread default makes executeStatement run on
        // it. It must come before the insert.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertTsFieldNameMove q = new InsertTsFieldNameMove(tsFieldNameId, tsFieldName);
        try
        {
            return q.executeStatement(false, false);
        }
        finally
        {
            // The previous default is restored on every path out of this method, including a
            // PersistenceException from the insert.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Execute the INSERT INTO ts_field_name statement using the Move-Manager
     * statement executor
     *
     * @param tsFieldNameId
     *            The value for the TS_FIELD_NAME_ID field
     * @param tsFieldName
     *            The value for the TS_FIELD_NAME field
     * @param filter
     *            Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
    public static int executeMoveManager(long tsFieldNameId, String tsFieldName, ISQLExceptionFilter filter) throws PersistenceException
    {
        // This is the filtered Move-Manager variant. The filter changes only how an SQLException
        // is handled, not which executor runs the insert.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertTsFieldNameMove q = new InsertTsFieldNameMove(tsFieldNameId, tsFieldName);
        try
        {
            return q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Execute the INSERT INTO ts_field_name statement using the
     * Enterprise Migration Statement Executor.
     *
     * @param tsFieldNameId The value for the TS_FIELD_NAME_ID field
     * @param tsFieldName The value for the TS_FIELD_NAME field
     * @return The number of rows modified
     */
	public static int executeEnterpriseMigration(long tsFieldNameId, String tsFieldName) throws PersistenceException
    {
        // A new migration executor is installed for the current thread for the duration of this
        // one insert.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertTsFieldNameMove q = new InsertTsFieldNameMove(tsFieldNameId, tsFieldName);
        try
        {
            return q.executeStatement(false, false);
        }
        finally
        {
            // Without this reset, the migration executor would stay the default for later
            // statements on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Execute the INSERT INTO ts_field_name statement using the
     * Enterprise Migration Statement Executor.
     *
     * @param tsFieldNameId The value for the TS_FIELD_NAME_ID field
     * @param tsFieldName The value for the TS_FIELD_NAME field
     * @param filter Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
    public static int executeEnterpriseMigration(long tsFieldNameId, String tsFieldName, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        // The filtered migration variant follows the same executor lifetime as the overload
        // without a filter.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertTsFieldNameMove q = new InsertTsFieldNameMove(tsFieldNameId, tsFieldName);
        try
        {
            return q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * The SQL string
     */
    private static final String s_SQL = "INSERT INTO ts_field_name (TS_FIELD_NAME_ID," +
        "TS_FIELD_NAME)" +
        "VALUES(?,?)";

    /**
     * Goes to the TS_FIELD_NAME_ID field
     */
    private final long m_tsFieldNameId;

    /**
     * Goes to the TS_FIELD_NAME field
     */
    private final String m_tsFieldName;

    /**
     * Constructor.
     */
	public InsertTsFieldNameMove(long tsFieldNameId, String tsFieldName)
    {
        // The id is held as a long and the name as given, so a null name reaches setString
        // unchanged.
        m_tsFieldNameId = tsFieldNameId;
        m_tsFieldName = tsFieldName;
    }

    /**
     * @see AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    @Override
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Index 1 is the numeric id and index 2 is the name, matching the two columns in s_SQL.
        statement.setLong(1, m_tsFieldNameId);
        statement.setString(2, m_tsFieldName);
    }
}
