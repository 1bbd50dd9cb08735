package com.pelrara.sync.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every message key the code asks for must be in the bundle that MsgResource and XLog look it up
 * in: a missing key throws MissingResourceException from MsgResource.getMessage and gives null
 * from the localized lookups. The keys are found in the sources (the working directory is the
 * module folder) at the calls that take them, with the literals, constants, local variables and
 * array entries those calls are given.
 */
class MessageKeysTest
{
    private static final String NTS = "NTSMessages";
    private static final String DEVICE = "NTSDeviceMessages";
    private static final String STATUS = "NTSStatusMessages";
    private static final String API = "NTSApiMessages";
    private static final String HTML = "NTSServletHTMLMessages";

    /** A key of a MsgResource call; a text that XLog looks up as a key has an underscore too. */
    private static final Pattern KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_.]*");
    /**
     * The underscore is required, so a plain message text given to XLog is not taken as a key.
     * "NTS_X" matches, "Started" does not.
     */
    private static final Pattern XLOG_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9]*_[A-Za-z0-9_.]+");
    /** The values assigned to a variable in a file, cached by variable name and file. */
    private static final Map<String, List<String>> ASSIGNED = new HashMap<>();

    /**
     * Group 1 is the literal without its quotes, with escape sequences kept as written.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    /**
     * Calls that take a key: the call, the index of the key argument, the bundle. XLog looks its
     * text up as a key only when it is one; a text built by a call is already a message.
     */
    private static final Object[][] CALLS = {
        { "MsgResource.getMessage", 0, NTS },
        { "MsgResource.getDeviceMessage", 0, DEVICE },
        { "MsgResource.getStatusMessage", 0, STATUS },
        { "MsgResource.getServletHTMLMessage", 0, HTML },
        { "XLog.zIMPLerror", 5, NTS, "text" },
        { "XLog.zIMPLwarning", 5, NTS, "text" },
        { "XLog.zIMPLinfo", 5, NTS, "text" },
        // keys handed on to a MsgResource lookup
        { "new NTSAuthException", 0, DEVICE },              // caf/auth/AuthWrapper
        { "setTextResponse", 5, DEVICE },                   // servlet/TravelerServlet
        { "generateReplacementMessage", 2, DEVICE },        // caf/transforms/CafMailTransforms
        { "displayDevicePercentStat", 2, NTS },             // admin/addin/Stat
        { "updateStatus", 0, NTS },                         // admin/MainTaskUtil.getStatusMessage
    };

    @Test
    void bundlesHoldEveryKeyTheCodeAsksFor() throws IOException
    {
        // Both paths are relative to the module folder, which is the working directory.
        Map<String, String> sources = readSources(Paths.get("src/main/java"), Paths.get("../002_admin/src/main/java"));
        Map<String, Set<String>> asked = keysAskedFor(sources);

        List<String> missing = new ArrayList<>();
        int count = 0;
        for (Map.Entry<String, Set<String>> bundle : asked.entrySet()) {
            Properties texts = load(bundle.getKey());
            for (String key : bundle.getValue()) {
                count++;
                if (!texts.containsKey(key)) {
                    missing.add(bundle.getKey() + ": " + key);
                }
            }
        }
        // guards the scan itself: the code asks for well over a thousand keys
        assertTrue(count > 1000, "only " + count + " keys found in the sources");
        assertTrue(missing.isEmpty(), "keys missing from the bundles: " + missing);
    }

    @Test
    void everyTextIsAMessageFormatPattern() throws IOException
    {
        for (String bundle : new String[] { NTS, DEVICE, STATUS, API, HTML }) {
            Properties texts = load(bundle);
            for (String key : texts.stringPropertyNames()) {
                // MessageFormat throws IllegalArgumentException on a text it cannot parse, such as
                // an unmatched brace.
                assertDoesNotThrow(() -> new MessageFormat(texts.getProperty(key)), bundle + ": " + key);
            }
        }
    }

    private static Map<String, Set<String>> keysAskedFor(Map<String, String> sources)
    {
        Map<String, Set<String>> asked = new HashMap<>();
        Map<String, String> constants = new HashMap<>();
        // putIfAbsent keeps the first definition found. Files come in HashMap order, so between
        // same-named constants of different files the choice is unspecified.
        Pattern constant = Pattern.compile("\\b([A-Z][A-Z0-9_]*)\\s*=\\s*(\"[^\"]*\")\\s*;");
        for (String src : sources.values()) {
            Matcher m = constant.matcher(src);
            while (m.find()) {
                constants.putIfAbsent(m.group(1), m.group(2));
            }
        }
        Pattern[] callPatterns = new Pattern[CALLS.length];
        for (int i = 0; i < CALLS.length; i++) {
            // Whitespace is allowed around the dot, as in "XLog . zIMPLerror (". The space in "new
            // NTSAuthException" stays literal and must be exactly one.
            callPatterns[i] = Pattern.compile(Pattern.quote((String) CALLS[i][0]).replace(".", "\\E\\s*\\.\\s*\\Q") + "\\s*\\(");
        }
        for (Map.Entry<String, String> file : sources.entrySet()) {
            String src = file.getValue();
            for (int i = 0; i < CALLS.length; i++) {
                Object[] call = CALLS[i];
                // Only the XLog rows carry a fourth element.
                boolean xlog = call.length > 3;
                Matcher m = callPatterns[i].matcher(src);
                while (m.find()) {
                    List<String> args = arguments(src, m.end());
                    int index = (Integer) call[1];
                    // A call with fewer arguments than the key index is skipped. For XLog, an
                    // argument holding a call is a built message, not a key.
                    if (args.size() > index && (!xlog || !args.get(index).contains("("))) {
                        keysOf(args.get(index).trim(), src, constants, xlog ? XLOG_KEY : KEY,
                                asked.computeIfAbsent((String) call[2], b -> new TreeSet<>()));
                    }
                }
            }
            // help and usage keys of the commands are given to the AbstractAddinCommand constructors
            Matcher help = Pattern.compile("\"(NTS_(?:HELP|USAGE)[A-Za-z0-9_.]*)\"").matcher(src);
            while (help.find()) {
                asked.computeIfAbsent(NTS, b -> new TreeSet<>()).add(help.group(1));
            }
            // status labels are given to the StatusLevel constants
            Matcher label = Pattern.compile("\"(NTS_STATUS_LEVEL_[A-Z]+)\"").matcher(src);
            while (label.find()) {
                asked.computeIfAbsent(STATUS, b -> new TreeSet<>()).add(label.group(1));
            }
        }
        // the enum names are the keys: StatusObject.getMessage and MsgResource.getApiMessage
        asked.computeIfAbsent(STATUS, b -> new TreeSet<>()).addAll(enumNames(sources, "admin/status/StatusID.java", "NTS_STATUS_"));
        asked.computeIfAbsent(API, b -> new TreeSet<>()).addAll(enumNames(sources, "admin/rest/api/APIMsgID.java", "API_"));
        // admin/addin/ShowUser builds "NTS_ADDIN_SHOW_MASTER_SERVER_LOCK_{0}" for lock types 0 to 3
        for (int lockType = 0; lockType <= 3; lockType++) {
            // This relies on at least one DEVICE call having been found, since get returns null
            // otherwise.
            asked.get(DEVICE).add("NTS_ADDIN_SHOW_MASTER_SERVER_LOCK_" + lockType);
        }
        return asked;
    }

    /** Adds the keys an argument can hold: literals, a constant, a local variable, an array entry. */
    private static void keysOf(String arg, String src, Map<String, String> constants, Pattern key, Set<String> keys)
    {
        // This matches "KEY", "Cls.KEY" or "ARR[i]". A concatenation or anything else falls
        // through to scanning its literals.
        Matcher name = Pattern.compile("(?:[A-Za-z_][A-Za-z0-9_]*\\.)?([A-Za-z_][A-Za-z0-9_]*)(\\s*\\[.*\\])?").matcher(arg);
        if (name.matches()) {
            String id = name.group(1);
            if (null != name.group(2)) {
                // an array entry: the literals of the array's initializer
                Matcher init = Pattern.compile("\\b" + id + "\\s*=\\s*(?:new\\s+String\\s*\\[\\s*\\]\\s*)?\\{([^}]*)\\}").matcher(src);
                while (init.find()) {
                    literals(init.group(1), key, keys);
                }
            } else if (id.equals(id.toUpperCase(Locale.ENGLISH))) {
                // a constant: the one of this file, or else the one of that name elsewhere
                Matcher own = Pattern.compile("\\b" + id + "\\s*=\\s*(\"[^\"]*\")\\s*;").matcher(src);
                // A name that is upper case throughout counts as a constant. An unknown constant
                // adds no key.
                literals(own.find() ? own.group(1) : constants.getOrDefault(id, ""), key, keys);
            } else {
                // a local variable: the literals assigned to it in the same file (a value looked
                // up by MsgResource is a text, not a key)
                for (String value : ASSIGNED.computeIfAbsent(id + '\n' + src.hashCode(), k -> assignments(id, src))) {
                    literals(value, key, keys);
                }
            }
        } else {
            literals(arg, key, keys);
        }
    }

    private static List<String> assignments(String id, String src)
    {
        List<String> values = new ArrayList<>();
        // The first character may not be '=', so "id == x" is not taken as an assignment.
        Matcher assigned = Pattern.compile(id + "\\s*=\\s*([^;=][^;]*);").matcher(src);
        while (assigned.find()) {
            int before = assigned.start() - 1;
            // The character before must not be part of an identifier, so "xid =" is not counted
            // for "id".
            if ((before < 0 || !Character.isJavaIdentifierPart(src.charAt(before))) && !assigned.group(1).contains("MsgResource")) {
                values.add(assigned.group(1));
            }
        }
        return values;
    }

    private static void literals(String text, Pattern key, Set<String> keys)
    {
        Matcher m = LITERAL.matcher(text);
        while (m.find()) {
            if (key.matcher(m.group(1)).matches()) {
                keys.add(m.group(1));
            }
        }
    }

    private static Set<String> enumNames(Map<String, String> sources, String file, String prefix)
    {
        Set<String> names = new TreeSet<>();
        for (Map.Entry<String, String> source : sources.entrySet()) {
            if (source.getKey().endsWith(file)) {
                // Multiline mode: a constant name at a line start, followed by '(', ',' or ';'.
                Matcher m = Pattern.compile("(?m)^\\s*(" + prefix + "[A-Z0-9_]+)\\s*[(,;]").matcher(source.getValue());
                while (m.find()) {
                    names.add(m.group(1));
                }
            }
        }
        // This fails when the file is moved or renamed, instead of silently adding no keys.
        assertTrue(!names.isEmpty(), "no constants found in " + file);
        return names;
    }

    /** The arguments of a call, split at the commas outside brackets and strings. */
    private static List<String> arguments(String src, int start)
    {
        List<String> args = new ArrayList<>();
        int depth = 0;
        int from = start;
        for (int i = start; i < src.length(); i++) {
            char c = src.charAt(i);
            // String and char literals are skipped, so commas and brackets inside them do not
            // count. A backslash skips the next character.
            if ('"' == c || '\'' == c) {
                for (i++; i < src.length() && src.charAt(i) != c; i++) {
                    if ('\\' == src.charAt(i)) {
                        i++;
                    }
                }
            } else if ("([{".indexOf(c) >= 0) {
                depth++;
            } else if (")]}".indexOf(c) >= 0) {
                // The post-decrement means a closer met at depth 0 is the call's own ')'. It ends
                // the last argument, so "f()" gives one empty argument.
                if (0 == depth--) {
                    args.add(src.substring(from, i));
                    return args;
                }
            } else if (',' == c && 0 == depth) {
                args.add(src.substring(from, i));
                from = i + 1;
            }
        }
        // Unterminated call: the arguments found so far.
        return args;
    }

    /** The Java sources under the roots, with their comments blanked out. */
    private static Map<String, String> readSources(Path... roots) throws IOException
    {
        Map<String, String> sources = new HashMap<>();
        for (Path root : roots) {
            try (Stream<Path> files = Files.walk(root)) {
                // The stream is iterated in a for loop so that IOException can propagate.
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                    // Backslashes become slashes, so endsWith("admin/status/StatusID.java") also
                    // matches on Windows.
                    sources.put(file.toString().replace('\\', '/'),
                            withoutComments(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
                }
            }
        }
        return sources;
    }

    private static String withoutComments(String src)
    {
        StringBuilder sb = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if ('/' == c && i + 1 < src.length() && '/' == src.charAt(i + 1)) {
                while (i < src.length() && '\n' != src.charAt(i)) {
                    i++;
                }
                // The newline is kept, so "(?m)^" matches still see line starts.
                sb.append('\n');
            } else if ('/' == c && i + 1 < src.length() && '*' == src.charAt(i + 1)) {
                int end = src.indexOf("*/", i + 2);
                i = (end < 0) ? src.length() : end + 1;
                // The space keeps the tokens on either side of the comment apart.
                sb.append(' ');
            } else if ('"' == c || '\'' == c) {
                int from = i;
                for (i++; i < src.length() && src.charAt(i) != c; i++) {
                    if ('\\' == src.charAt(i)) {
                        i++;
                    }
                }
                // Literals are copied unchanged, so a "//" inside a string is not taken as a
                // comment. Math.min covers an unterminated literal.
                sb.append(src, from, Math.min(i + 1, src.length()));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Properties load(String bundle) throws IOException
    {
        Properties texts = new Properties();
        // Bundles are looked up at the class path root.
        try (InputStream in = MessageKeysTest.class.getResourceAsStream("/" + bundle + ".properties")) {
            assertNotNull(in, bundle + ".properties is not on the class path");
            texts.load(in);
        }
        return texts;
    }
}
