package com.pelrara.sync.servlet;

import com.pelrara.sync.util.Configuration;

/**
 * This class defines the constants for the Actions which the NTS Server can
 * perform, and maintains the enabled state for those Actions.
 */
@SuppressWarnings( "nls" )
public final class Actions
{
	/** No action. */
	public static final long ACTION_TYPE_NONE = 0L;
	/** Unknown action. */
	public static final long ACTION_TYPE_UNKNOWN            =          0x01L;
	/** Unauthorized request. */
	public static final long ACTION_TYPE_UNAUTHORIZED       =          0x02L;
	/** GET action - get the home page. */
	public static final long ACTION_TYPE_GET                =          0x04L;

	/** OPTIONS action - returns a list of enabled actions. */
	public static final long ACTION_TYPE_OPTIONS            =          0x08L;
	/** GETSTATUS action - returns only a status code.  Used for authentication. */
	public static final long ACTION_TYPE_GETSTATUS          =          0x10L;

	/** SYNC action - synchronizes folders/messages. */
	public static final long ACTION_TYPE_SYNC               =          0x20L;
	/** SYNCAS action - synchronizes contacts with another server for authentication/profile lookup. */
	public static final long ACTION_TYPE_SYNC_AS            =          0x40L;
	/** GETCONFIG action - gets the configuration for the user. */
	public static final long ACTION_TYPE_GETCONFIG          =         0x80L;
	/** GETCONFIGAS action - gets the configuration for the user. */
	public static final long ACTION_TYPE_GETCONFIG_AS       =        0x100L;
	/** SETCONFIG action - sets the configuration for the user. */
	public static final long ACTION_TYPE_SETCONFIG          =        0x200L;
	/** UPLOAD action - upload settings and header data. */
	public static final long ACTION_TYPE_UPLOAD             =        0x400L;
	/** PUSH action - initiates a sync. */
	public static final long ACTION_TYPE_PUSH               =        0x800L;
	/** PUSHAS action - initiates a sync with the AS. */
	public static final long ACTION_TYPE_PUSH_AS            =       0x1000L;

	/** GETCOMMAND action - retrieves a command for a NTS Client. */
	public static final long ACTION_TYPE_GETCOMMAND         =       0x2000L;
	/** COMMAND action - performs a command on the NTS Server. */
	public static final long ACTION_TYPE_COMMAND            =       0x4000L;
	/** NAMELOOKUP action - lookup AS user by name. */
	public static final long ACTION_TYPE_NAMELOOKUP         =       0x8000L;
	/** NAMELOOKUPAS action - lookup AS user by name using SOAP call. */
	public static final long ACTION_TYPE_NAMELOOKUP_AS      =      0x10000L;
	/** SETSECURITY action - generate PIN for Exchange. */
	public static final long ACTION_TYPE_SETSECURITY        =      0x20000L;
	/** GETMANAGEID action - get IVE unique ID for device. */
	public static final long ACTION_TYPE_GETMANAGEID        =      0x40000L;
	/** SETIDFILE action - receive a backup ID file. */
	public static final long ACTION_TYPE_SETIDFILE          =      0x80000L;
	/** SETIDPASSWORD action - send password to use in backup and restore. */
	public static final long ACTION_TYPE_SETIDPASSWORD      =     0x100000L;
	/** DELETEIDFILE action - Delete the ID file from the server. */
	public static final long ACTION_TYPE_DELETEIDFILE       =     0x200000L;
	/** GETREPORTPROBLEM action - send log files. */
	public static final long ACTION_TYPE_GETREPORTPROBLEM   =     0x400000L;
	/** GETATTACHMENT action - return an attachment from a synchronized message. */
	public static final long ACTION_TYPE_GETATTACHMENT      =     0x800000L;
	/** GETATTACHMENTAS action - return an attachment from a synchronized notes database through a SOAP call. */
	public static final long ACTION_TYPE_GETATTACHMENT_AS   =    0x1000000L;
	/** GETCLIENTCONFIGFILE action - return an XML file containing dynamic UI configuration. */
	public static final long ACTION_TYPE_GETCLIENTCONFIGFILE=    0x2000000L;
	/** RETRIEVEENCRYPTED action - return an object retrieved from the NTS Server. */
	public static final long ACTION_TYPE_RETRIEVEENCRYPTED  =   0x10000000L;
	/** SENDENCRYPTED action - add an object to the NTS Server. */
	public static final long ACTION_TYPE_SENDENCRYPTED      =   0x20000000L;
	/** CHECKFORUPDATE action - checks if any update is available for NTS */
	public static final long ACTION_TYPE_CHECKFORUPDATE     =   0x40000000L;
	/** GETMANAGESECURITY action - gets the security info for this device from the NTS server */
	public static final long ACTION_TYPE_GETMANAGESECURITY  =   0x80000000L;
	/** GENERATEDEVICECONFIG action - generates a device configuration file from the AS database */
	public static final long ACTION_TYPE_GENERATEDEVICECONFIG=0x100000000L;
	/** FLAGS action - controls flags stored on the server */
	public static final long ACTION_TYPE_FLAGS              =0x200000000L;
	/** RESOLVERECIPIENTS action - do directory lookup on recipient names */
	public static final long ACTION_TYPE_RESOLVERECIPIENTS  =0x400000000L;
	/** CHANGEDEVICEID action - sync the device id with the AS and update the local db */
	public static final long ACTION_TYPE_CHANGEDEVICEID     =0x800000000L;
	/** PING action - return a session id in a cookie */
	public static final long ACTION_TYPE_PING               =0x1000000000L;
	
	// Action Type Names, kept in the order of their action type values.
	/** unknown, future action */
	public static final String STR_ACTION_TYPE_UNKNOWN                  = "unknown";
	/** get unauthorized action */
	public static final String STR_ACTION_TYPE_UNAUTHORIZED             = "unauthorized";
	/** HTTP GET action */
	public static final String STR_ACTION_TYPE_GET                      = "GET";
	/** HTTP OPTIONS action */
	public static final String STR_ACTION_TYPE_OPTIONS                  = "OPTIONS";
	/** get status of NTS Server account */
	public static final String STR_ACTION_TYPE_GETSTATUS                = "getStatus";
	/** synchronize folders/messages */
	public static final String STR_ACTION_TYPE_SYNC                     = "sync";
	/** support multiple email AS servers */
	public static final String STR_ACTION_TYPE_SYNC_AS                  = "syncAS";
	/** configuration of the sync */
	public static final String STR_ACTION_TYPE_GETCONFIG                = "getConfig";
	/** complete list of commands from the server for NTS Client */
	public static final String STR_ACTION_TYPE_GETCONFIG_AS             = "getConfigAS";
	/** handle updates to search settings object */
	public static final String STR_ACTION_TYPE_SETCONFIG                = "setConfig";
	/** handle the server side upload of the configuration file */
	public static final String STR_ACTION_TYPE_UPLOAD                   = "upload";
	/** pushes new mail notification - initiates a sync in response */
	public static final String STR_ACTION_TYPE_PUSH                     = "push";
	/** send from NTS Client to AS to force a sync */
	public static final String STR_ACTION_TYPE_PUSH_AS                  = "pushAS";
	/** get the next command from the server */
	public static final String STR_ACTION_TYPE_GETCOMMAND               = "getCommand";
	/** send a command to the NTS Server */
	public static final String STR_ACTION_TYPE_COMMAND                  = "command";
	/** map an person by name to an email address */
	public static final String STR_ACTION_TYPE_NAMELOOKUP               = "nameLookup";
	/** map an person by name to an email address using a SOAP call */
	public static final String STR_ACTION_TYPE_NAMELOOKUP_AS            = "nameLookupAS";
	/** generate a PIN for use with Exchange or to erase all data on the NTS Client */
	public static final String STR_ACTION_TYPE_SETSECURITY              = "setSecurity";
	/** get a password used in backup and restore generated by the server */
	public static final String STR_ACTION_TYPE_GETMANAGEID              = "getManageId";
	/** upload the ID file for backup to/from the NTS Server */
	public static final String STR_ACTION_TYPE_SETIDFILE                = "setIdFile";
	/** send the password used in the backup and restore to the server */
	public static final String STR_ACTION_TYPE_SETIDPASSWORD            = "setIdPassword";
	/** delete the ID file from the server */
	public static final String STR_ACTION_TYPE_DELETEIDFILE             = "deleteIdFile";
	/** send log files to the NTS Server */
	public static final String STR_ACTION_TYPE_GETREPORTPROBLEM         = "getReportProblem";
	/** get an attachment from a synchronized message */
	public static final String STR_ACTION_TYPE_GETATTACHMENT            = "getAttachment";
	/** get an attachment from a synchronized message through a SOAP call */
	public static final String STR_ACTION_TYPE_GETATTACHMENT_AS         = "getAttachmentAS";
	/** get an XML file containing dynamic UI configuration */
	public static final String STR_ACTION_TYPE_GETCLIENTCONFIGFILE      = "getClientConfigFile";
	/** get an object stored in the server */
	public static final String STR_ACTION_TYPE_RETRIEVEENCRYPTED        = "retrieveEncrypted";
	/** send an object to be stored in the server */
	public static final String STR_ACTION_TYPE_SENDENCRYPTED            = "sendEncrypted";
	/** check to see if any update is available for NTS */
	public static final String STR_ACTION_TYPE_CHECKFORUPDATE           = "checkForUpdate";
	/** get the security info for this device from the NTS server */
	public static final String STR_ACTION_TYPE_GETMANAGESECURITY        = "getManageSecurity";
	/** generate a device configuration file from the AS database */
	public static final String STR_ACTION_TYPE_GENERATEDEVICECONFIG     = "generateDeviceConfig";
	/** controls flags stored on the server */
	public static final String STR_ACTION_TYPE_FLAGS                    = "flags";
	/** do directory lookup on recipient names */
	public static final String STR_ACTION_TYPE_RESOLVERECIPIENTS        = "resolveRecipients";
	/** sync the device id with the AS and update the local db */
	public static final String STR_ACTION_TYPE_CHANGEDEVICEID           = "changeDeviceId";
	/** return a session id in a cookie */
	public static final String STR_ACTION_TYPE_PING                     = "ping";

	
	/** String array of known supported NTS Actions */
	public static final String[] STR_ACTIONS_KNOWN = {
		STR_ACTION_TYPE_GET,                  // GET
		STR_ACTION_TYPE_OPTIONS,              // OPTIONS
		STR_ACTION_TYPE_GETSTATUS,            // getStatus
		STR_ACTION_TYPE_SYNC,                 // sync
		STR_ACTION_TYPE_SYNC_AS,              // syncAS
		STR_ACTION_TYPE_GETCONFIG,            // getConfig
		STR_ACTION_TYPE_GETCONFIG_AS,         // getConfigAS
		STR_ACTION_TYPE_SETCONFIG,            // setConfig
		STR_ACTION_TYPE_UPLOAD,               // upload
		STR_ACTION_TYPE_PUSH,                 // push
		STR_ACTION_TYPE_PUSH_AS,              // pushAS
		STR_ACTION_TYPE_GETCOMMAND,           // getCommand
		STR_ACTION_TYPE_COMMAND,              // command
		STR_ACTION_TYPE_NAMELOOKUP,           // nameLookup
		STR_ACTION_TYPE_NAMELOOKUP_AS,        // nameLookupAS
		STR_ACTION_TYPE_SETSECURITY,          // setSecurity
		STR_ACTION_TYPE_GETMANAGEID,          // getManageId
		STR_ACTION_TYPE_SETIDFILE,            // setIdFile
		STR_ACTION_TYPE_SETIDPASSWORD,        // setIdPassword
		STR_ACTION_TYPE_DELETEIDFILE,         // deleteIdFile
		STR_ACTION_TYPE_GETREPORTPROBLEM,     // getReportProblem
		STR_ACTION_TYPE_GETATTACHMENT,        // getAttachment
		STR_ACTION_TYPE_GETATTACHMENT_AS,     // getAttachmentAS
		STR_ACTION_TYPE_GETCLIENTCONFIGFILE,  // getClientConfigFile
		STR_ACTION_TYPE_RETRIEVEENCRYPTED,    // retrieveEncrypted
		STR_ACTION_TYPE_SENDENCRYPTED,        // sendEncrypted
		STR_ACTION_TYPE_CHECKFORUPDATE,       // checkForUpdate
		STR_ACTION_TYPE_GETMANAGESECURITY,    // getManageSecurity
		STR_ACTION_TYPE_GENERATEDEVICECONFIG, // generateDeviceConfig
		STR_ACTION_TYPE_FLAGS,                // flags
		STR_ACTION_TYPE_RESOLVERECIPIENTS,    // resolveRecipients
		STR_ACTION_TYPE_CHANGEDEVICEID,       // changeDeviceId
		STR_ACTION_TYPE_PING,                 // ping

	};

	/** Action to action delimiter */
	public static final String STR_ACTION_TO_ACTION_DELIM = "/";

	/** No actions */
	public static final String STR_NONE = "None";
	
	
	/** Bit field of the enabled actions */
	private static long actionsEnabled = 0x7FFFFFFFFFFFFFFFL;
	
	
	/**
	 * This class only holds static members and should not be instantiated.
	 */
	private Actions()
	{
		// Empty.
	}
	
	/**
	 * Is the session that contains the specified action a session in which
	 * the server knows the action.
	 * 
	 * @param action action
	 * @return true=session is of a known Action, else false.
	 */
	public static boolean isActionKnown( String action )
	{
		// Stays false for a null or empty action, so neither is ever treated as known and the loop
		// is skipped for them.
		boolean ret = false;
		if( null != action && !action.isEmpty() )
		{
			// Linear scan over the fixed list of names. Only names in STR_ACTIONS_KNOWN count, so
			// "unknown" and "unauthorized" are never reported as known even though they have
			// action values and names.
			for( int i = 0; i < STR_ACTIONS_KNOWN.length; i++ )
			{
				// The match ignores case, so "SYNC", "Sync" and "sync" are all accepted as the
				// sync action.
				if( STR_ACTIONS_KNOWN[i].equalsIgnoreCase( action ) )
				{
					// The first match is enough because the names in the list are distinct.
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Is the specified action enabled.
	 * 
	 * @param action action to verify
	 * @return true means the action is enabled, else false.
	 */
	public static boolean isActionEnabled( long action )
	{
		// True when any bit of the argument is enabled, not all of them. A combined value such as
		// ACTION_TYPE_SYNC | ACTION_TYPE_PUSH passes if either one is on. ACTION_TYPE_NONE (0)
		// always gives false.
		return 0L != ( actionsEnabled & action );
	}
	
	/**
	 * Sets the specified action to enabled or disabled.
	 * 
	 * @param action The action to enable/disable.
	 * @param enable true means to enable the action, else disable the action.
	 */
	public static void setActionEnabled( long action, boolean enable )
	{
		// Enabling ORs the bits in, so any combined value can be switched on in one call. Enabling
		// an already enabled action leaves the field unchanged.
		if( enable )
		{
			// Every bit set in the argument is turned on, including bits that no ACTION_TYPE
			// constant uses.
			actionsEnabled |= action;
		}
		else
		{
			// Bit-wise not
			actionsEnabled &= ( 0x7FFFFFFFFFFFFFFFL ^ action);
		}
	}
	
	/**
	 * Sets the actions enabled according to Configuration settings.
	 * It is assumed that the Configuration file has been loaded before
	 * the call to set actions enabled.
	 */
	public static void setActionsEnabled()
	{
		// UNKNOWN and UNAUTHORIZED are always turned off here, whatever the configuration says, so
		// isActionEnabled never reports them after this call.
		setActionEnabled( ACTION_TYPE_UNKNOWN,             false ); // Disabled action
		setActionEnabled( ACTION_TYPE_UNAUTHORIZED,        false ); // Disabled action
		// GET is forced on and has no configuration switch.
		setActionEnabled( ACTION_TYPE_GET,                 true );   // Always enabled
		// Every remaining action follows its configuration flag, so Configuration must already be
		// loaded. The values read here are the only input; the call order does not matter because
		// each action has its own bit. OPTIONS is not set here, so it keeps whatever state it had
		// before, which is enabled from the start unless setActionEnabled turned it off.
		setActionEnabled( ACTION_TYPE_GETSTATUS,           Configuration.NTS_ACTION_GETSTATUS.getBoolean() );
		setActionEnabled( ACTION_TYPE_SYNC,                Configuration.NTS_ACTION_SYNC.getBoolean() );
		setActionEnabled( ACTION_TYPE_SYNC_AS,             Configuration.NTS_ACTION_SYNC_AS.getBoolean() );
		setActionEnabled( ACTION_TYPE_GETCONFIG,           Configuration.NTS_ACTION_GETCONFIG.getBoolean() );
		setActionEnabled( ACTION_TYPE_GETCONFIG_AS,        Configuration.NTS_ACTION_GETCONFIG_AS.getBoolean() );
		setActionEnabled( ACTION_TYPE_SETCONFIG,           Configuration.NTS_ACTION_SETCONFIG.getBoolean() );
		setActionEnabled( ACTION_TYPE_UPLOAD,              Configuration.NTS_ACTION_UPLOAD.getBoolean() );
		setActionEnabled( ACTION_TYPE_PUSH,                Configuration.NTS_ACTION_PUSH.getBoolean() );
		setActionEnabled( ACTION_TYPE_PUSH_AS,             Configuration.NTS_ACTION_PUSH_AS.getBoolean() );
		setActionEnabled( ACTION_TYPE_GETCOMMAND,          Configuration.NTS_ACTION_GETCOMMAND.getBoolean() );
		setActionEnabled( ACTION_TYPE_COMMAND,             Configuration.NTS_ACTION_COMMAND.getBoolean() );
		setActionEnabled( ACTION_TYPE_NAMELOOKUP,          Configuration.NTS_ACTION_NAMELOOKUP.getBoolean() );
		setActionEnabled( ACTION_TYPE_NAMELOOKUP_AS,       Configuration.NTS_ACTION_NAMELOOKUP_AS.getBoolean() );
		setActionEnabled( ACTION_TYPE_SETSECURITY,         Configuration.NTS_ACTION_SETSECURITY.getBoolean() );
		setActionEnabled( ACTION_TYPE_GETMANAGEID,         Configuration.NTS_ACTION_GETMANAGEID.getBoolean() );
		setActionEnabled( ACTION_TYPE_SETIDFILE,           Configuration.NTS_ACTION_SETIDFILE.getBoolean() );
		setActionEnabled( ACTION_TYPE_SETIDPASSWORD,       Configuration.NTS_ACTION_SETIDPASSWORD.getBoolean() );
		setActionEnabled( ACTION_TYPE_DELETEIDFILE,        Configuration.NTS_ACTION_DELETEIDFILE.getBoolean() );
		setActionEnabled( ACTION_TYPE_GETREPORTPROBLEM,    Configuration.NTS_ACTION_GETREPORTPROBLEM.getBoolean() );
		setActionEnabled( ACTION_TYPE_GETATTACHMENT,       Configuration.NTS_ACTION_GETATTACHMENT.getBoolean() );
		setActionEnabled( ACTION_TYPE_GETATTACHMENT_AS,    Configuration.NTS_ACTION_GETATTACHMENT_AS.getBoolean() );
		setActionEnabled( ACTION_TYPE_GETCLIENTCONFIGFILE, Configuration.NTS_ACTION_GETCLIENTCONFIGFILE.getBoolean() );
		setActionEnabled( ACTION_TYPE_RETRIEVEENCRYPTED,   Configuration.NTS_ACTION_RETRIEVEENCRYPTED.getBoolean() );
		setActionEnabled( ACTION_TYPE_SENDENCRYPTED,       Configuration.NTS_ACTION_SENDENCRYPTED.getBoolean() );
		setActionEnabled( ACTION_TYPE_CHECKFORUPDATE,      Configuration.NTS_ACTION_CHECKFORUPDATE.getBoolean() );
		setActionEnabled( ACTION_TYPE_GETMANAGESECURITY,   Configuration.NTS_ACTION_GETMANAGESECURITY.getBoolean() );
		setActionEnabled( ACTION_TYPE_GENERATEDEVICECONFIG,Configuration.NTS_ACTION_GENERATEDEVICECONFIG.getBoolean() );
		setActionEnabled( ACTION_TYPE_FLAGS,               Configuration.NTS_ACTION_FLAGS.getBoolean() );
		setActionEnabled( ACTION_TYPE_RESOLVERECIPIENTS,   Configuration.NTS_ACTION_RESOLVERECIPIENTS.getBoolean() );
		setActionEnabled( ACTION_TYPE_CHANGEDEVICEID,      Configuration.NTS_ACTION_CHANGEDEVICEID.getBoolean() );
		setActionEnabled( ACTION_TYPE_PING,                Configuration.NTS_ACTION_PING.getBoolean() );
	}
	
	/**
	 * Get the action names of the combined action values supplied.
	 * 
	 * @param actions combined action values to get action names of
	 * @return the combine list of action names or the STR_NONE constant if none found.
	 */
	public static String getActionsString( long actions )
	{
		// Zero has no bits to name, so it returns STR_NONE at once without building a string.
		if( ACTION_TYPE_NONE == actions ) return STR_NONE;
		// Each appendActionText call ORs its result in, so this becomes true after the first name
		// is written. Every later name is then preceded by the delimiter.
		boolean firstFlagWritten = false;
		// The names are written in ascending bit order, the same order as the constants. For
		// example, 0x24 (GET | SYNC) gives "GET/sync".
		StringBuilder sb = new StringBuilder( 100 );
		// UNKNOWN and UNAUTHORIZED are named here even though they are not in STR_ACTIONS_KNOWN,
		// so log text can show them.
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_UNKNOWN,             STR_ACTION_TYPE_UNKNOWN,             firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_UNAUTHORIZED,        STR_ACTION_TYPE_UNAUTHORIZED,        firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GET,                 STR_ACTION_TYPE_GET,                 firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_OPTIONS,             STR_ACTION_TYPE_OPTIONS,             firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GETSTATUS,           STR_ACTION_TYPE_GETSTATUS,           firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_SYNC,                STR_ACTION_TYPE_SYNC,                firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_SYNC_AS,             STR_ACTION_TYPE_SYNC_AS,             firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GETCONFIG,           STR_ACTION_TYPE_GETCONFIG,           firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GETCONFIG_AS,        STR_ACTION_TYPE_GETCONFIG_AS,        firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_SETCONFIG,           STR_ACTION_TYPE_SETCONFIG,           firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_UPLOAD,              STR_ACTION_TYPE_UPLOAD,              firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_PUSH,                STR_ACTION_TYPE_PUSH,                firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_PUSH_AS,             STR_ACTION_TYPE_PUSH_AS,             firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GETCOMMAND,          STR_ACTION_TYPE_GETCOMMAND,          firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_COMMAND,             STR_ACTION_TYPE_COMMAND,             firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_NAMELOOKUP,          STR_ACTION_TYPE_NAMELOOKUP,          firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_NAMELOOKUP_AS,       STR_ACTION_TYPE_NAMELOOKUP_AS,       firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_SETSECURITY,         STR_ACTION_TYPE_SETSECURITY,         firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GETMANAGEID,         STR_ACTION_TYPE_GETMANAGEID,         firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_SETIDFILE,           STR_ACTION_TYPE_SETIDFILE,           firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_SETIDPASSWORD,       STR_ACTION_TYPE_SETIDPASSWORD,       firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_DELETEIDFILE,        STR_ACTION_TYPE_DELETEIDFILE,        firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GETREPORTPROBLEM,    STR_ACTION_TYPE_GETREPORTPROBLEM,    firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GETATTACHMENT,       STR_ACTION_TYPE_GETATTACHMENT,       firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GETATTACHMENT_AS,    STR_ACTION_TYPE_GETATTACHMENT_AS,    firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GETCLIENTCONFIGFILE, STR_ACTION_TYPE_GETCLIENTCONFIGFILE, firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_RETRIEVEENCRYPTED,   STR_ACTION_TYPE_RETRIEVEENCRYPTED,   firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_SENDENCRYPTED,       STR_ACTION_TYPE_SENDENCRYPTED,       firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_CHECKFORUPDATE,      STR_ACTION_TYPE_CHECKFORUPDATE,      firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GETMANAGESECURITY,   STR_ACTION_TYPE_GETMANAGESECURITY,   firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_GENERATEDEVICECONFIG,STR_ACTION_TYPE_GENERATEDEVICECONFIG,firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_FLAGS,               STR_ACTION_TYPE_FLAGS,               firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_RESOLVERECIPIENTS,   STR_ACTION_TYPE_RESOLVERECIPIENTS,   firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_CHANGEDEVICEID,      STR_ACTION_TYPE_CHANGEDEVICEID,      firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actions, ACTION_TYPE_PING,                STR_ACTION_TYPE_PING,                firstFlagWritten );
		// Reached when the value is non-zero but none of its bits matches a named action, for
		// example a bit above PING. That case also reports STR_NONE.
		if( 1 > sb.length() )
		{
			return STR_NONE;
		}
		return sb.toString();
	}
	
	/**
	 * Appends the action name strings to the StringBuilder with the delimiter
	 * constant between them.
	 * 
	 * @param sb the StringBuilder to which the action names are appended
	 * @param action the input value of the action flag
	 * @param flag this actions valid flag values
	 * @param flagString name of the action
	 * @param firstFlagWritten whether a name has already been written (used to test for delimiter)
	 * 
	 * @return True if the specified flag is set on the input action
	 */
	private static boolean appendActionText( StringBuilder sb, long action, long
		flag, String flagString, boolean firstFlagWritten )
	{
		// Requires every bit of flag to be present in action, not just one. For the single-bit
		// constants used here, that means the one bit is set.
		if(( flag & action) == flag )
		{
			// The delimiter goes before a name only once something has already been written, so
			// the text never starts or ends with a delimiter.
			if( firstFlagWritten )
			{
				sb.append( STR_ACTION_TO_ACTION_DELIM );
			}
			sb.append( flagString );
			// The return value tells callers whether this name was written, which they OR into
			// their own firstFlagWritten.
			return true;
		}
		return false;
	}
	
	/**
	 * Is the specified action one of the actions handled as a web servlet request.
	 * 
	 * @param action The action
	 * @return true if the specified action is a web servlet request or false if not
	 */
	public static boolean isWebServletRequest(long action)
	{
		// Matches by equality, so only a single action value qualifies. A combined value such as
		// GET | COMMAND returns false even though both parts are web servlet actions.
		return ACTION_TYPE_SETIDFILE == action
			|| ACTION_TYPE_SETIDPASSWORD == action
			|| ACTION_TYPE_DELETEIDFILE == action
			|| ACTION_TYPE_GET == action
			|| ACTION_TYPE_GETCOMMAND == action
			|| ACTION_TYPE_COMMAND == action
			|| ACTION_TYPE_GETCLIENTCONFIGFILE == action
			|| ACTION_TYPE_GETMANAGEID == action
			|| ACTION_TYPE_GETMANAGESECURITY == action
			|| ACTION_TYPE_GENERATEDEVICECONFIG == action;
	}

	/**
	 * Gets a comma delimited list of action names that can be returned to the 
	 * user as operations not prohibited.  The OPTIONS action itself is not
	 * included in this return list.
	 * 
	 * @return the comma delimited list of action names.
	 */
	public static String getOptionsCommands()
	{
		// Reports only this fixed subset of actions, taken from the current enabled bits. The AS
		// variants, the ID file actions, GET and OPTIONS itself are never listed, even when they
		// are enabled.
		StringBuilder sb = new StringBuilder( 100 );
		boolean firstFlagWritten = false;
		// The names are joined with the usual "/" delimiter first and turned into commas below.
		// For example, with only getStatus and sync enabled the result is "getStatus,sync".
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_GETSTATUS,          STR_ACTION_TYPE_GETSTATUS,          firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_SYNC,               STR_ACTION_TYPE_SYNC,               firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_GETCONFIG,          STR_ACTION_TYPE_GETCONFIG,          firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_SETCONFIG,          STR_ACTION_TYPE_SETCONFIG,          firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_UPLOAD,             STR_ACTION_TYPE_UPLOAD,             firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_PUSH,               STR_ACTION_TYPE_PUSH,               firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_NAMELOOKUP,         STR_ACTION_TYPE_NAMELOOKUP,         firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_SETSECURITY,        STR_ACTION_TYPE_SETSECURITY,        firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_GETATTACHMENT,      STR_ACTION_TYPE_GETATTACHMENT,      firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_RETRIEVEENCRYPTED,  STR_ACTION_TYPE_RETRIEVEENCRYPTED,  firstFlagWritten );
		firstFlagWritten |= appendActionText( sb, actionsEnabled, ACTION_TYPE_SENDENCRYPTED,      STR_ACTION_TYPE_SENDENCRYPTED,      firstFlagWritten );
		// Empty when none of the listed actions is enabled. The caller then gets STR_NONE instead
		// of an empty string.
		if( 1 > sb.length() )
		{
			return STR_NONE;
		}
		// replaceAll takes a regular expression. "/" has no special meaning there, so every
		// delimiter is replaced literally. If the delimiter constant is changed to a regex
		// metacharacter, this replacement changes too.
		return sb.toString().replaceAll( STR_ACTION_TO_ACTION_DELIM, 
				"," );
	}
	
}
