/*
 * Converts five Windows paths (working directory, Java home, Domino version directory, a user
 * folder and the notes.ini directory) to short 8.3 form and stores each in a $NORMALIZED_...$
 * variable. getMSDOSName does each conversion by running a cmd for loop and reading what it
 * prints. If any conversion throws, all five variables are reset to their unconverted paths, so
 * the install goes on with long names.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;

import java.io.IOException;

public class NormalizeWindowsPathAction extends CustomCodeAction {
    public NormalizeWindowsPathAction() {
    }
    
    @Override
    public void install (com.zerog.ia.api.pub.InstallerProxy ip) 
      throws InstallException
    {
        InstallLogger.trace ("NormalizeWindowsPathsAction", ip.getValue ("trace.executeAction"), ip);
        try {
            // store the short (8.3) forms of the paths
            ip.setVariable ("$NORMALIZED_USER_DIR$", getMSDOSName(ip.substitute("$prop.user.dir$")));
            ip.setVariable ("$NORMALIZED_JAVA_DIR$", getMSDOSName(ip.substitute("$prop.java.home$")));
            ip.setVariable ("$NORMALIZED_VERSION_DIR$", getMSDOSName(ip.substitute("$DOMINO_VERSION_DIRECTORY$")));
            ip.setVariable ("$NORMALIZED_MAGIC1_DIR$", getMSDOSName(ip.substitute("$USER_MAGIC_FOLDER_1$")));
            ip.setVariable ("$NORMALIZED_NOTESINI_DIR$", getMSDOSName(ip.substitute("$NOTES_INI_DIR$")));
        } catch (Exception ex) {
            // just set the paths to their defaults so installation will continue
            InstallLogger.logError("NormalizeWindowsPathsAction:install", "Error generating normalized paths, using defaults", ip);
            InstallLogger.logError("NormalizeWindowsPathsAction:install", ex, ip);

            // Overwrites all five, including any already converted before the failure, so the
            // variables never mix short and long forms.
            ip.setVariable ("$NORMALIZED_USER_DIR$", ip.substitute("$prop.user.dir$"));
            ip.setVariable ("$NORMALIZED_JAVA_DIR$", ip.substitute("$prop.java.home$"));
            ip.setVariable ("$NORMALIZED_VERSION_DIR$",  ip.substitute("$DOMINO_VERSION_DIRECTORY$"));
            ip.setVariable ("$NORMALIZED_MAGIC1_DIR$",  ip.substitute("$USER_MAGIC_FOLDER_1$"));
            ip.setVariable ("$NORMALIZED_NOTESINI_DIR$",  ip.substitute("$NOTES_INI_DIR$"));
        }
    }
    
    public static String getMSDOSName (String fileOrDir) 
      throws IOException, InterruptedException
    {
        int nChar;
        // The path goes inside double quotes on the command line, so a quote, CR, LF or NUL would
        // end the quoted argument early or split the command; such paths are refused.
        if (!isQuotablePath(fileOrDir)) {
            throw new IOException("Path contains characters not permitted in a Windows path: " + fileOrDir);
        }
        Runtime rt = Runtime.getRuntime();
        String command = "cmd /c for %I in (\"" + fileOrDir + "\") do @echo %~fsI";

        Process proc  = rt.exec (command);
        proc.waitFor();   
        
        byte[] buf = new byte[65536];
        // A single read of up to 64 KB takes the output; a result of 0 or -1 means nothing was
        // printed and leads to the IOException below.
        nChar = proc.getInputStream().read(buf);
        if (nChar > 0) {
            // Removes every "\r\n" pair, including the line ending that echo adds after the path.
            return (new String(buf,0,nChar)).replaceAll("\\r\\n","");
        }
        
        throw new IOException("Error reading stream data from Windows Command");
    }

    /**
     * Returns false for null or for any path containing a double quote, CR, LF or NUL; an empty
     * string passes.
     */
    private static boolean isQuotablePath(String path) {
        if (path == null) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (ch == '"' || ch == '\r' || ch == '\n' || ch == '\0') {
                return false;
            }
        }
        return true;
    }
    
    public void uninstall(com.zerog.ia.api.pub.UninstallerProxy up) throws InstallException { }

    public java.lang.String getInstallStatusMessage() { return ""; }

    public java.lang.String getUninstallStatusMessage() { return ""; }
}
