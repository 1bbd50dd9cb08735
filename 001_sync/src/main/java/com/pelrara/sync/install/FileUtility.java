/*
 * Static file-system helpers for installer and uninstaller custom code: recursive delete,
 * recursive copy, single-file copy and delete, text write, and first-line read. Each core method
 * takes a CustomError logger and catches every Exception itself. It passes the exception to
 * InstallLogger.logError, so callers never see a throw and learn of failure only from the log. The
 * String and proxy overloads at the end only build File objects or fetch the CustomError service,
 * then delegate to the core methods. directoryCopy recurses through itself and ends in copyFile
 * for each regular file.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;

public class FileUtility {

   /**
    * Platform path separator, used by directoryCopy to join a destination directory and a child
    * name.
    */
   private static final String FS = System.getProperty("file.separator");

   /**
    * This method will delete the entire contents of a directory, as well as the directory. Any non file entries
    * encountered (e.g. pipes) anywhere in the tree will be deleted.
    * 
    * @param dir a rooted file tree
    * @param logger CustomError object to log info, warning, and error messages
    */
   public static void deleteDirectory(final File dir, CustomError logger) {
      try {
         // A null or missing target counts as already deleted, and nothing is logged.
         if(dir == null || !dir.exists()) {
            return;
         }
         // A plain file is deleted directly, which is also where the recursion stops at each leaf.
         if(dir.isFile()) {
            dir.delete();
            return;
         }
         // else we have a directory.
         final File[] fileList = dir.listFiles();
         // listFiles returns null when the directory cannot be listed; one delete is then
         // attempted, which can only succeed if the directory is in fact empty.
         if(fileList == null) {
            // contents could not be listed, just try to delete it and quit here
            dir.delete();
            return;
         }
         // recursively call to its children.
         final int length = fileList.length;
         // Depth-first order: every child is removed before its parent, so the final delete sees
         // an empty directory. Each child goes through the same file or directory checks.
         for(int i = 0; i < length; i++) {
            deleteDirectory(fileList[i], logger);
         }
         // now the directory is empty, delete it and quit.
         dir.delete();
      }
      catch(Exception ex) {
         // Each recursive call has its own try, so a child that throws is logged there and the
         // parent loop carries on with the next sibling.
         InstallLogger.logError("FileUtility:deleteDirectory", ex, logger);
      }
   }

   /**
    * Copies a whole tree and keeps its directory structure, with includeDirectories set to true.
    */
   public static void directoryCopy(File sourceDir, File destinationDir, CustomError logger) {
      directoryCopy(sourceDir, destinationDir, true, logger);
   }

   /**
    * With includeDirectories true, destinationDir mirrors the source tree; with false, files from
    * every nested directory land flat in destinationDir. Example: a/x.txt and a/b/y.txt copied to
    * d give d/x.txt and d/b/y.txt when true, and d/x.txt and d/y.txt when false. A later file with
    * the same name replaces an earlier one.
    */
   public static void directoryCopy(File sourceDir, File destinationDir, boolean includeDirectories, CustomError logger) {
      try {
         // A missing or unreadable source is skipped without logging.
         if(sourceDir == null || !sourceDir.exists() || !sourceDir.canRead()) {
            return;
         }
         // A single file may be passed as the source; destinationDir is then used as the exact
         // target path, not as a folder to copy into.
         if(sourceDir.isFile()) {
            copyFile(sourceDir, destinationDir, logger);
            return;
         }
         File[] dirList = sourceDir.listFiles();
         // create the empty destination dir if the source dir is empty.
         if(includeDirectories && dirList.length == 0) {
            destinationDir.mkdirs();
         }

         for(int i = 0; i < dirList.length; i++) {
            File source = dirList[i];
            // cycle through nested directories
            if(source.isDirectory() && !includeDirectories) {
               directoryCopy(source, destinationDir, includeDirectories, logger);
            }
            else {
               // The child's name is appended to the destination path, and the three-argument
               // overload recurses with includeDirectories true.
               File destination = new File(destinationDir.getAbsolutePath() + FS + source.getName());
               directoryCopy(source, destination, logger);
            }
         }
      }
      catch(Exception ex) {
         // Only this level's failure is logged; files already copied stay in place.
         InstallLogger.logError("FileUtility:directoryCopy", ex, logger);
      }
   }

   /**
    * Copies bytes in 1024-byte chunks. An existing destination file is truncated and replaced, not
    * appended to.
    */
   public static void copyFile(File sourceFile, File destinationFile, CustomError logger) {
      try {
         // Only existing regular files are copied; directories and missing sources return without
         // logging.
         if(sourceFile == null || !sourceFile.exists() || !sourceFile.isFile()) {
            return;
         }
         // before we try and create the file, assure the destination directory exists.
         final File parent = destinationFile.getParentFile();
         // mkdirs creates the whole missing chain of parents, so copying into a fresh tree works.
         if(parent != null && !parent.exists()) {
            parent.mkdirs();
         }

         // open streams
         final FileInputStream reader = new FileInputStream(sourceFile);
         final FileOutputStream writer = new FileOutputStream(destinationFile);
         final byte[] buf = new byte[1024];
         // read returns -1 at end of stream; otherwise exactly num bytes are written. Example: a
         // 2500-byte file is read as 1024, 1024 and 452 bytes, then -1.
         int num = reader.read(buf);
         while(num != -1) {
            writer.write(buf, 0, num);
            num = reader.read(buf);
         }
         // cleanup
         reader.close();
         writer.close();

      }
      catch(Exception ex) {
         InstallLogger.logError("FileUtility:CopyFile", ex, logger);
      }
   }

   /**
    * Deletes only an existing regular file. Directories are left alone; deleteDirectory handles
    * those.
    */
   public static void deleteFile(File sourceFile, CustomError logger) {
      try {
         if(sourceFile != null && sourceFile.exists() && sourceFile.isFile()) {
            sourceFile.delete();
         }
      }
      catch(Exception ex) {
         InstallLogger.logError("FileUtility:deleteFile", ex, logger);
      }
   }

   /**
    * append true adds data to the end of an existing file, and false replaces its contents.
    * Missing parent directories are created first.
    */
   public static void writeFile(File file, String data, boolean append, CustomError logger) {
      try {
         // before we try and create the file, assure the destination directory exists.
         final File parent = file.getParentFile();
         if(parent != null && !parent.exists()) {
            parent.mkdirs();
         }
         // open streams
         final FileWriter out = new FileWriter(file, append);
         out.write(data);

         // cleanup
         out.close();
      }
      catch(Exception ex) {
         InstallLogger.logError("FileUtility:writeFile", ex, logger);
      }
   }

   /**
    * Returns the first line trimmed of surrounding whitespace. It returns "" when the file is
    * null, missing, not a regular file, empty or unreadable, so callers cannot tell these cases
    * from a blank first line.
    */
   public static String getFirstLine(File file, CustomError logger) {
      String line = "";

      try {
         if(file == null || !file.exists() || !file.isFile()) {
            return "";
         }

         final BufferedReader in = new BufferedReader(new FileReader(file));
         line = in.readLine();
         in.close();

      }
      catch(Exception ex) {
         InstallLogger.logError("FileUtility:getFirstLine", ex, logger);
      }
      // line is null only when readLine hits an empty file; an exception leaves it at its initial
      // "".
      if(line == null) {
         line = "";
      }
      return line.trim();
   }

   // Install/Uninstall environment specific methods

   public static void directoryCopy(String sourceDir, String destinationDir, CustomError logger) {
      // The String paths are wrapped in File objects, and the structured copy with
      // includeDirectories true is used.
      directoryCopy(new File(sourceDir), new File(destinationDir), logger);
   }

   /**
    * The proxy overloads cast the proxy's CustomError service and pass it as the logger. If the
    * service is null, InstallLogger skips logging.
    */
   public static void directoryCopy(String sourceDir, String destinationDir, InstallerProxy proxy) {
      directoryCopy(new File(sourceDir), new File(destinationDir), (CustomError)proxy.getService(CustomError.class));
   }

   public static void directoryCopy(String sourceDir, String destinationDir, UninstallerProxy proxy) {
      directoryCopy(new File(sourceDir), new File(destinationDir), (CustomError)proxy.getService(CustomError.class));
   }

   /**
    * These two overloads expose the includeDirectories choice to installer and uninstaller code.
    */
   public static void directoryCopy(File sourceDir, File destinationDir, boolean includeDirectories, InstallerProxy proxy) {
      directoryCopy(sourceDir, destinationDir, includeDirectories, (CustomError)proxy.getService(CustomError.class));
   }

   public static void directoryCopy(File sourceDir, File destinationDir, boolean includeDirectories, UninstallerProxy proxy) {
      directoryCopy(sourceDir, destinationDir, includeDirectories, (CustomError)proxy.getService(CustomError.class));
   }

   public static void deleteDirectory(File dir, InstallerProxy proxy) {
      deleteDirectory(dir, (CustomError)proxy.getService(CustomError.class));
   }

   public static void deleteDirectory(File dir, UninstallerProxy proxy) {
      deleteDirectory(dir, (CustomError)proxy.getService(CustomError.class));
   }

   public static void copyFile(File sourceFile, File destinationFile, InstallerProxy proxy) {
      copyFile(sourceFile, destinationFile, (CustomError)proxy.getService(CustomError.class));
   }

   public static void copyFile(File sourceFile, File destinationFile, UninstallerProxy proxy) {
      copyFile(sourceFile, destinationFile, (CustomError)proxy.getService(CustomError.class));
   }

   public static void deleteFile(File sourceFile, InstallerProxy proxy) {
      deleteFile(sourceFile, (CustomError)proxy.getService(CustomError.class));
   }

   public static void deleteFile(File sourceFile, UninstallerProxy proxy) {
      deleteFile(sourceFile, (CustomError)proxy.getService(CustomError.class));
   }

   public static void writeFile(File file, String data, boolean append, UninstallerProxy proxy) {
      writeFile(file, data, append, (CustomError)proxy.getService(CustomError.class));
   }

   public static void writeFile(File file, String data, boolean append, InstallerProxy proxy) {
      writeFile(file, data, append, (CustomError)proxy.getService(CustomError.class));
   }

   public static String getFirstLine(File file, InstallerProxy proxy) {
      return getFirstLine(file, (CustomError)proxy.getService(CustomError.class));
   }
}
