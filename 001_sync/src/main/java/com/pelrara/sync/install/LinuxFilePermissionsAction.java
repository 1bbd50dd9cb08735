/*
 * Install action that hands ownership of each partition's configuration file and data folders to
 * the configured user and group, by running chown and chmod commands. Partitions come from
 * PartitionManager; per-partition user and group variables override the global ones when set.
 * Uninstall reassigns only notes.ini, only for partitions marked uninstallServer, and only to the
 * global user and group. execCommand starts each process and returns without waiting; helper
 * threads read its output.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

public class LinuxFilePermissionsAction extends CustomCodeAction {

   @Override
   public void install(InstallerProxy ip) throws InstallException {
      // Traces that the action is running.
      InstallLogger.trace("LinuxFilePermissionsAction", ip.getValue("trace.executeAction"), ip);
      try {
         final Iterator<Partition> partitions = PartitionManager.getPartitionsByValue();
         while(partitions.hasNext()) {
            Partition p = partitions.next();
            // Variable names carry the partition number; for partition 2, $LINUX_USER_NAME_2$ is
            // read. A null or empty result falls back to $LINUX_USER_NAME$, and the group works
            // the same way.
            String notesUser = ip.substitute("$LINUX_USER_NAME_" + p.partitionNumber + "$");
            String notesGroup = ip.substitute("$LINUX_GROUP_NAME_" + p.partitionNumber + "$");
            if (null == notesUser || notesUser.isEmpty()) {
               notesUser = ip.substitute("$LINUX_USER_NAME$");
            }
            if (null == notesGroup || notesGroup.isEmpty()) {
               notesGroup = ip.substitute("$LINUX_GROUP_NAME$");
            }
            // Owner and group are joined as user:group. Example: user u and group g give "chown
            // u:g <notesINIDirectory>/notes.ini".
            execCommand("chown " + notesUser + ":" + notesGroup + " " + p.notesINIDirectory + "/notes.ini");
            execCommand("chown " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/deviceConfig.dtd");
            // Only the traveler folder gets both recursive ownership and recursive chmod 755
            // (owner rwx, group and others r-x).
            execCommand("chown -R " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/traveler/");
            execCommand("chmod -R 755 " + p.dataDirectory + "/traveler/");
            // The folder is chowned without -R, so only the folder entry changes, while its
            // traveler subfolder below is chowned recursively.
            execCommand("chown " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/IBM_TECHNICAL_SUPPORT/");
            execCommand("chown -R " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/IBM_TECHNICAL_SUPPORT/traveler/");
            // Parent folders down to html and applications are chowned one level at a time. The
            // contents of travelerclients and eclipse are chowned recursively with -R.
            execCommand("chown " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/domino/");
            execCommand("chown " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/domino/html/");
            execCommand("chown -R " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/domino/html/travelerclients/");
            execCommand("chown " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/domino/workspace/");
            execCommand("chown " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/domino/workspace/applications/");
            execCommand("chown " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/domino/workspace/.config/");
            execCommand("chown -R " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/domino/workspace/applications/eclipse");
            execCommand("chown " + notesUser + ":" + notesGroup + " " + p.dataDirectory + "/domino/workspace/.config/config.ini");
         }
      }
      catch(Exception ex) {
         // An exception from any exec stops the remaining commands and partitions; it is logged
         // under a localized description.
         InstallLogger.logError(ip.getValue("trace.exceptionCaught"), ex, ip);
      }
   }

   @Override
   public void uninstall(UninstallerProxy up) throws InstallException {
      try {
         final Iterator<Partition> ps = PartitionManager.getPartitionsByValue();
         // Uninstall reads only the global user and group, not the per-partition overrides.
         String notesUser = up.substitute("$LINUX_USER_NAME$");
         String notesGroup = up.substitute("$LINUX_GROUP_NAME$");
         while(ps.hasNext()) {
            Partition p = ps.next();
            // Partitions not marked for server uninstall are left untouched.
            if(p.uninstallServer) {
               execCommand("chown -R " + notesUser + ":" + notesGroup + " " + p.notesINIDirectory + "/notes.ini");
            }
         }
      }
      catch(Exception ex) {
         InstallLogger.logError(up.getValue("trace.exceptionCaught"), ex, up);
      }

   }

   @Override
   public String getInstallStatusMessage() {
      // Both status messages are empty strings.
      return ""; // $NON-NLS-1$
   }

   @Override
   public String getUninstallStatusMessage() {
      return ""; // $NON-NLS-1$
   }

   /**
    * Runtime.exec(String) splits the command on whitespace and runs it without a shell, so no
    * quoting or wildcards are interpreted. The method returns right after starting the two reader
    * threads.
    */
   public static void execCommand(String command) throws IOException {
      Process process;
      process = Runtime.getRuntime().exec(command);
      StreamHandler handleErrors = new StreamHandler(process.getErrorStream());
      StreamHandler handleStdout = new StreamHandler(process.getInputStream());

      handleErrors.start();
      handleStdout.start();
   }

   /**
    * Drains a process stream line by line on its own thread, copying lines to the optional output.
    * The single-argument constructor used here discards them. Exceptions end the thread quietly.
    */
   private static class StreamHandler extends Thread {
      InputStream input;
      OutputStream output = null;

      public StreamHandler(InputStream is) {
         input = is;
      }

      public StreamHandler(InputStream is, OutputStream redirect) {
         input = is;
         output = redirect;
      }

      @Override
      public void run() {
         try {
            PrintWriter writer = null;

            if(output != null) {
               writer = new PrintWriter(output);
            }

            InputStreamReader isr = new InputStreamReader(input);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while((line = br.readLine()) != null) {
               if(writer != null) {
                  writer.println(line);
                  writer.flush();
               }
            }
         }
         catch(Exception e) {

         }
      }
   }
}
