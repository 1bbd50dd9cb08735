package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Class to represent a preference record
 */
public class UpdatePreference extends com.pelrara.sync.TSS.Action.ActionRecord
{
    private static final long serialVersionUID = 3209777073334948779L;

    /** Latest supported version of preference object that we write to server */
    public static final int VERSION_NUMBER = 2;

    /** Default number of items to display in summary mode */
    public static final int DEFAULT_MAXIMUM_ITEMS_TO_DISPLAY = 15;

    /** Mail Preference Pre-Version 2 Option (not supported) */
    public static final int MAIL_PREFERENCE_OTHER = 0;

    /** Mail Preferenece Client Option (supported) */
    public static final int MAIL_PREFERENCE_CLIENT = 1;

    /** Calendar Date Format Day-Month-Year */
    public static final String DATE_FORMAT_DAY_MONTH_YEAR = "dmy";

    /** Calendar Date Format DAY-MONTH-YEAR */
    public static final String DATE_FORMAT_DAY_MONTH_YEAR_SHORT = "DMY";

    /** Calendar Date Format Month-Day-Year */
    public static final String DATE_FORMAT_MONTH_DAY_YEAR = "mdy";

    /** Calendar Date Format MONTH-DAY-YEAR */
    public static final String DATE_FORMAT_MONTH_DAY_YEAR_SHORT = "MDY";

    /** Calendar Date Format Year-Month-Day */
    public static final String DATE_FORMAT_YEAR_MONTH_DAY = "ymd";

    /** Calendar Date Format YEAR-MONTH-DAY */
    public static final String DATE_FORMAT_YEAR_MONTH_DAY_SHORT = "YMD";

    /** Tasks Preference View Today */
    public static final String TASK_VIEW_TODAY = "TaskViewToday";

    /** Tasks Preference View All Tasks from Start of This Week Through to the
     *  End of This Week.
     */
    public static final String TASK_VIEW_THIS_WEEK = "TaskViewThisWeek";

    /** Tasks Preference View All Tasks from Start of This Week Through to the
     * End of Next Week.
     */
    public static final String TASK_VIEW_NEXT_WEEK = "TaskViewNextWeek";

    /** Tasks Preference View All Tasks from Start of This Month Through to the
     * End of This Month.
     */
    public static final String TASK_VIEW_THIS_MONTH = "TaskViewThisMonth";

    /** Tasks Preference View All Tasks from Start of This Month Through to the
     * End of Next Month.
     */
    public static final String TASK_VIEW_NEXT_MONTH = "TaskViewNextMonth";

    /** Tasks Preference View All Tasks which are complete. */
    public static final String TASK_VIEW_COMPLETE = "TaskViewComplete";

    /** Tasks Preference View All Tasks which are INCOMPLETE. */
    public static final String TASK_VIEW_INCOMPLETE = "TaskViewIncomplete";

    /** Tasks Preference View All Tasks */
    public static final String TASK_VIEW_ALL = "TaskViewAll";

    /** Tasks Preference View Past Due Date */
    public static final String TASK_VIEW_PAST_DUE = "TaskViewPastDueDate";

    /** Tasks Preference View Last Used View */
    public static final String TASK_VIEW_LAST = "TaskViewLast";

    /** E-mail reditect address */
    public static final String PREF_EMAIL_REDIRECT_ADDR = "";

    /** Default maximum e-mail size */
    public static final String PREF_EMAIL_MAX_SIZE = "-1";

    /** No Default View is specified. */
    public static final String VIEW_DEFAULT = "";

    /** Default E-mail category summary */
    public static final String DEFAULT_CATEGORY_SUMMARY = "ALL";

    /** Default E-mail category event */
    public static final String DEFAULT_CATEGORY_EVENT = "ALL";

    /** Default E-mail category contact */
    public static final String DEFAULT_CATEGORY_CONTACT = "ALL";

    /** Default E-mail category task */
    public static final String DEFAULT_CATEGORY_TASK = "ALL";

    /** Default E-mail category note */
    public static final String DEFAULT_CATEGORY_NOTE = "ALL";

    /** Contact Display Format Last, First. */
    public static final char CONTACT_DISPLAY_LAST_FIRST = 'L';

    /** Contact Display Format Last First (LastSpaceFirst). */
    public static final char CONTACT_DISPLAY_LAST_SPACE_FIRST = 'l';

    /** Contact Display Format NickName Last, First. */
    public static final char CONTACT_DISPLAY_NICKNAME_LAST_FIRST = 'N';

    /** Contact Display Format First Last. */
    public static final char CONTACT_DISPLAY_FIRST_LAST = 'F';

    /** Contact Display Format Nick Name First Last. */
    public static final char CONTACT_DISPLAY_NICKNAME_FIRST_LAST = 'n';

    /** Contact Display Format Obsolete Last, First (replaced by LastSpaceFirst) */
    public static final char CONTACT_DISPLAY_OBSOLETE = '!';

    /** Default alarm - beep alarm */
    public static final int ALARM_BEEP = 1;

    /** Default alarm - email alarm */
    public static final int ALARM_EMAIL = 2;

    /** Country for the language should be the country which prefers it... */
    private static final Map<String, String> DEFAULT_LANGUAGE_COUNTRY_MAP = new HashMap<String, String>(10);
    static
    {
        DEFAULT_LANGUAGE_COUNTRY_MAP.put(Locale.CHINA.getLanguage(), Locale.CHINA
                .getCountry());
        DEFAULT_LANGUAGE_COUNTRY_MAP.put(Locale.US.getLanguage(), Locale.US.getCountry());
        DEFAULT_LANGUAGE_COUNTRY_MAP.put(Locale.FRANCE.getLanguage(), Locale.FRANCE
                .getCountry());
        DEFAULT_LANGUAGE_COUNTRY_MAP.put(Locale.GERMANY.getLanguage(), Locale.GERMANY
                .getCountry());
        DEFAULT_LANGUAGE_COUNTRY_MAP.put(Locale.ITALY.getLanguage(), Locale.ITALY
                .getCountry());
        DEFAULT_LANGUAGE_COUNTRY_MAP.put(Locale.JAPAN.getLanguage(), Locale.JAPAN
                .getCountry());
        DEFAULT_LANGUAGE_COUNTRY_MAP.put(Locale.KOREA.getLanguage(), Locale.KOREA
                .getCountry());
    }

    //
    // The values in m_valuePairs are kept alongside the raw field pairs, which
    // are what gets sent when this object is serialized
    //

    /** Preference value pairs */
    private final Map<String, Object> m_valuePairs = new HashMap<String, Object>(30);

    /** Default values.*/
    private static Map<String, Object> s_defaults = null;

    /** Version number of this preference object */
    private int m_version = 1;

    // Convert a String or Integer preference value to an int
    //
    private static final int convertToInt(final Object object)
    {
        // Only String and Integer values are expected; any other type fails the Integer cast below
        // with a ClassCastException.
        if (object instanceof String)
        {
            try
            {
                return Integer.parseInt((String) object);
            } catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.TSS.Action",
                            "UpdatePreference", "convertToInt", 275, 0,
                            "UpdatePreference.convertToInt() failed with value="
                                    + object + ";e=" + e, e);
            }
            // An unparsable string such as "abc" is logged and converted to 0 rather than
            // propagated.
            return 0;
        }
        return ((Integer) object).intValue();
    }

    /**
     * Convert an input object (String or Locale) to a standard Locale object
     */
    public static Locale convertToLocale(final Object object)
    {
        Locale locale = null;
        if (object instanceof String)
        {
            // If string is a null string, we must use fall-back preference value
            String tempStr = (String) object;
            // An empty string is replaced by the configured locale preference, which must itself
            // be at least two characters long to pass the assertion below.
            if (tempStr.length() == 0)
            {
                // Get Default of nts.pref.locale
                tempStr = Configuration.NTS_PREF_LOCALE.getString();
            }

            // Get Language String
            final int len = tempStr.length();
            Assertion.t(2 <= len, tempStr);
            // The first two characters are taken as the language, so "fr" and "fr_CA" both give
            // language "fr".
            final String language = tempStr.substring(0, 2);

            // Get Country String (if any)
            String country = "";
            // Strings shorter than five characters carry no country; for example "ja" becomes
            // ja_JP through the default map, while a language missing from the map gets an empty
            // country.
            if (len < 5)
            {
                if (DEFAULT_LANGUAGE_COUNTRY_MAP.containsKey(language))
                {
                    country = String.valueOf(DEFAULT_LANGUAGE_COUNTRY_MAP.get(language));
                }
            } else
            {
                // Characters 3 and 4 are the country, so "de_AT" gives country "AT"; any separator
                // character at index 2 is accepted and anything after index 5 is dropped.
                country = tempStr.substring(3, 5);
            }

            // Construct Locale
            locale = new Locale(language, country);
        } else
        {
            // Any non-String value is cast to Locale, so other types throw ClassCastException.
            locale = (Locale) object;
        }
        return locale;
    }

    /**
     * Initialize static defaults on first use
     */
    private static void initDefaults()
    {
        // Defaults are built lazily once; the check and assignment are not synchronized, so
        // concurrent first calls may each build the map.
        if (null != s_defaults) return;
        s_defaults = new HashMap<String, Object>();

        // !TimezoneID the value returned is a java.util.Timezone object.
        s_defaults.put("!TimezoneID", TimeZone.getDefault());

        final int alarmTypeValue = Configuration.NTS_PREF_ALARM_TYPE.getInt();
        s_defaults.put("!AlarmType", alarmTypeValue);

        s_defaults.put("!DefaultTaskView", VIEW_DEFAULT);
        s_defaults.put("!DefaultContactView", VIEW_DEFAULT);

        s_defaults.put("!DefaultCalendarDateFormat", Configuration.NTS_PREF_DATE_FORMAT
                .getString());

        s_defaults.put("!DefaultCalendarLocale", Locale.US);

        // The default contact format is the String "L", matching CONTACT_DISPLAY_LAST_FIRST in
        // character form.
        s_defaults.put("!ContactDisplayNameFormatOption", "L");
    }

    /**
     * Constructor to generate a shell UpdatePreference object to be filled in
     */
    public UpdatePreference(final DeviceRecordID deviceRecordID,
            final TSSDate recordModTime)
    {
        super(ActionConstants.ACTION_UPDATE_RECORD, deviceRecordID, recordModTime,
                new ArrayList(), new ArrayList(), -13,
                -1);
        // Every new shell object starts at VERSION_NUMBER, so fromMap never needs to copy the
        // version field.
        setPreferenceVersion(VERSION_NUMBER);
        printPreference();
    }

    /**
     * generate a UpdatePreference from a map of preference name,value pairs
     * 
     * @param preferences
     *            name,value pair of preference
     * @return the new preference object
     */
    public static UpdatePreference fromMap(final Map<String, Object> preferences)
    {
        final UpdatePreference up = new UpdatePreference(new DeviceRecordID(),
                TSSDate.TSSDATE0);
        final Iterator<Map.Entry<String, Object>> eis = preferences.entrySet()
                .iterator();
        while (eis.hasNext())
        {
            final Map.Entry<String, Object> e = eis.next();
            final String key = e.getKey();
            if ("!PreferenceVersion".equals(key))
            {
                // A map may only carry the current version; the entry is checked and then skipped
                // because the constructor already set it.
                Assertion.t(e.getValue().toString().equals("" + VERSION_NUMBER), e
                        .getValue().toString());
                continue;
            }
            // Other entries go through setFieldValue so that both the value map and the outgoing
            // field pairs are updated.
            up.setFieldValue(key, e.getValue());
        }
        return up;
    }

    /**
     * 
     * Insert Preference into local map, logging if the put replaced an
     * existing value.
     * 
     * @param name
     *            Preference ID.
     * @param obj
     *            Preference Value
     */
    private void putInTable(final String name, final Object obj)
    {
        synchronized (m_valuePairs)
        {
            final Object orig = m_valuePairs.put(name, obj);

            // Replacing an existing value is allowed but logged at SEVERE, since each field is
            // expected to be set once per object.
            if (orig != null && XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.Action",
                        "UpdatePreference", "putInTable", 386, 0,
                        "Duplicate value set for UpdatePreference field=" + name
                                + ", recid=" + getActionObject().getRecordID()
                                + ", old=" + orig + ", new=" + obj + " and map="
                                + m_valuePairs.toString());
        }
    }

    /**
     * Constructor to generate a UpdatePreference from an incoming sync object
     */
    public UpdatePreference(final ActionObject actionObject)
    {
        super(actionObject);
        Assertion.isEqual(actionObject.getActionType(),
                ActionConstants.ACTION_UPDATE_RECORD, ActionConstants.ACTION_INSERT_RECORD);
        Assertion.isEqual(actionObject.getInfoTypeID(), ActionConstants.FIELD_TYPE_PREFERENCE_ID);
        Assertion.isEqual(actionObject.getFolderID(), -13L);

        //
        // Determine the preference version from the field list; any field
        // other than !PreferenceVersion resets the version to 1.
        //
        int fieldCount = getBothCount();
        StringBuilder sb = null;
        if (XLog.isLoggable(XLog.FINEST))
        {
            sb = new StringBuilder(512);
            sb.append("Fields(");
            sb.append(fieldCount);
            sb.append("): ");
        }

        for (int i = 0; i < fieldCount; i++)
        {
            final String fieldName = getFieldName(i);
            if (null != sb)
            {
                sb.append(fieldName);
                sb.append(", ");
            }
            if ("!PreferenceVersion".equals(fieldName))
            {
                // The version comes from the "!PreferenceVersion" field, but any later field
                // resets it to 1, so it survives only when that field comes last.
                m_version = (int) secondElementAt(i).toLong();
                if (null != sb)
                {
                    // Drops the trailing ", " so the version note follows the field name directly.
                    sb.setLength(sb.length() - 2);
                    sb.append("(preference version is ");
                    sb.append(m_version);
                    sb.append("), ");
                }
            } else
            {
                m_version = 1;
            }
        }
        if (null != sb && sb.length() > 1)
        {
            sb.setLength(sb.length() - 2);
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.Action",
                    "UpdatePreference",
                    "<init>", 445, 0, sb.toString());
        }

        // The second pass converts each raw value into the type that getFieldValue callers expect
        // for that field.
        for (int i = 0; i < fieldCount; i++)
        {

            final String fieldName = getFieldName(i);
            try
            {
                // handle global/mail preferences first
                if (fieldName.equals("!AlarmType")
                        || fieldName.equals("!EmailUsageOption")
                        || "!PreferenceVersion".equals(fieldName))
                {
                    // Alarm type, e-mail usage and version are stored as Integer values.
                    putInTable(fieldName, secondElementAt(i).toInt()); // int
                } else if (fieldName.equals("!TimezoneID"))
                {
                    // The time zone is carried inside a TSSEvent and stored here as a TimeZone.
                    putInTable(fieldName, secondElementAt(i).getTSSEvent(null)
                            .getPrefTimeZone()); // TimeZone object
                } else if (fieldName.equals("!DefaultCalendarLocale"))
                {
                    putInTable(fieldName, convertToLocale(secondElementAt(i).toString()));
                } else if (fieldName.equals("!DefaultCalendarDateFormat"))
                {
                    // Map display-name date formats to the short constants
                    putInTable(fieldName, setCalendarDateFormatBackward(secondElementAt(
                            i).toString())); // String
                } else
                // String
                {
                    putInTable(fieldName, secondElementAt(i).toString());
                }
            } catch (Exception e)
            {
                // A field that fails to convert is logged and left out of the map, so
                // getFieldValue then returns its default.
                if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.Action",
                        "UpdatePreference",
                        "<init>", 479, 0,
                        "UpdatePreference(2) Exception seen in update preference: " + e,
                        e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.Action",
                "UpdatePreference", "<init>",
                483, 0, "UpdatePreference(2) The new version of Preference is = "
                        + m_version);

        // Print Preference (if Logging is enabled)
        printPreference();
    }

    /**
     * Map a display-name calendar date format (e.g. "CalendarDayMonthYear") to
     * the corresponding DATE_FORMAT_XXX constant. Any other value is returned
     * unchanged.
     */
    private String setCalendarDateFormatBackward(final String calendarDateFormat)
    {
        if ("CalendarDayMonthYear".equals(calendarDateFormat))
        {
            return DATE_FORMAT_DAY_MONTH_YEAR;
        } else if ("CalendarDayMonthYearShort".equals(calendarDateFormat))
        {
            return DATE_FORMAT_DAY_MONTH_YEAR_SHORT;
        } else if ("CalendarMonthDayYear".equals(calendarDateFormat))
        {
            return DATE_FORMAT_MONTH_DAY_YEAR;
        } else if ("CalendarMonthDayYearShort".equals(calendarDateFormat))
        {
            return DATE_FORMAT_MONTH_DAY_YEAR_SHORT;
        } else if ("CalendarYearMonthDay".equals(calendarDateFormat))
        {
            return DATE_FORMAT_YEAR_MONTH_DAY;
        } else if ("CalendarYearMonthDayShort".equals(calendarDateFormat))
        {
            return DATE_FORMAT_YEAR_MONTH_DAY_SHORT;
        }
        return calendarDateFormat;
    }

    /**
     * Set a Calendar Date Format Value.
     * 
     * Accepts either a DATE_FORMAT_XXX constant or its display-name form;
     * anything else falls back to the month-day-year format.
     */
    private void setCalendarDateFormat(final String calendarDateFormat)
    {
        String local_calendarDateFormat = null;

        // Handle switch that might be containing "old version"
        local_calendarDateFormat = setCalendarDateFormatBackward(calendarDateFormat);

        // if the value is neither a display name nor a known constant,
        // the mdy format is used
        if (local_calendarDateFormat.equals(calendarDateFormat)
                && !calendarDateFormat.equals(DATE_FORMAT_DAY_MONTH_YEAR)
                && !calendarDateFormat.equals(DATE_FORMAT_DAY_MONTH_YEAR_SHORT)
                && !calendarDateFormat.equals(DATE_FORMAT_MONTH_DAY_YEAR)
                && !calendarDateFormat.equals(DATE_FORMAT_MONTH_DAY_YEAR_SHORT)
                && !calendarDateFormat.equals(DATE_FORMAT_YEAR_MONTH_DAY)
                && !calendarDateFormat.equals(DATE_FORMAT_YEAR_MONTH_DAY_SHORT))
        {
            local_calendarDateFormat = DATE_FORMAT_MONTH_DAY_YEAR;
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.Action",
                    "UpdatePreference",
                    "setCalendarDateFormat", 542, 0,
                    "UpdatePreference.setCalendarDateFormat Invalid Option '"
                            + calendarDateFormat + "' For Field '"
                            + "!DefaultCalendarDateFormat" + "'");
        }

        // Store the value in preference storage...
        putInTable("!DefaultCalendarDateFormat", local_calendarDateFormat);
        // and put it in the stuff to send to server on issue...
        addFieldPair("!DefaultCalendarDateFormat", new RawValue(
                local_calendarDateFormat));
    }

    private void setLocale(final Locale locale)
    {
        putInTable("!DefaultCalendarLocale", locale);
        // The locale is sent in its toString form, such as "en_US", which convertToLocale can
        // parse back.
        addFieldPair("!DefaultCalendarLocale", new RawValue(locale.toString()));
    }

    /**
     * Set default tasks view preference; unknown options become VIEW_DEFAULT
     */
    private void setDefaultTaskViewOption(final String defaultTaskViewOption)
    {
        String local_defaultTaskViewOption = defaultTaskViewOption;
        // The empty VIEW_DEFAULT is itself a valid option, so clearing the view does not log an
        // invalid-option message.
        if (!defaultTaskViewOption.equals(TASK_VIEW_TODAY)
                && !defaultTaskViewOption.equals(TASK_VIEW_THIS_WEEK)
                && !defaultTaskViewOption.equals(TASK_VIEW_NEXT_WEEK)
                && !defaultTaskViewOption.equals(TASK_VIEW_THIS_MONTH)
                && !defaultTaskViewOption.equals(TASK_VIEW_NEXT_MONTH)
                && !defaultTaskViewOption.equals(TASK_VIEW_COMPLETE)
                && !defaultTaskViewOption.equals(TASK_VIEW_INCOMPLETE)
                && !defaultTaskViewOption.equals(TASK_VIEW_ALL)
                && !defaultTaskViewOption.equals(TASK_VIEW_PAST_DUE)
                && !defaultTaskViewOption.equals(TASK_VIEW_LAST)
                && !defaultTaskViewOption.equals(VIEW_DEFAULT))
        {
            local_defaultTaskViewOption = VIEW_DEFAULT;
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.Action",
                    "UpdatePreference",
                    "setDefaultTaskViewOption", 579, 0, "Invalid Option '"
                            + defaultTaskViewOption + "' For Field '"
                            + "!DefaultTaskView" + "'");
        }
        putInTable("!DefaultTaskView", local_defaultTaskViewOption);
        addFieldPair("!DefaultTaskView", new RawValue(local_defaultTaskViewOption));
    }

    /**
     * Set default contact view preference
     */
    private void setDefaultContactViewOption(final String val)
    {
        putInTable("!DefaultContactView", val);
        addFieldPair("!DefaultContactView", new RawValue(val));
    }

    /**
     * Set preference version
     */
    private void setPreferenceVersion(final int val)
    {
        putInTable("!PreferenceVersion", val);
        addFieldPair("!PreferenceVersion", new RawValue(val));
    }

    /**
     * Both the name and the value must be non-null; each branch stores the typed value locally and
     * adds a field pair in the form the server expects.
     */
    public final void setFieldValue(final String fieldName, final Object fieldValue)
    {
        Assertion.isNotNull(fieldName);
        Assertion.isNotNull(fieldValue);

        if (fieldName.equals("!DefaultCalendarLocale"))
        {
            setLocale(convertToLocale(fieldValue));
        } else if (fieldName.equals("!DefaultCalendarDateFormat"))
        {
            // These three fields require String values and otherwise throw ClassCastException.
            setCalendarDateFormat((String) fieldValue);
        } else if (fieldName.equals("!DefaultContactView"))
        {
            setDefaultContactViewOption((String) fieldValue);
        } else if (fieldName.equals("!DefaultTaskView"))
        {
            setDefaultTaskViewOption((String) fieldValue);
        } else
        {
            putInTable(fieldName, fieldValue);
            if (fieldName.equals("!TimezoneID"))
            {
                final TSSEvent placeValue = new TSSEvent();
                placeValue.setPrefTimeZone((TimeZone) fieldValue);
                // The time zone must be wrapped in a TSSEvent for sending, matching how the
                // ActionObject constructor reads it back.
                addFieldPair(fieldName, new RawValue(placeValue));
            } else if (fieldName.equals("!AlarmType")
                    || fieldName.equals("!EmailUsageOption"))
            {
                // The value is normalized to an int for sending, but the original String or
                // Integer remains in the local map.
                addFieldPair(fieldName, new RawValue(UpdatePreference
                        .convertToInt(fieldValue)));
            } else
            {
                addFieldPair(fieldName, new RawValue(fieldValue.toString()));
            }
        }
    }

    /**
     * Obtain the value of a preference field.
     * 
     * @return the stored value, else the default value, else an empty string.
     */
    public final Object getFieldValue(final String fieldName)
    {
        Object fieldValue = null;
        synchronized (m_valuePairs)
        {
            fieldValue = m_valuePairs.get(fieldName);
        }
        if (null == fieldValue)
        {
            // If the value is unset revert to a default value
            initDefaults();
            fieldValue = s_defaults.get(fieldName);
            // Unknown fields with no stored value and no default return an empty string, never
            // null.
            if (null == fieldValue) fieldValue = "";
        }
        return fieldValue;
    }

    /**
     * Default preference object used for creating new sync partners
     */
    private static UpdatePreference s_defaultUpdatePreference;
    /**
     * This block must come after s_defaults and the constants it uses, because static initializers
     * run in textual order.
     */
    static
    {
        s_defaultUpdatePreference = new UpdatePreference(new DeviceRecordID(),
                TSSDate.TSSDATE0);

        // Set device timezone
        s_defaultUpdatePreference.setFieldValue("!TimezoneID", TimeZone.getDefault());
    }

    /**
     * Return default preference used for creating a sync partner
     */
    public static UpdatePreference getDefaultUpdatePreference()
    {
        // The same shared instance is returned to every caller, so changing it changes the default
        // for all later callers.
        return s_defaultUpdatePreference;
    }

    /**
     * Display contents of this preference (at finest)
     * 
     */
    private final void printPreference()
    {
        if (!XLog.isLoggable(XLog.FINEST)) return;

        final StringBuilder sb = new StringBuilder(512);
        synchronized (m_valuePairs)
        {
            // Sorted set containing all of the names
            final java.util.Iterator<String> iterator = new TreeSet<String>(m_valuePairs
                    .keySet()).iterator();
            while (iterator.hasNext())
            {
                final String fieldName = iterator.next();
                Assertion.t(null != fieldName, "Fieldname is null");
                // getFieldValue takes the lock again; this works because Java monitors are
                // reentrant.
                final Object object = getFieldValue(fieldName);
                // Any string based version of the code needs to stringify arrays
                if (1 != m_version || !(object instanceof int[])
                        && !(object instanceof boolean[])
                        && !(object instanceof String[]))
                {
                    // Non-array printing
                    sb.append(fieldName);
                    sb.append('=');
                    sb.append(object);
                    sb.append(", ");
                } else
                {
                    // Array printing
                    final StringBuilder printString = new StringBuilder();
                    printString.append('{');
                    if (object instanceof int[])
                    {
                        final int[] tempIntArray = (int[]) object;
                        for (int i = 0; i < tempIntArray.length; i++)
                        {
                            if (0 < i) printString.append(", ");
                            printString.append(tempIntArray[i]);
                        }
                    } else if (object instanceof boolean[])
                    {
                        final boolean[] tempBooleanArray = (boolean[]) object;
                        for (int i = 0; i < tempBooleanArray.length; i++)
                        {
                            if (0 < i) printString.append(", ");
                            printString.append(tempBooleanArray[i]);
                        }
                    } else if (object instanceof String[])
                    {
                        final String[] tempStringArray = (String[]) object;
                        for (int i = 0; i < tempStringArray.length; i++)
                        {
                            if (0 < i) printString.append(", ");
                            printString.append(tempStringArray[i]);
                        }
                    }
                    printString.append('}');
                    sb.append(fieldName);
                    sb.append('=');
                    sb.append(printString);
                    sb.append(", ");
                }
            }
        }
        // The trailing ", " is removed only when at least one field was printed.
        if (sb.length() > 1)
        {
            sb.setLength(sb.length() - 2);
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.Action",
                    "UpdatePreference",
                    "printPreference", 777, 0, sb.toString());
        }
    }
}
