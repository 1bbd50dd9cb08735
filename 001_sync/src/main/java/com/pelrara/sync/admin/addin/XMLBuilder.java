package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XMLBuilder builds the XML response document for an AdminAddIn command.
 * <br/>
 * Every document has the following construct:
 *
 * <pre>
 * &lt;TellCommand&gt;
 *   &lt;<i>command name</i>&gt;
 *     &lt;Command&gt;<i>command text</i>&lt;/Command&gt;
 *     ...
 * </pre>
 */

public class XMLBuilder {
	public final static String XML_TellCommand = "TellCommand";
	public final static String XML_ReturnCode = "ReturnCode";
	public final static String XML_Command = "Command";
	public final static String XML_DeviceId = "DeviceId";

	// General command help
	public final static String XML_Help = "Help";

	// Status messages reported while running a command
	public final static String XML_Messages = "Messages";
	public final static String XML_Message = "Message";

	// To report status messages from a remote execution of a command
	public final static String XML_MessageRemoteResponse = "MessageRemoteResponse";

	// Command usage text
	public final static String XML_Usage = "Usage";

	// To store and display information about a user
	public final static String XML_UserInfo = "UserInfo";
	public final static String XML_UserId = "UserId";

	public final static String XML_CanonicalName = "CanonicalName";
	public final static String XML_InternetAddress = "InternetAddress";
	public final static String XML_MailServerHome = "MailServerHome";
	public final static String XML_MailFileHome = "MailFileHome";
	public final static String XML_MailServerCurrentVersion = "MailServerCurrentVersion";
	public final static String XML_MailServerCurrent = "MailServerCurrent";
	public final static String XML_MailFileCurrent = "MailFileCurrent";
	public final static String XML_MailFileReplicas = "MailFileReplicas";
	public final static String XML_MasterServer = "MasterServer";
	public final static String XML_MasterLocked = "MasterLocked";
	public final static String XML_CanProcessEncryptedMail = "CanProcessEncryptedMail";
	public final static String XML_UserStatus = "UserStatus";
	public final static String XML_PrimeSyncInProgress = "PrimeSyncInProgress";
	public final static String XML_LastPrimeSyncTimeStamp = "LastPrimeSyncTimeStamp";
	public final static String XML_SMS_ADDRESS = "SMSAddress";
	public final static String XML_NONCE = "Nonce";
	public final static String XML_AISStatus = "AISStatus";
	public final static String XML_BannedDocs = "BannedDocuments";
	public final static String XML_NTS_BAN_DOC_LIMIT = "NTS_BAN_DOC_LIMIT";
	public final static String XML_BannedDoc = "BannedDocument";
	public final static String XML_UNID = "UNID";
	public final static String XML_InfoType = "InfoType";
	public final static String XML_FCount = "FCount";
	public final static String XML_Folder = "Folder";
	public final static String XML_Removed = "Removed";
	public final static String XML_LastUpdated = "LastUpdated";

	// Device information
	public final static String XML_DeviceInfo = "DeviceInfo";
	public final static String XML_DeviceRegistrationTime = "DeviceRegistrationTime";
	public final static String XML_DeviceDescription = "DeviceDescription";
	public final static String XML_DeviceSecurityState = "DeviceSecurityState";
	public final static String XML_DeviceSecurityState_LOCK = "Locked";
	public final static String XML_DeviceSecurityState_CLEAR = "Clear";
	public final static String XML_DeviceSecurityState_NONE = "None";
	public final static String XML_DeviceApprovalState = "DeviceApprovalState";
	public final static String XML_DeviceApprovalFlag = "DeviceApprovalFlag";
	public final static String XML_DeviceApproverID = "DeviceApproverID";
	public final static String XML_DeviceApprovalTime = "DeviceApprovalTime";
	public final static String XML_DevicePolicy = "DevicePolicy";
	public final static String XML_DeviceSecurityLockTime = "DeviceSecurityLockTime";
	public final static String XML_DeviceSecurityLockFlags = "DeviceSecurityLockFlags";
	public final static String XML_DeviceSyncInProgress = "DeviceSyncInProgress";
	public final static String XML_LastDeviceSyncTimeStamp = "LastDeviceSyncTimeStamp";
	public final static String XML_DeviceAFSState = "DeviceAFSState";
	public final static String XML_DevicePushState = "DevicePushState";
	public final static String XML_DeviceOfflineTime = "DeviceOfflineTime";
	public final static String XML_ConnectionState = "ConnectionState";
	public final static String XML_ConnectionStateTimeStamp = "ConnectionStateTimeStamp";

	public final static String XML_ApplicationsToSync = "ApplicationsToSync";
	public final static String XML_ChangeFlags = "ChangeFlags";

	// To Report Log Commands
	public final static String XML_LOG_LEVEL = "LogLevel";
	public final static String XML_LOG_LEVEL_TIME = "LogLevelTime";
	public final static String XML_LOG_ACTIVITY_FN = "ActivityLog";
	public final static String XML_LOG_ERROR_FN = "ErrorLog";
	public final static String XML_LOG_USAGE_FN = "UsageLog";
	public final static String XML_LOG_IS_LOGGING_USAGE = "UsageLogging";
	public final static String XML_LOG_AUDIT_FN = "AuditLog";
	public final static String XML_LOG_IS_LOGGING_AUDIT = "AuditLogging";
	public final static String XML_LOG_ACTIVITY_FILE_LIMIT = "ActivityFileHandlerLimit";
	public final static String XML_LOG_SIZE = "LogSize";
	public final static String XML_LOG_FILE_COUNT = "LogFileCount";
	public final static String XML_LOG_FIELDS = "LogFields";
	public final static String XML_LOG_USERS_LIST = "UserLogging";
	public final static String XML_LOG_PACKAGE_LIST = "PackageLogging";
	public final static String XML_LOG_ALL_PACKAGE = "AllPackages";
	public final static String XML_LOG_PACKAGES = "Packages";
	public final static String XML_LOG_PACKAGE = "Package";
	public final static String XML_LOG_CLEAR_ONGOING = "LogClearOngoing";
	public final static String XML_LOG_COLLECT_ONGOING = "LogCollectOngoing";

	// To report a list of Users
	public final static String XML_Users = "Users";
	public final static String XML_User = "User";
	public final static String XML_Count = "Count";

	// To report Statistics
	public final static String XML_OVERALL_STATUS = "OverallStatus";
	public final static String XML_CONSTRAINED_STARTTIME = "ConstraintStartTime";
	public final static String XML_LAST_DS = "LastDataSynch";

	public final static String XML_MSG = "Msg";
	public final static String XML_GREEN_MSGS = "GreenMsgs";
	public final static String XML_YELLOW_MSGS = "YellowMsgs";
	public final static String XML_RED_MSGS = "RedMsgs";

	public final static String XML_TRAVELER_STARTTIME = "StartTime";
	public final static String XML_ErrorStatus = "ErrorStatus";
	public final static String XML_threadStatus = "threadStatus";
	public final static String XML_HttpsStatus = "HttpsStatus";
	public final static String XML_dbOpenStatus = "DbOpenStatus";
	public final static String XML_DSRetCodeStatus = "DSRetCodeStatus";
	public final static String XML_CpuStatus = "CpuStatus";
	public final static String XML_MemoryStatus = "MemoryStatus";

	public final static String XML_AVAIL_INDEX = "AvailabilityIndex";
	public final static String XML_AVAIL_USERS_COUNT = "AvailabilityUsersCount";

	public final static String XML_DB_URL = "DbUrl";
	public final static String XML_DB_CONNECTION_PROPERTIES = "DbConnectionProperties";

	public final static String XML_DumpFileName = "DumpFileName";
	public final static String XML_MemoryCache = "MemoryCache";

	public final static String XML_DOMINO_VERSION = "DominoVersion";
	public final static String XML_TRAVELER_VERSION = "TravelerVersion";
	public final static String XML_SCHEMA_VERSION = "SchemaVersion";

	public final static String XML_DESCRIPTION_MESSAGES = "DescriptionMessages";

	public final static String XML_SECURITY_RECORDS = "SecurityRecords";
	public final static String XML_SECURITY_RECORD = "SecurityRecord";
	public final static String XML_CREATED_TIME = "CreatedTime";
	public final static String XML_TIME_REQUESTED = "TimeRequested";
	public final static String XML_TIME_EXECUTED = "TimeExecuted";
	public final static String XML_SECURITY_APP_FLAGS = "SecurityAppFlags";
	public final static String XML_SECURITY_APP_FLAGS_FAILED = "SecurityAppFlagsFailed";
	public final static String XML_SECURITY_REASON_CODE = "SecurityReasonCode";
	public final static String XML_SECURITY_REQUEST_ID = "SecurityRequestId";
	public final static String XML_SECURITY_APPROVAL_FLAG = "SecurityApprovalFlag";
	public final static String XML_SECURITY_APPROVER_ID = "SecurityApproverId";
	public final static String XML_SECURITY_APPROVAL_TIME = "SecurityApprovalTime";

	// For Thread Dump
	public final static String XML_THREADS = "Threads";
	public final static String XML_THREAD = "Thread";
	public final static String XML_THREAD_STACK = "ThreadStack";
	public final static String XML_THREAD_STACK_FREQUENCIES_OVERALL = "ThreadStackFrequenciesOverall";
	public final static String XML_THREAD_STACK_FREQUENCIES_TRAVELER = "ThreadStackFrequenciesTraveler";
	public final static String XML_THREAD_STACK_FREQUENCY = "ThreadStackFrequency";
	public final static String XML_THREAD_STACK_FREQUENCY_COUNT = "Count";
	public final static String XML_THREAD_STACK_FREQUENCY_LINE = "Line";
	public final static String XML_THREAD_TOTAL = "ThreadTotal";
	public final static String XML_THREAD_AVAILABLE = "ThreadAvailable";
	public final static String XML_THREAD_BUSY = "ThreadBusy";
	public final static String XML_THREAD_DEADLOCKED = "ThreadDeadLocked";
	public final static String XML_THREAD_MONITORDEADLOCKED = "ThreadMonitorDeadLocked";
	public final static String XML_THREAD_DS_COUNT = "DS_Count";
	public final static String XML_THREAD_PS_COUNT = "PS_Count";
	public final static String XML_THREAD_WORKER_COUNT = "Worker_Count";
	public final static String XML_THREAD_TC_COUNT = "TC_Count";
	public final static String XML_THREAD_Alarm_COUNT = "Alarm_Count";
	public final static String XML_THREAD_DS_MAX = "DS_Max";
	public final static String XML_THREAD_PS_MAX = "PS_Max";
	public final static String XML_THREAD_WORKER_MAX = "Worker_Max";
	public final static String XML_THREAD_TC_MAX = "TC_Max";
	public final static String XML_THREAD_Alarm_MAX = "Alarm_Max";

	public final static String XML_SHUTDOWN = "Shutdown";

	// Cache Stats Reporting
	public final static String XML_STATLIST = "StatList";

	private DocumentBuilder builder;
	private final Document document;
	private final Element commandRoot;

	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	// Matches characters outside the allowed set; they are replaced in element names
	private final static Pattern namePattern = Pattern
			.compile("[^A-Za-z0-9_\\-\\.\\xB7\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD\\u0300-\\u036F\\u203F-\\u2040\\u0001\\u0000-\\u000E\\uFFFF]");

	/**
	 * Builds the document with a TellCommand root, an element for the command
	 * and a Command child holding the command text.
	 */
	public XMLBuilder(String cmdName, StringBuilder qBuffer) {
		String tellCommandName = cmdName;
		try {

			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException parseConfEx) {

			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", "XMLBuilder", "<init>", 235, 0,
						"Exception building a new document builder", parseConfEx);
			}
		}
		if (null != builder) {
			document = builder.newDocument();
			Element rootElement = document.createElement(StringEscapeUtils.escapeXml(XML_TellCommand));
			document.appendChild(rootElement);
			commandRoot = document.createElement(StringEscapeUtils.escapeXml(tellCommandName));
			rootElement.appendChild(commandRoot);
			addValue(commandRoot, cmdName, "Command", qBuffer.toString().trim());
		}

		else {
			document = null;
			commandRoot = null;
		}
	}

	/**
	 * Appends a text node to the parent.
	 */
	public Node createText(Node parent, String text) {
		return parent.appendChild(document.createTextNode(text));
	}

	/**
	 * Creates an element under the parent, or under the command element when
	 * the parent is null.
	 */
	public final Element createElement(Node parent, String eltName) {
		Element element = null;

		if (null != document) {
			element = document.createElement(StringEscapeUtils.escapeXml(eltName));

			if (null == parent) {
				commandRoot.appendChild(element);
			} else {
				parent.appendChild(element);
			}
		} else {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", "XMLBuilder", "createElement", 278, 0,
						new Exception("XML Document is null"));
			}
		}
		return element;
	}

	/**
	 * Finds the first element with the given name, searching from the document.
	 */
	public final Element findNode(String eltName) {
		return findNode(null, eltName);
	}

	public final Element findNode(Node parentNode, String eltName) {
		Element returnNode = null;
		Node workingNode = (parentNode == null) ? document : parentNode;

		do {
			if (workingNode == null) {
				break;
			}

			if (workingNode.getNodeName().equals(eltName)) {
				returnNode = (Element) workingNode;
				break;
			}

			// now check for children that need to be included
			Node childNode = workingNode.getFirstChild();

			if (childNode == null) {

				workingNode = workingNode.getNextSibling();
				continue;
			}

			// Skip over text nodes
			if (childNode.getNodeType() != Node.TEXT_NODE) {

				returnNode = findNode(childNode, eltName);
			}

			workingNode = workingNode.getNextSibling();

		} while ((returnNode == null));

		return returnNode;
	}

	/**
	 * Sets an attribute on the element.
	 */
	public final void setAttribute(Element element, String name, String value) {
		element.setAttribute(name, value);
	}

	// In case the parentName does not exist, create it here.
	public final Node addValue(Node startingNode, String parentName, String childName, String fieldValue) {
		Node parentElement = findNode(startingNode, parentName);
		if (null == parentElement) {
			parentElement = createElement(null, parentName);
		}
		Node childElement = null;
		String _childName = null;
		String _fieldValue = null;
		try {
			_childName = namePattern.matcher(childName).replaceAll("-");
			childElement = document.createElement(_childName);
			parentElement.appendChild(childElement);

			_fieldValue = fieldValue;
			childElement.appendChild(document.createTextNode(_fieldValue));
			parentElement.appendChild(childElement);
		}

		catch (DOMException domE) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", "XMLBuilder", "addValue", 387, 0, "Error trying to add child " + childName
						+ " (normalized to " + _childName + ") with value " + fieldValue + " (normalized to "
						+ _fieldValue + ") to parent " + parentName, domE);
			}
		}

		return childElement;
	}

	public final Node addValue(String parentName, String childName, String fieldValue) {
		return addValue(null, parentName, childName, fieldValue);
	}

	public final Node addValue(String parentName, String childName, long fieldValue) {
		return addValue(null, parentName, childName, Long.toString(fieldValue));
	}

	public final Node addValue(Node startingNode, String parentName, String childName, long fieldValue) {
		return addValue(startingNode, parentName, childName, Long.toString(fieldValue));
	}

	public final Node addValue(String parentName, String childName, int fieldValue) {
		return addValue(null, parentName, childName, Integer.toString(fieldValue));
	}

	public final Node addValue(Node startingNode, String parentName, String childName, int fieldValue) {
		return addValue(startingNode, parentName, childName, Integer.toString(fieldValue));
	}

	public final Node addValue(String parentName, String childName, boolean bFieldValue) {
		return addValue(null, parentName, childName, Boolean.toString(bFieldValue));
	}

	public final Node addValue(Node startingNode, String parentName, String childName, boolean bFieldValue) {
		return addValue(startingNode, parentName, childName, Boolean.toString(bFieldValue));
	}

	public final Node addValue(String parentName, String childName, StringBuilder sbFieldValue) {
		return addValue(null, parentName, childName, sbFieldValue.toString());
	}

	public final Node addValue(Node startingNode, String parentName, String childName, StringBuilder sbFieldValue) {
		return addValue(startingNode, parentName, childName, sbFieldValue.toString());
	}

	public final Node importXML(String parentName, String childName, String xmlData) {

		Document newDoc = null;
		Node newNode = null;

		if (builder != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlData.getBytes());
			try {
				newDoc = builder.parse(bais);
				newNode = document.importNode(newDoc.getDocumentElement(), true);

				Element eltParent = findNode(parentName);
				if (null == eltParent) {
					eltParent = createElement(null, parentName);
				}

				eltParent = createElement(eltParent, childName);
				eltParent.appendChild(newNode);
			}

			catch (SAXException se) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.addin", "XMLBuilder", "importXML", 600, 0,
							"Exception: " + se.toString(), se);
				}
			} catch (IOException ioe) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.addin", "XMLBuilder", "importXML", 604, 0,
							"Exception: " + ioe.toString(), ioe);
				}
			}
		}
		return newNode;
	}

	public String getXML() {
		return XML.encode(document);
	}

}
