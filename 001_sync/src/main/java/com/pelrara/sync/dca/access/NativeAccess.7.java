package com.pelrara.sync.dca.access;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import lotus.domino.NotesException;
import lotus.notes.addins.DominoServer;

public class NativeAccess implements IDominoConstants {

	/**
	 * Set user ID file password.
	 * 
	 * @param dbInfo set user Domino DB information object
	 * @param sCurrentPassword set user current password
	 * @param sNewPassword set user new password
	 * @return Completion Status
	 */
	public Status setIdFilePassword(DominoDBInfo dbInfo, String sCurrentPassword, final String sNewPassword) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "setIdFilePassword", 4456, 0,
					"dbInfo=" + dbInfo);
		}

		Status status = new Status((short) 1, (short) 1);

		if (this.isInitialized()) {
			// Both passwords must be non-empty, and dbInfo must be set, before the native call.
			// Each failure returns type 2 at once without touching native code.
			if (null == sCurrentPassword || 0 == sCurrentPassword.length()) {
				status.setType((short) 2);
				status.setErrorCode((short) 32);
				status.setErrorDesc("Current Password not set");
				return status;
			}

			if (null == sNewPassword || 0 == sNewPassword.length()) {
				status.setType((short) 2);
				status.setErrorCode((short) 32);
				status.setErrorDesc("New Password not set");
				return status;
			}

			if (null == dbInfo || !dbInfo.isSet()) {
				status.setType((short) 2);
				status.setErrorCode((short) 0);
				status.setErrorDesc("Invalid parameter dbInfo='" + dbInfo);
				return status;
			}

			long sTime = System.currentTimeMillis();
			// Call JNI utility to set the ID file password.
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			int rc = jniSetIdFilePassword(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath(),
					dbInfo.getLoginUserCN(), sCurrentPassword, sNewPassword,
					Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean());

			this.setStatusFromDominoStatus(rc, status);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "setIdFilePassword", 4490, 0,
						"Status=" + status, "Elapsed time=" + (System.currentTimeMillis() - sTime));
			}
		} else {
			// Without initialization, the status gets type 2 and action 37 and carries no error
			// code.
			status.setType((short) 2);
			status.setActionType((short) 37);
		}
		return status;
	}

	private native int jniSetIdFilePassword(final String sUniqueToken, final String dominoServer, final String dbPath,
			final String userCN, final String sCurrentPassword, final String sNewPassword,
			final boolean bUseInMemeoryIDFileAPI);

	/**
	 * Convert the Domino RTF or MIME body to HTML
	 * 
	 * @param dcaDocument {@link DCADocument} whose body is converted to HTML
	 * @return A return status; -1 if the conversion threw an exception
	 */
	public int convertBodyToHtml(final DCADocument dcaDocument) {
		// 413 stays as the result only when the session is not initialized. It is then turned into
		// a CanceledSyncException below, so callers see -1 or the native code but never 413
		// returned.
		int rc = 413;
		if (this.isInitialized()) {
			long startWait = 0;
			// Integer division truncates, so a 1500-byte body counts as 1 KB and anything under
			// 1024 bytes as 0.
			int docSizeKb = (dcaDocument.getDocSize() / 1024);
			boolean bOverThreshold = false;
			boolean bRestrictedDocType = false;
			String statName = "DeviceSync.Body.RTF.Histogram.";
			String statName2 = "DeviceSync.Body.RTF.Size.Kb.Counts.";
			
			if (Gatekeeper.NATIVE_CONVERT_LIMIT_ENABLE.isFeatureEnabled()){
				boolean finishWaiting = false;
				boolean isMime = dcaDocument.isMime();
				synchronized(convertBodyObject){
					do {
						// This just determines if this document is one we will allow to be limited. 
						bRestrictedDocType = ((Configuration.isConvertAllDocTypes()) || (isMime ? Configuration.isConvertMIMEOnly() : Configuration.isConvertRTFOnly()));

						// This checks the size check and determines if it's over the size
						bOverThreshold = (Configuration.NTS_NATIVE_CONVERT_DOCSIZE_LIMIT_ENABLE.getBoolean() && bRestrictedDocType && 
								Configuration.NTS_NATIVE_CONVERT_DOCSIZE_THRESHOLD.getInt() < docSizeKb);

						// This determines if we should wait because the general limit has been breached or if it is a big document and the large body limit 
						// as been breached.
						if ((Configuration.NTS_NATIVE_CONVERT_LIMIT.getInt() <= currentConvertBodyCalls) || 
								(bOverThreshold && (Configuration.NTS_NATIVE_CONVERT_DOCSIZE_LIMIT.getInt() <= currentOverSizedConvertBodyCalls))) {
							// startWait stays 0 until the first wait, so the wait count and the
							// histogram record a call once, however often it wakes.
							if (0 == startWait) {
								Stats.inc("DeviceSync.Body.Wait.Count");
								startWait = System.currentTimeMillis();
							}
							try {
								// Each call is woken by notifyAll from a finishing conversion,
								// then re-reads the limits and both counters on the next loop
								// pass, so limit changes made while waiting apply at once.
								convertBodyObject.wait();
							} catch (InterruptedException interruptedEx) {
								// An interrupt while waiting ends the sync with
								// CanceledSyncException. No counter has been raised yet, but the
								// finally block below still runs its guarded decrement and
								// notifyAll, because the throw happens before the try.
								throw new CanceledSyncException("Sync canceled while waiting " + Integer.toString((int)(System.currentTimeMillis()-startWait)) + "ms, DCADocument=" + dcaDocument, interruptedEx);
							}
						} else {
							// A slot is taken while the lock is held, so the check and the
							// increment are atomic against other converting threads.
							currentConvertBodyCalls++;
							if (bOverThreshold) {
								currentOverSizedConvertBodyCalls++;
							}
							Stats.inc("DeviceSync.Body.Wait.Current");
							finishWaiting = true;
						}
					} while (!finishWaiting);
				}

				if (0 != startWait) {
					Stats.addToHistogram("DeviceSync.Body.Wait.Histogram.",
							               Stats.PRIMESYNC_COUNT_RANGE_BOUNDARIES,
							               Stats.PRIMESYNC_COUNT_RANGE_BOUNDARIES_NAMES,
							               (int) (System.currentTimeMillis() - startWait));
				}
			}

			long startHTML = System.currentTimeMillis();
			try {
				// Convert RTF or MIME body to HTML
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				rc = jniConvertBodyToHtml(getUniqueToken(), dcaDocument);
			} catch (ClassCastException classCastex) {
				// On any exception -1 is returned and syncing continues. The finally block still
				// records stats and releases the slot.
				rc = -1;
				// Log the exception and continue syncing.
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "convertBodyToHtml", 4617, 0,
							classCastex);
				}
			} catch (Exception ex) {
				rc = -1;
				// Log the exception and continue syncing.
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "convertBodyToHtml", 4622, 0, ex);
				}
			} finally {
				// The body format is read after conversion, so timing and size stats go under the
				// format actually processed. RTF is the default.
				statName = "DeviceSync.Body.RTF.Histogram.";
				statName2 = "DeviceSync.Body.RTF.Size.Kb.Counts.";
				if(dcaDocument.isMimeProcessedBody()) {
					statName = "DeviceSync.Body.Mime.Histogram.";
					statName2 = "DeviceSync.Body.Mime.Size.Kb.Counts.";					
				}
				long timeTaken = System.currentTimeMillis() - startHTML;
				Stats.addToHistogram(statName, 
						             Stats.PRIMESYNC_COUNT_RANGE_BOUNDARIES, 
						             Stats.PRIMESYNC_COUNT_RANGE_BOUNDARIES_NAMES,
						             (int)timeTaken);
				Stats.addToHistogram(statName2, 
									 Stats.DEVICESYNC_COUNT_BODY_SIZE_RANGE_BOUNDARIES, 
									 Stats.DEVICESYNC_COUNT_BODY_SIZE_RANGE_BOUNDARIES_NAMES,
									 docSizeKb);

				if (Configuration.NTS_DEBUG_NATIVE.getBoolean()
				  && (timeTaken > Configuration.NTS_NATIVE_CONVERT_LOG_TIMETAKEN.getLong())
				  && XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "convertBodyToHtml", 4644, 0,
					               "Document GUID=" + dcaDocument.getGuid() + " NoteId=" + dcaDocument.getNoteId() +
					               " of type=" + dcaDocument.getInfoType() + " body format="+ (dcaDocument.isMimeProcessedBody() ? "MIME" : "RTF") +
					               " size=" + docSizeKb + "kB from database=" + dcaDocument.getDatabase() + " took "
					               + timeTaken + " milliseconds to process body to HTML.");
				}
				// The release must happen in finally, or one failed conversion would hold a slot
				// forever. The counters are only lowered when above zero, so a call that never
				// took a slot (feature off or limit changed) cannot drive them negative.
				synchronized(convertBodyObject){
					if (currentConvertBodyCalls > 0){
						currentConvertBodyCalls--;
						Stats.dec("DeviceSync.Body.Wait.Current");
						// bOverThreshold is this call's own value from when it took its slot, so
						// the oversized counter is lowered only by calls that raised it.
						if(bOverThreshold && (currentOverSizedConvertBodyCalls > 0)) {
							currentOverSizedConvertBodyCalls--;
						}
					}
					// notifyAll, not notify, is used because waiters block for different reasons
					// (general limit or large-body limit), and a single wakeup could reach one
					// that still cannot proceed.
					convertBodyObject.notifyAll();
				}
			}
		}

		// A 413 returned by the native call itself also ends the sync here.
		if (413 == rc) {
			throw new CanceledSyncException(
					"Sync canceled. Code=" + Integer.toHexString(rc) + ". DCADocument=" + dcaDocument);
		}
		return rc;
	}

	/**
	 * Calls the native C code to convert the body of a document to HTML.
	 * 
	 * @param sUniqueToken the unique token of the current thread.
	 * @param dcaDocument the document whose body is converted.
	 * @return A return status of the native utility function for JNI.
	 */
	protected native int jniConvertBodyToHtml(final String sUniqueToken,
			final DCADocument dcaDocument);

	/**
	 * Calls the native C code that translates a JNI specific error to a textual equivalent
	 * 
	 * @param nError Error condition to translate
	 * @return API error string
	 */
	public String getAPIErrorString(final int nError) {
		String retString = "Operation stopped at your request";
		if (this.isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			retString = jniGetAPIErrorString(nError);
		}
		return retString;
	}

	protected native String jniGetAPIErrorString(final int nError);

	/**
	 * Gets the unique token for the current thread: the thread name up to the first '[',
	 * followed by '-' and the thread id.
	 * 
	 * @return token of the current Thread
	 */
	String getUniqueToken() {
		String token = Thread.currentThread().getName();
		return getUniqueToken(token);
	}

	/**
	 * A null or empty name yields "". Otherwise the name is cut at the first '[' and "-<thread
	 * id>" is added, so "Sync[5]" on thread 42 gives "Sync-42".
	 */
	private String getUniqueToken(String token) {
		StringBuilder returnToken = new StringBuilder(token);
		// drop everything from the first '['
		if (null != token && 1 <= token.length()) {
			int index = token.indexOf('[');
			if (-1 < index) {
				returnToken.setLength(0);
				returnToken.append(token.substring(0, index));
			}
			returnToken.append('-').append(Thread.currentThread().getId());

			return returnToken.toString();
		}

		return "";
	}

	/**
	 * Gets a noted session unique token for a specified thread  
	 * 
	 * @param thread the thread to build the token for
	 * @return unique token, empty if {@code thread} is {@code null}
	 */
	public static String getUniqueToken(Thread thread) {
		StringBuilder returnToken = new StringBuilder();
		if (null != thread) {
			String threadName = thread.getName();
			// Unlike the instance form, an empty name still yields "-<id>". Only a null thread
			// gives "".
			int index = threadName.indexOf('[');
			if (-1 < index) {
				returnToken.append(threadName.substring(0, index));
			} else {
				returnToken.append(threadName);
			}
			returnToken.append('-').append(thread.getId());
		}

		return returnToken.toString();
	}

	/**
	 * Converts the Domino status code to NTS status code
	 * 
	 * @param nError Domino error code
	 * @param status NTS {@link Status} to set to the domino code
	 */
	public void setStatusFromDominoStatus(final int nError, Status status) {
		if (0 != nError) {
			// Clearing bits 0x4000 and 0x8000 removes flag bits before the code is compared. For
			// example, 0xC000 | 1805 compares as 1805. The unmasked nError is still what is stored
			// and translated.
			final int domStatus = (nError & ~0xc000);
			status.setType((short) 2);
			
			if (6408 == domStatus) {
				status.setErrorCode((short) 8);
			} else if (1805 == domStatus) {
				status.setErrorCode((short) 34);
				status.setErrorDesc("Invalid Parameter");
			} else if (6402 == domStatus || 5916 == domStatus) {
				status.setErrorCode((short) 33);
			} else {
				// Unmapped codes are narrowed to short. A value with bits above 15 set will not
				// survive the cast intact.
				status.setErrorCode((short) nError);
			}
			// The error string is fetched only when the mapping gave no description, so "Invalid
			// Parameter" is kept for 1805.
			if (status.getErrorDesc() == null || status.getErrorDesc().isEmpty()) {
				status.setErrorDesc(getAPIErrorString(nError));
			}
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "setStatusFromDominoStatus", 4815, 0,
						"Bad return code from C. rc=0x" + Integer.toHexString(nError) + ". Status=" + status);
			}
		}
	}

	/**
	 * Replaces a domino database design from a template.
	 * 
	 * @param templateName
	 *            the template to take the design from.
	 * @param databaseName
	 *            the database whose design is replaced.
	 * @return the completion status.
	 */
	public int replaceDesign(final String templateName, final String databaseName) {
		int status = 413;
		if (this.isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			status = jniReplaceDesign(templateName, databaseName);
		}
		return status;
	}

	protected native int jniReplaceDesign(final String templateName, final String databaseName);

	/**
	 * Checks if user is vaulted. 
	 * 
	 * @param dbInfo - domino DB info
	 * @return the native result; 1196 if not initialized or the native call failed.
	 */
	public int isUserVaultedUser(final DominoDBInfo dbInfo) {
		// 1196 is kept when the native call throws, so callers cannot tell that failure apart from
		// not being initialized.
		int retCode = 1196;

		if (this.isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			try {
				retCode = jniIsUserVaultedUser(getUniqueToken(), dbInfo.getServer(), dbInfo.getLoginUserCN());
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isUserVaultedUser", 4873, 0, ex);
				}
			}
		}

		return retCode;
	}

	private native int jniIsUserVaultedUser(final String sUniqueToken, final String sServerName, final String sUser);

	/**
	 * Returns the names list for {@code strName}. 
	 * 
	 * @param strName - the name to get the names list for
	 * @param server - the server to query. The local {@link DominoServer} is used if {@code server} is {@code null}.
	 * @return the names list, or {@code null} if it could not be read
	 */
	public Collection<String> getNamesList(final String strName, final String server) {
		Collection<String> col = null;
		if (this.isInitialized()) {
			Dispatch.getDispatchThreadData().ensureNotesThreadInited();
			try {
				// The server is created lazily on first local lookup and shared across instances
				// through the static field.
				if (null == dominoServer) {
					dominoServer = new DominoServer();
				}
				if (null == server) {
					col = dominoServer.getNamesList(strName);
				} else {
					// The remote call returns Object, and the unchecked cast assumes a collection
					// of strings.
					col = (Collection) jniGetRemoteNamesList(strName, server);
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getNamesList", 4924, 0,
							(null == col ? "NamesList is null" : "NamesList contains " + col.toString()));
				} 
			} catch (NotesException ntex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getNamesList", 4928, 0, ntex);
				}
			}
		}
		
		return col;
	}

	private native Object jniGetRemoteNamesList(final String strName, final String server);

	/**
	 * Gets the list of notices that are not yet processed in
	 * <code>server, database</code>
	 * 
	 * @param server
	 *            server
	 * @param database
	 *            database to open
	 * @param noteID
	 *            note id passed to the native call
	 */
	public Collection<String> getNotices(final String server, final String database, final int noteID) {
		Collection<String> col = null;
		if (this.isInitialized()) {
			try {
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				col = (Collection) jniGetNotices(getUniqueToken(), server, database, noteID);
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getNotices", 4958, 0,
							"Error trying to get unprocessed notices", ex);
				}
			}
		}
		return col;
	}

	private native Object jniGetNotices(final String sUniqueToken, final String dominoServer, final String dbPath,
			final int noteID);

	/**
	 * Cancels all sync threads of the user specified by {@code username} {@code deviceId} 
	 * @param userName username the threads running on behalf of
	 * @param deviceId specific device Id. For "*" or {@code null} all threads of the user will be canceled
	 * @return number of the Threads cancelled
	 */
	public int cancelThreadsForUser(String userName, String deviceId) {
		int numberOfThreadsCanceled = 0;
		if (this.isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			// With a null user, null is passed straight to the native cancel call.
			if (null == userName) {
				numberOfThreadsCanceled += jniCancelThreadsForUser(userName);
			} else {
				// Get thread Ids of a specified user
				Map<String, String> mapUserThreadsInfo = ThreadPool.getInstance().getThreadNameDeviceByUser(userName, false);
				if (!mapUserThreadsInfo.isEmpty()) {
					Set<String> threads = mapUserThreadsInfo.keySet();
					for (String thread : threads) {
						if (null == deviceId || "*".equals(deviceId)) {
							numberOfThreadsCanceled += jniCancelThreadsForUser(thread);
						} else {
							// Find a specific device
							boolean bDeviceFound = false;
							// Only the first thread whose device matches is cancelled. The break
							// leaves the loop after one match.
							String deviceTread = mapUserThreadsInfo.get(thread);
							if (deviceId.equals(deviceTread)) {
								numberOfThreadsCanceled += jniCancelThreadsForUser(thread);
								bDeviceFound = true;
								break;
							}
							if (bDeviceFound) {
								break;
							}
						}
					}
				}
			}
		}
		if (0 < numberOfThreadsCanceled) {
			Stats.addToStat("DCA.C.STOP_SYNC", numberOfThreadsCanceled);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "cancelThreadsForUser", 5025, 0, "User=" + userName, "DeviceId=" + deviceId, "ThreadCanceled=" + numberOfThreadsCanceled);
		}
		return numberOfThreadsCanceled;
	}

	/**
	 * Cancels the current sync thread
	 * @return number of the Threads cancelled
	 */
	public int cancelCurrentThread() {
		int numberOfThreadsCanceled = jniCancelThreadsForUser(getUniqueToken());
		if (0 < numberOfThreadsCanceled) {
			Stats.addToStat("DCA.C.STOP_SYNC", numberOfThreadsCanceled);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "cancelCurrentThread", 5041, 0, "ThreadCanceled=" + numberOfThreadsCanceled, "DispatchThreadData=" + Dispatch.getDispatchThreadData());
		}

		return numberOfThreadsCanceled;
	}

	protected native int jniCancelThreadsForUser(final String sUniqueToken);

	/** Shared DominoServer used for local names list lookups. */
	private static DominoServer dominoServer = null;

	/** The number of calls to convertBodyToHtml currently in progress. */
	private int currentConvertBodyCalls = 0;

	/** The number of calls to convertBodyToHtml currently in progress on large bodies. */
	private int currentOverSizedConvertBodyCalls = 0;
	
	/** Object used to synchronize the convertBodyToHtml calls. */
	private final Object convertBodyObject = new Object();
}
