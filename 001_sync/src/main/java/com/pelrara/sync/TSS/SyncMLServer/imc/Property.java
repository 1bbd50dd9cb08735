package com.pelrara.sync.TSS.SyncMLServer.imc;

import com.pelrara.sync.util.Base64;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A property of a vCard, vCalendar or iCalendar object: an optional group, a name, parameters in
 * the order they were added, and a value. VProperty (vCard 2.1, vCalendar, vBookmark, vNote) and
 * IProperty (vCard 3.0 and 4.0, iCalendar) differ only in the parser that reads and writes them.
 * Value encodings and date values are handled by the nested Encodings and Dates helpers.
 */
public abstract class Property
{
  /** The object this property belongs to; null for a property that stands alone (IRecur). */
  private final DataObject container;
  /**
   * A null group adds no "group." prefix in toString.
   */
  private final String group;
  private final String name;
  /**
   * Keeps the order of adding and allows several entries with the same name; a parameter with
   * several values depends on this.
   */
  private final List<Parameter> parameters = new ArrayList<Parameter>();
  private String value;

  /**
   * Creates a new Property
   *
   * @param container The DataObject that holds the property
   * @param group The Property's group, or null
   * @param name The Property's name, kept as written
   * @param parameters The Property's parameters, or null
   * @param value The Property's value, or null until setValue is called
   */
  public Property(DataObject container, String group, String name, Parameter[] parameters, String value)
  {
    this.container = container;
    this.group = group;
    this.name = name;
    // A null array leaves the list empty. The array's elements are copied, so later changes to the
    // caller's array do not reach this property.
    if (parameters != null) {
      for (int i = 0; i < parameters.length; i++) {
        this.parameters.add(parameters[i]);
      }
    }
    this.value = value;
  }

  public String getGroup()
  {
    return group;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Compares the name ignoring case.
   */
  public boolean hasName(String inName)
  {
    // A null argument gives false, since equalsIgnoreCase(null) is false.
    return name.equalsIgnoreCase(inName);
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Returns a copy of the parameters in the order they were added, or null (not an empty array)
   * when there are none, the same way DataObject.getProperties does.
   */
  public Parameter[] getParameters()
  {
    // Callers must test for null, not for length zero.
    if (parameters.isEmpty()) {
      return null;
    }
    return parameters.toArray(new Parameter[parameters.size()]);
  }

  /**
   * Returns the parameters with the given name, ignoring case, in order (several for a parameter
   * with several values), or null when there are none.
   */
  public Parameter[] getParameters(String parameterName)
  {
    List<Parameter> list = new ArrayList<Parameter>();
    for (Iterator<Parameter> i = parameters.iterator(); i.hasNext(); ) {
      Parameter parameter = i.next();
      if (parameter.hasName(parameterName)) {
        list.add(parameter);
      }
    }
    if (list.isEmpty()) {
      return null;
    }
    return list.toArray(new Parameter[list.size()]);
  }

  /**
   * Appends a parameter; a parameter with the same name may already be present, which is how a
   * parameter with several values (TYPE=WORK,VOICE) is held.
   */
  public void addParameter(Parameter parameter)
  {
    parameters.add(parameter);
  }

  /**
   * Removes every parameter with the same name, ignoring case, then appends the new one.
   */
  public void setParameter(Parameter parameter)
  {
    // Removal goes through the iterator so the list can shrink during the loop without a
    // ConcurrentModificationException. The new parameter goes to the end, so its position can
    // change: A;B;A replaced by a new A gives B;A.
    for (Iterator<Parameter> i = parameters.iterator(); i.hasNext(); ) {
      if (i.next().hasName(parameter.getName())) {
        i.remove();
      }
    }
    parameters.add(parameter);
  }

  /**
   * Returns the value of the first parameter with the given name, ignoring case, or null when
   * there is none. A vCard 2.1 type written without a name ("TEL;HOME:") is read as a parameter
   * named HOME with an empty value, so a non-null result tells that the type is present.
   */
  public String getSimpleParameter(String parameterName)
  {
    for (Iterator<Parameter> i = parameters.iterator(); i.hasNext(); ) {
      Parameter parameter = i.next();
      if (parameter.hasName(parameterName)) {
        return parameter.getValue();
      }
    }
    return null;
  }

  /**
   * Like getSimpleParameter, for an extension type that a device may send either on its own
   * ("TEL;X-STARFISH-RADIO:") or as the value of a parameter ("TEL;TYPE=X-STARFISH-RADIO:", the
   * way ActionToVCardFields writes it). Returns null when it is present in neither form.
   */
  public String getXSimpleParameter(String parameterName)
  {
    // The named form is tried first. A plain type such as "TEL;HOME:" has an empty value, and that
    // empty string, not null, is returned.
    String result = getSimpleParameter(parameterName);
    if (result != null) {
      return result;
    }
    for (Iterator<Parameter> i = parameters.iterator(); i.hasNext(); ) {
      Parameter parameter = i.next();
      // Parameters without a value are skipped before hasValue is asked.
      if (parameter.getValue() != null && parameter.hasValue(parameterName)) {
        return parameter.getValue();
      }
    }
    return null;
  }

  /**
   * The parameter values in upper case, in order; for a vCard 3.0 or 4.0 property these are the
   * types (TYPE=work,voice gives WORK and VOICE), which are compared in upper case even where
   * vCard 4.0 writes them in lower case.
   */
  public List<String> getValues()
  {
    // Parameters without a value add nothing. Locale.ENGLISH keeps the upper-casing the same
    // whatever the JVM's default locale, so "voice" always becomes "VOICE".
    List<String> values = new ArrayList<String>(parameters.size());
    for (Iterator<Parameter> i = parameters.iterator(); i.hasNext(); ) {
      String parameterValue = i.next().getValue();
      if (parameterValue != null) {
        values.add(parameterValue.toUpperCase(Locale.ENGLISH));
      }
    }
    return values;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    if (group != null) {
      sb.append(group).append('.');
    }
    sb.append(name);
    for (Iterator<Parameter> i = parameters.iterator(); i.hasNext(); ) {
      // Each parameter is written with its own toString, after a ';'.
      sb.append(';').append(i.next());
    }
    // StringBuilder writes a null value as the text null.
    sb.append(':').append(value);
    return sb.toString();
  }

  /**
   * Conversions of property values between their text encodings and plain values.
   */
  public static final class Encodings
  {
    /**
     * Upper-case digits, so a byte of 0xC3 is written "=C3".
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Encodings() {}

    /**
     * Quoted-printable encoding of the bytes, on one line: printable ASCII other than '=' stays
     * as it is, blanks stay except at the end, everything else (line breaks included) becomes
     * =XX. The parsers fold the result themselves.
     */
    public static String quotedPrintableEncode(byte[] bytes)
    {
      // Starts with room for one and a half times the input; the builder grows if more bytes need
      // escapes.
      StringBuilder sb = new StringBuilder(bytes.length * 3 / 2);
      for (int i = 0; i < bytes.length; i++) {
        // Bytes are signed in Java. Without the mask, 0xC3 would be -61, and b >> 4 would give a
        // negative index into HEX.
        int b = bytes[i] & 0xFF;
        // A blank survives only when it is not the last byte: "a b " gives "a b=20". '=' always
        // becomes "=3D".
        if ((b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && i < bytes.length - 1)) {
          sb.append((char) b);
        } else {
          sb.append('=').append(HEX[b >> 4]).append(HEX[b & 0x0F]);
        }
      }
      return sb.toString();
    }

    public static String base64Encode(byte[] bytes)
    {
      return Base64.encode(bytes);
    }

    public static byte[] base64Decode(String value)
    {
      return Base64.decode(value);
    }

    /**
     * Joins the parts of a vCard 2.1 / vCalendar compound value with ';'. A ';' inside a part is
     * written as "\;"; a null part is empty.
     */
    public static String semicolonJoin(String[] values)
    {
      // Backslashes are not escaped here, only ';'. For example, {"a;b", null, "c"} gives
      // "a\;b;;c".
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          sb.append(';');
        }
        String part = values[i];
        if (part != null) {
          for (int j = 0; j < part.length(); j++) {
            char c = part.charAt(j);
            if (c == ';') {
              sb.append('\\');
            }
            sb.append(c);
          }
        }
      }
      return sb.toString();
    }

    /**
     * Splits a compound value at each ';' that is not escaped as "\;", keeping empty parts (also
     * trailing ones), so "a;;c;" gives four parts. "\;" becomes ';'; other backslashes are kept.
     * Returns null for null.
     */
    public static String[] semicolonSplit(String value)
    {
      if (value == null) {
        return null;
      }
      List<String> parts = new ArrayList<String>();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        // "\;" needs a following ';'. A backslash before any other character, or at the end, is
        // kept as it is.
        if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == ';') {
          sb.append(';');
          i++;
        } else if (c == ';') {
          parts.add(sb.toString());
          sb.setLength(0);
        } else {
          sb.append(c);
        }
      }
      // The last part is always added, so "" gives one empty part and "a;" gives "a" and "".
      parts.add(sb.toString());
      return parts.toArray(new String[parts.size()]);
    }

    /**
     * Builds a vCard 3.0 / 4.0 structured value: components separated by ';', the values of a
     * component by ','. A '\', ',' or ';' inside a value is escaped with '\'. Null components and
     * values are empty.
     */
    public static String structure(String[][] values)
    {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          sb.append(';');
        }
        // A null component still leaves its separator: {{"a"}, null, {"b","c"}} gives "a;;b,c".
        if (values[i] == null) {
          continue;
        }
        for (int j = 0; j < values[i].length; j++) {
          if (j > 0) {
            sb.append(',');
          }
          String part = values[i][j];
          if (part != null) {
            for (int k = 0; k < part.length(); k++) {
              char c = part.charAt(k);
              // The backslash itself is escaped too; otherwise destructure would read it as the
              // start of an escape.
              if (c == '\\' || c == ',' || c == ';') {
                sb.append('\\');
              }
              sb.append(c);
            }
          }
        }
      }
      return sb.toString();
    }

    /**
     * Splits a structured value, as the tokenizer leaves it (escapes kept), into components at
     * each unescaped ';' and each component into values at each unescaped ','. Escapes are
     * removed ("\," gives ','). Every component has at least one value. Returns null for null.
     */
    public static String[][] destructure(String value)
    {
      if (value == null) {
        return null;
      }
      List<String[]> components = new ArrayList<String[]>();
      List<String> values = new ArrayList<String>();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        // A backslash makes any following character literal. A lone backslash at the end falls
        // through and is kept.
        if (c == '\\' && i + 1 < value.length()) {
          sb.append(value.charAt(++i));
        } else if (c == ',') {
          values.add(sb.toString());
          sb.setLength(0);
        } else if (c == ';') {
          values.add(sb.toString());
          sb.setLength(0);
          // For example, "a,b;c" gives {{"a","b"},{"c"}}, and "" gives {{""}}.
          components.add(values.toArray(new String[values.size()]));
          values.clear();
        } else {
          sb.append(c);
        }
      }
      values.add(sb.toString());
      components.add(values.toArray(new String[values.size()]));
      return components.toArray(new String[components.size()][]);
    }

    /**
     * Escapes '\', ';' and ',' with a backslash, for devices that read their vCard 2.1 values
     * with backslash escaping. Returns null for null.
     */
    public static String addBackslash(String value)
    {
      if (value == null) {
        return null;
      }
      StringBuilder sb = new StringBuilder(value.length() + 8);
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        if (c == '\\' || c == ';' || c == ',') {
          sb.append('\\');
        }
        sb.append(c);
      }
      return sb.toString();
    }

    /**
     * Removes escaping backslashes: each '\' is dropped and the character after it is kept, so
     * "a\;b" gives "a;b" and "\\" gives '\'. Returns null for null.
     */
    public static String removeBackslash(String value)
    {
      // When there is no backslash, the same String instance is returned without copying.
      if (value == null || value.indexOf('\\') < 0) {
        return value;
      }
      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        // A lone backslash at the end has nothing to escape and is kept.
        if (c == '\\' && i + 1 < value.length()) {
          c = value.charAt(++i);
        }
        sb.append(c);
      }
      return sb.toString();
    }
  }

  /**
   * The formats of date and date-time values, in the basic ISO 8601 form of vCard, vCalendar and
   * iCalendar (yyyyMMdd, yyyyMMddTHHmmss, yyyyMMddTHHmmssZ), each followed by its extended form
   * (1996-04-15, 1996-04-15T10:20:00, 1996-04-15T10:20:00Z). The UTC formats are set to UTC; the
   * others take the zone of the value being read. None is lenient, so a form that does not fit
   * fails instead of reading a wrong date. SimpleDateFormat keeps parse state, so each thread
   * uses its own set.
   */
  static final class DateFormats
  {
    /**
     * In each array the basic form comes before the extended one, and getDateValue tries them in
     * that order.
     */
    final SimpleDateFormat[] dateFormats = {
      newFormat("yyyyMMdd"), newFormat("yyyy-MM-dd") };
    final SimpleDateFormat[] gmtFormats = {
      newFormat("yyyyMMdd'T'HHmmss'Z'"), newFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") };
    final SimpleDateFormat[] localFormats = {
      newFormat("yyyyMMdd'T'HHmmss"), newFormat("yyyy-MM-dd'T'HH:mm:ss") };

    DateFormats()
    {
      for (int i = 0; i < gmtFormats.length; i++) {
        // Only the UTC formats get a zone here. getDateValue sets a zone on every format before
        // each parse anyway.
        gmtFormats[i].setTimeZone(TimeZone.getTimeZone("UTC"));
      }
    }

    private static SimpleDateFormat newFormat(String pattern)
    {
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
      // Non-lenient, so "19960230" fails instead of rolling over to March 1.
      format.setLenient(false);
      return format;
    }
  }

  /**
   * Date and date-time values of properties (see DateFormats).
   */
  public static final class Dates
  {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Each thread keeps its own DateFormats from its first parse until the thread ends; nothing
     * removes it.
     */
    private static final ThreadLocal<DateFormats> threadDateFormats = new ThreadLocal<DateFormats>();

    private Dates() {}

    private static DateFormats getDateFormats()
    {
      DateFormats dateFormats = threadDateFormats.get();
      if (dateFormats == null) {
        dateFormats = new DateFormats();
        threadDateFormats.set(dateFormats);
      }
      return dateFormats;
    }

    /**
     * Parses a date, or a UTC date-time (ending in Z). A local date-time needs a zone, so it
     * gives null here.
     */
    public static Date getDateValue(String value)
    {
      return getDateValue(value, null);
    }

    /**
     * Parses a value by its form: without 'T' a date (in the given zone, or the JVM's default
     * when null), ending in Z a UTC date-time, otherwise a local date-time in the given zone,
     * which gives null when the zone is null. A value that fits none of the formats gives null.
     */
    public static Date getDateValue(String value, TimeZone timezone)
    {
      DateFormats df = getDateFormats();
      SimpleDateFormat[] formats;
      // Only an upper-case 'T' counts. "19960415t102000" goes to the date formats and fails there.
      if (value.indexOf('T') < 0) {
        formats = df.dateFormats;
      } else if (value.endsWith("Z")) {
        formats = df.gmtFormats;
        // A value ending in Z ignores the zone argument.
        timezone = UTC;
      } else if (timezone == null) {
        // A local date-time cannot be placed in time without a zone.
        return null;
      } else {
        formats = df.localFormats;
      }
      for (int i = 0; i < formats.length; i++) {
        // The per-thread format is set to this value's zone and cleared, so nothing left from an
        // earlier parse carries over.
        formats[i].setTimeZone(timezone == null ? TimeZone.getDefault() : timezone);
        formats[i].getCalendar().clear();
        ParsePosition position = new ParsePosition(0);
        Date date = formats[i].parse(value, position);
        // SimpleDateFormat stops at the first character it cannot use. This check makes trailing
        // text fail: "19960415X" would otherwise give April 15.
        if (date != null && position.getIndex() == value.length()) {
          return date;
        }
      }
      return null;
    }

    /**
     * The date (yyyyMMdd) of the time in UTC; callers append the time of day ("T120000Z").
     */
    public static String formatDate(Date date)
    {
      // The date is taken in UTC, not local time: 01:00 on April 15 at UTC+2 is 23:00Z on April
      // 14, so this gives "19960414".
      return format("yyyyMMdd", date, UTC);
    }

    /**
     * The date (yyyyMMdd) of the time in the given zone; callers append the time of day.
     */
    public static String formatDate(Date date, TimeZone tz)
    {
      return format("yyyyMMdd", date, tz);
    }

    /**
     * The time in UTC, yyyyMMddTHHmmssZ.
     */
    public static String formatDateTime(Date date)
    {
      return format("yyyyMMdd'T'HHmmss'Z'", date, UTC);
    }

    /**
     * The local time in the given zone, yyyyMMddTHHmmss, without a zone designator.
     */
    public static String formatDateTime(Date date, TimeZone tz)
    {
      return format("yyyyMMdd'T'HHmmss", date, tz);
    }

    private static String format(String pattern, Date date, TimeZone tz)
    {
      // A new formatter on every call, so formatting shares no state between threads, unlike
      // parsing.
      SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
      df.setTimeZone(tz == null ? TimeZone.getDefault() : tz);
      return df.format(date);
    }

    /**
     * Adds an iCalendar duration ([+|-]P[nW][nD][T[nH][nM][nS]], as in DURATION or TRIGGER) to the
     * start. Weeks and days are calendar days in the given zone (the JVM's default when null), so
     * a day across a daylight saving change keeps the time of day; hours, minutes and seconds
     * are exact. A malformed duration throws IllegalArgumentException.
     */
    public static Date advanceDuration(String duration, Date start, TimeZone tz)
    {
      // Upper-cased first, so "-p1d" is read like "-P1D".
      String s = duration.trim().toUpperCase(Locale.ENGLISH);
      int sign = 1;
      int i = 0;
      // An explicit '+' is accepted and means the same as no sign.
      if (s.startsWith("-") || s.startsWith("+")) {
        sign = s.charAt(0) == '-' ? -1 : 1;
        i = 1;
      }
      // "-" alone, or anything not starting with P after the sign, is rejected.
      if (i >= s.length() || s.charAt(i) != 'P') {
        throw new IllegalArgumentException("not a duration: " + duration);
      }
      i++;
      int days = 0;
      long millis = 0;
      boolean inTime = false;
      boolean any = false;
      int number = -1;
      for (; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c >= '0' && c <= '9') {
          // A number of -1 means no digit has been read since the last designator.
          number = (number < 0 ? 0 : number * 10) + (c - '0');
          continue;
        }
        // 'T' is taken once and only between designators: "PT1H" is accepted, "P1T" is rejected.
        if (c == 'T' && !inTime && number < 0) {
          inTime = true;
          continue;
        }
        // A designator needs digits before it: "PD" is rejected.
        if (number < 0) {
          throw new IllegalArgumentException("not a duration: " + duration);
        }
        // W and D are accepted only before T, and H, M and S only after it. So "P1M" (months) and
        // "PT1D" are rejected.
        if (c == 'W' && !inTime) {
          days += 7 * number;
        } else if (c == 'D' && !inTime) {
          days += number;
        } else if (c == 'H' && inTime) {
          // The long factor makes the product long, so large hour counts do not wrap in int
          // arithmetic.
          millis += number * 3600000L;
        } else if (c == 'M' && inTime) {
          millis += number * 60000L;
        } else if (c == 'S' && inTime) {
          millis += number * 1000L;
        } else {
          throw new IllegalArgumentException("not a duration: " + duration);
        }
        any = true;
        number = -1;
      }
      // Rejects "P" and "PT" (no designator at all) and trailing digits without one, such as "P1".
      if (!any || number >= 0) {
        throw new IllegalArgumentException("not a duration: " + duration);
      }
      Calendar cal = Calendar.getInstance(tz == null ? TimeZone.getDefault() : tz);
      cal.setTime(start);
      // The sign applies to both parts. Days go through the calendar so a day across a daylight
      // saving change keeps the time of day: "P1D" from 10:00 lands on 10:00, while "PT24H" lands
      // on 11:00 after a spring change. For example, "-P1DT2H" from 10:00 on the 5th gives 08:00
      // on the 4th.
      cal.add(Calendar.DAY_OF_MONTH, sign * days);
      return new Date(cal.getTimeInMillis() + sign * millis);
    }
  }
}
