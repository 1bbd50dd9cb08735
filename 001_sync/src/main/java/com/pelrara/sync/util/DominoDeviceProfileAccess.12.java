package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.notes.addins.DominoServer;

@SuppressWarnings("unused")
public class DominoDeviceProfileAccess implements IESMComponentTypes {
	private final ContentStore cs = new ContentStore();
	private DeviceType deviceType = DEVICE_TYPE_DEFAULT; 
	private int deviceTypeOffset = -1;

	private final DominoDBInfo dbInfo;

	/**
	 * Returns true when a policy that reaches this settings document applies to the user. The
	 * first pass matches the UNIDs in PoliciesUNIDList against $PoliciesBySettings. The second
	 * pass, through $PoliciesByGroup, runs only if the first found nothing. Any exception also
	 * yields true, so a failed lookup still lets the security settings apply.
	 */
	private boolean isPolicyAssigned(String serverName, Document settingsDoc, DominoServer mailServer) 
	{
		final String METHOD_NAME = "isPolicyAssigned";
		boolean assignedPolicyFound = false;
	      
		try {
			DispatchThreadData dtData = Dispatch.getDispatchThreadData();
			dtData.getNotesSessionEither();
			// The names list is fetched lazily, at most once per call, and shared by both passes.
			// If getNamesList returns null, name matching is skipped and no match can come from
			// names.
			Collection<String> names = null;
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
						5946, 0,
						"Explicit policy value in person document ="
								+ dbInfo.getExplicitPolicy());
			}
			
			dtData = Dispatch.getDispatchThreadData();

			final String nsfName = Dispatch.getNativeAccess()
					.getDirectoryDatabaseName(serverName);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
						5949, 0,
						"Directory name on mail server " + serverName + " is "
								+ nsfName);
			}
			
			Database db = dtData.getDatabaseNoFailover(serverName, nsfName, true);
			if (db != null) {
				//get the unids of the profile settings
				Value profileSetUNIDs = cs.getField(settingsDoc, "PoliciesUNIDList");
				if (null != profileSetUNIDs && profileSetUNIDs.size() > 0 ) {
					View view = db.getView("$PoliciesBySettings");
					if (view != null) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
									5966, 0,
									"List of setting UNIDs: "+ profileSetUNIDs.toString());
						}
						
						// The loop ends at the first match. The docCol of each iteration is
						// recycled at its end, also when it was null or empty.
						for( int i = 0; i < profileSetUNIDs.size() && !assignedPolicyFound; i++ ) { //loop through the set unids to see what policy is associated
							Vector<Object> keys = new Vector<Object>();
							// A single key at index 0 is matched against the first sorted column
							// of the view.
							keys.add(0, profileSetUNIDs.getValueAt(i));
							DocumentCollection docCol = view.getAllDocumentsByKey(keys);
							if (null != docCol && docCol.getCount() > 0) {
								Document doc = docCol.getFirstDocument();
								while (null != doc) {
									String setUNID = cs.getFieldAsString(doc, "TravelerSets");
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 5982, 0,
												"Settings UNID from policy document: "+	setUNID);
									}
									// Only policy documents whose TravelerSets UNID is itself
									// listed in PoliciesUNIDList count. A null or empty
									// TravelerSets is passed over.
									if (!assignedPolicyFound && null != setUNID && setUNID.length() != 0 && profileSetUNIDs.findValueIndex(setUNID) != -1)
									{
										//see if we explicitly have an explicit policy associated
										final String policyName = cs.getFieldAsString(doc, "FullNameEntry");
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 5987, 0,
													"TravelerSets UNID match for UNID " + setUNID + " with policy name " + policyName);
										}
										
										// A match with the explicit policy of the person document
										// decides without resolving the user's names.
										if (policyName.equals(dbInfo.getExplicitPolicy())) 
										{
											assignedPolicyFound = true;
											if (XLog.isLoggable(XLog.FINEST)) {
												XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 5994, 0,
														"Explicit policy in person document match.");
											}
										} else {
											//get the policy type
											final String policyType = doc.getItemValueString("PlcyType");
											Vector<String> policyNames = null;
											// PlcyType "0" takes the names from
											// AssignedUsrGrpNames and "1" takes them from
											// FullName. Any other value leaves policyNames null,
											// so this policy cannot match.
											if ("0".equals(policyType))  {
												policyNames = doc.getItemValue("AssignedUsrGrpNames");
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6005, 0,
															"Explicit dynamic policy assigned names: " + policyNames.toString());
												}
											} else if ("1".equals(policyType)) {
												policyNames = doc.getItemValue("FullName");
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6011, 0,
															"Organizational policy name: " + policyNames);
												}
											}
											
											if (null != policyNames && !policyNames.isEmpty()) {
												if (null == names) {
													names = getNamesList(dbInfo.getTravelerUser(), mailServer);
												}
												
												if (null != names) {
													Iterator<String> namesIterator = names.iterator();
													while (!assignedPolicyFound && namesIterator.hasNext()) {
														final String tempName = namesIterator.next();
														if (XLog.isLoggable(XLog.FINEST)) {
															XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6027, 0,
																	"Check for name " + tempName);
														}
														
														// Vector.contains uses String.equals, so the
														// comparison is exact and case-sensitive.
														if (policyNames.contains(tempName)) {
															if (XLog.isLoggable(XLog.FINEST)) {
																XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6030, 0,
																		tempName + " found in policy name list.");
															}
															assignedPolicyFound = true;			
														}
													}
												}
												
												if (!assignedPolicyFound && XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6038, 0,
															"No name match found for policy " + policyName);
												}
											} else if (XLog.isLoggable(XLog.FINEST)) {
                                                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6043, 0,
                                                                 "policyNames is empty");
                                            }
										}
									}
									
									// getNextDocument needs the current document as its argument,
									// so that document is recycled only after the next one is
									// fetched. After a match, doc is recycled and set to null,
									// which ends the loop.
									if (!assignedPolicyFound) {
										Document tempDoc = doc;
										doc = docCol.getNextDocument(tempDoc);
										tempDoc.recycle();
										tempDoc = null;
									}
									else {
										doc.recycle();
										doc = null;
									}
								}
							} else if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6065, 0,
										"No policies with settings unid ="+ profileSetUNIDs.getValueAt(i));
							}

							ContentStore.recycleDominoObject(docCol);
						}
						ContentStore.recycleDominoObject(view);
					} else if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6073, 0,
								"PolicyBySettings view is null");
					}
				}

				Value groupAssignment = cs.getField(settingsDoc, "$GroupAssignments");
				if (!assignedPolicyFound && null != groupAssignment && groupAssignment.size() > 0) {
					View view = db.getView("$PoliciesByGroup");
					if (view != null) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6089, 0,
									"List of group assignments: "+ groupAssignment.toString());
						}
						
						if (null == names) {
							names = getNamesList(dbInfo.getTravelerUser(), mailServer);
						}

						if (null != names) {
							Iterator<String> namesIterator = names.iterator();
							while (!assignedPolicyFound && namesIterator.hasNext()) {
								final String tempName = namesIterator.next();
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6103, 0,
											"Check for policybygroup for " + tempName);
								}

								// Each name of the user is looked up as a key. Unlike the settings
								// pass, the TravelerSets UNID is not compared with
								// PoliciesUNIDList here; any non-empty value counts.
								Vector<Object> keys = new Vector<Object>();
								keys.add(0, tempName);
								
								DocumentCollection docCol = view.getAllDocumentsByKey(keys);
								if (null != docCol && docCol.getCount() > 0) {
									Document doc = docCol.getFirstDocument();
									while (null != doc) {
										if (!assignedPolicyFound) {
											String setUNID = cs.getFieldAsString(doc,"TravelerSets");
											if (null != setUNID && setUNID.length() != 0) {
												assignedPolicyFound = true;//the first policy found with Traveler settings wins
												final String policyName = cs.getFieldAsString(doc, "FullNameEntry");
												
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util","DominoDeviceProfileAccess",METHOD_NAME,6119, 0,
															"Policy " + policyName + " assigned via group name " + tempName);
												}
											}
										}
										
										if (!assignedPolicyFound) {
											Document tempDoc = doc;
											doc = docCol.getNextDocument(tempDoc);
											tempDoc.recycle();
											tempDoc = null;
										} else {
											doc.recycle();
											doc = null;
										}	
									}
								} else if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.util","DominoDeviceProfileAccess",METHOD_NAME, 6140, 0,
											"No policies with group name =" + tempName);
								}
								
								ContentStore.recycleDominoObject(docCol);
							}		
						}
						ContentStore.recycleDominoObject(view);
					} else if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6149, 0,
								"PolicyByGroup view is null");
					}
				} 
			} else if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6155, 0,
								"Unable to open directory database " + nsfName	+ " on mail server " + serverName);
			}
		}catch (Exception err) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
						6161, 0,
						"Unable to determine Domino policy status.", err);
			}
			//in the case of a failure say there is a policy so the security settings are still applied
			assignedPolicyFound = true;
        }

		return assignedPolicyFound;
	}
	
	/**
	 * Gets the names list of a user as resolved on the given server.
	 * @param strName the user name
	 * @param remoteServer the server used to resolve the names
	 * @return the names list, or null if none was returned
	 * @throws NotesException
	 */
	private final Collection<String> getNamesList(String strName, DominoServer remoteServer) throws NotesException
	{
	    final String    METHOD_NAME             = "getNamesList";

	    
	    Collection<String> col =  null;
	    col = NativeAccess.getInstance().getNamesList(strName,remoteServer.getCanonicalName());
	         
	    if (XLog.isLoggable(XLog.FINEST)){
	        XLog.zIMPLfinest("com.pelrara.sync.util",     "DominoDeviceProfileAccess",    METHOD_NAME, 
	                         6180,
	                         0, 
	                         null==col  ?  "NamesList is null" : ("NamesList contains " + col.toString()) );
	    } 
	    return col;

	}	

	/**
	 * Writes securityPending as "1" or "0". For deviceTypeOffset 2, 4 or 5, the password or camera
	 * flag sets "1". If that test fails, the else branch still checks the password or storage-card
	 * flag. A CAException is only logged, so the caller never sees a failure.
	 */
	private void updatePendingCompliance(Document devProfile, String deviceId) {
		final String METHOD_NAME = "updatePendingCompliance";

	    try {
	        final String pwEnabled = cs.getFieldAsString(devProfile, DevProfileConstants.EnableDevPassword[0]); 
	        final String storageCardEnabled = cs.getFieldAsString(devProfile, DevProfileConstants.EnableDevPassword[0]);
	        final String disableCameraEnabled = cs.getFieldAsString(devProfile, DevProfileConstants.EnableDevPassword[0]);
	        
	        String pendingCompliance = "0";
	        if(((this.deviceTypeOffset == 2) || (this.deviceTypeOffset == 4) || (this.deviceTypeOffset == 5)) && ("1".equals(pwEnabled) || "1".equals(disableCameraEnabled))){
	        	pendingCompliance = "1";
	        }else if ("1".equals(pwEnabled) || "1".equals(storageCardEnabled)){
	        	pendingCompliance = "1";
	        }
	        	
	        Map<String, String[]> propDevice = new HashMap<String, String[]>();
	        propDevice.put("securityPending", new String[] {pendingCompliance, "S"});
			setSecurityStatus(deviceId, propDevice, deviceType);
		} catch (CAException err) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6221, 0, "Unable to update securityPending. Exception: " + err);
			}
		}
	}

    /*
     * Replaces the category list in the user profile document if it
     * differs from the list sent by the device, and flags the user's
     * other push devices to fetch their configuration again.
     */
    private void setToDoCategoryList(ProfileAccessor profileAccessor, Map<String, String[]> propDevice, String deviceId) {
        final String METHOD_NAME = "setToDoCategoryList";

		Document userDoc = null;
		boolean isChanged = false;
		String oldList = null;
		String newList = null;

		// Only the first element is used. A null or empty array skips all work except the exit
		// log.
		final String[] tempStrArray = propDevice.get(DevProfileConstants.DeviceToDoCategory[0]);

		if(null != tempStrArray && 0 < tempStrArray.length) {
			try {
				// Traveler user profile document of the user
				userDoc = profileAccessor.getProfileDocument("userprofile", dbInfo.getTravelerUser());

				if (null != userDoc) {
					try {
						final Vector<?> userCategoriesVectorOld = (Vector<?>) userDoc.getItemValue("userCategories");
						final Vector<String> userCategoriesVectorNew = getTextList(tempStrArray[0]);
						// the category names arrive URL encoded as UTF-8
						for (int k = 0; k < userCategoriesVectorNew.size(); k++){
								// Every Java platform must support UTF-8, so the
								// UnsupportedEncodingException handler below is not expected to
								// run for the charset name. Entries are decoded in place before
								// any comparison.
								userCategoriesVectorNew.setElementAt(URLDecoder.decode(userCategoriesVectorNew.get(k), "UTF-8"), k);
						}
						// A missing item counts as a change, so even an empty new list gets
						// written.
						if (null == userCategoriesVectorOld) {
							isChanged = true;
						} else {
							// oldList is captured before the removals below empty the vector.
							oldList = userCategoriesVectorOld.toString();

							// The comparison ignores order but counts duplicates, because each new
							// value removes one matching old entry. Old [A, B] against new [B, A]
							// leaves old empty, so nothing changed. Old [A, A] against new [A, B]
							// fails on B.
							if (userCategoriesVectorOld.size() == userCategoriesVectorNew.size()) {
    							for (int k = 0; k < userCategoriesVectorNew.size(); k++) {
    								final String newValue = (String) userCategoriesVectorNew.elementAt(k);
    								if (false == userCategoriesVectorOld.remove(newValue)) {
    									isChanged = true;
    									break;
    								}
    							}

    							if (false == isChanged) { // any old value left over means the lists differ
    								isChanged = false == userCategoriesVectorOld.isEmpty();
    							}
    						} else {
    							isChanged = true;
    						}
    					}

	    				if (isChanged) {
	    					if (userCategoriesVectorNew.isEmpty()) { // an empty list is stored as a marker value
	    						userCategoriesVectorNew.add("!zxEMPTY_LISTzx!");
	    					}
	    					newList = userCategoriesVectorNew.toString();
	    					userDoc.replaceItemValue("userCategories", userCategoriesVectorNew);
	    					userDoc.save();
	    				} else {
	    					newList = "Same";
	    				}
	    			} catch (NotesException ne) {
	    				if (XLog.isLoggable(XLog.SEVERE)) {
	    					XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6306, 0, "Failed replacing userCategories in Traveler calendar profile", ne);
	    				}
	    			} catch (UnsupportedEncodingException e) {
	    				if (XLog.isLoggable(XLog.WARNING)) {
	    					XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6310, 0, "Error decoding category string: " + tempStrArray[0], e);
	    				}
					}

	    			// isChanged is set before replaceItemValue and save run. Other devices are
	    			// therefore still flagged when either of them throws NotesException.
	    			if (isChanged) {

	    				final Set<String> pushDevices = ListenerStore.getInstance().getDevices(dbInfo.getTravelerUser());

	    				if (null != pushDevices) {
	    					for (final String deviceName : pushDevices) {
	    						// The device that sent the list is skipped, compared ignoring
	    						// case. Null entries in the device set are ignored.
	    						if (null != deviceName && false == deviceName.equalsIgnoreCase(deviceId)) {
	    							final Listener listener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceName);

	    							if (null != listener) {
	    								final String appsToSync = listener.getAppsToSync();

	    								// Only listeners whose apps-to-sync string contains the
	    								// character '3' are flagged. A null appsToSync would throw
	    								// here.
	    								if(-1 != appsToSync.indexOf('3')) {
	        								if (XLog.isLoggable(XLog.FINEST)) {
	        									XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME, 6334, 0, "Categories changed, so send APP_FLAG_CONFIG_GET to device " + deviceName);
	        								}

	    									// Flags that device to fetch its configuration again,
	    									// as the log message above names.
	    									updateServiceabilityFlags(deviceName, deviceType, (byte) 1);
	    								}
	    							}
	    						}
	    					}
	    				}
	    			}
	    		}
			} catch (CAException e) {
				// Error code 36 is logged at INFO and every other code at SEVERE. In both cases
				// the exception stops here.
				if (36 == e.getCaErrorCode()) {
    				if (XLog.isLoggable(XLog.INFO)) {
    					XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
    							6348, 0,
    							"Exception trying to update and replace the old category list (" + oldList + ") with the new list (" + newList + ")",
    							e);
    				}
				} else {
    				if (XLog.isLoggable(XLog.SEVERE)) {
    					XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
    							6353, 0,
    							"Exception trying to update and replace the old category list (" + oldList + ") with the new list (" + newList + ")",
    							e);
    				}
				}
			} finally {
				// Runs on every path once the array check passed, including when userDoc is still
				// null.
				ContentStore.recycleDominoObject(userDoc);
			}
		}

	    if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHOD_NAME,
							  6363, 0,
							  "deviceId=" + deviceId, "isChanged=" + isChanged, "oldList=" + oldList, "newList=" + newList);
        }
    }
}
