/*
 * Exposes the default device settings as a REST resource. A GET returns them as indented JSON, and
 * a PUT applies urlencoded form data to them and then asks the servers to refresh their cached
 * copy. Both handlers first validate the caller through RestUtil and return its response unchanged
 * when it is non-null. They then record an API statistic and fetch the DAO from the current
 * ConfigEngine. DAO failures become a JSON fault body on a 200 response, while other errors yield
 * an empty server error. Each handler clears the request and dispatch thread data in a finally
 * block; getResourceLinks is static and builds the discovery link.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.addin.AdminDBNsf;
import com.pelrara.sync.admin.dao.DefaultDeviceSettingsDao;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.admin.dto.DefaultSettings;
import com.pelrara.sync.admin.dto.ResourceInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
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

@Workspace(workspaceTitle = "IBM Traveler REST Service", collectionTitle = "Traveler DefaultSettings")
@Path("/traveler/defaultsettings")
public class DefaultSettingsResource {

	/**
	 * Injected by the JAX-RS runtime; the organization id is read from it in both handlers.
	 */
	@Context
	private HttpHeaders httpHeaders;

	@GET
	public Response getDefaultSettings(@Context UriInfo uriInfo) {
		try {
			// A non-null response means validation failed and is returned as is; the finally block
			// still clears thread data.
			Response resp = RestUtil.validateLoginAndOrganization(httpHeaders,
					RestUtil.getOrgId(httpHeaders));
			if (null != resp) {
				return resp;
			}

			RestUtil.incrementApiStat("Get.DefaultSettings", uriInfo, null,
					httpHeaders);

			String jsonEntity = null;
			DefaultSettings defaultSettings = null;
			MultivaluedMap<String, String> queryParams = uriInfo
					.getQueryParameters();
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();
			try {
				// getFirst gives null when the client parameter is absent and
				// equalsIgnoreCase(null) is false, so without the parameter the plain format is
				// used.
				boolean ibmXpageAppl = false;
				if (null != queryParams
						&& "xpage".equalsIgnoreCase(queryParams
								.getFirst("client"))) {
					ibmXpageAppl = true;
				}

				DefaultDeviceSettingsDao defaultSettingsDAO = ConfigEngine
						.getCurrentInstance().getCurrentDaoFactory()
						.getDefaultDeviceSettingsDao();

				defaultSettings = defaultSettingsDAO.getDefaultDeviceSettings();

				// Describes a single item: first index 0, last 1, total 1.
				builder.header("Content-Range",
						RestUtil.getContentRangeValue(0, 1, 1L));

				jsonresponse = RestUtil.createDefaultSettingsJson(
						defaultSettings, uriInfo, ibmXpageAppl);
				// In this mode only the object under the data key is returned, without its
				// wrapper; toString(4) indents with four spaces.
				if (ibmXpageAppl) {
					jsonEntity = jsonresponse.getJSONObject("data").toString(4);
				} else {
					jsonEntity = jsonresponse.toString(4);
				}
			} catch (DefaultsettingsDaoException e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DefaultSettingsResource",
							"getDefaultSettings", 110, 0,
							"Error retriving default settings. Returning"
									+ "JSON Fault message.", e);
				// The fault goes into the ok builder, so the HTTP status stays 200 and the error
				// is carried in the body.
				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(),
						uriInfo);
				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.admin.rest.api",
								"DefaultSettingsResource", "getDefaultSettings", 118, 0,
								"Error converting JSONObject to JSONString", e1);
					// Only when the fault itself cannot be serialized does the caller get a 500,
					// with no body.
					return Response.serverError()
							.type(MediaType.APPLICATION_JSON_TYPE).build();
				}
			} catch (JSONException e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DefaultSettingsResource",
							"getDefaultSettings", 125, 0,
							"Error converting JSONObject to JSONString", e);
				return Response.serverError()
						.type(MediaType.APPLICATION_JSON_TYPE).build();
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DefaultSettingsResource",
							"getDefaultSettings", 130, 0,
							"Unexpected error occured. Please contact your"
									+ " server administrator.", e);
				return Response.serverError()
						.type(MediaType.APPLICATION_JSON_TYPE).build();
			}
			// Reached both on success and after a DAO fault, so both responses get these headers.
			RestUtil.addResponseHeaders(builder);
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);

			return builder.build();
		} finally {
			// Runs on every exit, including the early validation return, so no thread-local state
			// outlives the request.
			RestRequestThreadLocal.destroy();
			Dispatch.destroyDispatchThreadData();
		}
	}

	/**
	 * Builds the link to the DefaultSettings resource.
	 */
	public static Collection<ResourceInfo> getResourceLinks(String baseUrl) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "DefaultSettingsResource",
					"getResourceLinks", 154, 0, baseUrl);
		String url = null;
		// Only a base ending in /traveler or /traveler/ is rewritten. Example: "/a/traveler/"
		// gives lastIndexOf 2, prefix "/a", url "/a/traveler/defaultsettings".
		if ((null != baseUrl)
				&& (baseUrl.endsWith("/traveler") || baseUrl
						.endsWith("/traveler/"))) {
			int i = baseUrl.lastIndexOf("/traveler");
			if (i != -1) {
				url = baseUrl.substring(0, i) + "/traveler/defaultsettings";
			}
		}

		ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
		ResourceInfo resource = new ResourceInfo();
		resource.setRel("defaultSettings");
		resource.setDescription("Default Device Settings.");
		// Also called when url is still null because the base did not match; a null result falls
		// back to the fixed relative path.
		url = RestUtil.convertToRelativeURL(url);
		resource.setHref((url != null) ? (url) : "/traveler/defaultsettings");
		list.add(resource);
		return list;
	}

	@PUT
	@Consumes("application/x-www-form-urlencoded")
	public Response saveDefaultSettings(@Context UriInfo uriInfo,
			MultivaluedMap<String, String> formdata) {
		// The form data string is built only when finest logging is enabled.
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "DefaultSettingsResource",
					"saveDefaultSettings", 187, 0, formdata.toString());
		try {
			// Unlike the GET, this checks that on-premises actions are allowed for the
			// organization instead of checking login.
			Response resp = RestUtil.validateOnPremActionsRequest(RestUtil
					.getOrgId(httpHeaders));
			if (null != resp) {
				return resp;
			}

			RestUtil.incrementApiStat("Put.DefaultSettings", uriInfo, null,
					httpHeaders);

			// Stores the headers in the thread-local request context so helpers called below can
			// reach them; destroy() in finally removes them.
			RestRequestThreadLocal.getTravelerRestContext().setHttpHeaders(
					httpHeaders);
			String jsonEntity = null;
			JSONObject jsonresponse = null;
			Response.ResponseBuilder builder = Response.ok();
			try {
				// The form data is processed first, and the same map is then passed to the DAO
				// update.
				RestUtil.processDefaultSettingsFormData(uriInfo, formdata);
				DefaultDeviceSettingsDao defaultSettingsDAO = ConfigEngine
						.getCurrentInstance().getCurrentDaoFactory()
						.getDefaultDeviceSettingsDao();
				defaultSettingsDAO.update(formdata);
				jsonresponse = RestUtil.createJSONActionResponse("OK", 0,
						uriInfo);
				// The OK body is built before the refresh is sent, so a failed refresh still
				// returns OK; a non-zero code is only logged.
				jsonEntity = jsonresponse.toString(4);
				String nsfRefcmd = "Refresh";
				// Sends a Refresh command for the admin database targeting "*", as the effective
				// user and with the request locale.
				NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(
						new AdminDBNsf(), "Refresh",
						RestUtil.getEffectiveUserName(),
						RestUtil.getLocaleFromHttpHeader(), "*");
				ServerCommandTracker tracker = InterServerTransport
						.sendFromServlet(remoteTell);
				String[] codeAndMessage = RestUtil.getResponseCode(tracker,
						"AdminDBNsf:" + nsfRefcmd);
				// parseInt throws NumberFormatException on a non-numeric code. The generic catch
				// then returns a 500, even though the update has already run.
				int rspCode = Integer.parseInt(codeAndMessage[0]);
				if (rspCode != 0)
				{
					if (XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.admin.rest.api",
								"DefaultSettingsResource", "saveDefaultSettings", 225,
								0, " remote command failed to refresh traveler default settings cache");
				}
				else
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DefaultSettingsResource",
								"saveDefaultSettings", 229, 0,
								" AdminDBNsf -s * refesh command successful.");
				}
					
			} catch (DefaultsettingsDaoException e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DefaultSettingsResource",
							"saveDefaultSettings", 235, 0,
							"Error updating default settings. Returning"
									+ "JSON Fault message.", e);
				// Same mapping as in the GET: the fault body is returned with status 200.
				jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(),
						uriInfo);
				try {
					jsonEntity = jsonresponse.toString(4);
				} catch (JSONException e1) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.admin.rest.api",
								"DefaultSettingsResource", "saveDefaultSettings", 243,
								0, "Error converting JSONObject to JSONString",
								e1);
					return Response.serverError()
							.type(MediaType.APPLICATION_JSON_TYPE).build();
				}
			} catch (UnsupportedEncodingException e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DefaultSettingsResource",
							"saveDefaultSettings", 250, 0,
							"Unsupported encoding received for default settings"
									+ " formdata", e);
				// Encoding problems give an empty 500, not a JSON fault.
				return Response.serverError()
						.type(MediaType.APPLICATION_JSON_TYPE).build();
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DefaultSettingsResource",
							"saveDefaultSettings", 255, 0,
							"Unexpected error occured. Please contact your"
									+ " server administrator.", e);
				return Response.serverError()
						.type(MediaType.APPLICATION_JSON_TYPE).build();
			}

			// Unlike the GET, no Content-Range or extra response headers are added here.
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);

			return builder.build();
		} finally {
			RestRequestThreadLocal.destroy();
			Dispatch.destroyDispatchThreadData();

		}
	}
}
