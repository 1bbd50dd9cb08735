/*
 * Serves GET /traveler, the entry point that lists the REST resources and describes the install.
 * After the login and organization checks, it builds a JSON document from the static link lists of
 * the other resources plus environment, version, apiversion and mode fields. The text is cached in
 * a static field, and later calls reuse it. A checkstatus query parameter adds a status flag and
 * rebuilds the text. Dispatch thread data is cleared on every exit.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Version;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONException;

@Path("/traveler")
public class TravelerResource {

	/**
	 * Cached indented JSON shared by all requests; null means the document has not been built yet.
	 */
	private static String resourcelinks = null;
	@Context
	private HttpHeaders httpHeaders;
	
	@GET
	public Response getLinks(@Context UriInfo uriInfo) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "TravelerResource",
					"getLinks", 42, 0, uriInfo.toString());
		}

		try {
			// Find orgID from the headers..
			Response response = RestUtil.validateLoginAndOrganization(httpHeaders, RestUtil.getOrgId(httpHeaders));
			if (null != response) {
				return response;
			}
			
			Response.ResponseBuilder builder = Response.ok();
			// The build is skipped once the text is cached; an exception before the assignment
			// below leaves it null, so a later request builds again.
			if (null == resourcelinks) {
				try {
					String url = uriInfo.getAbsolutePath().toString(); // eg. http://traveler.example/traveler
					
					RestUtil.addTravelerResourcesToJsonArray(DevicesResource.getResourceLinks(url));
	
					RestUtil.addTravelerResourcesToJsonArray(UsersResource.getResourceLinks(url));
	
					RestUtil.addTravelerResourcesToJsonArray(UserDevicesResource.getResourceLinks(url));

					// The servers link is added only in high availability mode and only when this
					// Configuration check is false; otherwise the device access link and
					// environment cloud are used.
					if (!Configuration.isInstallLotusLive()) {
						if (ConfigEngine.getCurrentInstance().isHA()) {
							RestUtil.addTravelerResourcesToJsonArray(ServersResource.getResourceLinks(url));
						}
						RestUtil.addTravelerResourcesToJsonArray(ApprovedAppsResource.getResourceLinks(url));
						RestUtil.addTravelerResourcesToJsonArray(PushStatusResource.getResourceLinks(url));
						RestUtil.addTravelerResourcesToJsonArray(PushStatusResource.getResourceLinksUser(url));
						RestUtil.addTravelerResourcesToJsonArray(PushStatusResource.getResourceLinksUserDeviceID(url));	
						RestUtil.getTravelerResources().put("environment", "on-premises");
					}
					else {
						RestUtil.addTravelerResourcesToJsonArray(DeviceAccessResource.getResourceLinks(url));
						RestUtil.getTravelerResources().put("environment", "cloud");
					}
					
					RestUtil.getTravelerResources().put("version", Version.getVersion());
					RestUtil.getTravelerResources().put("apiversion", APIVersion.getVersion());
					
					if (ConfigEngine.getCurrentInstance().isHA()) {
						RestUtil.getTravelerResources().put("mode", "high availability");
					} else {
						RestUtil.getTravelerResources().put("mode", "standalone");
					}
					
					resourcelinks = RestUtil.getTravelerResources().toString(4);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "TravelerResource",
								"getLinks", 105, 0,
								"Resource links: " + resourcelinks);
					}
				} catch (Exception e) {
					// Any build failure becomes a WebApplicationException carrying the fault
					// response from RestUtil.createFault.
					throw new WebApplicationException(RestUtil.createFault(e));
				}
			}

			MultivaluedMap<String, String> qparams = uriInfo.getQueryParameters();
			if (null != qparams && qparams.containsKey("checkstatus")) {
				// The status is written into the shared document and the cached text is rebuilt,
				// so later responses without checkstatus keep showing the last status value.
				boolean status = RestRequestSender.checkStatus(httpHeaders);
				try {
					RestUtil.getTravelerResources().put("status", status);
					resourcelinks = RestUtil.getTravelerResources().toString(4);
				} catch (JSONException e) {
					throw new WebApplicationException(RestUtil.createFault(e));
				}
			}

			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(resourcelinks);
			return builder.build();		
		} finally {
			//If some uncontrolled exception happens, ensure the dispatch thread local variables are destroyed.
			Dispatch.destroyDispatchThreadData();
		}
	}
}
