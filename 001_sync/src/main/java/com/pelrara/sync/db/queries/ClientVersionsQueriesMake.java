/*
 * Holds the specifications of the CLIENT_VERSIONS query classes as string tables and, when run as
 * a program, passes them to the inherited buildFiles. Each row gives a class name, a description
 * or key, SQL with @tab(...) table markers, and a parameter list; select rows add a fifth entry
 * for result fields. For example, the ClientVersionUpdateAssignmentList row carries the same
 * update and the parameters String assignmentList, int clientType, String version that the class
 * of that name binds.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

/**
 * This class is used to create the objects for certain SQL operations against
 * the data base.
 */
public class ClientVersionsQueriesMake extends QueriesMake
{
  /**
   * Select specs have five columns, the last describing the result fields. An empty fourth entry
   * means the query takes no parameters.
   */
  protected static String[][] s_query = {
	  {"ClientVersionSelectAllExceptFileImage", "SQL_QUERY_SELECT_CLIENT_VERSIONS_ALL_EXCEPT_FILEIMAGE", "select CLIENTTYPE, VERSION, ASSIGNMENTLIST, DEFAULTSTATE from @tab(CLIENT_VERSIONS)", "", "int clientType, String version, String assignmentList, int defaultState"},
	  {"ClientVersionSelectFileImage", "SQL_QUERY_SELECT_CLIENT_VERSIONS_FILEIMAGE", "select FILEIMAGE from @tab(CLIENT_VERSIONS) where CLIENTTYPE = ? and VERSION = ?", "int clientType, String version", "byte[] fileImage"},
	  {"CountAllClientVersions", "Counts all of the records in the CLIENT_VERSIONS table", "select count(*) from @tab(CLIENT_VERSIONS)", "", "int count"}
  };

  /**
   * Update specs have four columns and no result description.
   */
  protected static String[][] u_query = {
	  {"ClientVersionDelete", "SQL_CLIENT_VERSION_DELETE", "DELETE FROM @tab(CLIENT_VERSIONS) where CLIENTTYPE = ? and VERSION = ?", "int clientType, String version"},
	  {"ClientVersionInsert", "SQL_CLIENT_VERSION_INSERT", "INSERT INTO @tab(CLIENT_VERSIONS) (CLIENTTYPE, VERSION, ASSIGNMENTLIST, DEFAULTSTATE, FILEIMAGE) VALUES(?,?,?,?,?)", "int clientType, String version, String assignmentList, int defaultState, byte[] fileImage"},
	  {"ClientVersionUpdateAssignmentList", "SQL_CLIENT_VERSION_ASSIGNMENTLIST", "UPDATE @tab(CLIENT_VERSIONS) SET ASSIGNMENTLIST=? where CLIENTTYPE = ? and VERSION = ?", "String assignmentList, int clientType, String version"},
	  {"ClientVersionUpdateDefaultState", "SQL_CLIENT_VERSION_DEFAULTSTATE", "UPDATE @tab(CLIENT_VERSIONS) SET DEFAULTSTATE=? where CLIENTTYPE = ? and VERSION = ?", "int defaultState, int clientType, String version"}
  };

  /** Constructor method. */
  protected ClientVersionsQueriesMake()
  {
    super();
  }

  /**
	 * Generates the query classes for the select and update statements above.
	 */
  public static void main(String[] argv) throws IOException
  {
    // s_query is passed with true and u_query with false, matching the select and update tables.
    // Both target the same package.
    buildFiles(s_query, true, "com.pelrara.sync.db.queries", false, false);
    buildFiles(u_query, false, "com.pelrara.sync.db.queries", false, false);
  }
}
