package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.InternetCertificate;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.SaaSServerContext;
import com.pelrara.sync.util.SaaSTravelerServersMap;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lotus.domino.Database;
import lotus.domino.Session;

public class NativeAccess implements IDominoConstants {

	private long crashedThreadId = 0;

	private final Map<String, String> dominoDirDbNameMap = new HashMap<String, String>();
	private final Map<String, String> dominoServerNameMap = new HashMap<String, String>();

	public static FCDumperRunnable fcDumperRunnable = null;

	public void printStatus(final PrintStream out) {
		out.println("########## Native Access (" + new Date() + ") ##########"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("Description: Information used by the Native Access layers when accessing Domino servers."); //$NON-NLS-1$
		out.println();
		out.flush();

		if (0 != this.crashedThreadId)
		{
			for (DispatchThreadData dtd : Dispatch.getDispatchThreadData(this.crashedThreadId))
			{
				out.println("--- DispatchThreadData for crashed thread " + Long.toHexString(this.crashedThreadId) + " (" + new Date() + ") ---"); //$NON-NLS-2$
				out.println(dtd.toString());
			}
		}
		else
		{
			synchronized (this.dominoServerNameMap) {
				out.println("--- Domino Server Name Map (" + new Date() + ") (" + this.dominoServerNameMap.size() + " entries) ---"); //$NON-NLS-3$
				out.flush();
	
				final List<String> sortedKeys = new ArrayList<String>();
				sortedKeys.addAll(this.dominoServerNameMap.keySet());
				try {
					Collections.sort(sortedKeys);
				} catch (final Exception e) {
					final String msg = "Exception sorting the output, so the output will be unsorted"; //$NON-NLS-1$
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "printStatus", 6654, 0, msg, e); //$NON-NLS-1$
					}
					out.println(msg);
				}

				for (final String key : sortedKeys) {
					final StringBuilder sb = new StringBuilder(512);
					sb.append(key).append('=').append(this.dominoServerNameMap.get(key));
					out.println(sb.toString());
				}
			}

			synchronized (this.dominoDirDbNameMap) {
				out.println("--- Domino Directory Database Name Map (" + new Date() + ") (" + this.dominoDirDbNameMap.size() + " entries) ---"); //$NON-NLS-3$ //$NON-NLS-4$
				out.flush();
	
				final List<String> sortedKeys = new ArrayList<String>();
				sortedKeys.addAll(this.dominoDirDbNameMap.keySet());
				try {
					Collections.sort(sortedKeys);
				} catch (final Exception e) {
					final String msg = "Exception sorting the output, so the output will be unsorted"; //$NON-NLS-1$
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "printStatus", 6683, 0, msg, e); //$NON-NLS-1$
					}
					out.println(msg);
				}
	
				for (final String key : sortedKeys) {
					final StringBuilder sb = new StringBuilder(512);
					sb.append(key).append('=').append(this.dominoDirDbNameMap.get(key));
					out.println(sb.toString());
				}
			}
		}
	} //end of printStatus()

	public boolean isSMIMESignedOrSealed(final DCADocument dcaDocument)
	{
		int retval = 413;
		if (isInitialized())
		{
			try
			{
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				retval = jniIsSMIMESignedOrSealed(getUniqueToken(), dcaDocument);
			}
			catch (Exception ex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isSMIMESignedOrSealed", 6720, 0, "Exception determining if message is S/MIME ", ex);
				}
				retval = -1;
			}
		}
		return (retval == 1 ? true : false);
	}

	protected native int jniIsSMIMESignedOrSealed(final String token, final DCADocument dcaDocument);

	public int getUserCertificates(final int noteId, final String serverName, final String dbPath, final InternetCertificate certificate) {
		int retval = 413;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			retval = jniGetUserCertificates(noteId, serverName, dbPath, certificate);
		}

		return retval;
	}

	protected native int jniGetUserCertificates(final int noteId, final String serverName, final String dbPath, final InternetCertificate certificate);

	public Database openDatabase(final Session notesSession, final String mailServer, final String mailFile, final String userName) {
		Database database = null;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			database = (Database) jniOpenDatabase(getUniqueToken(), notesSession, mailServer, mailFile);
		}

		if (null != database)
		{
			Stats.inc("DCA.DB_OPEN.By.Native"); //$NON-NLS-1$
			if (null != userName && !userName.isEmpty()) {
				if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) { //$NON-NLS-1$
					final Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance()
							.getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
					if ((null != statsPerUserPattern) && statsPerUserPattern.matcher(userName).find()) {
						Stats.inc("DCA.DB_OPEN.By.Native." //$NON-NLS-1$
								+ StringUtil.getDisplayNameFromCanonicalAddress(userName, true,
										Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
					}
				}
			}
		}

		return database;
	}

	protected native Object jniOpenDatabase(final String token, final Session notesSession, final String mailServer, final String mailFile);

	public int getDbOpenStatus() {
		int status = 0;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			status = jniGetDbOpenStatus(getUniqueToken());
		}

		return status;
	}

	protected native int jniGetDbOpenStatus(final String token);

	/**
	 * @param server
	 *            server name
	 * @param fileName
	 *            path to the database to copy
	 * @return the native status, or -1 if native access is not initialized
	 */
	public int copyDatabase(final String server, final String fileName) {
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			return jniCopyDatabase(server, fileName);
		} else {
			return -1;
		}
	}

	protected native int jniCopyDatabase(final String server, final String fileName);

	/**
	 * This inner class is used as the Runnable to run the actual native
	 * run to see if the server is trusted or not.
	 * <p>
	 * The {@link #status} will hold the value of the status from the native
	 * code once {@link #isDone()} returns <CODE>true</CODE>; waiters on the
	 * instance are notified when it is done.
	 * <p>
	 * The {@link #isTrusted()} method will return <CODE>true</CODE> if the
	 * server was trusted.
	 *
	 * @see #isTrustedServer(String, String, String)
	 */
	final class TrustedServerRunnable
	implements Runnable
	{
		private final String userName;
		private final String mailServer;
		private final String mailFile;
		private int status = 0;
		private boolean isTrusted = true;
		private boolean isDone = false;

		TrustedServerRunnable(final String _userName, final String _mailServer, final String _mailFile)
		{
			this.userName = _userName;
			this.mailServer = _mailServer;
			this.mailFile = _mailFile;
		}

		public int getStatus() { return this.status; }
		public boolean isTrusted() { return this.isTrusted; }
		public boolean isDone() { synchronized (this) { return this.isDone; } }

		@Override
		public void run()
		{
			try
			{
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				this.status = jniIsTrustedServer(getUniqueToken(), this.userName, this.mailServer, this.mailFile);

				// a raw status of 6123 means the server is not trusted
				this.isTrusted = 6123 != RAWBLK(this.status);
			}
			catch (final Exception e)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess$TrustedServerRunnable", "run", 6888, 0, "Error checking to see if mail server "+this.mailServer+" for user "+this.userName+" "+"is trusted or not", e); //$NON-NLS-1$
				}
			}
			finally
			{
				synchronized (this)
				{
					this.isDone = true;
					notifyAll();
				}
			}
		}

		@Override
		public String toString() {
			String classSimpleName = this.getClass().getName();
			if (null != classSimpleName) {
				final int indexLastDot = classSimpleName.lastIndexOf('.');
				if (-1 != indexLastDot && indexLastDot < classSimpleName.length() - 1) {
					classSimpleName = classSimpleName.substring(indexLastDot + 1);
				}
			}
			return classSimpleName + '@' + Integer.toHexString(hashCode());
		}
	}

	public boolean isTrustedServer(final String userName, final String mailServer, final String mailFile)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "isTrustedServer", 6930, 0, "User="+userName, "MailServer="+mailServer); //$NON-NLS-1$
		}

		int status = 0;
		boolean isTrusted = true;

		try
		{
			if (isInitialized() && Configuration.NTS_TRUSTED_SERVER_CHECK_ENABLED.getBoolean())
			{
				final TrustedServerRunnable tsr = new TrustedServerRunnable(userName, mailServer, mailFile);
				ThreadPool.getInstance().run(9, userName, null,
								"Trusted Server Check of " + mailServer, null, false, tsr, null, null); //$NON-NLS-1$

				// Wait for the native check to complete, at most for the configured timeout.
				synchronized(tsr) {
					if (!tsr.isDone()) { // no need to wait if the check is already done
						tsr.wait(Configuration.NTS_TRUSTED_SERVER_CHECK_TIMEOUT.getLong());
					}
				}

				status = tsr.getStatus();
				isTrusted = tsr.isTrusted();
			}
		}
		catch (final Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "isTrustedServer", 6957, 0, "Error checking to see if mail server "+mailServer+" for user "+userName+" "+"is trusted or not", e); //$NON-NLS-1$
			}
		}

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "isTrustedServer", 6962, 0, "User="+userName, "MailServer="+mailServer, "Trusted="+isTrusted, "Status="+Integer.toHexString(status)); //$NON-NLS-1$
		}

		return isTrusted;
	}

	protected native int jniIsTrustedServer(String token, final String userName, final String mailServer, final String mailFile);

	public int doesDocumentExist(final DominoDBInfo dbInfo, final String unid)
	{
		int status = 413;
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			status = jniDoesDocumentExist(getUniqueToken(), dbInfo.getServer(),dbInfo.getPath(),unid);
		}

		return status;
	}

	protected native int jniDoesDocumentExist(String token, final String mailServer, final String mailFile, final String unid);

	/**
	 * Gets a filename for an attachment
	 *
	 * @param dbInfo The database the attachment is in
	 * @param unid The Domino document UNID the attachment is in
	 * @param objectId The ID of the attachment, as an unsigned decimal number.
	 * @return The name of a file to put the attachment, or null.
	 */
	public String getAttachmentFileName(final DominoDBInfo dbInfo, final String unid, final String objectId)
	{
		String attFileName = null;

		if (null != dbInfo && isInitialized())
		{
			try
			{
				final int blockId = Integer.parseUnsignedInt(objectId);
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				attFileName = jniGetAttachmentFileName(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath(), unid, blockId);
			}
			catch (final NumberFormatException nfe)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getAttachmentFileName", 7014, 0, "Exception parsing objectId '" + objectId + "'", nfe);
				}
			}
		}

		return attFileName;
	}

	private native String jniGetAttachmentFileName(String token, String serverName, String dbPath, String unid, int blkId);

	protected native long jniFCListener();
	public void shutDownFCListener()
	{
		final long sTime = System.currentTimeMillis();

		jniShutDownFCListener();

		if (null != fcDumperRunnable)
		{
			// wait at most 5 seconds for the dumper to stop
			while (fcDumperRunnable.isRunning() && sTime + 5000L > System.currentTimeMillis() )
			{
				try {Thread.sleep(20);} catch (InterruptedException e) {}
			}

			if (fcDumperRunnable.isRunning() && XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "shutDownFCListener", 7050, 0, "FC-Dumper-Thread did not shut down in 5 sec!"); //$NON-NLS-1$
			}
		}
	}
	protected native void jniShutDownFCListener();

	/**
	 * Cause a crash!
	 * @param msgStr
	 *     The text to identify who is causing the crash and why.
	 */
	public void causeCrash(final String msgStr)
	{
		Dispatch.getDispatchThreadData().ensureJNISessionStarted();
		jniCrash(msgStr);
	}
	protected native void jniCrash(String msgStr);

	/**
	 *
	 * @param dcaDocument MIME message to be converted to summary bean
	 * @return status/errorcode
	 */
	public int getFieldAsSummary(final DCADocument dcaDocument)
	{
		int rc = 413;
		if (isInitialized())
		{
			try
			{
				Dispatch.getDispatchThreadData().ensureJNISessionStarted();
				rc = jniGetFieldAsSummary(getUniqueToken(), dcaDocument);
			}
			catch (final ClassCastException classCastex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getFieldAsSummary", 7083, 0, classCastex);
				}
				rc = 1196;
			}
			catch (final Exception ex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getFieldAsSummary", 7088, 0, ex);
				}
				rc = 1196;
			}
		}
		return rc;
	}
	protected native int jniGetFieldAsSummary(final String token, DCADocument dcaDocument);

	public int SetOutlookDevice(final String clientVersion, final String dbName)
	{
		int rc = 413;
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			rc = jniSetOutlookDevice(getUniqueToken(), clientVersion, dbName);
		}
		return rc;
	}

	protected native int jniSetOutlookDevice(final String uniqueToken, final String clientVersion, final String dbName);

	public int mimeStreamRead(final BodyStreamConnector bsc)
	{
		int status = 1196;
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			if (null == bsc)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "mimeStreamRead", 7127, 0, "Invalid parameter - BodyStreamConnector object cannot be null"); //$NON-NLS-1$
				}
				return status;
			}
			status = jniMimeStreamRead(getUniqueToken(), bsc);
		}

		return status;
	}

	protected native int jniMimeStreamRead(String uniqueToken, final BodyStreamConnector bsc);

	public int mimeStreamWrite(final MIMEStreamUtil body)
	{
		int status = 1196;
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			// validate input
			if( null == body )
			{
				if( XLog.isLoggable(XLog.SEVERE) )
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "mimeStreamWrite", 7153, 0, "Invalid parameter - MIMEStreamUtil object cannot be null"); //$NON-NLS-1$
				}
				return status;
			}
			if ( 0 == body.getExpectedSize() )
			{
				if( XLog.isLoggable(XLog.SEVERE) )
				{
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "mimeStreamWrite", 7158, 0, "Invalid parameter - expectedSize of MIMEStreamUtil body cannot be 0"); //$NON-NLS-1$
				}
				return status;
			}

			status = jniMimeStreamWrite(getUniqueToken(), body);
		}

		return status;
	}

	protected native int jniMimeStreamWrite(String uniqueToken, final MIMEStreamUtil body);

	public void insightsAddEntry(final String aEventType, final String attrs)
	{
		jniInsightsAddEntry(aEventType,attrs);
	}
	protected native void jniInsightsAddEntry(final String aEventType, final String attrs);


	public String lookupReturnCodeToString(final int retCode)
	{
		String retCodeDescription = ""; //$NON-NLS-1$
		switch (retCode) {
			case 0:
			  retCodeDescription = "Successful"; //$NON-NLS-1$
			  break;
			case 2:
			  retCodeDescription = "Server is being shutdown"; //$NON-NLS-1$
			  break;
			case 4:
			  retCodeDescription = "Unexpected error"; //$NON-NLS-1$
			  break;
			case 8:
			  retCodeDescription = "Could not find user"; //$NON-NLS-1$
			  break;
			case 12:
			  retCodeDescription = "User name is ambigous"; //$NON-NLS-1$
			  break;
			case 20:
			  retCodeDescription = "Call to NameLookup failed on the server"; //$NON-NLS-1$
			  break;
			case 24:
			  retCodeDescription = "Bad Exit Code"; //$NON-NLS-1$
			  break;
			case 28:
			  retCodeDescription = "Exception on call to NameLookup"; //$NON-NLS-1$
			  break;
			case 32:
			  retCodeDescription = "Lookup did not find all the required fields"; //$NON-NLS-1$
			  break;
			case 36:
			  retCodeDescription = "User denied access"; //$NON-NLS-1$
			  break;
			case 40:
			  retCodeDescription = "User has invalid subscription"; //$NON-NLS-1$
			  break;
			case 44:
			  retCodeDescription = "User's database is being compacted"; //$NON-NLS-1$
			  break;
			default:
			  if (XLog.isLoggable(XLog.SEVERE))
			  {
				  XLog.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "lookupReturnCodeToString", 7255, 0, "No Description for "+retCode);
			  }
			  break;
		}
		
		return retCodeDescription;
	}

	public void closeNote(final String mailServer, final String mailFile)
	{
		int ret = 1196;
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			ret = jniCloseNote(getUniqueToken(), mailServer, mailFile);
		}

		if ( 0 != ret && XLog.isLoggable(XLog.FINE) )
		{
			XLog.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "closeNote", 7274, 0, "Error closing note in native: server=" + mailServer + ", database=" + mailFile); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}
	protected native int jniCloseNote(String token, final String mailServer, final String mailFile);

	public byte[] createLMBCSByteArray(final Set<String> keys)
	{
		int status = 1196;

		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		status = jniCreateLMBCSByteArray(keys,baos);

		if (0 != status)
		{
			return null;
		}


		return baos.toByteArray();
	}

	protected native int jniCreateLMBCSByteArray(final Set<String> keys, ByteArrayOutputStream baos);

	public void refreshServerACL()
	{
		if (isInitialized())
		{
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			jniRefreshServerACL();
		}
	}

	protected native void jniRefreshServerACL();

	public int getUserRequiredSite(final String userName)
	{
		int site = DominoConfig.getSaaSSiteLocationId();
		
		if (Configuration.isInstallLotusLive())
    	{
			if (!(Configuration.NTS_SAAS_MONITOR_USERID.getString()).equalsIgnoreCase(userName)
					&& Gatekeeper.USER_SITE_VALIDATION.isFeatureEnabled(userName)) {
				final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
				if (null != dbInfo && dbInfo.isSet()) {
					String serverName = DominoConfig.getServerCanonicalName();
					String clusterName = null;
					SaaSServerContext ctx = SaaSTravelerServersMap.getInstance()
							.getDeployedTravelerServerCtx(serverName);
					if (null != ctx) {
						clusterName = ctx.getHaPoolName();
					}
					site = jniActiveActiveUserRequiredSite(clusterName, serverName, dbInfo.getSaaSCustomerId(),
							dbInfo.getSaaSPersonId());
				}
			} else {
				site = -1;
			}
    	}
		
		return site;
	}
	
	protected native int jniActiveActiveUserRequiredSite(String clusterName, String serverName, String customerId, String personId);
	
	public String checkMemcache(String key){
		String memCachedValue = null;
		memCachedValue = jniGetMemcachedValue(key);
		return memCachedValue;
	}

	public int addMemcachedValue(String key, String value){
		int isSuccess = 1;
		isSuccess = jniAddMemcachedValue(key, value);
		return isSuccess;
	}
	
	public int setMemcachedValue(String key, String value){
		int isSuccess = 1;
		isSuccess = jniSetMemcachedValue(key, value);
		return isSuccess;
	}
	
	public int getUserPreferredSite(final String userName)
	{
		int site = DominoConfig.getSaaSSiteLocationId();
		
		if (Configuration.isInstallLotusLive())
    	{
			if (!(Configuration.NTS_SAAS_MONITOR_USERID.getString()).equalsIgnoreCase(userName)
					&& Gatekeeper.USER_SITE_VALIDATION.isFeatureEnabled(userName)) {
				final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
				if (null != dbInfo && dbInfo.isSet()) {
					String serverName = DominoConfig.getServerCanonicalName();
					String clusterName = null;
					SaaSServerContext ctx = SaaSTravelerServersMap.getInstance()
							.getDeployedTravelerServerCtx(serverName);
					if (null != ctx) {
						clusterName = ctx.getHaPoolName();
					}
					site = jniActiveActiveUserPreferredSite(clusterName, serverName, dbInfo.getSaaSCustomerId(),
							dbInfo.getSaaSPersonId());
				}
			} else {
				site = -1;
			}
    	}
		
		return site;
	}
	
	protected native int jniActiveActiveUserPreferredSite(String clusterName, String serverName, String customerId, String personId);

	/**
	 * Get a customer's flag which says if they are allowed to empty the trash or not
	 * @param customerId
	 * @return true if the trash may be emptied, else false
	 */
	public boolean getSaaSUserCanEmptyTrash(final String customerId) {
		return jniGetSaaSUserCanEmptyTrash(customerId);
	}

	protected native boolean jniGetSaaSUserCanEmptyTrash(String customerId);

	/**
	 * Gets the value of a parameter from a MIME header.
	 *
	 * @param fullHeader, entire header value to search
	 * @param paramName, name of the parameter to retrieve the value of
	 * @return the parameter value, or an empty string if there is none
	 */
	public String getMimeHeaderParamValue(String fullHeader, String paramName) {
		String value = jniGetMimeHeaderParamValue(fullHeader, paramName);
		if(null == value)
			value = "";
		return value;
	}

	protected native String jniGetMimeHeaderParamValue(String fullHeader, String paramName);
} // public class NativeAccess
