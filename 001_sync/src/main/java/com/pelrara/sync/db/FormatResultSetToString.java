/*
 * Renders a JDBC ResultSet as a plain-text table of " | "-separated, space-padded cells, and also
 * normalizes directory paths. resultForDisplay sets column widths in one of two ways: by scanning
 * all rows first, when the cursor is before the first row and can be rewound, or from column
 * metadata otherwise. It then writes a header row and one line per row, and returns the row count.
 * Integer-typed cells are summed per column into an optional map through addToMap, and cellPadding
 * truncates and pads every cell to its column's width.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

public final class FormatResultSetToString implements IESMComponentTypes
{
	/**
	 * Private constructor; every member is static.
	 */
	private FormatResultSetToString()
	{
		super();
	}

	/**
	 * Returns the number of rows written, or 0 when dataBuffer is null; the cursor is left after
	 * the last row it read.
	 */
	public static int resultForDisplay(ResultSet rs, StringBuilder dataBuffer, Map<Integer, Long> resultsCounts)
	{
		int cnt = 0;
		if (null == dataBuffer) return cnt;
		try
		{
			final int MAX_COLUMN_WIDTH = Configuration.NTS_DB_DUMP_MAX_COLUMN_WIDTH.getInt();
			ArrayList<Integer> columnWidths = new ArrayList<Integer>();
			// Index 0 is a placeholder so columnWidths.get(i) lines up with JDBC's 1-based column
			// numbers.
			columnWidths.add(0);
			ResultSetMetaData rsmd = rs.getMetaData();
			boolean isCursorScrollable = false;
			try {
				// isBeforeFirst is false for an empty result or an already advanced cursor, and
				// beforeFirst throws on forward-only cursors; in any of these cases the metadata
				// sizing branch is used.
				isCursorScrollable = rs.isBeforeFirst();
				//Attempt to rewind to start of result set
				if(isCursorScrollable)
					rs.beforeFirst();
			} catch(Exception e) {
				isCursorScrollable = false;
			}

			if(isCursorScrollable) {
				//Traverse the result set and calculate column widths.
				for (int i=1; i <= rsmd.getColumnCount(); i++) {
					// Header names set the starting width, so a column is never narrower than its
					// title.
					columnWidths.add(rsmd.getColumnName(i).length());
				}
				while (rs.next()) {
					try {
						for (int i=1; i <= rsmd.getColumnCount(); i++) {
							int widthData = 0;
							try {
								switch (rsmd.getColumnType(i)) {
									case java.sql.Types.NVARCHAR:
									case java.sql.Types.NULL:
									case java.sql.Types.CHAR:
									case java.sql.Types.VARCHAR:
										String s = rs.getString(i);
										// 4 is the length of "null", which is what is printed
										// later for a null string.
										widthData = (null == s ? 4 : s.length());
										break;
									case java.sql.Types.BIGINT:
										widthData = Long.toString(rs.getLong(i)).length();
										break;
									case java.sql.Types.DECIMAL:
										widthData = rs.getBigDecimal(i, rsmd.getPrecision(i)).toString().length();
										break;
									case java.sql.Types.TIMESTAMP:
										java.sql.Timestamp ts = rs.getTimestamp(i, SqlCalendarUtils.getCalendarInstanceForTable(rsmd.getTableName(i)));
										widthData = (null == ts ? "null" : ts.toString()).length();
										break;
									case java.sql.Types.INTEGER:
										widthData = Integer.toString(rs.getInt(i)).length();
										break;
									case java.sql.Types.TINYINT:
										widthData = Integer.toString(rs.getShort(i)).length();
										break;
									case java.sql.Types.SMALLINT:
										widthData = Integer.toString(rs.getInt(i)).length();
										break;
									case java.sql.Types.DOUBLE:
										widthData = Double.toString(rs.getDouble(i)).length();
										break;
									case java.sql.Types.FLOAT:
										widthData = Float.toString(rs.getFloat(i)).length();
										break;
									case java.sql.Types.TIME:
										java.sql.Time t = rs.getTime(i);
										widthData = (null == t ? "null" : t.toString()).length();
										break;
									case java.sql.Types.DATE:
										// A null DATE throws here and falls into the catch, where
										// getObject gives null and the width becomes 4.
										widthData = rs.getDate(i).toString().length();
										break;
									default:
										widthData = rsmd.getColumnDisplaySize(i);
								}
							} catch(Exception e) {
								// The typed read failed, so the string form of the column's object
								// is measured instead.
								try {
									Object obj = rs.getObject(i);
									widthData = (null == obj ? 4 : obj.toString().length());
								} catch(Exception e1) {
									if (XLog.isLoggable(XLog.SEVERE))
									{
										XLog.zIMPLerror("com.pelrara.sync.db", "FormatResultSetToString",
																"resultForDisplay", 179, 0,
																"Error calculating the width of the data for display purposes, so this value for the column with index " + i + " will not be included in the width calculation",
																e);
									}
								}
							}
							// Example: with MAX_COLUMN_WIDTH 20, a column named "NAME" holding
							// "alice" and a 30-character string gets width 20, because each value
							// is capped before the maximum is taken.
							widthData = Math.min(widthData, MAX_COLUMN_WIDTH);
							if (columnWidths.get(i) < widthData) {
								columnWidths.set(i, widthData);
							}
						}
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.db", "FormatResultSetToString",
													"resultForDisplay", 195, 0, e);
						}
					}

				}
				//Reset result set cursor
				rs.beforeFirst();
			} else {
				int colDisplaySize = 0;
				for (int i=1; i <= rsmd.getColumnCount(); i++)
				{
					//Default column widths and headers to the db column width
					colDisplaySize = rsmd.getColumnDisplaySize(i);
					String colName = rsmd.getColumnName(i);
					// Example: a CHAR(2) column named "STATE" gets width 5 from its name.
					if (colName.length() > colDisplaySize) {
						colDisplaySize = colName.length();
					}
					columnWidths.add(Math.min(colDisplaySize, MAX_COLUMN_WIDTH));
				}

			}
			//Generate header row
			for (int i=1; i <= rsmd.getColumnCount(); i++)
			{
				dataBuffer.append(cellPadding(rsmd.getColumnName(i), columnWidths.get(i), MAX_COLUMN_WIDTH));
				dataBuffer.append(" | ");
			}
			dataBuffer.append(ISyncConstants.LS);
			while ( rs.next() )
			{
				// Every row reached is counted, including one whose cells failed and were written
				// blank.
				cnt++;
				try
				{
					for (int i=1; i <= rsmd.getColumnCount(); i++)
					{
						try {
							switch (rsmd.getColumnType(i))
							{
								case java.sql.Types.NVARCHAR:
								case java.sql.Types.NULL:
								case java.sql.Types.CHAR:
								case java.sql.Types.VARCHAR:
									dataBuffer.append(cellPadding(rs.getString(i), columnWidths.get(i), MAX_COLUMN_WIDTH));
									break;
								case java.sql.Types.BIGINT:
									dataBuffer.append(cellPadding(Long.toString(rs.getLong(i)),columnWidths.get(i), MAX_COLUMN_WIDTH));
									// Only BIGINT, INTEGER, TINYINT and SMALLINT values feed
									// resultsCounts; decimals and floating-point values are shown
									// but not summed.
									addToMap(i, rs.getLong(i), resultsCounts);
									break;
								case java.sql.Types.DECIMAL:
									dataBuffer.append(cellPadding(rs.getBigDecimal(i, rsmd.getPrecision(i)).toString(),columnWidths.get(i), MAX_COLUMN_WIDTH));
									break;
								case java.sql.Types.TIMESTAMP:
									java.sql.Timestamp ts = rs.getTimestamp(i, SqlCalendarUtils.getCalendarInstanceForTable(rsmd.getTableName(i)));
									dataBuffer.append(cellPadding(null == ts ? "null" : ts.toString(),columnWidths.get(i), MAX_COLUMN_WIDTH));
									break;
								case java.sql.Types.INTEGER:
									dataBuffer.append(cellPadding(Integer.toString(rs.getInt(i)),columnWidths.get(i), MAX_COLUMN_WIDTH));
									addToMap(i, rs.getInt(i), resultsCounts);
									break;
								case java.sql.Types.TINYINT:
									dataBuffer.append(cellPadding(Integer.toString(rs.getShort(i)),columnWidths.get(i), MAX_COLUMN_WIDTH));
									addToMap(i, rs.getShort(i), resultsCounts);
									break;
								case java.sql.Types.SMALLINT:
									dataBuffer.append(cellPadding(Integer.toString(rs.getInt(i)),columnWidths.get(i), MAX_COLUMN_WIDTH));
									addToMap(i, rs.getInt(i), resultsCounts);
									break;
								case java.sql.Types.DOUBLE:
									dataBuffer.append(cellPadding(Double.toString(rs.getDouble(i)),columnWidths.get(i), MAX_COLUMN_WIDTH));
									break;
								case java.sql.Types.FLOAT:
									dataBuffer.append(cellPadding(Float.toString(rs.getFloat(i)),columnWidths.get(i), MAX_COLUMN_WIDTH));
									break;
								case java.sql.Types.TIME:
									java.sql.Time t = rs.getTime(i);
									dataBuffer.append(cellPadding(null == t ? "null" : t.toString(),columnWidths.get(i), MAX_COLUMN_WIDTH));
									break;
								case java.sql.Types.DATE:
									dataBuffer.append(cellPadding(rs.getDate(i).toString(),columnWidths.get(i), MAX_COLUMN_WIDTH));
									break;
								default :
									// Columns of any other type print as blank cells padded to the
									// column width.
									dataBuffer.append(cellPadding("",columnWidths.get(i), MAX_COLUMN_WIDTH));
							}
						}
						catch (Exception e)
						{
							// Falls back to the object's string form; if that read also fails,
							// only the separator below is written for this cell.
							try {
								Object obj = rs.getObject(i);
								if (XLog.isLoggable(XLog.SEVERE))
								{
									XLog.zIMPLerror("com.pelrara.sync.db", "FormatResultSetToString",
															"resultForDisplay", 308, 0,
															"Error getting typed data for this column with index "+ i +", so the object string value \"" + obj + "\" will be used instead",
															e);
								}
								dataBuffer.append(cellPadding(null == obj ? "null" : obj.toString(),columnWidths.get(i), MAX_COLUMN_WIDTH));
							} catch(Exception e1) {
								//Nothing to do at this point really, just block display for this cell
							}
						}
						dataBuffer.append(" | ");
					}
				}
				catch (Exception e)
				{
					if (XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.db", "FormatResultSetToString",
												"resultForDisplay", 323, 0, e);
					}
				}
				dataBuffer.append(ISyncConstants.LS);
			}
		}
		catch(SQLException sqle)
		{
			// An SQLException outside the per-row handlers, for example from getMetaData or next,
			// stops formatting, and the rows counted so far are returned.
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.db", "FormatResultSetToString",
										"resultForDisplay", 331, 0, sqle);
			}
		}
		return cnt;
	}

	/**
	 * Adds val to the running total for column i, starting a new total the first time. A null map
	 * is ignored.
	 */
	private static void addToMap(int i, long val, Map<Integer, Long> resultsCounts)
	{
		if (null == resultsCounts) return;
		Long r = resultsCounts.get(i);
		if (r != null)
		{
			resultsCounts.put(i, r + val);
		}
		else
		{
			resultsCounts.put(i, val);
		}
	}

	/**
	 * Cuts data longer than MAX_COLUMN_WIDTH to MAX_COLUMN_WIDTH-3 characters plus "...", then
	 * pads it on the right with spaces up to colDisplaySize, itself capped at MAX_COLUMN_WIDTH.
	 * Example with a maximum of 10: "abcdefghijkl" becomes "abcdefg...", and "ab" in a width-5
	 * column becomes "ab" plus three spaces.
	 */
	private static String cellPadding(String data, int colDisplaySize, int MAX_COLUMN_WIDTH)
	{
		int strlen = 0;
		int paddingLength = 0;
		// A null is measured as 4 characters because concatenation, or a later append, renders it
		// as "null".
		if (null == data) {
			strlen = 4;
		}
		else {
			strlen = data.length();
			if (strlen > MAX_COLUMN_WIDTH) {
				data = data.substring(0, MAX_COLUMN_WIDTH-3)+"...";
				strlen = MAX_COLUMN_WIDTH;
				colDisplaySize = MAX_COLUMN_WIDTH;
			}
		}

		if (colDisplaySize > MAX_COLUMN_WIDTH) {
			colDisplaySize = MAX_COLUMN_WIDTH;
		}

		// A value already wider than the column gives a negative length, so the loop never runs
		// and the value is returned unpadded.
		paddingLength = (colDisplaySize - strlen);
		StringBuilder padding = new StringBuilder();
		for (int i = 0; i < paddingLength; i++) {
			padding.append(' ');
		}
		if(padding.length() > 0)
			return data + padding.toString();
		return data;
	}

	/**
	 * Takes a path with a combination of \ and / for path separators and normalize it
	 * so that all separators are in the correct format for the OS that we are on
	 */
	public static String normalizeDirPath(String propFile)
	{
		// The delimiter set holds backslash and slash, so runs of mixed separators collapse:
		// "/a//b\c" gives a, b and c joined by FS, and the leading separator is dropped.
		StringTokenizer st = new StringTokenizer(propFile, "\\//");
		StringBuilder newPath = new StringBuilder();
		while (st.hasMoreTokens())
		{
			newPath.append(st.nextToken());
			if (st.hasMoreTokens())
				newPath.append(ISyncConstants.FS);
		}

		// Empty input, or a path made only of separators, yields null rather than an empty string.
		if (newPath.length() == 0)
			return null;
		else
			return newPath.toString();
	}
}
