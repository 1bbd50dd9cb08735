/*
 * Decides which SQLExceptions a statement executor may ignore by pairing the vendor error code
 * with the database type reported by the calling thread's default statement executer.
 */
package com.pelrara.sync.db;

import java.sql.SQLException;

public class DuplicateRecordExceptionFilter implements ISQLExceptionFilter {

    @Override
    public boolean ignoreException(SQLException exception) {
        int code = exception.getErrorCode();
        StatementExecuter statementExecuter = StatementExecuter.getThreadDefaultStatementExecuter();

        // A code counts only for its own database type: MySQL code 1062 returns true, but 1062 on
        // Oracle returns false.
        if ((statementExecuter.isDB2orCloudscape() && (code == -803))
                || (statementExecuter.isOracle() && (code == 1))
                || (statementExecuter.isCloudscape() && (code == -1))
                || (statementExecuter.isCloudscape() && (code == 20000))
                || (statementExecuter.isMySQL() && (code == 1062))
                || (statementExecuter.isSQLServer() && (code == 2601 || code == 2627))) {
            return true;
        }
        return false;
    }
}
