/*
 * Declares the approved-application store: listing, searching, lookup by application ID and OS
 * type, a row count, and create, update and delete.
 */
package com.pelrara.sync.admin.dao;

import com.pelrara.sync.admin.dao.exceptions.ApprovedAppsDaoException;
import com.pelrara.sync.admin.dto.Application;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public interface ApprovedAppsDao {
	
	public List<Application> getAllApprovedApps(MultivaluedMap<String,String> queryParams) 
			throws ApprovedAppsDaoException;
	
	public List<Application> findApprovedApps(MultivaluedMap<String,String> queryParams) 
		throws ApprovedAppsDaoException;
	
	public List<Application> getApplication(String appId, String osType, MultivaluedMap<String, String> queryParams) 
		throws ApprovedAppsDaoException;
	
	/**
	 * Takes no arguments, so the count cannot reflect filters given to the list methods.
	 */
	public long getApprovedAppsMaxRows();
	
	/**
	 * Create, update and delete receive only the parameter map, so every input, including which
	 * application to change, must arrive in it.
	 */
	public void createApplication(MultivaluedMap<String, String> queryParams) throws ApprovedAppsDaoException;
	
	public void updateApplication(MultivaluedMap<String, String> queryParams) throws ApprovedAppsDaoException;
	
	public void deleteApplication(MultivaluedMap<String, String> queryParams) throws ApprovedAppsDaoException;
	
}
