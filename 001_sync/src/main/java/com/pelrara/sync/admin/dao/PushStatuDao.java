/*
 * Declares push-status queries: a PushStatusInfo list from query parameters, or a PushStatusJSON
 * that also receives the request's UriInfo. Neither method declares a checked exception.
 */
package com.pelrara.sync.admin.dao;

import com.pelrara.sync.admin.dto.PushStatusInfo;
import com.pelrara.sync.admin.dto.PushStatusJSON;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

public interface PushStatuDao {

	public List<PushStatusInfo> getPushStatusInfo(MultivaluedMap<String,String> queryParams);

	public PushStatusJSON getPushStatusInfoToArray(UriInfo uriInfo, MultivaluedMap<String,String> queryParams);
	
}
