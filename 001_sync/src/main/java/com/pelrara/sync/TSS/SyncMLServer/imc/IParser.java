/*
 * Reads vCard 3.0 and iCalendar 2.0 text into VCard3 and ICal trees and writes such trees back
 * out. Each public parse method wraps its input in an ITokenizer and hands it to a private loop.
 * The loop calls readProperty, and through it readParameter, to turn each content line into an
 * IProperty; BEGIN and END lines decide which object receives the lines that follow. Writing walks
 * the tree in stored order and emits CRLF lines folded near column 75, escaping values unless the
 * property's name is in the structured set for that format. All members are static.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

import com.pelrara.sync.logging.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class IParser {
	/**
	 * Private, so no instance can be created; all access is through the static methods.
	 */
	private IParser() {
	}

	/**
	 * vCard property names whose values count as structured: reading passes this flag to getValue,
	 * and writing leaves their ',' ';' and '\' unescaped.
	 */
	private static final String[] VCARD3_STRUCTURED_PROP_LIST = {
		"N", "ADR", "NICKNAME", "ORG", "CATEGORIES"
	};
	private static final Set<String> VCARD3_STRUCTURED_PROPS = new HashSet<String> ();
	static {
		// Set lookups are case-sensitive, so only names spelled exactly as listed are treated as
		// structured.
		for (int i = 0; i < VCARD3_STRUCTURED_PROP_LIST.length; ++i) {
			VCARD3_STRUCTURED_PROPS.add(VCARD3_STRUCTURED_PROP_LIST[i]);
		}
	}
	
	/**
	 * iCalendar counterpart, used for calendar, component, alarm and observance properties alike.
	 */
	private static final String[] ICAL_STRUCTURED_PROP_LIST = {
		"ATTACH", "GEO", "DURATION", "FREEBUSY", "TZURL", "ATTENDEE", "ORGANIZER",
		"URL", "EXDATE", "EXRULE", "RDATE", "RRULE", "TRIGGER", "CATEGORIES"
	};
	private static final Set<String> ICAL_STRUCTURED_PROPS = new HashSet<String> ();
	static {
		    for (int i = 0; i < ICAL_STRUCTURED_PROP_LIST.length; ++i) {
			      ICAL_STRUCTURED_PROPS.add(ICAL_STRUCTURED_PROP_LIST[i]);
			    }
	}
	    
	private final static String[] trimProps = { "TZID" };
	
	/**
	 * Matches ignoring case; TZID is the only listed name, so only its values are trimmed after
	 * reading.
	 */
	private static boolean needsTrim(String aProp) {
		for (int i = 0; i < trimProps.length; ++i) {
			if (trimProps[i].equalsIgnoreCase(aProp)) {
				return true;
			}
		}
		return false;
	}

	/* ------------------------ vcard ------------------------ */

	public static VCard3 parseVCard(Reader in) throws IOException {
		return parseVCard(new ITokenizer(in));
	}

	/**
	 * Always decodes the bytes as UTF-8.
	 */
	public static VCard3 parseVCard(InputStream in) throws IOException {
		return parseVCard(new ITokenizer(new InputStreamReader(in, "UTF-8")));
	}

	/**
	 * The first line must be BEGIN:VCARD, and lines are then read until END:VCARD. A stream that
	 * ends first fails inside readProperty with an IOException.
	 */
	private static VCard3 parseVCard(ITokenizer iin) throws IOException {
		VCard3 vcard = new VCard3();

		Property property = readProperty(vcard, iin, VCARD3_STRUCTURED_PROPS);
		if (!isBegin(property, "VCARD")) {
			throw new IOException("bad format: expected BEGIN:"
					+ "VCARD" + ", got " + property.getName() + ":" + property.getValue());
		}

		while (true) {
			property = readProperty(vcard, iin, VCARD3_STRUCTURED_PROPS);
			if (isEnd(property, "VCARD")) {
				break;
			}

			// A VERSION line must carry exactly "3.0" after trimming, or parsing fails; a matching
			// VERSION line is not stored.
			if (checkVersion(property, "3.0")) {
				continue;
			}

			// Every other line is stored in order, duplicates and any nested BEGIN/END lines
			// included.
			vcard.addProperty(property);
		}
		return vcard;
	}

	public static ICal parseICal(Reader in) throws IOException {
		return parseICal(new ITokenizer(in));
	}

	public static ICal parseICal(InputStream in) throws IOException {
		return parseICal(new ITokenizer(new InputStreamReader(in, "UTF-8")));
	}

	/**
	 * The first line must be BEGIN:VCALENDAR. Top-level properties are read up to the first BEGIN
	 * line, and each component is then read up to its END line until END:VCALENDAR.
	 */
	private static ICal parseICal(ITokenizer iin) throws IOException {
		ICal ical = new ICal();

		Property property = readProperty(ical, iin, ICAL_STRUCTURED_PROPS);
		if (!isBegin(property, "VCALENDAR")) {
			throw new IOException("bad format: expected BEGIN:"
					+ "VCALENDAR: got:" + property.getName() + ":"
					+ property.getValue());
		}

		// read top-level properties
		while (true) {
			property = readProperty(ical, iin, ICAL_STRUCTURED_PROPS);
			// Any BEGIN ends the header; that line is kept in property and starts the first
			// component in the next loop. END:VCALENDAR here means a calendar with no components.
			if (isEnd(property, "VCALENDAR") || isBegin(property)) {
				break;
			}
			// VERSION must be "2.0" and is dropped, because the ICal constructor already stored it
			// through setProperty, so no duplicate is added.
			if (checkVersion(property, ICal.VERSION)) {
				continue;
			}
			ical.addProperty(property);
		}

		// read entities
		while (!isEnd(property, "VCALENDAR")) {
			ICalEntity calEntity;
			if (isBegin(property, "VEVENT")) {
				calEntity = new IEvent(ical);
			} else if (isBegin(property, "VTODO")) {
				calEntity = new ITodo(ical);
			} else if (isBegin(property, "VFREEBUSY")) {
				calEntity = new IFreeBusy(ical);
			} else if (isBegin(property, "VJOURNAL")) {
				calEntity = new IJournal(ical);
			} else if (isBegin(property, "VTIMEZONE")) {
				calEntity = new ITimezone(ical);
			} else {
				// The message names VEVENT for any unrecognised BEGIN value, for example
				// BEGIN:VCARD inside a calendar.
				throw new IOException("bad format: expected BEGIN:"
						+ "VEVENT" + ", got " + property.getName() + ":" + property.getValue());
			}
			
			// read properties
			ENTITY: while (true) {
				// Component properties are created with the calendar as container; alarm and
				// observance properties below use the alarm or observance itself.
				property = readProperty(ical, iin, ICAL_STRUCTURED_PROPS);
				// STANDARD and DAYLIGHT open an observance only inside a VTIMEZONE; in any other
				// component such a line is stored as an ordinary property.
				if ((isBegin(property, "STANDARD") || isBegin(property, "DAYLIGHT")) && (calEntity instanceof ITimezone)) {
					// The observance takes its name from the BEGIN value and is attached before
					// its lines are read.
					ITimezoneObservance observance = new ITimezoneObservance(property.getValue());
					((ITimezone) calEntity).addObservance(observance);
					while (true) {
						property = readProperty(observance, iin, ICAL_STRUCTURED_PROPS);
						// Closes on an END line whose trimmed, upper-cased value equals the name
						// the observance received.
						if (isEnd(property, observance.getName())) {
							break;
						}
						observance.addProperty(property);
					}
				} else if (isBegin(property, "VALARM")) {
					// The alarm is attached first and filled afterwards. Alarms do not nest, so a
					// BEGIN line inside one is stored as an alarm property.
					IAlarm alarm = new IAlarm();
					calEntity.addAlarm(alarm);
					while (true) {
						property = readProperty(alarm, iin, ICAL_STRUCTURED_PROPS);
						if (isEnd(property, "VALARM")) {
							// Resumes the component's own line loop after END:VALARM rather than
							// ending the component.
							continue ENTITY;
						}
						alarm.addProperty(property);
					}
				} else if (isEnd(property, calEntity.getName())) {
					break;
				} else {
					calEntity.addProperty(property);
				}
			}
			// Components are added only once complete, in input order.
			ical.addEntity(calEntity);
			
			// The next line must be either another component's BEGIN or END:VCALENDAR; anything
			// else fails in the dispatch above.
			property = readProperty(ical, iin, ICAL_STRUCTURED_PROPS);
		}

		return ical;
	}

	/* ------------------------ unparsing ------------------------ */

	public static void unparseVCard(VCard3 vcard, Writer writer) {
		// Writes BEGIN, each stored property in order, then END, all with CRLF line ends.
		PrintWriter out = new PrintWriter(writer);
		out.print("BEGIN:VCARD\r\n");
		Property[] properties = vcard.getProperties();
		if (properties != null) {
			for (int i = 0; i < properties.length; ++i) {
				unparseProperty(properties[i], out, VCARD3_STRUCTURED_PROPS);
			}
		}
		out.print("END:VCARD\r\n");
		// Flushes the buffered text into writer but leaves writer open for the caller.
		out.flush();
	}

	/**
	 * VERSION comes out as an ordinary property, because the ICal constructor stored it.
	 * Components follow all top-level properties.
	 */
	public static void unparseICal(ICal ical, Writer writer) {
		PrintWriter out = new PrintWriter(writer);
		out.print("BEGIN:VCALENDAR\r\n");
		Property[] properties = ical.getProperties();
		if (properties != null) {
			for (int i = 0; i < properties.length; ++i) {
				unparseProperty(properties[i], out, ICAL_STRUCTURED_PROPS);
			}
		}
		CalEntity[] entities = ical.getEntities();
		if (entities != null) {
			for (int i = 0; i < entities.length; ++i) {
				// Every entity must be an ICalEntity or this cast throws ClassCastException.
				unparseCalEntity((ICalEntity) entities[i], out);
			}
		}
		out.print("END:VCALENDAR\r\n");
		out.flush();
	}

	/**
	 * Output order is properties first, then timezone observances, then alarms. Nested objects
	 * therefore always follow the component's own properties, whatever their position in the
	 * input.
	 */
	private static void unparseCalEntity(ICalEntity entity, PrintWriter out) {
		out.print("BEGIN:");
		out.print(entity.getName());
		out.print("\r\n");
		// write properties
		Property[] properties = entity.getProperties();
		if (properties != null) {
			for (int i = 0; i < properties.length; ++i) {
				unparseProperty(properties[i], out, ICAL_STRUCTURED_PROPS);
			}
		}
		// write observances (if present)
		if (entity instanceof ITimezone) {
			ITimezoneObservance[] observances = ((ITimezone) entity).getObservances();
			if (observances != null) {
				for (int i = 0; i < observances.length; ++i) {
					unparseDataObject(observances[i], out, ICAL_STRUCTURED_PROPS);
				}
			}			
		}
		// write alarms
		IAlarm[] alarms = entity.getAlarms();
		if (alarms != null) {
			for (int i = 0; i < alarms.length; ++i) {
				unparseDataObject(alarms[i], out, ICAL_STRUCTURED_PROPS);
			}
		}
		out.print("END:");
		out.print(entity.getName());
		out.print("\r\n");
	}

	/**
	 * Writes one level only, the object's properties between BEGIN and END, which suffices for
	 * alarms and observances.
	 */
	private static void unparseDataObject(DataObject object,
		PrintWriter out, Set<String> structuredProps)
	{
		out.print("BEGIN:");
		out.print(object.getName());
		out.print("\r\n");
		// write properties
		Property[] properties = object.getProperties();
		if (properties != null) {
			for (int i = 0; i < properties.length; ++i) {
				unparseProperty(properties[i], out, structuredProps);
			}
		}
		out.print("END:");
		out.print(object.getName());
		out.print("\r\n");
	}

	/**
	 * Builds the header group.NAME;PARAM=value: in line, folding as it grows, then writes the
	 * value according to ENCODING.
	 */
	private static void unparseProperty(Property property, PrintWriter out, Set<String> structuredProps) {
		StringBuilder line = new StringBuilder();
		
		String group = property.getGroup();
		if (group != null) {
			line.append(group).append('.');
		}
		line.append(property.getName());

		Parameter[] parameters = property.getParameters();
		if (parameters != null) {
			for (int i = 0; i < parameters.length; ++i) {
				String name = parameters[i].getName();
				// parameters with multiple values are output as comma-separated values
				// of the same parameter: <PARAM1>=a,b
				if (i == 0 || !parameters[i - 1].hasName(name)) {
					unparseFolded(";", line, out);
					unparseFolded(name, line, out);
					unparseFolded("=", line, out);
				} else {
					unparseFolded(",", line, out);
				}
				unparseFolded(unparseParameterValue(parameters[i]), line, out);
			}
		}

		unparseFolded(":", line, out);

		String encoding = property.getSimpleParameter("ENCODING");
		// Base64 values are printed straight after the header, with no folding or escaping.
		if ("B".equalsIgnoreCase(encoding) || "BASE64".equalsIgnoreCase(encoding)) {
			out.print(line);
			out.print(property.getValue());
			out.print("\r\n");
		} else if ("QUOTED-PRINTABLE".equals(encoding)) {
			try {
				// A missing CHARSET parameter falls back to ISO-8859-1, as when reading.
				String charset = property.getSimpleParameter("CHARSET");
				if (charset == null) {
					charset = "ISO-8859-1";
				}
				// The value is turned into bytes in the chosen charset and quoted-printable
				// encoded, and the encoded text is then folded with soft line breaks.
				unparseFoldedValue(Property.Encodings.quotedPrintableEncode(
				  property.getValue().getBytes(charset)),
				  line, out,
				  structuredProps.contains(property.getName()),
				  encoding);
			} catch (UnsupportedEncodingException e) {
				// An unknown CHARSET name surfaces as an unchecked exception.
				throw new RuntimeException("This should not happen: " + e);
			}
		} else {
			unparseFoldedValue(
			  property.getValue(), line, out,
			  structuredProps.contains(property.getName()),
			  encoding);
		}
	}

	/**
	 * Every double quote is removed, and the result is quoted when it contains ':', ';', ',' or a
	 * space. The value Doe, J becomes "Doe, J", and a"b becomes ab.
	 */
	private static String unparseParameterValue(Parameter parameter) {
		String value = parameter.getValue();
		if (value.indexOf('"') >= 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < value.length(); ++i) {
				if (value.charAt(i) != '"') {
					sb.append(value.charAt(i));
				}
			}
			value = sb.toString();
		}

		if ((value.indexOf(':') < 0) &&
		    (value.indexOf(';') < 0) &&
		    (value.indexOf(',') < 0) &&
		    (value.indexOf(' ') < 0))
		{
			return value;
		} else {
			return '"'+value+'"';
		}
	}

	/**
	 * Folds only between pieces. With 70 characters in line and a 10-character piece, 80 > 75, so
	 * the 70 are printed with CRLF and line restarts as " " plus the piece, 11 characters. A
	 * single piece longer than 75 is never split.
	 */
	private static void unparseFolded(String value, StringBuilder line, PrintWriter out) {
		if (line.length() + value.length() > 75) {
			out.print(line);
			out.print("\r\n");
			line.setLength(0);
			line.append(' ');
		}
		line.append(value);
	}

	/**
	 * Prints the pending header and then the value one character at a time, with column tracking
	 * the width of the current output line.
	 */
	private static void unparseFoldedValue(String value, StringBuilder line, PrintWriter out,
		boolean isStructured, String encoding)
	{
		boolean backslash = false;

		int column = line.length();
		out.print(line);

		for (int i = 0; i < value.length(); ++i) {
			// A fold is never placed right after a backslash, which keeps an escape pair on one
			// line. The flag can only be set for structured values.
			if (!backslash && column > 75) {
				// Quoted-printable uses a soft break "=" plus CRLF with column 0; other values
				// continue on a new line that starts with one space, column 1.
				if ("QUOTED-PRINTABLE".equals(encoding)) {
					out.print("=\r\n");
					column = 0; /* following 'out.write's increase by 1 */
				} else {
					out.print("\r\n ");
					column = 1;
				}
			}

			char c = value.charAt(i);
			// escape special characters
			switch (c) {
			case '\n':
				backslash = false;
				// A newline becomes the two characters backslash and n.
				out.write("\\n");
				column += 2;
				break;

			// A carriage return is dropped, so a CRLF inside a value comes out as just "\n".
			case '\r': /* strip / ignore */
				backslash = false;
				break;

			case '\\':
				// backslash quotes - only when not structured value
				backslash = isStructured && !backslash;

			case ',':
			case ';':
				// Non-structured values get a backslash before ',' and ';', so x,y;z becomes
				// x\,y\;z; structured values keep these characters bare as separators.
				if (!isStructured) {
					backslash = false;
					out.write('\\');
					++column;
				}

				out.write(c);
				++column;
				break;

			default:
				backslash = false;
				// Control characters are dropped; tab, 0x09, is outside the ranges and is kept.
				if (!isCTL(c)) {
					out.write(c);
					++column;
				}
			}
		}
		out.print("\r\n");
	}

	/**
	 * True for 0x00 to 0x08, 0x0A to 0x1F and 0x7F.
	 */
	private static boolean isCTL(char chr) {
		return ((chr >= 0x00) && (chr <= 0x08)) || ((chr >= 0x0a) && (chr <= 0x1f)) || (chr == 0x7f);
	}

	/* ------------------------ utility methods ------------------------ */

	private static boolean isBegin(Property property, String marker) {
	    // The name is matched through hasName; the value is trimmed and upper-cased before an
	    // exact compare, so "begin: vevent " matches the marker VEVENT, which must be given in
	    // upper case.
	    return property.hasName("BEGIN") && property.getValue().trim().toUpperCase().equals(marker);
	}

	private static boolean isBegin(Property property) {
	    return property.hasName("BEGIN");
	}

	private static boolean isEnd(Property property, String marker) {
	    return property.hasName("END") && property.getValue().trim().toUpperCase().equals(marker);
	}

	private static boolean checkVersion(Property property, String version)
		throws IOException
	{
		// false means the line is not a VERSION line. true means a matching VERSION that the
		// caller should skip, and a mismatch throws IOException.
		if (!property.hasName("VERSION")) {
			return false;
		}
		if (!version.equals(property.getValue().trim())) {
			throw new IOException("bad version: " + property.getValue()
				+ ", expected " + version);
		}
		return true;
	}

	/* ------------------------ property/parameter reader ------------------------ */

	private static Property readProperty(DataObject container, ITokenizer iin, Set<String> structuredProps)
		throws IOException
	{
		// name
		iin.skipWSLS();
		String name = iin.getName();
		if (name == null) {
			throw new IOException("bad format: expected property: atEOF="
			  + iin.atEOF());
		}

		// group
		iin.skipWSLS();
		int separator = iin.getSeparator();
		// A negative separator means no separator character was found.
		if (separator < 0) {
			throw new IOException("bad format: expected ':', got:"
			  + iin.read());
		}
		
		String group = null;
		// For "home.work.TEL:..." the loop collects "home", ".", "work" and stops when the
		// separator after TEL is not a dot, giving the group "home.work" and the name "TEL".
		if (separator == '.') {
			// read group separated by dots
			List<String> groupTokens = new ArrayList<String> ();
			while (true) {
				groupTokens.add(name);
				// get another name
				iin.skipWSLS();
				name = iin.getName();
				if (name == null) {
					throw new IOException("bad format: expected token: atEOF=" + iin.atEOF());
				}

				iin.skipWSLS();
				separator = iin.getSeparator();
				if (separator < 0) {
					throw new IOException("bad format: expected ':', got:" + iin.read());
				}
				if (separator != '.') {
					// got it: last component
					break;
				}
				// there is another level
				groupTokens.add(""+(char) separator);
			}
			StringBuilder sb = new StringBuilder();
			for (Iterator<String> i = groupTokens.iterator(); i.hasNext(); ) {
				sb.append(i.next());
			}
			group = sb.toString();
		}
		
		// parameters
		Property property = new IProperty(container, group, name, null, null);
		// readParameter pushes back the ':' or ';' that follows its values, so getSeparator here
		// reads it again and decides whether another parameter follows.
		while (separator == ';') {
			readParameter(iin, property);
			iin.skipWSLS();
			separator = iin.getSeparator();
		}
		if (separator != ':') {
			throw new IOException("bad format: expected ':', got:"
			  + iin.read());
		}

		// value
		String encoding = property.getSimpleParameter("ENCODING");
		String charset = property.getSimpleParameter("CHARSET");

		// Only the exact spelling QUOTED-PRINTABLE selects this path; charset is passed on
		// unchanged, null included.
		if ("QUOTED-PRINTABLE".equals(encoding)) {
			property.setValue(iin.getQuotedPrintableValue(charset));
		} else {
			// The structured flag uses an exact-case lookup of the name as read.
			String val = iin.getValue(structuredProps.contains(name));
			if (needsTrim(name)) {
				val = val.trim();
			}
			property.setValue(val);
		}

		return property;
	}

	/**
	 * Reads NAME=value[,value...] after a ';'. Each comma-separated value becomes its own
	 * Parameter with the same name, so TYPE=a,b adds two parameters, which unparseProperty merges
	 * again when writing.
	 */
	private static void readParameter(ITokenizer iin, Property property)
		throws IOException
	{
		// name
		iin.skipWSLS();
		String name = iin.getName();
		if (name == null) {
			throw new IOException("bad format: expected parameter: atEOF="
			  + iin.atEOF()+", property="+property.getName());
		}

		// =
		iin.skipWSLS();
		int separator = iin.getSeparator();
		// The parameter name must be followed by '='.
		if (separator != '=') {
			throw new IOException("bad format: expected '=', got:"
			  + separator+", property="+property.getName()+", parameter="+name);
		}

		// value
		while (true) {
			iin.skipWSLS();
			String value = iin.getParamValue();
			if (value == null) {
				throw new IOException("bad format: expected parameter value"
				  + ", property="+property.getName()+", parameter="+name);
			}
			property.addParameter(new Parameter(name, value));
			
			// next
			iin.skipWSLS();
			separator = iin.getSeparator();
			// With no separator after a value, ATTENDEE and ORGANIZER lines are tolerated: the
			// problem is logged at INFO and skipToSeparator is used to move on. Any other property
			// fails.
			if (separator < 0) {
				if ("ATTENDEE".equalsIgnoreCase(property.getName()) ||
				    "ORGANIZER".equalsIgnoreCase(property.getName()))
				{
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.imc", "IParser", "readParameter", 686, 0,
						    "bad format: expected ':', property="+property.getName()+", parameter="+name
						    +", value="+value);
					}
					// skip ahead to the next separator
					separator = iin.skipToSeparator();
				}
				if (separator < 0) {
					throw new IOException("bad format: expected ':', got="
					  + iin.read()+", property="+property.getName());
				}
			}
			// found it ":" or ";" - done
			if (separator == ':' || separator == ';') {
				// Pushed back so readProperty sees the ':' or ';' itself and decides what follows.
				iin.pushback(separator);
				return;
			}
			// this was "," - read more
			if (separator != ',') {
				throw new IOException("bad format: expected ':', got="
				  + separator+", property="+property.getName());
			}
		}
	}

}
