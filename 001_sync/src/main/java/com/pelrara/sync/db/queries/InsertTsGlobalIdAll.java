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
 * <pre>
 * This class represents the following SQL statement:
 *
 *     INSERT INTO ts_global_id (LID,DOMNAME,UID_NEXT,UID_OFFSET)
 *                                              VALUES(?,?,?,?)
 * </pre>
 */
public final class InsertTsGlobalIdAll extends AbstractUpdateStatement {

    /**
     * This variant also sets UID_NEXT, so the caller supplies the generator's next value instead
     * of leaving it to the table.
     */
    private static final String s_SQL =
        "INSERT INTO ts_global_id (LID,DOMNAME,UID_NEXT,UID_OFFSET)" +
        "VALUES(?,?,?,?)";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(ts_global_id)(LID,DOMNAME,UID_NEXT,UID_OFFSET)values(?,?,?,?)");

    private final long m_lid;
    private final String m_name;
    private final long m_uidNext;
    private final int m_offset;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * See {@link InsertTsGlobalIdAll} for details on what SQL statement will be generated.
     * @param lid The life id associated with this SS.
     * @param name The unique name associated with this server.
     * @param uidNext the uid value for an item in this domain
     * @param offset the UID generator offset associated with this SS for thise domain
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int execute(long lid, String name, long uidNext, int offset)
    throws PersistenceException {
            InsertTsGlobalIdAll q = new InsertTsGlobalIdAll(lid, name, uidNext, offset);
            // Both flags are false, matching every other path in these classes.
            return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(long lid, String name, long uidNext, int offset)
    throws PersistenceException {
            // This installs the migration executor for this thread only, until the reset in
            // finally.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            try {
                InsertTsGlobalIdAll q = new InsertTsGlobalIdAll(lid, name, uidNext, offset);
                return q.executeStatement(false, false);
        }
        finally {
            // This restores the thread's default executor whether or not the insert succeeded.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * See {@link InsertTsGlobalIdAll} for details on what SQL statement will be generated.
     * @param lid The life id associated with this SS.
     * @param name The unique name associated with this server.
     * @param uidNext the uid value for an item in this domain
     * @param offset the UID generator offset associated with this SS for thise domain
     * @param filter used to determine what exceptions we want to ignore
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int execute(long lid, String name, long uidNext, int offset, ISQLExceptionFilter filter)
    throws PersistenceException {
            InsertTsGlobalIdAll q = new InsertTsGlobalIdAll(lid, name, uidNext, offset);
            // Errors the filter accepts are ignored, so the count may be below 1.
            return q.executeStatement( filter, false, false);
    }

    public static int executeEnterpriseMigration(long lid, String name, long uidNext, int offset, ISQLExceptionFilter filter)
    throws PersistenceException {
            // The same thread-scoped executor swap as the overload without a filter.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            try {
                InsertTsGlobalIdAll q = new InsertTsGlobalIdAll(lid, name, uidNext, offset);
                return q.executeStatement( filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public InsertTsGlobalIdAll(long lid, String name, long uidNext, int offset) {
        super();
        m_lid = lid;
        m_name = name;
        m_uidNext = uidNext;
        m_offset = offset;
    }

    /**
     * The bind order must follow LID, DOMNAME, UID_NEXT, UID_OFFSET. UID_NEXT is bound as a long
     * and the offset as an int.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_lid);
        statement.setString(2, m_name);
        statement.setLong(3, m_uidNext);
        statement.setInt(4, m_offset);
    }

}
