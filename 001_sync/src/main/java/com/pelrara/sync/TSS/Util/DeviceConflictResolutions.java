package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.logging.XLog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's override conflict resolution settings, read from the !sync_conflict_resolution_N
 * device preferences. Each value names a PIM application and whether the override applies, as in
 * "PIM=CONTACT|state=true". An application with the override on gets duplicate checking even when
 * the server settings leave it off.
 */
public class DeviceConflictResolutions {

	/** Upper-case application name (CONTACT, TASK, EVENT, NOTE, EMAIL) to override state. */
	private final Map<String, Boolean> overrides = new HashMap<String, Boolean>();

	/**
	 * Replaces the settings with the given preference values. A value that cannot be parsed is
	 * logged and ignored; the others still apply.
	 */
	public synchronized void initialize(List<String> values) {
		// Cleared first, so a null list or one with only bad values leaves no overrides instead of
		// the earlier ones.
		overrides.clear();
		if (null == values) {
			return;
		}
		for (String value : values) {
			try {
				parse(value);
			} catch (ConflictResolutionParseException e) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.TSS.Util", "DeviceConflictResolutions", "initialize", 44, 0,
							"Ignoring the conflict resolution setting \"" + value + "\"", e);
				}
			}
		}
	}

	/**
	 * Reads one "PIM=name|state=true|false" value; the keys are not case sensitive and their order
	 * does not matter.
	 */
	private void parse(String value) {
		if (null == value) {
			throw new ConflictResolutionParseException("null value");
		}
		String pim = null;
		String state = null;
		// The bar is escaped because split takes a regular expression. An empty middle part, as in
		// "a||b", has no '=' and is rejected.
		for (String part : value.split("\\|")) {
			final int indexEquals = part.indexOf('=');
			// Rejects a part without '=' (-1) and one with an empty key (0).
			if (indexEquals < 1) {
				throw new ConflictResolutionParseException("No key=value in \"" + part + "\"");
			}
			final String key = part.substring(0, indexEquals).trim();
			final String val = part.substring(indexEquals + 1).trim();
			if ("PIM".equalsIgnoreCase(key)) {
				// Locale.ENGLISH keeps the upper-casing independent of the default locale. If a
				// key repeats, its last value wins.
				pim = val.toUpperCase(Locale.ENGLISH);
			} else if ("state".equalsIgnoreCase(key)) {
				state = val;
			} else {
				throw new ConflictResolutionParseException("Unknown key \"" + key + "\"");
			}
		}
		if (null == pim || pim.isEmpty()) {
			throw new ConflictResolutionParseException("No PIM given");
		}
		// A missing state is null here and fails this check too.
		if (!"true".equalsIgnoreCase(state) && !"false".equalsIgnoreCase(state)) {
			throw new ConflictResolutionParseException("The state must be true or false, not " + state);
		}
		// Stored only after the whole value is valid, so a bad value adds nothing. A later value
		// for the same PIM replaces the earlier one.
		overrides.put(pim, Boolean.valueOf(state));
	}

	/**
	 * True if the device turned the override on for the given type ("Contact", "Task", "Event",
	 * "Note" or "EMail").
	 */
	public synchronized boolean useOverrideConflictResolution(String type) {
		// type must not be null. The lookup is case-insensitive, so "EMail" finds EMAIL. A type
		// with no setting counts as off.
		final Boolean state = overrides.get(type.toUpperCase(Locale.ENGLISH));
		return null != state && state.booleanValue();
	}

	@Override
	public synchronized String toString() {
		return "DeviceConflictResolutions" + overrides;
	}
}
