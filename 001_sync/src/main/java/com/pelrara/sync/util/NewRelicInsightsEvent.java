/*
 * Collects named attributes for one event as a comma-separated list of JSON "name":value pairs and
 * passes that text, with an event type, to the native access object from Dispatch. Callers check
 * isEnabled, add attributes through one of the three overloads, and then call send. The string and
 * object overloads quote and escape their values, while the int overload writes the number bare.
 * The builder is never reset, so each send carries every attribute added so far, and a send with
 * nothing added makes no call.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.dca.dispatch.Dispatch;

/**
 * This class is used to publish events to NewRelic Insights through the native layer.
 * 
 * It builds the JSON for the event attributes as they are added.
 */

public class NewRelicInsightsEvent
{
    /* Common attributes */
    public static final String INSIGHTS_ATTR_NAME = "name";
    public static final String INSIGHTS_ATTR_TIMESTAMP = "timestamp";
    public static final String INSIGHTS_ATTR_EVENTTYPE = "eventType";
    public static final String INSIGHTS_ATTR_APPNAME = "appName";
    public static final String INSIGHTS_ATTR_ORGNAME = "orgName";
    public static final String INSIGHTS_ATTR_SITENUMBER = "siteNumber";
    public static final String INSIGHTS_ATTR_CLUSTERNAME = "clusterName";
    public static final String INSIGHTS_ATTR_HOSTNAME = "host";
    public static final String INSIGHTS_ATTR_SERVERNAME = "serverName";
    public static final String INSIGHTS_ATTR_ROLENAME = "roleName";
    public static final String INSIGHTS_ATTR_PROCESSNAME = "processName";
    public static final String INSIGHTS_ATTR_ENVTYPE = "environmentType";
    public static final String INSIGHTS_ATTR_TRANSACTIONTYPE = "transactionType";
    public static final String INSIGHTS_ATTR_CUSTOMERID = "customerID";
    public static final String INSIGHTS_ATTR_SUBSCRIBERID = "subscriberID";
    
    public static final String INSIGHTS_ATTR_DURATION = "duration";
    public static final String INSIGHTS_ATTR_BYTESSENT = "bytesSent";
    public static final String INSIGHTS_ATTR_BYTESRECEIVED = "bytesReceived";

    public static final String INSIGHTS_ATTR_DATABASE = "databasePath";
    public static final String INSIGHTS_ATTR_USERNAME = "userName";
    public static final String INSIGHTS_ATTR_ERRORCODE = "errorCode";
    public static final String INSIGHTS_ATTR_VERSION = "version";
    
    public static final String INSIGHTS_ATTR_CLIENTVERSION = "clientVersion";
    public static final String INSIGHTS_ATTR_PREVIOUSVERSION = "previousVersion";
    public static final String INSIGHTS_ATTR_CURRENTVERSION = "currentVersion";
    public static final String INSIGHTS_ATTR_SESSIONTYPE = "sessionType";
    public static final String INSIGHTS_ATTR_IPADDRESS = "ipAddress";
    public static final String INSIGHTS_ATTR_TRANSACTIONCOUNT = "transactionCount";
    public static final String INSIGHTS_ATTR_MAILTYPE = "mailType";
    public static final String INSIGHTS_ATTR_MAILFILE = "mailfilePath";
    public static final String INSIGHTS_ATTR_MAILER = "mailer";
    public static final String INSIGHTS_ATTR_SIZE = "size";
    public static final String INSIGHTS_ATTR_UNID = "UNID";
    public static final String INSIGHTS_ATTR_FORMNAME = "formName";
    
    public static final String INSIGHTS_ATTR_HOPCOUNT = "hopCount";
    public static final String INSIGHTS_ATTR_PRIORITY = "priority";
    public static final String INSIGHTS_ATTR_MESSAGEID = "messageID";

    /* Router */
    public static final String INSIGHTS_ATTR_ROUTINGPROTOCOL = "routingProtocol";
    public static final String INSIGHTS_ATTR_ROUTERMSGID = "routerMessageID";
    public static final String INSIGHTS_ATTR_DURATIONONSERVER = "durationOnServer";
    public static final String INSIGHTS_ATTR_DURATIONENROUTE = "durationEnRoute";
    public static final String INSIGHTS_ATTR_ISNDR = "isNonDeliveryReport";
    public static final String INSIGHTS_ATTR_ISRECALL = "isRecallRequest";
    public static final String INSIGHTS_ATTR_FORMATPREFERENCE = "formatPreference";
    public static final String INSIGHTS_ATTR_SENDERSUBSCRIBERID = "senderSubscriberID";
    public static final String INSIGHTS_ATTR_SENDERCUSTOMERID = "senderCustomerID";
    public static final String INSIGHTS_ATTR_DESTINATIONNAME = "destinationName";
    public static final String INSIGHTS_ATTR_DESTINATIONSERVER = "destinationServer";
    public static final String INSIGHTS_ATTR_SUCCESSFULRECIPIENTS = "successfulRecipients";
    public static final String INSIGHTS_ATTR_FAILEDRECIPIENTS = "failedRecipients";
    public static final String INSIGHTS_ATTR_TOTALRECIPIENTS = "totalRecipients";

    /* Event type values */
    public static final String EVENT_TYPE_INITIALIZATION = "Initialization";
    public static final String EVENT_TYPE_USAGE = "Usage";
    
    /* The JSON event attributes */
    private final StringBuilder attributes = new StringBuilder();

    /**
     * True only when both gatekeeper features are on; either one alone gives false.
     */
    public static boolean isEnabled()
    {
	return	Gatekeeper.PUBLISH_INSIGHTS_DOMINO.isFeatureEnabled()
			&&
		Gatekeeper.PUBLISH_INSIGHTS_TRAVELER.isFeatureEnabled();
    }
    
    public void addAttribute(String aName, String aValue)
    {
	// Null or empty names and values are dropped without notice, so an attribute with empty text
	// never appears, not even as "".
	if	(null == aName || aName.isEmpty() || null == aValue || aValue.isEmpty())	return;
	// A comma goes before every pair except the first, so the text never starts or ends with a
	// comma.
	if	(attributes.length() > 0)	attributes.append(',');
	attributes.append('"').append(escapeJson(aName)).append("\":\"").append(escapeJson(aValue)).append('"');
    }

    public void addAttribute(String aName, Object oValue)
    {
	// Delegates through toString to the string overload, so an object whose text is empty is also
	// dropped.
	if	(null == aName || aName.isEmpty() || null == oValue)	return;
	addAttribute(aName, oValue.toString());
    }

    public void addAttribute(String aName, int iValue)
    {
	// Only the name is checked; zero and negative numbers are written, so name size with value 0
	// gives "size":0 without quotes.
	if	(null == aName || aName.isEmpty())	return;
	if	(attributes.length() > 0)	attributes.append(',');
	attributes.append('"').append(escapeJson(aName)).append("\":").append(iValue);
    }

    public void send(String aEventType)
    {
	// With no attributes the native layer is not called at all; the event type is passed on
	// unchecked.
	if	(attributes.length() > 0)
		Dispatch.getNativeAccess().insightsAddEntry(aEventType, attributes.toString());
    }

    // Escape backslashes and quotes so the text stays inside its JSON string
    private static String escapeJson(String text)
    {
	// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	// doubled again: a"b\ becomes a\"b\\.
	return	text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
