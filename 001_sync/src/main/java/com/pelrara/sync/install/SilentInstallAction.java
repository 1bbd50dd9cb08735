/*
 * Checks a silent install before it runs and sets up installer variables for later steps. install
 * runs a fixed sequence of gates: license acceptance, back-level detection, fix-pack
 * prerequisites, the server version, the root user, the program directory, data partitions and the
 * external URL. A failing gate prints a short console notice, appends details and an environment
 * dump to errorLogFile, then aborts. Passing gates set variables such as $DOMINO_VERSION$,
 * $USER_MAGIC_FOLDER_1$, $USER_MAGIC_FOLDER_2$ and $NOTES_INI_DIR$, and rebuild PartitionManager's
 * static partition list. The static helpers all share errorLogFile, which install resolves before
 * anything writes to it.
 */
package com.pelrara.sync.install;

import com.pelrara.sync.util.Version;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class SilentInstallAction extends CustomCodeAction
{

  //Using custom messages so I have to use my own location of the log file
  // so I have a reference to it.
 static String errorLogFile =  "$INSTALLER_LAUNCH_DIR$/InstallerError.log";

  /**
   * Every console notice in this class goes to the installer's own output stream through
   * reportConsoleMessage.
   */
  private static final PrintStream console = IASys.out;
  
    public void install (InstallerProxy ip)
    throws InstallException
  {
    InstallLogger.trace("SilentInstallAction", ip.getValue("trace.executeAction"), ip);
    
    // Resolves $INSTALLER_LAUNCH_DIR$ once and stores the result back in the static field.
    // logFatalError and dumpEnvironment open this path, so any call made before this line would
    // use the literal, unsubstituted text as a file name. After this line the field holds a
    // concrete path.
    errorLogFile = ip.substitute( errorLogFile );

    reportConsoleMessage("");
    // Prints a banner of product name and version plus the build level, so the console output
    // records which build ran.
    reportConsoleMessage( ip.substitute("$PRODUCT_NAME$ $PRODUCT_VERSION_NUMBER$") + " build " + Version.getBuildLevel() );
    reportConsoleMessage("");
    reportConsoleMessage( "Silent install started.." );
    reportConsoleMessage("");
    
    try
    {
        // Check whether the license was accepted or not
        if ( !"true".equalsIgnoreCase( ip.substitute("$ACCEPT_LICENSE$") ) )
        {
            reportConsoleMessage( "Error: License not accepted");
            reportConsoleMessage("");
            reportConsoleMessage( "See log file for details:  " + errorLogFile);
            reportConsoleMessage("");
            reportConsoleMessage("Installation terminating" );
            
            //write the errors 
            logFatalError( ip.getValue("SilentInstall.error") );
            logFatalError( ip.getValue("SilentInstall.license") );
            // Appends the installer variables and the Java system properties to the same log file,
            // after the fatal messages, so every failure report ends the same way.
            dumpEnvironment(ip);
            // This gate passes 0 to abortInstallation. Every other failing gate in install passes
            // -1.
            ip.abortInstallation(0);        
        }

      // Check for any downrev installation
      String serverInstallType = ip.substitute( "$SERVER_INSTALL_TYPE$" );
      
      // A "backrev" install type goes one of two ways. If $OVERRIDE_BACKREV$ is "true", in any
      // case, the install only logs a warning and goes on. Otherwise it aborts with the back-level
      // message and its resolution text.
      if ( "backrev".equalsIgnoreCase( serverInstallType ) ) 
      {
        // Downrev - warn if newer version
        if ( "true".equalsIgnoreCase( ip.substitute("$OVERRIDE_BACKREV$") ) )
        {
            // the user has opted to over-ride the backrev check
            InstallLogger.logWarning("SilentInstallAction", ip.substitute(ip.getValue("SilentInstall.backrev")), ip);            
        }
        else
        {
            // no over-ride, abort the install
            reportConsoleMessage("Error: Newer installation detected.");
            reportConsoleMessage("");
            reportConsoleMessage( "See log file for details:  " + errorLogFile);
            reportConsoleMessage("");
            reportConsoleMessage("Installation terminating" );
            
            logFatalError( ip.substitute(ip.getValue("SilentInstall.backrev")) );
            logFatalError( ip.substitute(ip.getValue("SilentInstall.backrevResolution")) );
            dumpEnvironment(ip);
            ip.abortInstallation(-1);  
        }
      } 
      
      // Both values are read even when this is not a fix-pack installer. They only matter to the
      // check below.
      String minInstallVersion = ip.substitute( "$MINIMUM_TRAVELER_VERSION$"); //what verison we need
      String serverInstalledVersion = ip.substitute("$SERVER_COMPONENT_VERSION$" ); // what we have
      // If this is an iFix installer, check to make sure that Traveler is already installed
      // Check to see if the Fixpack is valid for this version
      if ( "true".equalsIgnoreCase( ip.substitute("$FIXPACK_INSTALLER$") ) &&
           ( "new".equalsIgnoreCase( serverInstallType ) || 
             Version.versionCompare(serverInstalledVersion, minInstallVersion) < 0 ) )
      {
          reportConsoleMessage("Error: Fix pre-req not met.");
          reportConsoleMessage("");
          reportConsoleMessage( "See log file for details:  " + errorLogFile);
          reportConsoleMessage("");
          reportConsoleMessage("Installation terminating" );

          logFatalError( ip.substitute( ip.getValue("FixpackPrereq.error") ) );
          logFatalError( ip.substitute( ip.getValue("FixpackPrereq.description") ) );
          logFatalError( ip.substitute( ip.getValue("FixpackPrereq.resolution") ) );
          dumpEnvironment(ip);
          ip.abortInstallation(-1);  
      }
      
      // Use the Domino version specified in the properties file if specified
      // Bypass Domino Version check if BYPASS_DOMINO_VERSION_CHECK is true
      String saasInstaller = ip.substitute("$SAAS_INSTALLER$" );
      // Unlike the checks above, this compares with equals, so only lowercase "true" picks the
      // fixed default version and skips the installed-version handling.
      if (saasInstaller != null && saasInstaller.equals("true") )
      {
          //Ignore any installed Domino version and use SC-N
          ip.setVariable("$DOMINO_VERSION$", Version.getDefaultSCNDominoVersion());
      }
      else
      {
          String installedDominoVersion = ip.substitute("$INSTALLED_DOMINO_VERSION$" );
          String bypassDominoVersionCheck = ip.substitute("$BYPASS_DOMINO_VERSION_CHECK$" );   
          
          // A version given in the properties file wins and must pass isValidDominoRelease, or the
          // install aborts. The supported list is set as a variable first so the logged message
          // can show it. With no version given, the bypass flag selects the default version and
          // logs two warnings. With neither, $DOMINO_VERSION$ is left as it was.
          if ( installedDominoVersion != null && !installedDominoVersion.isEmpty( ) ) //specified in the properties file
          {
              if (Version.isValidDominoRelease( installedDominoVersion) )
              {
                  ip.setVariable("$DOMINO_VERSION$", installedDominoVersion );
                  reportConsoleMessage("Using Domino version " + installedDominoVersion + " specified in properties file.");
                  reportConsoleMessage("");
              }
              else
              {
                  ip.setVariable("$SUPPORTED_DOMINO_VERSION$",Version.getSupportedDominoVersions( ) );
                  reportConsoleMessage("Unsupported Domino Version specified in properties file: " + installedDominoVersion);
                  reportConsoleMessage("");
                  reportConsoleMessage( "See log file for details:  " + errorLogFile);
                  reportConsoleMessage("");
                  reportConsoleMessage("Installation terminating" );
                  
                  logFatalError( ip.substitute( ip.getValue("DominoVersion.silent.unsupported") ) );
                  logFatalError( ip.substitute( ip.getValue("DominoVersion.supported") ) );
                  dumpEnvironment(ip);
                  ip.abortInstallation(-1);  
              }
          }
          else if ( bypassDominoVersionCheck != null && bypassDominoVersionCheck.equals( "true" ) )
          {
              ip.setVariable("$DOMINO_VERSION$", Version.getDefaultDominoVersion() );
              reportConsoleMessage("Domino Version not specified in properties file and BYPASS_DOMINO_VERSION_CHECK=true.");
              reportConsoleMessage("");
              reportConsoleMessage("Using default Domino version " + Version.getDefaultDominoVersion());
              reportConsoleMessage("");
              InstallLogger.logWarning("SilentInstallAction", ip.getValue("DominoVersion.silent.notSpecified"), ip); 
              InstallLogger.logWarning("SilentInstallAction", ip.getValue("DominoVersion.usingDefault"), ip); 
          }
      }
    
      // The root check is skipped when os.name contains "Win". Elsewhere it passes when either the
      // stdout or the stderr variable for the whoami step, once trimmed, equals "root", or when
      // $BYPASS_ROOT_CHECK$ is "true".
      if (!System.getProperty("os.name").contains("Win") &&
              !"root".equals(ip.substitute( "$EXECUTE_STDOUT_WHOAMI$").trim()) && 
              !"root".equals(ip.substitute( "$EXECUTE_STDERR_WHOAMI$").trim()) &&
              !"true".equalsIgnoreCase( ip.substitute("$BYPASS_ROOT_CHECK$") ) )
      {
          // NOT ROOT
          reportConsoleMessage("Error: Must run as root user.");
          reportConsoleMessage("");
          reportConsoleMessage( "See log file for details:  " + errorLogFile);
          reportConsoleMessage("");
          reportConsoleMessage("Installation terminating" );
          
          logFatalError( ip.substitute(ip.getValue("SilentInstall.error")) );
          logFatalError( ip.getValue("LinuxCheckRootUserPanel.notRootUser") );
          dumpEnvironment(ip);
          ip.abortInstallation(-1);  
      }        
    
        // Did they specify a valid Domino Program Directory?
        String programDir = ip.substitute("$DOMINO_PROGRAM_DIRECTORY$").trim();
        // Probes for the server executable, named by $DOMINO_APP_NAME$, inside the configured
        // program directory.
        File nserver =  new File( programDir, ip.substitute("$DOMINO_APP_NAME$") );

        // if exactly one traveler instance exists and the program directory is invalid,
        // ignore the directories in the install.properties and use the location from the Registry
       if ( PartitionManager.getPartitionCount() == 1 && !nserver.exists() )
       {
            // Fallback used only when exactly one partition is known and the executable is
            // missing. The program directory then comes from PartitionManager.getProgramPath, and
            // data directory 1 and notes.ini directory 1 come from that partition. The values from
            // the properties file are overwritten. An invalid or missing partition 1 leaves
            // everything as it was.
            Partition p = PartitionManager.getPartition( Integer.valueOf(1) );

            if ( p != null && p.isValid() )
            {
                // found one data dir set from the registry
                // set the paramaters

                ip.setVariable("$DOMINO_PROGRAM_DIRECTORY$", PartitionManager.getProgramPath( (CustomError) ip.getService(CustomError.class) ) );
                ip.setVariable("$DOMINO_DATA_DIRECTORY_1$",p.dataDirectory);
                ip.setVariable("$DOMINO_NOTESINI_DIRECTORY_1$",p.notesINIDirectory );
                
                reportConsoleMessage("Invalid program directory defined in installer.properties.");
                reportConsoleMessage("Found one instance of Traveler already installed.");
                reportConsoleMessage("Installation proceeding using pre-existing install directories.");
                reportConsoleMessage("");

            }         
       }

       // check again after the directory has potentially been reset as a result of finding Traveler in the registry
        programDir = ip.substitute("$DOMINO_PROGRAM_DIRECTORY$").trim();
        // Re-reads the directory because the fallback above may have replaced it. Both the server
        // and the HTTP executables must be regular files, or the install aborts and the directory
        // is logged.
        nserver =  new File( programDir, ip.substitute("$DOMINO_APP_NAME$") );
        File nhttp = new File( programDir, ip.substitute("$HTTP_APP_NAME$") );

        if ( !nserver.exists() || !nserver.isFile() ||
             !nhttp.exists() || !nhttp.isFile())
        {
            // Invalid Directory
            reportConsoleMessage("Error: Invalid directories specified.");
            reportConsoleMessage("");
            reportConsoleMessage( "See log file for details:  " + errorLogFile);
            reportConsoleMessage("");
            reportConsoleMessage("Installation terminating" );
            
            logFatalError( ip.substitute( ip.getValue("SilentInstall.error") ) );
            logFatalError( ip.substitute( ip.getValue("SilentInstall.invalidProgramDir") ) );
            logFatalError( "ProgramDirectory: " + programDir );
            dumpEnvironment(ip);
            ip.abortInstallation(-1);      
        }
        
        // set the domino program directory variable for Partition Manager
        ip.setVariable("$USER_MAGIC_FOLDER_1$", programDir);
        // Stored in a static field, so later PartitionManager calls in the same run see this
        // directory.
        PartitionManager.dominoProgramDirectory = programDir;
        // Here a missing os.name defaults to "Win", so the startup-directory variable is only set
        // when the property is present and does not contain "Win".
        if (!System.getProperty("os.name", "Win").contains("Win")) {
            //Set Linux START_LOCATION
            ip.setVariable("$USER_MAGIC_FOLDER_13$", PartitionManager.getStartupDirectory(programDir));
        }
        // check to see what data partitions were specified
        String dataDir = ip.substitute("$DOMINO_DATA_DIRECTORY_1$").trim();
        boolean validDirFound = false;
        int i=1;
        // Clears any partitions loaded earlier, including the one the fallback used, so the list
        // is rebuilt only from the numbered variables below.
        PartitionManager.removeAll();
        
        // Reads $DOMINO_DATA_DIRECTORY_1$, _2, and so on, and stops at the first one that is empty
        // after trimming. For example, with _1 and _2 set and _3 empty, the loop runs twice. A gap
        // such as a missing _2 hides _3 and every one after it.
        while (dataDir != null && !dataDir.equals(""))  
        {
            // create a new Partition 
            Partition p = new Partition();
            p.dataDirectory = dataDir;
            
            // The notes.ini directory uses the same index as the data directory. When it is blank,
            // it falls back to the data directory itself.
            String iniDir = ip.substitute("$DOMINO_NOTESINI_DIRECTORY_" + i + "$").trim();
            
            if (iniDir != null && !"".equals(iniDir))
                p.notesINIDirectory = iniDir;
            else
                p.notesINIDirectory = dataDir;
            
            // is this a valid partition
            p.validate();
            // Invalid partitions are dropped without a message and the loop goes on. Only valid
            // ones are registered with PartitionManager.
            if ( p.isValid() )
            {
                // sets the data dir and notes ini location
                PartitionManager.setPartition( p );
                
                // Only the first valid partition sets the data-folder and notes.ini variables.
                // Later valid partitions are registered but change neither variable.
                if (!validDirFound)
                {
                    // the first valid partition supplies the data and notes.ini directories
                       ip.setVariable("$USER_MAGIC_FOLDER_2$", p.dataDirectory);
                       ip.setVariable("$NOTES_INI_DIR$", p.notesINIDirectory);
                       
                    validDirFound = true;
                }
            }

            i++;
            // Lowers the loop index for the next pass. trim runs on whatever substitute returns.
            dataDir = ip.substitute("$DOMINO_DATA_DIRECTORY_" + i + "$").trim();
        }

        // make sure we found a valid directory
        if (!validDirFound)
        {
            // Invalid Directory
            reportConsoleMessage("Error: Invalid directories specified.");
            reportConsoleMessage("");
            reportConsoleMessage( "See log file for details:  " + errorLogFile);
            reportConsoleMessage("");
            reportConsoleMessage("Installation terminating" );
                       
            logFatalError( ip.getValue("SilentInstall.error") );
            logFatalError( ip.substitute(ip.getValue("SilentInstall.invalidDirs")) );
            logFatalError( "DOMINO_DATA_DIRECTORY_1: " + ip.substitute("$DOMINO_DATA_DIRECTORY_1$") );
            logFatalError( "DOMINO_NOTESINI_DIRECTORY_1: " + ip.substitute("$DOMINO_NOTESINI_DIRECTORY_1$") );
            dumpEnvironment(ip);
            ip.abortInstallation(-1);              
        }   
        
      // Traces the rebuilt partition list once validation has passed.
      InstallLogger.trace( ip.getValue("trace.validPartitions"), PartitionManager.dumpPartitions(), ip );
      
      // Check to see if an external URL is identified
      String externalUrl = ip.substitute("$NTS_SET_EXTERNAL_URL$" );
      if ( externalUrl != null && externalUrl.length() > 0 )
      {
          if ( !isExternalUrlValid( externalUrl ) )
          {
              reportConsoleMessage("Error: Invalid External URL specified.");
              reportConsoleMessage("");
              reportConsoleMessage( "See log file for details:  " + errorLogFile);
              reportConsoleMessage("");
              reportConsoleMessage("Installation terminating" );
              
              logFatalError( ip.getValue("SilentInstall.error") );
              logFatalError( ip.substitute(ip.getValue("ExternalUrlPanel.validationStatement2")) );
              logFatalError( ip.substitute( ip.getValue("ExternalUrlPanel.urlErrorStatement2") ) );
              dumpEnvironment(ip);
              ip.abortInstallation(-1);              
          }
          else
          {
              if ( !isExternalUrlForTraveler( externalUrl ) )
              {
                  // log an error that we are not pointing to the /traveler path
                  InstallLogger.logError("SilentInstallAction:", ip.substitute(ip.getValue("ExternalUrlPanel.validationStatement2")), ip);
              }
              if ( !isExternalUrlHttps( externalUrl ) )
              {
                  // log an error that we are not using the https protocol
                  InstallLogger.logError("SilentInstallAction:", ip.substitute(ip.getValue("ExternalUrlPanel.validationNotHttpsStatement2")), ip);
              }
          }
      }
    }
    catch (Exception ex)
    {
        // Exceptions and Errors raised inside the checks are logged and not rethrown, so install
        // returns normally after logging.
        InstallLogger.logError(ip.getValue("trace.exceptionCaught"), ex, ip);           
    }
    catch (Error er)
    {
        InstallLogger.logError(ip.getValue("trace.exceptionCaught"), er, ip);         
    }
  }

  @Override
  public void uninstall( UninstallerProxy up )
      throws InstallException
  {
     // loads any traveler partitions found in the registry
     PartitionManager.loadTravelerPartitions(up);
    
     // Must follow loadTravelerPartitions, since it only flags the partitions that load placed in
     // PartitionManager.
     PartitionManager.setAllPartitionUninstallServerFlags();
     
     // Limits the uninstall to the feature named "Server".
     up.setVariable( "$FEATURE_UNINSTALL_LIST$", "Server" );
      
     reportConsoleMessage("");
     reportConsoleMessage( up.substitute("$PRODUCT_NAME$ $PRODUCT_VERSION_NUMBER$") + " build " + Version.getBuildLevel() );
     reportConsoleMessage("");
     reportConsoleMessage( "Silent uninstall started.." );
     reportConsoleMessage("");     
  }

  // Make sure that the External URL is a valid URL
  public static boolean isExternalUrlValid(String urlString) 
  {
      boolean rc = false;
      
      if ( urlString != null )
      {
          try 
          {
              URL url = new URL(urlString);
              String protocol = url.getProtocol();
              rc = "https".equals( protocol ) || "http".equals( protocol );
          } 
          catch (MalformedURLException mue) 
          {
              rc = false;
          }
      }
      
      return rc;
  }
  
  // Make sure that the External URL points to the /traveler path
  public static boolean isExternalUrlForTraveler(String urlString) 
  {
      boolean rc = false;
      
      if ( urlString != null )
      {
          try 
          {
              URL url = new URL(urlString);
              rc = "/traveler".equalsIgnoreCase( url.getPath() );
          } 
          catch (MalformedURLException mue) 
          {
              rc = false;
          }
      }
      
      return rc;
  }
  
  // Make sure that the External URL uses the https protocol
  public static boolean isExternalUrlHttps(String urlString) 
  {
      boolean rc = false;
      
      if ( urlString != null )
      {
          try 
          {
              URL url = new URL(urlString);
              // Null and unparsable input return false. Otherwise the protocol must be https,
              // ignoring case.
              rc = "https".equalsIgnoreCase( url.getProtocol() );
          } 
          catch (MalformedURLException mue) 
          {
              rc = false;
          }
      }
      
      return rc;
  }

  public String getInstallStatusMessage()
  {
    // Returns an empty status message during install.
    return "";
  }

  public String getUninstallStatusMessage()
  {
    return "";
  }
  
  public static void logFatalError(String error)
  {
      try
      {
          // Opens the file in append mode, so messages from every failing gate collect in one file
          // across runs. Each message has a line separator before and after it. Write failures are
          // silently dropped.
          FileWriter fout = new FileWriter( errorLogFile, true );
          
          fout.write( System.getProperty("line.separator") );
          fout.write( error );
          fout.write( System.getProperty("line.separator") );
          
          fout.close();          
      }
      catch (IOException ie)
      {
          // ignore
      } 
  }
    
  public static void reportConsoleMessage(final String message)
  {
      // Writes each message as its own line to the installer console stream.
      console.println(message);
  }
   
  public static void dumpEnvironment(InstallerProxy ip)
  {
      // write out the installer environment into the log file
      try
      {
          // Appends to the same log as logFatalError. It writes a fixed set of installer
          // variables, each on its own line, then every Java system property as key=value. An
          // IOException drops the rest of the dump without a message.
          BufferedWriter fout = new BufferedWriter( new FileWriter( errorLogFile, true ) );
          String ls  = System.getProperty("line.separator");
           
          StringBuilder sb = new StringBuilder(2048);
          
          fout.write(ls);
          fout.write(ls);
          fout.write("*** Installer Properties ***");
          fout.write(ls);
          fout.write(ls);
          
          //we want this on the top of the debug
          fout.write("Traveler Version: " + Version.getVersion());
          fout.write(ls);
          
          // write each of the variables to our log file
          fout.write("Install Type: " + ip.substitute("$INSTALL_TYPE$") );
          fout.write(ls);
          fout.write("FIXPACK_INSTALLER: " + ip.substitute("$FIXPACK_INSTALLER$") );
          fout.write(ls);
          fout.write("Domino Version: " + ip.substitute("$DOMINO_VERSION$") );
          fout.write(ls);
          fout.write("Domino W32 bit: " + ip.substitute("$DOMINO_W32_EXISTS$") );
          fout.write(ls);
          fout.write("Domino U32 bit: " + ip.substitute("$LINUX32$") );
          fout.write(ls);
          fout.write("Installer locale: " + ip.substitute("$INSTALLER_LOCALE$") );
          fout.write(ls);
          fout.write("Installer launch dir: " + ip.substitute("$INSTALLER_LAUNCH_DIR$") );
          fout.write(ls);
          fout.write("Installer temp dir: " + ip.substitute("$INSTALLER_TEMP_DIR$") );
          fout.write(ls);           
          fout.write("DOMINO_PROGRAM_DIRECTORY: " + ip.substitute("$DOMINO_PROGRAM_DIRECTORY$") );
          fout.write(ls);
          fout.write("DOMINO_DATA_DIRECTORY_1Y: " + ip.substitute("$DOMINO_DATA_DIRECTORY_1$") );
          fout.write(ls);
          fout.write("DOMINO_NOTESINI_DIRECTORY_1: " + ip.substitute("$DOMINO_NOTESINI_DIRECTORY_1$") );
          fout.write(ls);
          fout.write("USER_MAGIC_FOLDER_1: " + ip.substitute("$USER_MAGIC_FOLDER_1$") );
          fout.write(ls);
          fout.write("USER_MAGIC_FOLDER_2: " + ip.substitute("$USER_MAGIC_FOLDER_2$") );
          fout.write(ls);
          fout.write("USER_MAGIC_FOLDER_3: " + ip.substitute("$USER_MAGIC_FOLDER_3$") );
          fout.write(ls);
          fout.write("USER_MAGIC_FOLDER_4: " + ip.substitute("$USER_MAGIC_FOLDER_4$") );
          fout.write(ls);
          fout.write("USER_MAGIC_FOLDER_5: " + ip.substitute("$USER_MAGIC_FOLDER_5$") );
          fout.write(ls);
          fout.write("USER_MAGIC_FOLDER_6: " + ip.substitute("$USER_MAGIC_FOLDER_6$") );
          fout.write(ls);
          fout.write("REGISTRY_LOCATION: " + ip.substitute("$REGISTRY_LOCATION$") );
          fout.write(ls);
          fout.write("EXECUTE_STDERR_1: " + ip.substitute("$EXECUTE_STDERR_1$") );
          fout.write(ls);
          fout.write("EXECUTE_STDOUT_1: " + ip.substitute("$EXECUTE_STDOUT_1$") );
          fout.write(ls);
          fout.write("EXECUTE_STDERR_2: " + ip.substitute("$EXECUTE_STDERR_2$") );
          fout.write(ls);
          fout.write("EXECUTE_STDOUT_2: " + ip.substitute("$EXECUTE_STDOUT_2$") );
          fout.write(ls);
          fout.write("EXECUTE_STDERR_LINUX: " + ip.substitute("$EXECUTE_STDERR_LINUX$") );
          fout.write(ls);
          fout.write("EXECUTE_STDOUT_LINUX: " + ip.substitute("$EXECUTE_STDOUT_LINUX$") );
          fout.write(ls);
          fout.write("EXECUTE_STDERR_LS: " + ip.substitute("$EXECUTE_STDERR_LS$") );
          fout.write(ls);
          fout.write("EXECUTE_STDOUT_LS: " + ip.substitute("$EXECUTE_STDOUT_LS$") );
          fout.write(ls);
          fout.write("EXECUTE_STDERR_WHOAMI: " + ip.substitute("$EXECUTE_STDERR_WHOAMI$") );
          fout.write(ls);
          fout.write("EXECUTE_STDOUT_WHOAMI: " + ip.substitute("$EXECUTE_STDOUT_WHOAMI$") );
          fout.write(ls);
          fout.write("LINUX_GROUP_NAME: " + ip.substitute("$LINUX_GROUP_NAME$") );
          fout.write(ls);
          fout.write("LINUX_USER_NAME: " + ip.substitute("$LINUX_USER_NAME$") );
          fout.write(ls);
          fout.write("EXECUTE_STDERR_DOM_ARCH: " + ip.substitute("$EXECUTE_STDERR_DOM_ARCH$") );
          fout.write(ls);
          fout.write("EXECUTE_STDOUT_DOM_ARCH: " + ip.substitute("$EXECUTE_STDOUT_DOM_ARCH$") );
          fout.write(ls);
          fout.write("PS_STDERR: " + ip.substitute("$PS_STDERR$") );
          fout.write(ls);
          fout.write("PS_STDOUT: " + ip.substitute("$PS_STDOUT$") );
          fout.write(ls);
          fout.write(ls);           
          fout.write("*** End Installer Properties ***");
          
          //add the carriage returns to the message in the string builder
          sb.append(ls);
          fout.write(ls);
          
          sb.append("*** Java System Properties ***").append(ls);
          Properties sysProps = System.getProperties();
          Enumeration<Object> keys = sysProps.keys();
          // Properties are written in whatever order the key enumeration gives, which is not
          // sorted.
          while ( keys.hasMoreElements() )
          {
              String key = (String) keys.nextElement();
              sb.append(key).append('=').append( sysProps.getProperty(key) ).append(ls);
          }
          
          fout.write(sb.toString());
          
          fout.write(ls);
          fout.write(ls);
          fout.write("*** End Java System Properties ***");
          fout.write(ls);
          fout.write(ls);
          
          fout.close();
      }
      catch (IOException ie)
      {
          // ignore
      }      
  }
}
