/*
 * Carries an admin tell command to another server and brings its output back. The first two
 * constructors build the outgoing COMMAND around a live addin command. The other two build a
 * RESPONSE with a return code, or an UPDATE; both copy the command's name, parameters, format and
 * locale and add response text. The addin is transient, so on the receiving side process looks the
 * command up by name, runs a fresh instance with its output captured as text, and sends that text
 * and the return code back. On the sending side, getTimeout and the tracker callbacks delegate to
 * the original addin.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.AddinCommandException;
import com.pelrara.sync.admin.addin.CommandList;
import com.pelrara.sync.hadr.CommandCompleteListener;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * represents the messages sent between the servers to invoke an admin tell command on the remote server
 */
public class NTSRemoteTellCommand extends NTSServerToServerSerializable {
	private static final long serialVersionUID = -3045746488911447417L;
	
	private final String command;
	private final String parameters;
	private final String serverParm;
	private final Locale locale;
	private final String format;
	private final String responseText;
	private final String requesterID;
	/**
	 * Changed only through setRequesterServer, and only on objects whose constructor allows it.
	 */
	private String requesterServer = null;
	private String logContextUser = null;
	/**
	 * False only for the constructor that takes an explicit requester ID; on those objects
	 * setRequesterServer has no effect.
	 */
	private final boolean isSetRequesterServerAllowed;
	/**
	 * Return code of the remote run; set only by the response constructor and otherwise 0.
	 */
	private int rc;
	/**
	 * Transient, so it is not serialized and is null after deserialization; process never uses it
	 * and builds its own addin instead.
	 */
	private transient AbstractAddinCommand cmd;
	
	public NTSRemoteTellCommand(AbstractAddinCommand _cmd, String _parameters, String _requesterID, Locale _locale, String _serverParm) {
		this.cmd = _cmd;
		this.command = cmd.getName();
		this.parameters = _parameters;
		this.requesterID = _requesterID;
		this.serverParm = _serverParm;
		this.locale = _locale;
		this.format = cmd.getFormat();
			
		// should never call getResponseText() on a NTSRemoteTellCommand that is a command
		this.responseText  = null;
		this.isSetRequesterServerAllowed = false;
	}

	
	public NTSRemoteTellCommand (AbstractAddinCommand _cmd) {
		this.cmd = _cmd;
		this.command = cmd.getName();
		this.parameters = cmd.getAllParameters();
		this.requesterID = null;
		this.serverParm = null;
		this.locale = cmd.getLocale();
		this.format = cmd.getFormat();
		
		// should never call getResponseText() on a NTSRemoteTellCommand that is a command
		this.responseText = null;
		this.isSetRequesterServerAllowed = true;
	}
	
	/**
	 * A reply carrying the captured output and the return code, with the requester fields cleared.
	 */
	public NTSRemoteTellCommand (NTSRemoteTellCommand cmd, String _responseText, int _rc) {
		super(cmd, Type.RESPONSE);
		
		this.command = cmd.command;
		this.parameters = cmd.parameters;
		this.requesterID = null;
		this.serverParm = null;
		this.format = cmd.format;
		this.locale = cmd.locale;
		this.responseText = _responseText;
		this.isSetRequesterServerAllowed = true;
		this.rc = _rc;
	}
	
	/**
	 * An interim update that carries text but no return code.
	 */
	public NTSRemoteTellCommand (NTSRemoteTellCommand cmd, String _responseText) {
		super(cmd, Type.UPDATE);
		
		this.command = cmd.command;
		this.parameters = cmd.parameters;
		this.requesterID = null;
		this.serverParm = null;
		this.format = cmd.format;
		this.locale = cmd.locale;
		this.responseText = _responseText;
		this.isSetRequesterServerAllowed = true;
	}
	
	/**
	 * Also passes the listener to the wrapped addin and marks that addin as sent by the servlet;
	 * this is skipped when cmd is null.
	 */
	public void setSentByServlet(CommandCompleteListener ccListener) {
		super.setSentByServlet();
		
		if (cmd != null) {
			cmd.setCommandCompleteListener(ccListener);
			cmd.setSentByServlet(true);
		}
	}
	
	/**
	 * Gets the timeout in milliseconds before the message times out and the command is considered failed
	 * @return the number of milliseconds after which, if no response consider this a failure
	 */
	@Override
	public long getTimeout() {
		// Example: a remote timeout of 0 with the setting at 30 gives 30 * 1000 = 30000 ms; any
		// nonzero value from the addin is used unchanged.
		long timeout = cmd.getRemoteTimeout();
		
		return ((timeout != 0) ? timeout : (Configuration.NTS_TELL_COMMAND_REMOTE_COMMAND_TIMEOUT.getLong() * 1000));
	}
	

	public String getCommandName() {
		return command;
	}

	public String getParameterString() {
		return parameters;
	}
	
	public Locale getLocale() {
		return locale;
	}

	public String getResponseText() {
		return responseText;
	}
	
	public String getRequesterID() {
		return requesterID;
	}
	
	public String getRequesterServer() {
		return requesterServer;
	}
	
	public void setRequesterServer(String _requesterServer) {
		if (isSetRequesterServerAllowed) {
			requesterServer = _requesterServer;
		}
	}
	
	public int getRc() {
		return rc;
	}

	public void printMessage(String message) {
		cmd.printMessage(message);
	}
	
	
	public void setLogContextUser(String _logContextUser) {
		logContextUser = _logContextUser;
	}

	@Override
	public void process() {
		// Only COMMAND messages run anything; other message types do nothing here.
		if (Type.COMMAND == getType()) {
			
			int workingRc = 0;
			
			// The command line passed to the addin is the name, a space, the parameters (or an
			// empty string) and a trailing space; for example, command X with parameters "a b"
			// gives "X a b ".
			StringBuilder qBuffer = new StringBuilder();
			qBuffer.append(command);
			qBuffer.append(" "); //$NON-NLS-1$
			qBuffer.append(null == parameters ? "" : parameters); //$NON-NLS-1$
			qBuffer.append(" "); //$NON-NLS-1$
			
			if (logContextUser != null) {
				XLog.setLoggingContext(logContextUser);
			}
			
			AbstractAddinCommand addinCmd = CommandList.findCommand(command);
			AbstractAddinCommand workingAddin = null;
			if (null != addinCmd) {
				try {
					// The command runs on a new instance rather than on the object registered in
					// CommandList.
					workingAddin = (AbstractAddinCommand)addinCmd.getClass().newInstance();
					
					workingAddin.setRemoteTellCommand(this);
					if (serverParm != null) {
						workingAddin.setServerParm(serverParm);
					}
					

				} catch (IllegalAccessException illegalAccessEx) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.servlet", "NTSRemoteTellCommand", "process", 239, 0, //$NON-NLS-1$ //$NON-NLS-2$
								illegalAccessEx.toString());
					}
				} catch (InstantiationException instantiationEx) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.servlet", "NTSRemoteTellCommand", "process", 243, 0, //$NON-NLS-1$ //$NON-NLS-2$
								instantiationEx.toString());
					}
				} catch (AddinCommandException addinCmdEx) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.servlet", "NTSRemoteTellCommand", "process", 247, 0, //$NON-NLS-1$ //$NON-NLS-2$
								addinCmdEx.toString());
					}
					// The exception can come after workingAddin was assigned, so it is reset here.
					// The other two catches leave it null already, and every null path reaches the
					// error message below with rc 1.
					workingAddin = null;
					workingRc = 1;
				}
			}
			
			// Output is collected in memory so it can be sent back as text; the writer uses UTF-8
			// when it is available and the platform encoding otherwise.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream printS = null;
			boolean utf8out = false;
			try {
				printS = new PrintStream(out, false, "UTF-8"); //$NON-NLS-1$
				utf8out = true;
			} catch (UnsupportedEncodingException uee) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "NTSRemoteTellCommand", "process", 263, 0, uee); //$NON-NLS-1$ //$NON-NLS-2$
				}
				printS = new PrintStream(out); //platform encoding
			}
			if (null != workingAddin) {
				workingAddin.setUsageRequesterId(getRequesterID());
				workingAddin.setUsageServer(getRequesterServer());
				workingAddin.enableAudit();
				workingAddin.setSentByServlet(isSentByServlet());
				workingRc = workingAddin.execute(qBuffer, locale,  out, printS, format);
			} else {
				printS.print(MsgResource.getMessage("NTS_HADR_REMOTE_ERROR_MSG", command));
				workingRc = 1;
			}
			// Closing flushes the PrintStream before its bytes are decoded below.
			printS.close();
			NTSRemoteTellCommand response = null;
			
			// The bytes are decoded with the same UTF-8 used to write them; if decoding fails, the
			// code falls back to the platform-encoding conversion below.
			if (utf8out) {
				try {
					response = new NTSRemoteTellCommand(this, out.toString("UTF-8"), workingRc); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					// this should never happen with utf-8 - if it does, just use platform encoding
					utf8out = false; // will drop down to platform encoding
				}
			}
			if ( ! utf8out) {
				response = new NTSRemoteTellCommand(this, out.toString(), workingRc);
			}
			
			// The reply goes back through the transport to the server that sent the command.
			InterServerTransport.respondToSender(this, response);			
		}
	}

	@Override
	public void commandComplete(ServerCommandTracker tracker) {
		// This callback and the three below forward to the original addin, which is set only on
		// the object built by the sender.
		cmd.commandComplete(tracker);
	}

	@Override
	public void responseReceived(ServerCommandTracker tracker, TravelerServerInfo tsi,
			NTSServerToServerSerializable responseObj) {	
		cmd.responseReceived(tracker, tsi, responseObj);
	}


	@Override
	public void updateReceived(ServerCommandTracker tracker, TravelerServerInfo tsi, NTSServerToServerSerializable updateObj) {		
		cmd.updateReceived(tracker, tsi, updateObj);
	}

	@Override
	public void ackReceived(ServerCommandTracker tracker, TravelerServerInfo tsi) {
		cmd.ackReceived(tracker, tsi);
	}

	
	@Override
	public String toString() {
		return getClass().getSimpleName() + ": command=" + command + ", parameters=" + parameters ; //$NON-NLS-1$ //$NON-NLS-2$
	}

}
