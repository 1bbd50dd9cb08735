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
 * Inserts the row into admin settings table
 */
public final class InsertSystemDefaultSettingsObj extends AbstractUpdateStatement
{
    /**
     * @see AbstractUpdateStatement#getSqlString()
     */
    @Override
    public String getSqlString()
    {
        // This override is public, while the other statements in the package keep it protected.
        return s_SQL;
    }

    /**
     * Execute the INSERT INTO adminsettings statement
     * @param settings_id The value for the SETTINGS_ID field
     * @param settings_id2 The value for the SETTINGS_ID2 field
     * @param orgid The value for the ORGID field
     * @param settings The value for the SETTINGS field
     * @return The number of rows modified
     */
	public static int execute(long settings_id, long settings_id2, String orgid, byte[] settings) throws PersistenceException
    {
        InsertSystemDefaultSettingsObj q = new InsertSystemDefaultSettingsObj(settings_id, settings_id2, orgid, settings);
        // Unlike the sync timestamp inserts, this passes true as the second flag to
        // executeStatement, in every overload of this class.
        return q.executeStatement(false, true);
    }

    /**
     * Execute the INSERT INTO adminsettings statement
     * using the enterprise migration statement executer
     *
     * @param settings_id The value for the SETTINGS_ID field
     * @param settings_id2 The value for the SETTINGS_ID2 field
     * @param orgid The value for the ORGID field
     * @param settings The value for the SETTINGS field
     * @return The number of rows modified
     */
	public static int executeEnterpriseMigration(long settings_id, long settings_id2, String orgid, byte[] settings) throws PersistenceException
    {
        // The migration executor is set for this thread only for the duration of the insert, and
        // reset below.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSystemDefaultSettingsObj q = new InsertSystemDefaultSettingsObj(settings_id, settings_id2, orgid, settings);
        try
        {
            return q.executeStatement(false, true);
        }
        finally
        {
            // The reset in finally restores the thread default whether the insert succeeds or
            // throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Execute the INSERT INTO adminsettings statement
     * @param settings_id The value for the SETTINGS_ID field
     * @param settings_id2 The value for the SETTINGS_ID2 field
     * @param orgid The value for the ORGID field
     * @param settings The value for the SETTINGS field
     * @param filter Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
	public static int execute(long settings_id, long settings_id2, String orgid, byte[] settings, ISQLExceptionFilter filter) throws PersistenceException
    {
        InsertSystemDefaultSettingsObj q = new InsertSystemDefaultSettingsObj(settings_id, settings_id2, orgid, settings);
        // The filter receives any SQLException. The flags false and true are the same as in the
        // overload without a filter.
        return q.executeStatement(filter, false, true);
    }

    /**
     * Execute the INSERT INTO adminsettings statement
     * using the enterprise migration statement executer
     *
     * @param settings_id The value for the SETTINGS_ID field
     * @param settings_id2 The value for the SETTINGS_ID2 field
     * @param orgid The value for the ORGID field
     * @param settings The value for the SETTINGS field
     * @param filter Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
	public static int executeEnterpriseMigration(long settings_id, long settings_id2, String orgid, byte[] settings, ISQLExceptionFilter filter) throws PersistenceException
    {
        // The filtered migration variant uses the same set, execute and reset sequence as the
        // overload without a filter.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSystemDefaultSettingsObj q = new InsertSystemDefaultSettingsObj(settings_id, settings_id2, orgid, settings);
        try
        {
            return q.executeStatement(filter, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * The SQL string
     */
    private static final String s_SQL = "INSERT INTO adminsettings (SETTINGS_ID," +
        "SETTINGS_ID2," +
        "ORGID," +
        "SETTINGS)" +
        "VALUES(?,?,?,?)";

    /**
     * tableName is derived from a separate templated insert, not from s_SQL, and is computed once
     * when the class loads.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    	"INSERT INTO @tab(ADMINSETTINGS)(settings_id,settings_id2,orgid,settings)VALUES(?,?,?,?)");

    /**
     * Goes to settings_id
     */
    private final long m_settings_id;

    /**
     * Goes to settings_id2
     */
    private final long m_settings_id2;

    /**
     * Goes to orgid
     */
    private final String m_orgid;

    /**
     * Goes to settings
     */
    private final byte[] m_settings;

    /**
     * Constructor.
     */
    public InsertSystemDefaultSettingsObj(long settings_id, long settings_id2, String orgid, byte[] settings)
    {
        // The settings array is kept by reference, so changes the caller makes to it before
        // execution are reflected in the bound value.
        m_settings_id = settings_id;
        m_settings_id2 = settings_id2;
        m_orgid = orgid;
        m_settings = settings;
    }

    /**
     * @see AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    @Override
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The bind order is settings_id, settings_id2, orgid and then the settings bytes via
        // setBytes, matching the columns in s_SQL.
        statement.setLong(1, m_settings_id);
        statement.setLong(2, m_settings_id2);
        statement.setString(3, m_orgid);
        statement.setBytes(4, m_settings);
    }
}
