/*
 * Serves read-only push-status records at /traveler/pushstatus/, /{user}, /{user}/devices/ and
 * /{user}/devices/{device}. Each GET handler passes its path values to processAPI. processAPI
 * validates the login and organization and checks the query parameter names. It then folds the
 * user and device into the query map and asks Db2PushStatusImplDao for a page of records plus a
 * total count. From these it builds a JSON envelope with navigation links and a Content-Range
 * header. The static getResourceLinks* methods describe the three URL shapes as ResourceInfo
 * entries, each with a fixed fallback href.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.dao.db2.Db2PushStatusImplDao;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.PushStatusException;
import com.pelrara.sync.admin.dto.PushStatusJSON;
import com.pelrara.sync.admin.dto.ResourceInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.wink.common.annotations.Workspace;

@Workspace(workspaceTitle = "IBM Traveler REST Service",
collectionTitle = "Traveler Push Status")
@Path("/traveler/pushstatus/")
public class PushStatusResource {

	/**
	 * Injected by the JAX-RS runtime. processAPI reads the organization id, login and statistics
	 * data from it.
	 */
	@Context
	private HttpHeaders httpHeaders;
	
	/**
	 * Passes neither user nor device, so processAPI queries with only the client's own query
	 * parameters.
	 */
	@GET
	public Response getPushStatusInfo(@Context UriInfo uriInfo,
												 @HeaderParam("Range") String range) {
		return processAPI(uriInfo, null, null, null);
	}


	@GET
	@Path("{user}")
	public Response getPushStatusInfo(@Context UriInfo uriInfo,
									  @PathParam("user") String userName, @HeaderParam("X-DominoCustomerID") String organizationId) 
	{
		// Same call as the /devices/ variant, so /{user} and /{user}/devices/ return the same
		// records.
		return processAPI(uriInfo, userName, null, organizationId);
	}	
	

	@GET
	@Path("{user}/devices/")
	public Response getPushStatusInfoUsers(
			@Context UriInfo uriInfo, @PathParam("user") String userName, @HeaderParam("X-DominoCustomerID") String organizationId) 
	{
		return processAPI(uriInfo, userName, null, organizationId);
	}


	@GET
	@Path("{user}/devices/{device}")
	public Response getPushStatusInfo(@Context UriInfo uriInfo,
									  @PathParam("user") String userName, 
									  @PathParam("device") String device, @HeaderParam("X-DominoCustomerID") String organizationId) 
	{
		// The device only takes effect when the user is non-empty, because processAPI adds
		// deviceid inside the username check.
		return processAPI(uriInfo, userName, device, organizationId);
	}
	
	/**
	 * Does the shared work for all four GET handlers. The inner finally clears request thread
	 * data, and the outer one clears dispatch data, so both run on every return.
	 */
	public Response processAPI(UriInfo uriInfo, String username, String device, String organizationId)
	{
		Response.ResponseBuilder builder = null;
		String jsonEntity = null;
		JSONObject jsonResponse = null;
		builder = Response.ok();				
		
		try {			
			// The organization is read from the headers here, not taken from the organizationId
			// argument.
			Response resp = RestUtil.validateLoginAndOrganization(httpHeaders, 
					RestUtil.getOrgId(httpHeaders));
			if (null != resp) {// validation error(s) were detected
				return resp;
			}
			
			try {
					MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
					// Ensure only valid query parameter names are in the URL
					RestUtil.validatePushStatusQueryNames(queryParams);					
					// Path values are appended after the name check, so only names typed in the
					// query string are validated. If the query already holds username, that value
					// stays first in the list.
					if(null!=username && !(username.isEmpty()))//Add username= username to query string
					{						
						queryParams.add("username", username);
						if(null!=device && !(device.isEmpty()))//Add deviceid= device	to query string				
						{													
							queryParams.add("deviceid", device);
						}
					}
					// Increment statistic (if that has been enabled)
					RestUtil.incrementApiStat("Get.PushStatus", uriInfo, null,
								  this.httpHeaders);
					// Returns the records as a JSON array together with the total size used for
					// links and Content-Range.
					PushStatusJSON psj = Db2PushStatusImplDao.getPushStatusInfoToArray(uriInfo,
							queryParams);
					JSONArray pushStatuses = psj.getPsi();
					jsonResponse = new JSONObject();
					jsonResponse.put("href",
									 RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
					jsonResponse.put("code",
									 Integer.toString(HttpServletResponse.SC_OK));
					jsonResponse.put("message", "OK");					
					//Dont put next/prev links if the parameter was a user or a device id (i.e. a specific device or user was specified)
					if(null != queryParams.getFirst("username") || null != queryParams.getFirst("deviceid")){
						// The test reads the map after the path values were added, so a username
						// or deviceid typed in the query string also selects false.
						RestUtil.addNavigationLinks(jsonResponse, uriInfo, psj.getTotalSize(), false);
					}
					else{
						RestUtil.addNavigationLinks(jsonResponse, uriInfo, psj.getTotalSize(), true);
					}
					jsonResponse.put("data", pushStatuses);
					jsonEntity = jsonResponse.toString(4);
					// The range is built from the fixed bounds 0 and 10 plus the total record
					// count.
					builder.header("Content-Range", RestUtil.getContentRangeValue(0,
										   10, (long)psj.getTotalSize()));
				} catch (PushStatusException e) {
					// Push-status faults become a JSON fault envelope that is still sent through
					// the builder with status 200 and the usual headers.
					jsonResponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
					try {
						jsonEntity = jsonResponse.toString(4);
					} catch (JSONException e1) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
								"com.pelrara.sync.admin.rest.api",
								"PushStatusResource",
								"processAPI",
								197,
								0,
								"Error converting JSONObject to JSONString",
								e1);
						}
						return Response.serverError().type(
							MediaType.APPLICATION_JSON_TYPE).build();
					}
				}				 
				catch (DaoException e) {
					// DAO faults are logged at INFO with their message, then handled the same way
					// as push-status faults.
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo(
							"com.pelrara.sync.admin.rest.api",
							"PushStatusResource",
							"processAPI",
							203,
							0,
							"Error retrieving a list of " +
							"PushStatusInfo objects. Returning" +
							"JSON Fault message." + e.getMessage());
					}
					jsonResponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
					try {
						jsonEntity = jsonResponse.toString(4);
					} catch (JSONException e1) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
								"com.pelrara.sync.admin.rest.api",
								"PushStatusResource",
								"processAPI",
								213,
								0,
								"Error converting JSONObject to JSONString",
								e1);
						}
						return Response.serverError().type(
							MediaType.APPLICATION_JSON_TYPE).build();
					}
				} catch (JSONException e) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo(
							"com.pelrara.sync.admin.rest.api",
							"PushStatusResource",
							"processAPI",
							219,
							0,
							"Error converting JSONObject to JSONString",
							e);
					}
					// A serialization failure on the success path gives a bodiless 500 without the
					// response headers.
					return Response.serverError().type(
						MediaType.APPLICATION_JSON_TYPE).build();
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo(
							"com.pelrara.sync.admin.rest.api",
							"PushStatusResource",
							"processAPI",
							225,
							0,
							"Unexpected error occured. Please contact your " +
							"server administrator.");
					}
					// Any other exception is logged without its stack trace and also yields a
					// bodiless 500.
					return Response.serverError().type(
						MediaType.APPLICATION_JSON_TYPE).build();
				} finally {
					// Clean up per-request thread data
					RestRequestThreadLocal.destroy();
				}
		
				// Only the success and fault paths reach here, so only they get the standard
				// response headers.
				RestUtil.addResponseHeaders(builder);
				builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
				return builder.build();
				
		}
		finally {
			// Clean up dispatch thread data
				Dispatch.destroyDispatchThreadData();
		}
	}

	/**
	 * Return a link object that represents 
	 * the GET collection API for push status.
	 * @param baseUrl base URL
	 * @return collection containing GET collection resource link
	 */
	public static Collection<ResourceInfo> getResourceLinks(String baseUrl) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api","PushStatusResource", "getResourceLinks", 245,
					   0, baseUrl);
		}

		String url = null;

		// Only a base ending in "/traveler" or "/traveler/" builds a URL. For example,
		// "/base/traveler/" is cut at its last "/traveler" and becomes
		// "/base/traveler/pushstatus/".
		if (null != baseUrl && (baseUrl.endsWith("/traveler") || 
								baseUrl.endsWith("/traveler/"))) {
			int i = baseUrl.lastIndexOf("/traveler");

			if (i != -1) {
				url = baseUrl.substring(0, i) + "/traveler/pushstatus/";
			}
		}

		ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
		ResourceInfo resource = new ResourceInfo();
		resource.setRel("pushStatus");
		resource.setDescription("List of pushstatus records for all devices");
		url = RestUtil.convertToRelativeURL(url);
		// When the relative conversion gives null, the fixed collection path is used instead.
		resource.setHref((url != null ? url : "/traveler/pushstatus/"));
		list.add(resource);
		return list;
	}
	/**
	 * Same base-URL rule as getResourceLinks, applied to the per-user path.
	 */
	public static Collection<ResourceInfo> getResourceLinksUser(String baseUrl) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api","PushStatusResource", "getResourceLinksUser", 271,
					   0, baseUrl);
		}

		String url = null;

		if (null != baseUrl && (baseUrl.endsWith("/traveler") || 
								baseUrl.endsWith("/traveler/"))) {
			int i = baseUrl.lastIndexOf("/traveler");

			if (i != -1) {
				String usersPath = "/traveler/pushstatus/{user}";
				// The {user} template is replaced by readable placeholder text, so the href
				// documents the encoding the client must use rather than being directly callable.
				usersPath = usersPath.replace("{user}", "<URL and Base64 encoded username>");
				url = baseUrl.substring(0, i) + usersPath;
			}
		}

		ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
		ResourceInfo resource = new ResourceInfo();
		resource.setRel("pushStatus-user");
		resource.setDescription("List of pushstatus records for all devices for a user");
		url = RestUtil.convertToRelativeURL(url);
		// The fallback keeps the raw {user} template rather than the placeholder text.
		resource.setHref((url != null ? url : "/traveler/pushstatus/{user}"));
		list.add(resource);
		return list;
	}
	
	/**
	 * Same base-URL rule, with both {user} and {device} swapped for placeholder text describing
	 * their encoding.
	 */
	public static Collection<ResourceInfo> getResourceLinksUserDeviceID(String baseUrl) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api","PushStatusResource", "getResourceLinksUserDeviceID", 300,
					   0, baseUrl);
		}

		String url = null;

		if (null != baseUrl && (baseUrl.endsWith("/traveler") || 
								baseUrl.endsWith("/traveler/"))) {
			int i = baseUrl.lastIndexOf("/traveler");

			if (i != -1) {
				String usersPath = "/traveler/pushstatus/{user}/devices/{device}";
				usersPath = usersPath.replace("{user}", "<URL and Base64 encoded username>");
				usersPath = usersPath.replace("{device}", "<URL and Base64 encoded deviceid>");
				url = baseUrl.substring(0, i) + usersPath;
			}
		}

		ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
		ResourceInfo resource = new ResourceInfo();
		resource.setRel("pushStatus-user-device");
		resource.setDescription("List of pushstatus records for a specific device for a user");
		url = RestUtil.convertToRelativeURL(url);
		// As with the per-user link, the fallback href keeps the raw templates.
		resource.setHref((url != null ? url : "/traveler/pushstatus/{user}/devices/{device}"));
		list.add(resource);
		return list;
	}	

}
