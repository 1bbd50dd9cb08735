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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A low-level class for reading and writing vCard 4.0 and iCalendar 2.0 data.
 * All methods are static; the class cannot be instantiated.
 */
public final class IParserv4 {
   private static final String[] VCARD4_STRUCTURED_PROP_LIST = 
      { "N", "ADR", "NICKNAME", "ORG", "CATEGORIES"};
   private static final Set<String> VCARD4_STRUCTURED_PROPS = new HashSet<String>();
   static {
      for ( int i = 0; i < VCARD4_STRUCTURED_PROP_LIST.length; i++ ) {
         VCARD4_STRUCTURED_PROPS.add(VCARD4_STRUCTURED_PROP_LIST[i]);
      }
   }
   
   private static final String[] ICAL_STRUCTURED_PROP_LIST = 
      { "ATTACH", "GEO", "DURATION", "FREEBUSY", "TZURL", "ATTENDEE",
        "ORGANIZER", "URL", "EXDATE", "EXRULE", "RDATE", "RRULE", "TRIGGER", "CATEGORIES"};
   
   private static final Set<String> ICAL_STRUCTURED_PROPS = new HashSet<String>();
   static {
      for ( int i = 0; i < ICAL_STRUCTURED_PROP_LIST.length; i++ ) {
         ICAL_STRUCTURED_PROPS.add(ICAL_STRUCTURED_PROP_LIST[i]);
      }
   }
   
   /** A list of property names whose values need to be trimmed. */
   private static final String[] trimProps = { "TZID" };
   
   private static boolean needsTrim(String aProp) {
      for ( int i = 0; i < trimProps.length; i++ ) {
         if ( trimProps[i].equalsIgnoreCase(aProp) ) return true;
      }
      return false;
   }

   // no instances
   private IParserv4() {}

   /**
    * Parse a vCard from the given Reader. The Reader must have vCard data at the current position.
    *
    * @param in Reader to read data from. This must not be null
    * @return an in-memory instance of a parsed vCard
    * @throws IOException on any I/O errors or if there's a corrupt vCard
    */
   public static VCard4 parseVCard(Reader in) throws IOException {
      return parseVCard(new ITokenizer(in));
   }

   /**
    * Parse a vCard from an InputStream. This just wraps the InputStream (using UTF-8 encoding) in an {@link InputStreamReader}
    * and parses it the same way as {@link IParserv4#parseVCard(Reader)}.
    *
    * @param in InputStream to read data from. This must not be null
    * @return an in-memory instance of a parsed vCard
    * @throws IOException on any I/O errors or if there's a corrupt vCard
    */
   public static VCard4 parseVCard(InputStream in) throws IOException {
      return parseVCard(new ITokenizer(new InputStreamReader(in, "UTF-8")));
   }

   private static VCard4 parseVCard(ITokenizer iin) throws IOException {
      VCard4 vcard = new VCard4();
      Property prop = null;
      Property member = null;
      boolean hasMember = false;

      // read the opening line (BEGIN:VCARD)
      if (!isBegin(prop = readProperty(vcard, iin, VCARD4_STRUCTURED_PROPS), "VCARD")) {
         throw new IOException("bad format: expected BEGIN:VCARD, got " + prop.getName() + ':' + prop.getValue());
      }

      // main loop
      while (true) {
         prop = readProperty(vcard, iin, VCARD4_STRUCTURED_PROPS);
         if (isEnd(prop, "VCARD")) {
            // handle the end of data
            // add the accumulated MEMBER property if present
            if (hasMember) vcard.addProperty(member);
            break;
         }
         else if (checkVersion(prop, "4.0")); // we support only v4, the VERSION property itself is not kept
         else if(prop.hasName("MEMBER")) {
            if(hasMember) {
               // join all member values into one property, separated by ';'
               StringBuilder b = new StringBuilder();
               b.append(member.getValue()).append(';').append(prop.getValue());
               member.setValue(b.toString());
            } else {
               member = prop;
               hasMember = true;
            }
         } else {
            // all other properties
            vcard.addProperty(prop);
         }
      }

      return vcard;
   }

   /**
    * Parse an iCalendar from the given Reader. The Reader must have iCalendar data at the current position.
    *
    * @param in Reader to read data from. This must not be null
    * @return an in-memory instance of a parsed iCalendar
    * @throws IOException on any I/O errors or if there's a corrupt iCalendar
    */
   public static ICal parseICal(Reader in) throws IOException {
      return parseICal(new ITokenizer(in));
   }

   /**
    * Parse an iCalendar from an InputStream. This just wraps the InputStream (using UTF-8 encoding) in an
    * {@link InputStreamReader} and parses it the same way as {@link IParserv4#parseICal(Reader)}.
    *
    * @param in InputStream to read data from. This must not be null
    * @return an in-memory instance of a parsed iCalendar
    * @throws IOException on any I/O errors or if there's a corrupt iCalendar
    */
   public static ICal parseICal(InputStream in) throws IOException {
      return parseICal(new ITokenizer(new InputStreamReader(in, "UTF-8")));
   }

   private static ICal parseICal(ITokenizer iin) throws IOException {
      ICal ical = new ICal();

      // read the opening line (BEGIN:VCALENDAR)
      Property prop = readProperty(ical, iin, ICAL_STRUCTURED_PROPS);
      if (!isBegin(prop, "VCALENDAR")) throw new IOException("bad format: expected BEGIN:VCALENDAR: got:" + prop.getName() + ':'
                                                             + prop.getValue());

      // read the VCALENDAR properties
      while (!(isEnd(prop = readProperty(ical, iin, ICAL_STRUCTURED_PROPS), "VCALENDAR") || isBegin(prop))) {
         if (checkVersion(prop, "2.0"));// we support only v2
         else ical.addProperty(prop);
      }

      // read the calendar components; prop should contain a beginning tag
      while (!isEnd(prop, "VCALENDAR")) {
         // we read everything up until the end tag
         ICalEntity entity = null;
         if (isBegin(prop, "VEVENT")) entity = new IEvent(ical);
         else if (isBegin(prop, "VTODO")) entity = new ITodo(ical);
         else if (isBegin(prop, "VFREEBUSY")) entity = new IFreeBusy(ical);
         else if (isBegin(prop, "VJOURNAL")) entity = new IJournal(ical);
         else if (isBegin(prop, "VTIMEZONE")) entity = new ITimezone(ical);
         else {
            throw new IOException("bad format: expected BEGIN:VEVENT, got " + prop.getName() + ':' + prop.getValue());
         }

         // read the subcomponent's properties
         while (true) {
            prop = readProperty(ical, iin, ICAL_STRUCTURED_PROPS);
            if ((isBegin(prop, "STANDARD") || isBegin(prop, "DAYLIGHT")) && (entity instanceof ITimezone)) { // Read Timezone
                                                                                                             // Observances
               ITimezoneObservance observance = new ITimezoneObservance(prop.getValue());
               ((ITimezone)entity).addObservance(observance);

               while(!isEnd(prop = readProperty(observance, iin, ICAL_STRUCTURED_PROPS), observance.getName())) {
                  observance.addProperty(prop);
               }
            } else
            if (isBegin(prop, "VALARM")) { // handle attached alarms
               IAlarm alarm = new IAlarm();
               entity.addAlarm(alarm);
               while (!isEnd(prop = readProperty(alarm, iin, ICAL_STRUCTURED_PROPS), "VALARM")) {
                  alarm.addProperty(prop);
               }
            } else
            if (isEnd(prop, entity.getName())) {
               ical.addEntity(entity);
               break;
            } else {
               entity.addProperty(prop);
            }
         }

         // read the next property of VCALENDAR
         prop = readProperty(ical, iin, ICAL_STRUCTURED_PROPS);
      }

      return ical;
   }

   /**
    * Output a VCard object as a text document to the provided stream. The data properties are written out as they are, so
    * this method may not produce valid output for vCard objects that are not valid.
    *
    * @param vcard The vCard object to unparse. This must not be null.
    * @param out Writer to where the vCard will be written. This must not be null. It must be closed by the caller
    *            after this method returns.
    */
   public static void unparseVCard(VCard4 vcard, Writer out) {
      PrintWriter pout = new PrintWriter(out);

      // output the begin tag line
      pout.print("BEGIN:VCARD\r\n");

      // output all the properties
      Property[] props = vcard.getProperties();
      if (props != null) for (int i = 0; i < props.length; i++)
         unparseProperty(props[i], pout, VCARD4_STRUCTURED_PROPS);

      // output the end tag line
      pout.print("END:VCARD\r\n");

      pout.flush();
   }

   /**
    * Output an ICal object as a text document to the provided stream. The data properties are written out as they are, so
    * this method may not produce valid output for ical objects that are not valid.
    *
    * @param ical The ICal object to unparse. This must not be null.
    * @param out Writer to where the ICal text will be written. This must not be null. It must be closed by the caller
    *            after this method returns.
    */
   public static void unparseICal(ICal ical, Writer out) {
      PrintWriter pout = new PrintWriter(out);

      // output the begin tag line
      pout.print("BEGIN:VCALENDAR\r\n");

      // output the ical properties
      Property p[] = ical.getProperties();
      if (p != null) for (int i = 0; i < p.length; i++) {
         unparseProperty(p[i], pout, ICAL_STRUCTURED_PROPS);
      }

      // output all the ical entities
      CalEntity[] entities = ical.getEntities();
      if (entities != null) for (int i = 0; i < entities.length; i++) {
         unparseCalEntity((ICalEntity)entities[i], pout);
      }

      // output the end tag line of ical component
      pout.print("END:VCALENDAR\r\n");

      pout.flush();
   }

   /**
    * Output a CalEntity object: its name as a BEGIN tag, then its properties, observances and alarms, then its
    * name again as an END tag.
    *
    * @param entity the entity to output
    * @param out the stream to write to
    */
   private static void unparseCalEntity(ICalEntity entity, PrintWriter out) {
      out.print("BEGIN:");
      out.print(entity.getName());
      out.print("\r\n");

      // output the properties
      Property[] props = entity.getProperties();
      if (props != null) for (int i = 0; i < props.length; i++) {
         unparseProperty(props[i], out, ICAL_STRUCTURED_PROPS);
      }

      // output observance's properties if they are present
      if (entity instanceof ITimezone) {
         ITimezoneObservance[] observances = ((ITimezone)entity).getObservances();
         if (observances != null) for (int i = 0; i < observances.length; i++) {
            unparseDataObject(observances[i], out, ICAL_STRUCTURED_PROPS);
         }
      }

      // output the VALARM objects if they are present
      IAlarm[] alarms = entity.getAlarms();
      if (alarms != null) for (int i = 0; i < alarms.length; i++) {
         unparseDataObject(alarms[i], out, ICAL_STRUCTURED_PROPS);
      }

      out.print("END:");
      out.print(entity.getName());
      out.print("\r\n");
   }

   private static void unparseDataObject(DataObject obj, PrintWriter out, Set<String> structuredProps) {
      out.print("BEGIN:");
      out.print(obj.getName());
      out.print("\r\n");

      // output the properties
      Property[] props = obj.getProperties();
      if( props != null) for( int i = 0; i < props.length; i++) {
         unparseProperty( props[i], out, structuredProps);
      }

      out.print( "END:");
      out.print( obj.getName());
      out.print( "\r\n");
   }

   /**
    * Output a Property object. The property's name, parameters and value are output exactly as obtained from the property, but
    * the output will be line-folded if it is too long. If the property's value is Base64 encoded, then the value is not
    * line-folded.
    *
    * @param prop the property to output
    * @param out the stream to write to
    */
   private static void unparseProperty(Property prop, PrintWriter out, Set<String> structuredProps) {
      String encoding = prop.getSimpleParameter("ENCODING");
      // special case for MEMBER prop:
      // split the multiple member values and output one line per member
      if("MEMBER".equals(prop.getName())) {
         List<String> members = Arrays.asList(prop.getValue().split("\\s*;\\s*"));
         for(int i=0; i<members.size(); i++) {
            StringBuilder line = new StringBuilder(); // the line is built here, then printed by the helpers
            line.append(prop.getName());
            unparseFolded(":", line, out);
            unparseFoldedValue(members.get(i), line, out, structuredProps.contains(prop.getName()), encoding);
         }
      }
      
      // general case for single value properties
      else{
         StringBuilder line = new StringBuilder(); // the line is built here, then printed by the helpers

         // output the group and property name
         String grp = prop.getGroup();
         if (grp != null) line.append(grp).append('.');
         line.append(prop.getName());

         Parameter[] params = prop.getParameters();
         if (params != null) {
            for (int i = 0; i < params.length; i++) {
               // separate this parameter from the previous one (if any)
               String name = params[i].getName();
               if (i == 0 || !params[i - 1].hasName(name)) {
                  unparseFolded(";", line, out);
                  unparseFolded(name, line, out);
                  unparseFolded("=", line, out);
               } else {
                  unparseFolded(",", line, out);
               }

               // unparse the parameter, line-folded
               unparseFolded(unparseParameterValue(params[i]), line, out);
            }
         }

         // send the value separator (:)
         unparseFolded(":", line, out);

         // send the value; (the unparser methods will call line-folding if needed)
         if ("B".equalsIgnoreCase(encoding) || "BASE64".equalsIgnoreCase(encoding)) {
            // base64 data is printed out as is
            out.print(line);
            out.print(prop.getValue());
            out.print("\r\n");
         } else if ("QUOTED-PRINTABLE".equals(encoding)) {
            try {
               // a missing CHARSET parameter falls back to ISO-8859-1, as when reading (ITokenizer)
               String charset = prop.getSimpleParameter( "CHARSET");
               unparseFoldedValue( Property.Encodings.quotedPrintableEncode( prop.getValue().getBytes( charset != null ? charset : "ISO-8859-1" )) ,line, out, structuredProps
                     .contains( prop.getName() ), encoding);
            }
            catch (UnsupportedEncodingException e) {
               throw new RuntimeException( "This should not happen: " + e );
            }
         } else {
            // for non-base64 encoded data, we need to do line folding
            unparseFoldedValue(prop.getValue(), line, out, structuredProps.contains(prop.getName()), encoding);
         }
      }
   }

   /**
    * Output a parameter value.
    * <ul>
    * <li>If the value contains a double quote character, this method will create a new value with all the double quotes removed
    * from the original.
    * <li>If the value contains any separators (colon, semicolon, comma, space) and the parameter name is not TZID, this method
    * will enclose the value in double quotes. TZID parameter values are never quoted.
    * <li>Otherwise the value is left as-is.
    * </ul>
    *
    * @param param the parameter to get the value from
    */
   private static String unparseParameterValue(Parameter param) {
      String value = param.getValue();

      // handle quotes
      if (value.indexOf('\"') >= 0) {
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < value.length(); i++)
            if (value.charAt(i) != '\"') sb.append(value.charAt(i));
         value = sb.toString();
      }

      // handle separators by quoting them, except for TZID parameter values
      if ((value.indexOf(':') >= 0 || value.indexOf(';') >= 0 || value.indexOf(',') >= 0 || value.indexOf(' ') >= 0)
          && !"TZID".equalsIgnoreCase(param.getName()))
         value = '\"' + value + '\"';

      return value;
   }

   /**
    * Called on a partly constructed line to do line-folding on it and then dump it to the provided PrintWriter. If adding the
    * value to the provided line will result in a line greater than 75 characters, then the line is printed, followed by a CRLF,
    * and a new line starting with a SPACE is begun before the value is appended.
    * <p>
    * The actual output of the line takes place only when it would get too long. Otherwise, value is just
    * appended and the line will be dumped later.
    *
    * @param value a component of the line (such as property name, parameter value etc.) to output
    * @param line the line being constructed
    * @param out the PrintWriter to dump line to
    */
   private static void unparseFolded(String value, StringBuilder line, PrintWriter out) {
      if(line.length() + value.length() > 75) {
         out.print(line);
         out.print("\r\n");
         line.setLength(0);
         line.append(' ');
      }
      line.append(value);
   }

   /**
    * Called by {@link IParserv4#unparseProperty(Property, PrintWriter, Set)} to output a property value, line-folding it
    * where needed (but not between parts of an escape sequence).
    * <ul>
    * <li>CR characters are stripped out, and NL characters are written as the two characters \n.
    * <li>Control characters are dropped.
    * <li>In unstructured text, backslashes, SEMICOLONs and COMMAs are escaped with a backslash.
    * </ul>
    *
    * @param value string value to dump
    * @param line the partial line (prop name, parms etc.) to print first
    * @param out the PrintWriter to write to
    * @param isStructured if true, treat the value as a structured value
    * @param encoding the value's encoding; QUOTED-PRINTABLE values use soft line breaks
    */
   private static void unparseFoldedValue(String value, StringBuilder line, PrintWriter out, boolean isStructured,
                                          String encoding) {
      boolean bslashActive = false; // are we minding a backslash?

      int count = line.length();
      out.print(line);
      for (int i = 0; i < value.length(); i++) {
         // check for line-folding needed.
         // This technically checks a letter before, but handling line-folding is not critical
         if ( !bslashActive ) {
            if (count > 75) {
               if ("QUOTED-PRINTABLE".equals(encoding)) {
                  out.print( "=\r\n" ); // soft line break
                  count = 0;
               }
               else { // fold with a space
                  out.print("\r\n ");
                  count = 1;
               }
            }
         }

         // check the current letter for special actions
         char ch = value.charAt(i);
         switch (ch) {
            // strip CR characters
            case '\r':
               bslashActive = false;
               break;

            // handle backslashes for structured text
            case '\\':
               if (isStructured) bslashActive = !bslashActive;
               else {
                  bslashActive = false;
                  out.write('\\');
                  count++;
               }
               out.write(ch);
               count++;
               break;

            // add backslashes before commas and semicolons if not structured text
            case ',':
            case ';':
               if (!isStructured) {
                  bslashActive = false;
                  out.write('\\');
                  count++;
               }
               out.write(ch);
               count++;
               break;

            // output newlines as \n string (but never honor an active backslash)
            case '\n':
               bslashActive = false;
               out.write("\\n");
               count += 2; // output \n as two characters rather than a newline
               break;

            // print standard and extended ASCII chars
            default:
               bslashActive = false;
               if (!isCTL(ch)) {
                  out.write(ch);
                  count++;
               }
         }
      }
      out.print("\r\n");
   }

   private static boolean isCTL( char chr ) {
      return ( chr <= '\u0008' || ( chr >= '\n' && chr <= '\u001f') || (chr == '\u007f'));
   }
   /**
    * A helper function to see if we are given a property like BEGIN:LMNOP, where LMNOP is what was expected.
    *
    * @param property the property to check
    * @param expected the expected value of the property
    * @return true if property is of the form BEGIN:LMNOP and expected=LMNOP; false otherwise
    */
   private static boolean isBegin(Property property, String expected) {
      return (property.hasName("BEGIN") && property.getValue().trim().toUpperCase().equals(expected));
   }

   private static boolean isBegin(Property property) {
      return (property.hasName("BEGIN"));
   }

   /**
    * A helper function to see if we are given a property like END:LMNOP, where LMNOP is what was expected.
    *
    * @param property the property to check
    * @param expected the expected value of the property
    * @return true if property is of the form END:LMNOP and expected=LMNOP; false otherwise
    */
   private static boolean isEnd(Property property, String expected) {
      return (property.hasName("END") && property.getValue().trim().toUpperCase().equals(expected));
   }

   /**
    * Check if the provided property is a VERSION property with the expected version.
    *
    * @param prop the property to check
    * @param expectedVersion the valid version to compare prop's value against
    * @return true if prop is of the form VERSION:expectedVersion; false if prop is not a VERSION property
    * @throws IOException if prop is a VERSION property with a different version
    */
   private static boolean checkVersion( Property prop, String expectedVersion ) throws IOException {
      if ( !(prop.hasName("VERSION")) ) return false; // allow for no version in the data

      if ( !expectedVersion.equals( prop.getValue().trim() ) ) {
         throw new IOException( "bad version: "+prop.getValue()+", expected "+expectedVersion );
      }
      return true;
   }

   /**
    * Read the next VCard or iCalendar property from a tokenizer. This will parse the name, parameters and value (plus group),
    * but will not care about the property semantics (i.e. it is the caller's responsibility to know whether a property is valid
    * given its value).
    *
    * @param container DataObject the new property belongs to
    * @param iin a Tokenizer for the text source containing the properties
    * @param structuredProps names of the properties whose values are structured
    */
   private static Property readProperty(DataObject container,
                                        ITokenizer iin, Set<String> structuredProps) throws IOException {
      // get property name or group (with the separator)
      iin.skipWSLS();
      String name = iin.getName();
      if (name == null) throw new IOException("bad format: expected property: atEOF=" + iin.atEOF());
      iin.skipWSLS();
      int sep = iin.getSeparator();
      if (sep < 0) throw new IOException("bad format: expected ':', got:" + iin.read());

      // parse group if present
      String grp = null;
      if (sep == '.') {
         ArrayList<String> grouplist = new ArrayList<String>();
         do {
            grouplist.add(name);
            iin.skipWSLS();
            name = iin.getName();
            if (name == null) throw new IOException("bad format: expected token: atEOF=" + iin.atEOF());
            iin.skipWSLS();
            sep = iin.getSeparator();
            if (sep < 0) throw new IOException("bad format: expected ':', got:" + iin.read());
            if (sep == '.') grouplist.add("" + (char) sep);
         } while (sep == '.');
         StringBuilder sb = new StringBuilder();
         Iterator<String> ii = grouplist.iterator();
         while (ii.hasNext()) {
            sb.append(ii.next());
         }
         grp = sb.toString();
      }

      Property prop = new IProperty(container, grp, name, null, null);

      // parse parameters if present
      while (sep == ';') {
         readParameter(iin, prop);
         // and get the next separator
         iin.skipWSLS();
         sep = iin.getSeparator();
      }
      if (sep != ':') {
         throw new IOException("bad format: expected ':', got:" + iin.read());
      }
      String val = iin.getValue(structuredProps.contains(name));
      if(needsTrim(name)) val = val.trim();
      prop.setValue( val );

      return prop;
   }

   /**
    * Parse a property's parameter from the tokenizer. <code>property</code> will be set with the parsed parameter value.
    *
    * @param iin tokenizer to parse from
    * @param property property to add the parameter to
    */
   private static void readParameter(ITokenizer iin, Property property) throws IOException {
      String name, value;
      int sep;

      // get the parameter name
      iin.skipWSLS();
      name = iin.getName();
      if (name == null) throw new IOException("bad format: expected parameter: atEOF=" + iin.atEOF() + ", property="
                                              + property.getName());

      // and the next separator, which should be '='
      iin.skipWSLS();
      sep = iin.getSeparator();
      if (sep != '=') {
         throw new IOException("bad format: expected '=', got:" + sep + ", property=" + property.getName() + ", parameter="
                               + name);
      }

      // now parse the parameter value(s) and add each value as a parameter value
      do {
         iin.skipWSLS();
         value = iin.getParamValue();
         if (value == null) {
            throw new IOException("bad format: expected parameter value, property=" + property.getName() + ", parameter="
                                  + name);
         }

         // got the parameter value, save it
         property.addParameter(new Parameter(name, value));

         // next thing should be a ':' or ';'
         iin.skipWSLS();
         sep = iin.getSeparator();
         // Check for horrible stuff
         if( sep < 0 ) {
            // ATTENDEE and ORGANIZER values may hold an unquoted e-mail address;
            // ignore everything up until the next separator
            if ("ATTENDEE".equalsIgnoreCase(property.getName()) || "ORGANIZER".equalsIgnoreCase(property.getName())) {
               if( XLog.isLoggable( XLog.INFO )) {
                  XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.imc","IParserv4","readParameter",
                                   722,0,"bad format: expected ':', property=" + property.getName() + //$NON-NLS-1$
                                   ", parameter="+ name+", value=" + value );
               }
               sep = iin.skipToSeparator();
            }
            if (sep < 0) throw new IOException("bad format: expected ':', got=" + iin.read() + ", property=" + property.getName());
         }
         // done parsing parameters; return after pushing back this ';' or ':'
         if (sep == ':' || sep == ';') {
            iin.pushback(sep);
            return;
         }

         // have a ',' so more values for this parameter
      } while (sep == ',');

      // we are here only on an unexpected separator
      throw new IOException("bad format: expected ':', got=" + sep + ", property="
                            + property.getName());
   }
}
