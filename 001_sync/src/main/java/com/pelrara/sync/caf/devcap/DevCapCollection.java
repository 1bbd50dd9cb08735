package com.pelrara.sync.caf.devcap;

import com.pelrara.sync.TSS.Action.ActionConstants;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NodeList;

/**
 * This is a super class for all devcap collection classes
 */
public class DevCapCollection
{

  /** Summary of the element */
  public static final String FIELD_SUMMARY = "Summary";

  public static final String FIELD_BODY = "Body";

  public static final String FIELD_MIME_PART = "X-IBM-MIME-PART";

  public static final String FIELD_CONTENT_TYPE = "Content-Type";

  /**
   * Alternate description of the element
   */
  public static final String FIELD_ALT_DESC = "X-ALT-DESC";

  /**
   * text/html
   */
  public static final String PROPERTY_VAL_TEXTHTML = "text/html";

  /**
   * comment/html
   */
  public static final String PROPERTY_VAL_COMMENTHTML = "comment/html";

  public static final String CTTYPE_EVENT = "vcalendar";

  public static final String CTTYPE_CALENDAR = "text/calendar";

  public static final String CTTYPE_CALENDAR_RFC2445 = "ical/rfc2445";

  public static final String CTTYPE_TASK = "Task";

  public static final String CTTYPE_EMAIL = "message/rfc822";

  public static final String CTTYPE_CONTACTS = "Contacts";
  public static final String CTTYPE_NOTES = "Notes";

  /**
   * Device capabilities keyed by content type
   */
  private final Map<String, DeviceCapabilities> collection;

  /**
   * Generic collection used for non-ActiveSync devices
   */
  private static final DevCapCollection windowsMobileCollection = new GenericDevCapCollection(-1);

  /** Generic collection used for ActiveSync devices */
  private static final DevCapCollection activeSyncCollection = new ActiveSyncDevCapCollection(-1);

  /**
   * Creates a map using the capabilities of the nodes.
   * @param nodes the list of nodes associated with the collection. 
   */
  public DevCapCollection(final NodeList nodes)
  {
    // This constructor never leaves the map null, so only the no-argument constructor used by
    // subclasses produces a null map.
    collection = new HashMap<String, DeviceCapabilities>(nodes.getLength());
    for (int i = 0; i < nodes.getLength(); ++i)
    {
      DeviceCapabilities devcap = new DeviceCapabilities(nodes.item(i));
      // The key is the CTType text of each node, so two nodes with the same content type keep only
      // the later one, and a node without CTType is stored under a null key.
      collection.put(devcap.getCttype(), devcap);
    }
  }

  /**
   * The collection map in this instance of the object is not used. 
   */
  public DevCapCollection()
  {
    // Lookup methods that do not check for null will throw NullPointerException for an instance
    // built this way unless a subclass overrides them; only the two support checks guard against
    // it.
    collection = null;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Throws NullPointerException when the map is null; both generic subclasses override this
    // method.
    return collection.entrySet().toString();
  }

  /**
   * This method calls the 
   * {@link com.pelrara.sync.caf.devcap.DeviceCapabilities#getDevicePropertyMaxSize(String) getDevicePropertyMaxSize} 
   * method of the DeviceCapabilities class.
   * 
   * @param cttype canonical content type for initialization, must be one of the content types on
   * which TSS synchronizes or a MIME type the device supports
   * @param propName the property name.
   * @return the maximum device size if the value exists or -1.
   */
  public int getDeviceMaxSize(final String cttype, final String propName)
  {
    // A content type is matched by exact string comparison, so a differently cased spelling finds
    // no capabilities.
    DeviceCapabilities devcap = collection.get(cttype);
    if (devcap == null)
    {
      return -1;
    }
    return devcap.getDevicePropertyMaxSize(propName);

  }

  /**
   * This method calls the 
   * {@link com.pelrara.sync.caf.devcap.DeviceCapabilities#getDevicePropertyMaxCount(String) getDevicePropertyMaxCount}
   * method of the DeviceCapabilities class.
   * @param cttype canonical content type for initialization, must be one of the content types on
   * which TSS synchronizes or a MIME type the device supports
   * @param propName the property name.
   * @return the maximum device property count if exists or -1.
   */
  public int getDeviceMaxCount(final String cttype, final String propName)
  {
    DeviceCapabilities devcap = collection.get(cttype);
    if (devcap == null)
    {
      return -1;
    }
    return devcap.getDevicePropertyMaxCount(propName);
  }

  /**
   * This method calls the
   * {@link com.pelrara.sync.caf.devcap.DeviceCapabilities#getSmallestMaxSize() getSmallestMaxSize}
   * method of the DeviceCapabilities class.
   * 
   * @param cttype canonical content type for initialization, must be one of the content types on
   * which TSS synchronizes or a MIME type the device supports
   * @return the smallest maximum size if the capabilities exist, otherwise Integer.MAX_VALUE.
   */
  public int getSmallestMaxSize(final String cttype)
  {
    DeviceCapabilities devcap = collection.get(cttype);
    if (devcap == null)
    {
      // With no capabilities for the type, the maximum value is returned, so any minimum taken
      // against it leaves the other value unchanged.
      return Integer.MAX_VALUE;
    }
    return devcap.getSmallestMaxSize();
  }

  /**
   * This is public and static so the callers can use it to make all the logic in one place
   * 
   * @param deviceProtocolType protocol type of the device.
   * @return windowsMobileCollection or activeSyncCollection, depending on the type of the device.
   */
  public static DevCapCollection getGenericCapCollection(final ActionConstants.SyncProtocol deviceProtocolType)
  {
    DevCapCollection collection;

    // Calling equals on the constant makes a null protocol fall through to the windows mobile
    // collection.
    if (ActionConstants.SyncProtocol.ACTIVESYNC.equals(deviceProtocolType))
    {
      // Both returned instances are shared statics with a size of -1, so callers get the same
      // object on every call.
      collection = activeSyncCollection;
    }
    else
    {
      /* Regardless of the user agent it has to be a windows mobile device,
       * otherwise it is going to be a desktop device, and should have user agent set.
       */
      collection = windowsMobileCollection;
    }
    return collection;
  }

  /**
   * @param cttype canonical content type for initialization, must be one of the content types on
   * which TSS synchronizes or a MIME type the device supports
   * @return true, default truncation is supported.
   */

  public boolean supportsTruncation(final String cttype)
  {
    // The base class answers true for every content type, including null.
    return true;
  }


  /**
   * This method calls the 
   * {@link com.pelrara.sync.caf.devcap.DeviceCapabilities#getDevicePropertyNoTruncate(String) getDevicePropertyNoTruncate}
   * method of DeviceCapabilities class.
   * 
   * @param cttype canonical content type for initialization, must be one of the content types on
   * which TSS synchronizes or a MIME type the device supports
   * @param propName the property name.
   * @return true unless the property is flagged as not truncatable
   */
  public boolean supportsTruncation(final String cttype, final String propName)
  {
    // A null map comes only from the no-argument constructor, so subclasses that do not override
    // this method fall back to allowing truncation.
    if (collection == null)
    {
      /* be conservative here */
      return true;
    }

    DeviceCapabilities devcap = collection.get(cttype);
    if (devcap == null)
    {
      return true;
    }

    // An unknown property also allows truncation, because the capabilities return false for a
    // missing property.
    return !devcap.getDevicePropertyNoTruncate(propName);
  }

  /**
   * This method calls the 
   * {@link com.pelrara.sync.caf.devcap.DeviceCapabilities#getDevicePropertyNoMultiline(String) getDevicePropertyNoMultiline}
   * method of DeviceCapabilities class.
   * 
   * @param cttype canonical content type for initialization, must be one of the content types on
   * which TSS synchronizes or a MIME type the device supports
   * @param propName the property name.
   * @return true unless the property is flagged as not multiline
   */
  public boolean supportsMultiline(final String cttype, final String propName)
  {
    if (collection == null)
    {
      /* be conservative here */
      return true;
    }

    DeviceCapabilities devcap = collection.get(cttype);
    if (devcap == null)
    {
      return true;
    }

    // As with truncation, an unknown content type or property allows multiline data.
    return !devcap.getDevicePropertyNoMultiline(propName);
  }
}
