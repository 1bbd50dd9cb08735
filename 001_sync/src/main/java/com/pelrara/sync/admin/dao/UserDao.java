/*
 * Declares user record access scoped by a long organization ID: list, search, and lookup by full
 * name with an exact-match flag. getUsersMaxRows takes no arguments, so it cannot be given that
 * scope or any filter.
 */
package com.pelrara.sync.admin.dao;

import com.pelrara.sync.admin.dao.exceptions.UsersDaoException;
import com.pelrara.sync.admin.dto.User;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public interface UserDao {
	
	public List<User> getAllUsers(MultivaluedMap<String,String> queryParams, long orgId) 
			throws UsersDaoException;
	
	public List<User> findUsers(MultivaluedMap<String,String> queryParams, long orgId) 
		throws UsersDaoException;
	
	public List<User> getUser(String fullname, boolean exact, long orgId) 
		throws UsersDaoException;
		
	public long getUsersMaxRows();
	
}
