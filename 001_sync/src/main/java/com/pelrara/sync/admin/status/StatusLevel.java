/*
 * Ranks status check results as three ordered levels, each with a numeric severity, a filter
 * prefix and a message key for its localized label. StatusID.getIDFromFilter calls
 * getLevelFromFilter to strip a prefix such as "R-" from a filter before resolving the status
 * name. setStats publishes the current level's English label and severity as statistics.
 */
package com.pelrara.sync.admin.status;

import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.util.Locale;

/**
 * This class defines the status level of the most recent status checks.
 */
public enum StatusLevel {
    GREEN(0, "G-", "NTS_STATUS_LEVEL_GREEN"),
    YELLOW(1, "Y-", "NTS_STATUS_LEVEL_YELLOW"),
    RED(2, "R-", "NTS_STATUS_LEVEL_RED");
    
    final int severity;
    final String prefix;
    final String labelKey;
    StatusLevel(int ord, String prefix, String labelKey) {
        this.severity = ord;
        this.prefix = prefix;
        this.labelKey = labelKey;
    }

    /**
     * @return true if this level is greater than the one passed in
     */
    public boolean isMoreSevere(StatusLevel otherLevel) {
        // With no other level to compare against, YELLOW and RED count as more severe and GREEN
        // does not.
        if (otherLevel == null) {
            return severity != StatusLevel.GREEN.severity;
        } else {
            return severity > otherLevel.severity;
        }
    }
    /**
     * @return true if this level is less than the other one
     */
    public boolean isLessSevere(StatusLevel otherLevel) {
        if (otherLevel == null) {
            return severity != StatusLevel.GREEN.severity;
        } else {
            return severity < otherLevel.severity;
        }
    }
    public String getPrefix() {
        return prefix;
    }

    /**
     * Get the label in the specified language
     */
    public String getLabel(Locale locale) {
        return MsgResource.getStatusMessage(labelKey, locale);
    }

    /**
     * Get the label in English
     */
    public String getLabel() {
        return getLabel(Locale.ENGLISH);
    }

    public int getSeverity() {
        return severity;
    }

    /**
     * Scans all levels in order, so a severity outside 0 to 2, such as 3, returns null.
     */
    public static StatusLevel getBySeverity(int severity) {
        for (StatusLevel oneLevel : StatusLevel.values()) {
            if (oneLevel.severity == severity) {
                return oneLevel;
            }
        }
        return null;
    }
    public static StatusLevel getFromEnglishLabelIgnoreCase(String label) {
        // Uppercasing with the English locale means "red" matches the constant RED whatever the
        // default locale is. A null label throws here.
        label = label.toUpperCase(Locale.ENGLISH);
        for (StatusLevel oneLevel : StatusLevel.values()) {
            if (label.equals(oneLevel.name())) {
                return oneLevel;
            }
        }
        return null;
    }

    static StatusLevel getLevelFromFilter(String filter) {
        if (filter != null) {
            for (StatusLevel level : values()) {
                // A filter with no level prefix, such as a bare status name, falls through to
                // null, and the caller then uses the whole filter as the name.
                if (filter.startsWith(level.prefix)) {
                    return level;
                }
            }
        }
        return null;
    }

    public void setStats() {
        // The label is always the English one, whatever locale the caller uses.
        Stats.setStat("Status.State", getLabel());
        Stats.setStat("Status.State.Severity", getSeverity());
    }
}
