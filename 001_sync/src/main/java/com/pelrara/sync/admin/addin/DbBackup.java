/*
 * Backs up the Derby database to a location taken from the command line, or prints usage for
 * "Help", "?" or an empty command line. process checks the first parameter, then hands the whole
 * parameter text to backup, which prints a start message and an end message around
 * DerbyBackupDB.execute. The return code is kept in the field rc: 0 on success, 1 when no
 * parameter is given, otherwise the value from printException.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.db.queries.DerbyBackupDB;
import com.pelrara.sync.util.MsgResource;

public class DbBackup extends AbstractAddinCommand {
    
   int rc = 0;
   String userId;
   /**
    * Set only on the paths that report a missing parameter; backup's finally block prints it if it
    * is non-null.
    */
   String msg;

   public DbBackup() {
      super( "DbBackup", "NTS_HELP_DBBACKUP", "NTS_USAGE_DBBACKUP" );
      setDebugCommand(true);
   }

   @Override
   public int process() {

      try {
         
         // With no parameter at all, the NTS_ADMN_509 message and the usage are printed and 1 is
         // returned.
         if ( hasMoreParameters() ) {
            String subCommand = nextParameter();
            if ( "Help".equalsIgnoreCase(subCommand) || "?".equals(subCommand)) {
               usage();
               return rc;
            }
            // getAllParameters starts again at the first parameter, so the whole rest of the line
            // (a location with spaces too) is the backup location.
            rc =  backup( getAllParameters() );
            return rc;
         } else {
            msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
            printMessage( msg );
            usage();
            rc = 1;
         }
      } catch( IllegalArgumentException iaex ) {
         msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
         rc = printException(msg, iaex);
      } catch ( Exception ex ) {
         rc = printException( ex );
      }
      return rc;
   }

   private int backup ( String backupLocation ) {
      try {
         printMessage( MsgResource.getMessage( "NTS_ADMN_550", backupLocation ));
         DerbyBackupDB.execute( backupLocation );
         printMessage( MsgResource.getMessage( "NTS_ADMN_551", backupLocation ));
      } catch ( Exception ex ) {
         // A failed backup skips the completion message; rc takes the code from printException.
         rc = printException( ex );
      } finally {
         if ( null != msg ) {
            printMessage( msg );
         }
      }
      return rc;
   }

   @Override
   protected com.pelrara.sync.admin.addin.AbstractAddinCommand.Remoteability getRemoteability() {
      return Remoteability.IndividualServer;
   }

}
