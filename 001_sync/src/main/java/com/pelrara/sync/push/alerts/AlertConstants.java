package com.pelrara.sync.push.alerts;

/**
 * Names of the numbers used by push alerts: the manufacturer provider IDs (which push service a
 * device registered with), the application IDs of an AlertData/AlertFilter, the importance values
 * and the alert types of an Alert configuration.
 */
public final class AlertConstants
{
	// Alert types of an <Alert><Type> element
	/** A visible alert: the device shows the change (sender, subject, abstract as allowed). */
	public static final int ALERT_TYPE_VISIBLE = 1;
	/** A silent alert: the device is only told that new content is available. */
	public static final int ALERT_TYPE_CONTENT_AVAILABLE = 2;

	// Application IDs (bits, so an AlertFilter could in future name more than one)
	public static final int APPLICATION_ID_FOLDER = 1;
	/**
	 * Each ID is one bit, so MAIL|CALENDAR is 6. Lookups and matching compare exact values, so
	 * such a mask gives "Unknown" and matches no filter.
	 */
	public static final int APPLICATION_ID_MAIL = 2;
	public static final int APPLICATION_ID_CALENDAR = 4;
	public static final int APPLICATION_ID_MAIL_CALENDAR_NOTICE = 8;
	public static final int APPLICATION_ID_CONTACTS = 16;
	public static final int APPLICATION_ID_TODO = 32;
	public static final int APPLICATION_ID_JOURNAL = 64;

	// Importance of a mail
	public static final int IMPORTANCE_LOW = 1;
	/**
	 * Alert matching treats any importance other than HIGH or LOW as normal, including an unset 0.
	 */
	public static final int IMPORTANCE_NORMAL = 2;
	public static final int IMPORTANCE_HIGH = 3;

	// Manufacturer provider IDs
	public static final short PROVIDER_ID_FCM = 110;
	public static final short PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION = 200;
	public static final short PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION_SANDBOX = 201;
	public static final short PROVIDER_ID_APNS_APPLE_VERSE_CITRIX_PRODUCTION = 210;
	public static final short PROVIDER_ID_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX = 211;
	public static final short PROVIDER_ID_APNS_APPLE_VERSE_IBM_PRODUCTION = 220;
	public static final short PROVIDER_ID_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX = 221;
	public static final short PROVIDER_ID_APNS_MAAS360_PRODUCTION = 300;
	public static final short PROVIDER_ID_APNS_MAAS360_DEVELOPMENT = 302;
	public static final short PROVIDER_ID_APNS_THIRD_PARTY_PRODUCTION = 600;
	public static final short PROVIDER_ID_APNS_THIRD_PARTY_DEVELOPMENT = 602;

	private AlertConstants()
	{
	}

	/**
	 * @return the name of a manufacturer provider ID, or null when the ID is unknown (which makes
	 *         the APNS sender treat the ID as invalid)
	 */
	public static String getProviderIdString(final int providerId)
	{
		// An ID added above must also be added here, or it is reported as unknown.
		switch (providerId)
		{
		case PROVIDER_ID_FCM:
			return "FCM";
		case PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION:
			return "APNS_APPLE_TODO_PRODUCTION";
		case PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION_SANDBOX:
			return "APNS_APPLE_TODO_PRODUCTION_SANDBOX";
		case PROVIDER_ID_APNS_APPLE_VERSE_CITRIX_PRODUCTION:
			return "APNS_APPLE_VERSE_CITRIX_PRODUCTION";
		case PROVIDER_ID_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX:
			return "APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX";
		case PROVIDER_ID_APNS_APPLE_VERSE_IBM_PRODUCTION:
			return "APNS_APPLE_VERSE_IBM_PRODUCTION";
		case PROVIDER_ID_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX:
			return "APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX";
		case PROVIDER_ID_APNS_MAAS360_PRODUCTION:
			return "APNS_MAAS360_PRODUCTION";
		case PROVIDER_ID_APNS_MAAS360_DEVELOPMENT:
			return "APNS_MAAS360_DEVELOPMENT";
		case PROVIDER_ID_APNS_THIRD_PARTY_PRODUCTION:
			return "APNS_THIRD_PARTY_PRODUCTION";
		case PROVIDER_ID_APNS_THIRD_PARTY_DEVELOPMENT:
			return "APNS_THIRD_PARTY_DEVELOPMENT";
		default:
			return null;
		}
	}

	/**
	 * @return the name of an application ID; "Unknown" for any other value, including the unset 0
	 */
	public static String getApplicationIdString(final int applicationId)
	{
		switch (applicationId)
		{
		case APPLICATION_ID_FOLDER:
			return "Folder";
		case APPLICATION_ID_MAIL:
			return "Mail";
		case APPLICATION_ID_CALENDAR:
			return "Calendar";
		case APPLICATION_ID_MAIL_CALENDAR_NOTICE:
			return "MailCalendarNotice";
		case APPLICATION_ID_CONTACTS:
			return "Contacts";
		case APPLICATION_ID_TODO:
			return "ToDo";
		case APPLICATION_ID_JOURNAL:
			return "Journal";
		default:
			return "Unknown";
		}
	}

	/**
	 * @return the name of an importance value; "Unknown" for any other value
	 */
	public static String getImportanceString(final int importance)
	{
		switch (importance)
		{
		case IMPORTANCE_LOW:
			return "Low";
		case IMPORTANCE_NORMAL:
			return "Normal";
		case IMPORTANCE_HIGH:
			return "High";
		default:
			return "Unknown";
		}
	}
}
