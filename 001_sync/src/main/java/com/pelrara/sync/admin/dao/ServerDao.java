/*
 * Declares server record access: a parameter-filtered list, an exact lookup by server name that
 * still returns a list, and a row count that takes no filter.
 */
package com.pelrara.sync.admin.dao;

import com.pelrara.sync.admin.dao.exceptions.ServerDaoException;
import com.pelrara.sync.admin.dto.Server;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public interface ServerDao {

	public List<Server> getAllServers(MultivaluedMap<String,String> queryParams) 
			throws ServerDaoException;
	
	public List<Server> findWhereServernameEquals(String servername) 
			throws ServerDaoException;
	
	public long getServersMaxRows();
	
}
