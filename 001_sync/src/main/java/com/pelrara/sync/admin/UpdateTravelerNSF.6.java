package com.pelrara.sync.admin;
import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DevProfileConstants;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

// This file is an excerpt of the class UpdateTravelerNSF. It holds the nested runnable that
// finds, creates and updates the user, client version and device documents in the Traveler
// database. The excerpt uses these members declared elsewhere in the class:
//   protected void setDeletionState(Document deviceDoc) throws NotesException
//   private Document createClientVersionDoc(String clientVersion, int clientType, String assignmentList, int defaultState)
//   protected Document createDeviceDoc(String userID, String deviceID, String accountID)
//   protected Document createUserDoc(String userID, String accountID)
//   protected int deleteDocsNotLocked(DocumentCollection dc) throws NotesException, PersistenceException
//   protected void updateModTime(Document deviceDoc) throws NotesException
public final class UpdateTravelerNSF extends UpdateTravelerDB {


    private final class TravelerNSFRunnable extends TravelerDBRunnable {
    	private Database ltDB = null;
    	boolean isAttemptRecovery = false;
    	
    	@Override
    	protected void updatePolicySettings( TravelerDBRecord record) {
    		final String METHOD = "updatePolicySettings";
    		final String CLASS = "UpdateTravelerNSF$TravelerNSFRunnable";

            if (XLog.isLoggable(XLog.FINEST)) {
	            XLog.zIMPLentering("com.pelrara.sync.admin", CLASS, METHOD, 2063, 0);
            }

    	    try {
        		// Passing true lets findDeviceDocument create the document when it is missing, so
        		// null here means the lookup or create failed.
        		Document deviceDoc = findDeviceDocument(record, true);  // true-->create the device document if it is missing
    	    	
    	    	if ( null != deviceDoc )
    	    	{
    	    		
    	    		
    	    		// Every security policy property is copied onto the device document as a
    	    		// string item, replacing any existing value.
    	    		Enumeration<?> theKeys = record.getSecPolicySettings().propertyNames(); 
    		  	    while ( theKeys.hasMoreElements() ) { 
    		  	    	final String key = (String)theKeys.nextElement();
    		  	    	ContentStore.recycleDominoObject(deviceDoc.replaceItemValue(key, (String)record.getSecPolicySettings().getProperty(key)));
    		  	    } 
    	    		
    		  	    
    		  	   // security_policy is derived from the document after the copies above, so it
    		  	   // reflects the newly written settings.
    		  	   DeviceDBDetails details = DominoUtil.convertDocToDBDetail(deviceDoc, true, true);
      		  	   String security_policy = DominoUtil.getSecurityPolicy(details);
      		  	   
      		  	   ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("security_policy", security_policy));
    		  	   
     	    		// Deletion state and modification time are set before the single save, so all
     	    		// the changes land in one write.
     	    		setDeletionState(deviceDoc);
     	    		
    	    		updateModTime(deviceDoc);
 	
    	    		deviceDoc.save();
    	    		ContentStore.recycleDominoObject(deviceDoc);
    	    		deviceDoc = null;
    	    		
       	    	} else {
	    		    if (XLog.isLoggable(XLog.SEVERE)) {
	       		        XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2091, 0,
      			        "Error updating LotusTraveler.nsf with security policy settings for user " + record.getUserID() + ", deviceID " + record.getDeviceID());
       	            }
       	    	}
               
       	    } catch (Exception ne) {
	        	if (XLog.isLoggable(XLog.SEVERE)) {
	            	XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2097, 0,
    			    "Error updating LotusTraveler.nsf with security policy settings for user " + record.getUserID() + ", deviceID " + record.getDeviceID(), ne);
	        	}
	        }


    	}// updatePolicySettings
 
    	
    	/**
    	 * Gets a Document from NSF given a user
    	 * 
    	 * @param userID
    	 * @param add -- add the user if it is not already present
    	 * @return the user document, or null if none was found or created
    	 */
    	private Document findUserDocument(String userID, boolean add) throws PersistenceException {
    		final String METHOD = "findUserDocument";
	        final String CLASS = "UpdateTravelerNSF$TravelerNSFRunnable";
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.admin",CLASS,METHOD, 2104, 0,
	    				"user=" + userID, "adduser=" + add);
	    	}
	        Document userDoc = null; // the user document we are trying to find
	        DocumentCollection dc = null; // used for search results and cleanup
	        try {
	        	Set<Listener> listeners = null;
	        	String docID="";
		        try {
                    // The first listener's stored user document note ID is tried before any
                    // database search.
                    listeners = ListenerStore.getInstance().getRecords(userID);
                    if ( null != listeners && !listeners.isEmpty() ) {
                    	docID = (listeners.iterator().next()).getUserDocID();
                    }
                    if ( ! "".equals(docID) ) {
				        if (XLog.isLoggable(XLog.FINEST)) {
						    XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2122,0, "Using noteid " + docID + " from listener");
					    }
                        userDoc = ltDB.getDocumentByID(docID);
                        ContentStore.addDominoObject(userDoc);
                    }
            		
		        } catch ( RuntimeException runEx ) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                       	XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2129,0, "ListenerStore not running yet, doing DB search");
			        }
		        } catch ( Exception ex ) {
			        if (XLog.isLoggable(XLog.FINEST)) {
			    	    XLog.zIMPLfinest("com.pelrara.sync.admin",CLASS,METHOD, 2133,0,
			    		"Error getting document with noteid " + docID, ex);
			        }
		        }
	        	
	        	
	        	// The search only runs when the listener lookup gave no document. An empty docID
	        	// is skipped, so no lookup is made by an empty note ID.
	        	if ( null == userDoc ) {
	                // form the search string
	                String s = "username = \"" + formulaString(userID) + "\" & Form = \"User\"";
	                // search the view for a matching document--only check top-level (first matching column)
	                dc = NsfUtils.multiSearch( ltDB, s);
	                int matches = dc.getCount();
	                // it is possible to have more than one hit (user document)--delete all of them
	                if ( matches > 1 ) {
		                // Get first document
		                Document doc = dc.getFirstDocument();
		                Document tempDoc = doc;
		                while (null != tempDoc) {
			                ContentStore.addDominoObject(tempDoc);
			                doc = dc.getNextDocument();
		                    ContentStore.recycleDominoObject(tempDoc);
		                    tempDoc = doc;
		                 }
		                 // now delete the documents of the collection
		                 dc.removeAll(true);
		                 if (XLog.isLoggable(XLog.FINE)) {
   						     XLog.zIMPLfine("com.pelrara.sync.admin", CLASS, METHOD, 2154,0,	"Removing " + matches + " duplicate records.");
   					     }
		                 matches = 0;
	                } //end of if..duplicate user docs.
	                if ( matches == 1 ) {
		                // get the single match
		                userDoc = dc.getFirstDocument();
		                ContentStore.addDominoObject(userDoc);
	                }
	                else if ( matches == 0 && add ) {
		                //	create new doc for user
						userDoc = createUserDoc( userID, Long.toString(getAccountId(userID)));
	                }
	                else if ( matches > 1 ) {
	                  if (XLog.isLoggable(XLog.SEVERE)) {
   				          XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2170,0,
   						  matches + " user document matches found for user " + userID);
   					  }
				        // leave doc == null and let caller deal with the error
				    }
	           	    // Every listener for this user gets the note ID of the user document. The last
	           	    // argument passed to setListener is true only when setting the ID changed the
	           	    // dirty bits.
	           	    if ( null != userDoc && null != listeners) {
	                	// save the note ID of the user document in each of its listeners, if any
	        			for ( Listener listener : listeners ) {
		       			    int existingDirtyBits = listener.getDirtyBits();
						    listener.setUserDocID(userDoc.getNoteID());
						    PushServer.getInstance().setListener(listener, "storing the Traveler DB user document note ID in the listener", existingDirtyBits != listener.getDirtyBits());
					    }
	        	        if (XLog.isLoggable(XLog.FINEST)) {
	                       	XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2183,0, "Storing noteid " + userDoc.getNoteID() + " in the listeners");
				        }
	                }
	           	    ContentStore.recycleDominoObject(dc);
	        	}	        	
	        } catch (NotesException ne) {
		        if (XLog.isLoggable(XLog.SEVERE)) {
   			        XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2191,0,
   					"Error searching LotusTraveler.nsf for user " + userID, ne);
   				}
   				// A search failure sets isAttemptRecovery and returns null, or a document already
   				// found. A PersistenceException from createUserDoc is not caught here and reaches
   				// the caller.
   				isAttemptRecovery = true;
	    	}
	        return userDoc;
    	} // end of findUserDocument
    	
    	/**
    	 * Gets a Document from NSF given a client version
    	 * 
    	 * @param clientVersion
    	 * @return the client version document, or null if none was found or created
    	 */
    	private Document findClientVersionDocument(
    				String clientVersion, int clientType, 
                    String userGroupList, int defaultState,
                    boolean add) {
	        final String METHOD = "findClientVersionDocument";
	        final String CLASS = "UpdateTravelerNSF$TravelerNSFRunnable";
	        DocumentCollection dc = null; // document collection of search results
	        Document clientVersionDoc = null; // the document we are trying to find
	        try {
		        // form the search string
		        String s = "clienttype =" + clientType + " & "
		        					+ "Form = \"ClientVersions"
		        					+ "\" & version = \"" + formulaString(clientVersion)
	                    			+ "\"";
		        // search the view for a matching document--only check top-level (first matching column)
		        dc = NsfUtils.multiSearch(ltDB, s);
		        int matches = dc.getCount();
		        // Only an exact single match is returned. Two or more matches are just registered
		        // and recycled, never deleted, so the caller gets null.
		        if ( matches == 1 ) {
			        clientVersionDoc = dc.getFirstDocument();
			        ContentStore.addDominoObject(clientVersionDoc);
		        }
		        else if ( matches == 0 && add ) {
		            // create new doc for this client version
		        	if (XLog.isLoggable(XLog.FINEST)) {
		        		XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2221,0,
		        		    "Creating New record for client version " + clientVersion + ", clienttype " + clientType + ", usergrouplist " + userGroupList + ", autopromote " + defaultState);
		        	}
		        	clientVersionDoc = createClientVersionDoc(clientVersion, clientType, userGroupList, defaultState);
		        }
		        else {
		        	if (XLog.isLoggable(XLog.FINEST)) {
				        XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2227,0,
				        matches + " client version document matches found for clientversion " + clientVersion + " and clienttype " + clientType);
		        	}
		        	Document doc = dc.getFirstDocument();
		        	Document tempDoc = doc;
    		        while (null != tempDoc) {
	    		        ContentStore.addDominoObject(tempDoc);
	    		        doc = dc.getNextDocument();
	    		        ContentStore.recycleDominoObject(tempDoc);
	                    tempDoc = doc;
    		        }
			       // leave doc == null and let caller deal with the error
		        } // end of no single match found
	        } catch (NotesException ne) {
		        if (XLog.isLoggable(XLog.SEVERE)) {
			        XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2243,0,
			        "Error searching LotusTraveler.nsf for clientversion " + clientVersion + " and clienttype " + clientType, ne);
		        }
		        isAttemptRecovery = true;
	        }
	       return clientVersionDoc;
    	} // end of findClientVersionDocument

    	/**
    	 * Gets a Document from LotusTraveler.nsf given a username and a deviceID
    	 * 
    	 * @param record -- the record holding the user and device IDs
    	 * @param add -- create the device document if it is not found
    	 * @return the device document, or null if none was found or created
    	 */
    	private Document findDeviceDocument(TravelerDBRecord record, boolean add) {
	        final String METHOD = "findDeviceDocument";
	        final String CLASS = "UpdateTravelerNSF$TravelerNSFRunnable";
	        DocumentCollection dc = null; // document collection of search results
	        String userID = record.getUserID();
	        String deviceID = record.getDeviceID();
	         
	        Document deviceDoc = null; // the document we are trying to find
	        try {
	    	    Listener listener = null;
	    	    ChangeFlags cfExisting = null;
		        String docID="";
			    try {
				    listener = ListenerStore.getInstance().getRecord(userID,deviceID);
                    if ( null != listener ) {
                    	docID = listener.getDeviceDocID();
                        cfExisting = listener.getChangeFlags();
                    }
					if ( ! "".equals(docID) ) {
                        deviceDoc = ltDB.getDocumentByID(docID);
                        // A document found through the listener's note ID gets orgID refreshed and
                        // saved right away, before any search, because that path skips the search
                        // entirely.
                        ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("orgID", getOrgIdForDevice(userID)));
                        deviceDoc.save();
                        ContentStore.addDominoObject(deviceDoc);
		   	            if (XLog.isLoggable(XLog.FINEST)) {
	        			    XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2282,0, "Using noteid " + docID + " from listener");
		                }
                    }
			    } catch ( RuntimeException runEx ) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                	    XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2287,0, "ListenerStore not running yet, doing DB search");
                    }
			    } catch ( Exception Ex ) {
			    	if (XLog.isLoggable(XLog.FINEST)) {
	                    XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2291,0, "Error getting document with noteid " + docID,Ex);
			    	}
			    }
			    
			    
			    if ( null == deviceDoc ) {
		            // form the search string
		            String s = "username = \"" + formulaString(userID) + "\" & Form = \"Device"
		                        + "\" & deviceid = \"" + formulaString(deviceID) + "\"";
		            // search the view for a matching document--only check top-level (first matching column)
				
		            dc = NsfUtils.multiSearch(ltDB, s);
		            int matches = dc.getCount();
			
			        // it is possible to have more than one hit (device document)--delete the duplicates
		            if ( matches > 1 ) {
		        	    // Deletes only the unlocked duplicates and returns how many locked ones
		        	    // were skipped. matches is reset to 0, so when nothing was locked and add
		        	    // is true a new device document is created.
		        	    int count = deleteDocsNotLocked(dc);
		        	    if (XLog.isLoggable(XLog.FINE)) {
			        	    XLog.zIMPLfine("com.pelrara.sync.admin", CLASS, METHOD, 2304, 0, "Removing duplicate records. Duplicates="+matches+". Locked="+count);
		        	    }
		        	    matches = 0;
		        	
		        	    //more locked devices. Lets keep the first one and delete the rest.
		        	    if( count > 0 ) {
				   
				
		        		    Document doc = dc.getFirstDocument();
		        		    Document tempDoc = doc;
    		                while (null != tempDoc) {
	    		                ContentStore.addDominoObject(tempDoc);
	    		                doc = dc.getNextDocument();
	                            // The comparison to deviceDoc matters here because a document
	                            // still referenced by deviceDoc must not be recycled.
	                            if (!tempDoc.equals(deviceDoc)) {
	                                ContentStore.recycleDominoObject(tempDoc);
	                            }
	                            tempDoc = doc;
    		                }
    		                ContentStore.recycleDominoObject(dc);
    		                // form the search string
    		                s = "username = \"" + formulaString(userID) + "\" & Form = \"Device"
    		                    + "\" & deviceid = \"" + formulaString(deviceID) + "\"";
    		                // search the view for a matching document--only check top-level (first matching column)
					
    		                dc = NsfUtils.multiSearch(ltDB, s);
    		                // Runs a fresh search after the unlocked duplicates are gone, then
    		                // deletes from the front until one document is left. For example, 3
    		                // remaining matches give two deletions.
    		                for ( matches = dc.getCount(); matches > 1; --matches ) {
				   
    		                	doc = dc.getFirstDocument();
    		                	ContentStore.addDominoObject(doc);
    		                	dc.deleteDocument(doc);
    		                	ContentStore.deletingDominoItem(doc);
    		                	doc.remove(true);
    		                	if (XLog.isLoggable(XLog.FINEST)) {
    		                		XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2337, 0, "removed duplicate locked device record");
    		                	}
				       
    		                }//end of for
    		            }//end of if( count > 0 ) handling locked duplicate document.
    		        } //end of dup removal.
		
    		        if ( matches == 1) {
    		        	deviceDoc = dc.getFirstDocument();
    			        ContentStore.addDominoObject(deviceDoc);
    		        } else if ( matches == 0 && add ) {
    		            // create a device doc for this user and device
       		        	if (XLog.isLoggable(XLog.FINEST)) {
      					    XLog.zIMPLfinest("com.pelrara.sync.admin",CLASS,METHOD,2351,0,
      				        "No device record found with deviceid = " + deviceID + " for a user = " + userID + ". Creating one with account id 0");
      				    }
       		            deviceDoc = createDeviceDoc( userID, deviceID, String.valueOf(getAccountId(userID)));
       		        } else {
       			        if (XLog.isLoggable(XLog.FINEST)) {
       				        XLog.zIMPLfinest("com.pelrara.sync.admin",CLASS,METHOD,2357,0,
       				        matches + " device document matches found for user " + userID + " and deviceID " + deviceID);
       			        }
       			        // leave doc == null and let caller deal with the error
       		        }
		
		            if ( null != deviceDoc && null!=listener) {
       		        	// save the note ID of the device document in its listener
       	        		int existingDirtyBits = listener.getDirtyBits();
       			        listener.setDeviceDocID(deviceDoc.getNoteID());
		        	    if (XLog.isLoggable(XLog.FINEST)) {
					        XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2365,0, "Storing noteid " + deviceDoc.getNoteID() + " in the listener");
				        }

       			        PushServer.getInstance().setListener(listener, "storing the Traveler DB device document note ID in the listener",  existingDirtyBits != listener.getDirtyBits());

                        // If there is no device_provider item or its empty, or if the password policy has never been set, request for new config set and config get operations
                        String provider = deviceDoc.getItemValueString("device_provider");
                        String pwAction = deviceDoc.getItemValueString(DevProfileConstants.DevPasswordAction[0]);
                        int deletion_state = deviceDoc.getItemValueInteger("deletion_state");
			            // A config set is wanted when device_provider is empty or deletion_state
			            // is 0; a config get is wanted when the password action item is empty.
			            boolean bRequestConfigSet = (null == provider || provider.isEmpty()
                                                        || deletion_state == 0);
                        boolean bRequestConfigGet = (null == pwAction || pwAction.isEmpty());
                        ChangeFlags cfNew = null;
                        
                        // If we are processing a confcmd from a device then don't request configsets and configgets
                        // as redundant
                        if (bRequestConfigSet || bRequestConfigGet) {
                          // A request code of 11 suppresses the config-set request and 9
                          // suppresses the config-get request, because the record being processed
                          // is already that operation.
                          if (11 == record.request) {
                              bRequestConfigSet = false;
                          } else if (9 == record.request) {
                              bRequestConfigGet = false;
                          }
                        }
                        // If there is a request already pending, then dont request a config operaton that is already pending
                        if (bRequestConfigSet || bRequestConfigGet) {
                        	// Scans the pending queue under its own lock so no other thread
                        	// changes it mid-iteration; a queued record for the same user and
                        	// device with request 11 or 9 clears the matching request, and the
                        	// loop stops early once both are cleared.
                        	synchronized (m_queue) {
                        		Iterator<TravelerDBRecord> iter = m_queue.iterator();
                        		while ((bRequestConfigSet || bRequestConfigGet) && iter.hasNext()) {
                        			TravelerDBRecord tdbrec = iter.next();
                        			if (!(userID.equals(tdbrec.getUserID()) &&
                        					deviceID.equals(tdbrec.getDeviceID())))
                        				continue;
                        			if (11 == tdbrec.request) {
                        				bRequestConfigSet = false;
                        			}                        				
                        			else if (9 == tdbrec.request) {
                        				bRequestConfigGet = false;
                        			}
                        		}
                        	}
                        	cfNew = new ChangeFlags();
                            if ( bRequestConfigSet ) {
                            	// When bit 8 is set in the notification type, 0x20 (set) or 0x10
                            	// (get) is raised; any type other than exactly 8 also raises 2
                            	// (set) or 1 (get). For example, type 8 gives only 0x20, type 9
                            	// gives 0x20 and 2, and type 1 gives only 2.
                            	if (8 == (8 & record.getNotificationType())) {
           						    cfNew.serviceability |= 0x20;
      					        }
                            	if (8 != record.getNotificationType()) {
                                    cfNew.serviceability |= 2;
                            	}
                            }
                            if ( bRequestConfigGet ) {
                        	    if (8 == (8 & record.getNotificationType())) {
           						    cfNew.serviceability |= 0x10;
      					        }
                        	    if (8 != record.getNotificationType()) {
                                    cfNew.serviceability |= 1;
                        	    }
                            }
                        }    
                        if ( null != cfNew && !cfNew.isClear() ) {
                        	// Flags the listener already carries are removed from the new ones, so
                        	// an operation that is already pending, including the current one, is
                        	// not requested a second time.
                        	if ( null != cfExisting && 0 != cfExisting.serviceability) {
            	        	    if (XLog.isLoggable(XLog.FINEST)) {
     					        XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2451,0, "Removing the existing flags (" + cfExisting + ") " +
    							    "from the new flags (" + cfNew + ") based on notification type " + record.getNotificationType() +
    							    " that will be used to request a configuration operation " +
    							    "that will repopulate the device document.  This is done to handle the case where one of the operations needed is the current operation." );
                            	}
                        	    cfNew.remove(cfExisting);
                        	}
                        	if ( !cfNew.isClear() ) {
            	                if (XLog.isLoggable(XLog.FINEST)) {
    					        XLog.zIMPLfinest("com.pelrara.sync.admin", CLASS, METHOD, 2459,0, "Setting serviceability flags (" + cfNew + ") based on notification type " + record.getNotificationType() +
    							    " to request a configuration operation " +
    							    "that will repopulate the device document" );
                                }
                        	    // Set serviceability flags in changeflags that will initiate the operation(s) to populate the device doc
                        	    PushServer.getInstance().updateFlags(listener, cfNew, true, true, false);
                        	}
                        }
		            }
		
       		        // Walks the final collection so every fetched document except the returned
       		        // deviceDoc is registered and then recycled, leaving the returned document
       		        // open for the caller.
       		        if ( 0 < dc.getCount() ) {
	    		        Document doc = dc.getFirstDocument();
	    		        Document tempDoc = doc;
	                    while (null != tempDoc) {
	    		            ContentStore.addDominoObject(doc);
	    		            doc = dc.getNextDocument();
	                        // recycle every document except the one returned
	                        if (!tempDoc.equals(deviceDoc))
	                            ContentStore.recycleDominoObject(tempDoc);
	                        tempDoc = doc;
	       		        }
       		        }
	          	    ContentStore.recycleDominoObject(dc);
			    } //end of if document
	        } catch (DBConnectionsAllUsedException e) {
	        	if (XLog.isLoggable(XLog.INFO)) {
	        		XLog.zIMPLinfo("com.pelrara.sync.admin", CLASS, METHOD, 2487, 0, e);
	        	}
	        } catch (PersistenceException e) {
		        if (XLog.isLoggable(XLog.SEVERE)) {
	        		XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2491, 0, e);
	        	}
	        } catch (NotesException ne) {
		        if (XLog.isLoggable(XLog.SEVERE)) {
			        XLog.zIMPLerror("com.pelrara.sync.admin", CLASS, METHOD, 2495,0,
			        "Error searching LotusTraveler.nsf for user " + userID + ", deviceID " + deviceID, ne);
		        }
		        // A Notes failure sets isAttemptRecovery. DBConnectionsAllUsedException and
		        // PersistenceException are only logged, so those paths return whatever deviceDoc
		        // holds, which may be null.
		        isAttemptRecovery = true;
	        }
	       
	       return deviceDoc;
    	} // end of findDeviceDocument

    	/**
    	 * Escapes a value for use inside a quoted string literal of a Notes formula.
    	 */
    	private String formulaString(String value) {
    		// Backslashes are doubled before quotes are escaped, so the backslash added for a
    		// quote is not doubled again. A null value becomes the text "null".
    		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    	}

    } // TravelerNSFRunnable

}
