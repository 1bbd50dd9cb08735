/*
 * Serves GET and PUT at /traveler/move/. GET reports whether a subscriber is registered; PUT
 * either records a move outcome action or starts a move to a destination cluster. Both handlers
 * first validate the request headers, count the call, and read query parameters. They then ask a
 * new Db2MoveDaoImpl for a MoveInfo and wrap the result in a JSON envelope of code, message, href
 * and sometimes data. The HTTP status stays 200 on these paths, and the real outcome travels in
 * the string "code" field. Each handler has a finally block that clears per-request and dispatch
 * thread data, and it runs on every return, early ones included.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.dao.db2.Db2MoveDaoImpl;
import com.pelrara.sync.admin.dao.exceptions.MoveDaoException;
import com.pelrara.sync.admin.dto.MoveInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ConfigurationBackendDomino;
import com.pelrara.sync.util.MsgResource;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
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
		collectionTitle = "Traveler Move")
@Path("/traveler/move/")
public class MoveResource {
	/**
	 * JSON key for the single object in GET's data array, holding the DAO's registration flag.
	 */
	static final String IS_REGISTERED = "isRegistered";
	/**
	 * JSON key for the single object in PUT's data array, set only when the move returns a
	 * non-null state.
	 */
	static final String MOVE_STATE = "move_state";
	
	
	boolean xpageAgent = false;
	
	/**
	 * Injected by the JAX-RS runtime, then read by header validation and by the statistics call in
	 * both handlers.
	 */
	@Context
	private HttpHeaders httpHeaders;

	//Get move information about user
	@GET
	public Response getMove(@Context UriInfo uriInfo, @HeaderParam("X-DominoCustomerID") String organizationId) {
		
		// Stays null until a branch serializes the envelope; the final return sends whatever it
		// holds as the body.
		String jsonEntity = null;
		JSONObject jsonresponse = new JSONObject();
		String userName ="";
		
		// Starts as 200 OK, so 400 and 404 outcomes still go out with HTTP 200 and differ only in
		// the JSON "code" field.
		Response.ResponseBuilder builder = Response.ok();
		RestUtil.addResponseHeaders(builder);
		try{
			// A non-null Response means the headers failed validation, and that Response is
			// returned as is rather than built from this builder.
			Response resp = RestUtil.validateGreenZoneHeaders(httpHeaders, organizationId);
			if (null != resp) {// validation error(s) were detected
				return resp;
			}
			// Increment statistic (if that has been enabled)
			RestUtil.incrementApiStat("Get.Move", uriInfo, organizationId,
						  this.httpHeaders);
			//get query parameters
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
			// getFirst takes the first value, so ?subscriber=a&subscriber=b looks up "a", and a
			// missing parameter gives null. Unlike PUT, GET does not apply the numeric check
			// before calling the DAO.
			userName = queryParams.getFirst("subscriber");
			if(null==userName || userName.isEmpty())
			{
				String rest_response_url = RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false));
				// The code is stored as a string, for example "400", not as a JSON number.
				jsonresponse.put("code", Integer.toString(HttpServletResponse.SC_BAD_REQUEST));
				jsonresponse.put("message", MsgResource.getMessage("API_MOVE_SUBSCRIBER_REQUIRED"));
				jsonresponse.put("href", rest_response_url);
				// An empty data object keeps the envelope the same shape as the success case.
				jsonresponse.put("data", new JSONObject());								
				jsonEntity = jsonresponse.toString(4);
				return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
			}
			else{
				Db2MoveDaoImpl moveDao = new Db2MoveDaoImpl();
				MoveInfo moveInfo = moveDao.getMoveInfoForUser(userName);
				// A null MoveInfo means the DAO has no record for this subscriber, which is
				// reported as "404" in the body.
				if(null==moveInfo){//no move information found for this subscriber
					String rest_response_url = RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false));
					jsonresponse.put("code", Integer.toString(HttpServletResponse.SC_NOT_FOUND));
					jsonresponse.put("message", MsgResource.getMessage("API_MOVE_SUBSCRIBER_INVALID",userName));
					jsonresponse.put("href", rest_response_url);
					jsonresponse.put("data", new JSONObject());
				}
				else{
					// Data is an array holding one object, for example [{"isRegistered": ...}],
					// with the value taken straight from MoveInfo.
					JSONArray data = new JSONArray();
					JSONObject dataObject = new JSONObject();
					dataObject.put(IS_REGISTERED, moveInfo.getisRegistered());
					data.add(dataObject);
					String rest_response_url = RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false));
					jsonresponse.put("code", Integer.toString(HttpServletResponse.SC_OK));
					jsonresponse.put("message", "OK");
					jsonresponse.put("href", rest_response_url);
					jsonresponse.put("data", data);
				}
				// Serializes with 4-space indentation for both the found and not-found branches; a
				// JSONException here falls to the bare 500 handler.
				jsonEntity = jsonresponse.toString(4);
			}
		} catch (MoveDaoException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "MoveResource", "getMove", 127,
						0, "Error retrieving TDS information from subscriber id", e);
			}
			// Builds the fault envelope from the DAO's own error code. It is then sent through the
			// final return with status 200.
			jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(),uriInfo);
			try {
				jsonEntity = jsonresponse.toString(4);
			} 
			catch (JSONException e1) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "MoveResource", "getMove", 135,
							0, "Error converting JSONObject to JSONString", e1);
				}
				// If even the fault cannot be serialized, the client gets a 500 with a JSON
				// content type and no body.
				return Response.serverError().type(
						MediaType.APPLICATION_JSON_TYPE).build();
			}						
		} 
		catch (JSONException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "MoveResource", "getMove", 141,
						0, "Error converting JSONObject to JSONString", e);
			}
			// Serialization failures outside the DAO path give a bodiless 500.
			return Response.serverError().type(
					MediaType.APPLICATION_JSON_TYPE).build();
		} 
		catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "MoveResource", "getMove", 146,
						0, "Unexpected error occured. Please contact your " +
							  "server administrator.", e);
			}
			// Any other exception also becomes a bodiless 500, so details reach only the FINEST
			// log.
			return Response.serverError().type(
				MediaType.APPLICATION_JSON_TYPE).build();}
		finally {
			// Clean up per-request thread data
			RestRequestThreadLocal.destroy();
			// Runs after every return in the try block, including the header-validation return.
			Dispatch.destroyDispatchThreadData();
		}		
			// Reached only by the found, not-found and DAO-fault paths, all of which have set
			// jsonEntity.
			return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();		
	}
	

	//Put: execute action
	@PUT
	public Response putMove(@Context UriInfo uriInfo, @HeaderParam("X-DominoCustomerID") String organizationId) {
		
		String jsonEntity = null;
		JSONObject jsonresponse = new JSONObject();
		String userName ="";
		String destination = "";
		String action = "";
		
		Response.ResponseBuilder builder = Response.ok();
		// Computed before the try block so that every envelope built below can carry it.
		String rest_response_url = RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false));
		
		try{
			Response resp = RestUtil.validateGreenZoneHeaders(httpHeaders, organizationId);
			if (null != resp) {// validation error(s) were detected
				return resp;
			}
			// Increment statistic (if that has been enabled)
			RestUtil.incrementApiStat("Get.Move", uriInfo, organizationId,
						  this.httpHeaders);
			//get query parameters
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
			userName = queryParams.getFirst("subscriber");
			destination = queryParams.getFirst("destination");
			action = queryParams.getFirst("action");
			// href goes in first so that every 400 and 404 envelope includes it. Unlike GET, PUT
			// error envelopes have no data key.
			jsonresponse.put("href", rest_response_url);			
			
			RestUtil.addResponseHeaders(builder);
			// If subscriber is not defined return 400 - Bad Request
			if(null==userName || userName.isEmpty())
			{
				jsonresponse.put("code", Integer.toString(HttpServletResponse.SC_BAD_REQUEST));
				jsonresponse.put("message", MsgResource.getMessage("API_MOVE_SUBSCRIBER_REQUIRED"));								
				jsonEntity = jsonresponse.toString(4);
				return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
			}
			// The subscriber must be all ASCII digits and at most 40 characters: "12345" passes,
			// while "12a" or a 41-digit id returns 400.
			if(!validateSubscriber(userName)){//malformed subscriber id
				jsonresponse.put("code", Integer.toString(HttpServletResponse.SC_BAD_REQUEST));
				jsonresponse.put("message", MsgResource.getMessage("API_MOVE_SUBSCRIBER_INVALID",userName));
				jsonEntity = jsonresponse.toString(4);
				return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
			}
						
			// A non-empty action takes precedence, so ?action=moveFailed&destination=X runs only
			// executeAction and never looks at the destination.
			if(null != action && !(action.isEmpty())){//moveSucceeded or moveFailed
				// The match ignores case ("MOVEFAILED" is accepted), and the action reaches the
				// DAO exactly as the client sent it.
				if(!validateAction(action)){//bad action
					jsonresponse.put("code", Integer.toString(HttpServletResponse.SC_BAD_REQUEST));
					jsonresponse.put("message", MsgResource.getMessage("API_MOVE_ACTION_INVALID"));
					jsonEntity = jsonresponse.toString(4);
					return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
				}
				Db2MoveDaoImpl moveDao = new Db2MoveDaoImpl();
				// organizationId reaches the DAO only on this path. The returned code and message
				// become the body as they are, with no data key.
				MoveInfo moveInfo = moveDao.executeAction(userName,action,organizationId);
				jsonresponse.put("code", Integer.toString(moveInfo.getReturnCode()));
				jsonresponse.put("message", moveInfo.getReturnMessage());			
				jsonEntity = jsonresponse.toString(4);
				return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
			}
			//action is not defined, therefore validate the destination clusterid
			if(null == destination || (destination.isEmpty())){
				//invalid destination
				jsonresponse.put("code", Integer.toString(HttpServletResponse.SC_BAD_REQUEST));
				// Reached only when no action was given, so a move needs a non-empty destination.
				jsonresponse.put("message", MsgResource.getMessage("API_MOVE_DESTINATION_INVALID"));
				jsonEntity = jsonresponse.toString(4);
				return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
			}
			// An unknown cluster is reported as 404 in the body, in contrast to the 400 for a
			// missing destination.
			if(!validateDestination(destination)){//destination not found
				jsonresponse.put("code", Integer.toString(HttpServletResponse.SC_NOT_FOUND));
				jsonresponse.put("message", MsgResource.getMessage("API_MOVE_DESTINATION_NOT_FOUND", destination));
				jsonEntity = jsonresponse.toString(4);
				return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
			}
			Db2MoveDaoImpl moveDao = new Db2MoveDaoImpl();
			// A null result is treated as an unknown subscriber and reported as 404, matching
			// GET's wording.
			MoveInfo moveInfo = moveDao.executeMove(userName,destination);
			if(null==moveInfo){//no move information found for this subscriber
				jsonresponse.put("code", Integer.toString(HttpServletResponse.SC_NOT_FOUND));
				jsonresponse.put("message", MsgResource.getMessage("API_MOVE_SUBSCRIBER_INVALID",userName));
			}
			else{
				JSONArray data = new JSONArray();
				JSONObject dataObject = new JSONObject();
				jsonresponse.put("code", Integer.toString(moveInfo.getReturnCode()));
				jsonresponse.put("message", moveInfo.getReturnMessage());
				// Data is added only when the DAO reports a move state; otherwise the envelope
				// carries just code, message and href.
				if(null!=moveInfo.getMoveState()){
					dataObject.put(MOVE_STATE, moveInfo.getMoveState());
					data.add(dataObject);
					jsonresponse.put("data", data);
				}
			}
			// One serialization covers both the not-found and result branches before the final
			// return.
			jsonEntity = jsonresponse.toString(4);
		} catch (MoveDaoException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "MoveResource", "putMove", 262,
						0, "Error retrieving TDS information from subscriber id", e);
			}
			// DAO faults are handled as in GET: the envelope is replaced by a fault, and the href
			// set earlier is dropped.
			jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(),uriInfo);
			try {
				jsonEntity = jsonresponse.toString(4);
			} 
			catch (JSONException e1) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "MoveResource", "putMove", 270,
							0, "Error converting JSONObject to JSONString", e1);
				}
				return Response.serverError().type(
						MediaType.APPLICATION_JSON_TYPE).build();
			}						
		} 
		catch (JSONException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "MoveResource", "putMove", 276,
						0, "Error converting JSONObject to JSONString", e);
			}
			return Response.serverError().type(
					MediaType.APPLICATION_JSON_TYPE).build();
		} 
		catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "MoveResource", "putMove", 281,
						0, "Unexpected error occured. Please contact your " +
							  "server administrator.", e);
			}
			return Response.serverError().type(
					MediaType.APPLICATION_JSON_TYPE).build();
			}
		finally {
			// Clean up per-request thread data
			RestRequestThreadLocal.destroy();
			Dispatch.destroyDispatchThreadData();
		}
		
		
		// Reached by the executeMove paths and the DAO-fault path; all of the validation failures
		// returned earlier.
		return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
	}
	
	//Helper methods 
	//Check that the action is valid. Valid actions are: 
	//moveSucceeded
	//moveFailed
	private boolean validateAction(String action){
		// equalsIgnoreCase is called on the literal, so a null action would give false rather than
		// throw, though callers already exclude null.
		return("moveSucceeded".equalsIgnoreCase(action) || "moveFailed".equalsIgnoreCase(action));
	}	

	//Check that the destination has a primary DB connection URL in its cluster document
	private boolean validateDestination(String destination) {
		// A destination counts as valid only if its cluster document yields a non-null primary DB
		// connection URL.
		return ConfigurationBackendDomino.getDBInfoFromClusterDoc(destination, false)
				.getPrimaryDBConnectionURL() != null;
	}
	//check that input subscriber is not too long and is numeric.
	private boolean validateSubscriber(String subscriber) {
		// The regex must match the whole string, so an empty string fails too, though the caller
		// has already rejected empty input.
		return subscriber.matches("[0-9]+") && (subscriber.length() <= 40);
	}
}
