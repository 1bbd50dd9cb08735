package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionLogon;
import com.pelrara.sync.TSS.Action.ActionLogonResponse;
import com.pelrara.sync.TSS.Action.ActionLogout;
import com.pelrara.sync.TSS.Action.ActionMgrLocal2;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionRetrieveFullItem;
import com.pelrara.sync.TSS.Action.ActionView;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.ExtRoutine.ExtRoutine;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.SyncMLDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncEmail;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordID;
import com.pelrara.sync.db.queries.SelectDevicesByAccountID;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.VersionString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.MessagingException;

/**
 * Handles Traveler Companion retrieve and send requests over a local action manager session.
 */
public class CompanionRetrieveSendSession extends SyncSessionCommon 
							   			  implements ActionProcessor
{   
	  /**
	   * Header in the request body that carries the Base64-encoded password used for encryption.
	   */
	   public static final String HEADER_X_IBM_PENC = "X-IBM-PENC:";
	   
	   /**
	    * Encryption error codes for which the fields in filteredIDs are filtered
	    * out during conversion of the message.
	    */
	   private static final List<String> errorsToFilter = 
				Arrays.asList(new String[] { Short.toString((short) 8),
									 		 Short.toString((short) 32),
									 		 Short.toString((short) 35) });
	   
	   /**
	    * Field IDs dropped from the converted message when the mail's X-IBM-ENCRYPT-ERROR value is
	    * one of errorsToFilter. They pass as the last argument to ConvertTSSMime.toRFC822.
	    */
	   private static final List<Integer> filteredIDs = 
			   Arrays.asList(new Integer[] { -244, -245, -240, -241, -237, -238, 
					   						 -239, -254, -242, -246, -247, -251, 
					   						 -250, -236, -276, -253, -255, -288 });
	   /**
	    * An empty list passed in place of filteredIDs, so conversion then keeps every field.
	    */
	   private static final List<Integer> noFilteredIDs = Collections.emptyList();
	   
		/**
		 * This enum is used to indicate why this code failed
		 */
		private enum eFailReason
		{
			/**
			 * There was no failure
			 */
			NO_FAIL,			
			/**
			 * The login failed
			 */
			LOGIN_FAILURE,
			/**
			 * Delete operation was pending
			 */
			DELETE_PENDING,
			/**
			 * Sync operation was pending
			 */
			SYNC_PENDING,
			/**
			 * Send operation failed
			 */
			SEND_FAILED,
			/**
			 * Retrieve operation failed
			 */
			RETRIEVE_FAILED,
			/**
			 * Outdated Companion code is in use.
			 */
			DOWNLEVEL_COMPANION
		}
	
	   // Variables associated with session 
		protected ActionLogonResponse	logonResponse		= null;
		protected HTTPActionMgr			amgr				= null;	// local action manager to use
	
		protected NTSServletRequestSerializable   req;
		protected NTSServletResponseSerializable  res;
		private String						responseErrorMessage	= null;
	
		protected CompanionRetrieveSendSession(){
			// Every session gets its own local action manager. Actions added to it come back
			// through receiveAction.
			amgr  = new ActionMgrLocal2(this).getApplicationActionMgr();
		}
		
		public static CompanionRetrieveSendSession getNewInstance(){
			return new CompanionRetrieveSendSession();
		}

		@Override
		public String getUserName() {
			if(null == req){
				return null;
			}

			return req.userId;
		}
		
		@Override
		public String getDeviceName() {
			if(null == req){
				return null;
			}

			return req.deviceId;
		}

		/**
		 * The request and response are kept in fields for the handlers. run fills in the response,
		 * and setupFailureResponse then adjusts it for any failure.
		 */
		public void handleRequest(NTSServletRequestSerializable _req, NTSServletResponseSerializable _res){
			req = _req;
			res = _res;
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
				         "handleRequest", 169, 0, req);
			}
			eFailReason fail = run();

			setupFailureResponse(fail);

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
				         "handleRequest", 173, 0, res);
			}
			  
		   }  
		  
		   /**
		    * If we are returning 200 as an http response, but failing an operation from the perspective
		    * of the protocol, we need to report back to the device that we are failing the request.
		    * If the device supports encryption failover, then we will tell the failing device that they
		    * can leave us alone, since this is an error scenario.
			 * @param fail an error code indicating the reason why we are failing the device request
			 */
			private void setupFailureResponse(eFailReason fail) {
				if (eFailReason.NO_FAIL != fail) {
					// Only the first failure rewrites the status. If a handler has already set a
					// non-200 code, its headers and status are kept. DOWNLEVEL_COMPANION is
					// excluded because handleRetrieve deliberately forces 200 so the replacement
					// mail body reaches the client.
					if(res.status == javax.servlet.http.HttpServletResponse.SC_OK && eFailReason.DOWNLEVEL_COMPANION != fail) {
						// this is the first error - Set the text for the error message, and make the response code a 500
						res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Failed for reason " + fail);
						res.status = javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;	//we are setting up for a failure
						// A new 500 from this point must not also tell the device to ignore
						// failover, so the flag is reset before the failover check below.
						res.isAllowedXIgnoreFailover = false;	//override whatever was already set
					}

			
					//If encryption failover is allowed, send back a response that makes sure that the device knows not to bother with us.
					if (res.isAllowedXIgnoreFailover && !Dispatch.isQuitRequested()) {
					   	//set up the correct error message to send back
						if (eFailReason.DOWNLEVEL_COMPANION == fail) {
		 	    			TravelerServletUtil.addXIgnoreFailover(res, true);
	 	    			} else if ((eFailReason.SEND_FAILED == fail) ||
	 	    					   (eFailReason.RETRIEVE_FAILED == fail)) {
		 	 	    		//For some encryption error codes, tell the device to ignore failover
	 		    			if (null != res.headers && !res.headers.isEmpty()) {
	 		    				String errorEncryptStr = res.headers.get("X-IBM-ENCRYPT-ERROR");
	 		    				if (null != errorEncryptStr && !errorEncryptStr.isEmpty()) {
	 		    					try {
	 		    						int errorCode = Integer.parseInt(errorEncryptStr);
	 		    						
	 		    						// Only these encryption error codes turn a send or
	 		    						// retrieve failure into an ignore-failover response. Any
	 		    						// other code, or a value that does not parse, leaves the
	 		    						// flag unset.
	 		    						if (8 == errorCode ||
	 		    							32 == errorCode ||
	 		    							33 == errorCode) {
	 		    							TravelerServletUtil.addXIgnoreFailover(res, true);
	 		    						}

	 		    					} catch (Exception ignore) {
	 		    						if(XLog.isLoggable(XLog.FINE)){
	 		    			        		XLog.zIMPLfine("com.pelrara.sync.servlet", "CompanionRetrieveSendSession", 
	 		    			        				       "setupFailureResponse", 221, 0, "Exception trying to parse and handle encryption error code " + errorEncryptStr, ignore);
	 		    			        	}
	 		    					}
	 		    				}
	 		    			}
	 	    			}
					}

					//If we failed for a reason that should display to the client, replace the 200 content that would otherwise be returned
					if (null != responseErrorMessage && !responseErrorMessage.isEmpty()) {
						//wipe out whatever content may have already been placed into the stream
						res.contentType = "text/plain; charset=UTF-8";	//$NON-NLS-1$
						// The plain-text message replaces any SyncML or other body already
						// written, and the content type is switched to match.
						res.body = StringUtil.safeGetBytes(responseErrorMessage, "UTF-8");
					}
					
			       	if (XLog.isLoggable(XLog.FINE)) {
	        			XLog.zIMPLfine("com.pelrara.sync.servlet", "CompanionRetrieveSendSession", 
	        			       "setupFailureResponse", 233, 0, "Encryption failure: eFailReason=" + fail + 
			        				", HTTP response code=" + res.status + ", msg=" + responseErrorMessage);
					}
				}
			}
   
		   /** 
		    * The process job performing the server-device synchronization
		    */
		   public eFailReason run() {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLentering("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
					         "run", 245, 0);
				}
				eFailReason resultRc = eFailReason.NO_FAIL;
				boolean logonGateHeld = false;
	
				try {
					// Make sure no account reset is in progress for this user before starting
					int rc = LogonGate.getInstance().startDSLogon(req.userId);
					logonGateHeld = (0 == rc);
	
					// A non-zero result means an account reset is in progress for this user. The
					// request ends before logon, so completeDSLogon is never reached on this path.
					if (0 != rc) {
						responseErrorMessage = MsgResource.getDeviceMessage("ESM_AUTH_ACCOUNT_BEING_RESET", req.userLocale);	//Delete pending message
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
							         "run", 259, 0, eFailReason.DELETE_PENDING + " (DELETE_PENDING)", responseErrorMessage);
						}
						return eFailReason.DELETE_PENDING;
					} else if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
					         "run", 263, 0, "Passed the LogonGate, so starting");
					}

					
					//if the companion device sends without a valid device ID, use the device
					//already registered for this account instead
					if (536870912L == req.requestAction &&
					   !req.hasValidDeviceId()) {
						// A send without a valid device ID takes the device name of one device row
						// registered for the account. If no account ID is found (-1) or no row
						// exists, deviceId stays as sent and doLogin rejects the request.
						long accountId = UserCacheManager.getInstance().getAccountId(req.userId);
						if (-1L != accountId) {
							SelectDevicesByAccountID.ResultRow device = SelectDevicesByAccountID.getOneRow(accountId);
							if (null != device) {
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
				    					         "run", 280, 0, 
				    					         "Companion device is asking to send an encrypted message but not using a valid Device ID (" + req.deviceId + ").  Found device " + device.deviceDescription + " with ID " + device.deviceName + " to use instead.");
								}
								req.deviceId = device.deviceName;
							}
						}
					}
					
					// This must follow the device ID substitution above, so the request starts
					// with the resolved ID.
					super.startRequest(req.deviceId);
					
					String password = req.password;
					
					//check to see if PENC was supplied
					String penc = StringUtil.getHeaderValue(req.body, HEADER_X_IBM_PENC);
					if (null != penc && !penc.isEmpty()) {
						try {
							// A non-empty PENC header in the body overrides the request password
							// as the encryption password. If decoding fails, the request password
							// is kept and only an error is logged.
							password = new String(Base64.decode(penc), "UTF-8");
						} catch (Exception e) {
							if (XLog.isLoggable(XLog.SEVERE)) {
				        		XLog.zIMPLerror("com.pelrara.sync.servlet", "CompanionRetrieveSendSession", 
				        			            "run", 302, 0, "Error trying to decode PENC.", e);
				        	}
						}
					}

					// Log on the user and create a session
					boolean login_ok = doLogin(req.userId, req.deviceId, amgr, password);
	
					//Inform the LogonGate that I am done attempting to start my sync process
					LogonGate.getInstance().completeDSLogon(req.userId);
					logonGateHeld = false;
	
					// completeDSLogon is always called after doLogin, whether the logon succeeded
					// or failed, so the gate is released before any early return.
					if (!login_ok) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
							         "run", 310, 0, eFailReason.LOGIN_FAILURE + " (LOGIN_FAILURE)");
						}
						return eFailReason.LOGIN_FAILURE;
					} else if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
						         "run", 314, 0, "Logon success");
					}
	
					amgr.setSessionId(logonResponse.getTicket());
	
					SessionInfo session = amgr.getSession();
	
					// When the action manager has no session, it is looked up by the TSS session
					// ID. A reaped session ends the request as LOGIN_FAILURE with the
					// session-expired message.
					if (null == session) {
						String sid = amgr.getTssSessionId();
						session = com.pelrara.sync.TSS.AppSrv.SIServer.sessionMgr.lookupBySessionId(sid);
						if (session == null) {
							// drop the request which came for invalid SESSION id.
							if (XLog.isLoggable(XLog.FINE)) {
			        			XLog.zIMPLfine("com.pelrara.sync.servlet", "CompanionRetrieveSendSession", 
			        									   "run", 329, 0, "Invalid SessionID received sid=" + sid);
			        		}
			        		
							// send back a message indicating that the session has expired
			        		responseErrorMessage = MsgResource.getDeviceMessage("ESM_AUTH_SESSION_EXPIRED", req.userLocale);
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
								         "run", 331, 0, eFailReason.LOGIN_FAILURE + " (LOGIN_FAILURE)", "Invalid SessionID received sid=" + sid, responseErrorMessage);
							}
							return eFailReason.LOGIN_FAILURE;
						}

						// set session Info in Handler
						amgr.setSession(session);
					}
					
					ThreadPool.getInstance().setThreadData(ThreadPool.THREAD_TYPE_DS, req.operationKey, "sessionId", amgr.getTssSessionId());	//$NON-NLS-1$
					
					// session is never null at this point, because a null lookup result returned
					// above.
					if (null != session) {
						DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
			        	String calculatedLoginName = WorkManager.getLogonNameForClientConfig(req, dbInfo, true);
						session.setHttpLoginName(calculatedLoginName);
					}
					
					// 268435456L is retrieve, 536870912L is send
					if (268435456L == req.requestAction) {
						resultRc = handleRetrieve();
					} else if (536870912L == req.requestAction) {
						resultRc = handleSend();
					} else if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
									 "run", 362, 0, "action " + Actions.getActionsString(req.requestAction) + " is not implemented.");
					}
	
					//Update "X-IBM-PW-EXPIRATION" header
					updatePasswordExpirationHeader();
					
		            // Logout is queued only on the normal path. An exception skips it and falls
		            // through to the finally block.
		            amgr.add(new ActionLogout());		    
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)){
						XLog.zIMPLerror("com.pelrara.sync.servlet", "CompanionRetrieveSendSession", "run", 372, 0,
								"Error running a device sync", e);
					}
					if (eFailReason.NO_FAIL == resultRc) {
						resultRc = (536870912L == req.requestAction) ? eFailReason.SEND_FAILED : eFailReason.RETRIEVE_FAILED;
					}
				} finally {
					if (logonGateHeld) {
						LogonGate.getInstance().completeDSLogon(req.userId);
					}
					//null this out - we are no longer allowed to use this request
					if (null != amgr) {
						// Clearing amgr in finally makes this instance unusable after one run, so
						// handleRequest must not be called twice on the same object.
						amgr = null;
					}
					
					setIsCompleted();
				}
	
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
					         "run", 384, 0, resultRc);
				}

				// An exception inside the try returns SEND_FAILED or RETRIEVE_FAILED unless a
				// failure was already set, so setupFailureResponse reports it.
				return resultRc;
		   }   
		   
		   /**
		    * Gets the device password policy from the device profile and sets it in the X-IBM-PW-EXPIRATION 
		    * header. A single comma-delimited string is written - the first entry is the EnableDevPassword 
		    * value and the second entry is the MaxInactivityTimeout value. 
		    */
		   private void updatePasswordExpirationHeader(){
				   final long svrResponseSc = 200;
				   String pwPolicyValue = null;
				   
				   // The policy header is added only to successful (200) responses. Errors leave
				   // X-IBM-PW-EXPIRATION unset.
				   if (res.status == svrResponseSc){
					   Map<String, Object> policyPrefs = null;
					   
					   DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
					   if (null != dbInfo) {
						   try {
							   DominoDeviceProfileAccess profileReq = new DominoDeviceProfileAccess(dbInfo);

							   Set<String> deviceSet = new HashSet<String>();
							   deviceSet.add(req.deviceId);

							    Map<String, Map<String, Object>> allPrefs =
							    	profileReq.getAllDeviceFilters(req.userId, req.deviceType, deviceSet, 
							    		dbInfo.getServer(), dbInfo.getPath(), ActionConstants.SyncProtocol.ACTIVESYNC, false);
							    // A missing entry for this device, or a non-numeric policy value,
							    // throws. It is caught below and the header is then omitted.
							    policyPrefs = allPrefs.get(req.deviceId);
							    String pwEnabled = (String)policyPrefs.get(DevProfileConstants.EnableDevPassword[0]);
							    String pwInactivity = (String)policyPrefs.get(DevProfileConstants.MaxInactivityTimeout[0]);
							   
							    if(XLog.isLoggable(XLog.FINEST)){
							    	XLog.zIMPLfinest("com.pelrara.sync.servlet", "CompanionRetrieveSendSession", 
								        				       "updatePasswordExpirationHeader", 421, 0, 
								        				       DevProfileConstants.EnableDevPassword[0] + " = " + pwEnabled + ", " +
								        				       		DevProfileConstants.MaxInactivityTimeout[0] + " = " + pwInactivity );
							    }

							    // The header carries two integers, enabled flag first and
							    // inactivity timeout second, for example "1,15".
							    pwPolicyValue = ((Integer.parseInt(pwEnabled)) + "," + (Integer.parseInt(pwInactivity)));

							    res.setHeader("X-IBM-PW-EXPIRATION", pwPolicyValue);
						   	} catch (Exception e) {
								if(XLog.isLoggable(XLog.WARNING)){
						            XLog.zIMPLwarning("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
						                        "updatePasswordExpirationHeader", 429, 0,
						                        "Error getting security policy information for Traveler Companion request.", e);
						        }
					        }
					   }
				   }

		   if(XLog.isLoggable(XLog.FINEST)){
		           XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
		                           "updatePasswordExpirationHeader", 434, 0,
		                            "X-IBM-PW-EXPIRATION=" + pwPolicyValue);
		   }   
		   }

		   private eFailReason handleSend() throws IOException, MessagingException{
				if (XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLentering("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
					         "handleSend", 439, 0);
				}
				eFailReason rc = eFailReason.NO_FAIL;
			 	ActionObject ao;
			 	UpdateEMail ue = ConvertTSSActiveSyncEmail.fromActiveSyncSendMail(req,amgr.getSession());

			 	// The action type is overridden to -32 before the mail action is sent.
			 	ue.getActionObject().setActionType(ActionConstants.ACTION_INSERT_RECORD);
	            
				amgr.sendAction(((ActionView)ue).getActionObject());
	    	       
				// sync all records to server
				amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
	            
				ao = receiveAction();
				// -36 is the acknowledgement type. Any other reply is treated as a failed send.
				if (ao.getActionType() == ActionConstants.ACTION_ACK_LAST_RECORD_SENT) {
		               ActionAckLastRecordSent aalrs =	new ActionAckLastRecordSent(ao);
		               
		               for (int i = 0; i < aalrs.getRecordIDCount(); i++) {
		            	   String ackFlag = aalrs.getAckFlag(i);
		            	   String errorMsg = aalrs.getMessage(i);
		            	   // An empty or "U" flag with no message counts as success. Any other
		            	   // flag, or a message of any kind, is treated as the first error and
		            	   // ends the loop.
		            	   if("".equals(ackFlag) || "U".equals(ackFlag)) {	
		            		   //If we see this flag but not a real error, just continue to the next ack entry.
		            		   if(null == errorMsg || errorMsg.isEmpty()) {	
		            			   continue;
		            		   }
		            	   }
		            	   // break out of the loop on the first error to set the right error response back to Traveler Companion
		            	   String msg = "Unable to send mail.  Ack flag: " + ackFlag + ".  Message: " + errorMsg;
		               	   if (XLog.isLoggable(XLog.FINE)){
		               		XLog.zIMPLfine("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
							         "handleSend", 470, 0, msg);
		               	   }
		               
		               	   res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
		               	   // add error status to differentiate http error
		               	   res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Unable to send mail");
		               	   res.status = javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		               	   res.isAllowedXIgnoreFailover = false;
		               	   
		               	   // With a null message the 500 status and headers above still apply, but
		               	   // rc stays NO_FAIL.
		               	   if (null != errorMsg) {
		               		   String errno = "0";	//$NON-NLS-1$
		               		   // A message such as "!LNT35:text" gives errno "35" and the message
		               		   // "text". Without a colon at index 1 or later, errno stays "0" and
		               		   // the whole message is kept.
		               		   if (errorMsg.startsWith("!LNT")) {	//$NON-NLS-1$
		               			   //the error has already been formatted
		               			   int end = errorMsg.indexOf(':');
		               			   
		               			   if (end > 0) {
			               			   errno = errorMsg.substring(4, end);
			               			   errorMsg = errorMsg.substring(end + 1);
		               			   }
		               		   }
		               		   res.setHeader("X-IBM-ENCRYPT-ERROR", errno);
		               		   responseErrorMessage = errorMsg;
		               		   rc = eFailReason.SEND_FAILED;
		               	   } //else we will use the default error set above
		               	   break;
		               }
		        } else {
		        	String msg = "Unable to send mail.  Action type: " + ao.getActionType();
	            	if (XLog.isLoggable(XLog.FINE)){
	            		XLog.zIMPLfine("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
					         "handleSend", 449, 0, msg);
	            	}
	        	    res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
	        	    //do not fail over
	        	    res.status = javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	        	    res.isAllowedXIgnoreFailover = false;
	        	    rc = eFailReason.SEND_FAILED;
		        }
	            
		        if (XLog.isLoggable(XLog.FINEST)){
		        	XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
					         "handleSend", 503, 0, res.status, rc);
		        }
		        
		        return rc;
		   }
		   
		   
		   /**
		    * handleRetrieve retrieves the item with the luid and returns it in a syncml
		    * document.  The luid is of the form folder:message key.
		    * 
		    */
		   protected eFailReason handleRetrieve() throws IOException {
				if (XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLentering("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
					         "handleRetrieve", 512, 0, "fileName=" + req.fileName);
				}

		   	    boolean fetchOk = false;
		   	    boolean companionOk = true;
		   	    String status = null;
		   	    String data = null;
		   	    
		   	    String luid = req.fileName;
				// With no LUID, no lookup is made and the SyncML response carries only the status
				// text.
				if (luid == null) {
					status = "No LUID specified";
					if (XLog.isLoggable(XLog.SEVERE)){
						XLog.zIMPLerror("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
					         "handleRetrieve", 523, 0, status);
					}
				} else {
					UpdateEMail email = null;
					//will check this flag later to tell the difference between deleted and moved
					boolean isDeviceRecIdNullButMappingRecordExists = false;
					
					//request HTML, encrypted and untruncated mail
					updateMailSyncOptions();
					amgr.add(new ActionRetrieveFullItem("EMail", "*", luid));

					ActionObject ao = receiveAction();
					// Each retrieve answers with the item action followed by one more action. The
					// second is read off the queue so later receiveAction calls stay in step.
					if (!ao.isEndOfSequenceEx()) {
						//accept an update (-32) or add (-31) record action for a mail item
						if (ao.getInfoTypeID() == ActionConstants.FIELD_TYPE_EMAIL_ID
								&& (ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD || ao.getActionType() == ActionConstants.ACTION_UPDATE_RECORD)) {
							email = new UpdateEMail(ao);
						}

						//discard the next action
						receiveAction();
					}

					//The item was not found on the first try - look up the device record ID mapped to
					//the number after the colon and retry with it
					if (null == email) {
						// For example, with LUID "12:345" the value 345 is looked up in the device
						// record mapping for this account and device.
						int indexColon = luid.indexOf(':');

						if (-1 != indexColon) { //only check here if we were passed a luid that has a colon
							try {
								long luidWithoutFolder = Long.parseLong(luid.substring(indexColon + 1));
								SelectDeviceRecordID.ResultRow rr = SelectDeviceRecordID.getOneRow( amgr.getSession().getAccountID().getValue(),
																									luidWithoutFolder,
																									amgr.getSession().getDeviceID().getValue());
								
								// A mapping row whose deviceRecId is null means the item moved but
								// is not yet on the device in its new folder. That case gets its
								// own status message below.
								isDeviceRecIdNullButMappingRecordExists = ((null != rr) && (null == rr.deviceRecId));
								//we will have to go try again with a different luid if the record was found with a different device record ID
								if ( (null != rr) &&
									 (null != rr.deviceRecId) &&
									 !luid.equals(rr.deviceRecId) ) {
									if (XLog.isLoggable(XLog.FINER)){
										XLog.zIMPLfiner("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
									         "handleRetrieve", 574, 0,
															  "Could not find luid " + luid + ", but we looked up " + luidWithoutFolder +
															  " and found " + rr.deviceRecId + ", so trying again");
									}
									amgr.add(new ActionRetrieveFullItem("EMail", "*", rr.deviceRecId));

									ao = receiveAction();
									if (!ao.isEndOfSequenceEx()) {
										//accept an update (-32) or add (-31) record action for a mail item
										if (ao.getInfoTypeID() == ActionConstants.FIELD_TYPE_EMAIL_ID
												&& (ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD || ao.getActionType() == ActionConstants.ACTION_UPDATE_RECORD)) {
											email = new UpdateEMail(ao);
										}

										//discard the next action
										receiveAction();
									}
								}
							} catch (DBConnectionsAllUsedException e) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
											"handleRetrieve", 596, 0, e);
								}
							} catch (PersistenceException e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
											"handleRetrieve", 600, 0, e);
								}
							} catch (NumberFormatException nfe) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
										         "handleRetrieve", 604, 0, "LUID " + luid + " after the colon was not a number", nfe);
								}
							}
						}
					}
					
					if (null != email) {
						companionOk = validateCompanionLevel(email);
						String encryptErr = String.valueOf(email.findFieldValue(ActionConstants.FIELD_EMAIL_ENCRYPT_ERROR_ID));
						// The filter choice relies on validateCompanionLevel having run first,
						// since a back-level client gets code 35 written into X-IBM-ENCRYPT-ERROR.
						// That code is in errorsToFilter, so the listed field IDs are then dropped
						// from the RFC822 output.
						List<Integer> filterIDs = (errorsToFilter.contains(encryptErr)) ? filteredIDs : noFilteredIDs;
						
						try {
							// An empty HTML text field selects plain text for the RFC822
							// conversion.
							boolean useHtmlText = (email.getFieldValue("Email Html Text").length() > 0);

							data = ConvertTSSMime.toRFC822(email, req.deviceType, TimeZone.getDefault(),
										useHtmlText, null, filterIDs);
							
							List<AttachmentObj> listAttachments = email.getAttachments();
	                		if ((null != listAttachments) &&
	                			!listAttachments.isEmpty()) {
	                			Iterator<AttachmentObj> iterator = email.getAttachments().iterator();
	                			
	                			while(iterator.hasNext()) {
	                				AttachmentObj attachment = iterator.next();
	                				//collect the streamed data of streamable attachments for the response
	                				if (attachment.isStreamable() &&
	                					(null != attachment.getStreamedDataInfo())) {
	                					//allocate the list now that the first entry will go in
			                			if (null == res.bodyStreamedDataInfo) {
			                				res.bodyStreamedDataInfo = new ArrayList<>();
			                			}
			                			res.bodyStreamedDataInfo.add(attachment.getStreamedDataInfo());
	                				}
	                			}
	                		}
							
							fetchOk = true;
						} catch (Exception e) {
							status = "Error creating RFC822 mail data for LUID " + luid;

							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.servlet", "CompanionRetrieveSendSession", "handleRetrieve", 648, 0,
										status, e);
							}
						}
			        } else if (null == com.pelrara.sync.TSS.AppSrv.SIServer.sessionMgr.lookupBySessionId(amgr.getTssSessionId())) {
			        	status = "Could not find mail for LUID " + luid + " because the session has been reaped";
			        	if(XLog.isLoggable(XLog.FINER)){
				        	XLog.zIMPLfiner("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
									         "handleRetrieve", 657, 0, status);
			        	}
			        } else if (isDeviceRecIdNullButMappingRecordExists) {
			        	status = "Could not find mail for LUID " + luid + " because the item has been moved and has not yet been added to the device in the new folder";
			        	if(XLog.isLoggable(XLog.FINE)){
				        	XLog.zIMPLfine("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
									         "handleRetrieve", 663, 0, status);
			        	}
			        } else {
			        	status = "Could not find mail for LUID " + luid;
			        	if (XLog.isLoggable(XLog.SEVERE)) {
			        		XLog.zIMPLerror("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
			         "handleRetrieve", 668, 0, status);
			        	}	
					}
				}

				org.w3c.dom.Document respDoc = SyncMLDTD.DTD.newDocument();

				// A successful fetch always leaves status null. Any status text produces the error
				// form holding only the Status element.
				if ((status == null) && fetchOk) {
	    			org.w3c.dom.Element respSyncBody = SyncMLDTD.DTD.makeSubelement(respDoc
		       	    	    .getDocumentElement(), "SyncBody", "syncml:syncml");

		           	SyncMLDTD.DTD.makeSubelement(respSyncBody, "Status", "syncml:syncml", "0");
		            
		           	org.w3c.dom.Element respSync = SyncMLDTD.DTD.makeSubelement(respSyncBody, "Sync", "syncml:syncml");
		            
		            org.w3c.dom.Element respReplace = SyncMLDTD.DTD.makeSubelement(respSync, "Replace", "syncml:syncml");
		            
		            org.w3c.dom.Element respItem = SyncMLDTD.DTD.makeSubelement(respReplace, "Item", "syncml:syncml");
		            
		            org.w3c.dom.Element respData = SyncMLDTD.DTD.makeSubelement(respItem, "Data", "syncml:syncml");
		            
		           	SyncMLDTD.DTD.setCDATA(respData, data);
				} else {
					org.w3c.dom.Element respSyncBody = SyncMLDTD.DTD.makeSubelement(respDoc
		       	    	    .getDocumentElement(), "SyncBody", "syncml:syncml");

		           	SyncMLDTD.DTD.makeSubelement(respSyncBody, "Status", "syncml:syncml", status);
				}

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				XML.encode(respDoc, bytes);
				res.body = bytes.toByteArray();
				res.contentType = "application/vnd.syncml+xml";

				if (XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
					         "handleRetrieve", 698, 0, "fileName=" + req.fileName, 
					        		                  "fetchOk=" + fetchOk, "companionOk=" + companionOk);
				}

				// A back-level client still gets the converted mail with its replacement body, and
				// the response is forced back to 200 so it is delivered.
				if (!companionOk) {
		        	//Error has already been set, just return success here
		        	res.status = javax.servlet.http.HttpServletResponse.SC_OK;
		        	return eFailReason.DOWNLEVEL_COMPANION;
		        }
				
				return eFailReason.NO_FAIL;
		   }


		private void updateMailSyncOptions() {
		       //nothing to set without a session
		       if (null == amgr.getSession()) return;
		 
		       //HTML support, encryption support and no body truncation
		       amgr.getSession().setHtmlSupport(true);
		       amgr.getSession().setEncryptionSupport(true);
		       amgr.getSession().setBodyTruncation(-1);
		}

		@Override
		public ActionObject receiveAction(){
				// Every caller expects a reply to be queued already. An empty queue fails the
				// assertion.
				Assertion.t(!(inputActions.isEmpty()), "input action queue not empty");
		    
				return inputActions.remove(0);    
		}
		
		private void setIsCompleted(){
		}
		
		// Logon session
		protected boolean doLogin(String username, 
								  String deviceID, 
								  HTTPActionMgr actionMgr,
								  String encryptionPassword){
			boolean result = false;

			//create the logon object
			try {
				if (XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
							         "doLogin", 755, 0, 					
								"Device Logging on - " + username);
				}
				
				// The device ID is checked here because run may have substituted one only for
				// sends.
				if (!req.hasValidDeviceId()) {
					responseErrorMessage = "Invalid device identifer";
			        if (XLog.isLoggable(XLog.FINE)) {
			        	XLog.zIMPLfine("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
			        			"doLogin", 761, 0, "Device login failed - " + responseErrorMessage);
			        }
			        //we drop the request which came for an invalid device
					return result;
				}
				
				ActionLogon al = new ActionLogon(username, deviceID, req.operationKey, req.deviceType.getSpecificDeviceType(), req.userLocale,
						DominoConfig.getExternalURL(req));
				//pass the password used for encryption
				
				al.addParameter(-68, encryptionPassword);

				// Pass the HTTP request information in the external token
				al.setExternalToken(ExtRoutine.get().getHTTPServletInfo(req.userAgent, req.remoteAddr, 
						req.syncOriginator, req.command, req.collectionId, req.syncKey, true, false));
				
				// Set sync protocol info
				al.setDeviceSyncProtocol(ActionConstants.SyncProtocol.SYNCML);
				al.setDeviceSyncProtocolVersion(req.protocolVersion);
				actionMgr.add(al);
				
				// The reply to the queued logon is taken straight from the input queue, so the
				// logon must be the only action pending.
				logonResponse = new ActionLogonResponse(receiveAction());
				// If the Logon was not successful, report the failure.
				if ((logonResponse == null)
						|| (!logonResponse.isLoginSuccessful())) {
					if (XLog.isLoggable(XLog.FINE)){
						XLog.zIMPLfine("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
							         "doLogin", 778, 0, "Device login failed - " + username
								+ " " + logonResponse);
					}
					responseErrorMessage = logonResponse.getLoginError();
					return logonResponse.isLoginSuccessful();
				}
				// result stays false when an exception occurs, so any error during logon counts as
				// a failed login.
				result = true;
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)){
					XLog.zIMPLerror("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
							         "doLogin", 786, 0, "Device login failed for user: " + username, e);
				}
			}
			
			return result;
		}

		@Override
		protected void addWarningDisplayAlert(String exceptionMessage) {
		}

		@Override
		protected void sendAction(ActionView ao) throws IOException {
			// Unlike amgr.add, which queues an action for a reply, this passes the action straight
			// through to the manager.
			amgr.sendAction(ao.getActionObject());
		}

		@Override
		public boolean delayFinal() {
			return false;
		}

	@Override
	protected void saveResumeSyncMetaInfo(List<String> fieldList, List<RawValue> valuesList, boolean sendActionState) {
		//we won't be storing data into the metainfo table
		return;
	}
	
	/**
	 * This method checks to make sure that the requesting Companion level is supported.
	 * If not, it sets fields of the mail to a custom error so that the client
	 * gets a friendly error indicating it is out-of-date. 
	 * 
	 * @param email The mail being processed.
	 * 
	 * @return true if supported, else false if the device or companion level is not supported
	 */
	private boolean validateCompanionLevel(UpdateEMail email) {
		boolean rc = true;
		
		// Windows 8, 10 and 11 ActiveSync devices and WP devices always fail the check, and their
		// mail body is not replaced.
		if(req.deviceType.isWindows8ActiveSyncDevice()) {
            if (XLog.isLoggable(XLog.FINEST)){
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
                                  "validateCompanionLevel", 824, 0, false, "Companion validated - Windows8 device not supported");
            }
            return false;
        }
		
		if(req.deviceType.isWindows10ActiveSyncDevice()) {
            if (XLog.isLoggable(XLog.FINEST)){
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
                                  "validateCompanionLevel", 829, 0, false, "Companion validated - Windows10 device not supported");
            }
            return false;
        }
		
		if(req.deviceType.isWindows11ActiveSyncDevice()) {
            if (XLog.isLoggable(XLog.FINEST)){
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
                                  "validateCompanionLevel", 834, 0, false, "Companion validated - Windows11 device not supported");
            }
            return false;
        }
		
		if(req.deviceType.isWPDevice()) {
            if (XLog.isLoggable(XLog.FINEST)){
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
                                  "validateCompanionLevel", 839, 0, false, "Companion validated - WP device not supported");
            }
            return false;
        }
		
		String userAgent = req.userAgent;
		
		VersionString clientVersion = VersionString.generateFromUserAgent("TravelerCompanion", userAgent);
		// If we can't get the version of this client, don't do any checking
		if (clientVersion != null) {
            VersionString minimumVersion = new VersionString(Configuration.NTS_COMPANION_MINIMUM_VERSION.getString());
            
            // The check fails only when the configured minimum is strictly greater than the client
            // version, so an equal version passes.
            if(minimumVersion.isGreaterThan(clientVersion)) {
                rc = false;
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
                                      "validateCompanionLevel", 855, 0,
                                      MsgResource.getMessage("NTS_COMPANION_BACKLEVEL", req.deviceId, clientVersion.toString(), minimumVersion.toString()));
                }

                // replace the body with the backlevel message
                int index = email.findFieldRow(ActionConstants.FIELD_EMAIL_TEXT_HTML_ID);
                if (-1 != index) {
                    String newMailBody = MsgResource.getDeviceMessage("ESM_DEVICE_111.1", req.userLocale, minimumVersion.toString());
                    // For right-to-left locales, the replacement body is wrapped in a paragraph
                    // with dir="rtl".
                    if (SyncLocale.isLocaleRightToLeft(req.userLocale)) {
                        email.setFieldValue(index, new RawValue("<p dir=\"rtl\">" + newMailBody + "</p>"));	//$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
                    } else {
                    	email.setFieldValue(index, new RawValue(newMailBody));
                    }
                }

                index = email.findFieldRow(ActionConstants.FIELD_EMAIL_TEXT_ID);
                if (-1 != index) {
                    String newMailBody = MsgResource.getDeviceMessage("ESM_DEVICE_111.1", req.userLocale, minimumVersion.toString());
                    email.setFieldValue(index, new RawValue(newMailBody));
                }

        		//Store the backlevel error in the current UpdateEMail object
                RawValue backlevelError = new RawValue(Short.toString((short) 35));
            	
                index = email.findFieldRow(ActionConstants.FIELD_EMAIL_ENCRYPT_ERROR_ID);
                if (-1 != index) {
                    email.setFieldValue(index, backlevelError);
                } else {
                    email.addFieldPair(ActionConstants.FIELD_EMAIL_ENCRYPT_ERROR_ID, backlevelError);
                }

                index = email.findFieldRow("X-IBM-ENCRYPT-ERROR");
                if (-1 != index) {
                    email.setFieldValue(index, backlevelError);
                } else {
                    email.addFieldPair(ActionConstants.FIELD_EMAIL_ENCRYPT_ERROR_ID, backlevelError);
                }
            }
        }

        if (XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "CompanionRetrieveSendSession",
                              "validateCompanionLevel", 903, 0, rc);
        }
        
		return rc;
	}
}
