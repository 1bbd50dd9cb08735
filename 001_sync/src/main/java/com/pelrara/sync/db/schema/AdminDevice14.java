/*
 * Adds the DEVPAPPLEVELPWLEN column, a VARCHAR(4) with no DEFAULT clause, to the device table,
 * leaving NULL in existing rows. getSqlString returns the ALTER text for the connection's
 * database. Each static method builds a fresh statement and runs it once, on the current default
 * executer or, in the migration variants, on an EnterpriseMigrationStatementExecutor that finally
 * resets. The int from executeStatement is returned unchanged.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice14
        extends AbstractUpdateStatement {
    /**
     * All four non-AS400 texts match. The AS400 text adds a CCSID clause after VARCHAR(4).
     */
    private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVPAPPLEVELPWLEN VARCHAR(4)";
    private static final String s_SQLServer = "ALTER TABLE device ADD DEVPAPPLEVELPWLEN VARCHAR(4)";
    private static final String s_MySQL = "ALTER TABLE device ADD DEVPAPPLEVELPWLEN VARCHAR(4)";
    private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVPAPPLEVELPWLEN VARCHAR(4)";
    private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVPAPPLEVELPWLEN VARCHAR(4)  CCSID 1208 ";

    public String getSqlString()
    {
        // The AS400 test precedes isDB2, so AS400 wins if both would hold. Unmatched databases
        // fall back to s_SQLDB2. For example, a Cloudscape connection fails the AS400 and DB2
        // checks and returns s_SQLCloudscape.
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
    * Once the column exists, another run makes the database reject this ALTER as a duplicate
    * column.
    */
   public static int execute()
      throws PersistenceException {
      AdminDevice14   stmt   = new AdminDevice14();
      return( stmt.executeStatement(false,true) );
   }

    /**
     * The setter is outside the try, so the finally reset runs on every exit from
     * executeStatement, including a PersistenceException. Here both flags are false.
     */
    public static int executeEnterpriseMigration()
       throws PersistenceException {
       // Run with the enterprise migration executer on this thread, restored afterwards
       StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
       int ret;
       AdminDevice14   stmt   = new AdminDevice14();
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
      AdminDevice14   stmt   = new AdminDevice14();
      return( stmt.executeStatement(sqlExceptionFilter,false,true) );
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter sqlExceptionFilter)
      throws PersistenceException {
      // Run with the enterprise migration executer on this thread, restored afterwards
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      int ret;
      AdminDevice14   stmt   = new AdminDevice14();
      try {
         ret = stmt.executeStatement(sqlExceptionFilter, false, true);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   /**
    * No ? placeholders in the ALTER text, so nothing to bind.
    */
   protected void setParameters( PreparedStatement statement )
      throws SQLException {
   }
}
