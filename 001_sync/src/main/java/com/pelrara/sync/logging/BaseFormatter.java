package com.pelrara.sync.logging;

import java.util.logging.Formatter;
import java.util.logging.Level;

/**
 * The formatter the Traveler log formatters extend. FileHandler sets isGetHeadDisabled while it
 * writes to a file that already has its header, so the header block is written once per file.
 */
public abstract class BaseFormatter extends Formatter {

    /**
     * When set, getHead returns an empty string.
     */
    protected boolean isGetHeadDisabled = false;

    /**
     * Log files are read by support in English whatever the server's locale, so the level is
     * written by its name (SEVERE, WARNING, INFO, ...), never by its localized name.
     */
    protected String getEnglishLevelName(Level level) {
        // getName gives the level's fixed name, where getLocalizedName would follow the locale.
        return level.getName();
    }
}
