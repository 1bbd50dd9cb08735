package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * This class handles X-IBM-TRAVELER header processing.  The calls for
 * methods prefaced with 'validate' return a serialized error if processing
 * determines that the request should not proceed.  This will be returned
 * in the order of the calls being made.  Thus if there is a mismatch
 * of userID and custId to user in BSS, and user in C8 header, then the error
 * detailing the BSS or C8 mismatch would be returned instead of any later
 * mismatch with the traveler user data.
 * The call to setXTravelerPreferredSiteIfNotSet must be invoked after any
 * possible call to validateSite (so the latter call has an
 * opportunity to set site information).
 */
public class CloudHeaderUtilities {
	
	private static final CloudHeaderUtilities instance = new CloudHeaderUtilities();
	
	protected CloudHeaderUtilities() {}

	/**
	 * Get a reference to the singleton instance of the class
	 * 
	 * @return instance of CloudHeaderUtilities
	 */
	public static CloudHeaderUtilities getInstance() {
		return instance;
	}
	
	/**
	 * So BSS deliver one of two things in HTTP headers.  They either
	 * set the cookie header with ids "<UniqueId>:<BSSCustomerId>" and
	 * X-DominoDN "/<UniqueId>/<Subscription><HashId>".  OR they set
	 * the X-DominoUserID of "<BSSPersonId>" and X-DominoCustomerID "<BSSCustomerId>".
	 * <p>
	 * We need to validate that any two valid pieces are telling us about the
	 * same identity.  But also validate the identity to traveler user data.
	 * <p>
	 * @param sReq
	 * @param dbInfo containing traveler user data about the X-DominoDN header
	 * @return a serialized error response 
	 * when appropriate, or null otherwise
	 */
	public NTSServletResponseSerializable validateBssIdentity(NTSServletRequestSerializable sReq, DominoDBInfo dbInfo) {
		NTSServletResponseSerializable userAuthError = null;

		//If not install LL then we have nothing further to check.
		//If this is not a C8 user then we have nothing further to check.
		if ((Configuration.isInstallLotusLive()) && (null != sReq) && (null != sReq.headers)
				&& Gatekeeper.IDENTITY_VALIDATION_BSS.isFeatureEnabled(sReq.userId)) {
	
			String bssCustomerId = null;
			String bssPersonId = null;
			//Ids cookie will always be UniqueId:BSSCustomerId
			String idsCookie = StringUtil.getCookieValue("ids", sReq.headers.get("Cookie"));
			if ((null != idsCookie) && (idsCookie.contains(":"))) {
				// The -1 limit keeps trailing empty parts, so "abc:" yields an empty customer id
				// and fails the isSetBSS check instead of throwing. Only the first two parts are
				// read; anything after a second ':' is ignored.
				String[] idsCookieParts = idsCookie.split(":", -1);
				bssPersonId = idsCookieParts[0];
				bssCustomerId = idsCookieParts[1];
			}
			// Both parts must be non-null and non-empty for the cookie to count as a BSS identity;
			// a half-filled cookie is treated as absent rather than as a mismatch.
			boolean isSetBSS = ((null != bssCustomerId) && !bssCustomerId.isEmpty() && (null != bssPersonId) && !bssPersonId.isEmpty());
			
			//Values in the headers
			String headerCustomerId = sReq.headers.get("X-DominoCustomerID");
			String headerPersonId = sReq.headers.get("X-DominoUserID");
			boolean isSetHeaders = ((null != headerCustomerId) && !headerCustomerId.isEmpty() && (null != headerPersonId) && !headerPersonId.isEmpty());
			
			//If we don't have all required info, we have nothing further to check.
			if ((!isSetBSS) && (!isSetHeaders)) {
				// Returning null here means no error: with neither source complete there is
				// nothing to compare, so the request proceeds.
				return null;
			}
			
			//Between the BSS cookies and the headers if both are set they had better agree
			if ((isSetBSS) && (isSetHeaders)) {
				// Comparison is case-sensitive, unlike the user name checks in
				// validateUserIdentity. isSetBSS and isSetHeaders guarantee none of these four
				// values is null here.
				if ((!bssCustomerId.equals(headerCustomerId)) || (!bssPersonId.equals(headerPersonId))) {
					userAuthError = new NTSServletResponseSerializable(sReq);
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "CloudHeaderUtilities", "validateBssIdentity", 115, 0,
							"ESM_AUTH_MISMATCH_BSS_HEADERS", Actions.getActionsString(sReq.requestAction),
							bssPersonId, bssCustomerId, headerPersonId, headerCustomerId);
					}
					userAuthError.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Authentication Issue 1");
					// Every identity mismatch in this class answers with 410 and a numbered
					// message, so the client only sees which check failed, while the log carries
					// the values.
					userAuthError.status = 410;
					Stats.inc("Request.MismatchID.BSSHeaders");
				}
			}
	
			//If dbInfo is set (traveler identity was determined from X-DominoDN) but BSS-Traveler identity mismatch
			if ((null == userAuthError) && (null != dbInfo) && (0 == dbInfo.getLookupReturnCode()) && (dbInfo.isSet())) {
				String travelerCustomerId = dbInfo.getSaaSCustomerId();
				String travelerPersonId = dbInfo.getSaaSPersonId();
				boolean isSetTraveler = ((null != travelerCustomerId) && !travelerCustomerId.isEmpty() 
						&& (null != travelerPersonId) && !travelerPersonId.isEmpty());
				
				//If we don't have all required info, we have nothing further to check.
				if (isSetTraveler) {
					//Between the BSS cookies and the traveler customer ID and person ID dig up from the cookie (X-DominoDN)
					if ((isSetBSS) && ((!bssCustomerId.equals(travelerCustomerId)) || (!bssPersonId.equals(travelerPersonId)))) {
						userAuthError = new NTSServletResponseSerializable(sReq);
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "CloudHeaderUtilities", "validateBssIdentity", 148, 0,
								"ESM_AUTH_MISMATCH_BSS_TRAVELER_USER", Actions.getActionsString(sReq.requestAction), 
								bssPersonId, bssCustomerId, (travelerPersonId + " based on " + "X-DominoDN" +
								"=" + sReq.headers.get("X-DominoDN")), travelerCustomerId);
						}
						userAuthError.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Authentication Issue 2");
						userAuthError.status = 410;
						Stats.inc("Request.MismatchID.BSSUser");
					}
					//Between the X attributes found in the header and the traveler customer ID and person ID dig up from the cookie (X-DominoDN)
					else if ((isSetHeaders) && ((!headerCustomerId.equals(travelerCustomerId)) || (!headerPersonId.equals(travelerPersonId)))) {
						userAuthError = new NTSServletResponseSerializable(sReq);
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "CloudHeaderUtilities", "validateBssIdentity", 169, 0,
								"ESM_AUTH_MISMATCH_HEADERS_TRAVELER_USER", Actions.getActionsString(sReq.requestAction), 
								headerPersonId, headerCustomerId, (travelerPersonId + " based on " + "X-DominoDN" +
								"=" + sReq.headers.get("X-DominoDN")), travelerCustomerId);
						}
						userAuthError.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Authentication Issue 3");
						userAuthError.status = 410;
						Stats.inc("Request.MismatchID.HeadersUser");
					}
				}
			}
		}
		return userAuthError;
	}
	
	/**
	 * So the user may be given as the command user id or as the authorization user.
	 * If the command user id is found and it does not describe the same identity as the
	 * looked up user data, an error is returned.  They are allowed to specify this in different
	 * ways 'Doe, Jane' and 'Jane Doe' and 'jdoe@example.com' and 'jdoe'.
	 */
	public NTSServletResponseSerializable validateUserIdentity(NTSServletRequestSerializable sReq, DominoDBInfo dbInfo) {
		// Returns null both when the identity matches and when there is too little information to
		// check; only a positive mismatch yields an error.
		NTSServletResponseSerializable userAuthError = null;
		
		//If this is not a user with a pre-validated X-DominoDN then we have nothing further to check.
		//If this is not a C8 user then we have nothing further to check.
		if ((null != sReq) && (null != sReq.headers) && ((null != sReq.cmdUserId) || (null != sReq.user)) 
				&& (16384L != sReq.requestAction) && ((null != dbInfo) && (0 == dbInfo.getLookupReturnCode()) && (dbInfo.isSet()))
				&& (Gatekeeper.IDENTITY_VALIDATION_USER.isFeatureEnabled(sReq.userId)) ) {
	
			String idsCookie = StringUtil.getCookieValue("ids", sReq.headers.get("Cookie"));
			// When the BSS cookie path is enabled for this user, validateBssIdentity is relied on
			// instead, so this check stops. Both parts of the cookie must be filled, as
			// validateBssIdentity treats a half-filled cookie as absent.
			String[] idsCookieParts = (null != idsCookie) ? idsCookie.split(":", -1) : new String[0];
			if ((idsCookieParts.length > 1) && !idsCookieParts[0].isEmpty() && !idsCookieParts[1].isEmpty()
					&& (Gatekeeper.IDENTITY_VALIDATION_BSS.isFeatureEnabled(sReq.userId)) )  {
				//Ids cookie found and validation of cookie is in place for this user.
				//No need for us to validate things further.
				return null;
			}
			
			//First, unescape the provided string.  Then check if this is one of the types of names we expect
			String cmdUserIdUnescaped = StringEscapeUtils.unescapeHtml(sReq.cmdUserId);
			if ((null != cmdUserIdUnescaped) && !cmdUserIdUnescaped.isEmpty()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "CloudHeaderUtilities", "validateUserIdentity", 244, 0,
							"Looking for the User parameter " + cmdUserIdUnescaped + " in " + dbInfo);
				}
			}
			else {
				cmdUserIdUnescaped = StringEscapeUtils.unescapeHtml(sReq.user);
				if ((null == cmdUserIdUnescaped) || cmdUserIdUnescaped.isEmpty()) {
					//Neither command nor authorization headers have any user.  Nothing to validate.
					Stats.inc("Request.MismatchID.NotEnoughInfo");
					return null;
				}
				else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "CloudHeaderUtilities", "validateUserIdentity", 240, 0,
								"Looking for the Authorization header user " + cmdUserIdUnescaped + " in " + dbInfo);
					}
				}
			}
	
			//Matches the login user's full notes style internet address
			if (cmdUserIdUnescaped.equalsIgnoreCase(dbInfo.getLoginUserInternetAddress())) {
				return null;
			}
			//Matches the mail owner user's full notes style internet address
			else if (cmdUserIdUnescaped.equalsIgnoreCase(dbInfo.getMailOwnerInternetAddress())) {
				return null;
			}
			//Matches the authorization user
			else if (cmdUserIdUnescaped.equalsIgnoreCase(sReq.userId)) {
				return null;
			}
			//Matches one of the login user's full names
			else if (isFoundInList(cmdUserIdUnescaped, dbInfo.getLoginUserFullNames())) {
				return null;
			}
			//Matches one of the login user's short names
			else if (isFoundInList(cmdUserIdUnescaped, dbInfo.getLoginUserShortNames())) {
				return null;
			}
			//Matches one of the mail owner user's full names
			else if (isFoundInList(cmdUserIdUnescaped, dbInfo.getMailOwnerFullNames())) {
				return null;
			}
			//Matches one of the mail owner user's short names
			else if (isFoundInList(cmdUserIdUnescaped, dbInfo.getMailOwnerShortNames())) {
				return null;
			}
			//Matches the part before the '@' in the login user's internet address
			else if (isFirstPartOfInternetAddress(cmdUserIdUnescaped, dbInfo.getLoginUserInternetAddress())) {
				return null;
			}
			//Matches the part before the '@' in the mail owner's internet address
			else if (isFirstPartOfInternetAddress(cmdUserIdUnescaped, dbInfo.getMailOwnerInternetAddress())) {
				return null;
			}
			//Any other assertions of identity we should not allow.
			else {
				Stats.inc("Request.MismatchID.User");
				userAuthError = new NTSServletResponseSerializable(sReq);
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "CloudHeaderUtilities", "validateUserIdentity", 293, 0,
							"ESM_AUTH_MISMATCH_USER", Actions.getActionsString(sReq.requestAction), cmdUserIdUnescaped,
							dbInfo);
				}
				userAuthError.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Authentication Issue 100");
				userAuthError.status = 410;
			}
		}
		return userAuthError;
	}

	/**
	 * Null or empty list means no match, not an error.
	 */
	private boolean isFoundInList (String userId, List<String> values) {
		if ((null == userId) || (null == values) || values.isEmpty()) {
			return false;
		}
		for (String v : values) {
			if (userId.equalsIgnoreCase(v)) {
				return true;
			}
		}
		return false;
	}

	private boolean isFirstPartOfInternetAddress (String userId, String address) {
		if ((null == userId) || (null == address) || address.isEmpty()) {
			return false;
		}
		int indexAt = address.indexOf('@');
		if (-1 == indexAt) {
			return false;
		}
		return userId.equalsIgnoreCase(address.substring(0, indexAt));
	}

	/**
	 * Validate that the server site is the same as what has been determined
	 * for the user.  Processing may set a value for user's preferred site but
	 * this call will use required site if supplied.
	 *
	 * @param userName user's canonical name
	 * @param sReq current request
	 * @param sRes stub response for adding back user's preferred site
	 * @return NTSServletResponseSerializable containing error if not at
	 * right site, or null if this is the right site
	 */
	public NTSServletResponseSerializable validateSite(String userName, NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) {

		//We shouldn't be here if we aren't installed LiveLL
		if (!Configuration.isInstallLotusLive()) {
			return null;
		}
		
		//If this is not a C8 user then we have nothing further to check.
		int userRequiredSite = Dispatch.getNativeAccess().getUserRequiredSite(userName);
		// A negative required site means the user is not site-bound, so no site headers are added
		// and the request is accepted.
		if (0 > userRequiredSite) {
			return null;
		}
		int userPreferredSite = Dispatch.getNativeAccess().getUserPreferredSite(userName);
		
		//Add back in stub response if present
		if (null != sRes) {
			// The stub response gets both site headers before the mismatch check, so it carries
			// them even when the request is accepted here.
			setXTravelerPreferredSite(sRes, userPreferredSite);
			setXTravelerRequiredSite(sRes, userRequiredSite);
		}

		//Use require siteId if present and prefer that over
		//recorded preferred siteId.
		int siteCalculated = (0 != userRequiredSite) ? userRequiredSite : userPreferredSite;
		
		//Active site is recorded.  If site is recorded and differs
		//from active then reject the request.
		if ((0 < siteCalculated) && (siteCalculated != DominoConfig.getSaaSSiteLocationId())) {
			DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
			// Without populated user data for this thread the mismatch is not reported and the
			// method returns null.
			if ((null != dbInfo) && dbInfo.isSet()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "CloudHeaderUtilities", "validateSite", 433, 0, 
						"Request from " + dbInfo.getSaaSPersonId() + ":" + dbInfo.getSaaSCustomerId() 
						+ " was received at site " + DominoConfig.getSaaSSiteLocationId()
						+ " but should have gone to site " + siteCalculated 
						+ " based on required site " + userRequiredSite
						+ " and preferred site " + userPreferredSite + ".");
				}
				NTSServletResponseSerializable userSiteError = new NTSServletResponseSerializable(sReq);
				userSiteError.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Site mismatch detected.  This request should have gone to site " + siteCalculated);
				// 412 with both site headers lets the client learn where to resend, unlike the 410
				// used for identity errors.
				userSiteError.status = 412;
				setXTravelerPreferredSite(userSiteError, userPreferredSite);
				setXTravelerRequiredSite(userSiteError, userRequiredSite);
				Stats.inc("Request.MismatchSite");
				return userSiteError;
			}
		}
		return null;
	}
	
	/**
	 * Check for X-TravelerPreferredSite in response.  Add if not there.
	 *
	 * @param userName user's canonical name
	 * @param sRes current valid response
	 */
	public void setXTravelerPreferredSiteIfNotSet(String userName, NTSServletResponseSerializable sRes) {
		//We shouldn't be here if we aren't installed LiveLL
		if (!Configuration.isInstallLotusLive()) {
			return;
		}
		if ((null == userName) || (null == sRes)) {
			return;
		}
		
		//Stub response may already contain the request preferred site so don't add the
		//same information if already present
		if ((null != sRes.headers) && (! sRes.headers.isEmpty())) {
			// Leaves a site header already written by validateSite untouched, which is why that
			// call must come first.
			if (sRes.headers.containsKey("X-TravelerPreferredSite")) {
				return;
			}
		}

		//Check for a preferred site.  If found add this to the response.
		int userPreferredSite = Dispatch.getNativeAccess().getUserPreferredSite(userName);
		setXTravelerPreferredSite(sRes, userPreferredSite);
	}
	
	private void setXTravelerPreferredSite(NTSServletResponseSerializable sRes, int userPreferredSite) {
		//Only set this on responses if 'we know where the user belongs'
		if (-1 == userPreferredSite) {
			return;
		}
		sRes.setHeader("X-TravelerPreferredSite", Integer.toString(userPreferredSite));
	}

	/**
	 * Check for X-TravelerRequiredSite in response.  Add if not there.
	 *
	 * @param userName user's canonical name
	 * @param sRes current valid response
	 */
	public void setXTravelerRequiredSiteIfNotSet(String userName, NTSServletResponseSerializable sRes) {
		//We shouldn't be here if we aren't installed LiveLL
		if (!Configuration.isInstallLotusLive()) {
			return;
		}
		if ((null == userName) || (null == sRes)) {
			return;
		}
		
		//Stub response may already contain the request required site so don't add the
		//same information if already present
		if ((null != sRes.headers) && (! sRes.headers.isEmpty())) {
			if (sRes.headers.containsKey("X-TravelerRequiredSite")) {
				return;
			}
		}

		//Check for a required site.  If found add this to the response.
		int userRequiredSite = Dispatch.getNativeAccess().getUserRequiredSite(userName);
		setXTravelerRequiredSite(sRes, userRequiredSite);
	}
	
	private void setXTravelerRequiredSite(NTSServletResponseSerializable sRes, int userRequiredSite) {
		//Only set this on responses if 'we know where the user belongs'
		if (-1 == userRequiredSite) {
			return;
		}
		sRes.setHeader("X-TravelerRequiredSite", Integer.toString(userRequiredSite));
	}
}
