/*
 * Drops the default constraint on device.DEVICE_PROVIDER in SQL Server by looking the constraint's
 * name up rather than hard-coding it. The batch finds the name in the system catalog, builds an
 * ALTER TABLE command in a variable and runs it with EXEC. The Java side only returns this batch
 * and runs it through the shared statement paths, with or without the migration executer.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropDeviceProviderDefaultConstraintSQLServerOnly extends AbstractUpdateStatement {
   
    /**
     * XTYPE='D' keeps only default constraints, and the COLID subquery picks the DEVICE_PROVIDER
     * column of device. Because it reads the catalog views sysobjects, sysconstraints and
     * syscolumns, the batch is specific to SQL Server.
     */
    private final static String s_SQL = "DECLARE @CONSTNAME VARCHAR(100)," +
                                        "@CMD VARCHAR(1000)" +
                                        "SET @CONSTNAME =" + 
                                        "(SELECT NAME FROM sysobjects SO" +
                                        " JOIN sysconstraints SC ON SO.ID=SC.CONSTID" + 
                                        " WHERE OBJECT_NAME(SO.PARENT_OBJ)='device'" +
                                        "AND SO.XTYPE='D'" + 
                                        "AND SC.COLID=(SELECT COLID FROM syscolumns" +
                                        " WHERE ID=OBJECT_ID('device')AND NAME='DEVICE_PROVIDER'))"+
                                        "SET @CMD ='ALTER TABLE device "+ 
                                        " DROP CONSTRAINT '+@CONSTNAME " + 
                                        "EXEC(@CMD )";

    public String getSqlString() {
        return s_SQL;
    }

    public static int execute() throws PersistenceException {
        DropDeviceProviderDefaultConstraintSQLServerOnly stmt = new DropDeviceProviderDefaultConstraintSQLServerOnly();
        return stmt.executeStatement(false, true);
    }
     
    /**
     * Runs under the migration executer with false for both flags.
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                    new EnterpriseMigrationStatementExecutor());        
        DropDeviceProviderDefaultConstraintSQLServerOnly stmt = new DropDeviceProviderDefaultConstraintSQLServerOnly();
        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
     

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropDeviceProviderDefaultConstraintSQLServerOnly stmt = new DropDeviceProviderDefaultConstraintSQLServerOnly();
        return stmt.executeStatement(filter, false, true);
    }
     
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
                throws PersistenceException {
        // Installed for this call only; the finally resets it even when the run throws.
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        DropDeviceProviderDefaultConstraintSQLServerOnly stmt = new DropDeviceProviderDefaultConstraintSQLServerOnly();
        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;  
    }  

    /**
     * Nothing to bind, since every value in the batch is a literal or a T-SQL variable.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
