/*
 * ReadDoc is a debug admin command that takes a document ID and then either a user name or a
 * server!!path pair. It opens the matching mail database and document, and reads the document's
 * Form and Body through a ContentStore. Results are logged at FINEST. It then looks up the folder
 * that holds the note, resets the per-thread dispatch data, and streams every attachment the Body
 * read collected so it can compare the streamed size with the recorded size. While this runs, the
 * document is marked as in process with BannedDocManager, and a finally block clears the mark. The
 * return code gives the outcome: 0 success, 1 usage error, 2 bad user, 4 database or document not
 * found, 5 Notes or other error, 9 canceled, 12 the processing mark could not be cleared.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.access.ACLMgr;
import com.pelrara.sync.dca.access.AttachmentStreamConnector;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.DCADocument;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.MsgResource;

import java.util.List;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

public class ReadDoc extends AbstractAddinCommand {

	/**
	 * Shared instance handed out by getInstance.
	 */
	private static final ReadDoc instance = new ReadDoc();

	public static final ReadDoc getInstance() {
		return instance;
	}

	public ReadDoc() {
		super("ReadDoc", "NTS_HELP_READDOC");
		this.setDebugCommand(true);
	}

	//
	// Reads a document's information.
	// Parameters: <docID> followed by either a user name or
	// <server>!!<database path>.
	//
	@Override
	public int process() {
		int rc = 0;
		String msg = null;
		String docId = null;
		String userId = null;
		StringBuilder sbOut = new StringBuilder(256);

		try {

			// With fewer than two parameters, the command prints NTS_ADMN_509 and the usage text
			// and returns 1.
			if (this.getParameterSize() >= 2) {
				DispatchThreadData dtData = Dispatch.getDispatchThreadData();

				if (hasMoreParameters()) {
					docId = nextParameter();
					// Every parameter after the docID is taken together as one user or database
					// spec.
					userId = (hasMoreParameters() ? getAllRemainingParameters()
							: null);

					if (null != userId && userId.length() > 4
							&& userId.indexOf("!!") > 0) {
						int indexBangBang = userId.indexOf("!!");
						dbInfo.setActiveServer(userId.substring(0,
								indexBangBang), userId
								.substring(indexBangBang + 2));

					} else {
						// A user name is resolved into dbInfo here. An NTSBadUserException from
						// this point on is caught at the end and returns 2 without printing a
						// message.
						normalizeUser(userId, /* sink */null, dbInfo,
								false/* bReplica */, false/* bSubscribe */);
						XLog.setLoggingContext(dbInfo.getTravelerUser());
						// userId is replaced by the resolved user so that the final success
						// message names it.
						userId = dbInfo.getTravelerUser();
					}
					CAFSession cafSession = new CAFSession();
					cafSession.setProtocolType(ActionConstants.SyncProtocol.SYNCML);
					ContentStore cs = new ContentStore(cafSession);
					String ipAddr = Dispatch.getNativeAccess()
							.getServerIPAddress(dbInfo.getServer(), true);
					URI uri = new URI(new URI("http://" + ipAddr));
					uri.setPath(dbInfo.getPath().replace('\\', '/'));
					cs.setURI(uri);

					// If the database cannot be opened, the result is null, which leads to
					// NTS_ADMN_519 and rc 4.
					Database mailDB = dtData.getDatabaseWithFailover(dbInfo
							.getServer(), dbInfo.getPath(), false, NativeAccess
							.useUserSession(dbInfo.getLoginUserCN()));

					if (null != mailDB) {
						Document doc = null;
						doc = GetDocumentFromDocID(mailDB, docId);

						// The read is skipped only when the document is null, or when it is
						// deleted and its string form is empty. A deleted document with a
						// non-empty string form is still read. A deleted one is reported as
						// hard-deleted, and a null one as NTS_ADMN_517; both return 4.
						if (null != doc
								&& !(doc.isDeleted() && doc.toString()
										.isEmpty())) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.admin.addin",
										"ReadDoc", "process", 111, 0,
										"Processing Document=" + doc);
							}
							boolean getHtmlBody = true;
							boolean getPlainTextBody = true;
							boolean bFullRetrieve = true;
							DCADocument dcaDocument;
							Value formValue;
							String unid = doc.getUniversalID();
							boolean isDocMarkedAsProcessingInDB = false;
							try {
								// The mark call is the first statement in the try block. If it
								// throws, the flag stays false and the finally block does not try
								// to clear a mark that was never set.
								isDocMarkedAsProcessingInDB = BannedDocManager
										.getInstance().startProcesingDoc(
												unid, ActionConstants.FIELD_TYPE_EMAIL_ID,
												cafSession);

								// Builds the DCADocument from the server, the path and the integer
								// note ID, tagged as an email document. The later reads fill it
								// in.
								dcaDocument = new DCADocument(
										dbInfo.getServer(), dbInfo.getPath(),
										ContentStore.getIntNoteId(doc), true,
										true, true, cafSession,
										ActionConstants.FIELD_TYPE_EMAIL_ID);

								// The login user's ACL is stored in both the user cache and the
								// thread data before the store is opened and the items are read.
								ACLMgr userAcl = new ACLMgr(mailDB, dbInfo
										.getLoginUserCN(), true);
								UserCacheManager.getInstance().setDbAcl(
										dbInfo.getTravelerUser(), userAcl);
								dtData.setACLMgr(mailDB, userAcl);

								cs.open(dbInfo.getServer(), dbInfo.getPath());

								Entry currentEntry = new Entry(unid, cs);

								// Reads the Form item first. Its first value is only logged.
								formValue = cs.readDocument("Form", doc,
										dcaDocument, currentEntry);
								Object form = formValue.getFirstValue();
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest(
											"com.pelrara.sync.admin.addin",
											"ReadDoc", "process", 139, 0,
											"form='" + form + "' formValue='"
													+ formValue + "'");
								}
								String folderName = doc
										.getItemValueString("$TITLE");
								// The alias after '|' is cut off only when '|' is at index 2 or
								// later. "Inbox|($Inbox)" becomes "Inbox", while a title like
								// "A|x" is kept whole.
								int indexAlias = folderName.indexOf('|');
								if (indexAlias > 1) {
									folderName = folderName.substring(0,
											indexAlias);
								}
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest(
											"com.pelrara.sync.admin.addin",
											"ReadDoc", "process", 147, 0,
											"Title='" + folderName + "'");
								}
								// The item name is switched to Body on the same DCADocument before
								// the Body read, and that read is timed.
								dcaDocument.setItemName("Body");
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest(
											"com.pelrara.sync.admin.addin",
											"ReadDoc",
											"process",
											151,
											0,
											"just before readDocument, DispatchThreadData:"
													+ Dispatch
															.getDispatchThreadData()
															.toString());
								}
								long sTime = System.currentTimeMillis();

								Value bodyValue = cs.readDocument("Body", doc,
										dcaDocument, currentEntry);
								sbOut.setLength(0);
								sbOut.append("ReadDoc Time="
										+ (System.currentTimeMillis() - sTime)
										+ " DCADocument=" + dcaDocument);
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest(
											"com.pelrara.sync.admin.addin",
											"ReadDoc", "process", 161, 0, sbOut
													.toString());
								}
								if (null != bodyValue) {
									sbOut.setLength(0);
									sbOut.append("bodyValue='"
											+ bodyValue.toString() + "'");
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest(
												"com.pelrara.sync.admin.addin",
												"ReadDoc", "process", 166, 0,
												sbOut.toString());
									}
								}

								// findFolderForNoteId writes the folder UNID into folderUNID and
								// returns whether a folder was found. Both are only logged.
								StringBuilder folderUNID = new StringBuilder();
								boolean bFound = Dispatch
										.getNativeAccess()
										.findFolderForNoteId(
												dbInfo.getServer(),
												dbInfo.getPath(),
												ContentStore.getIntNoteId(doc),
												folderUNID);
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo(
											"com.pelrara.sync.admin.addin",
											"ReadDoc", "process", 173, 0,
											"bFound=" + bFound
													+ ", for document(" + doc
													+ ")="
													+ doc
															.getItemValueString("Subject")
													+ ", folderUNID="
													+ folderUNID);
								}
								// The document is recycled here, so it must not be used after this
								// line. The thread's dispatch data is then destroyed and recreated
								// with dbInfo set again, and dtData must point at the new instance
								// before the attachments are streamed.
								ContentStore.recycleDominoObject(doc);
								Dispatch.destroyDispatchThreadData();

								dtData = Dispatch.getDispatchThreadData();
								dtData.setDbInfo(dbInfo);

								// The attachment list comes from the DCADocument that the Body
								// read filled. A null or empty list skips streaming.
								List<AttachmentObj> atts = dcaDocument
										.getAttachments();
								if (null != atts && !atts.isEmpty()) {
									for (AttachmentObj attachmentObj : atts) {
										sbOut.setLength(0);
										sbOut.append("Att:").append(
												attachmentObj);
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest(
													"com.pelrara.sync.admin.addin",
													"ReadDoc",
													"process",
													189,
													0,
													sbOut.toString());
										}

										// Each attachment is streamed by its reference ID through
										// a new connector. The logged line puts the streamed file
										// size next to the size recorded in the AttachmentObj.
										AttachmentStreamConnector attStreamConnector = new AttachmentStreamConnector(
												dbInfo, attachmentObj
														.getReferenceId());
										attStreamConnector.streamAttachment();
										long metaSize = attStreamConnector
												.getFileSize();
										sbOut.setLength(0);
										sbOut.append("Attachment.size=" + metaSize
												+ "==" + attachmentObj.getSize()
												+ " ExpectedSize");
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest(
													"com.pelrara.sync.admin.addin",
													"ReadDoc",
													"process",
													199,
													0,
													sbOut.toString());
										}
									}
								}

							} finally {
								// When clearing the mark fails, the error is printed and rc
								// becomes 12. Because rc is no longer 0, the success message is
								// not built later.
								if (isDocMarkedAsProcessingInDB) {
									try {
										BannedDocManager.getInstance()
												.endProcessingDoc(unid,
														cafSession);
									} catch (PersistenceException pex) {
										msg = MsgResource
												.getMessage("NTS_ADMN_500",
														getInputCommand(), pex);
										if (XLog.isLoggable(XLog.SEVERE)) {
											XLog.zIMPLerror(
													"com.pelrara.sync.admin.addin",
													"ReadDoc", "process", 214,
													0, msg, pex);
										}
										getOutputStream().println(msg);
										rc = 12;
									}
								}
							}

						} else if (null != doc && doc.isDeleted()) {
							msg = MsgResource
									.getMessage(
											"NTS_ADMN_500",
											getInputCommand(),
											MsgResource
													.getMessage(
															"NTS_ADMN_DOCUMENT_HARD_DELETED",
															docId));
							rc = 4;
						} else {
							msg = MsgResource
									.getMessage(
											"NTS_ADMN_500",
											getInputCommand(),
											MsgResource
													.getMessage(
															"NTS_ADMN_517_DOCUMENT_OPEN",
															docId));
							rc = 4;
						}
					} else {
						msg = MsgResource
								.getMessage(
										"NTS_ADMN_500",
										getInputCommand(),
										MsgResource
												.getMessage(
														"NTS_ADMN_519_UNABLE_OPEN",
														dbInfo.getServer()
																+ dbInfo
																		.getPath()));
						rc = 4;
					}
					// The design flags are read and logged whenever a database spec was given and
					// nothing threw, even if the document or database was not found.
					String designFlags = Dispatch.getNativeAccess()
							.getDatabaseDesignFlags(dbInfo);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin",
								"ReadDoc", "process", 244, 0, "designFlags="
										+ designFlags + " dbInfo=" + dbInfo);
					}
					sbOut.setLength(0);
					sbOut.append("designFlags=" + designFlags + " dbInfo="
							+ dbInfo);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin",
								"ReadDoc", "process", 247, 0, sbOut.toString());
					}

				} else {
					// This is reached when the parameter count passed the check but no parameter
					// is left to read. It returns 1 with NTS_ADMN_003.
					msg = MsgResource.getMessage("NTS_ADMN_003",
							getInputCommand());
					rc = 1;
				}

				// When rc is not 0, msg still holds the error text set above, and that text is
				// what gets printed.
				if (rc == 0) {
					msg = MsgResource.getMessage("NTS_ADMN_103",
							getInputCommand(), userId);
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "ReadDoc",
							"process", 261, 0, msg);
				}
				getOutputStream().println(msg);

			} else {
				msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "ReadDoc",
							"process", 269, 0, msg);
				}
				getOutputStream().println(msg);

				usage();
				rc = 1;
			}

		} catch (NTSBadUserException bux) {
			rc = 2;
		} catch (CanceledSyncException csx) {
			// A canceled sync prints NTS_ADMN_500 and returns 9. Notes errors and all other errors
			// below return 5.
			msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(),
					csx);
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin.addin", "ReadDoc",
						"process", 284, 0, msg);
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "ReadDoc",
						"process", 285, 0, csx.toString(), csx);
			}
			getOutputStream().println(msg);
			rc = 9;
		} catch (NotesException notesEx) {
			msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(),
					notesEx);
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin.addin", "ReadDoc",
						"process", 292, 0, msg);
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "ReadDoc",
						"process", 293, 0, notesEx.toString(), notesEx);
			}
			getOutputStream().println(msg);
			rc = 5;

		} catch (Exception ex) {
			msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), ex);
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", "ReadDoc",
						"process", 300, 0, msg, ex);
			}
			getOutputStream().println(msg);
			rc = 5;
		}

		return rc;
	}

	@Override
	protected Remoteability getRemoteability() {
		return Remoteability.LocalOnly;
	}

}
