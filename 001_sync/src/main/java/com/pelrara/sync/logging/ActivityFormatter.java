/*
 * Turns java.util.logging records into single text lines for log files. format() sends usage
 * records to the usage layout and other XLogRecords to a general layout with level, thread, source
 * location, message and exception; any other record gets a diagnostic string. Usage lines carry
 * request fields, one count per usage key, and a quoted summary of the nonzero counts grouped
 * under two header levels, while formatAudit writes a quoted description chosen by audit type. All
 * layouts share the append helpers, which put a space before each field and a placeholder for
 * nulls, and the timestamp methods, which share one Date and MessageFormat under a lock.
 */
package com.pelrara.sync.logging;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.Version;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import lotus.domino.NotesException;

public class ActivityFormatter extends BaseFormatter {
  /**
   * Number of consecutive usage keys covered by each first-level header: with 24 keys and 2 first
   * headers this is 12, so keys 0 to 11 fall under header 0. The index arithmetic below relies on
   * the key count being an exact multiple of each header count.
   */
  public final static int sHdr1Divisor = (XLogUsageRecord.USAGE_KEYS.length / XLogUsageRecord.USAGE_HEADERS1.length);
  /**
   * Keys per second-level header inside one first-level group: keys divided by second headers,
   * then divided by the first-header count (keys / sHdr1Divisor). With 24 keys, 2 first headers
   * and 4 second headers: 24/4 = 6, 24/12 = 2, 6/2 = 3, so each second header covers 3 keys and
   * the same 4 second headers repeat under each first header.
   */
  public final static int sHdr2Divisor = ((XLogUsageRecord.USAGE_KEYS.length / XLogUsageRecord.USAGE_HEADERS2.length) / (XLogUsageRecord.USAGE_KEYS.length / sHdr1Divisor));

  protected static final int BUFFER_SIZE = 256;  // A conservative guess at the overall length of the resulting string.
  // Above 256, we have to reallocate.

  protected static final char SEPARATOR = ' ';
  protected static final char TEXTSEPARATOR = '"';
  protected static final String SEPARATOR_QUOTE = " \"";
  protected static final String COMMASEPARATOR = ", ";

  /**
   * Bracketed timestamp for the general layout; MessageFormat uses the JVM default time zone and
   * locale, so these times are local, not GMT.
   */
  private static final String format = "[{0,date,MM/dd} {0,time,HH:mm:ss.SSS}]";
  /**
   * Same timestamp wrapped in double quotes, used when formatUsage is asked for the usage-log form
   * and by formatAudit.
   */
  private static final String formatUsage = "\"{0,date,MM/dd} {0,time,HH:mm:ss.SSS}\"";
  /**
   * Used only by getSimpleDateFormat, so audit dates and the header's GMT time do not depend on
   * the server's zone.
   */
  private static final TimeZone tzGMT = TimeZone.getTimeZone("GMT");
  /**
   * Placeholders written where a method name or field is null, so a missing value still occupies
   * its field position.
   */
  private static final String BADTRACE_METHOD = "BADTRACE_METHOD";
  private static final String BADTRACE_FIELD = "BADTRACE_FIELD";
  private static final String BADTRACE_OPTIONALLY_QUOTED_FIELD = "BADTRACE_OPTIONALLY_QUOTED_FIELD";
  private static final String BADTRACE_QUOTED_FIELD = "BADTRACE_QUOTED_FIELD";
  /**
   * The Date, formatters and argument array are per instance and mutated on each timestamp, so
   * both timestamp methods lock on date; without that, concurrent callers could interleave setTime
   * and format and print each other's times.
   */
  private final Date date = new Date();
  private final MessageFormat formatter = new MessageFormat(format);
  private final MessageFormat formatterUsage = new MessageFormat(formatUsage);
  private final Object args[] = new Object[1];  // pass a time stamp

  /**
   * Appends the bracketed local timestamp for time, given in epoch milliseconds, to buff.
   */
  protected void FormatDateTime(StringBuffer buff, long time) {
    synchronized (date) {
      date.setTime(time);
      args[0] = date;
      formatter.format(args, buff, null);
    }
  }

  protected void FormatDateTimeUsage(StringBuffer buff, long time) {
    synchronized (date) {
      date.setTime(time);
      args[0] = date;
      formatterUsage.format(args, buff, null);
    }
  }

  /**
   * Returns a string containing a formatted String.
   */
  public String format(LogRecord record) {
    // Usage records are tested before general records, so a record that is both gets the usage
    // layout.
    if (record instanceof XLogUsageRecord) {
      return (formatUsage((XLogUsageRecord) record));
    } else if (record instanceof XLogRecord) {
      return (format((XLogRecord) record));
    } else {
      // Instead of throwing, any other type yields a line naming each class and its class loader,
      // which makes visible a record class that instanceof rejects because a different loader
      // supplied it.
      return (getClass() + " from class loader " + getClass().getClassLoader() + " only knows how to format " + XLogUsageRecord.class + " records from class loader " + XLogUsageRecord.class.getClassLoader() + " or " + XLogRecord.class + " records from class loader " + XLogRecord.class.getClassLoader() + " and was given a " + record.getClass() + " record from class loader " + record.getClass().getClassLoader() + ".\n");
    }
  }

  /**
   * Returns a string containing a formatted String.
   */
  protected String formatUsage(XLogUsageRecord record) {
    // Defaults to the bracketed timestamp.
    return (formatUsage(record, false));
  }

  /**
   * Returns a string containing a formatted String.
   */
  protected String formatUsage(XLogUsageRecord record, boolean bUsageLog) {

    StringBuffer buffer = new StringBuffer(BUFFER_SIZE);
    String ip;

    // Formatted date
    // [MM/dd HH:mm:ss.SSS]
    if (bUsageLog) {
      FormatDateTimeUsage(buffer, record.getMillis());
    } else {
      FormatDateTime(buffer, record.getMillis());
    }

    // Client IP Address
    ip = (String) record.getAttribute("c_ip");
    String ipserver = (String) record.getAttribute("s_ip");

    // With neither client nor server IP, the CONFIG level name padded to 7 characters fills the
    // field; otherwise both go into one quoted field as client then server. A null client IP makes
    // appendQuotedFields write only its placeholder without the server IP, and an empty client IP
    // gives a quoted value starting with a space.
    if (ip == null || ip.isEmpty()) {
    	if (ipserver == null || ipserver.isEmpty()) {
    		appendField(buffer, String.format("%-7s", getEnglishLevelName(Level.CONFIG)));
    	} else {
            appendQuotedFields(buffer,ip,ipserver);
    	}
    } else {
    	  appendQuotedFields(buffer,ip,ipserver);
    }
    
    // Thread ID and applicable User ID associated with logger thread
    appendField(buffer, record.getThreadName());
    // Quoted only when the name contains a space; embedded quotes are not escaped here.
    appendOptionallyQuotedField(buffer, record.getAttribute("cs_username"));

    // cs_uri_stem string
    if (record instanceof XLogAuditRecord) {
      // Audit records get a combined field "type: stem" followed by ", key=value" for each
      // non-null audit key; a missing type or stem prints as null.
      Object auditType = record.getAttribute("auditType");

      StringBuilder sb = new StringBuilder((null == auditType ? "null" : auditType.toString()));
      sb.append(": ");

      Object csUriStem = record.getAttribute("cs_uri_stem");

      sb.append(null == csUriStem ? "null" : csUriStem.toString());

      // Starts at index 1, so the first audit key is never appended here.
      for (int i = 1; i < XLogAuditRecord.auditKeys.length; i++) {
        Object value = record.getAttribute(XLogAuditRecord.auditKeys[i]);

        if (value != null) {
          sb.append(", ").append(XLogAuditRecord.auditKeys[i]).append('=').append(value);
        }
      }

      appendQuotedField(buffer, sb.toString());
    } else {
      appendQuotedField(buffer, record.getAttribute("cs_uri_stem"));
    }

    // Origin and HTTP Status and transaction time
    appendField(buffer, (record.getAttribute("origin")));
    appendField(buffer, record.getAttribute("sc_status"));
    appendField(buffer, record.getAttribute("time_taken"));

    // Client User Agent as a quoted field
    appendQuotedField(buffer, record.getAttribute("cs_user_agent"));

    // Device ID sync'ing
    appendField(buffer, record.getAttribute("dev_id"));

    // Add blank space between response code and usage keys
    buffer.append(SEPARATOR);

    // Usage counts per key, followed by a quoted summary of the non-zero counts.
    Map<String, Object> usageData = record.getUsageData();
    // The summary is built apart from the count columns, appended after all of them, and wrapped
    // in quotes only if some count is nonzero.
    StringBuilder sbSummary = new StringBuilder();
    // Each flag records whether the current group's header is already in the summary; resetting at
    // group boundaries means a header appears once per group and only when that group has a
    // nonzero count.
    boolean bHeader1 = false;
    boolean bHeader2 = false;
    boolean bPrintSummary = false;

    for (int i = 0; i < XLogUsageRecord.USAGE_KEYS.length; i++) {
      // i % sHdr1Divisor == 0 marks the first key of a new first-level group; with exact multiples
      // a second-level group also restarts there.
      if (0 == (i % sHdr1Divisor)) {
        bHeader1 = false;
      }
      if (0 == (i % sHdr2Divisor)) {
        bHeader2 = false;
      }

      Integer count = null;

      // With no usage map, count stays null and each key's column prints as the text null; a key
      // missing from the map prints 0.
      if (usageData != null) {
        count = (Integer) usageData.get(XLogUsageRecord.USAGE_KEYS[i]);

        if (null == count) {
          count = 0;
        } else if (0 != count.intValue()) {
          if (!bPrintSummary) {
            bPrintSummary = true;
            sbSummary.append(TEXTSEPARATOR);
          }
          if (!bHeader1) {
            bHeader1 = true;
            // Length 1 means only the opening quote is present, so no space goes before the first
            // header.
            if (1 < sbSummary.length()) {
              sbSummary.append(SEPARATOR);
            }
            // Trace for key 4 with count 2 and divisors 12 and 3: first header 4/12 = 0, second
            // header (4%12)/3 = 1, suffix 4%3 = 1, so the summary gains USAGE_HEADERS1[0],
            // USAGE_HEADERS2[1], then 2 directly followed by USAGE_HEADERS3[1], each part
            // separated by a space.
            sbSummary.append(XLogUsageRecord.USAGE_HEADERS1[i / sHdr1Divisor]);
          }
          if (!bHeader2) {
            bHeader2 = true;
            sbSummary.append(SEPARATOR);
            sbSummary.append(XLogUsageRecord.USAGE_HEADERS2[(i % sHdr1Divisor) / sHdr2Divisor]);
          }
          sbSummary.append(SEPARATOR);
          sbSummary.append(count).append(XLogUsageRecord.USAGE_HEADERS3[i % sHdr2Divisor]);
        }
      }

      // Every key yields one column whether or not it is zero, so column positions depend only on
      // USAGE_KEYS; the trailing space separates the last count from the summary.
      buffer.append(count).append(SEPARATOR);
    }

    if (bPrintSummary) {
      sbSummary.append(TEXTSEPARATOR);
    }

    buffer.append(sbSummary);

    // Add a CRLF to terminate line
    buffer.append(ISyncConstants.CRLF);

    // Return Usage/Audit String
    return (buffer.toString());
  }

  /**
   * Builds an audit line: quoted timestamp, then the audit type and username (each quoted only if
   * it contains a space), then a type-specific quoted description. A null type leaves only the
   * timestamp, and an unlisted type stops after the username. The auditType attribute must be an
   * AuditType or null, or the cast throws ClassCastException.
   */
  protected String formatAudit(XLogUsageRecord record) {
    StringBuffer buffer = new StringBuffer(BUFFER_SIZE);

    // Formatted date
    // "MM/dd HH:mm:ss.SSS"
    FormatDateTimeUsage(buffer, record.getMillis());

    XLogAuditRecord.AuditType auditType = (XLogAuditRecord.AuditType) record.getAttribute("auditType");

    if (auditType != null) {
      appendOptionallyQuotedField(buffer, record.getAttribute("auditType"));
      appendOptionallyQuotedField(buffer, record.getAttribute("cs_username"));

      switch (auditType) {
        case Configuration:
        case DefaultSettings:
          formatAuditConfigOrSetting(buffer, record);
          break;
        case TellCommand:
          formatAuditTellCommand(buffer, record);
          break;
        case WebCommand:
          formatAuditWebCommand(buffer, record);
          break;
        case DeviceSecurity:
          formatAuditDeviceSecurity(buffer, record);
          break;
        case DeviceApproval:
          formatAuditDeviceApproval(buffer, record);
          break;
        case Profile:
          formatAuditProfile(buffer, record);
          break;
        case Device:
          formatAuditDevice(buffer, record);
          break;
        case System: // fall through...
        case Debug:
          formatAuditSystem(buffer, record);
          break;
        default:
          break;
      }
    }

    buffer.append(ISyncConstants.CRLF);

    return (buffer.toString());
  }

  /**
   * This and the following writers, except formatAuditSystem, open with a space and a quote, write
   * the URI stem and their own fields, add the organization ID when set, and close the quote;
   * missing attributes print as null.
   */
  public static void formatAuditConfigOrSetting(StringBuffer buffer, XLogUsageRecord record) {
    buffer.append(" \"").append(record.getAttribute("cs_uri_stem"));
    buffer.append(": ").append(record.getAttribute("name"));
    buffer.append(" - ").append("oldValue").append('=').append(record.getAttribute("oldValue"));
    buffer.append(COMMASEPARATOR).append("newValue").append('=').append(record.getAttribute("newValue"));
    formatAddOrganizationID(buffer, record);
    buffer.append('"');
  }

  /**
   * Device and user parts appear only when non-empty; the time_taken value is printed with an ms
   * suffix.
   */
  public static void formatAuditTellCommand(StringBuffer buffer, XLogUsageRecord record) {
    buffer.append(" \"").append(record.getAttribute("cs_uri_stem"));
    buffer.append(": status=").append(record.getAttribute("sc_status"));
    buffer.append(", time=").append(record.getAttribute("time_taken")).append(" ms");

    String deviceId = (String) record.getAttribute("deviceName");

    if ((deviceId != null) && !deviceId.isEmpty()) {
      buffer.append(", devId=").append(deviceId);
    }

    String userName = (String) record.getAttribute("userID");

    if ((userName != null) && !userName.isEmpty()) {
      buffer.append(", userName=").append(userName);
    }

    formatAddOrganizationID(buffer, record);
    buffer.append('"');
  }

  /**
   * Same layout as the tell command, without the time.
   */
  public static void formatAuditWebCommand(StringBuffer buffer, XLogUsageRecord record) {
    buffer.append(" \"").append(record.getAttribute("cs_uri_stem"));
    buffer.append(": status=").append(record.getAttribute("sc_status"));

    String deviceId = (String) record.getAttribute("deviceName");

    if ((deviceId != null) && !deviceId.isEmpty()) {
      buffer.append(", devId=").append(deviceId);
    }

    String userName = (String) record.getAttribute("userID");

    if ((userName != null) && !userName.isEmpty()) {
      buffer.append(", userName=").append(userName);
    }

    formatAddOrganizationID(buffer, record);
    buffer.append('"');
  }

  /**
   * Optional changes are joined so the first one present follows " - " and each later one ", ";
   * needComma records whether one has been written. With only oldSmsAddress and timeCreated set
   * the text reads "... - old SMS=a, new SMS=b, created on <date>".
   */
  public static void formatAuditDeviceSecurity(StringBuffer buffer, XLogUsageRecord record) {
    buffer.append(" \"").append(record.getAttribute("cs_uri_stem"));

    String deviceName = (String) record.getAttribute("deviceName");

    if ((deviceName != null) && !deviceName.isEmpty()) {
      buffer.append(": Device ").append(deviceName);
      buffer.append(" for user ");
    } else {
      buffer.append(": ");
    }

    // Written even when deviceName is empty, so the user then follows ": " directly.
    buffer.append(record.getAttribute("userID"));

    boolean needComma = false;
    String oldValue = (String) record.getAttribute("oldFlags");

    if (oldValue != null) {
      buffer.append(" - old flags=").append(oldValue).append(COMMASEPARATOR).append("newFlags").append('=').append(record.getAttribute("newFlags"));
      needComma = true;
    }

    oldValue = (String) record.getAttribute("oldFailFlags");

    if (oldValue != null) {
      if (needComma) {
        buffer.append(COMMASEPARATOR);
      } else {
        buffer.append(" - ");
        needComma = true;
      }

      buffer.append("old flags=").append(oldValue).append(COMMASEPARATOR).append("new flags").append('=').append(record.getAttribute("newFailFlags"));
    }

    oldValue = (String) record.getAttribute("oldSmsAddress");

    if (oldValue != null) {
      if (needComma) {
        buffer.append(COMMASEPARATOR);
      } else {
        buffer.append(" - ");
        needComma = true;
      }

      buffer.append("old SMS=").append(oldValue).append(COMMASEPARATOR).append("new SMS").append('=').append(record.getAttribute("newSmsAddress"));
    }

    // One English, GMT formatter serves all three dates of this call.
    SimpleDateFormat sdf = getSimpleDateFormat();
    Date tempDate = (Date) record.getAttribute("timeCreated");

    if (tempDate != null) {
      if (needComma) {
        buffer.append(COMMASEPARATOR);
      } else {
        buffer.append(" - ");
        needComma = true;
      }

      buffer.append("created on ").append(sdf.format(tempDate));
    }

    tempDate = (Date) record.getAttribute("timeRequested");

    if (tempDate != null) {
      if (needComma) {
        buffer.append(COMMASEPARATOR);
      } else {
        buffer.append(" - ");
        needComma = true;
      }

      buffer.append("requested on ").append(sdf.format(tempDate));
    }

    tempDate = (Date) record.getAttribute("timeExecuted");

    if (tempDate != null) {
      if (needComma) {
        buffer.append(COMMASEPARATOR);
      } else {
        buffer.append(" - ");
        needComma = true;
      }

      buffer.append("executed on ").append(sdf.format(tempDate));
    }

    formatAddOrganizationID(buffer, record);
    buffer.append('"');
  }

  /**
   * Unlike the security layout, each field is printed unconditionally; a missing approval time
   * prints as null instead of reaching the date formatter.
   */
  public static void formatAuditDeviceApproval(StringBuffer buffer, XLogUsageRecord record) {
    buffer.append(" \"").append(record.getAttribute("cs_uri_stem"));
    buffer.append(": Device ").append(record.getAttribute("deviceName"));
    buffer.append(" for user ").append(record.getAttribute("userID"));
    buffer.append(" - old flags=").append(record.getAttribute("oldFlags"));
    buffer.append(COMMASEPARATOR + "new flags=").append(record.getAttribute("newFlags"));

    Object timeApproved = record.getAttribute("timeApproved");
    buffer.append(COMMASEPARATOR + "approval time=").append(null == timeApproved ? "null" : getSimpleDateFormat().format((Date) timeApproved));
    formatAddOrganizationID(buffer, record);
    buffer.append('"');
  }

  /**
   * When oldValue is null only newValue is listed.
   */
  public static void formatAuditProfile(StringBuffer buffer, XLogUsageRecord record) {
    buffer.append(" \"").append(record.getAttribute("cs_uri_stem"));
    buffer.append(": Device ").append(record.getAttribute("deviceName"));
    buffer.append(" for user ").append(record.getAttribute("userID")).append(": ");
    buffer.append(record.getAttribute("name"));

    Object value = record.getAttribute("oldValue");

    if (value != null) {
      buffer.append(" - ").append("oldValue").append('=').append(value);
      buffer.append(COMMASEPARATOR).append("newValue").append('=').append(record.getAttribute("newValue"));
    } else {
      buffer.append(" - ").append("newValue").append('=').append(record.getAttribute("newValue"));
    }

    formatAddOrganizationID(buffer, record);
    buffer.append('"');
  }

  /**
   * A non-null newDeviceName switches to an old/new ID pair; an empty deviceName drops the device
   * part, including any new name.
   */
  public static void formatAuditDevice(StringBuffer buffer, XLogUsageRecord record) {
    buffer.append(" \"").append(record.getAttribute("cs_uri_stem"));

    String deviceName = (String) record.getAttribute("deviceName");
    String newDeviceName = (String) record.getAttribute("newDeviceName");

    if ((deviceName != null) && !deviceName.isEmpty()) {
      if (newDeviceName != null) {
        buffer.append(": Old Device ID=").append(deviceName);
        buffer.append(", New Device ID=").append(newDeviceName);
        buffer.append(" for user ");
      } else {
        buffer.append(": Device ").append(deviceName);
        buffer.append(" for user ");
      }
    } else {
      buffer.append(": ");
    }

    buffer.append(record.getAttribute("userID"));
    formatAddOrganizationID(buffer, record);
    buffer.append('"');
  }

  /**
   * cs_uri_stem must be non-null here, since toString is called on it. The text is quoted when an
   * organization ID is added or it contains a space, otherwise written bare after a space.
   */
  public static void formatAuditSystem(StringBuffer buffer, XLogUsageRecord record) {
    String auditString = record.getAttribute("cs_uri_stem").toString();
    Object orgID = record.getAttribute("organizationID");

    if (orgID != null) {
      buffer.append(" \"").append(auditString).append(COMMASEPARATOR).append("organizationID").append('=').append(orgID).append('"');
    } else if (auditString.indexOf(SEPARATOR) != -1) {
      buffer.append(" \"").append(auditString).append('"');
    } else {
      buffer.append(SEPARATOR).append(auditString);
    }
  }

  /**
   * Appends ", organizationID=<id>" only when set; callers call it before their closing quote so
   * the ID stays inside the quoted description.
   */
  public static void formatAddOrganizationID(StringBuffer buffer, XLogUsageRecord record) {
    Object orgID = record.getAttribute("organizationID");

    if (orgID != null) {
      buffer.append(COMMASEPARATOR).append("organizationID").append('=').append(orgID);
    }
  }

  /**
   * Returns a string containing a formatted String.
   */
  protected String format(final XLogRecord record) {
    Object objItem = null;
    StringBuffer buffer = new StringBuffer(BUFFER_SIZE);

    // Formatted date
    // [MM/dd HH:mm:ss.SSS]
    FormatDateTime(buffer, record.getMillis());

    // Log level
    appendField(buffer, String.format("%-7s", getEnglishLevelName(record.getLevel())));

    // Thread ID
    appendField(buffer, record.getThreadName());

    // User ID
    objItem = record.getLabel();

    // A record without a label is attributed to *system in the user column.
    if (null != objItem) {
      buffer.append(SEPARATOR).append(objItem);
    } else {
      buffer.append(SEPARATOR).append("*system");
    }

    // Class name
    appendField(buffer, record.getSourceClassName());

    // Method name
    objItem = record.getSourceMethodName();

    // Class, method and line are joined into one field as Class.method#line.
    if (null != objItem) {
      buffer.append('.').append(objItem);
    } else {
      buffer.append('.').append(BADTRACE_METHOD);
    }

    // Source line #
    buffer.append('#').append(record.getSourceLineNumber());

    // If formatMessage throws, the message field is left out, the record's parts are dumped to
    // standard error, and the line is still finished and returned.
    try {
      appendField(buffer, formatMessage(record));
    } catch (Exception e) {
      System.err.println("record is " + record);

      if (null != record) {
        System.err.println("record.getMessage() is " + record.getMessage());
        System.err.println("record.getSourceClassName() is " + record.getSourceClassName());
        System.err.println("record.getSourceMethodName() is " + record.getSourceMethodName());
        System.err.println("record.getSourceLineNumber() is " + record.getSourceLineNumber());

        Object[] paramArr = record.getParameters();

        System.err.println("record.getParameters() is " + paramArr);

        if (null != paramArr) {
          System.err.println("record.getParameters() array has length " + paramArr.length);

          for (Object obj : paramArr) {
            // String concatenation calls each parameter's toString, which can throw, so each is
            // guarded to keep dumping the rest.
            try {
              System.err.println("record.getParameters() array object is " + obj);
            } catch (Exception e2) {
              e2.printStackTrace();
            }
          }
        }

        System.err.println("record.getThrown() is " + record.getThrown());

        if (null != record.getThrown()) {
          record.getThrown().printStackTrace();
        }
      }

      e.printStackTrace();
    }

    // A one-line exception summary stays on the log line; the full stack trace follows the CRLF on
    // its own lines.
    if (record.getThrown() != null) {
      addThrowableText(record.getThrown(), buffer);
    }

    // Add a CRLF to keep lines separate
    buffer.append(ISyncConstants.CRLF);

    // Stack trace follows on its own lines
    if (record.getThrown() != null) {
      formatThrowable(record.getThrown(), buffer);
    }

    return (buffer.toString());
  }

  /**
   * A NotesException reports its id and text fields instead of class and message. Only the text up
   * to the first newline, capped at 120 characters, is kept: for "Bad doc\nmore" eol is 7 and "Bad
   * doc" is printed.
   */
  protected void addThrowableText(Throwable thrown, StringBuffer buffer) {
    buffer.append(" Exception Thrown: " );
    String exText;

    if (thrown instanceof NotesException) {
      NotesException nex = (NotesException) thrown;
      buffer.append("Notes Exception(").append(nex.id).append(") ");
      exText = nex.text;
    } else {
      buffer.append(thrown.getClass().getName());
      exText = thrown.getMessage();
    }

    if (exText != null) {
      buffer.append(": ");

      int eol = exText.indexOf('\n');

      // eol below 1 means no newline (-1) or a newline at index 0; both fall back to the whole
      // text before the 120 cap.
      if (eol < 1) {
        eol = exText.length();
      }

      eol = Math.min(120, eol); // just in case there's a very long line before the new line...
      buffer.append(exText.substring(0, eol));
    }
  }

  /**
   * Do our best to print the stack trace into a log record.
   */
  private void formatThrowable(Throwable thrown, StringBuffer buffer) {
    // Any failure while rendering is swallowed so the line already built is still returned; a
    // NotesException gets an extra line with its id and full text ahead of the trace.
    try {
      if (thrown instanceof NotesException) {
        NotesException nex = (NotesException) thrown;
        buffer.append(" Exception Thrown: " ).append("Notes Exception(").append(nex.id).append(") : ").append(nex.text).append('\n');
      }

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);

      thrown.printStackTrace(pw);

      pw.close();
      buffer.append(sw.toString());
    } catch (Exception e) {}
  }

  /**
   * Null writes the placeholder; otherwise the value is quoted only if it contains a space.
   */
  protected void appendOptionallyQuotedField(StringBuffer bfr, Object field) {
    bfr.append(SEPARATOR);

    if (null != field) {
      String fieldString = field.toString();

      if (fieldString.indexOf(SEPARATOR) != -1) {
        bfr.append(TEXTSEPARATOR).append(fieldString).append(TEXTSEPARATOR);
      } else {
        bfr.append(fieldString);
      }
    } else {
      bfr.append(BADTRACE_OPTIONALLY_QUOTED_FIELD);
    }
  }

  /**
   * Writes the value unquoted after a space; null writes BADTRACE_FIELD.
   */
  protected void appendField(StringBuffer bfr, Object field) {
    bfr.append(SEPARATOR);

    if (null != field) {
      bfr.append(field);
    } else {
      bfr.append(BADTRACE_FIELD);
    }
  }

  /**
   * Embedded double quotes become %22 so the value cannot close its own quotes early: a"b is
   * written as "a%22b".
   */
  protected void appendQuotedField(StringBuffer bfr, Object field) {
    bfr.append(SEPARATOR);

    if (null != field) {
      bfr.append(TEXTSEPARATOR);
      bfr.append(field.toString().replaceAll("\"", "%22"));
      bfr.append(TEXTSEPARATOR);
    } else {
      bfr.append(BADTRACE_QUOTED_FIELD);
    }
  }

  /**
   * Joins field and each extra value with spaces inside one pair of quotes, escaping quotes as %22
   * and writing the placeholder for a null extra; a null first field writes only the placeholder
   * and skips the extras.
   */
  protected void appendQuotedFields(StringBuffer bfr, Object field, Object... fields) {
	    bfr.append(SEPARATOR);
	    
	    if (null != field) {
	        bfr.append(TEXTSEPARATOR);
	        bfr.append(field.toString().replaceAll("\"", "%22"));
	        for (Object f: fields) {
				if (null == f) {
				  bfr.append(SEPARATOR ).append(BADTRACE_QUOTED_FIELD);
		      	} else {
		      	  bfr.append(SEPARATOR ).append(f.toString().replaceAll("\"", "%22"));
			    }
	        }
	        bfr.append(TEXTSEPARATOR);
	      } else {
	        bfr.append(BADTRACE_QUOTED_FIELD);
	      }
	  }



  /**
   * Returns an empty header when isGetHeadDisabled is set; otherwise server information followed
   * by a commented column legend for the general layout.
   */
  public String getHead(Handler h) {
    if (isGetHeadDisabled) {
      return "";
    }
    StringBuilder buffer = new StringBuilder(2048);
    appendHeadTravelerInfo(buffer);
    buffer.append('#').append(ISyncConstants.CRLF);
    buffer.append("# [TimeStamp] [Level] [Thread Name] [User] [Class.Function#Line] [Message]").append(ISyncConstants.CRLF);
    buffer.append('#').append(ISyncConstants.CRLF);

    return (buffer.toString());
  }

  /**
   * A new instance per call means callers share no mutable formatter state.
   */
  protected static SimpleDateFormat getSimpleDateFormat() {
    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
    sdf.setTimeZone(tzGMT);

    return (sdf);
  }


  /**
   * Local time comes from Date.toString in the JVM default zone, GMT time from
   * getSimpleDateFormat.
   */
  public void appendHeadTravelerInfo(StringBuilder buffer) {
    SimpleDateFormat sdf = getSimpleDateFormat();
    buffer.append("# Traveler version: ").append(Version.getVersion()).append(" using DB ").append(PersistentStore.getCurrentURL()).append(ISyncConstants.CRLF);
    buffer.append("# Domino Version: ").append(Version.getDominoVersion()).append(", Platform: ").append(Version.getDominoPlatform(Locale.ENGLISH, false)).append(", Server Name: ").append(DominoConfig.getServerName()).append(ISyncConstants.CRLF);
    buffer.append("# Current Time (Local): ").append(new Date()).append(", Current Time (GMT): ").append(sdf.format(new Date())).append(ISyncConstants.CRLF);
  }

}
