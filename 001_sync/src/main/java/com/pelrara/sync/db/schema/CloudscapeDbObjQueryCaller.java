/*
 * A non-instantiable holder whose static executeQueries runs nothing and returns at once;
 * setParameters also binds nothing.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class CloudscapeDbObjQueryCaller {

	protected void setParameters( PreparedStatement statement ) throws SQLException
	{
	}
	

	private CloudscapeDbObjQueryCaller() {}
	
	public static void executeQueries() throws PersistenceException
	{
	}

}
