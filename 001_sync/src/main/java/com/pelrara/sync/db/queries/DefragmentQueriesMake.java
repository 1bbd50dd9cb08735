/*
 * Holds tables of SQL definitions for database maintenance and defragmentation settings, and hands
 * them to the inherited buildFiles when run as a program. Each select row lists a name, a label,
 * the SQL text, the parameters bound to its placeholders in order, and the result columns. Update
 * rows use the same layout without result columns. main processes the select table with the flag
 * true and the update table with false, both under the package name com.pelrara.sync.db.queries.
 * Most statements read or write one column of DBMAINTENANCE, whose name appears wrapped in
 * @tab(...) inside the SQL.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

public class DefragmentQueriesMake extends QueriesMake {

	/**
	 * Five entries per row; where the SQL has no placeholder the fourth entry is empty, and the
	 * last entry gives comma-separated Type name pairs in select-column order. For example,
	 * SelectDB2Fragmentation passes 'S' literally, binds only String schema to its single ?, and
	 * lists 22 result columns.
	 */
	protected static String[][] s_query = new String[][] {

	{ "SelectLastDefrag", "SQL_QUERY_SELECT_LAST_DEFRAG", "select LASTDEFRAG from @tab(DBMAINTENANCE)", "",
			"String lastDefrag" },

	{
			"SelectDB2Fragmentation",
			"DB2_QUERY_SELECT_FRAGMENTATION",
			"CALL SYSPROC.REORGCHK_IX_STATS('S',?)",
			"String schema",
			"String TABLE_SCHEMA, String TABLE_NAME, String INDEX_SCHEMA, String INDEX_NAME, String DATAPARTITIONNAME, String INDCARD, String NLEAF, String NUM_EMPTY_LEAFS, String NLEVELS, String NUMRIDS_DELETED, String FULLKEYCARD, String LEAF_RECSIZE, String NONLEAF_RECSIZE, String LEAF_PAGE_OVERHEAD, String NONLEAF_PAGE_OVERHEAD, String PCT_PAGES_SAVED, String F4, String F5, String F6, String F7, String F8, String REORG" },

	{ "SelectDBTables", "DB2_QUERY_SELECT_TABLES", "select NAME from sysibm.systables where Creator = ?",
			"String schema", "String table" },

	{ "SelectIntervalDefrag", "QUERY_SELECT_INTERVALDEFRAG", "SELECT INTERVALDEFRAG FROM @tab(DBMAINTENANCE)", "",
			"String IntervalDefrag" },

	{ "SelectAutoDefrag", "QUERY_SELECT_AUTODEFRAG", "SELECT AUTODEFRAG FROM @tab(DBMAINTENANCE)", "",
			"String AutoDefrag" },

	{ "SelectTimeDefrag", "QUERY_SELECT_TIMEDEFRAG", "SELECT TIMEDEFRAG FROM @tab(DBMAINTENANCE)", "",
			"String timeDefrag" },

	{ "SelectCheckDefrag", "QUERY_SELECT_CHECKDEFRAG", "SELECT CHECKDEFRAG FROM @tab(DBMAINTENANCE)", "",
			"String checkDefrag" },

	{ "SelectSQLAllTables", "QUERY_SELECT_ALL_TABLES",
			"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA=?",
			"String tableSchema", "String tableList" },

	{ "SelectDayDefrag", "QUERY_SELECT_DAYDEFRAG", "SELECT DAYDEFRAG FROM @tab(DBMAINTENANCE)", "",
			"String dayDefrag" },

	{ "SelectNumbIDXDefrag", "QUERY_SELECT_NUMBIDXDefrag", "SELECT NUMBIDXDEFRAG FROM @tab(DBMAINTENANCE)", "",
			"String numbIDXDefrag" },

	{ "SelectPercentDefrag", "QUERY_SELECT_PERCENTDEFRAG", "SELECT PERCENTDEFRAG FROM @tab(DBMAINTENANCE)", "",
			"String percentDefrag" },

	{ "SelectFunctDefrag", "QUERY_SELECT_FUNCTDEFRAG", "SELECT FUNCTDEFRAG FROM @tab(DBMAINTENANCE)", "",
			"String functDefrag" },

	{ "SelectServerDefrag", "QUERY_SELECT_SERVERDEFRAG", "SELECT SERVERDEFRAG FROM @tab(DBMAINTENANCE)", "",
			"String serverDefrag" },

	{ "SelectLastStat", "DB2_QUERY_SELECT_LAST_STAT", "select STATS_TIME from syscat.indexes where INDSCHEMA=?",
			"String tabSchema", "String statsTime" },

	{
			"SelectAllDBMaintenance",
			"Selects all fields in the DBMAINTENANCE table",
			"select LASTDEFRAG, INTERVALDEFRAG, AUTODEFRAG, TIMEDEFRAG, CHECKDEFRAG, DAYDEFRAG, PERCENTDEFRAG, NUMBIDXDEFRAG, FUNCTDEFRAG, SERVERDEFRAG from @tab(DBMAINTENANCE)",
			"",
			"String lastDefrag, String intervDefrag, String autoDefrag, String timeDefrag, String checkDefrag, String dayDefrag, String percentDefrag, String numbIDXDefrag, String functdefrag, String serverDefrag" },

	{ "CountAllDBMaintenance", "Counts all of the records in the dbmaintenance table",
			"select count(*) from @tab(DBMAINTENANCE)", "", "int count" },

	};

	/**
	 * Four entries per row, with no result columns. UpdateAllDBMaintenance binds ten String
	 * parameters to its ten placeholders, in the order the SET list names the columns. None of
	 * these statements has a WHERE clause, so each one applies to every DBMAINTENANCE row.
	 */
	protected static String[][] u_query = new String[][] {

	{ "UpdateLastDefrag", "SQL_LASTDEFRAG_UPDATE", "UPDATE @tab(DBMAINTENANCE) SET LASTDEFRAG=?", "String lastDefrag" },

	{ "UpdateIntervalDefrag", "SQL_SCHEMAVERSION_INTERVALDEFRAG_UPDATE",
			"UPDATE @tab(DBMAINTENANCE) SET INTERVALDEFRAG=?", "String intervDefrag" },

	{ "UpdateTimeDefrag", "SQL_SCHEMAVERSION_TIMEDEFRAG_UPDATE", "UPDATE @tab(DBMAINTENANCE) SET TIMEDEFRAG=?",
			"String timeDefrag" },

	{ "UpdateAutoDefrag", "SQL_SCHEMAVERSION_AUTODEFRAG_UPDATE", "UPDATE @tab(DBMAINTENANCE) SET AUTODEFRAG=?",
			"String AutoDefrag" },

	{ "UpdateCheckDefrag", "SQL_SCHEMAVERSION_CHECKDEFRAG_UPDATE", "UPDATE @tab(DBMAINTENANCE) SET CHECKDEFRAG=?",
			"String CheckDefrag" },

	{ "UpdateDayDefrag", "SQL_DAY_UPDATE", "UPDATE @tab(DBMAINTENANCE) SET DAYDEFRAG=?", "String DayDefrag" },

	{ "UpdateNumbIDXDefrag", "QUERY_UPDATE_NUMBIDXDEFRAG", "UPDATE @tab(DBMAINTENANCE) SET NUMBIDXDEFRAG=?",
			"String numbIDXDefrag" },

	{ "UpdatePercentDefrag", "QUERY_UPDATE_PERCENTDEFRAG", "UPDATE @tab(DBMAINTENANCE) SET PERCENTDEFRAG=?",
			"String percentDefrag" },

	{ "UpdateFunctDefrag", "QUERY_UPDATE_FUNCTDEFRAG", "UPDATE @tab(DBMAINTENANCE) SET FUNCTDEFRAG=?",
			"String functdefrag" },

	{ "UpdateServerDefrag", "QUERY_UPDATE_SERVERDEFRAG", "UPDATE @tab(DBMAINTENANCE) SET SERVERDEFRAG=?",
			"String serverDefrag" },

	{
			"UpdateAllDBMaintenance",
			"Updates all fields in the DBMAINTENANCE table",
			"UPDATE @tab(DBMAINTENANCE) SET LASTDEFRAG=?, INTERVALDEFRAG=?, AUTODEFRAG=?, TIMEDEFRAG=?, CHECKDEFRAG=?, DAYDEFRAG=?, PERCENTDEFRAG=?, NUMBIDXDEFRAG=?, FUNCTDEFRAG=?, SERVERDEFRAG=?",
			"String lastDefrag, String intervDefrag, String autoDefrag, String timeDefrag, String checkDefrag, String dayDefrag, String percentDefrag, String numbIDXDefrag, String functdefrag, String serverDefrag" },

	};

	/**
	 * Protected constructor: the class is used through its static tables and main, while
	 * subclasses can still extend it.
	 */
	protected DefragmentQueriesMake() {
	}

	public static void main(String[] argv) throws IOException {
		// Select definitions go in with the second argument true and update definitions below with
		// false. The remaining arguments, the target package and two flags, are the same for both
		// calls.
		buildFiles(s_query, true, "com.pelrara.sync.db.queries", false, true);
		buildFiles(u_query, false, "com.pelrara.sync.db.queries", false, true);
	}

}
