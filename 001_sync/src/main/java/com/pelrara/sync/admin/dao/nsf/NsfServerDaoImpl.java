package com.pelrara.sync.admin.dao.nsf;

import com.pelrara.sync.admin.dao.ServerDao;
import com.pelrara.sync.admin.dao.exceptions.ServerDaoException;
import com.pelrara.sync.admin.dto.Server;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * This class contains implementations of the methods put forward in the {@link com.pelrara.sync.admin.dao.ServerDao} interface for 
 * manipulating the Server entity in NSF databases.
 * 
 * 
 */
public class NsfServerDaoImpl implements ServerDao{

	@Override
	/**
	 * For HA Only
	 */
	public List<Server> getAllServers(
			MultivaluedMap<String, String> queryParams)
			throws ServerDaoException {
		// This implementation always refuses; callers must expect this exception when not running
		// in an HA environment.
		throw new ServerDaoException("Not Applicable.Available only in HA environment.");
	}

	@Override
	/**
	 * For HA Only
	 */
	public List<Server> findWhereServernameEquals(String servername)
			throws ServerDaoException {
		throw new ServerDaoException("Not Applicable.Available only in HA environment.");
	}

	@Override
	/**
	 * For HA Only
	 */
	public long getServersMaxRows() {
		// Reports zero rows instead of throwing, unlike the other methods, so count queries still
		// succeed outside HA.
		return 0;
	}

}
