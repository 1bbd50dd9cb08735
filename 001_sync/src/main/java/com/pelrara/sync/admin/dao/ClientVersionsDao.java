/*
 * Declares read access to client version records, with a full list and a filtered search both
 * driven by the parameter map, plus a row count that takes no arguments.
 */
package com.pelrara.sync.admin.dao;

import com.pelrara.sync.admin.dao.exceptions.ClientVersionsDaoException;
import com.pelrara.sync.admin.dto.ClientVersions;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public interface ClientVersionsDao {
	
	public List<ClientVersions> getAllClientVersions(MultivaluedMap<String,String> queryParams) 
			throws ClientVersionsDaoException;
	
	public List<ClientVersions> findClientVersions(MultivaluedMap<String,String> queryParams) 
			throws ClientVersionsDaoException;
	
	public long getClientVersionMaxRows();
	
}
