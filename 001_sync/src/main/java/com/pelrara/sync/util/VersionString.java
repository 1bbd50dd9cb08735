package com.pelrara.sync.util;

import java.util.StringTokenizer;

/**
 * Represents a full version String.
 * <p>
 * A full version string may be of the format nn.nn.nn.nn, with each part containing numerals only.  The string may be terminated with the user and/or build numbers, followed by a space and then alpha characters defining the patch level, build level, build date, and other descriptions.
 * <p>
 * At the minimum, a version string consists of the major number, with support for minor, release, and maintenance versions as well.
 * Two version strings can be compared for equivalency or precedence (greater than, less than, etc.).  The equivalancy compares the major, minor, release and maintenance numbers only.
 */
public class VersionString {

    private long major = 0;
    private long minor = 0;
    private long release = 0;
    private long maintenance = 0;

    private final String versionDisplay;
    private static final String VALID_PATTERN = "0123456789.";

    /**
     * Constructor.
     * <p>
     * This takes the full version string, and parses the parts seperated by the period characters.
     * @param fullVersion the version string, in the format nn.nn.nn.nn (the nn.nn.nn.nn portion may be followed by other text)
     */
    public VersionString(final String fullVersion) {
        int validIndex = 0;

        try {
            for (validIndex = 0; ((validIndex < fullVersion.length()) && (VALID_PATTERN.indexOf(fullVersion.charAt(validIndex)) >= 0)) ; validIndex++) {}

            versionDisplay = fullVersion.substring(0, validIndex);

            final StringTokenizer st = new StringTokenizer(versionDisplay);
            // A leading non-digit makes the prefix empty, and nextToken then throws; that case
            // comes out as IllegalArgumentException below.
            final String token = st.nextToken(".");

            major = Long.parseLong(token);
            if (st.hasMoreTokens()) {
                minor = Long.parseLong(st.nextToken());
            }
            if (st.hasMoreTokens()) {
                release = Long.parseLong(st.nextToken());
            }
            if (st.hasMoreTokens()) {
                maintenance = Long.parseLong(st.nextToken());
            }
        }
        catch (final Exception ex) {
            final IllegalArgumentException iae = new IllegalArgumentException("Invalid version - '" + fullVersion + "'");
            // The cause's stack trace is copied onto the exception, but the cause itself is not
            // attached.
            iae.setStackTrace(ex.getStackTrace());
            throw iae;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = false;
        if (obj instanceof VersionString) {
            final VersionString ver = (VersionString) obj;
            isEqual = (major == ver.major) && (minor == ver.minor) && (release == ver.release) && (maintenance == ver.maintenance);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return (int) ((major * 1000) + (minor * 100) + (release * 10) + maintenance);
    }

    /**
     * Determines if another versionString is greater than the current one.
     * @param obj the other object
     * @return true if the current object is greather than the other
     */
    public boolean isGreaterThan(final VersionString obj) {
        // Compares part by part, most significant first; any part that is smaller makes the result
        // false, and fully equal versions return false.
        boolean isGreater = false;
        if (major >= obj.major) {
            if (major > obj.major) {
                isGreater = true;
            }
            else if (minor >= obj.minor) {
                if (minor > obj.minor) {
                    isGreater = true;
                }
                else if (release >= obj.release) {
                    if (release > obj.release) {
                        isGreater = true;
                    }
                    else if (maintenance >= obj.maintenance) {
                        if (maintenance > obj.maintenance) {
                            isGreater = true;
                        }
                    }
                }
            }
        }
        return isGreater;
    }

    /**
     * Determines if another versionString is greater or is equal to the current one.
     * @param obj the other object
     * @return true if the current object is greather or equal to the other
     */
    public boolean isGreaterThanOrEquals(final VersionString obj) {
        return equals(obj) || isGreaterThan(obj);
    }

    @Override
    public String toString() {
        return versionDisplay;
    }

    /**
     * This is similar to the constructor, accepting the version string.
     * The main difference is that it creates a VersionString from a User-Agent header.
     * @param component the component name (i.e. "Traveler", "DWA", "iNotes", etc.)
     * @param userAgent the full user-agent string
     * @return the VersionString object matching the component, null on invaild userAgent string/component name
     */
    public static VersionString generateFromUserAgent(final String component, final String userAgent) {
        VersionString vs = null;
        try {
            // The first occurrence of the component name is used, and the version runs from the
            // next '/' up to the following space or the end, e.g. "Traveler/9.0.1 (x)" gives
            // "9.0.1".
            int start = userAgent.indexOf(component);
            if (start > -1) {
                start += component.length();
                final int indexSlash = userAgent.indexOf('/', start);
                if (indexSlash > -1) {
                    start = indexSlash + 1;
                    int end = userAgent.indexOf(' ', start);
                    if (end == -1) {
                        end = userAgent.length();
                    }
                    vs = new VersionString(userAgent.substring(start, end));
                }
            }
        }
        catch (final Exception e) {
            // invalid input, null is returned
        }
        return vs;
    }

}
