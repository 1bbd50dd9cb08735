package com.pelrara.sync.logging;

import java.io.IOException;

/**
 * File handler for use with the activity log.
 */
public class ActivityFileHandler extends FileHandler {

    /**
     * Default constructor.
     * 
     * @throws IOException
     */
    public ActivityFileHandler() throws IOException {
        // Adds no behaviour of its own; it gives the activity log its own handler type.
        super();
    }
}
