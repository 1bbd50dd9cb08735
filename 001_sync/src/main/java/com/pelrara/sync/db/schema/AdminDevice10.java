/*
 * Adds the DEVPAPPLEVELPWTIMEOUT column, a VARCHAR(7) with no DEFAULT clause, to the device table,
 * so existing rows hold NULL in it. getSqlString chooses the ALTER text from the connection's
 * database type. Each static method builds a one-use statement and runs it on the current default
 * executer or, in the migration variants, on an EnterpriseMigrationStatementExecutor that is reset
 * in finally. The int result is handed back as is.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice10
   extends AbstractUpdateStatement {
    /**
     * All texts but the AS400 one are the same. The AS400 text appends a CCSID clause after the
     * type.
     */
    private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVPAPPLEVELPWTIMEOUT VARCHAR(7)";
    private static final String s_SQLServer = "ALTER TABLE device ADD DEVPAPPLEVELPWTIMEOUT VARCHAR(7)";
    private static final String s_MySQL = "ALTER TABLE device ADD DEVPAPPLEVELPWTIMEOUT VARCHAR(7)";
    private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVPAPPLEVELPWTIMEOUT VARCHAR(7)";
    private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVPAPPLEVELPWTIMEOUT VARCHAR(7)  CCSID 1208 ";

    public String getSqlString()
    {
        // The AS400 check comes first, so it wins over isDB2 if both would hold. Any database not
        // matched by the four checks gets s_SQLDB2. For example, a Cloudscape connection fails
        // isAS400DB2 and isDB2, then matches isCloudscape.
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
    * Running it again once the column exists makes the database reject the ALTER as a duplicate
    * column.
    */
   public static int execute()
      throws PersistenceException {
      AdminDevice10   stmt   = new AdminDevice10();
      return( stmt.executeStatement(false,true) );
   }

   /**
    * Because the setter is outside the try, the finally reset runs on every exit from
    * executeStatement, including a PersistenceException. Both flags are false here.
    */
   public static int executeEnterpriseMigration()
      throws PersistenceException {
      // Run with the enterprise migration executer on this thread, restored afterwards
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      int ret;
      AdminDevice10   stmt   = new AdminDevice10();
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
      AdminDevice10   stmt   = new AdminDevice10();
      return( stmt.executeStatement(sqlExceptionFilter,false,true) );
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter sqlExceptionFilter)
      throws PersistenceException {
      // Run with the enterprise migration executer on this thread, restored afterwards
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      int ret;
      AdminDevice10   stmt   = new AdminDevice10();
      try {
         ret = stmt.executeStatement(sqlExceptionFilter, false, true);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   /**
    * No ? placeholders in the ALTER text, so there is nothing to set.
    */
   protected void setParameters( PreparedStatement statement )
      throws SQLException {
   }
}
