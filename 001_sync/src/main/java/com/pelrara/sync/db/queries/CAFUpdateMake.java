/*
 * Holds a table of named DELETE, INSERT and UPDATE statements on guidmap and a main method that
 * hands it to the inherited buildFiles generator. Rows have four entries, with no result list.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

public class CAFUpdateMake extends QueriesMake {

	protected CAFUpdateMake() {
	}

	/**
	 * Parameters follow ? order. UpdateMappingRemapLong binds the four SET values first and then
	 * tsAccountID and oldGuid for the WHERE clause, so the row matched by oldGuid is rewritten to
	 * carry newGuid.
	 */
	protected static final String[][] s_query = {
	/* name, comment, sql expression, parameters */
	{ "DeleteGuidMappingWhereAccountIdLGUID", "SQL_DELETE_MAPPING_DELETE",
			"DELETE FROM @tab(guidmap) where TS_ACCOUNT_ID=? and CAF_GUID = ?",
			"long accountId, long lguid" },
	{
			"InsertGuidMappingInsertLong",
			"SQL_INSERT_MAPPING_INSERT_LONG",
			"INSERT INTO @tab(guidmap) (CAF_GUID, BACKEND_GUID, TYPE, TS_ACCOUNT_ID,FOLDER) VALUES(?,?,?,?,?)",
			"long lguid, String guid, int infoType, long tsAccountID, String folder" },
	{
			"UpdateMappingRemapLong",
			"SQL_UPDATE_MAPPING_REMAP_LONG",
			"UPDATE @tab(guidmap) SET CAF_GUID=?, BACKEND_GUID=?, TYPE=?, FOLDER=? WHERE TS_ACCOUNT_ID = ? and BACKEND_GUID = ?",
			"long lguid, String newGuid, int infoType, String newFolder, long tsAccountID, String oldGuid" },
	{ "UpdateFolderNameWhereAccountIdLGUID", "SQL_UPDATE_FOLDER_NAME",
			"UPDATE @tab(guidmap) SET FOLDER=? where TS_ACCOUNT_ID=? and CAF_GUID = ?",
			"String newFolder, long accountId, long lguid" },
	{ "UpdateFolderNameForEmails", "Changes the folder name of Email records to a new folder",
			"UPDATE @tab(guidmap) SET FOLDER=? where TYPE=-26 and TS_ACCOUNT_ID=? and FOLDER=?", "String newFolder, long tsAccountID, String oldFolder" }

	};

	public static void main(String[] argv) throws IOException {
		// Same package and trailing flags as the select maker; only the second argument differs.
		buildFiles(s_query, false, "com.pelrara.sync.db.queries", false, true);

	}

}
