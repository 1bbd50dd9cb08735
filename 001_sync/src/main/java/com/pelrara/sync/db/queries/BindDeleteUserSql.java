/*
 * Deletes the bind rows whose ACCOUNT_ID equals one account, and returns the int that
 * executeStatement gives back. Each entry point builds an instance, lets setParameters bind the
 * id, and runs the delete with false as the first argument instead of the configured flag the
 * select queries use. The overloads taking an ISQLExceptionFilter pass it on to executeStatement.
 * The EnterpriseMigration forms make a migration executor the thread default only for that call.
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

public final class BindDeleteUserSql extends AbstractUpdateStatement {

	private static final String s_SQL = "DELETE FROM bind WHERE ACCOUNT_ID=?";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(BIND)where account_id=?");

	@Override
	public String getSqlString(){
		return s_SQL;
	}


	public static int execute(long accountid ) throws PersistenceException{
		BindDeleteUserSql q = new BindDeleteUserSql(accountid);
           return q.executeStatement(false ,true);
	}

		public static int executeEnterpriseMigration(long accountid )throws PersistenceException{

				// The migration executor becomes the thread default before the statement is built,
				// and is removed in finally.
				StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
				BindDeleteUserSql q = new BindDeleteUserSql(accountid);
				int ret;
				try {
					// ret is assigned inside try so the finally reset runs before the value is
					// returned; a failing delete still restores the thread default.
					ret = q.executeStatement(false, true);
				} finally {
					StatementExecuter.resetThreadDefaultStatementExecuter();
				}
				return ret;
		}					

	/**
	 * The filter goes straight to executeStatement, which decides how a SQLException is treated.
	 */
	public static int execute(long accountid ,ISQLExceptionFilter filter ) throws PersistenceException{
		BindDeleteUserSql q = new BindDeleteUserSql(accountid);
           return q.executeStatement(filter,false ,true);
	}

		public static int executeEnterpriseMigration(long accountid ,ISQLExceptionFilter filter)throws PersistenceException{

				StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
				BindDeleteUserSql q = new BindDeleteUserSql(accountid);
				int ret;
				try {
					ret = q.executeStatement(filter, false, true);
				} finally {
					StatementExecuter.resetThreadDefaultStatementExecuter();
				}
				return ret;
		}					

     private final long m_accountid;

	public BindDeleteUserSql (long accountid){
		m_accountid = accountid;
	}

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException{
    		// The single placeholder is the account id.
    		statement.setLong(1, m_accountid);

    }

}
