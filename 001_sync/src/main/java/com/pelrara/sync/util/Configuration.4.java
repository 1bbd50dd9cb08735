package com.pelrara.sync.util;
import com.pelrara.sync.logging.XLog;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public enum Configuration {
    ;

    private static final EnumSet<Configuration> passwordParms;

    private static EnumSet<Configuration> extParms;

    private static Map<ConfigurationListener, EnumSet<Configuration>> listeners;

    public static final Comparator<Configuration> comparator;

    public enum Source {
        DEFAULT, // Java default value
        ENVIRONMENT, // Environment variable
        RUNTIME, // Runtime command line parameter
        PROPERTIES, // System properties file
        OTHER_BACKEND, // Other backend
        SERVER_DOC_INT, // Server document
        SERVER_DOC_STRING, // Server document
        SERVER_DOC_STRING_AS_INT, // Server document
        SERVER_DOC_STRING_VECTOR_AS_ARRAY, // Server document
        SERVER_DOC_INT_AS_BOOLEAN, // Server document
        SERVER_DOC_LIST_AS_DELIMITED_STRING, // Server document
        NOTES_INI, // Notes.INI
        TRAVELER_DB, // Traveler configuration DB
        CONFIG_ACTION, // Issued as a result of a configuration action
        EXT_VALUE, // Extended parameter value
        NATIVE, // Native code
    }

    public enum LogLevel {
        SEVERE(1), WARNING(2), INFO(3), FINE(4), FINER(5), FINEST(6);

        private int level;

        LogLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Returns the level whose number matches, 1 for SEVERE through 6 for FINEST, and throws
         * for anything else; it never returns null.
         */
        public static LogLevel valueByInt(int level) {
            for (LogLevel log : LogLevel.values()) {
                if (level == log.level) {
                    return log;
                }
            }
            throw new IllegalArgumentException(level + " is not a recognized value.");
        }

        /**
         * A one-character name is tried as a digit first, so "4" gives FINE; any other text must
         * match a constant name exactly or valueOf throws. A null name throws a
         * NullPointerException.
         */
        public static LogLevel valueByString(String name) {
            if (name.length() == 1) {
                try {
                    int level = Integer.valueOf(name);
                    LogLevel log = valueByInt(level);
                    if (log != null) {
                        return log;
                    }
                } catch (NumberFormatException nfe) {
                    // Ignore this exception and try the valueOf() method
                }
            }
            return LogLevel.valueOf(name);
        }
    }

    public enum InstallationType {
        ON_PREMISE, LOTUS_LIVE_NOTES
    }

    public enum SendMailDuplicateAction {
        DISCARD, DELIVER
    }

    /**
     * getType gives the number stored with each choice, 0 to 2, which getSendMailEncryptionType
     * returns.
     */
    public enum SendMailEncryption {
        notesonly(0), prefersmime(1), prefernotes(2);

        private int type;

        SendMailEncryption(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public enum SendMailSaveOptions {
        user, always, never, noatt
    }

    public enum LoadBalancingAlgorithm {
        AI, REQUEST
    }

    public enum MailServersAlgorithm {
        PRIMARY, PINGTIME, LOCALONLY, LOCALPREFER
    }

    public enum PrimeSyncFirstSyncApplications {
        FOLDERS, MAIL_INSIDE_AIS, MAIL_OUTSIDE_AIS, CALENDAR_INSIDE_AIS, CALENDAR_OUTSIDE_AIS, CONTACTS, TODOS, JOURNAL
    }

    public enum ConvertDocSizeType {
        ALL, MIME, RTF
    }

    boolean setValueFromString(Source updateSource, String stringValue, boolean persist) {
        boolean rc = false;

        // Null input is ignored and returns false; an empty string is accepted only when the
        // default value is a String, so every other type keeps its current value when given "".
        if ((null != stringValue) && ((stringValue.length() > 0) || (getDefaultValue() instanceof String))) {
            Object newValue = null;
            StringBuilder sbChoices = null;
            try {
                if (getDefaultValue() instanceof Boolean) {
                    // "1" counts as true as well as any case of "true"; every other text,
                    // including "0" and "yes", becomes false and never throws.
                    newValue = ("1".equals(stringValue) || Boolean.valueOf(stringValue));
                } else if (getDefaultValue() instanceof Short) {
                    // decode accepts hex ("0x1F" gives 31), "#" hex and a leading-zero octal form,
                    // so "010" becomes 8, not 10; text out of range throws and lands in the catch
                    // below.
                    newValue = Short.decode(stringValue);
                } else if (getDefaultValue() instanceof Integer) {
                    newValue = Integer.decode(stringValue);
                } else if (getDefaultValue() instanceof Long) {
                    newValue = Long.decode(stringValue);
                } else if (getDefaultValue() instanceof Float) {
                    newValue = Float.parseFloat(stringValue);
                } else if (getDefaultValue() instanceof Double) {
                    newValue = Double.parseDouble(stringValue);
                } else if (getDefaultValue() instanceof String) {
                    newValue = stringValue.trim();
                } else if (getDefaultValue() instanceof String[]) {
                    String newValueStr = stringValue.trim();
                    if (newValueStr.isEmpty()) {
                        // A blank array value gets one entry holding a single space, not an empty
                        // array, because " ".split(",") gives [" "] and these entries are not
                        // trimmed.
                        newValueStr = " "; // An empty value becomes a single blank entry
                        newValue = newValueStr.split(",");
                    } else {
                        // Accepts the bracketed form valueToString writes, so "[a, b]" becomes
                        // {"a","b"}; quote marks written by valueToString are not stripped and
                        // stay part of each entry.
                        if ((1 < newValueStr.length()) && ('[' == newValueStr.charAt(0))
                                && (']' == newValueStr.charAt(newValueStr.length() - 1))) {
                            newValueStr = newValueStr.substring(1, newValueStr.length() - 1);
                        }
                        // split drops trailing empty strings, so "a,b,," gives two entries while
                        // "a,,b" keeps an empty middle entry.
                        newValue = newValueStr.split(",");
                        String[] newValueArray = (String[]) newValue;
                        for (int i = 0; i < newValueArray.length; i++) {
                            newValueArray[i] = newValueArray[i].trim();
                        }
                        newValue = newValueArray;
                    }
                } else if (getDefaultValue() instanceof int[]) {
                    String newValueStr = stringValue.trim();
                    if (newValueStr.isEmpty()) {
                        // An empty int array value becomes the one-entry array {0}.
                        newValueStr = "0";
                    } else if ((1 < newValueStr.length()) && ('[' == newValueStr.charAt(0))
                            && (']' == newValueStr.charAt(newValueStr.length() - 1))) {
                        newValueStr = newValueStr.substring(1, newValueStr.length() - 1);
                    }
                    String[] strValues = newValueStr.split(",");
                    int[] newValueArray = new int[strValues.length];
                    for (int i = 0; i < newValueArray.length; i++) {
                        // Any entry that is not an integer, including an empty one from "1,,2",
                        // throws and rejects the whole value.
                        newValueArray[i] = Integer.parseInt(strValues[i].trim());
                    }
                    newValue = newValueArray;
                } else if (getDefaultValue() instanceof InstallationType) {
                    try {
                        newValue = InstallationType.valueOf(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        InstallationType[] values = InstallationType.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof LogLevel) {
                    try {
                        // valueByString also accepts a one-digit level, so "3" gives INFO.
                        newValue = LogLevel.valueByString(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        LogLevel[] values = LogLevel.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof SendMailDuplicateAction) {
                    try {
                        newValue = SendMailDuplicateAction.valueOf(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        SendMailDuplicateAction[] values = SendMailDuplicateAction.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof SendMailEncryption) {
                    try {
                        newValue = SendMailEncryption.valueOf(stringValue.toLowerCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        SendMailEncryption[] values = SendMailEncryption.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof SendMailSaveOptions) {
                    try {
                        newValue = SendMailSaveOptions.valueOf(stringValue.toLowerCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        SendMailSaveOptions[] values = SendMailSaveOptions.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof LoadBalancingAlgorithm) {
                    try {
                        newValue = LoadBalancingAlgorithm.valueOf(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        LoadBalancingAlgorithm[] values = LoadBalancingAlgorithm.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof MailServersAlgorithm) {
                    try {
                        newValue = MailServersAlgorithm.valueOf(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        MailServersAlgorithm[] values = MailServersAlgorithm.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof PrimeSyncFirstSyncApplications) {
                    try {
                        newValue = PrimeSyncFirstSyncApplications.valueOf(stringValue.toUpperCase(Locale.ENGLISH)
                                .trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        PrimeSyncFirstSyncApplications[] values = PrimeSyncFirstSyncApplications.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                } else if (getDefaultValue() instanceof ConvertDocSizeType) {
                    try {
                        newValue = ConvertDocSizeType.valueOf(stringValue.toUpperCase(Locale.ENGLISH).trim());
                    } catch (IllegalArgumentException iae) {
                        sbChoices = new StringBuilder(128);
                        ConvertDocSizeType[] values = ConvertDocSizeType.values();
                        for (int i = 0; i < values.length; i++) {
                            if (sbChoices.length() > 0) {
                                sbChoices.append(", ");
                            }
                            sbChoices.append(values[i]);
                        }
                    }
                }

                // A null newValue with a choices list means an unknown enum name; a null without
                // one means the default type matched no branch above. Both are logged and return
                // false.
                if (null != newValue) {
                    rc = setValue(updateSource, newValue, persist);

                } else if ((null != sbChoices) && (0 < sbChoices.length())) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValueFromString", // method name
                                5434, // reference number
                                0,
                                MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE_SHOW_CHOICES", stringValue, stringValue
                                        .getClass().getSimpleName(), updateSource, name(), getValueClass()
                                        .getSimpleName(), name(), getValueAsString(), sbChoices));
                    }

                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValueFromString", // method name
                                5440, // reference number
                                0,
                                MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE", stringValue, stringValue.getClass()
                                        .getSimpleName(), updateSource, name(), getValueClass().getSimpleName(), name(),
                                        getValueAsString()));
                    }

                }

            } catch (Exception e) {
                if ((null != sbChoices) && (0 < sbChoices.length())) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValueFromString", // method name
                                5449, // reference number
                                0,
                                MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE_SHOW_CHOICES", stringValue, stringValue
                                        .getClass().getSimpleName(), updateSource, name(), getValueClass()
                                        .getSimpleName(), name(), getValueAsString(), sbChoices));
                    }

                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "setValueFromString", // method name
                                5455, // reference number
                                0,
                                MsgResource.getMessage("NTS_CONFIG_INVALID_VALUE", stringValue, stringValue.getClass()
                                        .getSimpleName(), updateSource, name(), getValueClass().getSimpleName(), name(),
                                        getValueAsString()));
                    }

                }

                rc = false;
            }
        }

        return rc;
    }

    public static EnumSet<Configuration> getExtParms() {
        return extParms;
    }

    /**
     * Matches against the whole constant name, so "NTS_.*" selects every parameter starting with
     * NTS_. A pattern that matches nothing gives an empty set.
     */
    public static EnumSet<Configuration> getEnumSet(String regex) {
        EnumSet<Configuration> parametersOfInterest = EnumSet.noneOf(Configuration.class);

        for (Configuration parameter : Configuration.values()) {
            if (parameter.name().matches(regex)) {
                parametersOfInterest.add(parameter);
            }
        }

        return parametersOfInterest;
    }

    public static EnumSet<Configuration> addListener(ConfigurationListener listener, String regex) {
        EnumSet<Configuration> parametersOfInterest = getEnumSet(regex);

        return addListener(listener, parametersOfInterest);
    }

    /**
     * A listener registered again replaces its earlier set, and the earlier set is returned; null
     * is returned when the listener is new. The set is stored as given, so later changes to it
     * affect which changes the listener gets.
     */
    public static EnumSet<Configuration> addListener(ConfigurationListener listener,
            EnumSet<Configuration> parametersOfInterest) {
        EnumSet<Configuration> originalPOI = null;

        originalPOI = listeners.put(listener, parametersOfInterest);

        return originalPOI;
    }

    public static EnumSet<Configuration> removeListener(ConfigurationListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Each listener receives only the changed parameters it asked for and is skipped when none of
     * them changed. The stored set is cloned first so retainAll does not shrink the registration.
     */
    private static void notifyListeners(EnumSet<Configuration> changeSet) {

        if (!changeSet.isEmpty()) {
            for (ConfigurationListener listener : listeners.keySet()) {
                EnumSet<Configuration> parametersOfInterest = listeners.get(listener).clone();
                // Keep only the changed parameters this listener is interested in
                parametersOfInterest.retainAll(changeSet);

                if (!parametersOfInterest.isEmpty()) {
                    listener.configurationChanged(parametersOfInterest);
                }
            }
        }
    }

    /**
     * With markers, arrays come out as ["a","b"] or [1,2] and strings in quotes; without markers,
     * a String comes back unchanged and arrays are not bracketed. String array entries are quoted
     * either way.
     */
    private String valueToString(Object value, boolean isAddMarkers) {

        if (value instanceof String[]) {
            StringBuilder sb = new StringBuilder(512);
            if (isAddMarkers) {
                sb.append('[');
            }
            boolean first = true;
            for (String str : (String[]) value) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append('"').append(str).append('"');
            }
            if (isAddMarkers) {
                sb.append(']');
            }
            return sb.toString();
        } else if (value instanceof int[]) {
            StringBuilder sb = new StringBuilder(512);
            if (isAddMarkers) {
                sb.append('[');
            }
            boolean first = true;
            for (int str : (int[]) value) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append(str);
            }
            if (isAddMarkers) {
                sb.append(']');
            }
            return sb.toString();
        } else if (value instanceof String) {
            if (!isAddMarkers) {
                return (String) value;
            } else {
                StringBuilder sb = new StringBuilder(512);
                sb.append('"').append(value).append('"');
                return sb.toString();
            }
        } else {
            return value.toString();
        }

    }

    public boolean isPasswordParm() {
        return passwordParms.contains(this);
    }

    /**
     * Password parameters are always masked, so their value is never shown.
     */
    public String currentValueToString() {
        if (isPasswordParm()) {
            return "\"********\"";
        }

        return valueToString(getValue(), true);
    }

    public String defaultValueToString() {
        if (isPasswordParm()) {
            return "\"********\"";
        }

        return valueToString(getDefaultValue(), true);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name());

        sb.append(" = ").append(currentValueToString());

        if (!isDefaultValue()) {
            sb.append(" (default = ").append(defaultValueToString()).append(')');
        }

        // The extended text is masked for password parameters in the same way.
        if (isExtendedValue()) {
            sb.append(" (ext = \"").append(isPasswordParm() ? "********" : getString()).append("\")");
        }

        return sb.toString();
    }

    public String migrateValue(String value) {
        return value;
    }

    /**
     * Every report section is sorted by comparator. Invalid values are listed first, then values
     * changed from their default, then all values except those the gatekeeper overrides.
     */
    public static String configToString() {
        Set<Configuration> allValues = new TreeSet<Configuration>(/* ascending */comparator);
        Set<Configuration> nonDefaultValues = new TreeSet<Configuration>(/* ascending */comparator);
        Map<Configuration, ComponentNotStartedException> invalidValues = new TreeMap<Configuration, ComponentNotStartedException>(
                /* ascending */comparator);

        for (Configuration parm : Configuration.values()) {
            allValues.add(parm);
            if (!parm.isDefaultValue()) {
                nonDefaultValues.add(parm);
            }
            try {
                parm.checkValidity();
            } catch (ComponentNotStartedException e) {
                invalidValues.put(parm, e);
            }
        }

        StringBuilder sb = new StringBuilder(128);

        if (!invalidValues.isEmpty()) {
            sb.append(ISyncConstants.CRLF).append("Invalid configuration values:");
            sb.append(ISyncConstants.CRLF).append("-----------------------------").append(ISyncConstants.CRLF);
            for (Map.Entry<Configuration, ComponentNotStartedException> entry : invalidValues.entrySet()) {
                sb.append(entry.getKey().toString()).append(' ').append(entry.getValue().getMessage()).append(
                        ISyncConstants.CRLF);
            }
        }

        if (!nonDefaultValues.isEmpty()) {
            sb.append(ISyncConstants.CRLF).append("Non-default configuration values:");
            sb.append(ISyncConstants.CRLF).append("--------------------------------").append(ISyncConstants.CRLF);
            for (Configuration parm : nonDefaultValues) {
                sb.append(parm.toString()).append(ISyncConstants.CRLF);
            }
        }

        sb.append(ISyncConstants.CRLF).append("All configuration values:");
        sb.append(ISyncConstants.CRLF).append("-------------------------").append(ISyncConstants.CRLF);
        for (Configuration parm : allValues) {
            // Overridden values are left out only of the full list; they can still appear in the
            // invalid and non-default sections.
            if (!Gatekeeper.isOverridingConfiguration(parm)) { // Skip values the gatekeeper overrides
                sb.append(parm.toString()).append(ISyncConstants.CRLF);
            }
        }

        return sb.toString();
    }

    /**
     * True either in a production LOTUS_LIVE_NOTES installation or when the debug flag is set.
     */
    public static boolean isInstallLotusLive() {
        return ((NTS_INSTALLATION_TYPE.getInstallationType() == InstallationType.LOTUS_LIVE_NOTES) || // Production
                                                                                                     // environment
                NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean()); // Debug environment
    }

    /**
     * Only a LotusLive installation whose SAAS_SERVER_ROLE is 2 counts.
     */
    public static boolean isSaasMailServer() {
        return (isInstallLotusLive() && (SAAS_SERVER_ROLE.getInt() == 2));
    }

    public static boolean isOutlookOnlyServer() {
        return NTS_OUTLOOK_ONLY.getBoolean();
    }

    public static boolean isLoadBalancingAlgorithmAI() {
        return NTS_LOAD_BALANCING_ALGORITHM.getLoadBalancingAlgorithm() == LoadBalancingAlgorithm.AI;
    }

    public static boolean isLoadBalancingAlgorithmRequest() {
        return NTS_LOAD_BALANCING_ALGORITHM.getLoadBalancingAlgorithm() == LoadBalancingAlgorithm.REQUEST;
    }

    public static boolean isMailServersAlgorithmPrimary() {
        return NTS_MAIL_SERVERS_ALGORITHM.getMailServersAlgorithm() == MailServersAlgorithm.PRIMARY;
    }

    public static boolean isMailServersAlgorithmTimeBased() {
        return NTS_MAIL_SERVERS_ALGORITHM.getMailServersAlgorithm() == MailServersAlgorithm.PINGTIME;
    }

    public static boolean isMailServersAlgorithmRequiresLocal() {
        return NTS_MAIL_SERVERS_ALGORITHM.getMailServersAlgorithm() == MailServersAlgorithm.LOCALONLY;
    }

    public static boolean isMailServersAlgorithmPrefersLocal() {
        return NTS_MAIL_SERVERS_ALGORITHM.getMailServersAlgorithm() == MailServersAlgorithm.LOCALPREFER;
    }

    /**
     * Treated as "user" when the option is still the default, when its text contains "user", or
     * when neither "always" nor "never" is present.
     */
    public static boolean isSendMailSaveOptionUser() {
        return (NTS_SENDMAIL_SAVE_OPTIONS.isDefaultValue() || (NTS_SENDMAIL_SAVE_OPTIONS.getString().toLowerCase(
                Locale.ENGLISH).indexOf(SendMailSaveOptions.user.name()) != -1)
                || (!isSendMailSaveOptionAlways() && !isSendMailSaveOptionNeverSave()));
    }

    /**
     * These checks search the stored text for a substring, so one value can hold several options,
     * such as "always,noatt".
     */
    public static boolean isSendMailSaveOptionAlways() {
        return (NTS_SENDMAIL_SAVE_OPTIONS.getString().toLowerCase(Locale.ENGLISH).indexOf(
                SendMailSaveOptions.always.name()) != -1);
    }

    public static boolean isSendMailSaveOptionNeverSave() {
        return (NTS_SENDMAIL_SAVE_OPTIONS.getString().toLowerCase(Locale.ENGLISH).indexOf(SendMailSaveOptions.never.name()) != -1);
    }

    /**
     * "never" counts as no attachments too.
     */
    public static boolean isSendMailSaveOptionNoAttachments() {
        return (NTS_SENDMAIL_SAVE_OPTIONS.getString().toLowerCase(Locale.ENGLISH)
                .indexOf(SendMailSaveOptions.noatt.name()) != -1) || isSendMailSaveOptionNeverSave();
    }

    /**
     * Both the gatekeeper feature must be enabled and the application name must appear in the
     * upper-cased list. This is a substring test, so FOLDERS also matches any longer name that
     * contains it.
     */
    public static boolean isPrimeSyncFirstSyncAppplicationApplicable(PrimeSyncFirstSyncApplications config) {
        return (Gatekeeper.PRIME_SYNC_FIRST_SYNCS.isFeatureEnabled() && (NTS_PRIMESYNC_FIRST_SYNCS_APPS
                .getString().toUpperCase(Locale.ENGLISH).indexOf(config.name()) != -1));
    }

    public static int getSendMailEncryptionType() {
        return NTS_SENDMAIL_ENCRYPTION.getSendMailEncryption().getType();
    }

    public static boolean isConvertAllDocTypes() {
        return NTS_NATIVE_CONVERT_DOCSIZE_TYPE.getConvertDocSizeType() == ConvertDocSizeType.ALL;
    }

    public static boolean isConvertMIMEOnly() {
        return NTS_NATIVE_CONVERT_DOCSIZE_TYPE.getConvertDocSizeType() == ConvertDocSizeType.MIME;
    }

    public static boolean isConvertRTFOnly() {
        return NTS_NATIVE_CONVERT_DOCSIZE_TYPE.getConvertDocSizeType() == ConvertDocSizeType.RTF;
    }
}
