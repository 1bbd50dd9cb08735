package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.Security;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordByDeviceID;
import com.pelrara.sync.db.queries.SelecttsAccountIDFromName;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.NonceCacheManager;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import lotus.domino.Document;

public class WorkManager_WebPages 
{	
	/**
	 * Work method to handle getManageSecurity 
	 * 
	 * @param sReq A serializable representation of the servlet request.
	 * @param sRes A serializable representation of the servlet response.
	 * @param dbInfo A pointer to a class with information about the mailbox.
	 * @throws PersistenceException - a serious problem with the DB or files
	 */
	protected void handleGetManageSecurity(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) 
		throws PersistenceException
	{
		protectAgainstXFSAttacks(sRes);

		// see if the user is allowed to manage the security of the device
		Set<String> devIdSet=PushServer.getInstance().getDevices(dbInfo.getTravelerUser());		

		if (Configuration.NTS_SERVLET_ALLOW_USER_MANAGE_SECURITY.getBoolean() && !devIdSet.isEmpty())
		{
			final StringBuilder sb=new StringBuilder(2048);
			
			// provide the generic HTML for the top of the page 
			appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_MANAGE_SECURITY", sReq.userLocale), ""/*new META tags*/);
			
			// give the user feedback, and initialize a few variables
			sb.append(MsgResource.getServletHTMLMessage
					  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", 
					   MsgResource.getDeviceMessage("ESM_WEB_STR_MANAGE_SECURITY_FOR_USER",
					     sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)),
					   ""/*content*/));			

			final Listener listener=ListenerStore.getInstance().getRecord(sReq.userId,sReq.deviceId);
			
			String safeRequestURI=getSafeRequestURI(sReq,sReq.requestURI); // get a safe request URI
			
			// if there is any work to do (based on a form submission), the following "if" statement is true
			if (null!=sReq.command && !sReq.command.isEmpty() && null!=sReq.flags && !sReq.flags.isClear() && null==sReq.formSubmitCancel) {
				String nonce;
				String nonceKey=sReq.userId+sReq.deviceId;
				
				sb.append("<hr/>");
				
				nonce=NonceCacheManager.getInstance().getNonce(nonceKey);
				if (null!=sReq.formSubmitOK || !"flagsAdd".equalsIgnoreCase(sReq.command)) {
					// carry out the command once it has been confirmed
					SecurityRecord secRecord;
					
					// if a security record could not be found, create one in memory
					secRecord=SecurityRecordStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
					if (null == secRecord) {
						secRecord = new SecurityRecord(sReq.userId, sReq.deviceId, null, null);
						// propagate the SMS address if possible
						if (null!=listener)
							secRecord.setSmsAddress(listener.getSmsAddress());
					}
					
					if (null == listener) {
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale),
								   "color-red", // CSS class name
								   MsgResource.getDeviceMessage("ESM_WEB_043_RESPONSE_NO_LISTENER", 
								                                sReq.userLocale, sReq.deviceId, sReq.userId)));			
					} else if ("flagsRemove".equalsIgnoreCase(sReq.command) && (null==secRecord.getRequesterID() || 1>secRecord.getRequesterID().length())) {
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", 
								                                sReq.userLocale),
								   "color-red", // CSS class name				
								   MsgResource.getDeviceMessage("ESM_WEB_043_RESPONSE_CLEARING_ADMIN_REQUESTED_ACTIONS_IS_NOT_PERMITTED", 
								                                sReq.userLocale)));
					} else if (!"POST".equalsIgnoreCase(sReq.method) && "flagsAdd".equalsIgnoreCase(sReq.command)) {
						// post method check
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", 
								                                sReq.userLocale),
								   "color-red", // CSS class name				
								   MsgResource.getDeviceMessage("ESM_WEB_043_RESPONSE_METHOD_NOT_POST", 
								                                sReq.userLocale)));
					} else if ((null==sReq.nonce || null==nonce || !sReq.nonce.equals(nonce)) && "flagsAdd".equalsIgnoreCase(sReq.command)) {
						// this fails if a nonce would be checked but it doesn't match
						if (XLog.isLoggable(XLog.FINE))
							XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2570, 0,
								"Request nonce ("+sReq.nonce+") is invalid.");
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", 
								                                sReq.userLocale),
								   "color-red", // CSS class name
								   MsgResource.getDeviceMessage("ESM_WEB_043_RESPONSE_NONCE_ERROR", 
								                                sReq.userLocale)));
					} else {
						// the nonce is ok, or the command is not flagsAdd and needs no nonce
						final SecurityRecord oldSecRecord=secRecord.clone();
						
						boolean bCommandExecuted=false;
						if ("flagsAdd".equalsIgnoreCase(sReq.command)) {
							// send the security flags to the device
							PushServer.getInstance().updateFlags(listener, sReq.flags, true, true, false);
								
							// update the security record
							secRecord.setTimeExecuted(0L);
							secRecord.setAppFlagsFailed((byte)0);
							secRecord.setReasonCode((byte)0);
							// set the requester if there are no security actions currently requested 
							if (0 == secRecord.getAppFlags())
								secRecord.setRequesterID(sReq.userId);
							secRecord.setTimeRequested(System.currentTimeMillis());
							secRecord.setAppFlags((byte)(secRecord.getAppFlags() | sReq.flags.security));
							
							// send an SMS message with the nonce if the device has an SMS address
							if (/* an SMS address exists */      (null!=secRecord.getSmsAddress() && !secRecord.getSmsAddress().isEmpty()) &&
								/* not only a deny access request */ (8!=sReq.flags.security) &&
								/* notification type bit 1 is not set */ (1!=(1 & listener.getNotificationType())))
								Security.sendSMSNonceMessage(secRecord, listener);							

							bCommandExecuted=true;
						} else if ("flagsRemove".equalsIgnoreCase(sReq.command)) {
							byte currentFlag;
							
							PushServer.getInstance().updateFlags(listener, sReq.flags, false, true, false);
							
							// update the security record as intended
							currentFlag = secRecord.getAppFlags();
							secRecord.setAppFlags((byte)(currentFlag ^ (currentFlag & sReq.flags.security)));
							if (0 == secRecord.getAppFlags() || 32 == secRecord.getAppFlags()) {
								// clear the values that are no longer needed 
								if (0 == secRecord.getAppFlags())
									secRecord.setTimeRequested(0L);
								secRecord.setTimeExecuted(0L);
								secRecord.setAppFlagsFailed((byte)0);
								secRecord.setReasonCode((byte)0);
								secRecord.setRequesterID(null);
							}
							
							bCommandExecuted=true;
						} else {
							sb.append(MsgResource.getServletHTMLMessage
									  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", 
									   MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", 
									                                sReq.userLocale),
									   "color-red", // CSS class name
									   MsgResource.getDeviceMessage("ESM_WEB_043_RESPONSE_UNKNOWN_COMMAND", 
									                                sReq.userLocale, sReq.command, sReq.deviceId)));
						}

						if (bCommandExecuted) {
							SecurityRecordStore.getInstance().saveRecord(secRecord);
							
							// log if needed
							XLogAuditRecord.auditDeviceSecurityChanged(oldSecRecord, secRecord);
							
							// redirect to give the feedback from this post
							sRes.redirectURL=safeRequestURI+"?"+"action"+"="+"getManageSecurity";
						} else
							sb.append("<br role=\"presentation\"/>");
					}
					
					if (null!=sRes.redirectURL) {
						if ("flagsAdd".equalsIgnoreCase(sReq.command)) {
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2668, 0,
										"Security flag was requested by the user: "+sReq.flags);
						} else {
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2672, 0,
										"Security flag was cleared by the user: "+sReq.flags);
						}
						return;
					}
				} else {
					// ask the user to confirm the requested security action
					
                    String requestActionString="";

                    // set up the action name
                    if (8==(8&sReq.flags.security)) 
                    	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_DENY_ACCESS", sReq.userLocale);  
                    if (4==(4&sReq.flags.security)) 
                    	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_STORAGE_CARD", sReq.userLocale);
                    if (2==(2&sReq.flags.security)) 
                    	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION", sReq.userLocale);
                    if (1==(1&sReq.flags.security)) 
                    	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE", sReq.userLocale);
	                if (2==(2&sReq.flags.security) && 4==(4&sReq.flags.security)) 
	                	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_AND_STORAGE_CARD", sReq.userLocale);
	                if (1==(1&sReq.flags.security) && 4==(4&sReq.flags.security)) 
	                	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_AND_STORAGE_CARD", sReq.userLocale);

					// provide feedback for the command - show this command (ask for confirmation)
					sb.append(MsgResource.getServletHTMLMessage
							  ("ESM_WEB_043_CONFIRMATION", 
							   MsgResource.getDeviceMessage("ESM_WEB_STR_CONFIRMATION_REQUIRED_WITH_DEVICE_ID", sReq.userLocale, sReq.deviceId),
							   "<b>"+MsgResource.getDeviceMessage("ESM_WEB_STR_SECURITY_ACTION_CONFIRMATION_DESCRIPTION", 
							                                      sReq.userLocale, requestActionString, sReq.deviceId, requestActionString)+"</b>",
							   safeRequestURI,
							   getTranslatedCommand(sReq.userLocale, sReq.command),
							   Utilities.convertBytesTo2CharStrings(sReq.flags.toByteArray(false)), 
							   sReq.deviceId, 
							   NonceCacheManager.getInstance().createNonce(nonceKey),
							   requestActionString,
							   MsgResource.getDeviceMessage("ESM_WEB_STR_CANCEL_REQUEST", sReq.userLocale)));
				}
				sb.append("<br role=\"presentation\"/>");
			}
			
			// look up the account ID of the user 
			SelecttsAccountIDFromName.ResultRow rr=SelecttsAccountIDFromName.getOneRow(dbInfo.getTravelerUser());
			TSSAccountID tssAccountId=null; 
			if (null!=rr)
				tssAccountId=new TSSAccountID(rr.tsAccountID);
			
			ProfileAccessor profileAccessor=null;

			if (!devIdSet.isEmpty())
			{
				// this error is harmless because we can interpret it from the code below as "no wipe is supported", so create a profile object to access
				try {
					profileAccessor=new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2746, 0,
							"could not get the device profile so assume that no wipe operations are supported.",e);
				}
			}

			// write out the security section of the allowed devices (as well as the description)
			Iterator<String> i=devIdSet.iterator();
			while (i.hasNext()) {
				String devId=i.next();
				String devDescription=devId;
				if (null!=tssAccountId) {
					// keep only the part of the device description before the first colon
					SelectDeviceRecordByDeviceID.ResultRow r = SelectDeviceRecordByDeviceID.getOneRow(tssAccountId.getValue(),devId);
					if (null!=r)
						devDescription = r.deviceDescription.split(":")[0]; //$NON-NLS-1$
				}			
				
				String statusMsgColor, statusMsg;
				SecurityRecord secRecord;
				boolean bIsSecurityLocked;
				byte flagsToClear, flagsToRequest;
				String str2BrTags="<br role=\"presentation\"/><br role=\"presentation\"/>";
				
				// if a security record could not be found, create one and save it
				secRecord=SecurityRecordStore.getInstance().getRecord(sReq.userId, devId);
				if (null == secRecord) {
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2771, 0,
							"no security record exists for device ID "+devId+", so one will be created");					
					secRecord = new SecurityRecord(dbInfo.getTravelerUser(), devId, null, null);
					final Listener existingListener=ListenerStore.getInstance().getRecord(sReq.userId,devId);
					if (null!=existingListener)
						secRecord.setSmsAddress(existingListener.getSmsAddress());
					SecurityRecordStore.getInstance().saveRecord(secRecord);
				}
				
				bIsSecurityLocked=SecurityRecordStore.getInstance().isLocked(secRecord);
				flagsToClear=secRecord.getAppFlags();
				flagsToRequest=0;
				
				if (null!=profileAccessor) {
					// determine which wipe actions the device supports
					Document profileDocument=null;
					try {
						profileDocument = profileAccessor.getProfileDocument("devprofile", devId);
						if (null!=profileDocument && profileDocument.isValid()) {
							// determine the wipe capability and consequently the flags it supports
							String devPWipeSupport=null;
							Value val=(new ContentStore()).getField(profileDocument, "devPwipeSupport");
							if (null!=val) {
								devPWipeSupport=val.toString();
								if (null!=devPWipeSupport) {
									// keep only the part of the string before the dot (if it exists)
									final int indexOfDot=devPWipeSupport.indexOf('.');
									if (-1!=indexOfDot)
										devPWipeSupport=devPWipeSupport.substring(0, indexOfDot);
								}
							}
							
							// compute the flags 
							if ("1".equals(devPWipeSupport))
								flagsToRequest=7;
							else if ("2".equals(devPWipeSupport))
								flagsToRequest=6;
							else if ("3".equals(devPWipeSupport))
								flagsToRequest=1;
							else if ("4".equals(devPWipeSupport))
								flagsToRequest=2;
							else if ("5".equals(devPWipeSupport))
								flagsToRequest=3;
						}
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2842, 0,
								"could not get the device profile for device "+devId+", so assume that no wipe operations are supported.",e);						
					} finally {
						if (null!=profileDocument)
							ContentStore.recycleDominoObject(profileDocument);
					}
				}
					
				// if the device is not locked, allow requesting a deny access
				if (!bIsSecurityLocked)
					flagsToRequest|=8;
				
				// do not offer to clear deny access on a locked device when other flags are set
				if (bIsSecurityLocked && 8!=flagsToClear && 8==(flagsToClear & 8))
					flagsToClear^=8;
				
				// do not offer actions that are already requested
				if (0!=flagsToRequest && 0!=flagsToClear)
					flagsToRequest^=flagsToClear;
				
				// clear unneeded bits defaulted when the data was pulled in if necessary 
				if (2==(flagsToRequest & 2) && 1==(flagsToClear & 1))
					flagsToRequest^=2;
				if (2==(flagsToClear & 2) && 1==(flagsToClear & 1))
					flagsToClear^=2;
				if (bIsSecurityLocked && 8==(flagsToRequest & 8))
					flagsToRequest^=8;
				
				if (bIsSecurityLocked) {
					String flagsPendingStr, requesterStr;
					boolean bFlagsCanBePending;

					statusMsgColor="color-red"; // CSS class name
					flagsPendingStr=null;
					bFlagsCanBePending=true;
					if (flagsToClear==5) {
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_AND_STORAGE_CARD", sReq.userLocale);
					} else if (flagsToClear==6) {
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_AND_STORAGE_CARD", sReq.userLocale);
					} else if (flagsToClear==1)
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE", sReq.userLocale);
					else if (flagsToClear==2)
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION", sReq.userLocale);
					else if (flagsToClear==4)
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_STORAGE_CARD", sReq.userLocale);
					else {
						// deny access is never shown as pending
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_DENY_ACCESS", sReq.userLocale);
						bFlagsCanBePending=false;
					}
					
					requesterStr=secRecord.getRequesterID();
					if (null!=requesterStr && !requesterStr.isEmpty()) // show the normalized requester address
						requesterStr=StringUtil.normalizeCanonicalAddress(requesterStr);
					else // no requester recorded, so show "administrator"
						requesterStr=MsgResource.getDeviceMessage("ESM_WEB_STR_ADMINISTRATOR", sReq.userLocale);

					if (/* multiple things are requested */ (flagsToClear==5 || flagsToClear==6)) {
						if (0L!=secRecord.getTimeExecuted()) {
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_PLURAL_ACKNOWLEDGED",
								   sReq.userLocale, 
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())), 
								   requesterStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeExecuted())));
						} else if (bFlagsCanBePending)
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_PLURAL_PENDING",
								   sReq.userLocale,
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())),
								   requesterStr);
						else
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_PLURAL_NOT_PENDING",
								   sReq.userLocale,
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())),
								   requesterStr);
					} else {
						if (0L!=secRecord.getTimeExecuted()) {
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_SINGULAR_ACKNOWLEDGED",
								   sReq.userLocale, 
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())), 
								   requesterStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeExecuted())));
						} else if (bFlagsCanBePending)
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_SINGULAR_PENDING",
								   sReq.userLocale,
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())),
								   requesterStr);
						else
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_SINGULAR_NOT_PENDING",
								   sReq.userLocale,
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())),
								   requesterStr);
					}
				} else {
					statusMsgColor="color-green"; // CSS class name
					statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_NO_FLAGS", sReq.userLocale);
				}
				
				// device name and description
				sb.append(MsgResource.getServletHTMLMessage
						  ("ESM_WEB_043_DEVICE_NAME_AND_DESCRIPTION", 
						   MsgResource.getDeviceMessage("ESM_WEB_STR_DEVICE_WITH_COLON_WITH_DESCRIPTION_WITH_DEVICE_ID", 
						                                sReq.userLocale, devDescription, devId)));
				
				// status message
				sb.append(MsgResource.getServletHTMLMessage
						  ("ESM_WEB_043_DEVICE_SECTION_TITLE", 
						   MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS", sReq.userLocale)));			
				sb.append(MsgResource.getServletHTMLMessage
						  ("ESM_WEB_043_STATUS", 
						   statusMsgColor,
						   statusMsg));
				
				// request a command, if there should be some commands
				if (0!=flagsToRequest) {
					ChangeFlags cfRequest;
					cfRequest = new ChangeFlags();
					
					// request a command
					sb.append(MsgResource.getServletHTMLMessage
							  ("ESM_WEB_043_DEVICE_SECTION_TITLE", 
							   MsgResource.getDeviceMessage("ESM_WEB_STR_REQUEST_SECURITY_ACTION", sReq.userLocale)));			
		
					if (1==(1 & flagsToRequest) && 4==(4 & flagsToRequest)) {
						cfRequest.security=5;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_AND_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_AND_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}
					if (2==(2 & flagsToRequest) && 4==(4 & flagsToRequest)) {
						cfRequest.security=6;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_AND_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_AND_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}
					if (1==(1 & flagsToRequest)) {
						cfRequest.security=1;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}
					if (2==(2 & flagsToRequest)) {
						cfRequest.security=2;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}
					if (4==(4 & flagsToRequest)) { // any not-conventional commands (like wipe storage card) can go last
						cfRequest.security=4;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}
					if (8==(8 & flagsToRequest)) {
						cfRequest.security=8;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_DENY_ACCESS", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_DENY_ACCESS_DESCRIPTION", sReq.userLocale)));			
						sb.append(str2BrTags);
					}
					
					// remove the last two <br/> tags
					if (str2BrTags.length()<sb.length())
						sb.setLength(sb.length()-str2BrTags.length());
				}
		
				// to clear something, there must be a requester ID, and if so, give the user an option to halt a command
				if (0!=flagsToClear && null != secRecord.getRequesterID() && !secRecord.getRequesterID().isEmpty()) {
					ChangeFlags cfClear;
					cfClear = new ChangeFlags();
					
					// clear a command
					sb.append(MsgResource.getServletHTMLMessage
							  ("ESM_WEB_043_DEVICE_SECTION_TITLE", 
							   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_SECURITY_ACTION", sReq.userLocale)));
					if (1==(1 & flagsToClear) && 4==(4 & flagsToClear)) {
						cfClear.security=5;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId,
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_DEVICE_AND_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_DEVICE_AND_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}
					if (2==(2 & flagsToClear) && 4==(4 & flagsToClear)) {
						cfClear.security=6;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId,
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_APPLICATION_AND_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_APPLICATION_AND_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}
					if (1==(1 & flagsToClear) && 4!=(4 & flagsToClear)) {
						cfClear.security=1;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId,
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_DEVICE", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_DEVICE_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}
					if (2==(2 & flagsToClear) && 4!=(4 & flagsToClear)) {
						cfClear.security=2;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId,
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_APPLICATION", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_APPLICATION_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}
					if (4==(4 & flagsToClear) && 1!=(1 & flagsToClear) && 2!=(2 & flagsToClear)) { // any not-conventional commands (like wipe storage card) can go last
						cfClear.security=4;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}
					if (8==(8 & flagsToClear) && 1!=(1 & flagsToClear) && 2!=(2 & flagsToClear) && 4!=(4 & flagsToClear)) {
						cfClear.security=8;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_DENY_ACCESS", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_DENY_ACCESS_DESCRIPTION", sReq.userLocale)));
						sb.append(str2BrTags);
					}		
					
					// remove the last two <br/> tags
					if (str2BrTags.length()<sb.length())
						sb.setLength(sb.length()-str2BrTags.length());
				}
				
				// write out an empty line
				sb.append("<br role=\"presentation\"/>");
			}
			
			// provide the generic HTML for the bottom of the page 
			appendGenericPost(sb, sReq, "getManageSecurity"/*set up the form to invoke this command when submitted*/);	
	
			// translate the HTML string to bytes in the response object
			WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");

			checkForMissingBody(sReq,sRes);
        } else {
        	// translate the HTML string to bytes in the response object
        	WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale), "text/html; charset=UTF-8", "text/html");
        	sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE",
        			"getManageSecurity is disabled"); //$NON-NLS-1$ //$NON-NLS-2$
        	sRes.status=HttpServletResponse.SC_BAD_REQUEST;
        }
	}
}
