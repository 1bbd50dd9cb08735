/*
 * Lets a caller decide, for each SQLException, whether to ignore it.
 */
package com.pelrara.sync.db;

import java.sql.SQLException;

public interface ISQLExceptionFilter {
	boolean ignoreException(SQLException se);
}
