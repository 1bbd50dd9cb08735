/*
 * Adds a three-column primary key (SETTINGS_ID, SETTINGS_ID2, ORGID) to the adminsettings table,
 * picks the DDL text for the detected database, and runs it through the inherited
 * executeStatement. Each static entry point builds a fresh instance per call. The
 * enterprise-migration entry points install a migration executor as the thread default for that
 * one call and reset it afterward. The table must already exist, as created by
 * AdminSettingsCreateSql, before this ALTER can succeed.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminSettingsCreatePrimaryKey extends AbstractUpdateStatement {

    /**
     * PCTFREE 10 here and fillfactor = 90 on SQL Server both leave about a tenth of each index
     * page free for later inserts. The other three variants take the database default.
     */
    private static final String s_SQLDB2 = "ALTER TABLE adminsettings ADD CONSTRAINT PK_ADMINSETTINGS PRIMARY KEY(SETTINGS_ID,SETTINGS_ID2,ORGID) PCTFREE 10 ";

    private static final String s_SQLServer = "ALTER TABLE adminsettings ADD CONSTRAINT PK_ADMINSETTINGS PRIMARY KEY(SETTINGS_ID,SETTINGS_ID2,ORGID) with fillfactor = 90";

    private static final String s_MySQL = "ALTER TABLE adminsettings ADD CONSTRAINT PK_ADMINSETTINGS PRIMARY KEY(SETTINGS_ID,SETTINGS_ID2,ORGID)";

    private static final String s_SQLCloudscape = "ALTER TABLE adminsettings ADD CONSTRAINT PK_ADMINSETTINGS PRIMARY KEY(SETTINGS_ID,SETTINGS_ID2,ORGID)";

    private static final String s_SQLDB2AS400 = "ALTER TABLE adminsettings ADD CONSTRAINT PK_ADMINSETTINGS PRIMARY KEY(SETTINGS_ID,SETTINGS_ID2,ORGID)";

    @Override
    public String getSqlString() {
        // AS/400 is tested before plain DB2, so if isDB2 is also true there, the AS/400 text still
        // wins. A database that matches none of the checks gets the SQL Server text.
        if(isAS400DB2())
            return s_SQLDB2AS400;
        else if(isDB2())
            return s_SQLDB2;
        else if(isCloudscape())
            return s_SQLCloudscape;
        else if(isMySQL())
            return s_MySQL;
        else
            return s_SQLServer;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    public static int execute() throws PersistenceException {
        AdminSettingsCreatePrimaryKey stmt = new AdminSettingsCreatePrimaryKey();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // This is installed before the statement is built and run, so the call goes through the
        // migration executor instead of the thread's usual one.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminSettingsCreatePrimaryKey stmt = new AdminSettingsCreatePrimaryKey();

        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * In this variant the filter is handed straight to executeStatement, which applies it to any
     * SQL error raised while running the DDL.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminSettingsCreatePrimaryKey stmt = new AdminSettingsCreatePrimaryKey();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminSettingsCreatePrimaryKey stmt = new AdminSettingsCreatePrimaryKey();

        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
}
