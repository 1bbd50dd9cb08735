/*
 * Helpers for a source generator: getCopyrightHeader builds a comment block whose last line holds
 * the comment terminator, and replaceFile uses diff to decide whether a freshly written file
 * should replace an existing one. diff skips each file's leading header up to the first line with
 * that terminator. Files that differ only in the header, such as its year, count as the same, and
 * the old file is kept.
 */
package com.pelrara.sync.db.queries;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Shared helpers for writing generated source files.
 */
public abstract class AbstractMaker {

    /**
     * Result codes of replaceFile: GENERATED when the new file took the old one's path, FAILED
     * when a delete or rename failed, and OK when the old file was kept because its content is
     * unchanged.
     */
    protected static final int GENERATED = 0;
    protected static final int FAILED = 1;
    protected static final int OK = 2;

    
    /**
     * Builds the copyright header
     * 
     * @return Copyright header string
     */
    protected static String getCopyrightHeader() {
        StringBuilder copyrightStmt = new StringBuilder(800);
        copyrightStmt.append("/***********************************************************************\n");
        copyrightStmt.append("* Licensed Materials - Property of Acme Software and/or Globex Labs\n");
        copyrightStmt.append("* (c) Copyright Acme Software 2007, 2017. All Rights Reserved.\n");
        copyrightStmt.append("* (c) Copyright Globex Labs 2018");
        
        // The current year is appended after a comma only when it differs from the year already
        // written on the line above, so the header range reaches the generation year.
        int year = new GregorianCalendar().get(Calendar.YEAR);
        if (2018 != year) {
            copyrightStmt.append(", ");
            copyrightStmt.append(year);
        }
        
        copyrightStmt.append(". All Rights Reserved.\n");
        copyrightStmt.append("*\n");
        copyrightStmt.append("* Note to U.S. Government Users Restricted Rights:\n");
        copyrightStmt.append("* Use, duplication or disclosure restricted by GSA ADP Schedule\n");
        copyrightStmt.append("* Contract with Acme Software.\n");
        copyrightStmt.append("***********************************************************************/");
        return copyrightStmt.toString();
    }

    
    /**
     * Replaces the file with a new comparing it first.
     * 
     * @param newFile freshly written file
     * @param oldFile file to be replaced
     * @return see constants in this class
     */
    protected static int replaceFile(File newFile, File oldFile) {
        // Unchanged content: the temp file is dropped and the existing file, with its older
        // header, stays. A read error inside diff also returns false, so it lands here too.
        if (oldFile.exists() && !diff(newFile, oldFile)) {
            if (!newFile.delete()) {
                System.err.println("  warning: cannot delete temp file");
                return AbstractMaker.FAILED;
            }
            return AbstractMaker.OK;
        }
        // The old file, whether missing or changed, is removed so that the new file can be renamed
        // to its path.
        oldFile.delete();
        if (!newFile.renameTo(oldFile)) {
            System.err.println("  error: cannot rename file");
            return AbstractMaker.FAILED;
        }
        System.out.println("  generated");
        return AbstractMaker.GENERATED;
    }
    
    
    /**
     * Compares two files, ignoring the header up to the first line containing "*&#47;".
     * 
     * @param f1 first file
     * @param f2 second file
     * @return true if different, false if the same or unable to read the file.
     */
    protected static boolean diff(File f1, File f2) {
        BufferedReader b1 = null;
        BufferedReader b2 = null;
        try {
            b1 = new BufferedReader(new FileReader(f1));
            b2 = new BufferedReader(new FileReader(f2));
            String s1, s2;
            while (true) {
                s1 = b1.readLine();
                s2 = b2.readLine();
                // Running out of lines before both headers have ended counts as different.
                if (null == s1 || null == s2)
                    return true;
                int r1 = s1.indexOf("*/");
                int r2 = s2.indexOf("*/");
                // Both headers must end on the same line number. If only f1's line holds the
                // terminator, the files differ; a pair with both lines ending the header moves on
                // to the body.
                if (r1 != -1) {
                    if (r2 == -1)
                        return true;
                    break;
                }
                // While neither line ends a header, reading goes on. Past this check only f2's
                // header has ended, so the result is true.
                if (r2 == -1) {
                    continue;
                }
                if (r1 == -1) {
                    return true;
                }
                break;
            }
            // After the headers, the bodies must match line for line and end together; for
            // example, a body one line longer in either file gives true.
            while (true) {
                s1 = b1.readLine();
                s2 = b2.readLine();
                if (null == s1 && null == s2)
                    return false;
                if (null == s1 || null == s2)
                    return true;
                if (!s1.equals(s2))
                    return true;
            }
        } catch (IOException e) {
            // An IOException reports the files as equal, so replaceFile keeps the old file and
            // deletes the new one.
            e.printStackTrace();
            return false;
        } finally {
            if (b1 != null) {
                try {
                    b1.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
            if (b2 != null) {
                try {
                    b2.close();
                } catch (IOException ioEx2) {
                    ioEx2.printStackTrace();
                }
            }
        }
    }

}
