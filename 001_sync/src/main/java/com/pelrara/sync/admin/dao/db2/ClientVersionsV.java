package com.pelrara.sync.admin.dao.db2;

/**
 * Represents the table/view object CLIENT_VERSIONS_V.
 * This enum list all the columns present in CLIENT_VERSIONS_V view object
 *
 */
enum ClientVersionsV{
	
	/**************** Enum constants ****************/
	clienttype,
	/**
	 * Constant names are matched case-insensitively against the sortFields value, so renaming one
	 * changes which sort fields are accepted.
	 */
	version,
	defaultstate,
	assignmentlist;
}
