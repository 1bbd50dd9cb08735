/*
 * Serves GET /traveler/servers: it checks the caller's login and organization, counts the call,
 * rewrites the query parameters, asks the server DAO for a page of servers and returns them as
 * indented JSON with a Content-Range header. mergeQparams runs before the DAO call and edits the
 * same MultivaluedMap in place, turning a sort(+field) or sort(-field) key into sortFields and
 * sortOrder entries. It reads the xpageAgent flag, so that flag must be set first.
 * getResourceLinks is static and builds the link entry that TravelerResource lists. Every exit
 * runs Dispatch.destroyDispatchThreadData.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.dao.ServerDao;
import com.pelrara.sync.admin.dao.db2.Db2DaoImplUtil;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dto.ResourceInfo;
import com.pelrara.sync.admin.dto.Server;
import com.pelrara.sync.admin.dto.ServerAPI;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.wink.common.annotations.Workspace;

@Workspace(workspaceTitle = "IBM Traveler REST Service", collectionTitle = "Traveler Servers")
@Path("/traveler/servers")
public class ServersResource {


	@Context
	private HttpHeaders httpHeaders;
	boolean xpageAgent = false;

	/**
	 * scope for get servers : Get
	 */
	@GET
	public Response getServers(@Context UriInfo uriInfo, @HeaderParam("Range") String rangeHeader){
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ServersResource",
					"getServers", 65, 0);
		}
		try {
			// Find orgID from the headers..
			Response response = RestUtil.validateLoginAndOrganization(httpHeaders, RestUtil.getOrgId(httpHeaders));
			// A non-null Response means validation failed and is sent as it is; the finally block
			// still clears the dispatch thread data.
			if (null != response) {
				return response;
			}

			// Increment the stats;
			RestUtil.incrementApiStat("Get.Servers", uriInfo, null, httpHeaders);
			String jsonstring = null;

			MultivaluedMap<String, String> qparams = uriInfo.getQueryParameters();
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();

			try {
				if (null != qparams && ("xpage").equalsIgnoreCase(qparams.getFirst("client"))) {
					xpageAgent = true;
				}

				// Must follow the xpage check because mergeQparams reads xpageAgent to decide
				// whether sort field names are mapped; a DaoException from it goes to the fault
				// branch below.
				mergeQparams(qparams, rangeHeader);

				// Update and evaluate the qparams
				ServerDao serverDAO = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getServerDao();

				// The DAO receives the rewritten map with its sortFields, sortOrder, start and
				// limit entries; maxRows feeds both the Content-Range header and
				// createServerJsonArray.
				Collection<Server> serverlist = serverDAO.getAllServers(qparams);
				long maxRows = serverDAO.getServersMaxRows();
				
				// When either start or limit is missing the header falls back to start 0 and limit
				// 10. A non-numeric value makes Integer.valueOf throw NumberFormatException, which
				// the generic catch turns into an empty 500.
				if (null != qparams && null != qparams.getFirst("start") && null != qparams.getFirst("limit")) {
					builder.header("Content-Range", RestUtil.getContentRangeValue(Integer.valueOf(qparams.getFirst("start")), 
							Integer.valueOf(qparams.getFirst("limit")), maxRows));
				} else {
					builder.header("Content-Range", RestUtil.getContentRangeValue(0, 10, maxRows));
				}
				
				jsonresponse = RestUtil.createServerJsonArray(serverlist, uriInfo, xpageAgent, maxRows);
				// xpage clients get only the data array instead of the whole wrapper object; both
				// forms are indented by 4 spaces.
				if (null != qparams && ("xpage").equalsIgnoreCase(qparams.getFirst("client"))) {
					jsonstring = jsonresponse.getJSONArray("data").toString(4);
				} else {
					jsonstring = jsonresponse.toString(4);
				}
			} catch (DaoException e) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ServersResource",
							"getServers", 122, 0,
							"Error retriving a list of servers. Returning"
									+ "JSON Fault message.", e);
				}
				// The fault body keeps the DAO error code and is still sent through the ok
				// builder, so the HTTP status stays the one Response.ok() set.
				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
				try {
					jsonstring = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ServersResource",
								"getServers", 130, 0,
								"Error converting JSONObject to JSONString", e1);
					}
					// If even the fault cannot be serialised, an empty 500 with a JSON content
					// type is returned.
					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				} 
			} catch (JSONException e) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ServersResource",
							"getServers", 137, 0,
							"Error converting JSONObject to JSONString", e);
				}
				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			} catch(Exception e){
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ServersResource",
							"getServers", 143, 0,
							"Unexpected error occured. Please contact your server administrator.",
							e);
				}
				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			}
			
			RestUtil.addResponseHeaders(builder);
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonstring);
			return builder.build();
		} finally {
			//If some uncontrolled exception happens, ensure the dispatch thread local variables are destroyed.
			Dispatch.destroyDispatchThreadData();
		}
	}

	public static Collection<ResourceInfo> getResourceLinks(String baseUrl){

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ServersResource",
					"getResourceLinks", 165, 0, baseUrl);
		}

		String url = null;
		if (null != baseUrl && (baseUrl.endsWith("/traveler") || baseUrl.endsWith("/traveler/"))) {
			int i = baseUrl.lastIndexOf("/traveler");
			if (i != -1) {
				url = baseUrl.substring(0, i) + "/traveler/servers";
			}
		}

		ArrayList<ResourceInfo> resourcelinks = new ArrayList<ResourceInfo>();
		ResourceInfo serverres = new ResourceInfo();
		serverres.setRel("servers");
		serverres.setDescription("List of traveler servers.");
		// convert the url to relative url if the host header matches.
		url = RestUtil.convertToRelativeURL(url);
		// If convertToRelativeURL yields null, the relative path /traveler/servers is used.
		serverres.setHref(url != null ? url : "/traveler/servers");
		resourcelinks.add(serverres);
		return resourcelinks;
	}

	/**
	 * Checks and rewrites the query map in place; with a null map it only logs.
	 */
	private void mergeQparams(MultivaluedMap<String, String> qparams, String rangeHeader) throws DaoException{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ServersResource",
					"mergeQparams", 191, 0);
		}
		String sortField = null;
		if (null != qparams ) {

			RestUtil.validateLimitedQueryNames(qparams);
			RestUtil.valiateSortOrder(qparams);

			//ensure start and limit details present in qparams.
			RestUtil.getStartLimit(qparams, rangeHeader);
			
			//iterate through the params and find all the sort params
			Pattern pattern = Pattern.compile("\\Asort[(]([+-])(\\w+)[)]"); //starts with sort(+ or sort(-

			// matches() needs the whole key to fit, so sort(+name) gives group 1 = + and group 2 =
			// name, while sort(*name) or sort(+name)x is skipped; \w+ allows only letters, digits
			// and underscore.
			for (String key : qparams.keySet()) {
				Matcher matcher = pattern.matcher(key);

				if (!matcher.matches()) {
					continue;
				} else { 
					sortField = matcher.group(2);
					if (!xpageAgent && null != sortField) {
						sortField = ServerAPI.findMappedKey(matcher.group(2).toLowerCase());
					}

					// The raw field name from the key is stored here; the mapping for non-xpage
					// callers is applied when sortFields is re-read below.
					qparams.putSingle("sortFields", matcher.group(2));
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ServersResource",
								"mergeQparams", 219, 0, qparams.getFirst("sortFields"));
					}

					if ("+".equals(matcher.group(1))) {
						qparams.putSingle("sortOrder", "ASC");
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ServersResource",
									"mergeQparams", 225, 0, qparams.getFirst("sortOrder"));
						}
					} else if ("-".equals(matcher.group(1))) {
						qparams.putSingle("sortOrder", "DESC");
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ServersResource",
									"mergeQparams", 231, 0, qparams.getFirst("sortOrder"));
						}
					}
					// Only the first matching key that the map iteration yields is used; any
					// further sort(...) keys are ignored.
					break;
				}
			}

			if (qparams.containsKey("sortFields")) {
				String sortFields = RestUtil.parseString(qparams.getFirst("sortFields"));
				if (!xpageAgent && null != sortFields) {
					// The column is validated after the lowercase mapping is applied to the
					// stored value.
					sortFields = ServerAPI.findMappedKey(sortFields.toLowerCase());
					// Example: sort(-Name) stores Name. Whatever parseString returns is
					// lowercased, mapped through ServerAPI.findMappedKey, and only that mapped
					// column is validated.
					Db2DaoImplUtil.validateServersVColName(sortFields);
				} else {
					//validate SortFields
					Db2DaoImplUtil.validateServersVColName(qparams.getFirst("sortFields"));
				}
				// Replaces the raw name with the parsed value, which is also mapped for non-xpage
				// callers.
				qparams.putSingle("sortFields", sortFields);
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "ServersResource",
					"mergeQparams", 255, 0);
		}
	}
}
