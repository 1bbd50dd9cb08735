package com.pelrara.sync.db;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Static Utility class for Calendar access.
 *
 */
public final class SqlCalendarUtils {

	private static Set<String> tableNamesUTC = new HashSet<String>();

	static {
		// Entries must be lower case, because lookups lowercase the name using Locale.ENGLISH.
		tableNamesUTC.add("device");
	}

	/**
	 *Get a Calendar instance appropriate for the given table name. The default Calendar instance
	 *will use the Locale and TimeZone of the running Java VM. For certain tables, we want to
	 *use UTC (GMT) times rather than the local times.
	 * @param tableName String containing the name of the table to query data from.
	 * @return Calendar
	 */
	public static Calendar getCalendarInstanceForTable(String tableName) {

		// A null or empty name falls back to the JVM's default zone.
		if (null == tableName || tableName.isEmpty()) return java.util.Calendar.getInstance();

		if (tableNamesUTC.contains(tableName.toLowerCase(Locale.ENGLISH))) {
			Calendar cal = java.util.Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			return cal;
		}
		else {
			return java.util.Calendar.getInstance();
		}
	}

	/**
	 * Utility method to parse the table name out of the input SQL.
	 *
	 * @param sql
	 * @return String with just the table name (e.g. "mailevent"), or an empty string if the table
	 *         name could not be found.
	 */
	public static String getTableNameFromSQL(String sql) {
		if (null == sql || sql.isEmpty()) return "";

		String _sql = sql.toLowerCase(Locale.ENGLISH);

		//table name in ivl query statements is specified in the comment, like this:
		//"/*@IVL Q/@Tab(maildata)/@Col(AppointmentReplicaId=RefId)*/@Tab(maildata)/@Col(*)*/ " +
		//"select ObjectUniqueId from maildata where AppointmentReplicaId = 5917729014";
		int indexBeginTab = _sql.indexOf("@tab(");
		if (-1 != indexBeginTab) {
			// The offset 5 is the length of "@tab(", so the name begins right after it.
			int indexEndTab = _sql.indexOf(')', indexBeginTab+5);
			// An @Tab( with no closing parenthesis falls through to the FROM search.
			if (-1 != indexEndTab) return _sql.substring(indexBeginTab+5, indexEndTab).trim();
		}

		// The pattern needs spaces on both sides, so a FROM that starts a line or follows a tab is
		// not found.
		int indexBeginFrom = _sql.indexOf(" from ");
		if (-1 != indexBeginFrom) {
			int indexEndFrom = _sql.indexOf(' ', indexBeginFrom+6);
			// The FROM is the last clause, so the name runs to the end of the string.
			if (-1 == indexEndFrom) return _sql.substring(indexBeginFrom+6).trim();
			return _sql.substring(indexBeginFrom+6, indexEndFrom).trim();
		}

		if (_sql.startsWith("update ")) {
			// 7 is the length of "update ".
			int indexEndSpace = _sql.indexOf(' ', 7);
			if (-1 == indexEndSpace) return _sql.substring(7).trim();
			return _sql.substring(7, indexEndSpace).trim();
		}

		return "";
	}
}
