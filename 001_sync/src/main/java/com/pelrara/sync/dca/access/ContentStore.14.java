package com.pelrara.sync.dca.access;

import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesCalendar;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Stream;
import lotus.domino.local.Document;

public class ContentStore implements IDominoConstants {
	private String $AlarmViewUNID = null;
	
	/**
	 * @return The $Alarms view UNID, cached after the first lookup
	 */
	public String get$AlarmUNID() {
		Database database = getDatabase ();
		if (null != database) {
			try {
				// The UNID is cached only once a lookup yields non-null, so a failed or null
				// lookup is tried again on the next call. If there is no database, whatever is
				// already cached is returned.
				if (null == $AlarmViewUNID) {
	                long sTime = System.currentTimeMillis();
					$AlarmViewUNID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "$Alarms");
	                long deltaTimeMSec = System.currentTimeMillis() - sTime;
	                
	                // The time is recorded in whole seconds, so 2500 ms counts as 2.
	                Stats.addToHistogram("GetAlarm.Time.Histogram.",
	                    Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES,
	                    (int) (deltaTimeMSec / 1000));
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "get$AlarmUNID", 9163, 0, "error getting alarms view unid");
				}
			}
		}

		return $AlarmViewUNID;
	}
	
	public static StringBuilder getStackDump() {
        StringBuilder sbStack = new StringBuilder();
        
        StackTraceElement[] stackTraceElt = Thread.currentThread().getStackTrace();
        // Frames 0-2 are getStackTrace, this method and its direct caller, so the dump starts at
        // the caller's caller.
        for (int i = 3; i < stackTraceElt.length; ++i) {
            sbStack.append("\tat ").append(stackTraceElt[i]).append('\n');
        }
        
        return sbStack;
    }
	
    /**
     * Determines whether document is a draft. A draft is a document
     * that has not been posted yet.  Being in the Drafts folder is 
     * not enough for a document to be a draft. Instead, a doc is a 
     * draft if all of the following hold:
     * <li>it has no PostedDate</li>
     * <li>it has no MessageType</li>
     * <li>ExcludeFromView doesn't contain "D" (deleted) or "A" (archived)</li>
     * @param doc
     * @return true if doc is a draft
     */
    public boolean isDraft(lotus.domino.Document doc) {
    	if(null == doc)
    		return false;
    	
    	try {
    		// The fields are read through a fresh instance. Any failure is logged and reported as
    		// "not a draft".
    		ContentStore cs = new ContentStore();
			return isDraft(cs.getFieldAsString(doc, "ExcludeFromView"), cs.getFieldAsString(doc, "PostedDate"), cs.getFieldAsString(doc, "MessageType"));
		} catch (Exception caEx) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "isDraft", 9203, 0, caEx);
			}       					
		}
    	
    	return false;
    }
    
    /**
     * Determines whether document is a draft. A draft is a document
     * that has not been posted yet.  Being in the Drafts folder is 
     * not enough for a document to be a draft. Instead, a doc is a 
     * draft if all of the following hold:
     * <li>it has no PostedDate</li>
     * <li>it has no MessageType</li>
     * <li>ExcludeFromView doesn't contain "D" (deleted) or "A" (archived)</li>
     * @param dcaDocument
     * @return true if doc is a draft
     */
    public boolean isDraft(DCADocument dcaDocument) {
    	if(null == dcaDocument)
    		return false;
    	
    	ContentStore cs = new ContentStore();
    	
    	try {
    		// getFieldAsSummary reads whichever item was named by the last setItemData call, so
    		// each set must come right before its read.
    		dcaDocument.setItemData("ExcludeFromView", 7);
    		Value valExcludeFromView = cs.getFieldAsSummary(dcaDocument);
    		dcaDocument.setItemData("PostedDate", 7);
    		Value valPostedDate = cs.getFieldAsSummary(dcaDocument);
    		dcaDocument.setItemData("MessageType", 7);
    		Value valMessageType = cs.getFieldAsSummary(dcaDocument);
    		
			return isDraft(
					null == valExcludeFromView ? null : valExcludeFromView.toString(), 
					null == valPostedDate ? null : valPostedDate.toString(), 
					null == valMessageType ? null : valMessageType.toString());
		} catch (CAException caEx) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "isDraft", 9236, 0, caEx);
			}       					
		}
    	
    	return false;
    }

	/**
	 * Any non-null PostedDate, even an empty one, rules out a draft. MessageType counts only when
	 * non-empty.
	 */
	private boolean isDraft(String excludeFromView, String postedDate, String messageType) {
		if(null != postedDate) {
			return false;
		}
		
		if(null != messageType && !messageType.isEmpty()) {
			return false;
		}
		
		if(null == excludeFromView || excludeFromView.isEmpty()) {
			return true;
		}

		// ExcludeFromView is split on commas and each entry is searched for the letter, so "X,DA"
		// excludes for both 'D' and 'A'. An empty or null value means nothing is excluded.
		List<String> listExcludeFromView = Arrays.asList(excludeFromView.split(","));
		
		return (false == isExcludeFromView(listExcludeFromView,'A')) && (false == isExcludeFromView(listExcludeFromView,'D'));
	}

	private boolean isExcludeFromView(List<String> listExcludeFromView, char checkCharacter) {
		if(null != listExcludeFromView) {
			for (String strExclude : listExcludeFromView) {
				if((null != strExclude) && (-1 != strExclude.indexOf(checkCharacter))){
					return true;
				}
			}
		}
		
		return false;
	}
	
    /**
     * @param document the document
     * @param attachments the attachments
     * @return the document
     * @throws CAException
     */
    public lotus.domino.Document setAttachments (lotus.domino.Document document, List<AttachmentObj> attachments) throws CAException {
		// An empty list returns the document untouched and without a save. A null list throws.
		if (!attachments.isEmpty()) {
			List<Base> mimeEntities = new ArrayList<Base>();
			List<Base> mimeHeaders = new ArrayList<Base>();
			List<Base> streams = new ArrayList<Base>();
            try {
	            String strUNID = getGUID(document);
	            
				try {
					for (int i = 0; i < attachments.size(); i++) {
						// Domino handles from the last attachment are recycled before new ones are
						// made, so at most one attachment's objects are held at a time.
						recycleDominoObjects(streams);
						recycleDominoObjects(mimeHeaders);
						recycleDominoObjects(mimeEntities);
						
			            AttachmentObj attachment = attachments.get (i);
	
				    	// Body is fetched again for every attachment because its handle was
				    	// recycled at the end of the previous pass.
				    	MIMEEntity mimeBody = document.getMIMEEntity ("Body");
				    	mimeEntities.add(mimeBody);
		
				    	MIMEEntity mimeChild = mimeBody.createChildEntity();
				    	mimeEntities.add(mimeChild);
					    if (null != mimeChild) {
					    	MIMEHeader mimeHeaderType = mimeChild.createHeader ("Content-Type");
					    	mimeHeaders.add(mimeHeaderType);
						    mimeHeaderType.setHeaderVal (attachment.getMimeType());
						    
					    	MIMEHeader mimeHeaderDisp = mimeChild.createHeader ("Content-Disposition");
					    	mimeHeaders.add(mimeHeaderDisp);
						    // The filename parameter is added only when the name is non-empty;
						    // otherwise the disposition is bare "inline" or "attachment".
						    mimeHeaderDisp.setHeaderVal ((attachment.getIsEmbedded() ? "inline" : "attachment") + ((null == attachment.getName() || attachment.getName().isEmpty()) ? "" : "; filename=\"" + attachment.getEncodedName() + "\""));
		
					    	MIMEHeader mimeHeaderCID = mimeChild.createHeader ("Content-ID");
					    	mimeHeaders.add(mimeHeaderCID);
						    // Embedded parts get "<cid:" ids and other parts plain "<" ids, so the
						    // body can refer to them.
						    mimeHeaderCID.setHeaderVal ((attachment.getIsEmbedded() ? "<cid:" : "<") + attachment.getReferenceId() + ">");
	
						    Stream stream = getStream();
						    streams.add(stream);
						    stream.write (attachment.getData());
						    mimeChild.setContentFromBytes (stream, attachment.getMimeType(), 1730);
						    
						    stream.close ();
					    }
					    recycleDominoObjects(streams);
					    recycleDominoObjects(mimeHeaders);
					    recycleDominoObjects(mimeEntities);
					}
				} finally {
				    recycleDominoObjects(streams);
				    recycleDominoObjects(mimeHeaders);
				    recycleDominoObjects(mimeEntities);
				}

				// MIME changes are only kept once the entities are closed, so this must come
				// before the save.
				document.closeMIMEEntities(true);
				updateDocument(document);
				// After the save the handle is closed and the document is reopened by UNID so the
				// caller gets a fresh handle. If no UNID was found, the closed handle is returned.
				closeDocument(document);
				if(null != strUNID) {
					document = getDocumentByGUID(strUNID);
				}
				
            } catch (NotesException ex) {
    			if (XLog.isLoggable(XLog.FINEST)) {
    				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setAttachments", 9381, 0, "Notes exception processing file/in-line attachments", ex);
    			}       					
            }
		}
	
		return document;
    }
    
    /**
     * @param document the document
     * @param hasMimeBody whether the body is MIME
     */
    public void removeAttachments (lotus.domino.Document document, boolean hasMimeBody) {
		if (XLog.isLoggable(XLog.FINEST)) {
    		XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9398, 0, "hasMimeBody=" + hasMimeBody);
    	}

		Set<Base> mimeEntities = new HashSet<Base>();
        try {
	        Item itemBody = document.getFirstItem("Body");

	        MIMEEntity mimeBody = document.getMIMEEntity ("Body");
	    	if(null != mimeBody)
	    		mimeEntities.add(mimeBody);
	        if ((hasMimeBody) && (null != mimeBody)) {
	        	if (XLog.isLoggable(XLog.FINEST)) {
		            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9415, 0, "Remove multipart attachment");
	        	}

    	        // remove the embedded attachments and keep the body
    	        Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(false);
	            String contentType = mimeBody.getContentType ();
	            if (contentType.toLowerCase(Locale.ENGLISH).startsWith ("multipart")) {
	            	List<MIMEEntity> listMIMEEntities = getAllMIMEEntities(mimeBody);
	            	// With the root taken out, index 0 is the first child, normally the message
	            	// text, so the loop starts at 1 to keep it.
	            	listMIMEEntities.remove(mimeBody);
	            	for (int i = 1; i < listMIMEEntities.size(); i++) {
	                    MIMEEntity meChild = listMIMEEntities.get(i);
	                    if(null != meChild) {
	                        mimeEntities.add(meChild);
		                    String headers = meChild.getHeaders ();
		                    // Headers are lowercased, so the match ignores case. It needs the
		                    // trailing semicolon, so a bare "attachment" disposition with no
		                    // parameters is left in place.
		                    if ((null != headers) && (headers.toLowerCase(Locale.ENGLISH).contains ("content-disposition: attachment;"))) {
		                    	meChild.remove ();
		                    }
	                    }
	                }
	            	document.save (true, true);
	            }
	            Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(true);
	            document.closeMIMEEntities ();
	        } else if ((null != itemBody) && (itemBody.getType() == Item.RICHTEXT)) {
	        	if (XLog.isLoggable(XLog.FINEST)) {
		            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9454, 0, "Remove EmbeddedObject.EMBED_ATTACHMENT.");
	        	}

                // An embedded object handle may already be invalid (error 4376); in that case
                // the remaining objects are skipped and one retry is made with a fresh body item.
                boolean needsRetry = true;
                int retryCount = 0;
                
                // At most two passes are made. A second pass happens only when some object failed
                // with 4376 in the first pass.
                while(needsRetry && retryCount < 2) {
                    needsRetry = false;
                    
                    if(retryCount > 0) {
                    	if (XLog.isLoggable(XLog.FINEST)) {
    		                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9470, 0, "Retrying: retryCount=" + retryCount);
                    	}

                        //get new handle
                        itemBody = document.getFirstItem("Body");
                        // When the reread Body is missing or is no longer rich text there is
                        // nothing left to clean, so the loop ends.
                        if(null == itemBody || itemBody.getType() != Item.RICHTEXT) {
                            recycleDominoObject(itemBody);
                            break;
                        }
                    }
                    
                    RichTextItem rtItem = (RichTextItem) itemBody;
                    Vector embeddedObjects = rtItem.getEmbeddedObjects();

                    if(!embeddedObjects.isEmpty()) {
                        boolean failedPreviously = false;

                        for (int i = 0; i < embeddedObjects.size(); i++) {
                            EmbeddedObject embeddedObject = (EmbeddedObject)embeddedObjects.get(i);
                            try {
                                if (embeddedObject.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
                                    embeddedObject.remove();

                                    // recycle
                                    embeddedObject.recycle();
                                }
                            } catch (NotesException badObject) {
                                // Only 4376 is tolerated. Any other Notes error releases the item
                                // and leaves the method through the outer handler.
                                if (badObject.id != 4376) {
                                    recycleDominoObject(itemBody);
                                    throw badObject;
                                }
                                
                                // Only the first 4376 in a pass counts toward the retry, so
                                // several stale handles still give one retry.
                                if(!failedPreviously) {                                
                                    ++retryCount;
                                    needsRetry = true;
                                    failedPreviously = true;
                                }
                                
                                if (XLog.isLoggable(XLog.FINE)) {
                                    XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9512, 0, "Skipped removed/recycled EmbeddedObject. failedPreviously=" + failedPreviously + ", index=" + i);
                                }
                            }
                        }
		        
                        // Save with the embedded objects removed
                        document.save(true, true);
                    }
                    
                    recycleDominoObject(itemBody);
                }
	        }
        } catch (NotesException ex) {
        	final String debugInfo = "Failed removing attachments";
			short errcode = Status.getErrorCodeBasedOffDominoStatus(ex.id);
	        // Status 36 aborts the whole sync. Every other Notes error is logged and the document
	        // is left as it is.
	        if (36 == errcode) {
	        	throw new CanceledSyncException(debugInfo, ex);
	        } else {
	        	if (XLog.isLoggable(XLog.SEVERE)) {
	        		XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9530, 0, debugInfo, ex);
	        	}
	        }
        } finally {
		    // Every MIME entity touched, root and children, is recycled even when the method exits
		    // on an error.
		    recycleDominoObjects(mimeEntities);
        }
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9536, 0);
		}       					
    }
    
    /**
     * @param document the document
     * @param strBody the body text to write
     * @param attachList the attachments to write
     * @return the document
     */
    public lotus.domino.Document setMIMEPartAttachments (lotus.domino.Document document, String strBody, List<AttachmentObj> attachList) {
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "setMIMEPartAttachments", 9551, 0);
        }

		List<Base> mimeEntities = new ArrayList<Base>();
		List<Base> streams = new ArrayList<Base>();

		try {
            // Remove the current body and write the new attachments
		    document.removeItem("Body");
		    
		    MIMEEntity taskBody = document.createMIMEEntity ("Body");
		    mimeEntities.add(taskBody);

		    Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(false);

		    MIMEEntity taskChild = taskBody.createChildEntity();
		    mimeEntities.add(taskChild);
		    if (null != taskChild) {
			    Stream stream = getStream();
			    streams.add(stream);
			    // The text is written as UTF-8 plain text, matching the declared charset.
			    stream.writeText (strBody);
			    taskChild.setContentFromText (stream, "text/plain; charset=\"UTF-8\"", 1725);
			    stream.close ();
	
			    // The attachment names are collected only when finest logging is on. The list is
			    // still walked by setAttachments below, so it must not be null.
			    if (XLog.isLoggable (XLog.FINEST)) {
			        StringBuilder sb = new StringBuilder();
			        sb.append("Add MIME part attachments: ");
			    	
			    	for (AttachmentObj attach : attachList) { 
			            sb.append(attach.getName());
			            sb.append(',');
			    	}
			        if (XLog.isLoggable (XLog.FINEST)) {
	    		        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setMIMEPartAttachments", 9585, 0, sb.toString());
			        }
				}
	
			    // document saved in setAttachments
			    document = setAttachments (document, attachList);
			    
	    	    Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(true);
			    document.closeMIMEEntities (true);
		    }
		    
		} catch (NotesException ex) {
	        final String debugInfo = "Setting MIME part attachments";
	        short errcode = Status.getErrorCodeBasedOffDominoStatus(ex.id);
	        // Cancellation status is rethrown so the sync stops. Other errors leave the document
	        // with whatever body was written so far.
	        if (36 == errcode) {
	            throw new CanceledSyncException(debugInfo, ex);
	        } else {
	            if (XLog.isLoggable(XLog.SEVERE)) {
	                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
	                    "setMIMEPartAttachments", 9600, 0, debugInfo, ex);
	            }
	        }
        } catch (CAException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                    "setMIMEPartAttachments", 9604, 0, e);
            }
		} finally {
			recycleDominoObjects(streams);
			recycleDominoObjects(mimeEntities);
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "setMIMEPartAttachments", 9611, 0);
    	}       					

		return document;
    }

    private String createMessageId(lotus.domino.Document doc) {
        return createMessageId(doc, false);
    }

    public String createMessageId(lotus.domino.Document doc, boolean forceNew) {
        StringBuilder sbMessageId = new StringBuilder();
        
        try {
            String strMessageId = doc.getItemValueString("$MessageID");
            if (null == strMessageId || strMessageId.isEmpty() || forceNew) {
                long sendMailTime = System.currentTimeMillis();
                
                sbMessageId.append(doc.getUniversalID());
                // Build the message ID from the UNID and the current time
                sbMessageId.insert(24, '.');
                sbMessageId.insert(16, "-ON");
                sbMessageId.insert(8, '.');
                sbMessageId.insert(0, "<OF");
                // The millisecond timestamp keeps IDs built from the same UNID apart, so forceNew
                // gives a new ID on each call. An existing non-empty $MessageID without forceNew
                // leaves the builder empty, and null is returned.
                sbMessageId.append('-').append(sendMailTime);
                sbMessageId.append("@LocalDomain>");
            }
        } catch (NotesException notesEx) {
            final String debugInfo = "Creating message ID";
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                        "createMessageId", 9667, 0, debugInfo, notesEx);
                }
            }
        }
        
        return 0 == sbMessageId.length() ? null : sbMessageId.toString();
    }

    public void setReplica (DominoDBInfo dbInfo) {
	    Database database = getDatabase();
	    if (null != database) {
    	    try {
    	        String replicaId = database.getReplicaID();
    	        // The replica ID is stored in the user cache, the given info and the dispatch
    	        // thread's info so all three agree. Database errors are logged and do not stop the
    	        // sync.
    	        UserCacheManager.getInstance().setReplicaId(dbInfo.getTravelerUser(),
    	            replicaId);
    	        dbInfo.setReplicaId(replicaId);
    	        
    	        // Also update the dispatch thread's DB info
                DominoDBInfo dtdDBInfo =
                    Dispatch.getDispatchThreadData().getDbInfo();
                if (null != dtdDBInfo) {
                    dtdDBInfo.setReplicaId(replicaId);
                }
    	    } catch (DBConnectionsAllUsedException e) {
    	        if (XLog.isLoggable(XLog.INFO)) {
    	            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
    	                "setReplica", 9698, 0, e);
    	        }
    	    } catch (PersistenceException e) {
    	        if (XLog.isLoggable(XLog.SEVERE)) {
    	            XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
    	                "setReplica", 9702, 0, e);
    	        }
    	    } catch (NotesException notesEx) {
                final String debugInfo = "Setting replica ID";
                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                // Status 36 means the sync was cancelled and is propagated. Any other Notes error
                // is only logged.
                if (36 == errcode) {
                    throw new CanceledSyncException(debugInfo, notesEx);
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                            "setReplica", 9712, 0, debugInfo, notesEx);
                    }
                }
            }
	    }
    }
    
    public NotesCalendar getNotesCal () throws NotesException {
        return Dispatch.getDispatchThreadData().getNotesSessionEither().getCalendar(getDatabase());
    }    
    
    /**
     * Determines whether the input folder name is a special folder.
     * @param folderName the folder name to check
     * @return true if the folder is a special folder
     */
    public static boolean isSpecialFolder(String folderName) {
        // && binds tighter than ||, so the gatekeeper switch affects only ($JunkMail). The other
        // four names are always special. Matching ignores case, and null gives false.
        return "($Inbox)".equalsIgnoreCase(folderName) ||
                "($Sent)".equalsIgnoreCase(folderName) ||
                "($Drafts)".equalsIgnoreCase(folderName) ||
                "($SoftDeletions)".equalsIgnoreCase(folderName) ||
                "($JunkMail)".equalsIgnoreCase(folderName) && Gatekeeper.JUNK_SYNC.isFeatureEnabled();
    }
    
    /**
     * Determines whether the input folder name is a hidden folder
     * @param folderName the folder name to check
     * @return true if the folder is a hidden folder
     */
    public static boolean isHiddenFolder(String folderName) {
        // folderName must not be null. An empty name is not hidden. Special folders are excluded
        // even though they are parenthesised.
        return folderName.length() > 0 && folderName.charAt(0) == '(' &&
                folderName.endsWith(")") && !isSpecialFolder(folderName);
    }
    
    /**
     * Gets information type from Domino document, e.g., Contact, Task, Calendar, etc.
     * @param doc the Domino document
     * @return the information type, or -26 if it can't be determined
     */
    public static int getInfoTypeFromDocument(lotus.domino.Document doc) {
        // -26 is returned for a null, invalid or formless document, for an unrecognised form, and
        // when reading the form fails.
        int infoType = -26;
        try {
            if (null != doc && doc.isValid()) {
                String form = doc.getItemValueString("Form");
                if (null != form && !form.isEmpty()) {
                    // Form names are compared ignoring case. Both appointment forms map to the
                    // same type.
                    if ("Appointment".equalsIgnoreCase(form)||
                        "ILNT_Appointment".equalsIgnoreCase(form)) {
                        infoType = -3;
                    } else if ("Person".equalsIgnoreCase(form)) {
                        infoType = -2;
                    } else if ("Task".equalsIgnoreCase(form)) {
                        infoType = -4;
                    } else if ("JournalEntry".equalsIgnoreCase(form) && "CleanSheet".equalsIgnoreCase(form)) {
                        infoType = -5;
                    }
                }
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                    "getInfoTypeFromDocument", 9797, 0,
                    "Exception on getting form for " + doc, ex);
            }
        }
        
        return infoType;
    }
}
