/*
 * Part of the stand-in for the installer host (see Installer): what the installer offers the
 * custom code during one run. It keeps the installer variables ($NAME$) and substitutes them,
 * gives the project's texts (texts.properties) and its variable defaults (variables.properties),
 * resources as files, and the services: the install log (CustomError), the system registry kept
 * in a properties file (SimpleRegistryManager) and the wizard window (GUIAccess).
 */
package installstub;

import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.SimpleRegistryManager;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class Host implements InstallerProxy, UninstallerProxy, CustomCodePanelProxy {

    static final boolean WINDOWS = System.getProperty("os.name", "Win").contains("Win");

    /** Registry values are kept in this file under $REGISTRY_LOCATION$. */
    static final String REGISTRY_FILE = ".system-registry.properties";

    private final Map<String, Object> variables = new LinkedHashMap<>();
    private final Properties defaults = load("variables.properties");
    private final Properties texts = load("texts.properties");
    final InstallLog log = new InstallLog();
    private final Registry registry = new Registry();
    GUIAccess gui;

    private static Properties load(String resource) {
        Properties p = new Properties();
        try (InputStream in = Host.class.getResourceAsStream(resource)) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("installer project resource missing: " + resource, e);
        }
        return p;
    }

    /** A variable's name without the surrounding $ signs. */
    static String name(String name) {
        String n = name.trim();
        if (n.length() > 1 && n.startsWith("$") && n.endsWith("$")) {
            n = n.substring(1, n.length() - 1);
        }
        return n;
    }

    Map<String, Object> variables() {
        return variables;
    }

    boolean isSet(String name) {
        Object v = variables.get(name(name));
        return v != null && !v.toString().isEmpty();
    }

    // ---- the proxies

    @Override
    public String getValue(String key) {
        String text = texts.getProperty(key);
        return text != null ? text : key;
    }

    @Override
    public String substitute(String text) {
        return substitute(text, 0);
    }

    private String substitute(String text, int depth) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '$' ? text.indexOf('$', i + 1) : -1;
            if (end > i && isName(text.substring(i + 1, end))) {
                out.append(lookup(text.substring(i + 1, end), depth));
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isName(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '/' && c != '-') {
                return false;
            }
        }
        return true;
    }

    /** Value of one variable: built-in names, set variables, then the project default. */
    private String lookup(String name, int depth) {
        if ("/".equals(name)) {
            return File.separator;
        }
        if ("DOLLAR".equals(name)) {
            return "$";
        }
        if (name.startsWith("prop.")) {
            return System.getProperty(name.substring(5), "");
        }
        if (variables.containsKey(name)) {
            Object v = variables.get(name);
            return v == null ? "" : v.toString();
        }
        String template = defaultOf(name);
        return template != null && depth < 16 ? substitute(template, depth + 1) : "";
    }

    private String defaultOf(String name) {
        String osName = name + (WINDOWS ? ".windows" : ".unix");
        return defaults.containsKey(osName) ? defaults.getProperty(osName) : defaults.getProperty(name);
    }

    @Override
    public Object getVariable(String name) {
        String n = name(name);
        if (variables.containsKey(n)) {
            return variables.get(n);
        }
        return defaultOf(n) != null ? lookup(n, 0) : null;
    }

    @Override
    public void setVariable(String name, Object value) {
        variables.put(name(name), value);
    }

    @Override
    public URL getResource(String path) {
        File file = new File(substitute(path));
        if (!file.isFile()) {
            return null;
        }
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public Object getService(Class<?> service) {
        if (service == CustomError.class) {
            return log.new Entry();
        }
        if (service == SimpleRegistryManager.class) {
            return registry;
        }
        if (service == GUIAccess.class) {
            return gui;
        }
        // Only the install log (CustomError), the registry and the wizard window are offered here,
        // so any other service class gives null in this stub; the InstallAnywhere installer also
        // hands out services such as FileService through getService.
        return null;
    }

    @Override
    public void abortInstallation(int exitCode) {
        log.add("INFO", "abortInstallation", "The custom code ended the installation (exit code " + exitCode + ").");
        throw InstallAbort.raise(new InstallAbort(exitCode));
    }

    // ---- saved variables (the uninstaller's data) and response files

    /** Reads VAR=value lines (# comments, blank lines skipped) into the variables. */
    void readResponseFile(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String l = line.trim();
            int eq = l.indexOf('=');
            if (l.isEmpty() || l.startsWith("#") || eq <= 0) {
                continue;
            }
            setVariable(l.substring(0, eq), l.substring(eq + 1).trim());
        }
    }

    void saveVariables(File file, Map<String, String> extra) throws IOException {
        Properties p = new Properties();
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            if (e.getValue() != null) {
                p.setProperty(e.getKey(), e.getValue().toString());
            }
        }
        p.putAll(extra);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "Installer variables of the installation, read by the uninstaller");
        }
    }

    Properties readSaved(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    // ---- the install log

    /** The install log: entries written by the custom code through CustomError and by the runner. */
    static final class InstallLog {

        private final List<String> lines = new ArrayList<>();
        PrintStream echo;

        synchronized void add(String level, String description, String text) {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " "
                    + (description == null ? "" : description) + (text == null || text.isEmpty() ? "" : ": " + text);
            lines.add(line);
            if (echo != null) {
                echo.println(line);
            }
        }

        synchronized void write(File file) throws IOException {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        }

        /** One CustomError: collects messages until log() writes them as one entry. */
        final class Entry implements CustomError {

            private final StringBuilder text = new StringBuilder();
            private String description = "";
            private int severity;

            @Override
            public void appendError(String message, int severity) {
                append(message);
                // severity 97 is used for errors, 98 for warnings
                if (this.severity == 0 || severity < this.severity) {
                    this.severity = severity;
                }
            }

            @Override
            public void appendMessage(String message) {
                append(message);
            }

            private void append(String message) {
                if (text.length() > 0) {
                    text.append(System.lineSeparator()).append("    ");
                }
                text.append(message);
            }

            @Override
            public void setLogDescription(String description) {
                this.description = description;
            }

            @Override
            public void log() {
                String level = severity == 0 ? "INFO" : severity == 97 ? "ERROR" : severity == 98 ? "WARNING"
                        : "SEVERITY-" + severity;
                add(level, description, text.toString());
                text.setLength(0);
                severity = 0;
            }
        }
    }

    // ---- the system registry

    /** Registry values as "key\name=value" lines of a properties file under $REGISTRY_LOCATION$. */
    final class Registry implements SimpleRegistryManager {

        private File file() {
            return new File(substitute("$REGISTRY_LOCATION$"), REGISTRY_FILE);
        }

        private Properties read() {
            Properties p = new Properties();
            File f = file();
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                } catch (IOException e) {
                    log.add("ERROR", "registry", "cannot read " + f + ": " + e);
                }
            }
            return p;
        }

        private boolean write(Properties p) {
            File f = file();
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                p.store(out, "System registry of the installer");
                return true;
            } catch (IOException e) {
                log.add("ERROR", "registry", "cannot write " + f + ": " + e);
                return false;
            }
        }

        @Override
        public boolean setRegistryKeyValue(String key, String name, Object value) {
            Properties p = read();
            p.setProperty(key + "\\" + name, String.valueOf(value));
            return write(p);
        }

        @Override
        public Object getRegistryKeyValue(String key, String name) {
            return read().getProperty(key + "\\" + name);
        }

        @Override
        public boolean deleteRegistryKey(String key) {
            Properties p = read();
            boolean found = p.keySet().removeIf(k -> k.toString().startsWith(key + "\\"));
            return found && write(p);
        }
    }
}
