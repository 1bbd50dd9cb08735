/*
 * Copies a chosen mail document, together with its topmost reachable ancestor and every valid
 * response beneath that ancestor, into a new scratch database in the log directory's dumps folder.
 * It then has native access capture that scratch database, deletes the scratch file, and moves the
 * resulting .cor file into the dumps folder under a name that includes the user. process parses
 * the document id and the user or server path, and builds the file names. It creates the scratch
 * database through CreateDumpDocDBRunnable on a pool thread, then walks the document tree with
 * processDocument and processDocAndChildren. Those methods share the ddDB handle and the
 * docIdsCopied set. performBanDocDump runs the same command for an account id when a configuration
 * switch is on.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogPrintStream;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewColumn;

/**
 * 转存储出问题的邮件
 *
 */
public class DumpDoc extends AbstractAddinCommand {
	/**
	 * Set only by createDumpDocDB once the runnable reports success. Written to by copyDocument
	 * and set back to null by deleteDumpDocDB after removal. While it is null, deleteDumpDocDB
	 * reports success without touching any file.
	 */
	private Database ddDB = null; //The dummy dump doc DB that will hold document copies from the mail DB
	/**
	 * Holds the Note IDs of the source documents (not the copies) already saved into ddDB.
	 * processDocument checks it to skip a document that is already copied, and its size is the
	 * count shown in the log and success messages.
	 */
	private final Set<String> docIdsCopied  = new HashSet<String>();
	private final ContentStore cs = new ContentStore();
	
	public DumpDoc(){
		super("DumpDoc", "NTS_HELP_928"); //$NON-NLS-1$
	}
	
	/**
	 * Return codes: 0 on success, 1 when usage is shown, 2 for a bad user, 4 for a failed step, 10
	 * when the command is not allowed, or whatever printException returns. The finally block
	 * prints msg on every path, including the early return, so each branch sets msg before
	 * leaving.
	 */
	@Override
	public int process() {
		int rc = 0; //error code to be returned
        String msg = null; //error msg to be reported
        String docId = null;//NoteId or UNID of the document
        String userId = null;
		try {
			// The set is an instance field, so it is cleared here to keep the copied-document
			// count for this run only.
			docIdsCopied.clear();
			// On LotusLive installs the command is refused unless the debug switch is on.
			// Returning from inside the try still runs the finally block, so the refusal message
			// is printed.
			if (Configuration.isInstallLotusLive()) {
                if (!Configuration.NTS_DEBUG_DUMP_DOC_ALLOW.getBoolean()) {
                    msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
                    	this.getInputCommand(),
                        MsgResource.getMessage("NTS_ADDIN_ERR_NOT_SUPPORTED")); //$NON-NLS-1$
                    rc = 10;
                    return rc;
                }
            }
			if (hasMoreParameters()) {
				docId = nextParameter();
				//-------------------------------------------------------
				if ("Help".equalsIgnoreCase(docId) || "?".equals(docId)){ //$NON-NLS-1$ //$NON-NLS-2$
					usage();
					rc = 1;
				}  else {
					DispatchThreadData dtData = Dispatch.getDispatchThreadData();
					//-----------------------
					//Parse User
					//-----------------------
					String fileNameBaseWithUser = "";
					// There are two base names. The one with the user names the final .cor copy.
					// The one without the user names the scratch .nsf and the .cor file expected
					// in the capture directory, so both must keep the same suffix.
					String fileNameBaseWithoutUser = "";
					String fileNameDDDB ="";
					userId = getAllRemainingParameters();
					// A value such as "srv!!mail/a.nsf" (the "!!" after index 0, total length over
					// 4) gives indexBangBang 3, server "srv" and path "mail/a.nsf". It skips user
					// normalization, and the raw string stays in userId for the file name and the
					// success message.
					if(null != userId && userId.length()>4 && userId.indexOf("!!")>0){
						int indexBangBang = userId.indexOf("!!");
						dbInfo.setActiveServer(
							userId.substring(0, indexBangBang), 
							userId.substring(indexBangBang + "!!".length())); //$NON-NLS-1$
					} else {
						// Otherwise the user is resolved into dbInfo, and userId becomes the
						// resolved user name for logging, file naming and the final message.
						normalizeUser(userId, null, dbInfo, false, false);
						XLog.setLoggingContext(dbInfo.getTravelerUser());
						userId = dbInfo.getTravelerUser();
					}
					//-----------------------
					//Create dump directory
					//-----------------------
					File fileDumpDir = new File(XLogManager.logDirectory + "dumps"); //$NON-NLS-1$
			    	// The result of mkdirs is not checked here; a missing folder would show up as
			    	// a failure to create the scratch database.
			    	if (!fileDumpDir.exists()) {
			    		// make the directory
			    		fileDumpDir.mkdirs();
			    	} 
			    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss", locale); //$NON-NLS-1$
			    	// A non-empty SaaS customer id is used as a leading prefix. With customer "c1"
			    	// and document id "1F2" (assuming no illegal characters), the name without the
			    	// user is "c1.1F2." followed by the yyyyMMdd.HHmmss timestamp.
			    	if (null != dbInfo.getSaaSCustomerId() && 0 < dbInfo.getSaaSCustomerId().length()) {
			    		fileNameBaseWithUser = FileUtils.removeIllegalChars(dbInfo.getSaaSCustomerId()) + "." + encodeUserForFileName(userId) + "." + FileUtils.removeIllegalChars(docId)+ "." + dateFormat.format(new Date());
						fileNameBaseWithoutUser = FileUtils.removeIllegalChars(dbInfo.getSaaSCustomerId()) + "." + FileUtils.removeIllegalChars(docId) + "." + dateFormat.format(new Date());
			    	} else {
			    		fileNameBaseWithUser = encodeUserForFileName(userId) + "." + FileUtils.removeIllegalChars(docId) + "." + dateFormat.format(new Date());
			    		fileNameBaseWithoutUser = FileUtils.removeIllegalChars(docId) + "." + dateFormat.format(new Date());
			    	}
			    	
			    	//-----------------------
					//Create dump database
					//-----------------------
			    	while (true) { // Determine unique fileNameBase by appending "0" until the file name is unused
		    			// Only the .nsf name is tested. For example, if "X.nsf" exists the base
		    			// becomes "X0", then "X00", and so on, and the user-bearing name gets the
		    			// same zeros so the two stay paired.
		    			File f = new File(XLogManager.logDirectory + "dumps" + "/" + fileNameBaseWithoutUser + ".nsf"); //$NON-NLS-1$ //$NON-NLS-2$
		    			if (!f.exists())
		    				break;
		    			fileNameBaseWithoutUser += "0";
		    			fileNameBaseWithUser += "0";
		    		}	
			    	fileNameDDDB = XLogManager.logDirectory + "dumps" + "/" + fileNameBaseWithoutUser + ".nsf"; //$NON-NLS-1$
			    	// On failure ddDB is still null, so there is no scratch database to remove and
			    	// rc becomes 4.
			    	if(!createDumpDocDB(dtData, fileNameDDDB)){
                    	msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
                        	this.getInputCommand(),
                            MsgResource.getMessage("NTS_ADMN_519_UNABLE_CREATE", //$NON-NLS-1$
                        		fileNameDDDB));
                        rc = 4;
                    } else {
                    	//-----------------------
    					//Retrieve Document
    					//-----------------------
                    	Database mailDB = dtData.getDatabaseWithFailover(dbInfo.getServer(), dbInfo.getPath(), false,
                                NativeAccess.useUserSession(dbInfo.getLoginUserCN()));
                    	// The mail database is opened with failover under the login user's
                    	// session. A null result means it could not be opened, and the scratch
                    	// database is left as created.
                    	if(null != mailDB){
                    		Document doc = this.GetDocumentFromDocID(mailDB, docId);
    		            	if(null != doc){
    		            		// A deleted document gets the "deleted" message, and an invalid
    		            		// but not deleted one gets the "invalid" message. Either way
    		            		// nothing will be copied, so the scratch database is removed, and
    		            		// a failed removal is only logged.
    		            		if(!doc.isValid() || cs.isDeleted(doc)){
    		            			if(cs.isDeleted(doc)){
    		            				msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
    			                        	this.getInputCommand(),
    		                                MsgResource.getMessage("NTS_ADMN_517_DOCUMENT_DELETED", //$NON-NLS-1$
                        					docId));
    		            			} else {
    		            				msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
    			                        	this.getInputCommand(),
    		                                MsgResource.getMessage("NTS_ADMN_517_DOCUMENT_INVALID", //$NON-NLS-1$
                        					docId));
    		            			}
    	            				rc = 4;
    	            				if (!deleteDumpDocDB(fileNameDDDB) && XLog.isLoggable(XLog.FINE)) {
    									XLog.zIMPLfine("com.pelrara.sync.admin.addin", //$NON-NLS-1$
    											"DumpDoc", //$NON-NLS-1$
    											"process", //$NON-NLS-1$
    											208, 
    											0, 
    											"Unable to delete " + fileNameDDDB); //$NON-NLS-1$
    								}
    		            		} else {
    		            			// The open and close counters are paired around the use of the
    		            			// document handle, which is recycled once the tree has been
    		            			// copied.
    		            			Stats.inc("DCA.DOCUMENT_OPEN"); //$NON-NLS-1$
    		            			rc = processDocument(mailDB, doc);
    		            			if(rc !=0){
    		            				msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
    		            						this.getInputCommand(),
    		            						MsgResource.getMessage("NTS_ADMN_517_DOCUMENT_PROCESS", //$NON-NLS-1$
                        					docId));
    		            			}
    		            			doc.recycle();
    		            			Stats.inc("DCA.DOCUMENT_CLOSE"); //$NON-NLS-1$
    		            		}
    		            	} else {
    		            		msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
    		                    	this.getInputCommand(),
    		                        MsgResource.getMessage("NTS_ADMN_517_DOCUMENT_OPEN", //$NON-NLS-1$
                    					docId));
			            		// The document id matched nothing, so the empty scratch database
			            		// is removed.
			            		rc = 4;
				            	if (!deleteDumpDocDB(fileNameDDDB) && XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.admin.addin", //$NON-NLS-1$
											"DumpDoc", //$NON-NLS-1$
											"process", //$NON-NLS-1$
											235, 
											0, 
											"Unable to delete " + fileNameDDDB); //$NON-NLS-1$
								}
    		            	}
                    	} else {
                    		msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
		                    	this.getInputCommand(),
		                        MsgResource.getMessage("NTS_ADMN_519_UNABLE_OPEN", //$NON-NLS-1$
                					dbInfo.getServer() + "!!" +dbInfo.getPath()));
                    		rc = 4;
                    	}
                    }
					//-----------------------
					//Create Database Capture
					//-----------------------
		        	if (0 == rc && null == msg){
		        		if (XLog.isLoggable(XLog.FINE)){
			    			XLog.zIMPLfine("com.pelrara.sync.admin.addin", //$NON-NLS-1$
			    				"DumpDoc", //$NON-NLS-1$
			    				"process", //$NON-NLS-1$
			    				252, 
			    				0, 
			    				"dumpdoc of " + docIdsCopied.size() + " document(s) from mail database complete, so database capture " + fileNameDDDB); //$NON-NLS-1$ //$NON-NLS-2$
			    		}
		        		// The return value of copyDatabase becomes rc. The capture file is then
		        		// looked for in DATABASE_CAPTURE_DIRECTORY, or in NTS_DIR_DOMINO_ACDC when
		        		// that setting still has its default, named by the user-less base plus
		        		// ".cor".
		        		rc = Dispatch.getNativeAccess().copyDatabase("", fileNameDDDB); //$NON-NLS-1$
		        		
		            	File fSrc = new File((Configuration.DATABASE_CAPTURE_DIRECTORY.isDefaultValue() ?
                                Configuration.NTS_DIR_DOMINO_ACDC.getString() : Configuration.DATABASE_CAPTURE_DIRECTORY.getString())
                                + "/" + fileNameBaseWithoutUser + ".cor"); //$NON-NLS-1$ //$NON-NLS-2$
		            	if (0 == rc && null == msg){
	    		            if(fSrc.exists()){
	    		            	//----------------------------------
	    		            	//Delete the incrumental Dump File
	    		            	//-----------------------------------
	    		            	if(!deleteDumpDocDB(fileNameDDDB)){
	    		            		msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
			                        	this.getInputCommand(),
		                                MsgResource.getMessage("NTS_ADMN_519_UNABLE_DELETE", //$NON-NLS-1$
	                    					fileNameDDDB));
			            			rc = 4;
	    		            	}
	    		            	
	    		            	//----------------------------------
	    		            	//Copy Dump Database Capture File
	    		            	//-----------------------------------
	    		            	File fDst = new File(XLogManager.logDirectory + "dumps" + "/" + fileNameBaseWithUser + ".cor"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    		            	if (XLog.isLoggable(XLog.FINE)){
	    		    			   	XLog.zIMPLfine("com.pelrara.sync.admin.addin", //$NON-NLS-1$
	    		    					"DumpDoc", //$NON-NLS-1$
	    		    					"process", //$NON-NLS-1$
	    		    					281, 
	    		    					0, 
	    		    					"database capture complete, so copy " + fSrc + " to " + fDst); //$NON-NLS-1$ //$NON-NLS-2$
	    		            	}
	    		            	// The existence of the destination is the success test for the
	    		            	// copy. The source capture is deleted only after the destination
	    		            	// is seen, so a failed copy leaves the original in place.
	    		            	FileUtils.copyFile(fSrc, fDst, true);
	    		            	
	    		            	if(fDst.exists()){
	    		            		if (XLog.isLoggable(XLog.FINE)){
		    		    			   	XLog.zIMPLfine("com.pelrara.sync.admin.addin", //$NON-NLS-1$
		    		    					"DumpDoc", //$NON-NLS-1$
		    		    					"process", //$NON-NLS-1$
		    		    					289, 
		    		    					0, 
		    		    					"copy complete, so delete " + fSrc); //$NON-NLS-1$
		    		            	}
	    		            		if(!fSrc.delete()){
		    		            		msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
				                        	this.getInputCommand(),
			                                MsgResource.getMessage("NTS_ADMN_519_UNABLE_DELETE", //$NON-NLS-1$
		                    					fSrc));
				            			rc = 4;
		    		            	}
	    		            	} else {
	    		            		msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
			                        	this.getInputCommand(),
		                                MsgResource.getMessage("NTS_ADMN_519_UNABLE_CREATE", //$NON-NLS-1$
	                    					fDst));
			            			rc = 4;
	    		            	}
	    		            } else {
	    		            	// The capture returned 0 but produced no file, which is reported
	    		            	// as a failure to create the source file.
	    		            	msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
		                        	this.getInputCommand(),
	                                MsgResource.getMessage("NTS_ADMN_519_UNABLE_CREATE", //$NON-NLS-1$
	                    				fSrc));
		            			rc = 4;
	    		            }
		        		} else {
		        			// A nonzero rc from copyDatabase lands here; the message names the
		        			// expected capture file.
		        			msg = MsgResource.getMessage("NTS_ADMN_500", //$NON-NLS-1$
		                        	this.getInputCommand(),
	                                MsgResource.getMessage("NTS_ADMN_519_UNABLE_CREATE", //$NON-NLS-1$
	                    				fSrc));
		            		rc = 4;
		        		}
		        	}
				}
			} else {
			 	// A missing document id is a usage error, so the code returns 1 after printing
			 	// usage.
			 	msg = MsgResource.getMessage("NTS_ADMN_509", this.getInputCommand()); //$NON-NLS-1$
        		usage();
	            rc = 1;
			}
		      //show some nice messages...
	        if(0 == rc && null == msg){
	        	msg = MsgResource.getMessage("NTS_ADDIN_DUMPDOC_SUCCESS",  //$NON-NLS-1$
	        		docIdsCopied.size(),
	        		getInputCommand(),
	        		userId);
	        }
		} catch (NTSBadUserException bux) {
			// msg is left as it was (possibly null), and the finally block prints it.
			rc = 2;
		} catch (NotesException notesEx) {
			// well, some exception happened...
            rc = printException(notesEx);
        } catch (Exception ex) {
            // well, some exception happened...
            rc = printException(ex);
        } finally {
        	printMessage(msg);
        }
        return rc;
	}
	/**
	 * Runs the creation on a misc pool thread, then waits on the runnable's monitor for up to the
	 * configured timeout. isDone is checked under the same lock that run uses to set it and
	 * notify, so a finish before the wait begins is not missed. The result depends only on
	 * isCreated, read after the wait.
	 */
	private boolean createDumpDocDB(DispatchThreadData dtData, String fileName){
		CreateDumpDocDBRunnable cddbr = new CreateDumpDocDBRunnable(fileName);
		ThreadPool.getInstance().run(
            ThreadPool.THREAD_TYPE_MISC,
            dbInfo.getTravelerUser(), null, "Creating dump doc dob " + fileName, //$NON-NLS-1$
            null, false, cddbr, null, null);
        synchronized (cddbr) {
        	if (!cddbr.isDone()) {
                try {
                    cddbr.wait(Configuration.NTS_DUMP_DOC_NSF_CREATE_TIMEOUT.getLong());
                } catch (InterruptedException ie) {
                    // stop waiting; the background creation may still finish later
                }
            }
        }
		if (!cddbr.isCreated()) {
			return false;
		}
		// The runnable keeps no database handle, so the new file is opened here and stored in ddDB
		// for copyDocument and deleteDumpDocDB.
		this.ddDB = dtData.getDatabaseWithFailover(
			"",  //$NON-NLS-1$
			fileName, 
			false,
			NativeAccess.useUserSession(dbInfo.getLoginUserCN())
			);
		return true;
	}
	
	/**
	 * isCreated becomes true as soon as createDatabase returns a database, even if adding the view
	 * or title fails afterwards. isDone becomes true on every outcome, so createDumpDocDB can stop
	 * waiting.
	 */
	final class CreateDumpDocDBRunnable implements Runnable {
		private final String fileName;
		private boolean isCreated = false;
		private boolean isDone = false;
		
		CreateDumpDocDBRunnable(String _fileName){
			this.fileName = _fileName;
		}
		public boolean isCreated(){
			return isCreated;
		}
		
		public boolean isDone() {
            synchronized (this) {
                return isDone;
            }
        }

		@Override
		public void run() {
			try {
				//1). create the dummy dump doc db
				Database db = Dispatch.getDispatchThreadData().getNotesSessionServer().getDbDirectory(null).createDatabase(fileName);
				
				// A null return is logged and leaves isCreated false, so createDumpDocDB reports
				// failure.
				if (null == db){
					if (XLog.isLoggable(XLog.SEVERE)){
						XLog.zIMPLerror("com.pelrara.sync.admin.addin", //$NON-NLS-1$
							"DumpDoc$CreateDumpDocDBRunnable", //$NON-NLS-1$
							"run", //$NON-NLS-1$
							432, 
							0, 
							"Unable to create database " + fileName); //$NON-NLS-1$
					}
				} else {
					if (XLog.isLoggable(XLog.FINEST))
	                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", //$NON-NLS-1$
	                    	"DumpDoc$CreateDumpDocDBRunnable", //$NON-NLS-1$
	                    	"run", //$NON-NLS-1$
	                    	436, 
	                    	0, 
	                    	"Created database " + fileName); //$NON-NLS-1$
	                
					//2). create the dummy view
					isCreated = true;
					// isCreated is set before this block, so a failure to add the view or set the
					// title is only logged and does not count as a failed creation.
					try {
						View dbView = db.createView();
						// The column index is the current column count plus one, so the UNID
						// column is appended after any existing columns.
						ViewColumn vCol = dbView.createColumn(dbView.getColumnCount() + 1, "UNID", "@Text(@DocumentUniqueID)"); //$NON-NLS-1$ //$NON-NLS-2$
						
						db.setTitle("Traveler Dump Documents"); //$NON-NLS-1$
						
						ContentStore.recycleDominoObject(vCol);
						ContentStore.recycleDominoObject(dbView);
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)){
		        			XLog.zIMPLerror("com.pelrara.sync.admin.addin", //$NON-NLS-1$
		        				"DumpDoc$CreateDumpDocDBRunnable", //$NON-NLS-1$
		        				"run", //$NON-NLS-1$
		        				451, 
		        				0, 
		        				"Error trying to create the default view and set the title for database " + fileName, e); //$NON-NLS-1$
		        		}
					}
				}
			} catch (Exception e){
				if (XLog.isLoggable(XLog.SEVERE)){
        			XLog.zIMPLerror("com.pelrara.sync.admin.addin", //$NON-NLS-1$
        				"DumpDoc$CreateDumpDocDBRunnable", //$NON-NLS-1$
        				"run", //$NON-NLS-1$
        				457, 
        				0, 
        				"Error trying to create database " + fileName, e); //$NON-NLS-1$
        		}
			} finally {
				// Setting isDone and notifying under the monitor in finally releases the waiter
				// even when creation throws.
				synchronized (this) {
                    isDone = true;
                    this.notifyAll();
                }
			}
		}
		/**
		 * Returns the class name after its last dot plus the hex hash code. For example,
		 * "com.pelrara.sync.admin.addin.DumpDoc$CreateDumpDocDBRunnable" gives
		 * "DumpDoc$CreateDumpDocDBRunnable@" followed by the hash. A name ending in a dot is kept
		 * whole.
		 */
		@Override
	    public String toString() {
			String classSimpleName = this.getClass().getName();
			if (null != classSimpleName) {
	            int indexLastDot = classSimpleName.lastIndexOf('.');
	            if (-1 != indexLastDot) {
	            	if (indexLastDot < classSimpleName.length()-1)
	            		classSimpleName = classSimpleName.substring(indexLastDot+1);
	            }
	        }
	        return classSimpleName + '@' + Integer.toHexString(hashCode());
	    }
	}
	
	/**
	 * Removes the scratch database through ddDB; the fileName argument is used only in log text.
	 * With the BVT switch on there are two attempts and a one-second sleep after each failure.
	 * With it off there is one attempt: the finally block takes retriesRemaining from 0 to -1 and
	 * ends the loop. A quit request also ends the loop. A successful attempt breaks out, but the
	 * finally block still runs first.
	 */
	private boolean deleteDumpDocDB(String fileName){
		if (null == ddDB) {
			return true;
		}
		boolean deleted = false;
		int retriesRemaining = Configuration.NTS_BVT.getBoolean() ? 2 : 0; // we retry for the BVTs

		// retry the deletion, waiting a second between attempts
		do {
			// deleted is reset at the top of each attempt, so an attempt that throws leaves it
			// false.
			try {
				deleted = false;
				ddDB.remove();
				ContentStore.recycleDominoObject(ddDB);
				// Clearing the handle makes later calls return true at once instead of removing
				// the same database twice.
				ddDB = null;
				deleted = true;
				break;
			} catch (Exception e) {
				if (retriesRemaining > 0) { // don't log message if no further retries
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin.addin", //$NON-NLS-1$
								"DumpDoc", //$NON-NLS-1$
								"deleteDumpDocDB", //$NON-NLS-1$
								515, 
								0, 
								"Deleting " + fileName + " failed, but " + retriesRemaining //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ " retries remain so trying again after waiting a second.", //$NON-NLS-1$
							e);
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e2) {
						// so sleeping is not that important, we're just trying to avoid thrashing while retrying
					}
				}
			} finally {
				retriesRemaining--;
				if ((retriesRemaining <= 0) || (Dispatch.isQuitRequested())) {
					break;
				}
			}
			
		} while (true);
		return deleted;
	}
	
	/**
	 * Requires ddDB to be open. The copy takes the source's UNID, and the $Revisions and
	 * $UpdatedBy items are rewritten with the values read from the source. The source's Note ID is
	 * recorded only after save succeeds, so an exception here leaves the document uncounted.
	 */
	private void copyDocument(Document doc) throws NotesException{
		Document docCopy = ddDB.createDocument();
		
		doc.copyAllItems(docCopy, false);
		docCopy.setUniversalID(doc.getUniversalID());
		List<Object> revisions = doc.getItemValue("$Revisions"); //$NON-NLS-1$
		if (null != revisions) {
			docCopy.removeItem("$Revisions"); //$NON-NLS-1$
			docCopy.appendItemValue("$Revisions", revisions); //$NON-NLS-1$
		}
		List<Object> updatedByList = doc.getItemValue("$UpdatedBy"); //$NON-NLS-1$
		if (null != updatedByList) {
			docCopy.removeItem("$UpdatedBy"); //$NON-NLS-1$
			docCopy.appendItemValue("$UpdatedBy", updatedByList); //$NON-NLS-1$
		}
		
		docCopy.save();
		docIdsCopied.add(doc.getNoteID());
		docCopy.recycle();
	}
	/**
	 * Climbs parent links from doc until there is no parent UNID, the parent is not found or not
	 * valid, or the parent equals the starting document. It then copies from the last document
	 * reached. For example, a response R under P under a top document T moves R to P to T and
	 * copies T with all its responses. A starting document already in docIdsCopied returns 0 at
	 * once.
	 */
	private int processDocument(Database srcDB, Document doc){
		//Will get the parent of the doc, and will dump all docs and its children
		int rc = 0;
		try {	
			String noteId = doc.getNoteID();
			
			if (docIdsCopied.contains(noteId)) 
				return 0;
			
			Document parent = doc;
			
			String parentUnid = null;
			do {
				parentUnid = parent.getParentDocumentUNID();
				if (null == parentUnid || parentUnid.isEmpty()) {
					break;
				}
				Document t = srcDB.getDocumentByUNID(parentUnid);
				if (t == null) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", //$NON-NLS-1$
							"DumpDoc", //$NON-NLS-1$
							"processDocument", //$NON-NLS-1$
							604, 
							0, 
							"parent of " + parent + " is null"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					break;
				}
				if (! t.isValid()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", //$NON-NLS-1$
							"DumpDoc", //$NON-NLS-1$
							"processDocument", //$NON-NLS-1$
							609, 
							0, 
							"parent of " + parent + " is invalid (isDeleted=" + cs.isDeleted(t) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					break;
				}
				parent = srcDB.getDocumentByUNID(parentUnid);
				// The loop stops here only if a parent equals the starting document; a cycle that
				// does not pass through it is not caught by this test.
				if (doc.equals(parent)) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", //$NON-NLS-1$
							"DumpDoc", //$NON-NLS-1$
							"processDocument", //$NON-NLS-1$
							616, 
							0, 
							"The parent document(" + parent + ") points to itself"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					break;
				}
			} while (true);
			// Copy failures anywhere in the tree surface here as 4, because every level ORs its
			// result into rc.
			rc |= processDocAndChildren(parent);
		} catch (Exception ex) { //Catch all
			if(XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", //$NON-NLS-1$
					"DumpDoc", //$NON-NLS-1$
					"processDocument", //$NON-NLS-1$
					631, 
					0, 
					"Caught exception but continuing", ex); //$NON-NLS-1$
			}
			// Any exception while climbing or copying gives 4. Documents already saved stay in the
			// scratch database.
			rc = 4;
    	}
		return rc;
	}

	/**
	 * Copies doc first, then recurses depth-first into each response that is valid and not
	 * deleted. A failing child sets 4 through the OR, but its siblings are still processed. An
	 * exception while copying doc itself skips all of its responses.
	 */
	private int processDocAndChildren(Document doc){
		int rc = 0;
		try {	
			copyDocument(doc); //copy this document
			
			//process it children...
			DocumentCollection children = doc.getResponses();
			
			// Iteration stops at the end of the collection or if a response equals doc itself,
			// which keeps a self-referencing document from recursing forever.
			if (children != null) {
				Document child = children.getFirstDocument();
				while (null != child && !doc.equals(child)) {
					Stats.inc("DCA.DOCUMENT_OPEN"); //$NON-NLS-1$
					if(child.isValid() && !cs.isDeleted(child)){
						rc |= processDocAndChildren(child);
					}
					Document tempDoc = child;
					// The next child is fetched before the current one is recycled, because
					// getNextDocument needs the current handle.
					child = children.getNextDocument(child);
					if(!doc.equals(tempDoc)){
						tempDoc.recycle();
						Stats.inc("DCA.DOCUMENT_CLOSE"); //$NON-NLS-1$
					}
				}
			}
		} catch (Exception ex) { //Catch all
			if(XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", //$NON-NLS-1$
					"DumpDoc", //$NON-NLS-1$
					"processDocAndChildren", //$NON-NLS-1$
					676, 
					0, 
					"Caught exception but continuing", ex); //$NON-NLS-1$
			}
			rc = 4;
    	}
		return rc;
	}
	@Override
	protected AbstractAddinCommand.Remoteability getRemoteability() {
		// Only local execution is allowed for this command.
		return Remoteability.LocalOnly;
	}
	
	/**
	 * Returns 0 when the banned-document dump switch is off, and 2 when the account id maps to no
	 * user name. Otherwise it returns whatever executing "DumpDoc <guid> <userName>" gives, with
	 * guid as the document id and the user name as the remaining parameters. A
	 * PersistenceException is logged and gives 12.
	 */
	public static int performBanDocDump(String guid, long tsAccountId) {
		try {
			if (!Configuration.NTS_BANNED_DOC_DUMP.getBoolean()) {
				return 0; // config setting disabled; we're all done
			}
			String userName = UserCacheManager.getInstance().getUserName(tsAccountId);
			if ((null == userName) || userName.isEmpty()) {
				return 2;
			}
			DumpDoc dd = new DumpDoc();
			dd.disableAudit();
			// The command's output goes to the log stream, which is closed in the finally block
			// even if execute throws.
			XLogPrintStream xlps = new XLogPrintStream();
			try {
				return dd.execute("DumpDoc " + guid + " " + userName, Locale.ENGLISH, xlps, "text"); //$NON-NLS-1$//$NON-NLS-2$
			} finally {
				xlps.close();
			}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", //$NON-NLS-1$
						"DumpDoc", //$NON-NLS-1$
						"performBanDocDump", //$NON-NLS-1$
						730, 
						0, 
						e);
			}
		}
		return 12;
	}
}
