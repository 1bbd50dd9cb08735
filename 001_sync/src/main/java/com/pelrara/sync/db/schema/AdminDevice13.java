/*
 * Adds the DEVPAPPLEVELPWSTRENGTH column, a one-character VARCHAR with no DEFAULT clause, to the
 * device table, so existing rows hold NULL. getSqlString picks the ALTER text by database type.
 * Each static method makes a one-use statement and runs it on the current default executer or, in
 * the migration variants, on an EnterpriseMigrationStatementExecutor reset in finally. The int
 * result comes back unchanged.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice13
        extends AbstractUpdateStatement {
    /**
     * Identical texts for all but AS400, whose text adds a CCSID clause after VARCHAR(1).
     */
    private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVPAPPLEVELPWSTRENGTH VARCHAR(1)";
    private static final String s_SQLServer = "ALTER TABLE device ADD DEVPAPPLEVELPWSTRENGTH VARCHAR(1)";
    private static final String s_MySQL = "ALTER TABLE device ADD DEVPAPPLEVELPWSTRENGTH VARCHAR(1)";
    private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVPAPPLEVELPWSTRENGTH VARCHAR(1)";
    private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVPAPPLEVELPWSTRENGTH VARCHAR(1)  CCSID 1208 ";

    public String getSqlString()
    {
        // AS400 is checked first, so it takes precedence over isDB2 if both hold. A connection
        // matching none of the four checks receives s_SQLDB2. For example, a MySQL connection
        // misses the first three tests and gets s_MySQL.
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
    * Repeating the call once the column exists makes the database reject the ALTER as a duplicate
    * column.
    */
   public static int execute()
      throws PersistenceException {
      AdminDevice13   stmt   = new AdminDevice13();
      return( stmt.executeStatement(false,true) );
   }

    /**
     * The setter runs before the try, so the finally reset covers every exit from
     * executeStatement, including a thrown PersistenceException. Both flags are false in this
     * variant.
     */
    public static int executeEnterpriseMigration()
       throws PersistenceException {
       // Run with the enterprise migration executer on this thread, restored afterwards
       StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
       int ret;
       AdminDevice13   stmt   = new AdminDevice13();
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
      AdminDevice13   stmt   = new AdminDevice13();
      return( stmt.executeStatement(sqlExceptionFilter,false,true) );
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter sqlExceptionFilter)
      throws PersistenceException {
      // Run with the enterprise migration executer on this thread, restored afterwards
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      int ret;
      AdminDevice13   stmt   = new AdminDevice13();
      try {
         ret = stmt.executeStatement(sqlExceptionFilter, false, true);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   /**
    * Empty, because the ALTER text has no ? placeholders.
    */
   protected void setParameters( PreparedStatement statement )
      throws SQLException {
   }
}
