package com.pelrara.sync.admin.rest.api;

/**
 * Version of the admin REST API, reported as "apiversion" by the API index (GET /api/traveler).
 * It is the version of the API contract (paths, field names, codes), which changes independently
 * of the product version; raise it when the contract changes.
 */
public final class APIVersion {

	private static final int MAJOR = 1;
	private static final int MINOR = 0;

	private APIVersion() {
	}

	/**
	 * @return the version as "major.minor"
	 */
	public static String getVersion() {
		// MAJOR 1 and MINOR 0 give "1.0"; the int before "." makes the whole expression string
		// concatenation.
		return MAJOR + "." + MINOR; //$NON-NLS-1$
	}
}
