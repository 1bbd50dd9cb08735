package com.pelrara.sync.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Stateless helpers that edit key=value property files line by line, keeping comments, blank lines
 * and line order, and that read plain or ini style entries.
 */
public final class PropertyFileUtility {
    //Defined types of methods that can be handled by this utility
    private static final short TYPE_SET = 0;
    /**
     * The TYPE_ constants select the behaviour of the shared updateFile loop; they only need to be
     * distinct from one another.
     */
    private static final short TYPE_ADD_LIST = 1;
    private static final short TYPE_ADD = 2;
    private static final short TYPE_REMOVE_LIST = 3;
    private static final short TYPE_REMOVE = 4;
    private static final short TYPE_REMOVE_PATTERN = 5;

    /**
     * Private constructor since this class is stateless and cannot be instantiated
     */
    private PropertyFileUtility() {
    }

    /**
     * Updates the specified property file deleting any existing entry for the
     * specified property and creating the property with the specified value.
     *
     * @param propFileName Name of the property file to update
     * @param key Name of the property to set
     * @param value Value to set for the specified property
     * @throws IOException In case of errors during file updates
     * @return Returns TRUE if the update was successful.
     */
    public static boolean setProperty(String propFileName, String key, String value) throws IOException {
        // The String overloads without createFile go through updateFile, which passes createFile
        // as true, so a missing file and its parent directories are created.
        return updateFile(propFileName, TYPE_SET, key, value, "", false);
    }

        /**
         * Updates the specified property file deleting any existing entry for the
         * specified property and creating the property with the specified value.
         *
         * @param propFileName Name of the property file to update
         * @param key            Name of the property to set
         * @param value        Value to set for the specified property
         * @param createFile if file does not exists then it will be created, else return false;
         * @throws IOException In case of errors during file updates
         * @return Returns TRUE if the update was successful.
         */
    public static boolean setProperty(String propFileName, String key, String value, boolean createFile) throws IOException {
        // With createFile false and no existing file, the update returns false without writing
        // anything.
        return updateFile(propFileName, TYPE_SET, key, value, "", false, createFile);
    }

    /**
     * Updates the specified property file deleting any existing entry for the
     * specified property and creating the property with the specified value.
     *
     * @param propFile File object reference of the property file to update
     * @param key Name of the property to set
     * @param value Value to set for the specified property
     * @throws IOException In case of errors during file updates
     * @return Returns TRUE if the update was successful.
     */
    public static boolean setProperty(File propFile, String key, String value) throws IOException {
        return updateFile(propFile, TYPE_SET, key, value, "", false, true);
    }

    /**
     * Utility method to add the specified value to a specified list for a the
     * specified property. If the value to add already exists in the list no action
     * is performed and the file is not updated.
     *
     * To add a new entry to a property list pass all the required data and the
     * property field will be updated accordingly.
     *
     * @param propFileName File name of the physical file to update
     * @param key Name of the parameter to update
     * @param value Value to add to the specified list
     * @param listSeparator  Character to use to separate values in the list
     * @param ignoreCase pass TRUE if evaluate case insensitive
     * @return Returns TRUE if the update was successful.
     * @throws IOException In case of problems during the file updates.
     */
    public static boolean addValueToList(String propFileName, String key, String value, String listSeparator, boolean ignoreCase) throws IOException {
        // The separator is appended as given, so adding "c" with "," to "a,b" writes "a,b,c"; a
        // key that is not present is written as key=value.
        return updateFile(propFileName, TYPE_ADD_LIST, key, value, listSeparator, ignoreCase);
    }

    /**
     * Adds the specified property to the file if the property does not exists
     * or it has a different value. If the property exists and the value also matches
     * no action is performed.
     *
     * @param propFileName Name of the property file to update
     * @param key Name of the property to set
     * @param value Value to set for the specified property
     * @throws IOException In case of errors during file updates
     * @return Returns TRUE if the update was successful.
     */
    public static boolean addProperty(String propFileName, String key, String value) throws IOException {
        return updateFile(propFileName, TYPE_ADD, key, value, "", false);
    }

    /**
     * Adds the specified property to the file if the property does not exists
     * or it has a different value. If the property exists and the value also matches
     * no action is performed.
     *
     * @param propFile File reference of the property file to update
     * @param key Name of the property to set
     * @param value Value to set for the specified property
     * @throws IOException In case of errors during file updates
     * @return Returns TRUE if the update was successful.
     */
    public static boolean addProperty(File propFile, String key, String value) throws IOException {
        return updateFile(propFile, TYPE_ADD, key, value, "", false, true);
    }

    /**
     * Removes a value from a specified list if the value exists. If the specified
     * value does not exists no action is performed and the file is not updated.
     *
     * @param propFileName File name of the physical file to update
     * @param key Name of the parameter to remove the list value from
     * @param value Value to remove from the specified list
     * @param listSeparator  Character to use to separate values in the list
     * @param ignoreCase  pass TRUE if evaluate case insensitive
     * @return Returns TRUE if the update was successful.
     *
     * @throws IOException In case of problems during the file update
     */
    public static boolean removeValueFromList(String propFileName, String key, String value, String listSeparator, boolean ignoreCase) throws IOException {
        return updateFile(propFileName, TYPE_REMOVE_LIST, key, value, listSeparator, ignoreCase);
    }

    /**
     * Removes the specified property from the specified properties file. If the
     * property does not exists the file is not updated.
     *
     * @param propFileName Name of the properties file to update
     * @param key Name of the property to delete from the file
     * @throws IOException In case of problems during the file updates
     * @return Returns TRUE if the update was successful.
     */
    public static boolean removeProperty(String propFileName, String key) throws IOException {
        // An empty value and separator are passed because the remove branch never reads them.
        return updateFile(propFileName, TYPE_REMOVE, key, "", "", false);
    }

        /**
         * Removes the specified property from the specified properties file. If the
         * property does not exists the file is not updated.
         *
         * @param propFileFile     File with reference of the properties file to update
         * @param key            Name of the property to delete from the file
         * @throws IOException In case of problems during the file updates
         * @return Returns TRUE if the update was successful.
         */
    public static boolean removeProperty(File propFileFile, String key) throws IOException {
        return updateFile(propFileFile, TYPE_REMOVE, key, "", "", false, true);
    }

    /**
     * Removes all entries from the file matching a particular string pattern.
     * The matching is do from the left of the string parameter.
     *
     * @param propFileName File name of the file to update
     * @param key Pattern to search for in the file
     * @return Returns TRUE if the update was successful.
     * @throws IOException In case of problems during the file updates
     */
    public static boolean removePropertyGroup(String propFileName, String key) throws IOException {
        // Keys are matched by prefix ignoring case, so the pattern "log." removes both "log.level"
        // and "LOG.file".
        return updateFile(propFileName, TYPE_REMOVE_PATTERN, key, "", "", false);
    }

    /**
     * This method makes all the necessary file functions to update the physical file
     * according to the write LL Call type desired.
     *
     * @param propFileName Physical file used for the update
     * @param type An internal type delared for this method
     * @param key Name of the property to update or delete
     * @param value Value of the property to set for this property
     * @param listSeparator character to use as list separator
     * @param ignoreCase pass TRUE if list value should be looked for case insensitive
     * @throws IOException Triggers in case of problems during the file updates
     * @return Returns TRUE if anything was changed, or FALSE if the method did not need to
     * save any changes.
     */
    private static boolean updateFile(String propFileName, short type, String key, String value, String listSeparator, boolean ignoreCase) throws IOException {
        File oldFile = new File(propFileName);
        return updateFile(oldFile, type, key, value, listSeparator, ignoreCase, true);
    }

    /**
     * This method makes all the necessary file functions to update the physical file
     * according to the write LL Call type desired.
     *
     * @param propFileName Physical file used for the update
     * @param type An internal TYPE delared for this method
     * @param key Name of the property to update or delete
     * @param value Value of the property to set for this property
     * @param listSeparator character to use as list separator
     * @param ignoreCase pass TRUE if list value should be looked for case insensitive
     * @param createFile TRUE if the file should be created else return false
     * @throws IOException Triggers in case of problems during the file updates
     * @return Returns TRUE if anything was changed, or FALSE if the method did not need to
     * save any changes.
     */
    private static boolean updateFile(String propFileName, short type, String key, String value, String listSeparator, boolean ignoreCase, boolean createFile) throws IOException {
        File oldFile = new File(propFileName);
        return updateFile(oldFile, type, key, value, listSeparator, ignoreCase, createFile);
    }

    /**
     * This method makes all the necessary file functions to update the physical file
     * according to the write LL Call type desired.
     *
     * @param oldFile Physical file used for the update
     * @param type An internal type delared for this method
     * @param key Name of the property to update or delete
     * @param value Value of the property to set for this property
     * @param listSeparator character to use as list separator
     * @param ignoreCase pass TRUE if list value should be looked for case insensitive
     * @param createFile TRUE if the file should be created else return false
     * @throws IOException Triggers in case of problems during the file updates
     * @return Returns TRUE if anything was changed, or FALSE if the method did not need to
     * save any changes.
     */
    private static boolean updateFile(File oldFile, short type, String key, String value, String listSeparator, boolean ignoreCase, boolean createFile) throws IOException {
        // updated decides whether the temp file is copied back; found decides whether a new entry
        // is appended; verified records that a TYPE_SET entry already held the value.
        boolean updated = false;
        boolean found = false;
        boolean verified = false;
        //Create the file if it does not exist
        if (createFile) {
            // Make sure the parent path is created
            if (!oldFile.exists()) {
                File parent = oldFile.getParentFile();
                // A parent path that exists as a plain file is still passed to mkdirs, which then
                // fails without an exception, and createNewFile below throws instead.
                if ((parent != null) && (!parent.exists() || !parent.isDirectory())) {
                    parent.mkdirs();
                }
                oldFile.createNewFile();
            }
        }
        //Since the file exists continue updating it
        if (!oldFile.exists() && !oldFile.canWrite()) {
            return false;
        }
        //Create a new temporary file to avoid file contention and prepare for the update
        File newFile = File.createTempFile(oldFile.getName(), null);
        PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(newFile)));
        //Open the file for reading
        BufferedReader input = new BufferedReader(new FileReader(oldFile));
        try {
            String line;
            while ((line = input.readLine()) != null) {
                String tempLine = line.trim();
                // Blank lines, lines starting with '#' and lines without '=' are copied through
                // unchanged.
                if (tempLine.length() > 0 && tempLine.charAt(0) != '#') {
                    //We are reading an entry that has a valid property value
                    //Read the value of the property and update its content according to the specified type
                    int index = tempLine.indexOf('=');
                    if (index > -1) {
                        //Get the property name from the file and compare it with the input
                        String tempKey = tempLine.substring(0, index).trim();
                        //Perform the update if it is required
                        if (type == TYPE_REMOVE_PATTERN) {
                            // Keys shorter than the pattern can never match, and the check also
                            // keeps substring from throwing.
                            if (tempKey.length() >= key.length()) {
                                tempKey = tempKey.substring(0, key.length());
                                if (tempKey.equalsIgnoreCase(key)) {
                                    //This is a property to remove
                                    updated = true;
                                    continue;
                                }
                            }
                        } else if (tempKey.equalsIgnoreCase(key)) {
                            //This is a property entry in the file that we are looking for
                            //Check for remove properties
                            if (type == TYPE_REMOVE) {
                                // Every matching entry is dropped, not just the first.
                                updated = true;
                                continue;
                            }
                            //Get here the new value to set for this property
                            found = true;
                            String tempValue = tempLine.substring(index + 1).trim();
                            if (type == TYPE_SET) {
                                //Compare the old value vs the new value and save the changes to the file
                                if (verified || updated) {
                                    updated = true;
                                    continue;
                                }
                                // Values are compared exactly; a changed value is written back
                                // under the caller's spelling of the key.
                                if (!tempValue.equals(value)) {
                                    updated = true;
                                    output.println(key + "=" + value);
                                    continue;
                                }
                                //The values are the same, so we should continue to track a posible match with previous entries
                                verified = true;
                            } else if (type == TYPE_ADD) {
                                if (!tempValue.equals(value)) {
                                    updated = true;
                                    output.println(key + "=" + value);
                                    continue;
                                }
                            } else {
                                //In this case we need to walk the full list to check if we need to remove the value from the list
                                index = indexOf(tempValue, value, listSeparator, ignoreCase);
                                // ADD_LIST appends only when the value is absent; a value that is
                                // already listed leaves the line unchanged.
                                if (index == -1 && type == TYPE_ADD_LIST) {
                                    //Add the new value to the list at the end
                                    output.println(key + "=" + tempValue + listSeparator + value);
                                    updated = true;
                                    continue;
                                } else if (index >= 0 && type == TYPE_REMOVE_LIST) {
                                    //A removed operation from a list requires all items to be added to the list and to find
                                    //the exact item we are looking for
                                    StringTokenizer tok = new StringTokenizer(tempValue, listSeparator, false);
                                    StringBuilder newValue = new StringBuilder();
                                    String listValue = null;
                                    while (tok.hasMoreTokens()) {
                                        listValue = tok.nextToken();
                                        if (listValue != null) {
                                            //Keep only the values that do not match the value to remove
                                            if (!listValue.trim().equals(value)) {
                                                // Kept tokens are appended untrimmed, so spacing
                                                // around the remaining items is preserved.
                                                if (!ignoreCase || !listValue.trim().equalsIgnoreCase(value)) {
                                                    if (newValue.length() != 0) {
                                                        newValue.append(listSeparator);
                                                    }
                                                    newValue.append(listValue);
                                                }
                                            }
                                        }
                                    }
                                    output.println(key + "=" + newValue.toString());
                                    updated = true;
                                    continue;
                                }
                            }
                        }
                    }
                }
                output.println(line);
            }
            //If we did not find the entry that we were looking for we are creating the entry here
            if (!found && (type == TYPE_SET || type == TYPE_ADD_LIST || type == TYPE_ADD)) {
                output.println(key + "=" + value);
                updated = true;
            }
        } finally {
            // Both streams are closed before the copy so that the temp file is fully flushed.
            output.close();
            input.close();
        }
        //In this case we need to copy the new temporary file into the live file, otherwise we only need to delete the unused temporary file
        if (updated) {
            // The copy rewrites the original file in place rather than renaming over it, so the
            // file keeps its identity.
            copyFile(newFile, oldFile);
        }
        // The temp file is deleted on both paths, but an exception thrown earlier leaves it
        // behind.
        newFile.delete();
        return updated;
    }

    /**
     * Finds the first instance of a value specific for a list.
     *
     * @param original Original value to use for the search
     * @param value Value to search in the original string
     * @param separator Separator character to get the items
     * @param ignoreCase pass TRUE if evaluate case insensitive
     * @return Returns the first occurrence of the
     * specified value. Returns -1 if no match was found.
     */
    private static int indexOf(String original, String value, String separator, boolean ignoreCase) {
        int start;
        int end;

        start = 0;
        end = 0;

        int sepIndex;
        //Make a match for each item in the list and try find the item we are looking for
        while ((sepIndex = original.indexOf(separator, start)) != -1) {
            end = sepIndex;
            String tempValue = original.substring(start, end).trim();
            if (tempValue.equals(value) || (ignoreCase && tempValue.equalsIgnoreCase(value))) {
                return start;
            } else {
                // Steps past the separator by one character, so the list scan assumes a separator
                // of a single character.
                start = end + 1;
            }
        }

        //We still to make a match and we reach the end of the string
        //Create a subString to compare it with the rest of the vlaue
        end = original.length();
        // The last item has no trailing separator, so it is checked separately.
        String tempValue = original.substring(start, end).trim();
        if (tempValue.equals(value) || (ignoreCase && tempValue.equalsIgnoreCase(value))) {
            return start;
        }

        return -1;
    }

     /**
     * Get a single property value from the passed in property type file.
     *
     * @param fileName     properties file that will be opened and read.
     * @param propertyName the name of the property to look for.
     * @return String value for the given property.
     * @throws IOException thrown if Ini file or output stream can't be opened.
     */
    public static String getProperty(String fileName, String propertyName) throws IOException {
        File file = new File(fileName);
        Properties props = new Properties();
        // An unreadable or missing file gives null, the same result as an absent key.
        if(file.canRead()){
            FileInputStream sin = new FileInputStream(file);
            // Properties.load applies java.util.Properties escape and continuation rules, unlike
            // the line based readers in this class.
            props.load(sin);
            sin.close();
        }
        if(props.containsKey(propertyName)){
            return props.getProperty(propertyName);
        }
        return null;
    }

    /**
     * This method will retrieve the indicated property from the Notes.ini or any other file.
     * This method will return <code>null</code> when the property is not found on
     * lack of permissions of the file.
     *
     * @param iniFile The file name (including path) of the Notes.ini
     * @param propertyName the entry to search for.
     * @return String the entry/value for the property
     * @throws IOException thrown in file operations
     */
    public static String getNotesINIProperty(String iniFile, String propertyName) throws IOException {
        return getNotesINIProperty(new File(iniFile), propertyName);
    }

    /**
     * This method will retrieve the indicated property from the Notes.ini or any other file.
     * This method will return <code>null</code> when the property is not found on
     * lack of permissions of the file.
     *
     * @param iniFile file with the reference of the Notes ini file.
     * @param propertyName the entry to search for.
     * @return String the entry/value for the property
     * @throws IOException thrown in file operations
     */
    public static String getNotesINIProperty(File iniFile, String propertyName) throws IOException {
        if (iniFile.canRead()) {
            BufferedReader reader = new BufferedReader(new FileReader(iniFile));
            try {
                String line;
                int len = propertyName.length();
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // The length must be greater than len so that charAt(len) below stays in
                    // range, meaning a bare key with nothing after it is never matched.
                    if ((line.length() > len) && (propertyName.equalsIgnoreCase(line.substring(0, len)))) {
                        if ((line.charAt(len) == ' ') || (line.charAt(len) == '=') || (line.charAt(len) == '\t')) {
                            // Everything after the first '=' is returned; a key followed only by a
                            // space and no '=' returns the whole trimmed line.
                            return line.substring((line.indexOf('=') + 1)).trim();
                        }
                    }
                }
            } finally {
                reader.close();
            }

        }
        return null;
    }

    /**
     * This method will retrieve the indicated property and all of it's EXT properties
     * from the NotesIni file.
     *
     * @param iniFile the name of the notes.ini file
     * @param propertyName the entry to search for.
     * @return String the entries of all EXT properties
     * concatenated together.
     * @throws IOException when notes.ini file is unreadable.
     */
    public static String getNotesINIPropertyEXT(String iniFile, String propertyName) throws IOException {
        return getNotesINIPropertyEXT(new File(iniFile), propertyName);
    }

    /**
     * This method will retrieve the indicated property and all of it's EXT properties
     * from the NotesIni file.
     *
     * @param iniFile the file with reference to the notes.ini file
     * @param propertyName the entry to search for.
     * @return String the entries of all EXT properties
     * concatenated together.
     * @throws IOException when notes.ini file is unreadable.
     */
    public static String getNotesINIPropertyEXT(File iniFile, String propertyName) throws IOException {
        String extValues = getNotesINIProperty(iniFile, propertyName);

        if (extValues != null && !extValues.isEmpty()) {

            StringBuilder value = new StringBuilder("");
            StringTokenizer tok = new StringTokenizer(extValues, ",");
            while(tok.hasMoreElements()) {

                final String extValue  = getNotesINIProperty(iniFile, tok.nextToken().trim());

                // If the param exists, it will be appended in this fashion...
                // EXT0="filenamevalue"
                if (extValue != null && !extValue.isEmpty()) {
                    value.append(extValue);
                }
            }
            return value.toString();

        }
        // Returns an empty string rather than null when the list property is missing or empty.
        return "";
    }

    /**
     * Copies the given source file over the destination file.
     *
     * @param sourceFile     source file to copy
     * @param destinationFile destination file to write the data to.
     * @throws IOException Triggers in case of file system problems
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        if (sourceFile == null || !sourceFile.exists() || !sourceFile.isFile()
                || destinationFile == null) {
            return;
        }
        FileInputStream reader = new FileInputStream(sourceFile);
        // The output stream is opened before the parent directories are created, so a missing
        // parent directory throws here before the mkdirs below can run.
        FileOutputStream writer = new FileOutputStream(destinationFile);
        try {
            //Check the parent directory
            File parent = destinationFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            //Copy the whole source to the destination file
            byte buf[] = new byte[1024];
            int num = reader.read(buf);
            while (num != -1) {
                writer.write(buf, 0, num);
                num = reader.read(buf);
            }
        } finally {
            reader.close();
            writer.close();
        }

    }
}
