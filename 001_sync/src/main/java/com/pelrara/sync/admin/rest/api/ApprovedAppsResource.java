/*
 * Serves a REST collection of approved applications keyed by OS type and app id. It supports list,
 * search and single reads, a multipart bulk create-or-update, and form-based create, update and
 * delete. Every handler first runs a RestUtil login or on-premises check and counts an API stat.
 * It then turns the request's query or form map into the internal keys the ApprovedAppsDao
 * expects, validates values, calls the DAO and wraps the outcome as indented JSON. Reads share
 * mergeQparams and isSearchQuery for paging, sort and search keys, while writes share
 * validateValues and then send a cluster-wide refresh command per OS type.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.addin.AdminDBNsf;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.ApprovedAppsDao;
import com.pelrara.sync.admin.dao.exceptions.ApprovedAppsDaoException;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dto.Application;
import com.pelrara.sync.admin.dto.ApplicationAPI;
import com.pelrara.sync.admin.dto.ApprovedApp;
import com.pelrara.sync.admin.dto.ApprovedApps;
import com.pelrara.sync.admin.dto.ResourceInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.MsgResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Encoded;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesException;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wink.common.annotations.Workspace;
import org.apache.wink.common.model.multipart.BufferedInMultiPart;
import org.apache.wink.common.model.multipart.InPart;

@Workspace(workspaceTitle = "IBM Traveler REST Service", collectionTitle = "Traveler Approved Applications for attachment handling")
@Path("/traveler/approvedapps/")
public class ApprovedAppsResource {

	/**
	 * Read by mergeQparams, isSearchQuery and the JSON builders. When true, public field names are
	 * used as given instead of being mapped through ApplicationAPI, and reads return only the data
	 * array. The read handlers set it to true on client=xpage, and no code in this class sets it
	 * back to false.
	 */
	boolean xpageAgent = false;
	/**
	 * Injected by the JAX-RS runtime. The handlers pass it to RestUtil to find the organization id
	 * and to check the login before any DAO work.
	 */
	@Context
	private HttpHeaders httpHeaders;

	/**
	 * Retrieve/Read all approved applications
	 * 
	 * @param uriInfo
	 * @param organizationId
	 * @param range
	 * @return
	 */
	@GET
	public Response getAllApprovedApps(@Context UriInfo uriInfo, @HeaderParam("X-DominoCustomerID") String organizationId, @HeaderParam("Range") String range) {
		// The isLoggable guard keeps the trace arguments from being gathered when FINEST logging
		// is off.
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getAllApprovedApps", 92, 0, organizationId, uriInfo);
		Response resp = null;
		try {
			// A non-null response here is a ready-made rejection from RestUtil and is returned as
			// is, before any DAO call.
			resp = RestUtil.validateLoginAndOrganization(httpHeaders, RestUtil.getOrgId(httpHeaders));			
			if (null != resp) {
				return resp;
			}
			
			// Counted only after the login check passes, so rejected calls are not counted.
			RestUtil.incrementApiStat("Get.ApprovedApps", uriInfo, organizationId, httpHeaders);

			String jsonEntity = null;
			Collection<Application> applications;
			// false asks JAX-RS for the undecoded query map. Later steps decode selected values
			// themselves and write derived keys such as sortFields, sortOrder and searchField back
			// into this same map, which is then handed to the DAO.
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();	

			try {		
				
				//check if xpage agent is being used.
				if(null != queryParams && "xpage".equalsIgnoreCase(queryParams.getFirst("client"))){
					// The flag is set before mergeQparams because that method and isSearchQuery
					// read it to decide whether to map field names.
					xpageAgent = true;					
				}						
				
				//merge query parameters based on context/defaults provided.
				mergeQparams(queryParams, range);
								
				// The DAO is looked up from the current ConfigEngine's DAO factory on each request
				// rather than held in a field.
				ApprovedAppsDao appsDao = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getApprovedAppsDao();
				long count; // total result count
				
				// isSearchQuery both answers and mutates: on true it has already decoded search
				// and, for non-xpage clients, replaced searchField with its internal key, so
				// findApprovedApps sees the internal form. A half-given or unsupported search
				// throws DaoException 102, which lands in the DaoException catch below.
				if (isSearchQuery(queryParams)){
					applications = appsDao.findApprovedApps(queryParams);
					// The total used for Content-Range and the JSON comes from the DAO after the
					// query call, not from the size of the returned collection.
					count = appsDao.getApprovedAppsMaxRows();
				}
				else{
					applications = appsDao.getAllApprovedApps(queryParams);
					// Both branches read the count the same way. Content-Range uses start and
					// limit only when both are present, parsing them with Integer.valueOf; a
					// non-numeric value throws NumberFormatException, which the generic catch
					// turns into an empty 500. Without them the header is getContentRangeValue(0,
					// 10, count), describing the first 10 entries.
					count = appsDao.getApprovedAppsMaxRows();
				}
				//Add Content range header to response.
				if(null != queryParams && null != queryParams.getFirst("start") && null != queryParams.getFirst("limit"))
					builder.header("Content-Range", RestUtil.getContentRangeValue(Integer.valueOf(queryParams.getFirst("start")), Integer.valueOf(queryParams.getFirst("limit")), count));
				else {
					// add 1st 10 entries as default, if range is not provided 
					builder.header("Content-Range", RestUtil.getContentRangeValue(0, 10, count));
				}
				
				// The last argument is true for the list and per-OS reads and false for the
				// single-app read.
				jsonresponse = RestUtil.createApprovedAppsJsonArray(applications, uriInfo, xpageAgent, count, true);
				
				// An xpage client gets just the array under "data"; other clients get the whole
				// object, both indented by 4.
				if(xpageAgent)
					jsonEntity = jsonresponse.getJSONArray("data").toString(4);
				else
					jsonEntity = jsonresponse.toString(4);

			} catch (ApprovedAppsDaoException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getAllApprovedApps", 157, 0, "Error retriving a list of applications. " + "ReturningJSON Fault message.", e);

				// The DAO's error code goes into the error JSON, which is then sent through the
				// same ok() builder as a success body rather than as a serverError.
				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);

				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getAllApprovedApps", 165, 0, "Error converting JSONObject to JSONString", e1);

					// Only when even the error JSON cannot be serialized does the caller get an
					// empty 500.
					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}

			} catch (DaoException e) {
				// DaoException comes from the validation helpers (code 102) as well as from the
				// DAO, and is turned into an error body the same way.
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getAllApprovedApps", 172, 0, "Error retriving a list of applications. " + "ReturningJSON Fault message.", e);

				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);

				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getAllApprovedApps", 180, 0, "Error converting JSONObject to JSONString", e1);

					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}

			} catch (JSONException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getAllApprovedApps", 186, 0, "Error converting JSONObject to JSONString", e);

				// A JSONException here comes from serializing a successful result; unlike DAO
				// errors it yields an empty 500 with no error body.
				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();

			} catch(Exception e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getAllApprovedApps", 192, 0, "Unexpected error occured. Please contact your server administrator.", e);

				// Any other runtime failure, including a NumberFormatException from the
				// Content-Range parsing, becomes an empty 500.
				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			} finally {
				// Runs for every outcome of the inner try, including the returns inside the
				// catches. The login rejection returned earlier skips it, since that return sits
				// outside this try.
				RestRequestThreadLocal.destroy();
			}

			// Reached only after a success or a serialized error body; extra headers are added
			// just before the type and entity are set.
			RestUtil.addResponseHeaders(builder);
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
			return builder.build();
		} finally{
			// The outer finally clears per-thread dispatch data on every exit, including the early
			// login rejection.
			Dispatch.destroyDispatchThreadData();
		}
	}
		
	/**
	 * predicate to check whether the provided query is search query
	 * @param queryParams
	 * @return
	 * @throws DaoException
	 */
	private boolean isSearchQuery(MultivaluedMap<String, String> queryParams)
			throws DaoException {
		        
		// A null map means no search, and the method falls to the final return false. Otherwise
		// the two keys decide. Neither present means no search; search alone or searchField alone
		// is rejected with code 102; both present are checked further.
		if(null != queryParams){
			String field = queryParams.getFirst("searchField");
			String query = queryParams.getFirst("search");
			
			if(null == query && null == field){
				//There is no search request
				return false;				
			}
			else if(null != query && null == field){
				//search request is invalid
				//search field missing
				String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER, RestUtil.getLocaleFromHttpHeader(), "searchField");
				// Code 102 is the value the callers copy into the error JSON.
				DaoException daoE = new DaoException(msg);
				daoE.setErrCode(102);
				if (XLog.isLoggable(XLog.FINEST)) 
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "isSearchQuery", 227, 0, msg);				
				throw daoE;
			}
			else{
				if(null == query){
					//search query missing
					String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER, RestUtil.getLocaleFromHttpHeader(), "search");
					DaoException daoE = new DaoException(msg);
					daoE.setErrCode(102);
					if (XLog.isLoggable(XLog.FINEST)) 
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "isSearchQuery", 238, 0, msg);					
					throw daoE;
				}else{
					//Perform decoding of search query value.
					try {
						// The decoded value replaces the raw one in the same map, so the DAO
						// searches on plain text. A malformed escape surfaces as
						// IllegalArgumentException and is rethrown as a DaoException with code
						// 102.
						queryParams.putSingle("search", RestUtil.getDecodedValue(query));
					}
					catch (IllegalArgumentException iae){
						DaoException dae = new DaoException(iae);
						dae.setErrCode(102);
						throw dae;
					}
					
					String internalField = "";
					if (!xpageAgent)
					{ //lookup internal name for a valid public field
						// Public field names are lowercased with the English locale before lookup,
						// so searchField=Name and searchField=name resolve alike whatever the
						// default locale is.
						internalField = ApplicationAPI.findMappedKey(field.toLowerCase(Locale.ENGLISH));
					}
					else {
						// An xpage client's field is used unchanged as the internal name.
						internalField = field;
					}
					// The mapped name must be an internal key other than signature. If it is not,
					// control falls through to the invalid-field error below.
					if (isValidApprovedAppsField(internalField)){
						// Only the non-xpage path rewrites searchField, because the xpage value
						// was not mapped.
						if (!xpageAgent)
							queryParams.putSingle("searchField", internalField);
						//search field valid						
						return true;
					}
								
				}
				
				// The message quotes the field as the client sent it and lists the names from
				// getApprovedAppsFieldNamesAsString.
				String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_INVALID_SEARCH_FIELD, RestUtil.getLocaleFromHttpHeader(), field, getApprovedAppsFieldNamesAsString());
				DaoException daoE = new DaoException(msg);
				daoE.setErrCode(102);
				if (XLog.isLoggable(XLog.FINEST)) 
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "isSearchQuery", 276, 0, msg);					
				throw daoE;
			}
		}
		// Reached only for a null map.
		return false;
	}
	
	/**
	 * returns valid fields as string.
	 * @return
	 */
	private static String getApprovedAppsFieldNamesAsString(){
		// Builds the fixed text "app_id, os_type, name and app_state", used in the invalid
		// search-field and sort-field messages.
		StringBuilder msg = new StringBuilder();
		msg.append("app_id").append(", ");
		msg.append("os_type").append(", ");
		msg.append("name").append(" and ");
		msg.append("app_state");
		
		return msg.toString();
	}
	
	/**
	 * predicate to check whether the provided field is valid field
	 * @param field
	 * @return
	 */
	private boolean isValidApprovedAppsField(String field){		
		// Valid means an ApplicationAPI internal key other than signature, compared
		// case-insensitively, so signature can never be searched or sorted on.
		if (ApplicationAPI.isInternalKey(field)) {
			if (!"signature".equalsIgnoreCase(field)){
				return true;
			}			
		}
		return false;
	}

	/**
	 * Normalizes a read request's query map in place before the DAO sees it. It turns a sort(+col)
	 * or sort(-col) key into sortFields and sortOrder, and makes sure sortFields is present.
	 */
	private void mergeQparams(MultivaluedMap<String, String> queryParams, String range) throws DaoException {
		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "mergeQparams", 305, 0);
		
		if (null != queryParams) {
			
			//validate query names.
			RestUtil.validateQueryNames(queryParams);
			
			//validate sort order
			RestUtil.valiateSortOrder(queryParams);
			
			//validate start and limit
			RestUtil.getStartLimit(queryParams, range);

			// Matches the whole key. For example, sort(-name) gives group 1 "-" and group 2
			// "name", leading to sortFields=name and sortOrder=DESC. Keys are tested as sent,
			// since the map is undecoded.
			Pattern pattern = Pattern.compile("\\Asort[(]([+-])(\\w+)[)]");
			String colName = null;
			
			for (String key : queryParams.keySet()) {
				Matcher matcher = pattern.matcher(key);
				if (matcher.matches()) {
					colName = matcher.group(2);
					if(!xpageAgent && null != colName)
						colName = ApplicationAPI.findMappedKey(matcher.group(2).toLowerCase());//convert public field to internal
					// sortFields receives the column exactly as written in the key; its
					// public-to-internal mapping happens after the loop.
					queryParams.putSingle("sortFields", matcher.group(2));
					if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "mergeQparams", 331, 0, queryParams.getFirst("sortFields"));

					if ("+".equals(matcher.group(1))) {
						queryParams.putSingle("sortOrder", "ASC");
						if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "mergeQparams", 337, 0, queryParams.getFirst("sortOrder"));
					} else if ("-".equals(matcher.group(1))) {
						queryParams.putSingle("sortOrder", "DESC");
						if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "mergeQparams", 343, 0, queryParams.getFirst("sortOrder"));
					}
					// Only the first matching key in the map's iteration order is used; any
					// further sort(...) keys are ignored.
					break; // only support one sort key per request
				}
			}

			//if sort fields not provided, then default sort by name
			if(queryParams.containsKey("sortFields")) {
			    // Also reached when the client sent sortFields directly instead of a sort(...)
			    // key. For non-xpage clients the value is mapped to an internal key and must pass
			    // isValidApprovedAppsField; otherwise it fails with code 102 and the
			    // unsupported-sort-field message.
			    String singleValue = RestUtil.parseString(queryParams.getFirst("sortFields"));
			    if(!xpageAgent && null != singleValue) {
			        singleValue = ApplicationAPI.findMappedKey(singleValue);
	                if(!isValidApprovedAppsField(singleValue)) {
	                    String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_UNSUPPORTED_SORT_FIELD, RestUtil.getLocaleFromHttpHeader(), RestUtil.parseString(queryParams.getFirst("sortFields")), getApprovedAppsFieldNamesAsString());
	                    DaoException daoE = new DaoException(msg);
	                    daoE.setErrCode(102);
	                    if (XLog.isLoggable(XLog.FINEST)) 
	                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "mergeQparams", 368, 0, msg);                 
	                    throw daoE;
	                }
	            }
	            // The mapped value replaces the public one; for an xpage client it is stored
	            // unmapped and unchecked.
	            queryParams.putSingle("sortFields", singleValue);
			}
			else{
				// With no sort requested the results sort by name, and sortOrder is left unset.
				queryParams.putSingle("sortFields","name");
			}

			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "mergeQparams", 387, 0);
		} else{
			// Unlike the search and sort errors, this message is fixed text rather than a
			// localized MsgResource message.
			DaoException err = new DaoException("Invalid Arguments were provided.");
			err.setErrCode(102);
			throw err;
		}
	}
	
	/**
	 * Read the approved application for given osType.

	 * @param uriInfo
	 * @param osType
	 * @param organizationId
	 * @param range
	 * @return
	 */
	@Path("/{osType}")
	@GET
	public Response getApplication(@Context UriInfo uriInfo, @PathParam("osType") String osType,
			@HeaderParam("X-DominoCustomerID") String organizationId, @HeaderParam("Range") String range) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 407, 0, osType, organizationId, uriInfo);
		Response resp = null;
		try {
			// Same login-and-organization gate as the list read; a rejection returns before the
			// stat is counted.
			resp = RestUtil.validateLoginAndOrganization(httpHeaders, RestUtil.getOrgId(httpHeaders));			
			if (null != resp) {
				return resp;
			}
			
			RestUtil.incrementApiStat("Get.ApprovedApps.OStype", uriInfo, organizationId, httpHeaders);

			String jsonEntity = null;
			Collection<Application> applications;
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();

			try {
				//check if xpage agent is being used.
				if(null != queryParams && "xpage".equalsIgnoreCase(queryParams.getFirst("client"))){
					xpageAgent = true;					
				}
				
				//merge query parameters based on context/defaults provided.
				mergeQparams(queryParams, range);

				// This read also copies public keys to internal ones. convertToInternalKeys reruns
				// isSearchQuery, so a half-given search still fails with code 102 here.
				if(!xpageAgent){
					convertToInternalKeys(queryParams);
				}
				
				ApprovedAppsDao appsDao = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getApprovedAppsDao();

				// The literal "*" is passed as the app id. It is non-empty, short and unchanged by
				// HTML escaping, so only the OS type check can fail: anything but "0" or "1" gives
				// ERR_NO_APP_OS_TYPE. The same "*" then goes to getApplication.
				validateValues(null, "*", osType, null, null, AdminConstants.GET_APPROVED_APP);

				applications = appsDao.getApplication("*", osType, queryParams);
				long count = appsDao.getApprovedAppsMaxRows();
				
				//Add Content range header
				if(null != queryParams && null != queryParams.getFirst("start") && null != queryParams.getFirst("limit"))
					builder.header("Content-Range", RestUtil.getContentRangeValue(Integer.valueOf(queryParams.getFirst("start")), Integer.valueOf(queryParams.getFirst("limit")), count));
				else {
					// add 1st 10 entries as default, if range is not provided 
					builder.header("Content-Range", RestUtil.getContentRangeValue(0, 10, count));
				}
				
				// Same builder call as the list read, with the last argument true.
				jsonresponse = RestUtil.createApprovedAppsJsonArray(applications, uriInfo, xpageAgent, count, true);

				if(xpageAgent)
					jsonEntity = jsonresponse.getJSONArray("data").toString(4);
				else
					jsonEntity = jsonresponse.toString(4);

			} catch (ApprovedAppsDaoException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 471, 0, "Error retriving a list of applications. " + "ReturningJSON Fault message.", e);

				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);

				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 479, 0, "Error converting JSONObject to JSONString", e1);

					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}

			} catch (DaoException e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 486, 0, "Error retriving a list of applications. " + "ReturningJSON Fault message.", e);

				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);

				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 494, 0, "Error converting JSONObject to JSONString", e1);

					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}

			} catch (JSONException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 500, 0, "Error converting JSONObject to JSONString", e);

				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();

			} catch(Exception e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 506, 0, "Unexpected error occured. Please contact your server administrator.", e);

				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			} finally {
				// Cleared for every outcome of the inner try; the outer finally then clears
				// dispatch data.
				RestRequestThreadLocal.destroy();
			}

			RestUtil.addResponseHeaders(builder);
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
			return builder.build();
		} finally{
			Dispatch.destroyDispatchThreadData();
		}
	}
	
	/**
	 * Read the approved application for given osType and appId
	 * 
	 * @param uriInfo
	 * @param osType
	 * @param appId
	 * @param organizationId
	 * @param range
	 * @return
	 */
	@Path("/{osType}/{appId}/")
	@GET
	public Response getApplication(@Context UriInfo uriInfo, @PathParam("osType") String osType, @PathParam("appId") String appId,
			@HeaderParam("X-DominoCustomerID") String organizationId, @HeaderParam("Range") String range) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 544, 0, osType, appId, organizationId, uriInfo);
		Response resp = null;
		try {
			resp = RestUtil.validateLoginAndOrganization(httpHeaders, RestUtil.getOrgId(httpHeaders));			
			if (null != resp) {
				return resp;
			}
			
			// Each handler counts under its own stat key; this one separates single-app reads from
			// per-OS reads.
			RestUtil.incrementApiStat("Get.ApprovedApps.App", uriInfo, organizationId, httpHeaders);

			String jsonEntity = null;
			Collection<Application> applications;
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();

			try {
				//check if xpage agent is being used.
				if(null != queryParams && "xpage".equalsIgnoreCase(queryParams.getFirst("client"))){
					xpageAgent = true;					
				}

				//merge query parameters based on context/defaults provided.
				mergeQparams(queryParams, range);

				ApprovedAppsDao appsDao = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getApprovedAppsDao();
				// Unlike the per-OS read, keys are not run through convertToInternalKeys here.
				// Both path values go through validateValues, so an unknown OS type, or an app id
				// that is empty, over 255 characters or changed by HTML escaping, is rejected
				// before the DAO call.
				validateValues(null, appId, osType, null, null, AdminConstants.GET_APPROVED_APP);

				applications = appsDao.getApplication(appId, osType, queryParams);
				long count = appsDao.getApprovedAppsMaxRows();
				
				//Add Content range header
				if(null != queryParams && null != queryParams.getFirst("start") && null != queryParams.getFirst("limit"))
					builder.header("Content-Range", RestUtil.getContentRangeValue(Integer.valueOf(queryParams.getFirst("start")), Integer.valueOf(queryParams.getFirst("limit")), count));
				else {
					// add 1st 10 entries as default, if range is not provided 
					builder.header("Content-Range", RestUtil.getContentRangeValue(0, 10, count));
				}
				
				// The last argument is false here, while the two collection reads pass true.
				jsonresponse = RestUtil.createApprovedAppsJsonArray(applications, uriInfo, xpageAgent, count, false);

				if(xpageAgent)
					jsonEntity = jsonresponse.getJSONArray("data").toString(4);
				else
					jsonEntity = jsonresponse.toString(4);

			} catch (ApprovedAppsDaoException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 603, 0, "Error retriving a list of applications. " + "ReturningJSON Fault message.", e);

				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);

				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 611, 0, "Error converting JSONObject to JSONString", e1);

					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}

			} catch (DaoException e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 618, 0, "Error retriving a list of applications. " + "ReturningJSON Fault message.", e);

				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);

				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 626, 0, "Error converting JSONObject to JSONString", e1);

					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}

			} catch (JSONException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 632, 0, "Error converting JSONObject to JSONString", e);

				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();

			} catch(Exception e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getApplication", 638, 0, "Unexpected error occured. Please contact your server administrator.", e);

				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			} finally {
				RestRequestThreadLocal.destroy();
			}

			RestUtil.addResponseHeaders(builder);
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
			return builder.build();
		} finally{
			Dispatch.destroyDispatchThreadData();
		}
	}

	/**
	 * create all approved app details above one single request
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response createApprovedApps(@Context UriInfo uriInfo, @HeaderParam("X-DominoCustomerID") String organizationId, BufferedInMultiPart bimp) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApprovedApps", 673, 0, organizationId, uriInfo);
		Response resp = null;
		try {
			String jsonEntity = null;
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();
			// Writes use the on-premises check instead of the login-and-organization check used by
			// reads.
			resp = RestUtil.validateOnPremActionsRequest(RestUtil.getOrgId(httpHeaders));
			
			if (null != resp) {
				return resp;
			}
			
			RestUtil.incrementApiStat("Post.ApprovedApps.CreateAll", uriInfo, organizationId, httpHeaders);
			ApprovedAppsDao appsDao = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getApprovedAppsDao();
			// Each multipart part is parsed into ApprovedApps, and its apps are handled one at a
			// time, so one bad app is recorded and skipped rather than stopping the part.
			List<InPart> parts = bimp.getParts();
			// Both collections live across all parts. A part's summary also lists failures from
			// earlier parts, and only apps that were written add their OS type to the set.
			List<ApprovedApp> failedApps = new ArrayList<>();
			Set<String> changedOsTypes = new HashSet<>();
	
			for (InPart p : parts) {
				try {
					// The part body is read as ApprovedApps with no annotations; a parse failure
					// surfaces as IOException and turns only this part's result into a 102 error
					// body.
					ApprovedApps apps = (ApprovedApps) p.getBody(ApprovedApps.class, null);
					List<ApprovedApp> appList = apps.getApprovedApp();
	
					//iterate all apps
					for (ApprovedApp app : appList) {
						try {
							// getQueryParameters(false) is one map for the whole request, so each
							// app's values replace the previous app's (putSingle, not add).
							MultivaluedMap<String,String> formData = uriInfo.getQueryParameters(false);
							// A signature list is joined by RestUtil.getListAsString with "," as
							// separator. A missing list becomes the empty string, which
							// validateValues rejects for osType "0" on both create and update.
							String signature = (app.getSignature() != null)?RestUtil.getListAsString(app.getSignature(), ","):"";									
							// appId is filled from app.getAppId(), the same value that
							// validation below checks.
							formData.putSingle("appId", app.getAppId());
							formData.putSingle("osType", app.getOsType());
							formData.putSingle("name", app.getName());
							formData.putSingle("signature", signature);
							formData.putSingle("version", app.getAppVersion());
							
							//Check if given apps exists in DB: the app of this appId and osType, read as the
							//single-app read does it (none there: code ERR_NO_RECORD_EXIST)
							List<Application> approvedApps = new ArrayList<>();
							try {
								approvedApps = appsDao.getApplication(app.getAppId(), app.getOsType(), formData);
							} catch (ApprovedAppsDaoException e) {
								if (AdminConstants.ERR_NO_RECORD_EXIST != e.getErrCode())
									throw e;
							}
							//If not create app, otherwise update app.
							if(approvedApps.isEmpty()){
								//validate application.
								validateValues(app.getName(), app.getAppId(), app.getOsType(), signature, app.getAppVersion(), AdminConstants.CREATE_APPROVED_APP);
								// The record did not exist, so the stricter create rules apply,
								// including the required signature for osType "0".
								appsDao.createApplication(formData);
							}
							else{
								// For osType "0" an update rejects an empty signature string, so
								// an app sent without signatures fails here as well, because the
								// empty string was substituted above.
								validateValues(app.getName(), app.getAppId(), app.getOsType(), signature, app.getAppVersion(), AdminConstants.UPDATE_APPROVED_APP);
								appsDao.updateApplication(formData);
							}
							// Added only after a successful write, so failed apps never trigger a
							// refresh on their own.
							changedOsTypes.add(app.getOsType());
						} catch(ApprovedAppsDaoException e){
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApprovedApps", 730, 0, e.getLocalizedMessage());
							
							// The app is recorded and the loop moves on; its failure shows up in
							// the summary built after the part.
							failedApps.add(app);
						}
	
					}
	
					// jsonEntity is rebuilt after every part, so the returned body is the one
					// built after the last part. With no parts it stays null and the response has
					// no entity.
					if(failedApps.isEmpty()){
						jsonresponse = RestUtil.createJSONActionResponse("OK", 200, uriInfo);
						jsonEntity = jsonresponse.toString(4);
					}
					else{
						StringBuilder s_builder = new StringBuilder();
						s_builder.append("Unable to add following App(s) due to invalid data. ");
						for(ApprovedApp failedApp: failedApps){
							// Produces text such as "... invalid data. {app_id: x,os_type: 0},",
							// with one brace group per failed app, trailing comma included.
							s_builder.append("{app_id: ").append(failedApp.getAppId());
							s_builder.append(",os_type: ").append(failedApp.getOsType());
							s_builder.append("},");
						}
						ApprovedAppsDaoException e = new ApprovedAppsDaoException(s_builder.toString());
						e.setErrCode(102);
						// The error uses code 102 and is returned through the ok() builder. The
						// refresh below still runs for the apps that were written.
						jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
						jsonEntity = jsonresponse.toString(4);
					}
				} catch (IOException e) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApprovedApps", 760, 0, "Error parsing the xml file. " + "ReturningJSON Fault message.", e);
	
					// IOException carries no code, so 102 is used here. Later parts still run and
					// may overwrite this body.
					jsonresponse = RestUtil.createJSONFault(e, 102, uriInfo);
	
					try {
						jsonEntity = jsonresponse.toString(4);
					} catch (JSONException e1) {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApprovedApps", 768, 0, "Error converting JSONObject to JSONString", e1);
	
						return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
					}
	
				} catch (JSONException e) {
	
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApprovedApps", 774, 0, "Error converting JSONObject to JSONString", e);
	
					// A JSONException stops the whole request with an empty 500, skipping the
					// remaining parts and the refresh.
					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
	
				}
			}
	
			//refresh admin.nsf once for each os type that changed.
			try {
				// The set gives one refresh per OS type. For example, three apps with osType "0"
				// and one with "1" send AppsRefresh android and AppsRefresh apple once each, in no
				// fixed order.
				for (String osType : changedOsTypes)
					refreshApprovedAppsTellCommand(osType);
			} catch (NotesException e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApprovedApps", 781, 0, "Unexpected error occured. Please contact your server administrator.", e);

				// A NotesException from any refresh replaces the whole result with an empty 500,
				// even though the writes before it were already made.
				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			}
	
			RestUtil.addResponseHeaders(builder);
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
			
			return builder.build();
		} finally{
			
			// Both cleanups sit in the single outer finally here, so they also run after the early
			// on-premises rejection.
			RestRequestThreadLocal.destroy();
			Dispatch.destroyDispatchThreadData();
		
		}
	}


	/**
	 * Create an application for given osType and appId
	 * 
	 * @param uriInfo
	 * @param osType
	 * @param appId
	 * @param organizationId
	 * @param name
	 * @param signature
	 * @param version
	 * @return
	 */
	@Path("/{osType}/{appId}/")
	@POST
	@Consumes( { MediaType.APPLICATION_FORM_URLENCODED })
	@Encoded
	public Response createApplication(@Context UriInfo uriInfo, @PathParam("osType") String osType, @PathParam("appId") String appId,
			@HeaderParam("X-DominoCustomerID") String organizationId, @Encoded @FormParam("name") String name,
			@Encoded @FormParam("signature") String signature, @Encoded @FormParam("version") String version, @FormParam("required_version_checking") String required_version_checking,
			@FormParam("versionState") String versionState) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApplication", 815, 0, organizationId, uriInfo, name, signature, version);
		Response resp = null;
		try {
			// The query map is fetched first and the form fields are appended to it, so the DAO
			// receives query parameters and form fields in one map.
			MultivaluedMap<String,String> formData = uriInfo.getQueryParameters(false);
			resp = RestUtil.validateOnPremActionsRequest(RestUtil.getOrgId(httpHeaders));
			
			if (null != resp) {
				return resp;
			}
			
			RestUtil.incrementApiStat("Post.ApprovedApps.Create", uriInfo, organizationId, httpHeaders);

			String jsonEntity = null;
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();

			try {
				ApprovedAppsDao appsDao = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getApprovedAppsDao();

				formData.add("appId", appId);
				formData.add("osType", osType);
				// @Encoded leaves name, signature and version encoded. Only the copies put into
				// formData are decoded, while validateValues below is given the raw values.
				formData.add("name", RestUtil.getDecodedValue(name));
				formData.add("signature", RestUtil.getDecodedValue(signature));
				formData.add("version", RestUtil.getDecodedValue(version));

				// versionState takes precedence, and required_version_checking is used only when
				// versionState is absent. If both are absent, no versionState key is added.
				if (null != versionState) {
					formData.add("versionState", versionState);
				} else if (null != required_version_checking) {
					formData.add("versionState", required_version_checking);
				}

				// Validation runs before the write. A rejection is an ApprovedAppsDaoException
				// carrying its own code and comes back as an error body.
				validateValues(name, appId, osType, signature, version, AdminConstants.CREATE_APPROVED_APP);
				appsDao.createApplication(formData);
				jsonresponse = RestUtil.createJSONActionResponse("OK", 200, uriInfo);
				// The OK body is built before the refresh. A failure in the refresh falls to the
				// generic catch and turns the reply into an empty 500 even though the record was
				// created.
				jsonEntity = jsonresponse.toString(4);
				
				//refresh admin.nsf for new change.
				refreshApprovedAppsTellCommand(osType);
				
			} catch (ApprovedAppsDaoException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApplication", 861, 0, "Error creating application. " + "ReturningJSON Fault message.", e);

				// For example, creating an osType "0" app without a signature yields an error body
				// carrying ERR_NO_APP_SIGNATURE.
				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);

				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApplication", 869, 0, "Error converting JSONObject to JSONString", e1);

					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}
			} catch (JSONException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApplication", 875, 0, "Error converting JSONObject to JSONString", e);

				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();

			} catch(Exception e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "createApplication", 881, 0, "Unexpected error occured. Please contact your server administrator.", e);

				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			} finally {
				RestRequestThreadLocal.destroy();
			}

			RestUtil.addResponseHeaders(builder);
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
			return builder.build();
		} finally{		
			Dispatch.destroyDispatchThreadData();
		}
	}


	/**
	 * update application for given osType and appId
	 * 
	 * @param uriInfo
	 * @param osType
	 * @param appId
	 * @param organizationId
	 * @param formData
	 * @return
	 */
	@Path("/{osType}/{appId}/")
	@PUT
	@Consumes( { MediaType.APPLICATION_FORM_URLENCODED })
	@Encoded
	public Response updateApplication(@Context UriInfo uriInfo, @PathParam("osType") String osType, @PathParam("appId") String appId,
			@HeaderParam("X-DominoCustomerID") String organizationId, @Encoded MultivaluedMap<String, String> formData) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "updateApplication", 920, 0, organizationId, uriInfo);
		Response resp = null;
		try {
			resp = RestUtil.validateOnPremActionsRequest(RestUtil.getOrgId(httpHeaders));
			
			if (null != resp) {
				return resp;
			}

			RestUtil.incrementApiStat("Put.ApprovedApps.Update", uriInfo, organizationId, httpHeaders);
			String jsonEntity = null;
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();

			try {
				ApprovedAppsDao appsDao = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getApprovedAppsDao();

				// Here the xpage choice is read from the form body, not the query string, and it
				// does not touch the xpageAgent field.
				boolean xpage = "xpage".equalsIgnoreCase(formData.getFirst("client"));
				if(!xpage){
					// Public keys are copied to internal ones, required_version_checking is
					// renamed to versionState, and any search keys are checked.
					convertToInternalKeys(formData);
				}
				else {
					// client must be removed on the xpage path, since validateKeysForUpdate would
					// reject it as an unknown key.
					formData.remove("client");
				}
				
				// Runs before appId and osType are added, because neither is in the allowed list
				// and both would be rejected. As a result, the path values are the only source of
				// those two keys.
				validateKeysForUpdate(formData);

				formData.add("appId", appId);
				formData.add("osType", osType);
				// Values come from the form by getFirst, so any of name, signature and version may
				// be null. For osType "0" a present but empty signature is rejected.
				validateValues(formData.getFirst("name"), appId, osType, formData.getFirst("signature"), formData.getFirst("version"), AdminConstants.UPDATE_APPROVED_APP);
				appsDao.updateApplication(formData);

				jsonresponse = RestUtil.createJSONActionResponse("OK", 200, uriInfo);
				// As in create, the refresh follows the OK body, and a failure there turns the
				// reply into an empty 500 after the update was written.
				jsonEntity = jsonresponse.toString(4);
				
				//refresh admin.nsf for new change.
				refreshApprovedAppsTellCommand(osType);
				
			} catch (ApprovedAppsDaoException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "updateApplication", 959, 0, "Error creating application. " + "ReturningJSON Fault message.", e);

				// The DAO or validation code is passed into the error JSON, which goes out with
				// the ok() builder.
				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);

				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "updateApplication", 967, 0, "Error converting JSONObject to JSONString", e1);

					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}

			} catch (JSONException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "updateApplication", 973, 0, "Error converting JSONObject to JSONString", e);

				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();

			} catch(Exception e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "updateApplication", 979, 0, "Unexpected error occured. Please contact your server administrator.", e);

				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			} finally {
				RestRequestThreadLocal.destroy();
			}

			RestUtil.addResponseHeaders(builder);
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
			return builder.build();
		}finally{
			Dispatch.destroyDispatchThreadData();
		}
	}
	
	/**
	 * delete application for given osType and appId
	 * @param uriInfo
	 * @param osType
	 * @param appId
	 * @param organizationId
	 * @return
	 */
	@Path("/{osType}/{appId}/")
	@DELETE
	public Response deleteApplication(@Context UriInfo uriInfo, @PathParam("osType") String osType, @PathParam("appId") String appId,
			@HeaderParam("X-DominoCustomerID") String organizationId) {
		
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "deleteApplication", 1014, 0, organizationId, uriInfo);
		Response resp = null;
		try {
			resp = RestUtil.validateOnPremActionsRequest(RestUtil.getOrgId(httpHeaders));
			
			if (null != resp) {
				return resp;
			}
			
			RestUtil.incrementApiStat("Delete.ApprovedApps.App", uriInfo, organizationId, httpHeaders);

			String jsonEntity = null;
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();

			try {

				ApprovedAppsDao appsDao = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getApprovedAppsDao();

				MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);

				// The path values are appended to the query map, so a signature given as a query
				// parameter also reaches deleteApplication.
				queryParams.add("appId", appId);
				queryParams.add("osType", osType);

				// Delete checks only the OS type and app id; the signature is passed, but
				// validateValues applies no rule to it for this action.
				validateValues(null, appId, osType, queryParams.getFirst("signature"), null, AdminConstants.DELETE_APPROVED_APP);
				appsDao.deleteApplication(queryParams);

				jsonresponse = RestUtil.createJSONActionResponse("OK", 200, uriInfo);
				// As in create and update, a failing refresh after this turns the reply into an
				// empty 500 after the delete was done.
				jsonEntity = jsonresponse.toString(4);
				
				//refresh admin.nsf for new change.
				refreshApprovedAppsTellCommand(osType);
				
			} catch (ApprovedAppsDaoException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "deleteApplication", 1046, 0, "Error creating application. " + "ReturningJSON Fault message.", e);

				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);

				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "deleteApplication", 1054, 0, "Error converting JSONObject to JSONString", e1);

					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}

			} catch (JSONException e) {

				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "deleteApplication", 1060, 0, "Error converting JSONObject to JSONString", e);

				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();

			} catch(Exception e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "deleteApplication", 1066, 0, "Unexpected error occured. Please contact your server administrator.", e);

				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			} finally {
				RestRequestThreadLocal.destroy();
			}

			RestUtil.addResponseHeaders(builder);
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
			return builder.build();
		}finally{
			Dispatch.destroyDispatchThreadData();
		}		
	}
	
	/**
	 * Sends an AppsRefresh tell for the admin database to every server ("*"), naming the platform
	 * by OS type. A non-zero reply code is only logged as a warning, not thrown.
	 */
	private void refreshApprovedAppsTellCommand(String osType) throws NotesException {
		String nsfRefcmd = "AppsRefresh";
		
		// "0" selects android and every other value, including "1", selects apple. Each caller has
		// already limited osType to "0" or "1" through validateValues.
		if("0".equals(osType)){
			nsfRefcmd += " android";
		}
		else{
			nsfRefcmd += " apple";
		}
		
		// create a remote tell command for refresh the admin.nsf
		NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new AdminDBNsf(), nsfRefcmd, RestUtil
				.getEffectiveUserName(), RestUtil.getLocaleFromHttpHeader(), "*"); //$NON-NLS-1$ //$NON-NLS-2$

		// send the tell to the intended server(s)
		ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);

		// The tracker reply is reduced to a code and message pair. Element 0 is parsed with
		// Integer.parseInt, so a non-numeric code throws NumberFormatException to the caller.
		String[] codeAndMessage = RestUtil.getResponseCode(tracker, "AdminDBNsf:AppsRefresh");
		int rspCode = Integer.parseInt(codeAndMessage[0]);
		
		// Zero means success; the outcome only affects the log level and text.
		if(rspCode != 0 ){
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "refreshApprovedAppsTellCommand", 1106, 0, "Remote command 'AdminDBNsf -s * "+nsfRefcmd+"' failed to refresh traveler approved apps, errorcode="+rspCode);
		}
		else{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "refreshApprovedAppsTellCommand", 1111, 0, "Remote command 'AdminDBNsf -s * "+ nsfRefcmd +"' successful.");
		}
	}

	/**
	 * Returns resource links for self
	 * 
	 * @param baseUrl
	 * @return
	 */
	public static Collection<ResourceInfo> getResourceLinks(String baseUrl) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ApprovedAppsResource", "getResourceLinks", 1124, 0, baseUrl);

		String url = null;

		if (null != baseUrl) {
			// Only a base ending in /traveler or /traveler/ is rewritten. For example,
			// "/x/traveler/" gives url "/x/traveler/approvedapps/". Any other base, or null,
			// leaves url null.
			if (baseUrl.endsWith("/traveler") || baseUrl.endsWith("/traveler/")) {
				// lastIndexOf cannot return -1 here because endsWith already matched, so the check
				// below always passes.
				int i = baseUrl.lastIndexOf("/traveler");
				// return new url
				if (i != -1) {
					url = baseUrl.substring(0, i) + "/traveler/approvedapps/";
				}
			}
		}
		ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
		ResourceInfo resource = new ResourceInfo();
		resource.setRel("approvedApplications");
		resource.setDescription("List of approved applications for attachment handlings.");
		// convert absolute url to relative url.
		url = RestUtil.convertToRelativeURL(url);
		// After conversion to a relative URL, a null falls back to the fixed path
		// /traveler/approvedapps/.
		resource.setHref((url != null) ? url : "/traveler/approvedapps/");
		list.add(resource);

		// The list always holds exactly one entry.
		return list;
	}

	/**
	 * Validate various application values. For e.g. valid app name, valid app
	 * id, valid signature etc. filter out dangerous characters like tags etc.
	 * 
	 * @param appName
	 * @param appId
	 * @param osType
	 * @param signatures
	 * @param version
	 * @param action
	 *            0 -> create, 1 -> update, 2 -> delete, 3 -> read
	 * @throws ApprovedAppsDaoException
	 */
	private void validateValues(String appName, String appId, String osType, String signatures, String version, int action) throws ApprovedAppsDaoException {
		// Checks run in a fixed order and the first failure throws, so the error code reflects the
		// earliest rule broken. The order is name, OS type, app id, then the osType "0" signature
		// and version limits for create or update.
		String msg = null;
		
		//validate application name
		if (null != appName && appName.length() > 255) {
			// A name over 255 characters fails with ERR_MAX_LIMIT_NAME. A null name skips both
			// name checks, as the read and delete callers pass null.
			msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_INVALID_NAME, RestUtil.getLocaleFromHttpHeader(), appId, osType);
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
			dae.setErrCode(AdminConstants.ERR_MAX_LIMIT_NAME);
			throw dae;
		}
		
		//filter out some dangerous characters.
		if (null != appName && !appName.equals(StringEscapeUtils.escapeHtml(appName))) {
			
			// A name is refused when HTML escaping would change it; for example, "A&B" escapes to
			// "A&amp;B". So &, <, >, " and characters outside ASCII are rejected with
			// ERR_INVALID_PARAM_VALUE.
			msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_INVALID_NAME, RestUtil.getLocaleFromHttpHeader(), appId, osType);
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
			dae.setErrCode(AdminConstants.ERR_INVALID_PARAM_VALUE);
			throw dae;
		}

		//validate ostype
		if (!isValidOSType(osType)) {
			// The OS type check comes before the app id check, so a bad OS type is reported even
			// if the id is also missing.
			msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_INVALID_OSTYPE, RestUtil.getLocaleFromHttpHeader(), osType);
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
			dae.setErrCode(AdminConstants.ERR_NO_APP_OS_TYPE);
			throw dae;
		}
		
		//validate app id
		if (null == appId || appId.isEmpty()) {
			// A null or empty app id gives ERR_NO_APP_ID, and one over 255 characters gives
			// ERR_MAX_LIMIT_ID.
			msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_NO_APPID, RestUtil.getLocaleFromHttpHeader());
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
			dae.setErrCode(AdminConstants.ERR_NO_APP_ID);
			throw dae;
		} else if (appId.length() > 255) {
			msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_INVALID_ID, RestUtil.getLocaleFromHttpHeader(), appId, osType);
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
			dae.setErrCode(AdminConstants.ERR_MAX_LIMIT_ID);
			throw dae;
		} 
		
		//filter out some dangerous characters.
		if(null != appId && !appId.equals(StringEscapeUtils.escapeHtml(appId))){ 
			// Same escaping rule as for the name; for example, "id<1" becomes "id&lt;1" and is
			// refused.
			msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_INVALID_ID, RestUtil.getLocaleFromHttpHeader(), appId, osType);
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
			dae.setErrCode(AdminConstants.ERR_INVALID_PARAM_VALUE);
			throw dae;
		}
		
		// for create action	
		if (AdminConstants.CREATE_APPROVED_APP == action && "0".equals(osType)) {
			//validate signature
			if (null == signatures || signatures.isEmpty()) {
				// For create on osType "0" a signature is mandatory, and the limit applies to the
				// joined string. For example, two 1100-character signatures joined with a comma
				// make 2201 characters and fail with ERR_MAX_LIMIT_SIGNATURE.
				msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_NO_SIGNATURE, RestUtil.getLocaleFromHttpHeader(), appId, osType);
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
				dae.setErrCode(AdminConstants.ERR_NO_APP_SIGNATURE);// no signature value
				throw dae;
			} else if (signatures.length() > 2024) {
				msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_INVALID_SIGNATURE, RestUtil.getLocaleFromHttpHeader(), appId, osType);
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
				dae.setErrCode(AdminConstants.ERR_MAX_LIMIT_SIGNATURE); // invalid signature value
				throw dae;
			}

			//validate version
			if (null != version && version.length() > 1024) {
				// Version may be null; only a length over 1024 fails.
				msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_INVALID_VERSION, RestUtil.getLocaleFromHttpHeader(), appId, osType);
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
				dae.setErrCode(AdminConstants.ERR_MAX_LIMIT_VERSION);
				throw dae;
			}
		}

		// for update action.
		if (AdminConstants.UPDATE_APPROVED_APP == action && "0".equals(osType)) {
			//signatures can be null in case of update
			if (null != signatures && signatures.isEmpty()) {
				// On update a null signature passes, but an empty string fails, as does one over
				// 2024 characters.
				msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_NO_SIGNATURE, RestUtil.getLocaleFromHttpHeader(), appId, osType);
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
				dae.setErrCode(AdminConstants.ERR_NO_APP_SIGNATURE);// no signature value
				throw dae;
			} else if (null != signatures && signatures.length() > 2024) {
				msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_INVALID_SIGNATURE, RestUtil.getLocaleFromHttpHeader(), appId, osType);
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
				dae.setErrCode(AdminConstants.ERR_MAX_LIMIT_SIGNATURE); // invalid signature value
				throw dae;
			}

			// Same version rule as create. OS type "1" gets no signature or version checks on
			// either action.
			if (null != version && version.length() > 1024) {
				msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_INVALID_VERSION, RestUtil.getLocaleFromHttpHeader(), appId, osType);
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
				dae.setErrCode(AdminConstants.ERR_MAX_LIMIT_VERSION);
				throw dae;
			}
		}
		
	}
	
	private boolean isValidOSType(String osType) {
		// Exact string comparison, so " 0" or "00" is refused, and null is refused without error.
		return "0".equals(osType) || "1".equals(osType);
	}
	
	/**
	 * Copies each public key's first value under the matching internal key, leaving the public key
	 * in the map. It then renames required_version_checking and checks the search keys.
	 */
	private void convertToInternalKeys(MultivaluedMap<String, String> formData) throws DaoException {		
		
		for (@SuppressWarnings("rawtypes") Iterator it = formData.entrySet().iterator(); it.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Map.Entry<String, String>)it.next();
			String key = entry.getKey();			
			
			// Keys whose mapping is not one of the five internal names handled below are left
			// untouched.
			String internalKey = ApplicationAPI.findMappedKey(key);
			
			if("name".equals(internalKey)  ){
				// putSingle overwrites, so a key mapping to name replaces any existing name values
				// with this key's first value only.
				formData.putSingle("name", formData.getFirst(key));
			}
			else if("signature".equals(internalKey)){
				formData.putSingle("signature", formData.getFirst(key));
			}
			else if("appId".equals(internalKey)){
				formData.putSingle("appId", formData.getFirst(key));
			}
			else if("osType".equals(internalKey)){
				formData.putSingle("osType", formData.getFirst(key));
			}
			else if("version".equals(internalKey)){
				formData.putSingle("version", formData.getFirst(key));
			}
		} 		
		// For example, required_version_checking=true becomes versionState=true and the old key is
		// dropped, matching the versionState key that validateKeysForUpdate accepts.
		if(formData.containsKey("required_version_checking")){
			formData.putSingle("versionState", formData.getFirst("required_version_checking"));
			formData.remove("required_version_checking");
			
		}
		
		// Called for its checks and its rewriting of search and searchField; the boolean result is
		// not used.
		isSearchQuery(formData);		
	}
	
	private void validateKeysForUpdate(MultivaluedMap<String, String> formData) throws ApprovedAppsDaoException {
		// Only these four keys may appear. Anything else, including appId or osType, aborts with
		// ERR_INVALID_UPDATE_PARAM naming the first offending key met.
		List<String> validKeys = new ArrayList<>();
		validKeys.add("name");
		validKeys.add("signature");
		validKeys.add("version");
		validKeys.add("versionState");
	
		for (@SuppressWarnings("rawtypes") Iterator it = formData.entrySet().iterator(); it.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Map.Entry<String, String>)it.next();
			String key = entry.getKey();
			
			// Comparison is exact and case-sensitive, so Name is rejected where name is accepted.
			if(!validKeys.contains(key)){
				String msg = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_INVALID_UPDATE_PARAM, RestUtil.getLocaleFromHttpHeader(), key);
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(msg);
				dae.setErrCode(AdminConstants.ERR_INVALID_UPDATE_PARAM);
				throw dae;
			}
		}
		
	}

}
