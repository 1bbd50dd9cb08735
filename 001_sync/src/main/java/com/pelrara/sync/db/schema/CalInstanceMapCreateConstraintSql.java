package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the composite primary key (TS_ACCOUNT_ID, APPT_UNID, TS_DEVICE_ID) to cal_instance_map. The
 * ALTER fails if existing rows repeat that triple or hold a null in any key column.
 */
public final class CalInstanceMapCreateConstraintSql
    extends AbstractUpdateStatement {
    
    /**
     * PCTFREE 10 on DB2 and fillfactor = 90 on SQL Server both leave about 10% of each index page
     * free; the other databases take no fill option.
     */
    private static final String s_SQLDB2 =
        "ALTER TABLE cal_instance_map ADD CONSTRAINT PK_CAL_INSTANCE_MAP PRIMARY KEY(TS_ACCOUNT_ID,APPT_UNID,TS_DEVICE_ID) PCTFREE 10 ";

    private static final String s_SQLServer =
        "ALTER TABLE cal_instance_map ADD CONSTRAINT PK_CAL_INSTANCE_MAP PRIMARY KEY(TS_ACCOUNT_ID,APPT_UNID,TS_DEVICE_ID) with fillfactor = 90";

    private static final String s_MySQL =
        "ALTER TABLE cal_instance_map ADD CONSTRAINT PK_CAL_INSTANCE_MAP PRIMARY KEY(TS_ACCOUNT_ID,APPT_UNID,TS_DEVICE_ID)";

    private static final String s_SQLCloudscape =
        "ALTER TABLE cal_instance_map ADD CONSTRAINT PK_CAL_INSTANCE_MAP PRIMARY KEY(TS_ACCOUNT_ID,APPT_UNID,TS_DEVICE_ID)";

    private static final String s_SQLDB2AS400 =
        "ALTER TABLE cal_instance_map ADD CONSTRAINT PK_CAL_INSTANCE_MAP PRIMARY KEY(TS_ACCOUNT_ID,APPT_UNID,TS_DEVICE_ID)";



    /**
     * @see AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        // AS400 is tested ahead of DB2 so it gets the text without PCTFREE.
        if (isAS400DB2())
        {
            return s_SQLDB2AS400;
        }

        if (isDB2())
        {
            return s_SQLDB2;
        }

        if (isCloudscape())
        {
            return s_SQLCloudscape;
        }

        if (isMySQL())
        {
            return s_MySQL;
        }

        // Databases not matched above use the SQL Server text with its fillfactor clause.
        return s_SQLServer;
    }


    /**
     * Execute the statement.
     * 
     * @exception PersistenceException - thrown if database exception occurs.
     * @return int - number of records modified during execution.
     */
    public static int execute()
        throws PersistenceException
    {
        CalInstanceMapCreateConstraintSql stmt = new CalInstanceMapCreateConstraintSql();
        return stmt.executeStatement(false,true);
    }

    /**
     * Execute the statement using the StatementExecutor for Enterprise Migration.
     *
     * @exception PersistenceException - thrown if database exception occurs.
     * @return int - number of records modified during execution.
     */
    public static int executeEnterpriseMigration()
        throws PersistenceException
    {
        // The migration executor applies to this thread only until the finally block resets it.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        int ret;
        CalInstanceMapCreateConstraintSql stmt = new CalInstanceMapCreateConstraintSql();

        try
        {
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
            // Resetting in finally prevents a failed constraint creation from leaving the
            // migration executor in place on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Execute the statement, optionally filtering some persistence exceptions based on the specified filter.
     * 
     * @param filter - persistence exception filter
     * @exception PersistenceException - thrown if database exception occurs.
     * @return int - number of records modified during execution.
     */
    public static int execute(ISQLExceptionFilter filter)
        throws PersistenceException
    {
        CalInstanceMapCreateConstraintSql stmt = new CalInstanceMapCreateConstraintSql();
        return stmt.executeStatement(filter,false,true);
    }

    /**
     * Execute the statement, optionally filtering some persistence exceptions based on the specified filter.
     * Using the StatementExecutor for Enterprise Migration.
     *
     * @param filter - persistence exception filter
     * @exception PersistenceException - thrown if database exception occurs.
     * @return int - number of records modified during execution.
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
        throws PersistenceException
    {
         StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
         int ret;
         CalInstanceMapCreateConstraintSql stmt = new CalInstanceMapCreateConstraintSql();

         try
         {
             // The second flag is true here, while the unfiltered migration overload passes false.
             ret = stmt.executeStatement(filter,false,true);
         }
         finally
         {
             StatementExecuter.resetThreadDefaultStatementExecuter();
         }

         return ret;
    }

    
    /**
     * The constraint DDL has no placeholders, so nothing is set.
     */
    protected void setParameters(PreparedStatement ps)
        throws SQLException
    {
    }

}
