package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.ITaskConstants;
import com.pelrara.sync.admin.InventoryDocumentsManager;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.LegacySelectLoginAccount;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.db.queries.UpdateAccountHash;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.CommandCompleteListener;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.LoadBalancerUnserviceableRequestException;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.servlet.NTSServerToServerSerializable;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoUserMailServer;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Murmur2;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.zone.ZoneRulesProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

import org.w3c.dom.Element;

/**
 * Encapsulates the boiler plate code needed to process a Traveler AddinCommand.
 *
 */
public abstract class AbstractAddinCommand implements ITaskConstants, CommandCompleteListener {
	
	/**
	 * Why mask when we can simply pass in blank strings?
	 * Masked server names are passed to the NTS Admin API's when the server name is are being processed invisibly.
	 * The Admin API's will broadcast messages with the server name to the mail server console.
	 * However, as we're requesting the invisible operation, it's a message nobody wants to see.
	 * If we merely put in blank strings, it would merely cause users to go looking for the blank server name.
	 * But if we put in some masked text that is not blank, hopefully they won't go looking or have questions.
	 */
	private static final String MASKED_SERVER_NAME_FOR_API = "*******/****" ;	
	/**
	 * No error
	 */
	public static final int ERR_NONE = 0;
	/**
	 * Incorrect command line usage, usage message should presented to user
	 */
	public static final int ERR_INCORRECT_USAGE = 1;
	/**
	 * Bad user/device input
	 */
	public static final int ERR_BAD_USER = 2;
	/**
	 * No devices found or the user has no devices.
	 */
	public static final int ERR_NO_DEVICES = 3;
	/**
	 * Command failed
	 */
	public static final int ERR_COMMAND_FAILURE = 4;
	/**
	 * Unexpected error happen during processing
	 */
	public static final int ERR_UNEXPECTED_EXCEPTION = 5;
	/**
	 * Command was blocked from executing due to some other action being in
	 * progress.
	 */
	public static final int ERR_BLOCKED_BY_OTHER_ACTION = 6;
	/**
	 * User can't be determined.
	 */
	public static final int ERR_AMBIGUOUS_USER = 7;
	/**
	 * Command request has timed out.
	 */
	public static final int ERR_TIMEOUT = 8;
	/**
	 * Server quit was requested.
	 */
	public static final int ERR_QUIT_REQUESTED = 9;
	/**
	 * Command not supported.
	 */
	public static final int ERR_NOT_SUPPORTED = 10;
	
	/**
	 * Invalid Device.
	 */
	public final static int ERR_BAD_DEVICE = 11;

	/**
	 * Database exception.
	 */
	public static final int ERR_DB_EXCEPTION = 12;
	
	/**
	 * Return code to indicate that the output was returned as an object serialized into a byte array string.
	 */
	public final static int MESSAGE_BYTE_ARRAY_STRING = 13;
	/**
	 * Encoding used to turn serialized object bytes into a string.
	 * ISO8859_1 is single-byte to ensure correct behavior.
	 */
	public final static String STRING_OBJECT_ENCODING = "ISO8859_1";
	
	/**
	 * If true, enable debugging.
	 */
	private boolean debugCommand = false;
	
	/**
	 * The amount of time to wait for the command to finish.  Measured in milliseconds.
	 */
	private long timeoutInMillis = ((long)Configuration.NTS_SYSTEM_DUMP_TIMEOUT.getInt()*1000L);
	
	/**
	 * Where a command may be sent. LocalOnly is refused unless -S names the local server.
	 * IndividualServer rejects the "*" and "*-" broadcasts. Any is never restricted.
	 */
	public enum Remoteability {
		LocalOnly,
		IndividualServer,
		Any
	}
	
	/**
	 * Read by checkRemoteability when -S is given on an HA/DR server. commandComplete also reads
	 * it to decide whether asyncRC is stored.
	 */
	protected abstract Remoteability getRemoteability();
	
	/** The name of this command. */
	private final String m_name;
	/** Alias Name */
	private String m_aliasName = null;
	
	
	
	/** The help string for this command. */
	private final String m_help;

	/** The usage string for this command. */
	private final String m_usage;

	private XMLBuilder xmlBuilder = null; 
	
	/**
	 * Parameters of the tell command to be executed.  This also includes 
	 * embedded options.
	 */
	private AddinParameters parameters = null; 
			
	/**
	 * Locale of the command.
	 */
	Locale locale = Locale.ENGLISH;
	
	/**
	 * ByteArrayOutputStream for the return byte array string (from a serialized object).
	 */
	ByteArrayOutputStream byteOutStream = null; 
	
	/**
	 * Output stream of the command.
	 */
	PrintStream out = null;
	
   /**
    * Server parm on the command.  Can include an asterisk to denote that it should be sent to all servers.
    */
   private String serverParm = null;

	/**
	 * Format: either text or XML
	 */
	private String format = "text";
	
	/**
	 * Command remote command request information.
	 */
	private NTSRemoteTellCommand remoteTell = null;
	
	/**
	 * True, if responses from remote servers should be ignored.
	 */
	private boolean ignoreRemoteResponses = false;
	
	/**
	 * User id that should be used in usage statistics.
	 */
	private String usageUserId = null;
	
	/**
	 * Device id that should be used in usage statistics.
	 */
	private String usageDeviceId = null;

	/**
	 * Requester id that should be used in usage statistics.
	 */
	private String usageRequesterId = null;
	
	/**
	 * Server that should be used in usage statistics.
	 */
	private String usageServer = null;

	/**
	 * Refreshes a user's lookup results 
	 */
	private boolean isRefreshLookup = true;
	/**
	 * Enables command auditing
	 */
	private boolean isAuditEnabled = true;
	/**
	 * Enables command cleanup 
	 */
	boolean isCleanupIfNeededEnabled = true;
	/**
	 * Enables deleting database data on cleanup
	 */
	boolean deleteDbDataOnCleanup = true;
	
	/**
	 * Set whether or not the server name should be displayed in the status<br>
	 * messages tracker but NOT in the response messages.
	 */
	private boolean showServerNameInMsg = false;
	
	/**
	 * An add-in command complete listener.
	 */
	private CommandCompleteListener ccListener = null;
	
	/**
	 * If true, then the command should only be performed locally.
	 */
	private boolean localOnly = false;
	
	/**
	 * Return code to use for the command if based on asynchronous processing (ie. HA/DR, casting).
	 */
	private int asyncRC = -1;
	
	/**
	 * True, if the command was issued via the servlet rather than directly on a server.
	 */
    private boolean sentByServlet = false;
    
	/**
	 * ID of the tell command results manager for the tell command.
	 */
	String idTCRM = null;
    
	/**
	 * This is used as a temporary holder of the dbinfo for this tell command.
	 * After the command completes (successfully or failed), the dbinfo should
	 * be copied to the thread dbinfo.  This is important when the original
	 * tell command is issued via remote servers.  In that case, the original
	 * tell command will have completed, but the things done after that point
	 * requires the dbinfo of the completed original tell command.
	 */
	final DominoDBInfo dbInfo = new DominoDBInfo();

    /**
	 * Constructor.
	 * 
	 * @param name
	 *            the name of the command.
	 * @param help
	 *            the help text for the command.
	 * @param usage
	 *            the usage string for this command.
	 */
	public AbstractAddinCommand(String name, String help, String usage) {
		// The first character of the name, lower-cased, must be an ASCII letter a to z. An empty
		// name throws from charAt before the assertion is checked.
		final char ch0 = name.toLowerCase(Locale.ENGLISH).charAt(0);
		Assertion.t('a' <= ch0 && ch0 <= 'z', name);
		m_name = name;
		m_help = help;
		m_usage = usage;
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the name of the command.
	 * @param help
	 *            the help text for the command.
	 */
	public AbstractAddinCommand(String name, String help) {
		// Same rule as the other constructor: the name must start with an ASCII letter.
		final char ch0 = name.toLowerCase(Locale.ENGLISH).charAt(0);
		Assertion.t('a' <= ch0 && ch0 <= 'z', name);
		m_name = name;
		m_help = help;
		m_usage = null;
	}

	/**
	 * Returns the timeout value measured in milliseconds.  A command may 
	 * override this default to meet its needs.
	 *  
	 * @return The amount of time to wait for the command to finish.
	 */
	public long getTimeoutInMillis(){
		return timeoutInMillis;
	}
	
	/**
	 * Sets the timeout value measured in milliseconds.
	 * 
	 * @param _timeoutInMillis
	 * 			The amount of time to wait for the command to finish.
	 */
	public void setTimeoutInMillis(long _timeoutInMillis){
		timeoutInMillis = _timeoutInMillis;
	}
	
	/**
	 * Actual command execution logic. Needs to be overriden by a command. It
	 * returns the result of the executon. All output was prepared by 
	 * printMessage.
	 * 
	 * @returns an error code if execution is failed.
	 */
	abstract int process();

	
	/**
	 * Executes the add-in command.
	 * 
	 * @param reqCommandSB 
	 *            original command line from console. This include "tell traveler ..." if from console. 
	 * 
	 * @param reqLocale
	 *            the locale used for the output.
	 * @param reqOut
	 *            the output stream. If null, then don't output.
	 * @param newFormat
	 * @return an error code. See ERR_* for more detail.
	 */
public final int execute(StringBuilder reqCommandSB, Locale reqLocale, PrintStream reqOut, String newFormat) {
		return execute(new AddinParameters(reqCommandSB.toString()), reqLocale, reqOut, newFormat);
	}
	
	/**
	 * @param reqCommandSB
	 * @param reqLocale
	 * @param baos
	 * @param reqOut
	 * @param newFormat
	 * @return an error code
	 */
	public final int execute(StringBuilder reqCommandSB, Locale reqLocale, ByteArrayOutputStream baos, PrintStream reqOut, String newFormat) {
		byteOutStream = baos;
		return execute(new AddinParameters(reqCommandSB.toString()), reqLocale, reqOut, newFormat);
	}
		
	/**
	 * Executes the add-in command.
	 * 
	 * @param reqCommand 
	 *            original command line from console. This include 
	 *            "tell traveler ..." if from console.
	 * @param reqLocale
	 *            the locale used for the output.
	 * @param reqOut
	 *            the output stream. If null, then don't output.
	 * @param newFormat
	 *            XML or text output
	 * @return an error code. See ERR_* for more detail.
	 */
	public final int execute(String reqCommand, Locale reqLocale, PrintStream reqOut, String newFormat) {
		return execute(new AddinParameters(reqCommand), reqLocale, reqOut, newFormat);
	}
	
	/**
	 * Executes the add-in command.
	 * 
	 * @param newParameters
	 * @param reqLocale
	 *            the locale used for the output.
	 * @param reqOut
	 *            the output stream. If null, then don't output.
	 * @param newFormat
	 * @return an error code. See ERR_* for more detail.
	 */
	public final int execute(AddinParameters newParameters, Locale reqLocale, PrintStream reqOut, String newFormat) {
		long timeStart = System.currentTimeMillis();
		int rc = ERR_NONE;
		
		
		// The quit check is skipped for any class whose simple name is SystemDump. That command
		// can therefore still run after a quit has been requested; every other command returns
		// ERR_QUIT_REQUESTED at once. The comparison is by simple name, so a subclass with a
		// different name is still blocked.
		if (!SystemDump.class.getSimpleName().equals(this.getClass().getSimpleName()) 
			&&Dispatch.isQuitRequested()){
			rc = ERR_QUIT_REQUESTED;
		}
		else {
			if (null != newParameters) {
				parameters = newParameters;
			}				
			else {
				// When no parameters are passed, the command name alone is used, so parameters is
				// never null after this point. printException and the XML builder both read
				// parameters.getInputCommand().
				parameters = new AddinParameters(getName());
			}
			
			locale = reqLocale;
			out = reqOut;
			// setFormat must run after parameters is assigned, because the XML builder it creates
			// copies parameters.getInputCommand().
			setFormat(newFormat);
			
			// A non-null serverParm sends the whole command to other servers instead of running
			// process() locally. The return code then comes from getAsyncRC, which blocks until
			// commandComplete or setAsyncRC stores a value. setServerParm sets serverParm back to
			// null when the named server is the local one, so that case runs locally.
			if (serverParm != null) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "execute", 311, 0, "Sending " +getName()+" to " + serverParm);
				}
				NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
				sendCommand(cmd, serverParm, getName(), true);
				rc = getAsyncRC();
			}
			else {
				try {
					// All commands get logged so we know what is going on		
					if (XLog.isLoggable(XLog.INFO)) {
				        XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "execute", 324, 0, "Tell Traveler " + parameters.getInputCommand());
				    }
	
					rc = process();
					
				} catch (Exception ex) {
					rc = printException(ex);
				} finally {
					// Always dump out the xml buffer regardless where the output is going.
					if (isFormatXml()) {
						getXMLBuilder().addValue(getName(), "ReturnCode", rc);
						if (null != out) out.println(getXMLBuilder().getXML());
					}
					
					// idTCRM is set only when normalizeUser ran during process(). The results
					// manager is closed here on both success and failure.
					if (null != idTCRM)
					{						
						TellCommandResultsManager.getInstance().cmdResultFinish(idTCRM);
					}
				}
			}			
			// Remote sends are audited too, with the return code taken from getAsyncRC.
			// getAllParameters rewinds the parameters before reading them, so the audit record
			// shows every parameter no matter how many process() consumed.
			if (isAuditEnabled && XLogManager.getInstance().isLoggingAudit()) {			
				String rcString = getReturnCodeString(rc); 			
				XLogAuditRecord.auditTellCommand(getUsageRequesterId(), getUsageUserId(), getUsageDeviceId(), getUsageServer(), m_name, getAllParameters(), timeStart, rcString);
			}
		}
		
		// Cleanup runs even when the command was refused because a quit was requested.
		if (isCleanupIfNeededEnabled) {			
			cleanupIfNeeded();
		}
		
		return rc;
	}
	
	/**
	 * Add a message to either text or XML output.
	 * 
	 * @param message to be return
	 */
	public void printMessage(String message) {
		printMessage("Messages", message);
	}
	
	/**
	 * <p>Add a message to either text or XML output under a particular parent.</p>
	 * <p>Note:  Use this call only when the message has to be separated from<br /> 
	 * 			the rest of the messages.</p>
	 * @param parentName Name of the parent to which the message belongs.  
	 * @param message
	 */
	public void printMessage(String parentName, String message) {
		// A null message or a null output stream prints nothing. In text mode blank lines are
		// kept, which separates blocks of output. In XML mode blank messages are dropped and the
		// rest are trimmed.
		if (null != message && out != null) {
			if (isFormatText()) {
				out.println(message);
			} else if (!message.trim().isEmpty()) {
				// The parent element is created the first time it is needed and reused afterwards,
				// so all messages for one parent are grouped under a single node.
				Element eltParent = getXMLBuilder().findNode(parentName);
				if (null == eltParent) {
					eltParent = getXMLBuilder().createElement(null, parentName);
				}
			
				xmlBuilder.addValue(eltParent, parentName, "Message", message.trim());
			}
		}
	}
	
	/**
	 * Clear the object stream data.  
	 * 
	 * Note.  Use this call to clear the output buffer in order to prevent reserialized data from
	 * 		  hanging around (resulting in objects written with successive write calls).
	 */
	public void clearMessageStream() {
		if (null != byteOutStream) {
			byteOutStream.reset();
		}
	}
	
	/**
	 * Log and report back the exception as an error and a generic message.
	 */
	public int printException(Exception exception) {
		return printException(exception, true);
	}

	/**
	 * Log and report back the exception as an error and a generic message.
	 */
	public int printException(Exception exception, boolean doLog) {
		String msg = MsgResource.getDeviceMessage("NTS_ADMN_500", locale, parameters.getInputCommand(), exception);
		return printException(msg, exception, doLog);
	}
	
	/**
	 * Log and report back the exception as an error and provided message.  
	 * if the exception is a DB Exception return ERR_DB_EXCEPTION error code 
	 */
	public int printException(String msg, Exception exception) {
		return printException(msg, exception, true);
	}
	
	/**
	 * Log and report back the exception as an error and provided message.  
	 * if the exception is a DB Exception return ERR_DB_EXCEPTION error code 
	 */
	public int printException(String msg, Exception exception, boolean doLog) {		
		// A PersistenceException maps to ERR_DB_EXCEPTION and anything else, null included, maps
		// to ERR_UNEXPECTED_EXCEPTION. The message is still printed when doLog is false; only the
		// log entry is skipped.
		int rc =  ((null != exception) && (exception instanceof PersistenceException)) ? ERR_DB_EXCEPTION:ERR_UNEXPECTED_EXCEPTION;  
		
		if (doLog && XLog.isLoggable(XLog.SEVERE)) {
			XLog.zIMPLerror("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "printException", 476, 0, msg, exception);
		}
		
		
		printMessage(msg);		
		
		return rc;
	}
		
	
	/**
	 * Print usage message either in text or XML format.
	 * 
	 * @param message Message to print in the usage area of the returned XML.
	 */
	void printUsageMessage(String message) {
		printMessage("Usage", message);
	}
	
	/**
	 * Print usage messages either in text or XML format.
	 * 
	 * @param usageMsgs Message to print in the usage area of the returned XML.
	 */
	void printUsageMessages(List<String> usageMsgs) {
		
		if (null != usageMsgs && !usageMsgs.isEmpty()) {
			for (int i=0; i<usageMsgs.size(); i++) {
				printMessage("Usage", usageMsgs.get(i));
			}
		}
	}
	
	/**
	 * Print command usage to the output stream
	 */
	public void usage() {		
		printUsageMessage(getUsageMsg());
	}
	
	/**
	 * Get the usage message for this command.
	 * 
	 * @return the usage message for this command.
	 */
	public String getUsageMsg() {
		// Falls back to the help key when no separate usage key was supplied, as with the
		// two-argument constructor.
		if (null != m_usage) {
			return MsgResource.getMessage(m_usage);
		}
		
		return MsgResource.getMessage(m_help);
	}

	/**
	 * Get the help message for this command.
	 * 
	 * @return the help message for this command.
	 */
	public String getHelp() {
		return m_help;
	}

	/**
	 * Get the name of this command.
	 * 
	 * @return the name of this command.
	 */
	public String getName() {
		return m_name;
	}

	private void createXMLBuilder() {
		xmlBuilder = new XMLBuilder(getName(), new StringBuilder(parameters.getInputCommand()));
	}

	public XMLBuilder getXMLBuilder() {
		return xmlBuilder;
	}
	
	
	/**
	 * Get the locale used in this command.
	 * 
	 * @return the locale used in this command.
	 */
	public Locale getLocale() { 
		return locale; 
	}

    /**
     * Is the string "yes"?
     *
     * @param s a potential string
     * @return Is the string "yes" or effectively equivalent?
     */
    public static boolean isYes(String s) {
        // TODO: i18n (locale input on callers?  Just do translation here?)
        final String str = s.toLowerCase(Locale.ENGLISH); 
        // Matches case-insensitively using English lower-casing. Null throws. Anything not listed,
        // including an empty string, gives false, so a false result does not imply isNo.
        return "y".equals(str)
               || "yes".equals(str)
               || "t".equals(str)
               || "true".equals(str)
               || "on".equals(str);
    }

     /**
      * Is the string "no"?
      *
      * @param s a potential string
      * @return Is the string "no" or effectively equivalent?
      */
    public static boolean isNo(String s) {
        // TODO: i18n (locale input on callers?  Just do translation here? )
        final String str = s.toLowerCase(Locale.ENGLISH); 
        // Mirror of isYes. A value that matches neither word list is neither yes nor no.
        return "n".equals(str)
               || "no".equals(str)
               || "f".equals(str)
               || "false".equals(str)
               || "off".equals(str);
    }
    
	/**
	 * Looks up a user or group in the directory and returns its list name
	 * or full name.
	 * 
	 * @param  userOrGroup a user or a group
	 * @return the normalized user/group name, or <code>null</code> if no match provides one
	 * @throws <code>NTSBadUserException</code> if the name is not found, is ambiguous or the lookup fails.
	  */
	public String normalizeUserOrGroup(String userOrGroup) throws NTSBadUserException {
		Dispatch.getDispatchThreadData().ensureJNISessionStarted();
		
		List<String> namespaceList = new ArrayList<String>();
		List<String> itemsListSearch = new ArrayList<String>();
		List<String> itemsListUnique = new ArrayList<String>();
		List<String> itemsListResults = new ArrayList<String>();
		
		String s = Configuration.NTS_TELL_COMMAND_LOOKUP_NAMESPACE.getString();
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "normalizeUserOrGroup", 589, 0, Configuration.NTS_TELL_COMMAND_LOOKUP_NAMESPACE.name() + " from config = " + s);  
		}
		String field;
        // Each configuration list is comma separated. Tokens are trimmed, empty tokens are skipped
        // and duplicates are dropped while keeping the first-seen order.
        StringTokenizer st = new StringTokenizer(s, ",");		
        while(st.hasMoreTokens()) {
        	field = st.nextToken().trim();          	
        	if (!field.isEmpty() && !namespaceList.contains(field))
        	{              
        		namespaceList.add(field);                             
        	}
        }
        String[] lookupNamespaces = namespaceList.toArray(new String[0]);
                    
        char lookupFlags = (char)Configuration.NTS_TELL_COMMAND_LOOKUP_FLAGS.getInt();
        if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "normalizeUserOrGroup", 604, 0, Configuration.NTS_TELL_COMMAND_LOOKUP_FLAGS.name() + " from config = " + (int)lookupFlags);  
		}
		
        s = Configuration.NTS_TELL_COMMAND_LOOKUP_ITEMS_SEARCH.getString();
    	if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "normalizeUserOrGroup", 607, 0, Configuration.NTS_TELL_COMMAND_LOOKUP_ITEMS_SEARCH.name() + " from config = " + s);  
    	}
    	st = new StringTokenizer(s, ",");        	              
        while(st.hasMoreTokens()) {
        	field = st.nextToken().trim();        	
        	if (!field.isEmpty() && !itemsListSearch.contains(field))
        	{              
        		itemsListSearch.add(field);
        	}
        }
        
        s = Configuration.NTS_TELL_COMMAND_LOOKUP_ITEMS_RESULTS.getString();        	        
    	if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "normalizeUserOrGroup", 623, 0, Configuration.NTS_TELL_COMMAND_LOOKUP_ITEMS_RESULTS.name() + " from config = " + s);  
    	}
    	st = new StringTokenizer(s, ",");        	              
        while(st.hasMoreTokens()) {
        	field = st.nextToken().trim();        	
        	if (!field.isEmpty() && !itemsListResults.contains(field))
        	{	              
        		itemsListResults.add(field);
        	}
        }
        
        s = Configuration.NTS_TELL_COMMAND_LOOKUP_UNIQUEITEMS.getString();        	        
    	if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "normalizeUserOrGroup", 639, 0, Configuration.NTS_TELL_COMMAND_LOOKUP_UNIQUEITEMS.name() + " from config = " + s);  
    	}
    	st = new StringTokenizer(s, ",");        	              
        while(st.hasMoreTokens()) {
        	field = st.nextToken().trim();        	
        	if (!field.isEmpty() && !itemsListUnique.contains(field))
        	{	              
        		itemsListUnique.add(field);
        	}
        }
        
        String[] lookupItemsUnique = itemsListUnique.toArray(new String[0]);
        // The result items are appended to the search items. The unique items and "$$DBName"
        // are then appended.
        itemsListSearch.addAll(itemsListResults);
        itemsListSearch.addAll(itemsListUnique);
        itemsListSearch.add("$$DBName");
        String[] lookupItems = itemsListSearch.toArray(new String[0]); 
          
		String[] namesServer = new String[]{userOrGroup};
		int rangeMin = 0;
		// Asks the native lookup for results in the range 0 to 250.
		int rangeMax = 250;
		boolean bUseCustomerId = false;
		String searchOnServerName = null;
		
		Map<String, List<Map<String, List<String>>>> results = new HashMap<String, List<Map<String, List<String>>>>();
		
		int rCode = Dispatch.getNativeAccess().nameLookup(searchOnServerName, bUseCustomerId, lookupFlags, lookupNamespaces, namesServer,lookupItems, lookupItemsUnique, rangeMin, rangeMax, results, "Tell");
		
        if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "normalizeUserOrGroup", 668, 0, "Searched for " + userOrGroup + " and got return code=" + rCode + " (0x" + Integer.toHexString(rCode) + ") with results(" + results.size() + ")=" + results);  
		}
		
        // Return code 8 reports not found and 12 reports ambiguous; every other non-zero code is a
        // general lookup failure. Each case prints its message and then throws NTSBadUserException
        // without a list of users.
        if (rCode != 0)
        {
        	String msg = null;
			switch (rCode) {        	
			case 8:
				msg = MsgResource.getMessage("NTS_ADMN_504", parameters.getInputCommand(), userOrGroup, Integer.toString(rCode));
	        	break;
        	case 12:
        		msg = MsgResource.getMessage("NTS_ADMN_505", parameters.getInputCommand(), userOrGroup, Integer.toString(rCode));
        		break;
        	default: 
        		msg = MsgResource.getMessage("NTS_ADMN_506", parameters.getInputCommand(), userOrGroup, Integer.toString(rCode));        		
			}
			
        	printMessage(msg);
        	NTSBadUserException bux = new NTSBadUserException(msg, null);
        	throw bux;
        }
        
        Iterator<String> iterServer = results.keySet().iterator();
        while(iterServer.hasNext())
        {
        	String key = iterServer.next(); 
        	List<Map<String, List<String>>> matchFields = results.get(key);
        	//The search will return the results even though there are 0 match
        	String msg = null;
        	// A zero return code can still come with no entries, which is treated the same as not
        	// found.
        	if (matchFields.isEmpty())
        	{
        		msg = MsgResource.getMessage("NTS_ADMN_504", parameters.getInputCommand(), userOrGroup, Integer.toString(rCode));
            	printMessage(msg);
            	throw new NTSBadUserException(msg, null);
        	}
        	else if (1 < matchFields.size())
        	{
        		Set<String> ambiguousUsers = new HashSet<String>();
        		Iterator<Map<String, List<String>>> fieldIterator = matchFields.iterator();
            	while(fieldIterator.hasNext())
            	{
            		Map<String, List<String>> resultsMap = fieldIterator.next(); 
            		if (null != resultsMap)
    				{
	    				Iterator<String> iterResultsFields = itemsListResults.iterator();
	            		while(iterResultsFields.hasNext())
	            		{
	            			List<String> returnValuesList = resultsMap.get(iterResultsFields.next());
	    					if (null != returnValuesList && !returnValuesList.isEmpty()) {
	    						String uog = returnValuesList.get(0);
	    						// When there are several matches, an entry whose result value
	    						// equals the input, ignoring case, wins at once over the others.
	    						if (userOrGroup.equalsIgnoreCase(uog)) return uog;
	    						ambiguousUsers.add(uog);
	    					}
	            		}    				
    				} 
            	}
        		
        		
    			// If only one distinct name remains, use it; otherwise report all the options.
        		if (1 == ambiguousUsers.size()) {
    				return ambiguousUsers.iterator().next();
        		}
    			msg = MsgResource.getMessage("NTS_ADMN_505", parameters.getInputCommand(), userOrGroup, Integer.toString(rCode));
    			printMessage(msg);
            	NTSBadUserException bux = new NTSBadUserException(msg, ambiguousUsers);
            	if (bux.hasAmbigousUsersList()) {
            		Set<String> ambigUsers = bux.getAmbigousUsers();
            		Iterator<String> iter = ambigUsers.iterator();
            		
            		// Text mode lists each ambiguous candidate on its own tab-indented line. XML
            		// mode puts them under a Users element instead.
            		if (isFormatText()) {
                		while (iter.hasNext()) {
                			out.println("\t" + iter.next());
                		}
                	} else {
                		Element eltUsers = getXMLBuilder().createElement(null, "Users");
                		while (iter.hasNext()) {
                			Element eltUser = getXMLBuilder().createElement(eltUsers, "User");
                			String user = iter.next();
                			getXMLBuilder().addValue(eltUser, "User", "UserId", user);
                		}
                	}
            	}
            	throw bux;
        	}
        	
        	
        	Iterator<Map<String, List<String>>> fieldIterator = matchFields.iterator();
        	while(fieldIterator.hasNext())
        	{
        		Map<String, List<String>> resultsMap = fieldIterator.next(); 
        		if (null != resultsMap)
				{
        			// For a single match, ListName is preferred over FullName. If neither is
        			// present, the next entry is tried, and null is returned after the last one.
        			List<String> returnValuesListName = resultsMap.get("ListName");
					if (null != returnValuesListName && !returnValuesListName.isEmpty()) {
						return returnValuesListName.get(0);
					}
					
					List<String> returnValuesFullName = resultsMap.get("FullName");
					if (null != returnValuesFullName && !returnValuesFullName.isEmpty()) {
						return returnValuesFullName.get(0);
					}
        		}  
        	}
        }
		
		return null;
	}

	/**
	 * Lookup a user or device id in the address book.
	 * 
	 * @param userId
	 * @param deviceId
	 * @param dbinfo
	 * @param checkTravelerAccessRights
	 * @param ignoreUnfoundNames	if true, lookup failures should not cause exception to be thrown.
	 * @throws NTSBadUserException
	 */
	public void normalizeUser(String userId, String deviceId, 
			DominoDBInfo dbinfo,
			boolean checkTravelerAccessRights,
			boolean ignoreUnfoundNames)
	throws NTSBadUserException {
		usageDeviceId = deviceId;
		// A null userId always fails. The message uses the device form of the key when a deviceId
		// is given.
		if (userId == null) {
			String msg;
			if (null == deviceId) {
				msg = MsgResource.getMessage("NTS_ADMN_504",
						parameters.getInputCommand(), userId);
			} else {
				msg = MsgResource.getMessage("NTS_ADMN_504_DEVICE",
						parameters.getInputCommand(), deviceId, userId);
			}
			printMessage(msg);
			throw new NTSBadUserException();
		}
		String _userId = userId.trim();
		
		long accountId = 0;
		try {
			// A purely numeric id is treated as an account id and replaced by the cached user name
			// when one exists. The untrimmed userId is parsed, so surrounding spaces turn it back
			// into a plain name. Parse errors and 0 both leave the name as entered.
			accountId = Long.valueOf(userId).longValue();
		} catch (NumberFormatException numberFormatEx) {
			accountId = 0;
		}			
		
		if (0 != accountId) {
			try {
				// A refreshing lookup clears the cached account first, so the name comes from the
				// store and not from a stale entry. The native lookup below receives
				// !isRefreshLookup for the same reason.
				if (isRefreshLookup) {
					UserCacheManager.getInstance().clear(accountId);
				}
				
				String userName = UserCacheManager.getInstance().getUserName(accountId);
				if (null != userName && !userName.isEmpty()) {
					_userId = userName;
				}			
			} catch (final DBConnectionsAllUsedException e) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "normalizeUser", 890, 0, e);
				}
			} catch (final PersistenceException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "normalizeUser", 894, 0, e);
				}
			}
		}
		int rcode = Dispatch.getNativeAccess().lookupUser(
				_userId, 
				false,
				dbinfo, 
				!isRefreshLookup, 
				checkTravelerAccessRights, 
				true,
				"Tell");			

		if (rcode != 0) {
			boolean validError = true;
			
			usageUserId = _userId;
			Set<String> ambigousUsers = null;
			String msg;
			switch (rcode) {
			case NativeAccess.RC_VALUSER_BADUSER:
				// With ignoreUnfoundNames set, "not found" gets a milder message. The user is then
				// set verbatim on dbinfo and no exception is thrown.
				if (ignoreUnfoundNames) {
					if (null == deviceId) {
						msg = MsgResource.getMessage("NTS_ADMN_507",
								parameters.getInputCommand(), _userId, Integer.toString(rcode));
					} else {
						msg = MsgResource.getMessage("NTS_ADMN_507_DEVICE",
								parameters.getInputCommand(), deviceId, _userId, Integer.toString(rcode));
					}
				} else {
					if (null == deviceId) {
						msg = MsgResource.getMessage("NTS_ADMN_504",
								parameters.getInputCommand(), _userId, Integer.toString(rcode));
					} else {
						msg = MsgResource.getMessage("NTS_ADMN_504_DEVICE",
								parameters.getInputCommand(), deviceId, _userId, Integer.toString(rcode));
					}
				}
				break;
			case NativeAccess.RC_VALUSER_AMBIGUSER:
				if (null == deviceId) {
					msg = MsgResource.getMessage("NTS_ADMN_505",
							parameters.getInputCommand(), _userId, Integer.toString(rcode));
				} else {
					msg = MsgResource.getMessage("NTS_ADMN_505_DEVICE",
							parameters.getInputCommand(), deviceId, _userId, Integer.toString(rcode));
				}

				// In the ambiguous case, getTravelerUser holds the candidate names separated by
				// ";", and they are split into a set to report.
				StringTokenizer stNames = new StringTokenizer(dbinfo
						.getTravelerUser(), ";");
				if (stNames.hasMoreElements()) {
					ambigousUsers = new HashSet<String>();

					while (stNames.hasMoreElements()) {
						String ambigousUser = stNames.nextToken();
						ambigousUsers.add(ambigousUser);
					}
				}
				break;
			case NativeAccess.RC_VALUSER_ACCESS_DENIED:
					String exceptionMessage = "";
					if (null != dbinfo && null != dbinfo.getValidationException()) {
						exceptionMessage = "\n\t" + dbinfo.getValidationException().getMessage();
					}
					if (null == deviceId) {
						msg = MsgResource.getMessage("NTS_ADMN_508",
								parameters.getInputCommand(), _userId) + exceptionMessage;
					} else {
						msg = MsgResource.getMessage("NTS_ADMN_508_DEVICE",
								parameters.getInputCommand(), deviceId, _userId) + exceptionMessage;
					}
				break;
			case NativeAccess.RC_VALUSER_CHECKACCESS_FAIL:
				StringBuilder errorMsg = new StringBuilder();
				// For code 40 the helper decides whether the failure is fatal. The message is
				// printed only when access rights were checked; otherwise msg stays null and
				// nothing is printed.
				validError = NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbinfo, errorMsg, Locale.ENGLISH);
				if (checkTravelerAccessRights) {
					msg = errorMsg.toString();
				} else {
					msg = null;
				}
				break;
			default:
				if (null == deviceId) {
					msg = MsgResource.getMessage("NTS_ADMN_506",
							parameters.getInputCommand(), _userId, Integer.toString(rcode));
				} else {
					msg = MsgResource.getMessage("NTS_ADMN_506_DEVICE",
							parameters.getInputCommand(), deviceId, _userId, Integer.toString(rcode));
				}
			}

			if (null != msg) {
				printMessage(msg);
			}
			if (ignoreUnfoundNames && (rcode == NativeAccess.RC_VALUSER_BADUSER) && dbinfo != null) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "normalizeUser", 1033, 0, "Lookup failed, so using verbatim userid: "+_userId);
				}
				usageUserId = _userId;
				dbinfo.setUser(_userId, null);
			} else if (validError || dbinfo == null) {
				NTSBadUserException bux = new NTSBadUserException(msg, ambigousUsers);
            	if (bux.hasAmbigousUsersList()) {
            		Set<String> ambigUsers = bux.getAmbigousUsers();
            		Iterator<String> iter = ambigUsers.iterator();
            		
            		if (isFormatText()) {
                		while (iter.hasNext()) {
                			out.println("\t" + iter.next());
                		}
                	} else {
                		Element eltUsers = getXMLBuilder().createElement(null, "Users");
                		while (iter.hasNext()) {
                			Element eltUser = getXMLBuilder().createElement(eltUsers, "User");
                			String user = iter.next();
                			getXMLBuilder().addValue(eltUser, "User", "UserId", user);
                		}
                	}
            	}

				throw bux;
			} else {
				//We just exit without failure because this error is not critical.
				usageUserId = dbinfo.getTravelerUser();
			}

			
		} else {
			usageUserId = dbinfo.getTravelerUser();
			dbinfo.renameUserNameIfChanged();
		}
		
		// The worker thread's user id is set only if it is still empty, so an id the thread
		// already carries is never overwritten.
		if (null != usageUserId && !usageUserId.isEmpty()) {
			String currentThreadUserID = ThreadPool.getInstance().getCurrentUserID();
			if (null == currentThreadUserID || currentThreadUserID.isEmpty()) {
				ThreadPool.getInstance().setCurrentThreadUserID(usageUserId);
			}
		}
		
		// The results manager is started once per command and finished in execute.
		if (null == idTCRM)
		{
			idTCRM = TellCommandResultsManager.getInstance().cmdResultInit(this);
		}
	}
	
	/**
	 * This method fixes the hash64 value in the traveler database for the login name passed via a tell traveler add-in command.
	 * @param loginName which value to verify and change all the corresponding hash values for
	 * @return Int specifying the number of corrections made in the database.
	 */
	public int verifyAccountLoginNameHash(String loginName) {
		int count = 0;
		// get the array list of rows that have a matching loginName from the database.
	    try {
	    	List<LegacySelectLoginAccount.ResultRow> listUserRow = LegacySelectLoginAccount.getArrayList(loginName);
	    	if (false == listUserRow.isEmpty()) {
	    		// The stored login-name hash is compared with a freshly computed 64-bit Murmur2
	    		// hash. Only rows that differ are updated, and the user cache is cleared after
	    		// each update.
	    		long hashCurrent = Murmur2.hash64(loginName);
	    		
	    		// Iterate the list of results and update the current ones that are incorrect. 
	    		for (LegacySelectLoginAccount.ResultRow userRow : listUserRow) {
		    		if (hashCurrent != userRow.loginNameHash) {
		    			try {
			    			UpdateAccountHash.execute(hashCurrent, userRow.accountId);
	    					count++;
	    					UserCacheManager.getInstance().clear(loginName);
			    		} catch (PersistenceException pe2) {
			    			if (XLog.isLoggable(XLog.WARNING)) {
			    	    		XLog.zIMPLwarning("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "verifyAccountLoginNameHash", 1131, 0, "Unable to update the login name hash in the account table for account ID "+userRow.accountId+" and login name "+loginName+", so it will be used as-is", pe2);
			    	    	}
			    		}
		    		}
		    	}		
	    	}
	    } catch (PersistenceException pe) {			
    		if (XLog.isLoggable(XLog.WARNING)) {
	    		XLog.zIMPLwarning("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "verifyAccountLoginNameHash", 1142, 0, "Unable to query the account able for the login name "+loginName+", so it will be used as-is", pe);
	    	}
    	}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "verifyAccountLoginNameHash", 1146, 0, loginName, count);
		}
		
	    return count;

	}

	/**
	 * Get the user for usage statistics.
	 * 
	 * @return the user for usage statistics
	 */
	public String getUsageUserId() {
		return usageUserId;
	}

	/**
	 * Set the user for usage statistics.
	 * 
	 * @param _usageUserId
	 *            the user for usage statistics.
	 */
	public void setUsageUserId(String _usageUserId) {
		usageUserId = _usageUserId;
	}

	/**
	 * Get the device for usage statistics.
	 * 
	 * @return the device for usage statistics
	 */
	public String getUsageDeviceId() {
		return usageDeviceId;
	}

	/**
	 * Get the requester for usage statistics.
	 * 
	 * @return the requester for usage statistics
	 */
	public String getUsageRequesterId() {
		return usageRequesterId;
	}

	/**
	 * Set the requester for usage statistics.
	 * 
	 * @param _usageRequesterId
	 *            the requester for usage statistics.
	 */
	public void setUsageRequesterId(String _usageRequesterId) {
		usageRequesterId = _usageRequesterId;
	}

	
	/**
	 * Get the server for usage statistics.
	 * 
	 * @return the server for usage statistics
	 */
	public String getUsageServer() {
		return usageServer;
	}

	/**
	 * Set the server for usage statistics.
	 * 
	 * @param _usageServer
	 *            the server for usage statistics.
	 */
	public void setUsageServer(String _usageServer) {
		usageServer = _usageServer;
	}
	
	/**
	 * Disable Lookup Refresh
	 * 
	 */
	public void disableLookupRefresh() {
		isRefreshLookup = false;		
	}
	
	/**
	 * Disable command auditing
	 * 
	 */
	public void disableAudit() {
		isAuditEnabled = false;		
	}

	/**
	 * Enable command auditing
	 * 
	 */
	public void enableAudit() {
		isAuditEnabled = true;		
	}
	
	/**
	 * Disable command cleanup
	 * 
	 */
	public void disableCleanupIfNeeded() {
		isCleanupIfNeededEnabled = false;		
	}
	
	/**
	 * Enable command cleanup
	 * 
	 */
	public void enableCleanupIfNeeded() {
		isCleanupIfNeededEnabled = true;		
	}
	
	/**
	 * Disable DeleteDbDataOnCleanup
	 * 
	 */
	public void disableDeleteDbDataOnCleanup() {
		deleteDbDataOnCleanup = false;		
	}

	/**
	 * Enable DeleteDbDataOnCleanup
	 * 
	 */
	public void enableDeleteDbDataOnCleanup() {
		deleteDbDataOnCleanup = true;		
	}
	
	
	/**
	 * Is this command in debug mode?
	 * 
	 * @return isDebug
	 */
	public boolean isDebugCommand() {
		return debugCommand;
	}

	

	/**
	 * Should the server name be displayed in the status messages (but never the responses)?
	 * 
	 * @return true, if the server name should be displayed in the status message tracker.
	 */
	public boolean isShowServerNameInMsg() {
		return showServerNameInMsg;
	}

	/**
	 * Set whether or not the server name should be displayed in the status<br>
	 * messages tracker but NOT in the response messages.
	 * 
	 * @param _showServerNameInMsg If true, the server name can be displayed in the status messages tracker.
	 */
	public void setShowServerNameInMsg(boolean _showServerNameInMsg) {
		this.showServerNameInMsg = _showServerNameInMsg;
	}

	/**
	 * Set the debug setting for this command. See debugCommand.
	 * 
	 * @param isDebug
	 */
	public void setDebugCommand(boolean isDebug) {
		debugCommand = isDebug;
	}


	/**
	 * Sets the output format (text or xml)
	 * 
	 * @param newFormat
	 * 
	 */
	public void setFormat(String newFormat) {
		if ("xml".equalsIgnoreCase(newFormat)) {
			format = "xml";
			createXMLBuilder();
		} else {
			format = "text";
		}
	}
	
	
	/**
	 * Get the format, text or XML.
	 * 
	 * @return Format.
	 */
	public String getFormat() {
		return format;
	}
	
	/**
	 * Is the output format text?
	 * 
	 * @return True, if text format.
	 */
	public boolean isFormatText() {
		return "text".equalsIgnoreCase(format);
	}
	
	/**
	 * Is the output format XML?
	 * 
	 * @return True, if xml format.
	 */
	public boolean isFormatXml() {
		return "xml".equalsIgnoreCase(format);
	}
	
	/**
	 * Get the command's output stream.
	 * 
	 * @return the output stream for the command.
	 */
	PrintStream getOutputStream() { 
		return out; 
	}

	/**
 	 * Set a new output stream to be used for this tell command.
	 * 
	 * @param reqOut the output stream for the command.
	 */
	public void setOutputStream(PrintStream reqOut) { 
		this.out = reqOut; 
	}
	
	/**
	 * Flushes the output stream for the command.
	 * 
	 */
	public void flushOutputStream(){
		if (null != out){
			out.flush();
		}
		
	}
	
	/**
	 * Get the full command - ie, what the user entered on the command line.
	 * Note: No modifications are made.
	 * 
	 * @return the command-line that the user entered.  
	 */
	public String getInputCommand() {
		return parameters == null ? getName() : parameters.getInputCommand();
	}
	
	/**
	 * Set the parameters to this command.  Account for embedded options.
	 * 
	 * @param parameters 
	 * 			Parameters to set for this command.
	 * @throws AddinCommandException 
	 */
	public void setParameters(AddinParameters parameters) throws AddinCommandException {
		this.parameters = parameters;
		
		String inputServerParm = parameters.getOption("-S");
		setServerParm(inputServerParm);
	
	}
	
	public void setServerParm(String inputServerParm) throws AddinCommandException {
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "setServerParm", 1364, 0, "serverParm = "+serverParm);
	    }		
		
		// Only check the server parm if this is a HADR server.
		if (HADRUtil.isHADR()) {

			// On HA/DR servers, no value, "*" (all servers) and "*-" (all other servers) are kept
			// as given. Any other value must resolve to exactly one server in the HA pool. On
			// servers that are not HA/DR, the value is ignored and serverParm is left unchanged.
			if (inputServerParm == null || "*".equals(inputServerParm) || "*-".equals(inputServerParm)) {
				serverParm = inputServerParm;
			}
			else {
				serverParm = lookupServerName(inputServerParm);
				TravelerServerInfo tsi = TravelerServerInfo.findServerByName(serverParm);
				if (tsi == null) {
					throw new AddinCommandException(MsgResource.getMessage("NTS_HADR_REMOTE_SERVER_NOT_IN_HA_POOL", inputServerParm));
				}
				// Naming the local server is the same as giving no -S option, so the command runs
				// locally.
				if (tsi.isLocalServer()) {
					serverParm = null;
				}
			}
			checkRemoteability();
		}
		
		
		
	}
	
	protected String lookupServerName(String serverName) throws AddinCommandException {
		// Wildcard server names need no lookup
		if (!"*".equals(serverName) && !"*-".equals(serverName)) {
			List<String> serverNames = NativeAccess.getInstance().lookupServerName(serverName, true);
			// Zero matches and more than one match are both errors. With several matches, the
			// error lists them joined by ", ".
			switch (serverNames.size()) {
			case 0:
				throw new AddinCommandException(MsgResource.getMessage("NTS_HADR_REMOTE_UNKNOWN_SERVER_NAME", serverName));
				
			case 1:
				serverName = serverNames.get(0);					
				break;
			default:
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (String name : serverNames) {
					if (first) {
						first = false;
					}
					else {
						sb.append(", ");
					}
					sb.append(name);
				}
				String msg = MsgResource.getMessage("NTS_HADR_REMOTE_AMBIGUOUS_SERVER_NAME", serverName, serverNames.size(), sb.toString());
				throw new AddinCommandException(msg);
			}
		}
		
		return serverName;
	}
	/**
	 * Set the parameters to this command.
	 * 
	 * @param parameterString 
	 * 			Parameters to set for this command.
	 */
	protected final void setParameters(String parameterString) {
		parameters = new AddinParameters(parameterString);
	}

	/**
	 * Get the server defined in the tell command
     *
     * @return the server parameter or <code>null</code> if it doesn't exist
     */
	public String getServerParm() {
		return serverParm;
	}
	
	/**
	 * Determine whether or not the deviceId is valid.
	 * 
	 * Checks to ensure that the deviceId is non-null/empty and passes the 
	 * DeviceId Validation Regex.
	 * 
	 * @param deviceId
	 * @return 0, if valid.  Otherwise, ERR_COMMAND_FAILURE.
	 */
	protected int isDeviceIdValid(String deviceId){
		
		final Pattern deviceIdValidationPattern =
			ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_ID_VALIDATION_REGEX, true);
	
		// "*" is accepted without the pattern check. A missing pattern accepts any non-empty id. A
		// match anywhere in the id counts, because find() is used instead of matches().
		if (null != deviceId  
				&&!deviceId.isEmpty() 
				&& ("*".equals(deviceId)||  
						null == deviceIdValidationPattern 
						|| deviceIdValidationPattern.matcher(deviceId).find() 
			)
		){
			return ERR_NONE; 
		} else {
			final String msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_007", locale, deviceId);
			// Invalid device id
			printMessage(msg);	
			return ERR_COMMAND_FAILURE;
		}
		
	}
	
	private void checkRemoteability() throws AddinCommandException {
		switch(getRemoteability()) {
		case LocalOnly :
			if (getServerParm() != null) {
				if (!TravelerServerInfo.isLocalServer(getServerParm())) {
					throw new AddinCommandException(MsgResource.getMessage("NTS_HADR_UNREMOTEABLE_COMMAND", getName()));
				}
			}
			break;
		case IndividualServer : 
			if ("*".equals(getServerParm()) || "*-".equals(getServerParm())) {
				throw new AddinCommandException(MsgResource.getMessage("NTS_HADR_UNBROADCASTABLE_COMMAND", getName()));
			}
			break;
		case Any :
			// Nothing to check.
			break;
		// Logs an unexpected enum value instead of rejecting the command.
		default :
			if (XLog.isLoggable(XLog.SEVERE)) {
		        XLog.zIMPLerror("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "checkRemoteability", 1501, 0, "Unknown Remoteability Value", new Exception("Check the caller"));
		    }
			break;
		} // switch
		
	}
	
	/**
	 * Determines which site the user is either defined on, or belongs on.
	 * 
	 * Gets the user's required site.  If the required site is unspecified,
	 * gets the user's preferred site.
	 * 
	 * @param userId
	 * @return the user's required site, otherwise the preferred site; -1 if the lookup failed.
	 */
	protected int getUserCalculatedSite(String userId) {
		
    	// Returns -1 on any failure. A required site of 0 means none is set, so the preferred site
    	// is used, and that value is returned even if it is 0.
    	int siteCalculated = -1;
		int userRequiredSite = -1;
		int userPreferredSite = -1;
		
        try {
	    		//normalize first using the local domino server
	    		normalizeUser(userId, null, dbInfo, false, false);
	    		XLog.setLoggingContext(dbInfo.getTravelerUser());
        	
    		userId = dbInfo.getTravelerUser(); 
    		
    		//Now get the site for this user to send the command to
    		userRequiredSite = Dispatch.getNativeAccess().getUserRequiredSite(dbInfo.getTravelerUser());
    		if (0 != userRequiredSite) 
    		{
    			siteCalculated = userRequiredSite;
    		}
    		else
    		{
	    		//Check the preferred site
    			userPreferredSite = Dispatch.getNativeAccess().getUserPreferredSite(dbInfo.getTravelerUser());
    			siteCalculated = userPreferredSite;
    		}
    		
        } catch (Exception e) {
        	if (XLog.isLoggable(XLog.SEVERE)) {
            	XLog.zIMPLerror("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "getUserCalculatedSite", 1540, 0, e);
            }
        }
        
        
        return siteCalculated;
	}
	
	/**
	 * Determines the server the command should be sent to.
	 * 
	 * If the user belongs on a site other than the local one, a live server 
	 * on that site is chosen.
	 * 
	 * @param userId
	 * @param siteCalculated the site the user belongs on
	 * @return a live server on the user's site, or <code>null</code> if the 
	 *  local site is correct or no such server was found.
	 */
	protected TravelerServerInfo determineSiteDestination(String userId, int siteCalculated) {
		
        TravelerServerInfo destinationServer = null;
     
        try {
        	    
        	//normalize first using the local domino server
    		normalizeUser(userId, null, dbInfo, false, false);
    		XLog.setLoggingContext(dbInfo.getTravelerUser());
            
    		userId = dbInfo.getTravelerUser(); 		    		
    		
    		if (siteCalculated != DominoConfig.getSaaSSiteLocationId()) {
    			if (XLog.isLoggable(XLog.FINE)) {
    		    	XLog.zIMPLfine("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "determineSiteDestination", 1564, 0, "User belongs on site "+siteCalculated+" instead of local site "+DominoConfig.getSaaSSiteLocationId());      		
    			}
    			
    			
    			String primaryServer = dbInfo.getPrimaryServer();
    			List<DominoUserMailServer> mailServers = dbInfo.getMailServers();
    			
    			//Check the primary server's site to see if it has the site we need
    			TravelerServerInfo primaryTSI = TravelerServerInfo.findServerByName(primaryServer);  
    			// The primary server is tried first and then the backup mail servers. Each one
    			// must be alive and on the wanted site.
    			if (null != primaryTSI && primaryTSI.isAlive() && siteCalculated == primaryTSI.getSite()) {
    				//we will send it to the primary server.
    				destinationServer = primaryTSI;  
    				if (XLog.isLoggable(XLog.FINEST)) {
    			    	XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "determineSiteDestination", 1577, 0, "Sending remote tell command to user's primary server "+primaryServer);
    			    }
    			    
    			} else { 
    				//Check backup server site
    				for(DominoUserMailServer dums : mailServers) {
    					TravelerServerInfo server = TravelerServerInfo.findServerByName(dums.getServerName());
    					if (null != server && server.isAlive() && siteCalculated == server.getSite()) {
    						//we will send to a backup server.
    						destinationServer = server;
    		    			break;
    					}
    				}
    			}
                
  			
    			//Check if there is a server in our desired site
    			for(TravelerServerInfo tsi : TravelerServerInfo.getServers())
    			{
    				if (null == destinationServer && tsi.isAlive() && siteCalculated == tsi.getSite()) {
    					destinationServer = tsi;
    		    		break;//looking for just one
    				}
    			}
    			
    		}
        	
        	
        } catch (Exception e) {
        	if (XLog.isLoggable(XLog.SEVERE)) {
            	XLog.zIMPLerror("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "determineSiteDestination", 1606, 0, e);
            }
        }
        
        
        return destinationServer;
	}
	
	
	/**
	 * Returns true, if responses from remote servers should be ignored.
	 * 
	 * By default, responses are not ignored.
	 * 
	 * @return true, if responses from remote servers should be ignored.
	 */
	public boolean isIgnoreRemoteResponses() {
		return ignoreRemoteResponses;
	}

	/**
	 * Set whether or not remote responses should be ignored.
	 * 
	 * By setting this to true, responses from remote servers will be ignored.
	 * By setting this to false, responses from remote servers will not be ignored.
	 * 
	 * @param _ignoreRemoteResponses Whether or not remote responses should be ignored.
	 */
	public void setIgnoreRemoteResponses(boolean _ignoreRemoteResponses) {
		this.ignoreRemoteResponses = _ignoreRemoteResponses;
	}
	
	public String getReturnCodeString(int returnCode)
	{
		switch(returnCode)
		{
		    case ERR_NONE:
		    	return "OK";//Ok
		    case ERR_INCORRECT_USAGE:
		    	return "IncorrectUsage";//incorrect usage
		    case ERR_BAD_USER:
		    	return "BadUser";//Bad user
		    case ERR_NO_DEVICES:
		    	return "NoDevices";//no devices found
		    case ERR_COMMAND_FAILURE:
		    	return "Fail";//fail
		    case ERR_UNEXPECTED_EXCEPTION:
		    	return "UnexpectedException";//unexpected exception
		    case ERR_BLOCKED_BY_OTHER_ACTION:
		    	return "Blocked";//Blocked
		    case ERR_AMBIGUOUS_USER:
		    	return "AmbiguousUser";//Ambiguous User
		    case ERR_TIMEOUT:
		    	return "Timeout";//Timeout
		    case ERR_QUIT_REQUESTED:
		    	return "Server quit requested";//Server quit requested
		    case ERR_NOT_SUPPORTED:
				return MsgResource.getMessage("NTS_ADDIN_ERR_NOT_SUPPORTED"); // Add-in Command is not supported.
		    case ERR_BAD_DEVICE:
		    	return "BadDevice";//Bad device
		    case ERR_DB_EXCEPTION:
		    	return "DatabaseException";
		    default:
		    	return "Unknown";
		}
	}
	
	protected class StatusRunnable implements Runnable {
		private final String parentThreadId;
		private final AbstractAddinCommand cmd;
		private boolean bDone = false;
		private Thread runningThread = null;
		private boolean isRunnableRunning = false;
		private final Object shutdownWaitObj = new Object();
				
		/**
		 * Constructor.
		 * 
		 * @param _parentThreadId ID of the parent thread.
		 * @param _cmd Command to follow.
		 */
		public StatusRunnable(String _parentThreadId, AbstractAddinCommand _cmd) {
			parentThreadId = _parentThreadId;
			cmd = _cmd;
		}

		/**
		 * Periodically reports the command's status message until shut down.
		 */
		public void run() {
			if (XLog.isLoggable(XLog.FINEST)) {
		        XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AbstractAddinCommand$StatusRunnable", "run", 1697, 0, cmd.getStatusMessage());
		    }
			try {
				
				runningThread = Thread.currentThread();
				isRunnableRunning = true;
				Thread.currentThread().setName(runningThread.getName() + "[Status-" + parentThreadId + "]");
				Dispatch.getDispatchThreadData().ensureNotesThreadInited(); //we need a new one now b/c thread where the runnable was created has a different notes thread


				// The interval is in seconds; the loop below ticks 5 times a second.
				final int tellCommandStatusInterval = 
									Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt();
				int count = 0;
				final int limit = 5;
				
				while (!bDone) {
					// The loop sleeps 200 ms per tick, so count/5 is the number of seconds
					// elapsed. With an interval of 30, a status message is sent about every 150
					// ticks. An interval of 0 or less sends one on every tick.
					if (count/limit	>= tellCommandStatusInterval) {
						
							// A command that came from another server sends its status back to the
							// sender. Commands issued locally or through the servlet print the
							// status instead.
							if (!cmd.isRemotelyIssuedCommand()) {						
								printMessage(cmd.getStatusMessage());
							} else {
								
								NTSRemoteTellCommand request = AbstractAddinCommand.this.getRemoteTell();
								NTSRemoteTellCommand update = new NTSRemoteTellCommand(request, cmd.getStatusMessage()); 
								
							
								InterServerTransport.respondToSender(request, update);
							}
						
						// Reset the count to avoid wrapping.
						count = 1;
					} else {
						count++;
					}
						
					
					try {
						Thread.sleep(200);
					} catch (Exception e1) {
						// An interrupted sleep is treated as a stop request. bDone is set, and
						// because shutdown sees it is running on its own thread, it does not wait
						// for itself.
						shutdown(1000);
	                }
				}
			} catch (Exception e) {
				// Nothing to do.
			} finally {
				if (XLog.isLoggable(XLog.FINEST)) {
			        XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "AbstractAddinCommand$StatusRunnable", "run", 1747, 0, cmd.getStatusMessage());
			    }
				// Cleared and announced in finally, so a shutdown caller stops waiting as soon as
				// the loop exits, including when it exits because of an exception.
				isRunnableRunning = false;
				synchronized (shutdownWaitObj) {
					shutdownWaitObj.notifyAll();
				}
			}
		}
		
		public void shutdown(long msTimeToWait) {
			if (XLog.isLoggable(XLog.FINEST)) {
		        XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AbstractAddinCommand$StatusRunnable", "shutdown", 1762, 0, "Wait up to "+msTimeToWait+"ms");
		    }
			final long timeStart = System.currentTimeMillis();
			long timeRemaining  = msTimeToWait;
			bDone = true;
			if (null != runningThread){
				// Only waits when called from another thread, while the runnable is running and
				// some time is left. The running flag is checked again under the lock so the wait
				// is skipped if the loop has already finished.
				if (runningThread != Thread.currentThread() &&
					isRunnableRunning &&
					0 < timeRemaining
				) {
					synchronized (shutdownWaitObj) {
						timeRemaining = msTimeToWait - (System.currentTimeMillis()-timeStart);
						if (isRunnableRunning && 0 < timeRemaining) {
							try {
								shutdownWaitObj.wait(timeRemaining);
							} catch (Exception e) {
								// Nothing to do
							}
						}
					}
				}
				// Reaching the full wait time logs the thread's stack. The loop may still be
				// running at that point, and runningThread is cleared regardless.
				if ((System.currentTimeMillis()-timeStart) >= msTimeToWait) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.admin.addin", "AbstractAddinCommand$StatusRunnable", "shutdown", 1794, 0, "Thread "+ runningThread.getName() +" took all of or longer than the allotted " + msTimeToWait + "ms to finish.  Thread Stack:\n" + ThreadPool.getInstance().getThreadStackByName(4, runningThread.getName()));
					}
				}
				runningThread = null;
			}
			if (XLog.isLoggable(XLog.FINEST)) {
		        XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "AbstractAddinCommand$StatusRunnable", "shutdown", 1802, 0, "Wait up to "+msTimeToWait+"ms", "Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms");
		    }
		}

		public Thread getRunningThread() {
			return runningThread;
		}
		
		
	}

	public void setRemoteTellCommand(NTSRemoteTellCommand _remoteTell) {
		remoteTell = _remoteTell;
	}
	
	
	public NTSRemoteTellCommand getRemoteTell() {
		return remoteTell;
	}
	
	protected ServerCommandTracker sendToOtherServers(NTSServerToServerSerializable cmd) {
		return InterServerTransport.sendToOtherServers(cmd);
	}
	
	protected ServerCommandTracker sendToServer(TravelerServerInfo tsi, NTSServerToServerSerializable cmd) {
		ServerCommandTracker tracker = new ServerCommandTracker(cmd);
		InterServerTransport.sendCommandToServer(tsi, cmd, tracker);
		return tracker;
	}
	
	protected ServerCommandTracker sendCommand(NTSServerToServerSerializable cmd, String serverName, String cmdName, boolean toServer) {
		ServerCommandTracker tracker;
		// "*-" sends to every other server and "*" sends to every server. toServer chooses servers
		// or servlets. For servlet-issued commands, server names in the output are replaced by the
		// masked name.
		if ("*-".equals(serverName)) {
			tracker = (toServer ? InterServerTransport.sendToOtherServers(cmd) : InterServerTransport.sendToAllServlets(cmd));
			
			if (tracker.hasFailures()) {
				if(isSentByServlet()) {
					printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_SERVERS_FAILURE", cmdName, MASKED_SERVER_NAME_FOR_API));
				} else {
					printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_SERVERS_FAILURE", cmdName, tracker.failedServersToString()));
				}
			}
			else {
				printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_OTHER_SERVERS_SUCCESS", cmdName));
			}
		}
		else if ("*".equals(serverName)) {
			tracker = (toServer ? InterServerTransport.sendToAllServers(cmd) : InterServerTransport.sendToAllServlets(cmd));
			
			if (tracker.hasFailures()) {
				if(isSentByServlet()) {
					printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_SERVERS_FAILURE", cmdName, MASKED_SERVER_NAME_FOR_API));
				} else {
					printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_SERVERS_FAILURE", cmdName, tracker.failedServersToString()));
				}
			}
			else {
				printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_ALL_SERVERS_SUCCESS", cmdName));
			}
		}
		else {
			// An unknown server name still returns a tracker. Nothing is sent in that case, and
			// only the message reports the problem.
			tracker = new ServerCommandTracker(cmd);
			TravelerServerInfo tsi = TravelerServerInfo.findServerByName(serverName);
			if (tsi == null) {
				if(isSentByServlet()) {
					printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_SERVER_NOT_IN_HA_POOL", MASKED_SERVER_NAME_FOR_API));
				} else {
					printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_SERVER_NOT_IN_HA_POOL", serverName));
				}
			}
			else {
				boolean success = (toServer ? InterServerTransport.sendCommandToServer(tsi, cmd, tracker) : InterServerTransport.sendCommandToServlet(tsi, cmd, tracker));
				String msgKey = success ? "NTS_HADR_REMOTE_SERVER_SUCCESS" : "NTS_HADR_REMOTE_SERVER_FAILURE";
				if(isSentByServlet()) {
					printMessage(MsgResource.getMessage(msgKey, cmdName, MASKED_SERVER_NAME_FOR_API));
				} else {
					printMessage(MsgResource.getMessage(msgKey, cmdName, serverName));
				}
			}
		}

		return tracker;
	}
	
	protected TravelerServerInfo getRemoteServerForUser(String userCN, boolean bindToLocal) throws UserPermBoundException, LoadBalancerUnserviceableRequestException {
		TravelerServerInfo tsi = null;
		try {
			if (HADRUtil.isHADR())
			{
				long accountId = UserCacheManager.getInstance().getAccountId(userCN);
				// -1 means there is no account or no binding, and null is returned. If the bound
				// server is dead and bindToLocal is set, the user is rebound to the local server
				// and the local server is returned.
				if (accountId != -1L){
					long serverLid = LoadBalancer.getInstance().bindCurrentMonitor(accountId, LoadBalancer.getBindTime());
					if(serverLid!= -1L){
						
						//Get the TravelerServer Instance for the server lid.
						tsi = TravelerServerInfo.findServerByLid(serverLid);
												
						//If the bound monitor is not alive, bind to the local server
						if (bindToLocal && tsi!=null && !tsi.isLocalServer() && !tsi.isAlive()) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "getRemoteServerForUser", 1958, 0,"Monitor ("+tsi+") is not alive, so binding to local for user: "+userCN);						
							}
							LoadBalancer.getInstance().bindToLocal(userCN, accountId, LoadBalancer.getBindTime(), false, true);
							tsi = TravelerServerInfo.getLocalServerInfo();
						}
					} else {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "getRemoteServerForUser", 1965, 0,"No binding for user: "+userCN);						
						}
					}
				} else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "getRemoteServerForUser", 1970, 0,"No accountid for user: "+userCN);
					}
				}
			}
		} catch (final DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "getRemoteServerForUser", 1976, 0, e);
			}
		} catch (final PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "getRemoteServerForUser", 1980, 0, e);
			}
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "getRemoteServerForUser", 1982, 0, tsi);
		}
		return tsi;
	}
	
	public boolean isRemotelyIssuedCommand() {
		// Only commands forwarded from another server count as remotely issued. A remote request
		// that came through the servlet does not.
		return (remoteTell == null ? false : !isSentByServlet());
	}
	
	public boolean isSentByServlet() {
		return sentByServlet;
	}

	public void setSentByServlet(boolean flag) {
		this.sentByServlet = flag;
	}
	
	public long getRemoteTimeout(){
		return 0;
	}

	public void setCommandCompleteListener(CommandCompleteListener _ccListener) {
		this.ccListener = _ccListener;
	}
	
	public void commandComplete(ServerCommandTracker tracker) {
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "commandComplete", 2022, 0, tracker);
	    }
		if (isIgnoreRemoteResponses()) {
			// We only want to set it if it's not local only.
			if (getRemoteability() != Remoteability.LocalOnly) {
				setAsyncRC(0);
			}
			return;
		}

		// If the thread dbinfo isn't set and the dbinfo for this tell 
		// command is, set the dbinfo.
		final DominoDBInfo dbInfoThread = Dispatch.getDispatchThreadData().getDbInfo();
		// The thread's dbinfo is filled from this command's dbinfo only when the thread has none
		// set yet. Work done after a remote command completes relies on this, while an existing
		// thread dbinfo is never replaced.
		if ((null == dbInfoThread || !dbInfoThread.isSet())
			&& null != dbInfo && dbInfo.isSet()) {
			Dispatch.getDispatchThreadData().setDbInfo(dbInfo);
		}
		
		// Default implementation
		if (ccListener == null) {
			List<TravelerServerInfo> failures = tracker.getFailedServers();
			List<TravelerServerInfo> ackers = tracker.getAckedServers();
			List<TravelerServerInfo> notified = tracker.getNotifiedServers();
			Set<TravelerServerInfo> responders = tracker.getRespondedServers();
			
			if (!failures.isEmpty()) {
				printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED_SEPARATOR"));
				
				for (TravelerServerInfo tsi : failures) {
					if(isSentByServlet()) {
						printMessage("   " + MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED", m_name, MASKED_SERVER_NAME_FOR_API));
					} else {
						printMessage("   " + MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED", m_name, tsi.getName()));
					}
				}
				
				printMessage("");
			}
			
			if (!notified.isEmpty()) {
				printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_SENT_SEPARATOR"));
				
				for (TravelerServerInfo tsi : notified) {
					String msgKey = (ackers.contains(tsi) ? "NTS_ADDIN_REMOTE_IN_PROGRESS" : "NTS_ADDIN_REMOTE_NO_ACK");
					if (isSentByServlet()) {
						printMessage("   " + MsgResource.getMessage(msgKey, m_name, MASKED_SERVER_NAME_FOR_API));
					} else {
						printMessage("   " + MsgResource.getMessage(msgKey, m_name, tsi.getName()));
					}
				}
				printMessage("");
			}
			
			int rc = ERR_COMMAND_FAILURE;  // Failure unless a responder reports a lower return code.
			if (!responders.isEmpty()) {
				printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_RESPONSE_SEPARATOR"));
				
				for (TravelerServerInfo tsi : responders) {
					NTSRemoteTellCommand remoteTellCmd = (NTSRemoteTellCommand) tracker.getServerResponse(tsi);
					if(isSentByServlet()) {
						printMessage("   " + MsgResource.getMessage("NTS_ADDIN_REMOTE_COMPLETE", m_name, MASKED_SERVER_NAME_FOR_API, Integer.toString(remoteTellCmd.getRc())));
					} else {
						printMessage("   " + MsgResource.getMessage("NTS_ADDIN_REMOTE_COMPLETE", m_name, tsi.getName(), 
																			Integer.toString(remoteTellCmd.getRc())));
					}
					
					// Every responder lowers rc to the smallest code reported. One remote success
					// (ERR_NONE = 0) therefore makes the whole broadcast report 0. For example,
					// codes 4, 0 and 2 give 0. With no responders at all, rc stays at
					// ERR_COMMAND_FAILURE.
					rc = Math.min(rc, remoteTellCmd.getRc());
				}
				printMessage("");
			}
			
			// We only want to set it if it's not local only.
			if (getRemoteability() != Remoteability.LocalOnly) {
				setAsyncRC(rc);
			}
		} else {
			ccListener.commandComplete(tracker);
		}
		
		
	}

	public void responseReceived(ServerCommandTracker tracker, 
								TravelerServerInfo tsi, 
								NTSServerToServerSerializable responseObj) {
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "responseReceived", 2146, 0, tracker, tsi);
	    }
		
		if (isIgnoreRemoteResponses()) {
			return;
		}
		
		if (null != ccListener) {
			ccListener.responseReceived(tracker, tsi, responseObj);
		} else if (responseObj instanceof NTSRemoteTellCommand) {
			if (isSentByServlet()) { 
				printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_CONSOLE_RESPONSE_MSG", 
						((NTSRemoteTellCommand)tracker.getCommand()).getCommandName(), MASKED_SERVER_NAME_FOR_API));
			} else {
				printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_CONSOLE_RESPONSE_MSG", 
						((NTSRemoteTellCommand)tracker.getCommand()).getCommandName(), tsi.getName()));
			}
			final String responseText = ((NTSRemoteTellCommand) responseObj).getResponseText();
			
			if (isFormatText()) {
				printMessage(responseText);
			} else {
				// In XML mode the remote response text is imported as XML, so it has to be
				// well-formed XML.
				xmlBuilder.importXML("Messages", "MessageRemoteResponse", responseText);
			}
		}
	}

	final public void updateReceived(ServerCommandTracker tracker, 
			TravelerServerInfo tsi,  
			NTSServerToServerSerializable updateObj) {
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "updateReceived", 2198, 0, tracker, tsi);
	    }
		
		if (isIgnoreRemoteResponses()) {
			return;
		}
		
		// Interim updates are shown only in text mode; in XML mode they are dropped.
		if ((updateObj instanceof NTSRemoteTellCommand) && isFormatText()) {
			if (isSentByServlet()) {
			printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_CONSOLE_UPDATE_MSG", 
					((NTSRemoteTellCommand)tracker.getCommand()).getCommandName(), MASKED_SERVER_NAME_FOR_API));
			} else {
				printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_CONSOLE_UPDATE_MSG", 
						((NTSRemoteTellCommand)tracker.getCommand()).getCommandName(), tsi.getName()));
			}
			final String responseText = ((NTSRemoteTellCommand) updateObj).getResponseText();
			printMessage(responseText);
		}
	}
	
	@Override
	public void ackReceived(ServerCommandTracker tracker, TravelerServerInfo tsi) {
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "ackReceived", 2229, 0, tracker, tsi);
	    }
		
		if (isIgnoreRemoteResponses()) {
			return;
		}
		
		if (null == ccListener) {
			if(isSentByServlet()) {
				printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_ACK_RECEIVED", ((NTSRemoteTellCommand)tracker.getCommand()).getCommandName(), MASKED_SERVER_NAME_FOR_API));	
			} else {
				printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_ACK_RECEIVED", ((NTSRemoteTellCommand)tracker.getCommand()).getCommandName(), tsi.getName()));
			}
		} else {
			ccListener.ackReceived(tracker, tsi);
		}
	}
	
	public boolean isLocalOnly() {
		return localOnly;
	}

	public void setLocalOnly(boolean localOnly) {
		this.localOnly = localOnly;
	}

	/**
	 * Set the return code to use for the command if based on asynchronous processing.
	 * @param asyncRC
	 */
	protected void setAsyncRC(int asyncRC) {
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "setAsyncRC", 2276, 0, this, asyncRC+" ("+getReturnCodeString(asyncRC)+")");
	    }
		long timeStart = System.currentTimeMillis();
		// The field is written and notifyAll is called under the same monitor that getAsyncRC
		// waits on. A waiting caller therefore wakes as soon as the value is stored instead of
		// sleeping out the rest of its 5000 ms slice.
		synchronized (this) {
			this.asyncRC = asyncRC;
			this.notifyAll();
		}
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "setAsyncRC", 2283, 0, this, asyncRC+" ("+getReturnCodeString(asyncRC)+")", "Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms");
	    }
	}
	
	/**
	 * Get the return code to use for the command if based on asynchronous processing.
	 * @return the asynchronous return code, or ERR_TIMEOUT if none was set in time.
	 */
	protected int getAsyncRC() {
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "getAsyncRC", 2289, 0, this, asyncRC+" ("+getReturnCodeString(asyncRC)+")");
	    }
		final long timeStart = System.currentTimeMillis();
		long timeRemaining = 7200000;
		synchronized (this) {
			// Waits in 5000 ms slices against a fixed budget of 7200000 ms, so the wait gives up
			// after about 1440 slices (two hours) even if no result arrives. The loop also ends
			// early when a server quit is requested. The remaining time is reduced by a full slice
			// whether the wait timed out, was woken by notifyAll or was interrupted, so early
			// wake-ups shorten the total wait.
			while (-1 == asyncRC && 0 < timeRemaining && !Dispatch.isQuitRequested()) {
				try {
					this.wait(5000);
				} catch (InterruptedException e) {
					// Do nothing.  Just continue and check if somebody else changed the return code value.
				} finally {
					timeRemaining -= 5000;
				}
			}
			
			// If the asyncRC is still -1, set the return code to timeout.
			if (-1 == asyncRC) {
				asyncRC = ERR_TIMEOUT;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "getAsyncRC", 2319, 0, this, asyncRC+" ("+getReturnCodeString(asyncRC)+")", "Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms");
	    }
		return asyncRC;
	}
	
	/**
	 * Get the status message for this command.
	 * 
	 * <code>null</code> should never be returned as a valid status message.<br>
	 * 
	 * Addins that require customized status messages will override this method,<br>
	 * but should implement their own status message tracking.  Otherwise, this<br>
	 * method will return the default for when status messaging is needed but <br>
	 * the particular addin has not set it up.
	 * @return the status message for this command.
	 */
	protected String getStatusMessage() {
		return MsgResource.getMessage("NTS_TELL_COMMAND_STATUS_STILL_IN_PROGRESS", m_name);
	}
	
	/**
	 * Print the common traveler dump header to the output stream.
	 * @param fileOut
	 * @param sdf
	 * @param userId
	 */
	public void printTravelerDumpHeader(PrintStream fileOut, SimpleDateFormat sdf, String userId)
	{
		fileOut.println("Traveler Version: " + Version.getVersion());
		fileOut.println("Domino Version: " + Version.getDominoVersion());
		fileOut.println("Domino Platform: " + Version.getDominoPlatform(Locale.ENGLISH, true));
		fileOut.println("Domino Install Type: " + Version.getDominoInstallType());
		fileOut.println("Domino Server Name: " + DominoConfig.getServerName());
		if (Configuration.isInstallLotusLive())
		{
			fileOut.println("Local Site Name: " + DominoConfig.getSaaSSiteLocationName());
			fileOut.println("Local Site ID: " + DominoConfig.getSaaSSiteLocationId());
			if (null != userId && !userId.isEmpty()) {
				fileOut.println("User Required Site ID: " + Dispatch.getNativeAccess().getUserRequiredSite(userId));
				fileOut.println("User Preferred Site ID: " + Dispatch.getNativeAccess().getUserPreferredSite(userId));
			}
		}
		
		fileOut.println("Database Connection URL: " + Configuration.NTS_DBCONNECTIONURL.getString());
		fileOut.println("Database Connection URL_EXT: " + Configuration.NTS_DBCONNECTIONURL_EXT.getString());
		if (Gatekeeper.DB2_USE_ALTERNATE_CONFIGURATION.isFeatureEnabled())
		{
			fileOut.println("Database Secondary Connection URL: " + Configuration.NTS_DBCONNECTIONURL_SECONDARY.getString());
			fileOut.println("Database Use Primary URL: " + PersistentStore.getUsePrimaryURL());
		}
		
		fileOut.println("Locale (System Default): " + Locale.getDefault());
		fileOut.println("Locale (Traveler Default): " + SyncLocale.getDefault());
		
		final Date dateCurrent = new Date();
		final Date dbDate;
		fileOut.println("Current Time (Local): " + dateCurrent + " (" + dateCurrent.getTime() + ")");
		fileOut.println("Current Time (GMT): " + sdf.format(dateCurrent) + " (" + dateCurrent.getTime() + ")");
		// The UTC zone rules are asked for their version map, and that map is what gets printed.
		fileOut.println("Java Time Zone Data version: " + ZoneRulesProvider.getVersions("UTC"));
		if (HADRUtil.isHADR()) {
			dbDate = new Date(Heartbeat.getInstance().databaseTimeMillis(dateCurrent.getTime()));
			// The offset is printed only when the database clock differs from the local clock.
			fileOut.println("Database Time (Local): " + dbDate + " (" + dbDate.getTime() + ")" + (0 == (dbDate.getTime() - dateCurrent.getTime()) ? "" : " (offset(ms)=" + (dbDate.getTime() - dateCurrent.getTime()) + ")"));
		}
		if (Configuration.isInstallLotusLive()) {
			fileOut.println("Data Center Schedule Offset (hours from GMT): " + InventoryDocumentsManager.getDataCenterScheduleOffset());
		}
		fileOut.println("Traveler Started: " + new Date(MainTaskUtil.getStartTime()) +
							" (running for " + 
							MainTaskUtil.getDaysRunModulo() + " days, " +
							MainTaskUtil.getHoursRunModulo() + " hours, " +
							MainTaskUtil.getMinutesRunModulo() + " minutes, and " +
							MainTaskUtil.getSecondsRunModulo() + " seconds)");
		
		fileOut.flush();
		
	}
	
	/**
	 * Get a string representation of this command.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("Tell Command name=").append(getName());
		sb.append(" InputCommand=").append(getInputCommand());
		sb.append(" parms=").append(parameters);
		return sb.toString();
	}

	public int getParameterSize() {
		if (null != parameters) {
			return parameters.getParameterSize();
		}
		
		return 0;
	}
	
	public int getRemainingParameterCount() {
		if (null != parameters) {
			return parameters.getRemainingParameterCount();
		}
		
		return 0;
	}
	
	public boolean hasMoreParameters() {
		return null != parameters && parameters.hasMoreParameters();
	}
	public String peakNextParameter() {
		if (null != parameters && parameters.hasMoreParameters()) {
			return parameters.peakNextParameter();
		}
		
		return null;
	}
	
	public String nextParameter() {
		if (null != parameters && parameters.hasMoreParameters()) {
			return parameters.nextParameter();
		}
		
		return null;
	}
	
	public String getParameter(int index) {
		if (null != parameters) {
			return parameters.getParameter(index);
		}
		
		return null;
	}
	
	public String getAllRemainingParameters() {
		if (null != parameters) {
			return parameters.getAllRemainingParameters();
		}
		
		return null;
	}
	
	
	public boolean hasOptions() {
		if (null != parameters) {
			return parameters.hasOptions();
		}
		
		return false;
	}
	
	public String getOption(String optionName) {
		if (null == parameters) { 
			return null;
		}
		
		return  parameters.getOption(optionName);
	}
	
	public String getAllParameters() {
		if (null == parameters) { 
			return null;
		}
		
		// Saves the parameter cursor, rewinds it to the start to read all parameters, then
		// restores it. A caller partway through parsing keeps its position.
		int current = parameters.getCurrentParameter();
		parameters.setCurrentParameter(0);
		
		String allParameters = parameters.getAllRemainingParameters();
		
		parameters.setCurrentParameter(current);
		return allParameters;
	}
	
	
	public String getCommandName() {
		if (null != parameters)
		{
			return parameters.getCommandName();
		}
		
		return m_name;
	}
	
	public Document GetDocumentFromDocID(Database mailDB, String docId)
	{
		try
		{
			Document doc = null;			
			//UNID always has 32 characters
			if (32 == docId.length())
			{ // assume this is a unid of
				// the mail message
				doc = mailDB.getDocumentByUNID(docId);
			}
			else
			{    	
		    	{
		        	try
		        	{
		        		// Resolving an lguid needs dbInfo to hold the user, so normalizeUser must
		        		// already have filled it.
		        		final long accountId = UserCacheManager.getInstance().getAccountId(dbInfo.getTravelerUser());
		            	final long lguid;
		            	final int indexColon = docId.indexOf(':');
		            	
		            	if (-1 != indexColon) {
		            		lguid = Long.parseLong(docId.substring(indexColon+1));
		            	} else {
		            		lguid = Long.parseLong(docId);
		            	}
		            	
		                final SelectGUIDFromAccountIdLGUID.ResultRow rr = SyncDataStore.getInstance().getGUIDFromLGuid(accountId, lguid);
		                if (null != rr)
		                {
		                	doc = mailDB.getDocumentByUNID(rr.guid);
		                }
		            }
		        	catch (NumberFormatException nfe)
		        	{
		        		if (XLog.isLoggable(XLog.FINEST)) {
				        	XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "GetDocumentFromDocID", 2598, 0, "Invalid lguid "+docId, nfe);
				        }
		        	}
		        }
		    	
		    	if (null == doc)
		    	{
			        doc = mailDB.getDocumentByID(docId);
					if (null == doc)
					{
						try
						{
			                // The method only works if you pass the 32-bit integer in as a hexadecimal string.
			                final String noteID = Integer.toHexString(Integer.parseInt(docId));
			                doc = mailDB.getDocumentByID(noteID);
						}
						catch (NumberFormatException numberFormatException)
						{
							if (XLog.isLoggable(XLog.FINEST)) {
					        	XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "GetDocumentFromDocID", 2618, 0, "Invalid doc id "+docId, numberFormatException);
					        }
							doc = null;
						}
					}
				}    	
		    }
			return doc;
		} catch (NotesException notesEx) {
			printException(notesEx);
		} catch (Exception ex) {
			printException(ex);
		}
		
		return null;
	}
	
	public boolean hasAliasName()
	{
		return (null != m_aliasName);
	}
	
	public String getAliasName() { 
		return m_aliasName; 
	}
	
	public void setAliasName(String aliasName) { 
		this.m_aliasName = aliasName; 
	}
	
	protected void cleanupIfNeeded() {
		
	}
	
	public boolean needToAbort() { 
		return (Dispatch.isQuitRequested()); 
	}
	
	public void printObjectToString(Object obj) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    ObjectOutput os = null; 
	    
	    try {
	    	os = new ObjectOutputStream(bos);   
	        os.writeObject(obj);
	        os.flush();
	        // The serialized bytes are turned into text with ISO8859_1. That mapping is one byte
	        // per character, so the reader can recover every byte exactly.
	        printMessage(bos.toString(STRING_OBJECT_ENCODING));
	    } catch (Exception e) {
	    	if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", "AbstractAddinCommand", "printObjectToString", 2695, 0, e.getMessage());
			}
	    } finally {
	       try {
	    	   bos.close();
	       } catch (IOException ex) {
	         // ignore close exception
	       }
	    }
        
	}
	
	protected String encodeUserForFileName(final String user) {
		
		final int MAX_USERID_LENGTH = 50;
		
		final StringBuilder fileName = new StringBuilder(72);
		final StringBuilder encodedFileName = new StringBuilder(72);
		
		final String commonName = FileUtils.extractCommonName(user);
    	// The common name is cut to 50 characters before illegal characters are removed, so the
    	// result can be shorter than 50 characters but never longer.
    	fileName.append(commonName.length() > MAX_USERID_LENGTH ? commonName.substring(0, MAX_USERID_LENGTH) : commonName);
    	
    	FileUtils.removeIllegalChars(fileName, encodedFileName);
    	return encodedFileName.toString();
	}
}
