/*
 * Serves the client-types admin REST endpoints: it lists client version records from the DAO,
 * looks up one client type, and runs promote, assignment and delete actions. Each action builds a
 * tell-style command string, sends it through InterServerTransport, and turns the returned code
 * and message into a JSON action response. The four HTTP handlers first validate the caller
 * through RestUtil and clear request thread-local and dispatch thread data in a finally block. The
 * xpageAgent field is set per call from the client query parameter. It decides whether field names
 * are mapped through ClientVersionsAPI and whether only the data array is returned. mergeQparams
 * must rewrite the query map before isSearchQuery and the DAO read it.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.addin.Client;
import com.pelrara.sync.admin.dao.ClientVersionsDao;
import com.pelrara.sync.admin.dao.exceptions.ClientVersionsDaoException;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dto.ClientVersions;
import com.pelrara.sync.admin.dto.ClientVersionsAPI;
import com.pelrara.sync.admin.dto.ResourceInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.wink.common.annotations.Workspace;

/**
 * Root resource for /traveler/clienttypes/; every handler returns JSON and maps unexpected
 * failures to a bare 500 with no body.
 */
@Workspace(workspaceTitle = "IBM Traveler REST Service", collectionTitle = "Traveler DefaultSettings")
@Path("/traveler/clienttypes/")
public class ClientVersionsResource {

	/**
	 * Becomes true when the query parameter client equals "xpage" in any case; then sort and
	 * search field names are passed to the DAO unmapped, and listings return only the "data"
	 * array.
	 */
	boolean xpageAgent = false;
	/**
	 * Injected request headers; they supply the org id and credentials for validation and are
	 * passed to the stats counter.
	 */
	@Context
	HttpHeaders httpHeaders;

	/**
	 * Lists client versions, optionally paged by start/limit or the Range header, sorted, and
	 * filtered by a search field; the total row count goes into the Content-Range header.
	 */
	@GET
	public Response getClientTypes(@Context UriInfo uriInfo,
			@HeaderParam("Range") String range) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientTypes", 78, 0);
		}

		try {

			// A non-null response means login or organization validation failed and is returned
			// unchanged; the finally block still runs.
			Response resp = RestUtil.validateLoginAndOrganization(httpHeaders, RestUtil.getOrgId(httpHeaders));
			if (null != resp) {
				return resp;
			}

			// Increment to Stats
			RestUtil.incrementApiStat("Get.ClientTypes", uriInfo, null, httpHeaders);


			String jsonEntity = null;
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();

			// Must be decided before mergeQparams and isSearchQuery, which both read xpageAgent to
			// decide whether to map field names.
			if (null != queryParams
					&& "xpage".equalsIgnoreCase(queryParams.getFirst("client"))) {
				// this is an XPage api call
				xpageAgent = true;

			}

			try {
				// Rewrites start/limit, sortFields and sortOrder in the same map the DAO reads, so
				// it has to precede both DAO calls.
				mergeQparams(queryParams, range);
				ClientVersionsDao clientVersionsDao = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getClientVersionsDao();
				Collection<ClientVersions> clientVersions;
				// A search runs only when searchField is non-empty, search is present (even
				// empty), and the mapped field is clienttype, version or assignmentlist; otherwise
				// all rows are read with the same paging and sort parameters.
				if (isSearchQuery(queryParams)) {
					clientVersions = clientVersionsDao.findClientVersions(queryParams);
				} else {
					clientVersions = clientVersionsDao.getAllClientVersions(queryParams);
				}

				// Get the total count of records in db
				long count = clientVersionsDao.getClientVersionMaxRows();
				

				// Both start and limit must be present to use them; a non-numeric value makes
				// Integer.valueOf throw, which falls to the generic catch and yields a 500.
				// Without them the header is built for start 0 and limit 10.
				if (null != queryParams && null != queryParams.getFirst("start") && null != queryParams.getFirst("limit")) {
					builder.header("Content-Range",RestUtil.getContentRangeValue(Integer.valueOf(queryParams.getFirst("start")),
							Integer.valueOf(queryParams.getFirst("limit")),count));
				} else {
					builder.header("Content-Range",RestUtil.getContentRangeValue(0, 10, count));
				}

				// Passes false here, where the single-type lookup passes true, along with the
				// total count from the DAO.
				jsonresponse = RestUtil.createClientVersionsJsonArray(clientVersions, uriInfo, false, xpageAgent,count);

				// Output is pretty-printed with an indent of 4; XPage callers get just the array
				// under "data", others the whole object.
				if (xpageAgent) {
					jsonEntity = jsonresponse.getJSONArray("data").toString(4);

				} else {
					jsonEntity = jsonresponse.toString(4);
				}

			} catch (ClientVersionsDaoException dae) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientTypes", 142, 0, "Error retriving default settings. "
							+ "Returning"
							+ "JSON Fault message.", dae);
				}
				// A DAO failure becomes a JSON fault carrying the DAO's error code, and then
				// follows the normal path below, so it is sent with the ok status.
				jsonresponse = RestUtil.createJSONFault(dae, dae.getErrCode(),uriInfo);
				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e2) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientTypes", 150, 0, "Error converting JSONObject "
								+ "to JSONString", e2);
					}
					// If even the fault cannot be serialized, only a bare 500 is returned.
					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}
			} catch (JSONException je) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientTypes", 157, 0, "Error converting JSONObject to"
							+ " JSONString", je);
				}
				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientTypes", 162, 0, "Unexpected error occured. Please"
							+ " contact your server administrator.", e);
				}
				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			}

			// Response headers are added only on the success or fault-body path; the error returns
			// above skip them.
			RestUtil.addResponseHeaders(builder);
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientTypes", 167, 0);
			}
			return builder.build();
		} finally {
			// Runs on every exit, including the early validation return, so thread-bound request
			// and dispatch data never outlive the call.
			RestRequestThreadLocal.destroy();
			Dispatch.destroyDispatchThreadData();
		}
	}

	/**
	 * Returns the versions of one client type, taken from the path segment; paging comes only from
	 * start/limit query parameters, because mergeQparams and the Range header are not used here.
	 */
	@Path("{clienttype}")
	@GET
	public Response getClientType(@Context UriInfo uriInfo,@PathParam("clienttype") String clientType) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientType", 196, 0, clientType);
		}
		try {
			
			// Same login and organization check as the listing; a non-null result is returned
			// directly.
			Response resp = RestUtil.validateLoginAndOrganization(httpHeaders, RestUtil.getOrgId(httpHeaders));
			if (null != resp) {
				return resp;
			}
			
			// Increment to Stats
			RestUtil.incrementApiStat("Get.ClientTypes.Type", uriInfo, null, httpHeaders );

			String jsonEntity = null;
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();
			RestUtil.addResponseHeaders(builder);
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

			// Sets xpageAgent so the JSON output below holds only the "data" array for XPage
			// callers.
			if (null != queryParams
					&& "xpage".equalsIgnoreCase(queryParams.getFirst("client"))) {
				// this is an XPage api call
				xpageAgent = true;

			}

			// MultivaluedMap.add appends, so a clienttype already given in the query string stays
			// the first value that getFirst returns.
			if (queryParams != null && null != clientType) {
				queryParams.add("clienttype", clientType);
			}
			try {
				ClientVersionsDao clientversionDAO = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getClientVersionsDao();

				// Always a full read filtered by the added clienttype, never a search; the count
				// below is still the DAO's overall maximum row count.
				List<ClientVersions> clientVersions = clientversionDAO.getAllClientVersions(queryParams);

				// Get the total count of records in db
				long count = clientversionDAO.getClientVersionMaxRows();

				// Same Content-Range rule as the listing: explicit start/limit when both exist,
				// otherwise 0 and 10.
				if (null != queryParams && null != queryParams.getFirst("start") && null != queryParams.getFirst("limit")) {
					builder.header("Content-Range",RestUtil.getContentRangeValue(Integer.valueOf(queryParams.getFirst("start")),
							Integer.valueOf(queryParams.getFirst("limit")),count));
				} else {
					builder.header("Content-Range",RestUtil.getContentRangeValue(0, 10, count));
				}

				jsonresponse = RestUtil.createClientVersionsJsonArray(clientVersions, uriInfo, true, xpageAgent,count);

				if (xpageAgent) {
					jsonEntity = jsonresponse.getJSONArray("data").toString(4);

				} else {
					jsonEntity = jsonresponse.toString(4);
				}

			} catch (ClientVersionsDaoException dae) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientType", 253, 0, "Error retriving client "
									+ "versions. Returning"
									+ " JSON Fault message.", dae);
				}
				// DAO errors produce a JSON fault body with the DAO's error code, returned with
				// the ok status like a normal result.
				jsonresponse = RestUtil.createJSONFault(dae, dae.getErrCode(), uriInfo);
				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException je) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientType", 261, 0, "Error converting JSONObject"
										+ " to JSONString", je);
					}
					return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				}
			} catch (JSONException je) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientType", 267, 0, "Error converting JSONObject "
									+ "to JSONString", je);
				}
				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getClientType", 272, 0, "Unexpected error occured. "
									+ "Please contact "
									+ "your server administrator.", e);
				}
				return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			}

			return Response.ok().type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
		} finally {
			RestRequestThreadLocal.destroy();
			Dispatch.destroyDispatchThreadData();
		}
	}

	/**
	 * PUT dispatcher for one client type and version; the action query parameter picks makedefault
	 * or setassignment, case-insensitively, and assignmentlist comes from the form body.
	 */
	@Path("{clienttype}/versions/{version}")
	@PUT
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response performClientAction(@Context UriInfo uriInfo,@PathParam("clienttype") String clienttype, @PathParam("version") String level,
			@FormParam("assignmentlist") String assignmentlist) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "performClientAction", 303, 0, clienttype, level);
		}

		// Defaults to empty so that a missing query map or missing action matches neither branch
		// and falls through to the message response.
		String action = "";
		JSONObject jsonresponse = null;
		String jsonEntity = null;

		MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
		
		try {
			
			// Uses the actions validation rather than the login check used by the GET handlers; a
			// non-null result is returned directly.
			Response resp = RestUtil.validateActionsRequest(httpHeaders, RestUtil.getOrgId(httpHeaders), null);
			if (null != resp) {
				return resp;
			}
			
			if (queryParams != null) {
				action = queryParams.getFirst("action");
			}

			if ("makedefault".equalsIgnoreCase(action)) {
				// The helpers run inside this try, so this method's finally cleans thread data
				// only after the helper has finished, including the dispatch session that
				// setAssignment reads.
				return makeDefault(uriInfo, clienttype, level);

			} else if ("setassignment".equalsIgnoreCase(action)) {
				return setAssignment(uriInfo,clienttype, level, assignmentlist);

			}
			// No recognised action: the reply is a localized message from the header's locale,
			// sent as an action response with code 1 and the ok status.
			String msg = MsgResource.getApiMessage(APIMsgID.API_CLIENT_VERSION_NO_ACTION_PARAMETER, RestUtil.getLocaleFromHttpHeader());

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource",	"performClientAction", 333, 0, msg);
			}
			Response.ResponseBuilder builder = Response.ok();
			RestUtil.addResponseHeaders(builder);
			jsonresponse = RestUtil.createJSONActionResponse(msg, 1, uriInfo);
			jsonEntity = jsonresponse.toString(4);
			
		} catch (JSONException je) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "performClientAction", 343, 0, "Error converting JSONObject"
						+ " to JSONString", je);
			}
			return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "performClientAction", 348, 0, "Unexpected error occured."
						+ " Please contact " + "your server administrator.", e);
			}
			return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
		} finally {
			RestRequestThreadLocal.destroy();
			Dispatch.destroyDispatchThreadData();
		}
		// Reached only on the no-action path, after the finally block has already cleared thread
		// data.
		return Response.ok().type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
	}

	/**
	 * Builds the discovery link for this resource. Example: "/app/traveler" ends with "/traveler",
	 * so the cut at its last "/traveler" gives "/app/traveler/clienttypes/"; a base URL without
	 * that ending leaves url null.
	 */
	public static Collection<ResourceInfo> getResourceLinks(String baseUrl) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "getResourceLinks", 368, 0, baseUrl);
		}

		String url = null;
		if (null != baseUrl
				&& (baseUrl.endsWith("/traveler") || baseUrl
						.endsWith("/traveler/"))) {

			int i = baseUrl.lastIndexOf("/traveler");
			if (i != -1) {
				url = baseUrl.substring(0, i) + "/traveler/clienttypes/";

			}
		}

		ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
		ResourceInfo resource = new ResourceInfo();
		resource.setRel("clientVersions");
		resource.setDescription("List of clients available on the server.");
		// The relative form is used when conversion yields a value; otherwise the fixed path
		// "/traveler/clienttypes/" is the href.
		url = RestUtil.convertToRelativeURL(url);
		resource.setHref(url != null ? url : "/traveler/clienttypes/");
		list.add(resource);

		return list;

	}

	/**
	 * Sets or clears user assignment for a client version through a server command; it relies on
	 * the caller for validation and thread-data cleanup.
	 */
	private Response setAssignment(UriInfo uriInfo,String clienttype, String level, String assignmentlist) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "setAssignment", 406, 0, clienttype, level);
		}
		
		//Increment setAssignment Stats
		RestUtil.incrementApiStat( "Put.ClientTypes.SetAssignment", uriInfo, null, httpHeaders);
		
		String jsonEntity = null;
		JSONObject jsonresponse = null;
		Response.ResponseBuilder builder = Response.ok();

		try {
			// Placeholders only; both branches overwrite them with the parsed code and message
			// from the command tracker.
			int rspCode = 200;
			String rspMsg = "";

			// A non-empty list assigns it, for example type "android", level "9.0" and list
			// "GroupA" give "setassignment android 9.0 GroupA"; a null or empty list clears every
			// assignment with "*".
			if (null != assignmentlist && !assignmentlist.isEmpty()) {
				String setassignmentcmd = "setassignment"
						+ " " + clienttype + " " + level
						+ " " + assignmentlist;
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "setAssignment", 424, 0,
							"assignusers::"
									+ " issuing setassignment tell command : 'tell traveler client "
									+ setassignmentcmd + "'");
				}
				NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(
						new Client(), setassignmentcmd,
						RestUtil.getEffectiveUserName(),
						RestUtil.getLocaleFromHttpHeader(),null);
				ServerCommandTracker tracker = InterServerTransport
						.sendFromServlet(remoteTell);
				// getResponseCode yields the code at index 0 and the message at index 1; a
				// non-numeric code makes parseInt throw, which ends in the generic 500 branch.
				String[] codeAndMessage = RestUtil.getResponseCode(tracker, "Client:setassignment");
				rspMsg = codeAndMessage[1];
				rspCode = Integer.parseInt(codeAndMessage[0]);

			} else {
				String removeassignmentcmd = "removeassignment"
						+ " " + clienttype + " " + level
						+ " " + "*";
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api",
							"ClientVersionsResource", "setAssignment", 437, 0, "assignusers::"
									+ " issuing removeassignmentcmd tell command : 'tell traveler client "
									+ removeassignmentcmd + "'");
				}
				// This branch takes the user name from the dispatch thread's session, so it must
				// run before the caller's finally destroys that thread data.
				NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(
						new Client(), removeassignmentcmd, Dispatch
								.getDispatchThreadData()
								.getNotesSessionFromContextInfo()
								.getEffectiveUserName(), RestUtil
								.getLocaleFromHttpHeader(),null);
				ServerCommandTracker tracker = InterServerTransport
						.sendFromServlet(remoteTell);
				String[] codeAndMessage = RestUtil.getResponseCode(tracker, "Client:removeassignment");
				rspMsg = codeAndMessage[1];
				rspCode = Integer.parseInt(codeAndMessage[0]);
			}

			// The command's own code goes into the JSON body; the HTTP status stays ok whatever
			// that code is.
			jsonresponse = RestUtil.createJSONActionResponse(rspMsg, rspCode, uriInfo);
			jsonEntity = jsonresponse.toString(4);
		} catch (JSONException je) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.rest.api",
						"ClientVersionsResource", "setAssignment", 453, 0,"Error converting JSONObject to JSONString", je);
			}
			return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE)
					.build();
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api",
						"ClientVersionsResource", "setAssignment", 458, 0,	"Unexpected error occured. Please contact your server administrator.", e);
			}
			return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE)
					.build();
		}
		RestUtil.addResponseHeaders(builder);
		builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "ClientVersionsResource",
					"setAssignment", 465, 0,clienttype, level);
		}
		return builder.build();
	}

	/**
	 * Makes the given version the default for the client type by sending "promote <clienttype>
	 * <version>", for example "promote android 9.0", and wraps the tracked code and message in an
	 * action response.
	 */
	private Response makeDefault(UriInfo uriInfo, String clienttype, String level) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "makeDefault", 481, 0, clienttype, level);
		}

		//Increment makeDefault Stats
		RestUtil.incrementApiStat( "Put.ClientTypes.MakeDefault", uriInfo, null, httpHeaders);
		
		String jsonEntity = null;
		JSONObject jsonresponse = null;
		Response.ResponseBuilder builder = Response.ok();
		try {
			String promotecmd = "promote" + " " + clienttype + " " + level;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api",
						"ClientVersionsResource", "makeDefault", 492, 0, "promoteclient::"
								+ " issuing promote tell command : 'tell traveler client "
								+ promotecmd + "'");
			}
			NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(
					new Client(), promotecmd,
					RestUtil.getEffectiveUserName(),
					RestUtil.getLocaleFromHttpHeader(),null);
			ServerCommandTracker tracker = InterServerTransport
					.sendFromServlet(remoteTell);
			String[] codeAndMessage = RestUtil.getResponseCode(tracker, "Client:promote");

			// A non-numeric code from the tracker throws here and is reported as a bare 500.
			int code = Integer.parseInt(codeAndMessage[0]);
			jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1],
					code,uriInfo);
			jsonEntity = jsonresponse.toString(4);

		} catch (JSONException je) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.rest.api",
						"ClientVersionsResource", "makeDefault", 503, 0,"Error converting JSONObject to JSONString", je);
			}
			return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE)
					.build();
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api",
						"ClientVersionsResource", "makeDefault", 508, 0,"Unexpected error occured. Please contact your server administrator.", e);
			}
			return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE)
					.build();
		}

		RestUtil.addResponseHeaders(builder);
		builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "makeDefault", 515, 0);
		}
		return builder.build();
	}

	/**
	 * Deletes one version of a client type by sending "delete <clienttype> <version>" as a server
	 * command, after the actions validation and a stats increment.
	 */
	@Path("{clienttype}/versions/{version}")
	@DELETE
	public Response deleteClient(@Context UriInfo uriInfo, @PathParam("clienttype") String clienttype, @PathParam("version") String level) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "deleteClient", 535, 0, clienttype, level);
		}

		String jsonEntity = null;
		JSONObject jsonresponse = null;
		Response.ResponseBuilder builder = Response.ok();
		try {
			
			Response resp = RestUtil.validateActionsRequest(httpHeaders, RestUtil.getOrgId(httpHeaders), null);
			if (null != resp) {
				return resp;
			}
			
			//Increment Delete.ClientTypes stats
			RestUtil.incrementApiStat( "Delete.ClientTypes", uriInfo, null, httpHeaders);
			
			String deletecmd = "delete" + " " + clienttype + " " + level;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "deleteClient", 552, 0,"deleteclient::"
						+ " issuing delete tell command : 'tell traveler client " + deletecmd + "'");
			}
			NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(
					new Client(), deletecmd,
					RestUtil.getEffectiveUserName(),
					RestUtil.getLocaleFromHttpHeader(),null);
			ServerCommandTracker tracker = InterServerTransport
					.sendFromServlet(remoteTell);
			String[] codeAndMessage = RestUtil.getResponseCode(tracker, "Client:delete");

			// The command result code is carried in the JSON body; a failed delete still returns
			// the ok status with that code and message.
			int code = Integer.parseInt(codeAndMessage[0]);
			jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1],
					code,uriInfo);
			jsonEntity = jsonresponse.toString(4);

		} catch (JSONException je) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.rest.api",
						"ClientVersionsResource", "deleteClient", 564, 0,"Error converting JSONObject to JSONString", je);
			}
			return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE)
					.build();
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api",
						"ClientVersionsResource", "deleteClient", 569, 0,"Unexpected error occured. Please contact your server administrator.", e);
			}
			return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE)
					.build();
		} finally {
			RestRequestThreadLocal.destroy();
			Dispatch.destroyDispatchThreadData();
		}

		// Headers and body are set after the finally block has already cleared thread data; only
		// the prepared entity is used here.
		RestUtil.addResponseHeaders(builder);
		builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "deleteClient", 579, 0);
		}
		return builder.build();
	}
	
	/**
	 * Normalizes paging and sorting in place. The map and Range header go to
	 * RestUtil.getStartLimit, then sortFields is mapped to a database field name, and a
	 * sort(+field) or sort(-field) key overrides both sortFields and sortOrder.
	 */
	private void mergeQparams(MultivaluedMap<String, String> queryParams,  String range) throws DaoException{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "mergeQparams", 595, 0);
		}
		
		RestUtil.getStartLimit(queryParams, range);
		
		if(null != queryParams){
			if(queryParams.containsKey("sortFields")){
				// Non-XPage callers get the value lower-cased and mapped through
				// ClientVersionsAPI; putSingle then replaces any other sortFields values with this
				// one.
				String singleValue = RestUtil.parseString(queryParams.getFirst("sortFields"));
				if (! xpageAgent && null != singleValue) {
					singleValue = ClientVersionsAPI.findMappedKey(singleValue.toLowerCase());   //Converts to field name in the database
				}
				queryParams.putSingle("sortFields", singleValue);
			}
			
			// Runs before the sort(...) scan, so a matching sort key can still replace the
			// validated sortOrder.
			RestUtil.valiateSortOrder(queryParams);
			
			//Parse a sort(+field) or sort(-field) key into the sortFields and sortOrder query params
			final String patternStr = "\\Asort[(]([+-])(\\w+)[)]";
			// \A and matches() require the whole key to fit. Example: "sort(-version)" gives group
			// 1 "-" and group 2 "version", so sortFields becomes the mapped "version" and
			// sortOrder becomes DESC; "sort(version)" does not match.
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher;
				
				for (final String key : queryParams.keySet()) {
					matcher = pattern.matcher(key);
					
					if (matcher.matches()) {

						String colName = matcher.group(2);
						if (! xpageAgent && null != colName) {
							colName = ClientVersionsAPI.findMappedKey(matcher.group(2).toLowerCase());  //Converts to field name in the database
						}
						
						queryParams.putSingle("sortFields", colName); 
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "mergeQparams", 631, 0,queryParams.getFirst("sortFields"));
						}
						
						if ("+".equals(matcher.group(1))) {
							queryParams.putSingle("sortOrder", "ASC"); 
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "mergeQparams", 637, 0,queryParams.getFirst("sortOrder"));
							}
						}
						else if ("-".equals(matcher.group(1))) {
							queryParams.putSingle("sortOrder", "DESC");  
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "mergeQparams", 643, 0,queryParams.getFirst("sortOrder"));
							}
						}
						// Which key counts as first follows the map's key iteration order, since
						// the keys are scanned in that order.
						break; //only the first sort key is used
					}
				}
			
		   }
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "ClientVersionsResource", "mergeQparams", 652, 0);
		}
	}

	
	/**
	 * Decides whether the listing should search. For non-XPage callers it also rewrites
	 * searchField in the map to its mapped database name, which the DAO search then reads.
	 */
	private boolean isSearchQuery(MultivaluedMap<String, String> queryParams) {
		
		if ( queryParams != null ) {
			
			String searchField =  queryParams.getFirst("searchField");
			String searchKey =  queryParams.getFirst("search");
			
			// Only a null search value is rejected; an empty search string still counts as a
			// search.
			if (null == searchField || searchField.isEmpty() || (null == searchKey) ) {
				return false; //not a valid search
			}
			
			if (! xpageAgent) {
				// Lower-casing with Locale.ENGLISH keeps the lookup key stable under locales with
				// special case rules.
				searchField = ClientVersionsAPI.findMappedKey(searchField.toLowerCase(Locale.ENGLISH));   //Converts to field name in the database
				queryParams.putSingle("searchField", searchField); 
			}
			
			// The mapped name must be one of the three accepted fields; otherwise the listing
			// falls back to a full read, with searchField already rewritten.
			if (isValidClientVersionField(searchField)) {
				return true;
				
			}

		}
		return false;
	}
	
	/**
	 * Exact, case-sensitive match against clienttype, version and assignmentlist; a null name
	 * matches none and returns false.
	 */
	private boolean isValidClientVersionField(String fieldName) {

		 if ("clienttype".equals(fieldName) || 
			 "version".equals(fieldName) ||
		     "assignmentlist".equals(fieldName)) {
			 
			 return true;
		 }

		 return false;
	}
	

}
