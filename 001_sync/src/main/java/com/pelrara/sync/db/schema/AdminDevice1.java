/*
 * Adds the DEVCDEVICEENCRYPTED column, a two-character VARCHAR with a DEFAULT clause, to the
 * device table. getSqlString picks the ALTER text by database type. Each static entry point builds
 * a fresh statement and runs it once, either on the current default executer or, in the migration
 * variants, on an EnterpriseMigrationStatementExecutor that is reset in finally. The int from
 * executeStatement is returned unchanged.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice1
   extends AbstractUpdateStatement {
    /**
     * The DB2, SQL Server, MySQL and Cloudscape texts are identical. Only the AS400 text differs,
     * adding a CCSID clause between the column type and DEFAULT.
     */
    private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVCDEVICEENCRYPTED VARCHAR(2)DEFAULT''";
    private static final String s_SQLServer = "ALTER TABLE device ADD DEVCDEVICEENCRYPTED VARCHAR(2)DEFAULT''";
    private static final String s_MySQL = "ALTER TABLE device ADD DEVCDEVICEENCRYPTED VARCHAR(2)DEFAULT''";
    private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVCDEVICEENCRYPTED VARCHAR(2)DEFAULT''";
    private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVCDEVICEENCRYPTED VARCHAR(2)  CCSID 1208 DEFAULT''";

    public String getSqlString()
    {
        // AS400 is tested before plain DB2, so an AS400 connection gets the CCSID text even if
        // isDB2 would also hold for it. A connection that matches none of the four checks falls
        // through to the DB2 text. For example, a MySQL connection fails the first three tests and
        // gets s_MySQL.
        if (isAS400DB2())
        { return (s_SQLDB2AS400); }
        else{
            if (isDB2()) {
                return( s_SQLDB2 );
            } else  if (isCloudscape()) {
                return (s_SQLCloudscape);
            } else  if (isMySQL()) {
                return (s_MySQL);
            } else {
                return( s_SQLDB2 );
            }
           }
    }

   /**
    * A second run against the same table makes the database reject the ALTER, because the column
    * already exists.
    */
   public static int execute()
      throws PersistenceException {
      AdminDevice1   stmt   = new AdminDevice1();
      return( stmt.executeStatement(false,true) );
   }

   /**
    * The setter sits outside the try, so the finally reset covers every exit once executeStatement
    * is entered, including a thrown PersistenceException. This variant passes false for both
    * flags.
    */
   public static int executeEnterpriseMigration()
      throws PersistenceException {
      // Run with the enterprise migration executer on this thread, restored afterwards
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      int ret;
      AdminDevice1   stmt   = new AdminDevice1();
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
      AdminDevice1   stmt   = new AdminDevice1();
      return( stmt.executeStatement(sqlExceptionFilter,false,true) );
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter sqlExceptionFilter)
      throws PersistenceException {
      // Run with the enterprise migration executer on this thread, restored afterwards
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      int ret;
      AdminDevice1   stmt   = new AdminDevice1();
      try {
         ret = stmt.executeStatement(sqlExceptionFilter, false, true);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   /**
    * Nothing to bind, as the ALTER text has no ? placeholders.
    */
   protected void setParameters( PreparedStatement statement )
      throws SQLException {
   }
}
