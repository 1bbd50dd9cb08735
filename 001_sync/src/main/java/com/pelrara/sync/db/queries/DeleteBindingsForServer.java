/*
 * Deletes all bind rows belonging to one server. The server id is fixed in a new instance, and
 * setParameters binds it when executeStatement runs the prepared statement. Each static method
 * creates that instance and returns the int from executeStatement. The migration variants make an
 * EnterpriseMigrationStatementExecutor the thread's default executer for the call and reset it in
 * a finally block. The filter overloads pass the ISQLExceptionFilter along.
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

public final class DeleteBindingsForServer extends AbstractUpdateStatement {

    /**
     * One placeholder for SERVER_ID; every binding of that server is removed, and for server 5
     * with no bindings the statement deletes zero rows.
     */
    private static final String s_SQL = "DELETE FROM bind WHERE SERVER_ID=?";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(bind)where SERVER_ID=?");

    @Override public String getSqlString() { return s_SQL; }

    /**
     * Batch or single execution version.
     *
     * @throws PersistenceException
     */
	public static int execute( long serverId ) throws PersistenceException {
		DeleteBindingsForServer q = new DeleteBindingsForServer(serverId);
		// Both flags false, the same in all four entry points of this class.
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long serverId ) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteBindingsForServer q = new DeleteBindingsForServer(serverId);
			ret = q.executeStatement(false, false);
		} finally {
			// Reset in finally so the thread does not keep the migration executer after this call,
			// whether it succeeds or throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Execute with ISQLExceptionFilter, batch or single execution version.
     *
     * @param  filter ISQLExceptionFilter object
     * @throws PersistenceException
     */
	public static int execute( long serverId, ISQLExceptionFilter filter ) throws PersistenceException {
		DeleteBindingsForServer q = new DeleteBindingsForServer(serverId);
		return q.executeStatement(filter, false, false);
	}

	/**
	 * Execute with ISQLExceptionFilter, batch or single for the enterprise migration execution version.
	 *
	 * @param  filter ISQLExceptionFilter object
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration( long serverId, ISQLExceptionFilter filter ) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteBindingsForServer q = new DeleteBindingsForServer(serverId);
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	// parameters
    private final long m_serverId;

    /**
     * Stores the id that setParameters later binds; the value is not checked here.
     */
    public DeleteBindingsForServer(long serverId) {
        m_serverId = serverId;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Binds the server id to the only placeholder, index 1 in JDBC's 1-based numbering.
        statement.setLong(1, m_serverId);
    }
}
