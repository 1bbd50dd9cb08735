/*
 * Creates the adminsettings table, which stores one binary SETTINGS value per (SETTINGS_ID,
 * SETTINGS_ID2, ORGID) row, with column types chosen for the detected database, and runs the DDL
 * through the inherited executeStatement. No key is declared here; AdminSettingsCreatePrimaryKey
 * adds it, so this statement has to run first. Each static entry point builds a new instance. The
 * enterprise-migration variants swap in a migration executor as the thread default for that single
 * call only.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminSettingsCreateSql extends AbstractUpdateStatement {

    /**
     * BLOB(5242880) caps a settings value at 5 MB (5 × 1024 × 1024 bytes). This form also places
     * the table in the TRAVELERADMINTS tablespace, which must already exist for the CREATE to
     * succeed.
     */
    private static final String s_SQLDB2 = "CREATE TABLE adminsettings (SETTINGS_ID BIGINT NOT NULL,SETTINGS_ID2 BIGINT NOT NULL,ORGID VARCHAR(128)NOT NULL,SETTINGS BLOB(5242880)) IN TRAVELERADMINTS ";

    /**
     * SQL Server uses varbinary(MAX) rather than a sized BLOB, so its limit is not the 5 MB set in
     * the other variants.
     */
    private static final String s_SQLServer = "CREATE TABLE adminsettings (SETTINGS_ID BIGINT NOT NULL,SETTINGS_ID2 BIGINT NOT NULL,ORGID VARCHAR(128)NOT NULL,SETTINGS varbinary(MAX))";

    private static final String s_MySQL = "CREATE TABLE adminsettings (SETTINGS_ID BIGINT NOT NULL,SETTINGS_ID2 BIGINT NOT NULL,ORGID VARCHAR(128)NOT NULL,SETTINGS BLOB(5242880))";

    private static final String s_SQLCloudscape = "CREATE TABLE adminsettings (SETTINGS_ID BIGINT NOT NULL,SETTINGS_ID2 BIGINT NOT NULL,ORGID VARCHAR(128)NOT NULL,SETTINGS BLOB(5242880))";

    /**
     * Only the AS/400 text adds a CCSID clause, which sets the character encoding of ORGID
     * explicitly; the column stays NOT NULL as in the others.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE adminsettings (SETTINGS_ID BIGINT NOT NULL,SETTINGS_ID2 BIGINT NOT NULL,ORGID VARCHAR(128)  CCSID 1208 NOT NULL,SETTINGS BLOB(5242880))";

    @Override
    public String getSqlString() {
        // The precedence matches the key statement: AS/400 before DB2, with SQL Server as the
        // fallback for anything unrecognised.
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
        AdminSettingsCreateSql stmt = new AdminSettingsCreateSql();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // This is set before the instance is created, so executeStatement runs under the migration
        // executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminSettingsCreateSql stmt = new AdminSettingsCreateSql();

        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            // Because this is in finally, the thread default is restored even when the CREATE
            // fails. A failed migration step therefore does not leave the migration executor in
            // place for this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminSettingsCreateSql stmt = new AdminSettingsCreateSql();
        // The filter is passed through to executeStatement along with the same two flags used in
        // the filter-taking migration variant below.
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminSettingsCreateSql stmt = new AdminSettingsCreateSql();

        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
}
