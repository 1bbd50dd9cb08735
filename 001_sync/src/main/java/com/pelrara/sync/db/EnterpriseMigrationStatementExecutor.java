package com.pelrara.sync.db;

/**
 * Routes every statement and database-type check to EnterpriseMigrationTransactionManager instead
 * of the base executor, so the migration phase uses its own factory, transactions and type.
 */
public class EnterpriseMigrationStatementExecutor extends StatementExecuter {
    /**
     * Execute the statement.
     * 
     * @param statement
     *            the statement to executed.
     * @param autoCommit
     *            whether to perform autocommit on the statement.
     * @param highpri
     *            whether to use a high priority connection
     * @throws PersistenceException
     *             if the statement could not be executed.
     */
    public int executeStatement(AbstractSqlStatement statement,
                                boolean autoCommit,
                                boolean highpri) throws PersistenceException {
        // Joins this thread's open migration transaction if there is one, otherwise runs in a
        // transaction of its own that is committed on success.
        return EnterpriseMigrationTransactionManager.execute(statement, autoCommit, highpri);
    }

    /**
     * Execute the statement.
     * 
     * @param statement
     *            the statement to execute.
     * @param filter
     *            exceptions that should be ignored and not rethrown.
     * @param autoCommit
     *            whether to perform autocommit on the statement.
     * @param highpri
     *            whether to use a high priority connection
     * @throws PersistenceException
     *             if the statement could not be executed.
     */
    public int executeStatement(AbstractSqlStatement statement,
                                ISQLExceptionFilter filter,
                                boolean autoCommit,
                                boolean highpri) throws PersistenceException {
        // A filtered exception makes the call return -1 instead of throwing.
        return EnterpriseMigrationTransactionManager.execute(statement, filter, autoCommit,
                highpri);
    }

    public boolean isCloudscape() {
        return EnterpriseMigrationTransactionManager.isCloudscape();
    }

    public boolean isDB2() {
        return EnterpriseMigrationTransactionManager.isDB2();
    }

    public boolean isAS400DB2() {
        // Reports AS400 only; isDB2 is also true for AS400, so checks that must exclude AS400 need
        // this one.
        return EnterpriseMigrationTransactionManager.isAS400();
    }

    public boolean isSQLServer() {
        return EnterpriseMigrationTransactionManager.isSqlServer();
    }

    public boolean isDB2orCloudscape() {
        return EnterpriseMigrationTransactionManager.isDB2orCloudscape();
    }

    public boolean isOracle() {
        return EnterpriseMigrationTransactionManager.isOracle();
    }

    public boolean isMySQL() {
        return EnterpriseMigrationTransactionManager.isMySQL();
    }

}
