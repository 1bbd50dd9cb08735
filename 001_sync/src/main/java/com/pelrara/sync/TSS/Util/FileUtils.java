package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ISyncConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reusable File handling utility methods.
 */
public final class FileUtils {
	/**
	 * Bit set indexed by char value; only ASCII letters, digits and - _ . + are set, so any char
	 * outside them is escaped.
	 */
	static BitSet validFileCharacters = new BitSet(256);
    static {
        for (int i = 'a'; i <= 'z'; i++) validFileCharacters.set(i);
        for (int i='A'; i<='Z'; i++) validFileCharacters.set(i);
        for (int i = '0'; i <= '9'; i++) validFileCharacters.set(i);
        validFileCharacters.set('-');
        validFileCharacters.set('_');
        validFileCharacters.set('.');
        validFileCharacters.set('+');
    }
    
	private FileUtils() {
	}
	
	/**
     * Removes illegal characters from the input, which is expected to be
     * a file system name that is about to be used to create a file directory.
     * All illegal characters are replaced so the resulting file name
     * will be legal on all platforms.
     *
	 * Legal file system characters are guaranteed to be in the set: a-z, A-Z, 0-9, -, _, ., +
	 * All other characters are converted, either to '+' (for space character)
	 *  or  'x14' style of escape sequence where 14 is the hex value of the character.
	 *
	 * @param fileName the StringBuilder holding the string to remove all illegal characters from.
	 *
	 * @param encodedFileName - the resulting file system legal string.  Appending to this reference.
	 */
    public static void removeIllegalChars(StringBuilder fileName, StringBuilder encodedFileName)
    {
       for (int i=0; i < fileName.length(); ++i)
       {
          char c = fileName.charAt(i);
          
          // BitSet.get returns false for indexes past the last set bit, so non-ASCII chars fall
          // through to the hex escape.
          if (validFileCharacters.get(c))
          {
             encodedFileName.append(c);
          }
          else if (c == ' ')
          {
             // Space maps to '+', which is also a legal character, so "a b" and "a+b" both give
             // "a+b".
             encodedFileName.append('+');
          }
          else
          {
             // Escape width varies and has no terminator: ':' becomes "x3A", while U+00E9 becomes
             // "xE9". A literal 'x' is kept as is, so different inputs can give the same output.
             encodedFileName.append('x');
             encodedFileName.append( Integer.toHexString(c).toUpperCase() );
          }
       }
    }

  
    /**
     * Convenience form that returns a new string; a null fileName throws from the StringBuilder
     * constructor.
     */
    public static String removeIllegalChars(String fileName) {
        StringBuilder sbFileName = new StringBuilder(fileName);
        StringBuilder sbEncodedFileName = new StringBuilder();
        FileUtils.removeIllegalChars(sbFileName, sbEncodedFileName);
        return sbEncodedFileName.toString();
    }
    
    /**
     * Given the string in the format of cn=abc/o=x, return only the abc.
     * Handles multiple "!!" delimited fields as well.
     * 
     * @param user_ the string to process
     * @return the common name, or the input unchanged if it does not start with "cn="
     */
    public static String extractCommonName(String user_) {
    	if ( null == user_ ) return null;
    	// The length must exceed 3 so "cn=" alone is returned unchanged, and the prefix match
    	// ignores case.
    	if (user_.length() > 3 && "cn=".equalsIgnoreCase(user_.substring(0, 3))) {
    		int index = user_.indexOf('/');
    		StringBuilder sbUser = new StringBuilder();
    		// Everything up to the first '/' is kept: "cn=abc/o=x" gives "abc", and "cn=abc" with
    		// no slash gives "abc".
    		sbUser.append(user_.substring(3, (-1 == index) ? user_.length() : index));
    		// The first "!!" anywhere in the string is searched for, so the tail after it is
    		// processed recursively: "cn=a/o=x!!cn=b/o=y" gives "a!!b". The first field keeps text
    		// up to its '/', or the whole string if no slash comes before.
    		int indexBangBang = user_.indexOf("!!");
    		// A trailing "!!" with nothing after it adds no field.
    		if ( 0 <= indexBangBang && user_.length() > indexBangBang + "!!".length())
    			sbUser.append("!!").append(extractCommonName(user_.substring(indexBangBang+"!!".length())));
    		return sbUser.toString();
    	}
    	return user_;
    }
    
    /**
     * Create a PrintStream object on the passed in file,
     * and return it.
     * 
     * @param filename The file to open
     * @return the PrintStream object
     * @throws IOException
     */
    public static PrintStream openOutputFilePrintStream(String filename)
        throws IOException
    {
        PrintStream ps = null;
        boolean directory_ok = true;
        String _filename = filename;
        String dirName;
        int indexLastDot;
        // '/' is tried first, then the platform separator, so forward slashes work on any
        // platform.
        int indexLastSlash = _filename.lastIndexOf('/');
        if (-1 == indexLastSlash)
            indexLastSlash = _filename.lastIndexOf(ISyncConstants.FS);
        // With no separator, the file goes in the current directory.
        if (-1 == indexLastSlash)
            dirName = ".";
        else
            dirName = _filename.substring(0, indexLastSlash);
        File logdir = new File(dirName);
        if (!logdir.isDirectory()) {
            // If this fails, the stream is never opened and null is returned after a warning;
            // callers must handle null.
            directory_ok = logdir.mkdirs();
        }
        int maxCount = 10; // Won't bother with more than 10 tries.
        // Up to 10 renames; after that the last name is used even if it exists and is overwritten.
        while (0 < maxCount--)
        {
            try { 
            	File f = new File(_filename);
            	if ( f.exists() )
            	{
            		// file already exists.  Change it.
            		indexLastDot = _filename.lastIndexOf('.');
            		// Only a dot after the last separator counts as an extension: "log/a.txt"
            		// gives "log/a_collision.txt", and each further clash adds another
            		// "_collision".
            		if ( -1 != indexLastDot && indexLastDot >= indexLastSlash)
            			_filename = _filename.substring(0, indexLastDot) + "_collision" + _filename.substring(indexLastDot);
            		else
            			_filename += "_collision";
            	}
            	else
                    break;
            } catch (Exception exr) {
                // On any error, the original name is opened, which may overwrite an existing file.
                _filename = filename;   // whatever it takes
                break;          // can't figure out stuff, so get out of here
            }
        } // while
        if (directory_ok) {
            // Autoflush is off, so output sits in the buffer until flush or close.
            ps = new PrintStream(
                    new BufferedOutputStream(new FileOutputStream(_filename)),
                    false, "UTF-8");
        } else {
			if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.TSS.Util", "FileUtils",
                		"openOutputFilePrintStream", 227, 0,
                		"LNT_LOG_001", _filename, dirName);
            }
        }
        return ps;
    }
	
    /**
     * Safely recursively delete a directory and files in it.
     * The passed in File object can be the directory itself, 
     * or a file.  If a file, it will be deleted and the method
     * will return.
     */
	public static boolean deleteFileOrDir(File f)
	{
	    if (null == f || !f.exists())
		return true;
	    if (f.isDirectory())
	        return deleteDir(f);
	    return f.delete();
	}
	
	/**
	 * Safely recursively delete a directory and files in it.
	 */
    public static boolean deleteDir(File f)
    {
        if (null == f || !f.exists() || !f.isDirectory()) {
            return true;
        }
        // list() returns null on an I/O error; then only the final delete is tried, which fails on
        // a non-empty directory.
        String[] files = f.list();
        if (null != files) {
            for (int i = 0; i < files.length; ++i)
            {
                File fSub = new File(f.getAbsolutePath(), files[i]);
                if (fSub.isDirectory())
                    deleteDir(fSub);
                // Per-entry failures are ignored; only the final delete of f reports success.
                fSub.delete();
            }
        }
        return f.delete();
    }
    
    /**
     * Get total size of a directory and files in it.
     */
    public static long getDirSize(File f)
    {
        // Returns 0 for a missing path or for a plain file, not that file's length.
        if (null == f || !f.exists() || !f.isDirectory()) {
            return 0;
        }
        long _size = 0;
        String[] files = f.list();
        if (null != files)
        {
	        for (int i = 0; i < files.length; ++i)
	        {
	            File fSub = new File(f.getAbsolutePath(), files[i]);
	            if (fSub.isDirectory())
	                _size += getDirSize(fSub);
	            else
	                _size += fSub.length();
	        }
        }
        return _size;
    }
    
    /**
     * See if a directory has a file with a non-zero length.
     */
    public static boolean dirHasAFile(File f)
    {
        if (null == f || !f.exists() || !f.isDirectory()) {
            return false;
        }
        boolean bHasAFile = false;
        String[] files = f.list();
        if (null != files)
        {
	        // Stops at the first non-empty file found at any depth; empty files and empty
	        // subdirectories give false.
	        for (int i = 0; i < files.length && !bHasAFile; ++i)
	        {
	            File fSub = new File(f.getAbsolutePath(), files[i]);
	            if (fSub.isDirectory())
	                bHasAFile = dirHasAFile(fSub);
	            else
	                bHasAFile = (0L < fSub.length());
	        }
        }
        return bHasAFile;
    }
    
    /**
     * Delete the files in a directory that match the pattern and are not newer
     * than olderThan, optionally recursing, then try to delete the directory itself.
     */
    public static boolean deleteFiles(
            File srcDir,
            String fileNameRegEx,
            boolean bRecursive,
            long olderThan 
            )
    {
        if (null == srcDir || !srcDir.exists() || !srcDir.isDirectory()) {
            return true;
        }
        Pattern patt = null;
        // Null or empty regex means all files match. find() matches anywhere in the name, so
        // anchor the pattern for a full-name match.
        if (null != fileNameRegEx && 0 < fileNameRegEx.length())
            patt = Pattern.compile(fileNameRegEx,
                    Pattern.CANON_EQ | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        boolean rc = true;
        String[] files = srcDir.list();
        if (null != files)
        {
	        for (int i = 0; i < files.length; ++i)
	        {
	            File fSubSrc = new File(srcDir.getAbsolutePath(), files[i]);
	            if (fSubSrc.isDirectory())
	            {
	                if (bRecursive)
	                    rc &= deleteFiles(fSubSrc, fileNameRegEx, bRecursive, olderThan);
	            }
	            else
	            {
	                if ((null == patt || patt.matcher(files[i]).find())
	                        && (0 >= olderThan
	                                || fSubSrc.lastModified() <= olderThan))
	                    rc &= fSubSrc.delete();
	            }
	        }
        }
        // Tried even when files remain; it succeeds only if the directory is now empty, and its
        // result is not part of the return value.
        srcDir.delete();
        return rc;
    }

    /**
     * Copy a single file to a destination, creating the parent directories if needed.
     */
    public static void copyFile(File source, File destination, boolean bPreserveLastModifiedTime)
    	throws IOException
    {
    	// A destination with no parent path gives null here and throws NullPointerException.
    	File parent = destination.getParentFile();
    	if (!parent.exists()) {
    		parent.mkdirs();
    	}
    	
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(source));
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(destination));
        int b;
        // Copies one byte per call; the buffered streams keep this from hitting the disk per byte.
        // If the read or write throws, neither stream is closed.
        while ((b = is.read()) != -1) {
            os.write(b);
        }
        is.close();
        os.close();
        if (bPreserveLastModifiedTime) destination.setLastModified(source.lastModified());
    }
   
    /**
     * Recursively move files in a directory to a destination directory.
     */
    public static boolean moveFiles(
            File srcDir,
            File destDir,
            String fileNameRegEx,
            boolean bRecursive,
            long newerThan
            )
    {
        return moveOrCopyFiles(srcDir, destDir, fileNameRegEx, bRecursive, true, newerThan, true);
    }
 
    /**
     * Recursively copy files in a directory to a destination directory.
     */
    public static boolean copyFiles(
            File srcDir,
            File destDir,
            String fileNameRegEx,
            boolean bRecursive,
            long newerThan,
            boolean bPreserveLastModifiedTime
            )
    {
        return moveOrCopyFiles(srcDir, destDir, fileNameRegEx, bRecursive, false, newerThan, bPreserveLastModifiedTime);
    }
 
    /**
     * Recursively copy or move files in a directory to a destination directory.
     */
    private static boolean moveOrCopyFiles(File srcDir, File destDir,
                           String fileNameRegEx,
                           boolean bRecursive,
                           boolean bMove,
                           long newerThan,
                           boolean bPreserveLastModifiedTime)
    {
        if (null == srcDir || !srcDir.exists() || !srcDir.isDirectory() || null == destDir) {
            return true;
        }
        if (!destDir.exists())
        {
        	// Only a failure to create the destination returns false; an existing non-directory
        	// destination returns true with nothing done.
        	if (!destDir.mkdirs())
        		return false;
        }
        if (!destDir.isDirectory())
        	return true;
        Pattern patt = null;
        if (null != fileNameRegEx && 0 < fileNameRegEx.length())
            patt = Pattern.compile(fileNameRegEx,
                    Pattern.CANON_EQ | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        boolean rc = true;
        String[] files = srcDir.list();
        if (null != files)
        {
	        for (int i = 0; i < files.length; ++i)
	        {
	            File fSubSrc = new File(srcDir.getAbsolutePath(), files[i]);
	            File fSubDest = new File(destDir.getAbsolutePath(), files[i]);
	            if (fSubSrc.isDirectory())
	            {
	                if (bRecursive)
	                    rc &= moveOrCopyFiles(fSubSrc, fSubDest, fileNameRegEx, bRecursive, bMove, newerThan, bPreserveLastModifiedTime);
	            }
	            else
	            {
	                if ((null == patt || patt.matcher(files[i]).find())
	                        && (newerThan <= 0
	                                || fSubSrc.lastModified() >= newerThan ))
	                {
	                	if (bMove)
	                        rc &= fSubSrc.renameTo(fSubDest);
	                	else
	                	{
	                		try
	                		{
	                			copyFile(fSubSrc, fSubDest, bPreserveLastModifiedTime);
	                		}
	                		catch (Exception e)
	                		{
	                			rc = false;
	                		}
	                	}
	                }
	            }
	        }
        }
        // The source directory is removed only if now empty, so copying from a non-empty directory
        // leaves it in place.
        srcDir.delete();
        return rc;
    }

    /**
     * Recursively zip up a directory.
     */
	public static boolean zipDir(File fSrc, File fDest)
	{
	    return zipDir(fSrc, fDest, 0);
	}
	
    /**
     * Recursively zip up a directory, then delete it.
     */
    public static boolean zipDir(
            File fSrc, // source directory to zip up
            File fDest, // destination file.  Will add a .zip to the name if the file does not have a .zip ending
            long newerThan
            )
    {
        if (null == fSrc || !fSrc.exists() || !fSrc.isDirectory() || null == fDest) {
            return true;
        }
        ZipOutputStream zout = null;
        try
        {
	        String fDestName;
	        File zipFile;
	        String[] files = fSrc.list();
	        // No zip is written when there is no non-empty file, yet the source is still deleted
	        // below.
	        if (null != files && dirHasAFile(fSrc))
	        {
		        // entry names are relative to the source directory; +1 skips the separator
		        int relativePathSize = fSrc.getAbsolutePath().length() + 1;
	
		        fDestName = fDest.getName();
		        // The zip suffix check ignores case and uses a fixed locale, so "A.ZIP" is kept as
		        // is.
		        if (fDestName.toLowerCase(Locale.ENGLISH).endsWith(".zip"))
		            zipFile = fDest;
		        else
		            zipFile = new File(fDest.getAbsoluteFile() + ".zip");
		        
		        zout = new ZipOutputStream(
		                    new BufferedOutputStream(
		                            new FileOutputStream(zipFile)));
		
		        for (int i = 0; i < files.length; ++i)
		        {
		            File fSub = new File(fSrc.getAbsolutePath(), files[i]);
		            if (fSub.isDirectory())
		                zipDir(fSub, relativePathSize, newerThan, zout);
		            else
		                zipFile(fSub, relativePathSize, newerThan, zout);
		        }
		        zout.close();
		        zout = null;
	        }
	        // Runs after a successful zip and also when nothing was zipped, so the source is
	        // deleted in both cases; an earlier exception skips this.
	        deleteDir(fSrc);
        }
        catch (Exception e)
        {
			if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "FileUtils",
                		"zipDir", 706, 0, e);
            }
            return false;
        }
        finally
        {
        	if (null != zout)
        		try
				{
					zout.close();
				}
				catch (IOException ix)
				{
					if (XLog.isLoggable(XLog.SEVERE)) {
		                XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "FileUtils",
		                		"zipDir", 719, 0, ix);
		            }
				}
        }
        return true;
    }

    private static boolean zipDir(
            File f,
            int relativePathSize,
            long newerThan,
            ZipOutputStream zout
            ) throws IOException
    {
        if (null == f || !f.exists()) {
            return true;
        }
        if (f.isDirectory())
        {
            String[] files = f.list();
            if (null != files)
            {
	            for (int i=0; i < files.length; ++i)
	            {
	                File fSub = new File(f.getAbsolutePath(), files[i]);
	                if (fSub.isDirectory())
	                    zipDir(fSub, relativePathSize, newerThan, zout);
	                else
	                    zipFile(fSub, relativePathSize, newerThan, zout);
	            }
            }
        }
        else
        {
		    zipFile(f, relativePathSize, newerThan, zout);
        }
        return true;
    }
    
    /**
     * Errors are logged and passed on, so an unreadable file makes zipDir fail and keep the source
     * directory.
     */
    private static void zipFile(File f, int relativePathSize, long newerThan, ZipOutputStream zout) throws IOException
    {
        BufferedInputStream bis = null;
        String fileName;
        try
        {
        	// Here only exactly 0 disables the age test; a negative newerThan still passes because
        	// every lastModified is at least 0.
        	if ( f.exists() && (0 == newerThan || f.lastModified() >= newerThan ))
        	{
		        final int BUFFER_SIZE = 1024 * 1024;
		        byte[] data = new byte[BUFFER_SIZE];
		        bis = new BufferedInputStream(new FileInputStream(f), BUFFER_SIZE);
		        int writeCnt = 0;
		        ZipEntry entry;
		        String absolutePath;
		        
		        absolutePath = f.getAbsolutePath();
		        fileName = absolutePath;
		        // Strips the source path and its separator so entries are relative: "/s/d/a.txt"
		        // with a source of "/s" gives "d/a.txt".
		        if (0 < relativePathSize && relativePathSize < fileName.length())
		        	fileName = fileName.substring(relativePathSize);
		        // Zip entry names must use '/', so Windows backslashes are converted.
		        fileName = fileName.replaceAll("\\\\", "/");
		        entry = new ZipEntry(fileName);
		        entry.setTime(f.lastModified());
		        // If the read fails after this, the entry remains in the archive with partial
		        // data.
		        zout.putNextEntry(entry);
		        while ((writeCnt = bis.read(data, 0, BUFFER_SIZE)) != -1)
		        {
		            zout.write(data, 0, writeCnt);
		        }
		        bis.close();
		        bis = null;
        	}
        }
        catch (IOException ix)
        {
			if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "FileUtils",
                		"zipFile", 830, 0, ix);
            }
            throw ix;
        }
        finally
        {
        	if (null != bis)
        		try
				{
					bis.close();
				}
				catch (IOException ix)
				{
					if (XLog.isLoggable(XLog.SEVERE)) {
		                XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "FileUtils",
		                		"zipFile", 842, 0, ix);
		            }
				}
        }
    }

    /**
     * From the directory path of the running traveler binaries passed in,
     * return the java File reference to the saasdir.jar file, by looking
     * at file structure to try and match known/guessed acceptable locations
     *  
     * @param travelerBinaryDir - String path to the location of the traveler binaries
     * @return java.io.File reference to the saasdir.jar object, or null if cannot find it
     */
    public static File getSaasDirJarFile(String travelerBinaryDir)
    {
        // First see if its named the pretty specific way
        // <traveler_binaries>/osgi/saas/eclipse/plugins/com.ibm.domino.saas.corejars_<version>/lib/saasdir.jar
        File pluginDir = new File(travelerBinaryDir + "/osgi/saas/eclipse/plugins");
        if (pluginDir.exists() && pluginDir.isDirectory())
        {
        	// Returns the first matching plugin directory in listFiles order, which is
        	// unspecified; the jar itself is not checked for existence.
        	File[] pluginFiles = pluginDir.listFiles();
        	if ( pluginFiles != null)
        	{
        		for ( int i=0; i<pluginFiles.length; ++i)
        		{
            		// The match is on the full absolute path, so the text could also match in a
            		// parent directory name.
            		if (pluginFiles[i].isDirectory() &&
            			pluginFiles[i].getAbsolutePath().contains("com.ibm.domino.saas.corejars_"))
            			return new File(pluginFiles[i].getAbsolutePath() + "/lib/saasdir.jar");
        		}
        	}
        }
        
        // Then, see if its equally specific, but just using the com.ibm.domino.saas.bhdm_ name
        // <traveler_binaries>/javaddin/shared/eclipse/plugins/com.ibm.domino.saas.bhdm_<version>/lib/saasdir.jar
        pluginDir = new File(travelerBinaryDir + "/javaddin/shared/eclipse/plugins");
        if (pluginDir.exists() && pluginDir.isDirectory())
        {
        	File[] pluginFiles = pluginDir.listFiles();
        	if ( pluginFiles != null)
        	{
        		for ( int i=0; i<pluginFiles.length; ++i)
        		{
            		if (pluginFiles[i].isDirectory() &&
            			pluginFiles[i].getAbsolutePath().contains("com.ibm.domino.saas.bhdm_"))
            			return new File(pluginFiles[i].getAbsolutePath() + "/lib/saasdir.jar");
        		}
        	}
        }
        return null;
    }
}
