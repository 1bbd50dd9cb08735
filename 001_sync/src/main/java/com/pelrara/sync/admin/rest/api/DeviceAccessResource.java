/*
 * A REST resource that reads and updates device-access settings as JSON. The GET and PUT handlers
 * follow the same path: check login and organization, apply the feature gate in
 * validateDeviceAccessRequest, count the API call, pick a settings DAO based on a feature flag,
 * then build a body pretty-printed with an indent of 4. PUT also runs validateFormDataKeyValue on
 * the form before anything is written, and afterwards sends a refresh command to every server.
 * Both handlers clear per-thread request state in nested finally blocks. The static
 * getResourceLinks builds the one link that advertises this resource.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.addin.AdminDBNsf;
import com.pelrara.sync.admin.dao.DefaultDeviceSettingsDao;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.admin.dao.scn.ScnDaoImplUtil;
import com.pelrara.sync.admin.dao.scn.ScnDeviceAcessDao;
import com.pelrara.sync.admin.dto.DeviceAccess;
import com.pelrara.sync.admin.dto.ResourceInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.Consumes;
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

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.wink.common.annotations.Workspace;

@Workspace(workspaceTitle = "IBM Traveler REST Service", collectionTitle = "Traveler DefaultSettings")
@Path("/traveler/deviceaccess")
public class DeviceAccessResource {
	
	  /**
	   * Injected per request by JAX-RS and shared by both handlers and
	   * validateDeviceAccessRequest, which each read the first value of the user ID header from
	   * it.
	   */
	  @Context
	  private HttpHeaders httpHeaders;

	  /**
	   * Returns the single settings object as JSON. A failed validation step returns its own
	   * response unchanged.
	   */
	  @GET 
	  public Response getDeviceAccessSettings(@Context UriInfo uriInfo,
			  @HeaderParam("X-DominoCustomerID") String organizationId) {
		  if(XLog.isLoggable(XLog.FINEST)) {
			  XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "getDeviceAccessSettings", 76, 0, organizationId);
		  }
		  try {
			  // A non-null result is the error response to send. Login and organization are
			  // checked before the feature gate, so a caller who fails both gets the login
			  // response.
			  Response resp = RestUtil.validateLoginAndOrganization(httpHeaders, organizationId);
			  if (null != resp) {
				  return resp;
			  }
			  
			  // Returns a 403 with no body when the organization or user is gated off, or null to
			  // continue.
			  resp = validateDeviceAccessRequest(organizationId); 
			  if (null != resp) {
				  return resp;
			  }
			  
			  // The call is counted only after both checks pass; denied calls are counted
			  // separately inside validateDeviceAccessRequest.
			  RestUtil.incrementApiStat("Get.DeviceAccess", uriInfo, organizationId, httpHeaders);
			  String jsonEntity = null;
			  DeviceAccess deviceAccessSettings = null;
			  JSONObject jsonresponse = null;
			  
			  // The builder is made before the DAO call so the headers added here also go on a DAO
			  // fault body, which is sent through this same builder with the status set by
			  // Response.ok().
			  Response.ResponseBuilder builder = Response.ok();
			  RestUtil.addResponseHeaders(builder);
			  
			  try {
				  DefaultDeviceSettingsDao defaultSettingsDAO = null;
				  String personId = httpHeaders.getRequestHeader("X-DominoUserID").get(0);
				  // With the config flag on, the SCN DAO is used with proxying off; otherwise the
				  // DAO comes from the current config engine's factory.
				  if (Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.isFeatureEnabled(organizationId, personId, true)) {
					  defaultSettingsDAO = ScnDaoImplUtil.getDeviceAccessSettingsDao(uriInfo, httpHeaders, false);
				  } else {
					  defaultSettingsDAO = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getDefaultDeviceSettingsDao();
				  }
				  deviceAccessSettings = defaultSettingsDAO.getDeviceAccessSettings();
				  // The range always describes one item, because exactly one settings object is
				  // returned.
				  builder.header("Content-Range",RestUtil.getContentRangeValue(0, 1, 1L));
				  jsonresponse = RestUtil.createDeviceAccessSettingsJson(deviceAccessSettings, uriInfo,false);
				  jsonEntity = jsonresponse.toString(4);
				  
			  } catch (DefaultsettingsDaoException e) {
				  if(XLog.isLoggable(XLog.SEVERE)) {
					  XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", 
							  "getDeviceAccessSettings", 125, 0, "Error retriving default settings. Returning JSONFault.", e);
				  }
				  jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo); 
				  try {
					  jsonEntity = jsonresponse.toString(4);
				  } catch (JSONException e1) {
					  if(XLog.isLoggable(XLog.SEVERE)) {
						  XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "getDeviceAccessSettings", 
								  133, 0, "Error converting JSONObject to JSONString", e1);
					  }
					  return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				  }
			  } catch (JSONException e) {
				  if(XLog.isLoggable(XLog.SEVERE)) {
					  XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "getDeviceAccessSettings", 
							  140, 0, "Error converting JSONObject to JSONString", e);
				  }
				  return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			  } catch (Exception e) {
				  if(XLog.isLoggable(XLog.SEVERE)) {
					  XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "getDeviceAccessSettings", 
							  145, 0, "Unexpected error occured. Please contact your server administrator.", e);
				  }
				  return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			  } finally {
				  RestRequestThreadLocal.destroy();
			  }
			  builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
			  
			  if(XLog.isLoggable(XLog.FINEST)) {
				  XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "getDeviceAccessSettings", 153, 0);
			  }
			  return builder.build();
		  } finally {
			  Dispatch.destroyDispatchThreadData();
		  }
	  }
	  
	  /**
	   * Takes URL-encoded form fields. Only approval_device_count, approval_policy and
	   * approval_notify_addresses are accepted.
	   */
	  @PUT
	  @Consumes({ "application/x-www-form-urlencoded" })
	  public Response saveDeviceAccessSettings(@Context UriInfo uriInfo, MultivaluedMap<String, String> formData, @HeaderParam("X-DominoCustomerID") String organizationId)
	  {
		  if(XLog.isLoggable(XLog.FINEST)) {
			  XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "saveDeviceAccessSettings", 177, 0, organizationId);
		  }
		  try {
			  
			  Response resp = RestUtil.validateLoginAndOrganization(httpHeaders, organizationId);
			  if (null != resp) {
				  return resp;
			  }
			  
			  resp = validateDeviceAccessRequest(organizationId); 
			  if (null != resp) {
				  return resp;
			  }
			  
			  RestUtil.incrementApiStat("Put.DeviceAccess", uriInfo, organizationId, httpHeaders);
			  
			  String jsonEntity = null;
			  JSONObject jsonresponse = null;
			  
			  Response.ResponseBuilder builder = Response.ok();
			  RestUtil.addResponseHeaders(builder);
			  
			  try {
				  // The reverse of the GET choice: with the flag on, the DAO is not proxied.
				  // Unlike GET, this handler always gets its DAO from ScnDaoImplUtil.
				  boolean shouldProxy = true;
				  String personId = httpHeaders.getRequestHeader("X-DominoUserID").get(0);
				  if (Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.isFeatureEnabled(organizationId, personId, true)) {
					  shouldProxy = false;
				  } 
				  
				  DefaultDeviceSettingsDao deviceAccessSettingsDAO = ScnDaoImplUtil.getDeviceAccessSettingsDao(uriInfo, httpHeaders, shouldProxy);
				  
				  // When formData is null, validation and the update are both skipped, but the OK
				  // body and the refresh command still go out.
				  if (null != formData) {
					  // Runs before any write, so one bad key rejects the whole request with
					  // nothing stored. It also rewrites blank values in formData, and those
					  // rewritten values are what update receives.
					  validateFormDataKeyValue(formData);
					  
					  // non-SCN daos need the form data prepared before the update
					  if (!(deviceAccessSettingsDAO instanceof ScnDeviceAcessDao)) {
						  RestUtil.processDefaultSettingsFormData(uriInfo, formData);
					  }
					  
					  deviceAccessSettingsDAO.update(formData);
				  }
				  
				  // The OK body is built before the refresh command, so a failed refresh is only
				  // logged and does not change the response.
				  jsonresponse = RestUtil.createJSONActionResponse("OK", 0, uriInfo);
				  jsonEntity = jsonresponse.toString(4);
				  
				  String nsfRefcmd = "Refresh";
				  // ask all servers to refresh their default settings cache
				  NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new AdminDBNsf(), "Refresh", RestUtil.getEffectiveUserName(), RestUtil.getLocaleFromHttpHeader(), "*");//$NON-NLS-1$
				  ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
				  
				  // Element 0 is the numeric response code as a string. If it does not parse, the
				  // NumberFormatException falls through to the generic catch and the caller gets a
				  // 500.
				  String[] codeAndMessage = RestUtil.getResponseCode(tracker, "AdminDBNsf:Refresh");
				  int rspCode = Integer.parseInt(codeAndMessage[0]);
				  if (rspCode != 0) { 
					  if (XLog.isLoggable(XLog.WARNING)) {
						  XLog.zIMPLwarning("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "saveDeviceAccessSettings", 237, 0, " remote command failed to refresh traveler default settings cache"); //$NON-NLS-1$ 
					  }
				  } else {
					  if (XLog.isLoggable(XLog.FINEST)) {
						  XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "saveDeviceAccessSettings", 241, 0, " AdminDBNsf -s * refesh command successful."); //$NON-NLS-1$ 
					  }
				  }
			  } catch (DefaultsettingsDaoException e) {
				  if(XLog.isLoggable(XLog.SEVERE)) {
					  XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "saveDeviceAccessSettings", 247, 0, 
							  "Error updating default settings. ReturningJSON Fault message.", e);
				  }
				  jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo); 
				  try {
					  jsonEntity = jsonresponse.toString(4);
				  } catch (JSONException e1) {
					  if(XLog.isLoggable(XLog.SEVERE)) {
						  XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "saveDeviceAccessSettings", 255, 0, "Error converting JSONObject to JSONString", e1);
					  }
					  return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				  }
			  
			  } catch (UnsupportedEncodingException e) {
				  if(XLog.isLoggable(XLog.SEVERE)) {
					  XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "saveDeviceAccessSettings", 261, 0, "Unsupported encoding received for default settings formdata", e);
				  }
				  return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();          
			  } catch (DaoException de) {
				  if(XLog.isLoggable(XLog.SEVERE)) {
					  XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "saveDeviceAccessSettings", 266, 0, "Error validating default settings. ReturningJSON Fault message.");
				  }
				  jsonresponse = RestUtil.createJSONFault(de, de.getErrCode(), uriInfo); 
				  try {
					  jsonEntity = jsonresponse.toString(4);
				  } catch (JSONException e1) {
					  if(XLog.isLoggable(XLog.SEVERE)) {
						  XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "saveDeviceAccessSettings", 274, 0, "Error converting JSONObject to JSONString", e1);
					  }
					  return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
				  }      
			  } catch (JSONException e) {
				  if(XLog.isLoggable(XLog.SEVERE)) {
					  XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "saveDeviceAccessSettings", 280, 0, "Error converting JSONObject to JSONString", e);
				  }
				  return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			  } catch (Exception e) {
				  if(XLog.isLoggable(XLog.FINEST)) {
					  XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "saveDeviceAccessSettings", 285, 0, "Unexpected error occured. Please contact your server administrator.", e);
				  }
				  return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
			  } finally {
				  RestRequestThreadLocal.destroy();
			  }
			  builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
			  
			  return builder.build();
		  } finally {
			  Dispatch.destroyDispatchThreadData();
		  }
	  }
	  
		/**
		 * Checks each form key in turn and throws a DaoException with error code 102 on the first
		 * invalid key or value. Only the first value of each key is examined. Blank values are
		 * normalised in place: approval_device_count becomes "1" and approval_notify_addresses
		 * becomes "".
		 */
		private void validateFormDataKeyValue(MultivaluedMap<String, String> formData) throws DaoException {
			String msg = null;
			int rc = 0;
			if (null != formData) {
				for (String key : formData.keySet()) {
					String value = "";
					try {
						if ("approval_device_count".equals(key)) {
							value = formData.getFirst(key);
							if (null != value && !value.isEmpty()) {
								// Digits only. For example, "5" passes, while "-1" and "2.5" are
								// rejected. "99999999999" passes the regex but overflows parseInt,
								// and the catch below reports the same invalid-count message.
								if (!value.matches("^[\\d]+$")) {
									msg = MsgResource.getApiMessage(APIMsgID.API_DEVICE_ACCESS_INVALID_DEV_APPROVAL_COUNT, RestUtil.getLocaleFromHttpHeader(), value);
									DaoException daoE = new DaoException(msg);
									daoE.setErrCode(102);
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "validateFormDataKeyValue", 338, 0, msg);
									}
									throw daoE;
								} else {
									Integer.parseInt(value); 
								}
							} else {
								formData.putSingle(key, "1"); //set default device limit to 1
							}
						} else if ("approval_policy".equals(key)) {// only "0" and "1" are accepted
							value = formData.getFirst(key);
							// Only "0" or "1" pass. Unlike the device count, an empty or missing
							// value is rejected rather than given a default, so the parseInt that
							// follows cannot fail.
							if ((null != value && !value.isEmpty()) && ("0".equals(value) || "1".equals(value))) {
								Integer.parseInt(value); 
							} else {
								msg = MsgResource.getApiMessage(APIMsgID.API_DEVICE_ACCESS_INVALID_APPROVAL_POLICY, RestUtil.getLocaleFromHttpHeader(), value);
								DaoException daoE = new DaoException(msg);
								daoE.setErrCode(102);
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "validateFormDataKeyValue", 356, 0, msg);
								}
								throw daoE;
							}
						} else if ("approval_notify_addresses".equals(key)){
							value = formData.getFirst(key);
							if (null != value && !value.isEmpty()) {
								// The 3200-character cap is checked before splitting, so an
								// overlong string is rejected without parsing any names.
								if (value.length() > 3200) {
									msg = MsgResource.getApiMessage(APIMsgID.API_DEVICE_ACCESS_APPROVAL_ID_CHAR_LIMIT, RestUtil.getLocaleFromHttpHeader());
									DaoException daoE = new DaoException(msg);
									daoE.setErrCode(102);
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "validateFormDataKeyValue", 377, 0, msg);
									}
									throw daoE;
								}
								
								String[] emails = RestUtil.getNames(value);
								// At most 10 names are allowed after RestUtil.getNames splits the
								// value. For example, 11 valid addresses are still rejected.
								if (emails.length > 10) {
									msg = MsgResource.getApiMessage(APIMsgID.API_DEVICE_ACCESS_APPROVAL_ID_EMAIL_LIMIT, RestUtil.getLocaleFromHttpHeader());
									DaoException daoE = new DaoException(msg);
									daoE.setErrCode(102);
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "validateFormDataKeyValue", 387, 0, msg);
									}
									throw daoE;
								}
								//validate address
								for (String email : emails) {
									// The first address that fails the check is named in the
									// message, and any later ones are not examined.
									if (!RestUtil.validateEmail(email)) {
										msg = MsgResource.getApiMessage(APIMsgID.API_DEVICE_ACCESS_APPROVAL_ID_INVALID, RestUtil.getLocaleFromHttpHeader(), email);
										DaoException daoE = new DaoException(msg);
										daoE.setErrCode(102);
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "validateFormDataKeyValue", 398, 0, msg);
										}
										throw daoE;
									}
								}
								
							} else {
								formData.putSingle(key, "");
							}
						} else {
							// Any other non-empty key is rejected, and the message lists the three
							// accepted keys. An empty key is skipped without error.
							if (!key.isEmpty()) {
								msg = "approval_device_count, approval_policy and approval_notify_addresses";
								msg = MsgResource.getApiMessage(APIMsgID.API_DEVICE_ACCESS_INVALID_PARAMETER, RestUtil.getLocaleFromHttpHeader(), key, msg);
								rc = 102;
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "validateFormDataKeyValue", 413, 0, msg);
								}
								DaoException dde = new DaoException(msg);
								dde.setErrCode(rc);
								throw dde;
							}
						}
					} catch (NumberFormatException nfe) {
						rc = 102;
						msg = MsgResource.getApiMessage(APIMsgID.API_DEVICE_ACCESS_INVALID_DEV_APPROVAL_COUNT, RestUtil.getLocaleFromHttpHeader(), value);
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "validateFormDataKeyValue", 425, 0, msg);
						}
						DaoException dde = new DaoException(msg);
						dde.setErrCode(rc);
						throw dde;
					}
				}
			}
		}


	  public static Collection<ResourceInfo> getResourceLinks(String baseUrl) {
		    String url = null;
		    if ((baseUrl != null) && (baseUrl.endsWith("/traveler") || baseUrl.endsWith("/traveler/"))) {
		    	
		    	int i = baseUrl.lastIndexOf("/traveler");//$NON-NLS-1$
		    	if (i != -1)
		    		url = baseUrl.substring(0, i)+"/traveler/deviceaccess";
		    	
		    }
		    ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
		    ResourceInfo resource = new ResourceInfo();
		    resource.setRel("deviceaccess");
		    resource.setDescription("Device Access Settings.");
		    url = RestUtil.convertToRelativeURL(url);
		    resource.setHref((url!=null)?url:"/traveler/deviceaccess");
		     
		    list.add(resource);
		    return list;
		  }
		  
		  /**
		   * Returns null when the request may proceed, which is the convention both handlers test
		   * for.
		   */
		  private Response validateDeviceAccessRequest(String orgId) {
			  String personId = httpHeaders.getRequestHeader("X-DominoUserID").get(0);
			  if (!Gatekeeper.MDMAPI_DEVICEACCESS.isFeatureEnabled(orgId, personId, true)) {
				  // Device Access API requests are blocked by Gatekeeper, log a message and return a 403 forbidden response
				  if (XLog.isLoggable(XLog.INFO)) {
					  XLog.zIMPLinfo("com.pelrara.sync.admin.rest.api", "DeviceAccessResource", "validateDeviceAccessRequest", 470, 0,
							  "Customer is blocked from using DeviceAccess API by Gatekeeper, returning a 403 Forbidden response.  Org Id=" + orgId + ", Person Id=" + personId);
				  }
				  
				  // The denial is counted under a key that includes the organization ID, so each
				  // organization has its own denied counter.
				  Stats.inc("API.Total.Denied.Org." + orgId);
				  return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).build();
			  }
			  
			  return null;
		  }

}
