/*
 * Adds the DEVPAPPLEVELPWWIPECOUNT column, a VARCHAR(7) defaulting to '0', to the device table.
 * getSqlString returns the ALTER text matching the database type. Each static method builds one
 * statement and runs it once, on the current default executer or, for the migration variants, on
 * an EnterpriseMigrationStatementExecutor that is reset in finally. The int from executeStatement
 * is passed through.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice12
   extends AbstractUpdateStatement {
    /**
     * DB2, SQL Server, MySQL and Cloudscape share one text. The AS400 text adds a CCSID clause
     * ahead of DEFAULT'0', which gives '0' to rows without a value.
     */
    private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVPAPPLEVELPWWIPECOUNT VARCHAR(7)DEFAULT'0'";
    private static final String s_SQLServer = "ALTER TABLE device ADD DEVPAPPLEVELPWWIPECOUNT VARCHAR(7)DEFAULT'0'";
    private static final String s_MySQL = "ALTER TABLE device ADD DEVPAPPLEVELPWWIPECOUNT VARCHAR(7)DEFAULT'0'";
    private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVPAPPLEVELPWWIPECOUNT VARCHAR(7)DEFAULT'0'";
    private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVPAPPLEVELPWWIPECOUNT VARCHAR(7)  CCSID 1208 DEFAULT'0'";

    public String getSqlString()
    {
        // Testing AS400 before isDB2 lets the AS400 text win if both would hold. Anything not
        // matched by the four checks gets the DB2 text. For example, a Cloudscape connection fails
        // isAS400DB2 and isDB2, then returns s_SQLCloudscape.
        if (isAS400DB2())
        { return (s_SQLDB2AS400); }
        else{
            if (isDB2()) {
                return( s_SQLDB2 );
            } else  if (isCloudscape()) {
                return (s_SQLCloudscape);
            } else if (isMySQL()) {
                return (s_MySQL);
            } else {
                return( s_SQLDB2 );
            }
           }
    }

   /**
    * After the column exists, a repeat run makes the database reject the ALTER as adding a
    * duplicate column.
    */
   public static int execute()
      throws PersistenceException {
      AdminDevice12   stmt   = new AdminDevice12();
      return( stmt.executeStatement(false,true) );
   }

   /**
    * The setter is outside the try, so the finally reset follows every exit from executeStatement,
    * including a PersistenceException. Both flags passed are false.
    */
   public static int executeEnterpriseMigration()
      throws PersistenceException {
      // Run with the enterprise migration executer on this thread, restored afterwards
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      int ret;
      AdminDevice12   stmt   = new AdminDevice12();
      try {
         ret = stmt.executeStatement(false, false);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   public static int execute(ISQLExceptionFilter sqlExceptionFilter)
      throws PersistenceException {
      AdminDevice12   stmt   = new AdminDevice12();
      return( stmt.executeStatement(sqlExceptionFilter,false,true) );
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter sqlExceptionFilter)
      throws PersistenceException {
      // Run with the enterprise migration executer on this thread, restored afterwards
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      int ret;
      AdminDevice12   stmt   = new AdminDevice12();
      try {
         ret = stmt.executeStatement(sqlExceptionFilter, false, true);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   /**
    * The ALTER text has no ? placeholders, so nothing is bound.
    */
   protected void setParameters( PreparedStatement statement )
      throws SQLException {
   }
}
