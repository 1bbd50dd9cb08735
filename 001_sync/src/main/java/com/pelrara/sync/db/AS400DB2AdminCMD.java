package com.pelrara.sync.db;

import com.pelrara.sync.db.queries.AS400SelectTables;
import com.pelrara.sync.logging.XLog;

import java.io.IOException;

/**
 * this class exists to provide a means to access the AS/400 CL command line
 * utility from java.
 *
 */
public final class AS400DB2AdminCMD
{
   private AS400DB2AdminCMD() {}

   /**
    * This function performs a system Reorg command on the table to help
    * reclaim disk space.
    * @param table_name The name of the user/tss table to be operated on.
    */
   @SuppressWarnings("deprecation")
   public static void ReorgTable( String table_name )
   {
      try
      {
         AS400SelectTables.ResultRow rr = AS400SelectTables.getOneRow( table_name );
         // A table not found in the catalog is only logged as a warning, and no command runs.
         if ( null == rr )
         {
            if ( XLog.isLoggable( XLog.WARNING ) )
               XLog.zIMPLwarning("com.pelrara.sync.db", "AS400DB2AdminCMD", "ReorgTable", 33, 0,
                  "Can not find table " + table_name + ".");
            return;
         }

         String clCommand = null;
         try
         {
            String schemaName = PersistentStore.getDB2SchemaName(); //Need to get schema name, not user name for cl command
            // The command uses the DB2 schema and the system table name, not the SQL table name.
            clCommand = "system RGZPFM FILE(" + schemaName + "/" + rr.system_table_name + ") ALWCANCEL(*YES) LOCK(*EXCLRD)";
            // The process is started without waiting for it and its exit status is never checked,
            // so a reorg failure does not show up here.
            Runtime.getRuntime().exec( clCommand );
         }
         catch ( IOException ioe )
         {
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.db", "AS400DB2AdminCMD", "ReorgTable", 47, 0,
                  "Error on exec() method for command " + clCommand, ioe);
            }
         }
      }
      catch ( PersistenceException e )
      {
         if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.db", "AS400DB2AdminCMD", "ReorgTable", 52, 0, e);
         }
      }
   }
}
