package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.logging.XLogManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * Provides in-memory access to configuration parameters.  Setters can be configured to persist back to the backend, or just
 * set the in-memory values.  <br><br>
 * 
 * Values are type-safe, and getters should be used on the correct types.  Getters will throw an exception if the
 * type does not match.
 */

public enum Configuration {
    /**
     * The enum declares no constants.
     */
    ;

    private static final EnumSet<Configuration> ignoreNoBackendValue;
    private static boolean isAllowedToAuditLog;
    private static InitializationState initializationState;
    private final Source defaultSource;

    public static enum Source {
        DEFAULT,                   //hard coded defaults
        ENVIRONMENT,               //backend set by environment
        RUNTIME,                   //in memory only value set by code
        PROPERTIES,                //backend set by props file
        OTHER_BACKEND,             //other backend
        SERVER_DOC_INT,             //value came from a ServerDoc extracted as an int
        SERVER_DOC_STRING,          //value came from a ServerDoc extracted as a string
        SERVER_DOC_STRING_AS_INT,   //value came from a ServerDoc extracted as a string but parsed as an int
        SERVER_DOC_STRING_VECTOR_AS_ARRAY, //value came from a ServerDoc extracted as a vector of strings
        SERVER_DOC_INT_AS_BOOLEAN,  //value came from a ServerDoc extracted as an int and parsed as a boolean
        SERVER_DOC_LIST_AS_DELIMITED_STRING, //value came from a ServerDoc which has a delimited list of values
        NOTES_INI,                 //value came from the Notes.ini
        TRAVELER_DB,               //value came from the Traveler db
        CONFIG_ACTION,             //value came from ConfigAction
        EXT_VALUE,                 //value came from an extended value which is an array of values in the Notes.ini
        NATIVE                     //no backend default values for this one
    }

    public static enum LogLevel {
        SEVERE(1),
        WARNING(2),
        INFO(3),
        FINE(4),
        FINER(5),
        FINEST(6);

        private int level;
        private LogLevel (int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Levels run from 1 (SEVERE) to 6 (FINEST); any other number throws.
         */
        public static LogLevel valueByInt(int level) {
            for (LogLevel log : LogLevel.values()) {
                if (level == log.level) {
                    return log;
                }
            }
            throw new IllegalArgumentException(level + " is not a recognized value.");
        }

        // This function will try to convert the provided string to an integer
        // and then map that back to a valid LogLevel value. If
        // that fails OR if the string length is not 1 character then we
        // assume it's a string that matches a valid enum value.
        public static LogLevel valueByString(String level) {
            // Only a single character is tried as a number, so "3" maps to INFO, while "10" or
            // "INFO" fall through to lookup by name. A digit with no matching level, such as "0"
            // or "7", throws IllegalArgumentException from valueByInt instead of falling back to
            // the name lookup.
            if (level.length() == 1) {
                try {
                    int x = Integer.valueOf(level);
                    LogLevel log = LogLevel.valueByInt(x);
                    if (log != null) {
                        return log;
                    }
                } catch (NumberFormatException e) {
                    // No worries - it must be LogLevel enum string rep
                }
            }

            // Lookup by name is case-sensitive and throws IllegalArgumentException for unknown
            // names; a null level throws NullPointerException at the length check before this line
            // is reached.
            return LogLevel.valueOf(level);
        }
    }
    
    /**
     * possible settings for the installation type.
     */
    public static enum InstallationType{
        ON_PREMISE,
        LOTUS_LIVE_NOTES
    }

    /**
     * Represents the level of initialization that has been done in the environment.
     */
    public static enum InitializationState {
        UNINITIALIZED,
        PREINITIALIZED,
        POSTINITIALIZED,
        REFRESHED,
        AUDITED
    }
    
    /**
     * possible setting for SendMailDuplicateAction.
     */
    public static enum SendMailDuplicateAction{
        DISCARD,
        DELIVER
    }
    
    /**
     * possible setting for SendMailEncryption.
     */
    public static enum SendMailEncryption{
        /**
         * Each constant carries an int code that getType returns.
         */
        notesonly(0),
        prefersmime(1),
        prefernotes(2);
        
        private int type;
        SendMailEncryption(int type) {
            this.type = type;
        }
        
        public int getType() {
            return this.type;
        }
    }

    /**
     * possible settings for LoadBalancingAlgorithm
     */
    public static enum LoadBalancingAlgorithm{
        AI,
        REQUEST
    }
    
    /**
     * possible settings for MailServersAlgorithm
     */
    public static enum MailServersAlgorithm{
        PRIMARY,
        PINGTIME,
        LOCALONLY, 
        LOCALPREFER
    }
    
    /**
     * possible settings for ConvertDocSize
     */
    public static enum ConvertDocSizeType{
        ALL,
        MIME,
        RTF
    }

    /**
     * Every setting starts at DEFAULT with no cached value until a backend or runtime set provides
     * one.
     */
    private Source currentSource = (Source.DEFAULT);
    private final Object defaultValue;
    /**
     * Stays null while the default applies; isDefaultValue depends on that.
     */
    Object currentValue; //this is an in-memory cache of the current value
    private String key1; //ServerDoc / environment variable name
    private String key2; //Notes.ini name; for extended values, the runtime value as a delimited string

    /**
     * key1 and key2 are left null by the constructors that take only a default value.
     */
    Configuration(Source defaultSource, String serverDocName, String notesIniName, int[] defaultIntArrayValue) {
        this.defaultSource       = defaultSource;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        this.defaultValue        = defaultIntArrayValue;
    }

    Configuration(String[] defaultStringArrayValue) {
        this.defaultSource       = Source.DEFAULT;
        this.defaultValue        = defaultStringArrayValue;
    }

    Configuration(int[] defaultIntArrayValue) {
        this.defaultSource       = Source.DEFAULT;
        this.defaultValue        = defaultIntArrayValue;
    }


    Configuration(Source defaultSource, String serverDocName, String notesIniName, LogLevel defaultValue) {
        this.defaultSource       = defaultSource;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        this.defaultValue        = defaultValue;
    }
    
    /**
     * This method provides a hook for subclasses to throw exceptions when an assumption about the
     * server is not met.  By default, it doesn't throw (i.e. is a NOP).
     * 
     * @throws ComponentNotStartedException
     */
    protected void checkValidity() throws ComponentNotStartedException {}
    
    protected void postProcessValue() {}

    public Class<? extends Object> getValueClass() {
        // The setting's type is taken from its default value, so every setting needs a non-null
        // default; otherwise this and all the typed getters throw NullPointerException.
        return (getDefaultValue().getClass());
    }
     

    /**
     * Gets the environment variable name for the enum, which is the same as the ServerDoc name.
     * @return This value may be null if we're not extracting it from a ServerDoc.
     */
    public String getEnvVarName () {
        return (this.key1);
    }
    
    /**
     * Sets the ServerDoc name for the enum value.
     * @param serverDocName The ServerDoc name for the value.
     */
    private void setServerDocName(String serverDocName) {
        this.key1 = serverDocName;
    }

    /**
     * Gets the ServerDoc name for the enum.
     * @return This value may be null if we're not extracting it from a ServerDoc.
     */
    public String getServerDocName () {
        return (this.key1);
    }
    
    /**
     * Gets the property name for the enum.
     * At this moment, this is the same as environment variable name.
     * @return The property name for the enum.
     */
    public String getPropName () {
            // Returns the same key as the ServerDoc and environment names.
            return key1;
    }
    
    /**
     * Sets the Notes.ini name for the enum value.
     * @param notesIniName The Notes.ini name for the value.
     */
    private void setNotesIniName(String notesIniName) {
        this.key2 = notesIniName;
    }

    /**
     * Gets the Notes.ini name for the enum.
     * @return The Notes.ini name, or the enum name if none was given.
     */
    public String getNotesIniName () {
        // Falls back to the enum constant name when no Notes.ini name was given. For extended
        // values key2 holds the runtime string instead, so this returns that string while one is
        // set.
        return (this.key2 == null ? this.name() : this.key2);
    }

    /**
     * The sources whose values are taken from a ServerDoc.
     */
    private static EnumSet<Source> ServerDocSources;
    /**
     * Indicates the enum has a ServerDoc value.
     * @return true if ServerDoc value is valid
     */
    public boolean isServerDocValue() {
        // Depends on the default source, not the current one, so the answer is fixed for each
        // setting.
        return (Configuration.ServerDocSources.contains(this.defaultSource));
    }
    
    /**
     * Gets the default value
     * @return The runtime equivalent of using value()
     */
    public Object getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Detects if the default value is in use.
     * @return true if we haven't found a value other than the default.
     */
    public boolean isDefaultValue() {
        if (isExtendedValue()) {
            // An extended value is still at its default only when neither a runtime delimited
            // string in key2 nor a cached value is present.
            return this.key2 == null && this.currentValue == null;
        } else {
            return this.currentValue == null;
        }
    }

    /**
     * Resets the currentValue and currentSource for the enum when the value is no longer found in the backend.
     * Enums with a NATIVE default source, enums listed in {@link #ignoreNoBackendValue}, and values that
     * came from the environment or the Traveler db are left unchanged.
     */
    public void backendHasNoValue() {
        // Clears the value only if it is not already the default and did not come from a source
        // that owns it, and only if the setting is not NATIVE or listed in ignoreNoBackendValue.
        // Environment and Traveler db values stay because their absence from this backend does not
        // mean they were removed.
        if (!isDefaultValue() && defaultSource != Source.NATIVE && !ignoreNoBackendValue.contains(this) && currentSource != Source.ENVIRONMENT && currentSource != Source.TRAVELER_DB){
            // The audit is written before the fields are cleared so that it can still record the
            // old value.
            if (isAllowedToAuditLog && XLogManager.getInstance().isLoggingAudit() && isAudited()) {
                XLogAuditRecord.auditConfigurationChanged(this,this.currentValue,false,this.getDefaultValue(),true, isRefreshed());
            }
            this.currentValue = null;
            this.currentSource = Source.DEFAULT;
            // For extended values the runtime string in key2 also has to be cleared; otherwise
            // isDefaultValue would stay false.
            if (isExtendedValue()) {
                this.key2 = null;
            }
        }
    }
    
    /**
     * This will set the value to the default state.
     * The in memory value and source will be set to defaults.
     */
    public void setToDefaultValue() {
        this.currentValue = null;
        this.currentSource = Source.DEFAULT;
        // Extended values are only reset in memory; all other settings also write the default back
        // through the backend while holding the class lock.
        if (isExtendedValue()) {
            this.key2 = null;
        } else {
            synchronized (Configuration.class) {
                getBackend().setValue(this);
            }
        }
    }

    /**
     * Gets the value of this configuration enum.
     * @return The value in the current session.  This is the value set from the current source.
     *  Calling this method requires casting of the return value 
     *    (if you know the configuration value type, then you can use typesafe methods get<Type>
     */
    public Object getValue() {
        // An unset setting reads its default, so currentValue being null is the normal state
        // rather than an error.
        Object retVal = (isDefaultValue() ? getDefaultValue() : this.currentValue);
        if (retVal == null) {
            throw new NullPointerException(name() + " is returning a null value.");
        }
        return retVal;
    }
    /**
     * Gets the value of this configuration enum as a String.
     * This is functionally equivalent to getValue() but returns a String instead of an Object.
     * @return The value in the current session as a string.  This is the value set from the current source.
     */
    public String getValueAsString() {
        return valueToString(getValue(), false);
    }
    
    /**
     * Gets the value as a boolean
     * @return the value if the enum represents a boolean value
     * @throws ClassCastException if the enum does not represent a boolean value
     */
    public boolean getBoolean() {
        // The type check uses the default value's class, and the cast then applies to whichever
        // value is current.
        if (getDefaultValue() instanceof Boolean)
            return (Boolean)getValue();
        else
            throw new ClassCastException (name() + " is not a boolean value.");
    }
    
    /**
     * Gets the value as an int
     * @return the value if the enum represents an int value
     * @throws ClassCastException if the enum does not represent an int value
     */
    public int getInt() {
        if (getDefaultValue() instanceof Integer)
            return (Integer)getValue();
        else
            throw new ClassCastException (name() + " is not an int value.");
    }
    /**
     * Gets the value as an int, restricted to the range
     * @param min lower end of range, inclusive
     * @param max upper end of range, inclusive
     * @return the value if the enum represents an int value and is in min..max range
     * @throws ClassCastException if the enum does not represent an int value
     */
    public int getIntRange (int min, int max) {
        int retval = getInt();
        
        // Clamps to the inclusive range; for example, with min 1 and max 10, a value of 0 gives 1,
        // 15 gives 10, and 5 stays 5.
        if (retval <= min) {
            retval = min;
        } else if (retval >= max) {
            retval = max;
        }
        
        return retval;
    }
    
    /**
     * Gets the value as a long
     * @return the value if the enum represents a long value
     * @throws ClassCastException if the enum does not represent a long value
     */
    public long getLong() {
        if (getDefaultValue() instanceof Long) {
            return (Long)getValue();
        } else if (getDefaultValue() instanceof Integer) {
            // An Integer setting can be widened and read as a long; a Long setting cannot be read
            // with getInt.
            return ((Integer)getValue());
        } else {
            throw new ClassCastException (name() + " is not a long or an integer value.");
        }
    }
    
    /**
     * Gets the value as a short
     * @return the value if the enum represents a short value
     * @throws ClassCastException if the enum does not represent a short value
     */
    public short getShort() {
        if (getDefaultValue() instanceof Short)
            return (Short)getValue();
        else
            throw new ClassCastException (name() + " is not a short value.");
    }
    
    /**
     * Gets the value as a float
     * @return the value if the enum represents a float value
     * @throws ClassCastException if the enum does not represent a float value
     */
    public float getFloat() {
        if (getDefaultValue() instanceof Float)
            return (Float)getValue();
        else
            throw new ClassCastException (name() + " is not a float value.");
    }

    /**
     * Gets the value as a double
     * @return the value if the enum represents a double value
     * @throws ClassCastException if the enum does not represent a double value
     */
    public double getDouble() {
        if (getDefaultValue() instanceof Double) {
            return (Double)getValue();
        } else if (getDefaultValue() instanceof Float) {
            // A Float setting can be widened and read as a double.
            return ((Float)getValue());
        } else {
            throw new ClassCastException (name() + " is not a double or a float value.");
        }
    }

    /**
     * Gets the value as a String
     * @return the value if the enum represents a String value
     * @throws ClassCastException if the enum does not represent a String value
     */
    public String getString() {
        if (isExtendedValue()) {
            return getExtendedValueAsString();
        } else if (getDefaultValue() instanceof String) {
            // Callers get the value with surrounding whitespace removed, so " abc " is returned as
            // "abc"; the stored value itself is left unchanged.
            return ((String)getValue()).trim();           //not all the callers may deal with leading or trailing whitespace, so ensure it isn't present
                                                        //note that getValue returns the value, not the defaultValue
        } else
            throw new ClassCastException (name() + " is not a String value.  " + name() + " is a " + getValueClass().getSimpleName() + " value.");
    }
    
    /**
     * Gets the value as a String[]
     * @return the value if the enum represents a String[] value
     * @throws ClassCastException if the enum does not represent a String[] value
     */
    public String[] getStringArray() {
        if (isExtendedValue()) {
            return getExtendedValueAsStringArray();
        } else if (getDefaultValue() instanceof String[])
            return (String[])getValue();
        else
            throw new ClassCastException (name() + " is not a String[] value.");
    }

    /**
     * Gets the value as an int[]
     * @return the value if the enum represents a int[] value
     * @throws ClassCastException if the enum does not represent a int[] value
     */
    public int[] getIntArray() {
        if (isExtendedValue()) {
            return getExtendedValueAsIntArray();
        } else if (getDefaultValue() instanceof int[])
            return (int[])getValue();
        else
            throw new ClassCastException (name() + " is not an int[] value.");
    }
    /**
     * Checks whether this is an extended value.
     * 
     * @return true if an extended value
     */
    public boolean isExtendedValue() {
        return Source.EXT_VALUE.equals(getDefaultSource());
    }
    
    /**
     * Gets the delimiter used for extended values.
     * 
     * @return the delimeter
     */
    protected String getExtendedValueDelimiter() {
        // Only EXT_VALUE settings have a delimiter; calling this on any other setting throws.
        if (!isExtendedValue()) {
            throw new IllegalStateException(name() + " is not an extended value.");
        }
        return ",";
    }
 
    /**
     * Flattens array of String values into a delimited string.
     * 
     * @param values the String values
     * @param delimiter the delimiter
     * 
     * @return the flattened string
     */
    private String flattenStringArray(String[] values, String delimiter) {
        StringBuilder sb = new StringBuilder();
        // The delimiter goes only between elements; an empty array gives "", and {"a","b","c"}
        // with "," gives "a,b,c".
        for (String value: values) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Gets the extended value as a string.
     * @return the value if the value is set/treat it as a String value
     */
    private String getExtendedValueAsString() {
        // A runtime string set through setExtendedValue is returned exactly as it was given;
        // otherwise the array form is joined with the delimiter, so {"a","b"} becomes "a,b".
        return (this.key2 == null ? flattenStringArray(getExtendedValueAsStringArray(), getExtendedValueDelimiter()) : this.key2);
    }

    /**
     * Gets the extended value as an array of strings.
     * @return the value if the value is set/treat it as an array of string values
     */
    private String[] getExtendedValueAsStringArray() {
        // Precedence is: a runtime string in key2, then the values read from the backend, then the
        // default value.
        String delimiter = getExtendedValueDelimiter();
        String[] expandedValues = null;
        if (!isDefaultValue()) {
            if (this.key2 == null) {
                //we need to read along the group for a new set of values
                //These all have the same key and still need further expansion.
                String valueLists[] = getBackend().getExtendedValue(this);
                ArrayList<String> expandedValueList = new ArrayList<String>();
                //now process all the found values, adding the final (trimmed) values to the contents list
                for (String valueList:valueLists) {
                    if (valueList != null) {
                        String[] values = valueList.split(delimiter); 
                        for (String value:values) {
                            expandedValueList.add(value.trim());
                        }           
                    }
                }
                expandedValues = new String[expandedValueList.size()];
                expandedValues = expandedValueList.toArray(expandedValues);
            } else {
                // Runtime strings are split but not trimmed, so "a, b" gives "a" and " b".
                expandedValues = this.key2.split(delimiter);
            }
        } else {
            //return the default value
            Object defaultValueObj = getDefaultValue();
            if (defaultValueObj instanceof String[]) {
                expandedValues = (String[])defaultValueObj;
            } else {
                String defaultStringValue = (String)defaultValueObj;
                // An empty default gives an empty array instead of {""}, which is what splitting
                // an empty string returns.
                if (defaultStringValue.isEmpty()) {
                    expandedValues = new String[0];
                } else {
                    expandedValues = defaultStringValue.split(delimiter);
                }
            }
        }
        return expandedValues;
    }

    /**
     * Gets the extended value as an array of integers.
     * @return the value if the value is set/treat it as an array of integers values
     */
    private int[] getExtendedValueAsIntArray() {
        String delimiter = getExtendedValueDelimiter();
        int[] expandedValues = null;
        if (!isDefaultValue()) {
            if (this.key2 == null) {
                //we need to read along the group for a new set of values
                //These all have the same key and still need further expansion.
                String valueLists[] = getBackend().getExtendedValue(this);
                ArrayList<String> expandedValueList = new ArrayList<String>();
                //now process all the found values, adding the final (trimmed) values to the contents list
                for (String valueList:valueLists) {
                    if (valueList != null) {
                        String[] values = valueList.split(delimiter); 
                        for (String value:values) {
                            expandedValueList.add(value.trim());
                        }           
                    }
                }
                // An entry that does not parse as an integer is logged and left as 0 in its slot,
                // so the array length always matches the number of entries. For example, "1,x,3"
                // gives {1,0,3}.
                expandedValues = new int[expandedValueList.size()];
                for (int i=0; i<expandedValueList.size(); i++) {
                    try {
                        expandedValues[i] = Integer.parseInt(expandedValueList.get(i));
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "getExtendedValueAsIntArray", 4828, 0, MsgResource.getMessage("NTS_CONFIG_NOT_INTEGER", expandedValueList.get(i), name()));
                        }
                        //have to just keep going to get to the next one
                    }
                }
            } else {
                String[] expandedValueArr = this.key2.split(delimiter);
                expandedValues = new int[expandedValueArr.length];
                for (int i=0; i<expandedValueArr.length; i++) {
                    try {
                        // Entries here are not trimmed before parsing, so " 2" fails to parse and
                        // stays 0.
                        expandedValues[i] = Integer.parseInt(expandedValueArr[i]);
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "getExtendedValueAsIntArray", 4845, 0, MsgResource.getMessage("NTS_CONFIG_NOT_INTEGER", expandedValueArr[i], name()));
                        }
                        //have to just keep going to get to the next one
                    }
                    
                }
            }
        } else {
            //return the default value
            Object defaultValueObj = getDefaultValue();
            if (defaultValueObj instanceof String[]) {
                String[] expandedValueArr = (String[])defaultValueObj;
                expandedValues = new int[expandedValueArr.length];
                for (int i=0; i<expandedValueArr.length; i++) {
                    try {
                        expandedValues[i] = Integer.parseInt(expandedValueArr[i]);
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "getExtendedValueAsIntArray", 4866, 0, MsgResource.getMessage("NTS_CONFIG_NOT_INTEGER", expandedValueArr[i], name()));
                        }
                        //have to just keep going to get to the next one
                    }
                }
            } else {
                String defaultStringValue = (String)defaultValueObj;
                if (defaultStringValue.isEmpty()) {
                    expandedValues = new int[0];
                } else {
                    String[] expandedValueArr = defaultStringValue.split(delimiter);
                    expandedValues = new int[expandedValueArr.length];
                    for (int i=0; i<expandedValueArr.length; i++) {
                        try {
                            expandedValues[i] = Integer.parseInt(expandedValueArr[i]);
                        } catch (Exception e) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "getExtendedValueAsIntArray", 4890, 0, MsgResource.getMessage("NTS_CONFIG_NOT_INTEGER", expandedValueArr[i], name()));
                            }
                            //have to just keep going to get to the next one
                        }
                    }
                }
            }
        }
        return expandedValues;
    }

    /**
     * Gets the value as a InstallationType
     * @return the value if the enum represents a InstallationType value
     * @throws ClassCastException if the enum does not represent a InstallationType value
     */
    public InstallationType getInstallationType(){
        if (getDefaultValue() instanceof InstallationType)
            return (InstallationType)getValue();
        else
            throw new ClassCastException (name() + " is not an InstallationType value.");
    }
    
    
    /**
     * Gets the value as a SendMailDuplicateAction
     * @return the value if the enum represents a SendMailDuplicateAction value
     * @throws ClassCastException if the enum does not represent a SendMailDuplicateAction value
     */
    public SendMailDuplicateAction getSendMailDuplicateAction() {
        if (getDefaultValue() instanceof SendMailDuplicateAction)
            return (SendMailDuplicateAction)getValue();
        else
            throw new ClassCastException (name() + " is not a SendMailDuplicateAction value.");
    }
    
    
    /**
     * Gets the value as a SendMailEncryption
     * @return the value if the enum represents a SendMailEncryption value
     * @throws ClassCastException if the enum does not represent a SendMailEncryption value
     */
    public SendMailEncryption getSendMailEncryption() {
        if (getDefaultValue() instanceof SendMailEncryption)
            return (SendMailEncryption)getValue();
        else
            throw new ClassCastException (name() + " is not a SendMailEncryption value.");
    }
    
    
    /**
     * Gets the value as a LoadBalancingAlgorithm
     * @return the value if the enum represents a LoadBalancingAlgorithm value
     * @throws ClassCastException if the enum does not represent a LoadBalancingAlgorithm value
     */
    public LoadBalancingAlgorithm getLoadBalancingAlgorithm(){
        if (getDefaultValue() instanceof LoadBalancingAlgorithm)
            return (LoadBalancingAlgorithm)getValue();
        else
            throw new ClassCastException (name() + " is not a LoadBalancingAlgorithm value.");
    }
    
    
    /**
     * Gets the value as a MailServersAlgorithm
     * @return the value if the enum represents a MailServersAlgorithm
     * @throws ClassCastException if the enum does not represent a MailServersAlgorithm value.
     */
    public MailServersAlgorithm getMailServersAlgorithm(){
        if (getDefaultValue() instanceof MailServersAlgorithm)
            return (MailServersAlgorithm)getValue();
        else
            throw new ClassCastException (name() + " is not a MailServersAlgorithm value.");
    }
    
    
    /**
     * Gets the value as a ConvertDocSizeType
     * @return the value if the enum represents a ConvertDocSizeType
     * @throws ClassCastException if the enum does not represent a ConvertDocSizeType value.
     */
    public ConvertDocSizeType getConvertDocSizeType(){
        if (getDefaultValue() instanceof ConvertDocSizeType)
            return (ConvertDocSizeType)getValue();
        else
            throw new ClassCastException (name() + " is not a ConvertDocSizeType value.");
    }
    
    public Configuration.Source getCurrentSource() {
        return (this.currentSource);
    }
    
    public Configuration.Source getDefaultSource() {
        return (this.defaultSource);
    }
    
    boolean setValue(Source updateSource, Object newValue, boolean persist) {
        boolean changed=false;
        if (null != newValue) {
            try {
                // A String for a non-String setting goes to setValueFromString, which parses it;
                // String settings take this branch and compare directly.
                if (newValue instanceof String && !getValueClass().isAssignableFrom(String.class)) {
                    changed = setValueFromString(updateSource, (String)newValue, persist); 
                } else {
                    // getValue throws NullPointerException when both the current and default
                    // values are null; the catch below turns that into a logged failure that
                    // returns false.
                    Object oldValue = getValue();
                    // use Arrays.equals instead of equals if we are working with arrays types
                    // otherwise use standard equals
                    boolean valueChanged;
                    // Arrays need Arrays.equals, because equals on arrays compares identity and
                    // would report every new array as a change.
                    if (oldValue instanceof String[]) {
                        valueChanged = !Arrays.equals((String[])oldValue, (String[])newValue);
                    }
                    else {
                        if (oldValue instanceof int[]) {
                            valueChanged = !Arrays.equals((int[])oldValue, (int[])newValue);
                        }
                        else {
                            valueChanged = !newValue.equals(oldValue);
                        }
                    }
                    // A value equal to the current one still counts as a change when it arrives
                    // from a different source, so the source is updated and the change is
                    // persisted, but nothing is audited, since auditing depends only on
                    // valueChanged.
                    changed = !updateSource.equals(this.currentSource) || valueChanged;
                    if (changed) {
                        // The type check happens only after the change test, so a value of the
                        // wrong class is logged and rejected here with changed forced to false,
                        // and the in-memory state is left untouched.
                        if (getValueClass().isAssignableFrom(newValue.getClass())) {
                            // newIsDefault is checked with arrays in mind like oldIsDefault
                            boolean newIsDefault;
                            if ( getDefaultValue() instanceof String[]) {
                                newIsDefault = Arrays.equals((String[])getDefaultValue(), (String[])newValue);
                            }
                            else if ( getDefaultValue() instanceof int[]) {
                                newIsDefault = Arrays.equals((int[])getDefaultValue(), (int[])newValue);
                            }
                            else {
                                newIsDefault = getDefaultValue().equals(newValue);
                            }
                            // Storing the default as null keeps isDefaultValue true, so an
                            // explicit set to the default value is treated the same as never
                            // having been set, and the source goes back to the default source.
                            if (newIsDefault) {
                                this.currentValue = null;
                                this.currentSource = this.defaultSource;
                            } else {
                                this.currentValue = newValue;
                                this.currentSource = updateSource;
                            }
                            if (persist) {
                                getBackend().setValue(Configuration.this);
                            }
                            if (valueChanged) {
                                if (isAllowedToAuditLog 
                                        && XLogManager.getInstance().isLoggingAudit() 
                                        && initializationState.compareTo(InitializationState.AUDITED) >= 0) {
                                    boolean oldIsDefault;
                                    
                                    if (getDefaultValue() instanceof String[]) {
                                        oldIsDefault = Arrays.equals((String[])getDefaultValue(), (String[])oldValue);
                                    }
                                    else if (getDefaultValue() instanceof int[]) {
                                        oldIsDefault = Arrays.equals((int[])getDefaultValue(), (int[])oldValue);
                                    }
                                    else {
                                        oldIsDefault = getDefaultValue().equals(oldValue);
                                    }
                                    XLogAuditRecord.auditConfigurationChanged(Configuration.this,oldValue,oldIsDefault,newValue,newIsDefault,isRefreshed());
                                }
                            }
                        } else {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValue", 5043, 0, MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE", newValue, newValue.getClass().getSimpleName(), updateSource, this.name(), getValueClass().getSimpleName(), name(), getValueAsString()));
                            }
                            changed = false;
                        }
                    }
                }
            } catch (Exception e) {
                //catch value errors and report them
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValue", 5053, 0, MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE", newValue, newValue.getClass().getSimpleName(), updateSource, this.name(), getValueClass().getSimpleName(), name(), getValueAsString())); 
                }
                changed = false;
            }
         } else {
             if (XLog.isLoggable(XLog.FINE)) {
                 XLog.zIMPLfine("com.pelrara.sync.util", "Configuration", "setValue", 5061, 0, "Attempt to set " + this.name() + " to null is ignored.");
             }
         }
        return (changed);
    }

    public boolean setValue(Object newValue) {
        return(setValue(newValue, false));
    }

    public boolean setValue(Object newValue, boolean persist) {
        // Values set through the public setters always come from RUNTIME. Post-processing and
        // listener notification happen only when something changed, and their failures are logged
        // without undoing the change.
        boolean changed = setValue(Source.RUNTIME, newValue, persist);
        if (changed) {
            try {
                postProcessValue();
                // Listeners receive a set containing only this setting.
                EnumSet<Configuration> changeSet = EnumSet.of(this);
                notifyListeners(changeSet);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValue", 5101, 0, "Error trying to notify others about changing " + this.name() + " to " + newValue, e); 
                }
            }
        }
        return(changed);
    }
    
    /**
     * Sets the extended value to the new value.
     * Note that a null value is ignored.
     * @param newValue A delimited string containing the desired temporary value to set.
     */
    public void setExtendedValue(String newValue) {
        // A null string is ignored and only logged, so this cannot be used to clear the value; use
        // unsetExtendedValue for that.
        if (isExtendedValue()) {
            if (newValue != null) {
                this.key2 = newValue;
                this.currentSource = Source.RUNTIME;
            } else {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "Configuration", "setExtendedValue", 5119, 0, "Attempt to set extended value of " + this.name() + " to null has been ignored.");
                }
            }
        } else {
            throw new IllegalArgumentException("Configuration parameter " + name() + " is not an extended value.  Use the setValue method instead.");
        }
    }
    
    /**
     * Sets the extended value to the new value.
     * Note that a null value is ignored.
     * @param newValue The desired value to set, flattened by its delimiter.
     */
    public void setExtendedValue(String[] newValue) {
        if (newValue != null) {
            // The array is joined into the delimited runtime string; getExtendedValueDelimiter
            // throws if this setting is not an extended value.
            this.key2 = flattenStringArray(newValue, getExtendedValueDelimiter());
            this.currentSource = Source.RUNTIME;
        } else {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "Configuration", "setExtendedValue", 5138, 0, "Attempt to set extended value of " + this.name() + " to null has been ignored.");
            }
        }
    }
    
    /**
     * Unsets the extended value back to its default value.
     */
    public void unsetExtendedValue() {
        // Clears only the runtime string and the source; a cached currentValue is kept.
        this.key2 = null;
        this.currentSource = Source.DEFAULT;
    }
}
