/*
 * Adds the DEVPAPPLEVELPWWIPEENABLE column, a one-character VARCHAR defaulting to '0', to the
 * device table. getSqlString selects the ALTER text for the connection's database. Each static
 * method creates a single-use statement and runs it on the current default executer, or, in the
 * migration variants, on an EnterpriseMigrationStatementExecutor that the finally block resets.
 * The int from executeStatement is returned untouched.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice11
        extends AbstractUpdateStatement {
    /**
     * The four non-AS400 texts are identical. The AS400 text inserts a CCSID clause before
     * DEFAULT'0'. Rows that give no value for the column get '0'.
     */
    private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVPAPPLEVELPWWIPEENABLE VARCHAR(1)DEFAULT'0'";
    private static final String s_SQLServer = "ALTER TABLE device ADD DEVPAPPLEVELPWWIPEENABLE VARCHAR(1)DEFAULT'0'";
    private static final String s_MySQL = "ALTER TABLE device ADD DEVPAPPLEVELPWWIPEENABLE VARCHAR(1)DEFAULT'0'";
    private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVPAPPLEVELPWWIPEENABLE VARCHAR(1)DEFAULT'0'";
    private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVPAPPLEVELPWWIPEENABLE VARCHAR(1)  CCSID 1208 DEFAULT'0'";

    public String getSqlString()
    {
        // The AS400 test precedes isDB2, so it takes priority if both hold. Connections matching
        // none of the four checks fall back to s_SQLDB2. For example, MySQL fails the first three
        // tests and returns s_MySQL.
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
    * If the column is already present, the database rejects this ALTER as a duplicate column.
    */
   public static int execute()
      throws PersistenceException {
      AdminDevice11   stmt   = new AdminDevice11();
      return( stmt.executeStatement(false,true) );
   }

    /**
     * The setter comes before the try, so the reset in finally runs on every exit from
     * executeStatement, including a thrown PersistenceException. This call passes false for both
     * flags.
     */
    public static int executeEnterpriseMigration()
       throws PersistenceException {
       // Run with the enterprise migration executer on this thread, restored afterwards
       StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
       int ret;
       AdminDevice11   stmt   = new AdminDevice11();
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
      AdminDevice11   stmt   = new AdminDevice11();
      return( stmt.executeStatement(sqlExceptionFilter,false,true) );
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter sqlExceptionFilter)
      throws PersistenceException {
      // Run with the enterprise migration executer on this thread, restored afterwards
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      int ret;
      AdminDevice11   stmt   = new AdminDevice11();
      try {
         ret = stmt.executeStatement(sqlExceptionFilter, false, true);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   /**
    * Left empty since the ALTER text contains no ? placeholders.
    */
   protected void setParameters( PreparedStatement statement )
      throws SQLException {
   }
}
