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
 * This class represents the following SQL statement:<br>
 *     INSERT INTO ts_global_id(LID,DOMNAME,UID_OFFSET)<br>
 *              VALUES(?,?,?)<br>
 */
public final class InsertTsGlobalId extends AbstractUpdateStatement {

    /**
     * UID_NEXT is not listed, so its value on insert comes from the table definition. Use
     * InsertTsGlobalIdAll to set it explicitly.
     */
    private static final String s_SQL =
        "INSERT INTO ts_global_id (LID,DOMNAME,UID_OFFSET)" +
        "VALUES(?,?,?)";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(ts_global_id)(LID,DOMNAME,UID_OFFSET)values(?,?,?)");

    private final long m_lid;

    private final String m_name;

    private final int m_offset;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * See {@link InsertTsGlobalId} for details on what SQL statement will be generated.
     * @param lid The life id associated with this SS.
     * @param name The unique name associated with this server.
     * @param offset the UID generator offset associated with this SS for thise domain
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int execute(long lid, String name, int offset)
    throws PersistenceException {
            InsertTsGlobalId q;
            q = new InsertTsGlobalId(lid, name, offset);
            // Each call builds its own instance, and both flags are false as on every path here.
            return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(long lid, String name, int offset)
    throws PersistenceException {
            // The per-thread executor is replaced here and restored in finally. The two must stay
            // paired.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            try {
                InsertTsGlobalId q;
                q = new InsertTsGlobalId(lid, name, offset);
                return q.executeStatement(false, false);
        }
        finally {
            // This keeps the migration executor from leaking into later work on the same thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * See {@link InsertTsGlobalId} for details on what SQL statement will be generated.
     * @param lid The life id associated with this SS.
     * @param name The unique name associated with this server.
     * @param offset the UID generator offset associated with this SS for thise domain
     * @param filter used to determine what exceptions we want to ignore
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int execute(long lid, String name, int offset, ISQLExceptionFilter filter)
    throws PersistenceException {
            InsertTsGlobalId q;
            q = new InsertTsGlobalId(lid, name, offset);
            // The filter may suppress an SQLException, in which case fewer than one row is
            // reported.
            return q.executeStatement( filter, false, false);
    }

    /**
     * See {@link InsertTsGlobalId} for details on what SQL statement will be generated.
     * @param lid The life id associated with this SS.
     * @param name The unique name associated with this server.
     * @param offset the UID generator offset associated with this SS for thise domain
     * @param filter used to determine what exceptions we want to ignore
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int executeEnterpriseMigration(long lid, String name, int offset, ISQLExceptionFilter filter)
    throws PersistenceException {
            // The same set-then-reset pattern as the other migration overload.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            try {
                InsertTsGlobalId q;
                q = new InsertTsGlobalId(lid, name, offset);
                return q.executeStatement( filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public InsertTsGlobalId(long lid, String name, int offset) {
        super();
        m_lid = lid;
        m_name = name;
        m_offset = offset;
    }

    /**
     * The order follows s_SQL: LID, then DOMNAME, then UID_OFFSET.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_lid);
        statement.setString(2, m_name);
        statement.setInt(3, m_offset);
    }

}
