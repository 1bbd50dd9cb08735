/*
 * A FileHandler subclass that adds nothing and only delegates to the no-argument constructor.
 */
package com.pelrara.sync.logging;

import java.io.IOException;

public class UsageFileHandler extends FileHandler {

    public UsageFileHandler() throws IOException {
        super();
    }

}
