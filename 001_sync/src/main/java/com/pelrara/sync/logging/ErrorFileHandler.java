package com.pelrara.sync.logging;

import java.io.IOException;

/**
 * File handler for the error log (NTSErrors_*.log). It adds no behaviour of its own: the default
 * settings give it the level SEVERE, so only error records reach its files, and its own class
 * name keys its pattern, limit, count and the other file settings.
 */
public class ErrorFileHandler extends FileHandler {

    /**
     * The IOException comes from FileHandler opening its files; it is passed on, not handled here.
     */
    public ErrorFileHandler() throws IOException {
        super();
    }
}
