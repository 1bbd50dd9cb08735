/*
 * Stand-in for the Domino server's Java API: the iCalendar text (RFC 5545) the calendar API reads
 * and writes: unfolded content lines "NAME;PARAM=VALUE:value" grouped into components
 * (BEGIN:/END:), date-times (UTC "...Z", local with TZID or the message's VTIMEZONE block, dates), simple RRULEs
 * (FREQ=DAILY|WEEKLY|MONTHLY|YEARLY with INTERVAL and COUNT or UNTIL) expanded to their dates.
 */
package lotus.domino.local;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dominostub.data.Stamp;
import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.TimeZone;

final class ICal {

    /** One content line. */
    static final class Prop {
        final String name;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        String value;
        /** The parsed text it is in (for its VTIMEZONE blocks), or null. */
        Comp root;

        Prop(String name, String value) {
            this.name = name;
            this.value = value;
        }

        String param(String p) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey().equalsIgnoreCase(p)) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /** A component (VCALENDAR, VEVENT, ...) with its properties and sub-components. */
    static final class Comp {
        final String name;
        final List<Prop> props = new ArrayList<Prop>();
        final List<Comp> comps = new ArrayList<Comp>();

        Comp(String name) {
            this.name = name;
        }

        Prop prop(String p) {
            for (Prop x : props) {
                if (x.name.equalsIgnoreCase(p)) {
                    return x;
                }
            }
            return null;
        }

        List<Prop> all(String p) {
            List<Prop> l = new ArrayList<Prop>();
            for (Prop x : props) {
                if (x.name.equalsIgnoreCase(p)) {
                    l.add(x);
                }
            }
            return l;
        }

        String value(String p) {
            Prop x = prop(p);
            return null == x ? null : x.value;
        }

        void set(String p, String v) {
            props.removeIf(x -> x.name.equalsIgnoreCase(p));
            if (null != v) {
                props.add(new Prop(p, v));
            }
        }

        List<Comp> find(String n) {
            List<Comp> l = new ArrayList<Comp>();
            for (Comp c : comps) {
                if (c.name.equalsIgnoreCase(n)) {
                    l.add(c);
                }
                l.addAll(c.find(n));
            }
            return l;
        }
    }

    private ICal() {
    }

    static Comp parse(String text) {
        String unfolded = text.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "");
        Comp root = new Comp("ROOT");
        List<Comp> stack = new ArrayList<Comp>();
        stack.add(root);
        for (String line : unfolded.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            int colon = colonOf(line);
            if (colon < 0) {
                continue;
            }
            String head = line.substring(0, colon);
            String value = line.substring(colon + 1);
            String[] parts = head.split(";");
            String name = parts[0].toUpperCase(Locale.ENGLISH);
            Comp top = stack.get(stack.size() - 1);
            if ("BEGIN".equals(name)) {
                Comp c = new Comp(value.trim().toUpperCase(Locale.ENGLISH));
                top.comps.add(c);
                stack.add(c);
            } else if ("END".equals(name)) {
                if (stack.size() > 1) {
                    stack.remove(stack.size() - 1);
                }
            } else {
                Prop p = new Prop(name, value);
                p.root = root;
                for (int i = 1; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    if (eq > 0) {
                        String v = parts[i].substring(eq + 1);
                        if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
                            v = v.substring(1, v.length() - 1);
                        }
                        p.params.put(parts[i].substring(0, eq).toUpperCase(Locale.ENGLISH), v);
                    }
                }
                top.props.add(p);
            }
        }
        return root;
    }

    /** The colon that ends the name and parameters (not one inside a quoted parameter). */
    private static int colonOf(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    static String write(Comp c) {
        StringBuilder sb = new StringBuilder();
        write(c, sb);
        return sb.toString();
    }

    private static void write(Comp c, StringBuilder sb) {
        sb.append("BEGIN:").append(c.name).append("\r\n");
        for (Prop p : c.props) {
            StringBuilder line = new StringBuilder(p.name);
            for (Map.Entry<String, String> e : p.params.entrySet()) {
                String v = e.getValue();
                boolean quote = v.indexOf(':') >= 0 || v.indexOf(';') >= 0 || v.indexOf(',') >= 0;
                line.append(';').append(e.getKey()).append('=').append(quote ? "\"" + v + "\"" : v);
            }
            line.append(':').append(p.value);
            String l = line.toString();
            // Lines are folded every 75 characters, while RFC 5545 counts 75 octets, so a line
            // with text outside ASCII can come out longer in octets than the standard allows.
            while (l.length() > 75) {
                sb.append(l, 0, 75).append("\r\n ");
                l = l.substring(75);
            }
            sb.append(l).append("\r\n");
        }
        for (Comp sub : c.comps) {
            write(sub, sb);
        }
        sb.append("END:").append(c.name).append("\r\n");
    }

    static String unescape(String s) {
        return null == s ? null : s.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\n").replace("\n", "\\n");
    }

    /** A DATE or DATE-TIME property as a stamp (local times in TZID or its VTIMEZONE block, else the JVM's zone). */
    static Stamp stamp(Prop p) {
        String v = p.value.trim();
        if (v.length() == 8 || "DATE".equalsIgnoreCase(p.param("VALUE"))) {
            LocalDate d = LocalDate.parse(v.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
            return new Stamp(d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), true, false);
        }
        boolean utc = v.endsWith("Z");
        LocalDateTime ldt = LocalDateTime.parse(utc ? v.substring(0, v.length() - 1) : v, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
        ZoneId zone = ZoneOffset.UTC;
        if (!utc) {
            zone = ZoneId.systemDefault();
            String tzid = p.param("TZID");
            if (null != tzid) {
                try {
                    zone = ZoneId.of(tzid);
                } catch (RuntimeException e) {
                    // a zone name java.time does not know: the zone the message's VTIMEZONE block defines, else the server's
                    Comp zones = new Comp("VCALENDAR");
                    if (null != p.root) {
                        zones.comps.addAll(p.root.find("VTIMEZONE"));
                    }
                    try {
                        CalendarBuilder b = new CalendarBuilder();
                        b.build(new StringReader(write(zones)));
                        TimeZone tz = b.getRegistry().getTimeZone(tzid);
                        if (null != tz) {
                            return Stamp.of(new DateTime(v, tz).getTime());
                        }
                    } catch (IOException | ParserException | ParseException x) {
                        // unreadable: the server's zone
                    }
                }
            }
        }
        return Stamp.of(ldt.atZone(zone).toInstant().toEpochMilli());
    }

    /** A stamp as an iCalendar value: "yyyyMMdd" for a date, else UTC "yyyyMMddTHHmmssZ". */
    static Prop prop(String name, Stamp s) {
        Prop p;
        if (!s.hasTime) {
            p = new Prop(name, DateTimeFormatter.BASIC_ISO_DATE.format(java.time.Instant.ofEpochMilli(s.millis).atOffset(ZoneOffset.UTC).toLocalDate()));
            p.params.put("VALUE", "DATE");
        } else {
            p = new Prop(name, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(java.time.Instant.ofEpochMilli(s.millis).atOffset(ZoneOffset.UTC)));
        }
        return p;
    }

    /** The start dates of a simple RRULE from a first start (at most 500). */
    static List<Stamp> expand(Stamp start, String rrule) {
        Map<String, String> r = new LinkedHashMap<String, String>();
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                r.put(part.substring(0, eq).toUpperCase(Locale.ENGLISH), part.substring(eq + 1));
            }
        }
        // Only FREQ, INTERVAL, COUNT and UNTIL are read, and a rule without FREQ is taken as
        // DAILY; parts such as BYDAY or BYMONTHDAY, which change the dates under RFC 5545, are
        // ignored here.
        String freq = r.getOrDefault("FREQ", "DAILY").toUpperCase(Locale.ENGLISH);
        int interval = Integer.parseInt(r.getOrDefault("INTERVAL", "1"));
        int count = r.containsKey("COUNT") ? Integer.parseInt(r.get("COUNT")) : 500;
        long until = Long.MAX_VALUE;
        if (r.containsKey("UNTIL")) {
            until = stamp(new Prop("UNTIL", r.get("UNTIL"))).millis + (r.get("UNTIL").length() == 8 ? 86400000L - 1 : 0);
        }
        ZonedDateTime t = java.time.Instant.ofEpochMilli(start.millis).atZone(start.hasTime ? ZoneId.systemDefault() : ZoneOffset.UTC);
        List<Stamp> out = new ArrayList<Stamp>();
        // No more than 500 starts are produced, even when COUNT is larger or only UNTIL ends the
        // rule; RFC 5545 sets no such limit.
        for (int i = 0; i < Math.min(count, 500); i++) {
            ZonedDateTime next;
            switch (freq) {
            case "WEEKLY":
                next = t.plusWeeks((long) i * interval);
                break;
            case "MONTHLY":
                next = t.plusMonths((long) i * interval);
                break;
            case "YEARLY":
                next = t.plusYears((long) i * interval);
                break;
            default:
                next = t.plusDays((long) i * interval);
            }
            long ms = next.toInstant().toEpochMilli();
            if (ms > until) {
                break;
            }
            out.add(new Stamp(ms, start.hasDate, start.hasTime));
        }
        return out;
    }
}
