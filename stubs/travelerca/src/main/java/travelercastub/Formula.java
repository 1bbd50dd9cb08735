/*
 * Stand-in for the native library travelerca (libtravelerca.so): the Notes selection formulas its
 * search (jniSearch) evaluates on documents. Operators: = != <> < > <= >= (true when any value of
 * one side compares so with any of the other; text ignoring case), & | ! and parentheses; field
 * names (an unknown field is ""), "text" with \ escapes, numbers; @functions: @Created, @Modified,
 * @Now, @Adjust(time; years; months; days; hours; minutes; seconds), @Date(y; m; d[; h; m; s]),
 * @Matches(text; pattern) (patterns: * any text, ? one character, {set or range}, !c not c,
 * \c c itself), @Contains(text; part), @Begins, @Ends, @IsAvailable(field), @IsMember(value; list),
 * @LowerCase, @UpperCase, @Text, @True, @False, @All. A leading SELECT is allowed.
 */
package travelercastub;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Stamp;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class Formula {

    /** A node of the parsed formula; evaluated on a note to a list of values. */
    private interface Node {
        List<Object> eval(Note n);
    }

    private static final List<Object> TRUE = Collections.<Object>singletonList(Double.valueOf(1));
    private static final List<Object> FALSE = Collections.<Object>singletonList(Double.valueOf(0));

    private final String text;
    private int pos;
    private final Node root;

    private Formula(String text) {
        this.text = text;
        skip();
        if (text.regionMatches(true, pos, "SELECT", 0, 6) && (pos + 6 >= text.length() || !Character.isLetterOrDigit(text.charAt(pos + 6)))) {
            pos += 6;
        }
        root = or();
        skip();
        if (pos < text.length() && ';' == text.charAt(pos)) {
            pos++;
            skip();
        }
        if (pos < text.length()) {
            throw new IllegalArgumentException("Unexpected text at " + pos + ": " + text.substring(pos));
        }
    }

    static Formula parse(String text) {
        return new Formula(null == text ? "" : text);
    }

    boolean selects(Note n) {
        return truth(root.eval(n));
    }

    // ---- parsing -----------------------------------------------------------------------------

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean take(String token) {
        skip();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private Node or() {
        Node left = and();
        while (take("|")) {
            Node l = left;
            Node r = and();
            left = n -> truth(l.eval(n)) || truth(r.eval(n)) ? TRUE : FALSE;
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (take("&")) {
            Node l = left;
            Node r = not();
            left = n -> truth(l.eval(n)) && truth(r.eval(n)) ? TRUE : FALSE;
        }
        return left;
    }

    private Node not() {
        skip();
        if (pos < text.length() && '!' == text.charAt(pos) && !text.startsWith("!=", pos)) {
            pos++;
            Node inner = not();
            return n -> truth(inner.eval(n)) ? FALSE : TRUE;
        }
        return compare();
    }

    private Node compare() {
        Node left = primary();
        for (String op : new String[] { "!=", "<>", "<=", ">=", "=", "<", ">" }) {
            if (take(op)) {
                Node l = left;
                Node r = primary();
                return n -> anyPair(l.eval(n), r.eval(n), op) ? TRUE : FALSE;
            }
        }
        return left;
    }

    private Node primary() {
        skip();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("Formula ends too early: " + text);
        }
        char c = text.charAt(pos);
        if ('(' == c) {
            pos++;
            Node inner = or();
            if (!take(")")) {
                throw new IllegalArgumentException("Missing ) at " + pos);
            }
            return inner;
        }
        if ('"' == c) {
            StringBuilder sb = new StringBuilder();
            for (pos++; pos < text.length() && '"' != text.charAt(pos); pos++) {
                if ('\\' == text.charAt(pos) && pos + 1 < text.length()) {
                    pos++;
                }
                sb.append(text.charAt(pos));
            }
            pos++;
            List<Object> v = Collections.<Object>singletonList(sb.toString());
            return n -> v;
        }
        if (Character.isDigit(c) || '-' == c || '.' == c) {
            int start = pos++;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || '.' == text.charAt(pos))) {
                pos++;
            }
            List<Object> v = Collections.<Object>singletonList(Double.valueOf(text.substring(start, pos)));
            return n -> v;
        }
        if ('@' == c) {
            return function();
        }
        String name = word();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Unexpected '" + c + "' at " + pos);
        }
        return n -> field(n, name);
    }

    private String word() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_$".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private Node function() {
        pos++;
        String name = word().toLowerCase(Locale.ENGLISH);
        List<Node> args = new ArrayList<Node>();
        List<String> fieldArgs = new ArrayList<String>();
        if (take("(")) {
            if (!take(")")) {
                do {
                    skip();
                    int start = pos;
                    String w = word();
                    skip();
                    fieldArgs.add((!w.isEmpty() && pos < text.length() && (';' == text.charAt(pos) || ')' == text.charAt(pos))) ? w : null);
                    pos = start;
                    args.add(or());
                } while (take(";"));
                if (!take(")")) {
                    throw new IllegalArgumentException("Missing ) of @" + name + " at " + pos);
                }
            }
        }
        switch (name) {
        case "created":
            return n -> Collections.<Object>singletonList(Instant.ofEpochMilli(n.created));
        case "modified":
            return n -> Collections.<Object>singletonList(Instant.ofEpochMilli(n.modified));
        case "now":
            return n -> Collections.<Object>singletonList(Instant.now());
        case "true":
        case "all":
            return n -> TRUE;
        case "false":
            return n -> FALSE;
        case "adjust":
            // In this stub @Adjust takes exactly seven arguments, so an eighth ([InLocalTime] or
            // [InGMT] in Notes) is rejected. The shifts are applied in the system default zone.
            need(name, args, 7);
            return n -> {
                List<Object> out = new ArrayList<Object>();
                for (Object t : args.get(0).eval(n)) {
                    if (t instanceof Instant) {
                        ZonedDateTime z = ((Instant) t).atZone(ZoneId.systemDefault());
                        z = z.plusYears(num(args.get(1), n)).plusMonths(num(args.get(2), n)).plusDays(num(args.get(3), n))
                                .plusHours(num(args.get(4), n)).plusMinutes(num(args.get(5), n)).plusSeconds(num(args.get(6), n));
                        out.add(z.toInstant());
                    }
                }
                return out;
            };
        case "date":
            // In this stub @Date with one date-time argument is rejected. In Notes that form
            // returns the date part of the value.
            if (args.size() != 3 && args.size() != 6) {
                throw new IllegalArgumentException("@Date takes 3 or 6 arguments");
            }
            return n -> {
                ZonedDateTime z = ZonedDateTime.of((int) num(args.get(0), n), (int) num(args.get(1), n), (int) num(args.get(2), n),
                        6 == args.size() ? (int) num(args.get(3), n) : 0, 6 == args.size() ? (int) num(args.get(4), n) : 0,
                        6 == args.size() ? (int) num(args.get(5), n) : 0, 0, ZoneId.systemDefault());
                return Collections.<Object>singletonList(z.toInstant());
            };
        case "matches":
        case "contains":
        case "begins":
        case "ends":
            need(name, args, 2);
            return n -> {
                for (Object a : args.get(0).eval(n)) {
                    for (Object b : args.get(1).eval(n)) {
                        String s = str(a);
                        String p = str(b);
                        boolean hit = "matches".equals(name) ? matches(s, 0, p, 0) : "contains".equals(name) ? s.contains(p)
                                : "begins".equals(name) ? s.startsWith(p) : s.endsWith(p);
                        if (hit) {
                            return TRUE;
                        }
                    }
                }
                return FALSE;
            };
        case "ismember":
            need(name, args, 2);
            return n -> {
                for (Object a : args.get(0).eval(n)) {
                    boolean member = false;
                    for (Object b : args.get(1).eval(n)) {
                        member |= str(a).equals(str(b));
                    }
                    if (!member) {
                        return FALSE;
                    }
                }
                return TRUE;
            };
        case "isavailable":
            need(name, args, 1);
            String field = fieldArgs.get(0);
            if (null == field) {
                throw new IllegalArgumentException("@IsAvailable takes a field name");
            }
            return n -> null != n.item(field) ? TRUE : FALSE;
        case "lowercase":
        case "uppercase":
        case "text":
            // In this stub @Text takes only one argument, so a second format argument, which Notes
            // allows, is rejected.
            need(name, args, 1);
            return n -> {
                List<Object> out = new ArrayList<Object>();
                for (Object v : args.get(0).eval(n)) {
                    String s = str(v);
                    out.add("lowercase".equals(name) ? s.toLowerCase(Locale.ENGLISH) : "uppercase".equals(name) ? s.toUpperCase(Locale.ENGLISH) : s);
                }
                return out;
            };
        default:
            throw new IllegalArgumentException("@" + name + " is not supported");
        }
    }

    private static void need(String name, List<Node> args, int count) {
        if (args.size() != count) {
            throw new IllegalArgumentException("@" + name + " takes " + count + " arguments");
        }
    }

    // ---- values ------------------------------------------------------------------------------

    private static List<Object> field(Note n, String name) {
        NoteItem i = n.item(name);
        if ("Form".equalsIgnoreCase(name) && null == i) {
            return Collections.<Object>singletonList("");
        }
        List<Object> out = new ArrayList<Object>();
        if (null != i) {
            for (Object v : i.values) {
                out.add(v instanceof Stamp ? Instant.ofEpochMilli(((Stamp) v).millis) : v);
            }
        }
        if (out.isEmpty()) {
            out.add("");
        }
        return out;
    }

    private static long num(Node node, Note n) {
        List<Object> v = node.eval(n);
        Double d = number(v.isEmpty() ? null : v.get(0));
        return (null == d) ? 0L : d.longValue();
    }

    private static Double number(Object o) {
        if (o instanceof Double) {
            return (Double) o;
        }
        try {
            return (null == o) ? null : Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String str(Object o) {
        return (o instanceof Double) ? dominostub.data.Values.formatNumber((Double) o) : String.valueOf(o);
    }

    private static boolean truth(List<Object> v) {
        for (Object o : v) {
            Double d = number(o);
            if (null != d && 0 != d.doubleValue()) {
                return true;
            }
        }
        return false;
    }

    private static int compareValues(Object a, Object b) {
        if (a instanceof Instant && b instanceof Instant) {
            return ((Instant) a).compareTo((Instant) b);
        }
        if (a instanceof Double || b instanceof Double) {
            Double x = number(a);
            Double y = number(b);
            if (null != x && null != y) {
                return x.compareTo(y);
            }
        }
        return str(a).compareToIgnoreCase(str(b));
    }

    private static boolean anyPair(List<Object> left, List<Object> right, String op) {
        boolean notEqual = "!=".equals(op) || "<>".equals(op);
        for (Object a : left) {
            for (Object b : right) {
                int c = compareValues(a, b);
                boolean hit = notEqual ? c != 0 : "=".equals(op) ? c == 0 : "<".equals(op) ? c < 0 : ">".equals(op) ? c > 0
                        : "<=".equals(op) ? c <= 0 : c >= 0;
                if (notEqual && !hit) {
                    return false;
                }
                if (!notEqual && hit) {
                    return true;
                }
            }
        }
        return notEqual;
    }

    /** @Matches: whether s (from si) matches the pattern p (from pi). */
    private static boolean matches(String s, int si, String p, int pi) {
        if (pi >= p.length()) {
            return si >= s.length();
        }
        char c = p.charAt(pi);
        if ('*' == c) {
            for (int k = si; k <= s.length(); k++) {
                if (matches(s, k, p, pi + 1)) {
                    return true;
                }
            }
            return false;
        }
        if (si >= s.length()) {
            return false;
        }
        boolean negate = false;
        if ('!' == c && pi + 1 < p.length()) {
            negate = true;
            c = p.charAt(++pi);
        }
        boolean one;
        int next = pi + 1;
        if ('?' == c) {
            one = true;
        } else if ('\\' == c && pi + 1 < p.length()) {
            one = p.charAt(pi + 1) == s.charAt(si);
            next = pi + 2;
        } else if ('{' == c && p.indexOf('}', pi) > pi) {
            int end = p.indexOf('}', pi);
            String set = p.substring(pi + 1, end);
            one = false;
            for (int k = 0; k < set.length(); k++) {
                if (k + 2 < set.length() && '-' == set.charAt(k + 1)) {
                    one |= s.charAt(si) >= set.charAt(k) && s.charAt(si) <= set.charAt(k + 2);
                    k += 2;
                } else {
                    one |= s.charAt(si) == set.charAt(k);
                }
            }
            next = end + 1;
        } else {
            one = c == s.charAt(si);
        }
        return (one != negate) && matches(s, si + 1, p, next);
    }
}
