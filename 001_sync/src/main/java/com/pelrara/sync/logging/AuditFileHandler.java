/*
 * Subclasses FileHandler, adding nothing beyond its inherited construction.
 */
package com.pelrara.sync.logging;

import java.io.IOException;

public class AuditFileHandler extends FileHandler {

	public AuditFileHandler() throws IOException {
	}

}
