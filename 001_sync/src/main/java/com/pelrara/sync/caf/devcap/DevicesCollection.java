package com.pelrara.sync.caf.devcap;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.caf.util.WildCardEval;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This represents the collective list of all the devices and their properties
 *
 */
public final class DevicesCollection
{
  /**
   * The known devices
   */
  private final List<Device> _devices;

  /**
   * Cache of user agent to device capabilities lookups
   */
  private final WeakHashMap<String, DevCapCollection> _cachedLookups = new WeakHashMap<String, DevCapCollection>();

  /**
   * Parses the XML with information about each device
   *
   * @param xmlFile xmlFile
   * @throws SAXException SAXException
   * @throws IOException IOException
   */
  public DevicesCollection(final String xmlFile) throws SAXException, IOException
  {
    FileInputStream fis = new FileInputStream(new File(xmlFile));
    // XML.decode can return null, so null is checked below and reported as an IOException.
    Document doc = XML.decode(fis, true, true);
    fis.close();
    if (doc == null)
    {
      throw new IOException("Unable to parse the File:" + xmlFile);
    }
    NodeList nodes = doc.getElementsByTagName("Device");

    // These are declared outside the device loop, so a device without a Description or
    // SearchGrammar inherits the value from the previous device.
    String description = null;
    String grammar = null;

    _devices = new ArrayList<Device>(nodes.getLength());

    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node curNode = nodes.item(i);
      NodeList devNodes = curNode.getChildNodes();
      String deviceXml = null;

      for (int j = 0; j < devNodes.getLength(); j++)
      {
        Node parseNode = devNodes.item(j);
        if (parseNode.getNodeName().equalsIgnoreCase("Description"))
        {
          description = parseNode.getFirstChild().getNodeValue();
        }
        else if (parseNode.getNodeName().equalsIgnoreCase("SearchGrammar"))
        {
          grammar = parseNode.getFirstChild().getNodeValue();
        }
        else if (parseNode.getNodeName().equalsIgnoreCase("XMLFile"))
        {
          // Paths are relative to the same configuration directory as Devices.xml.
          deviceXml = Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() +
            "/" + parseNode.getFirstChild().getNodeValue();
        }
      }
      Device dev = null;
      // a failure parsing one device must not stop parsing the rest of the devices
      try
      {
        if (deviceXml != null)
        {
          // A device without an XMLFile element is skipped without a log entry.
          dev = new Device(description, grammar, deviceXml);
          _devices.add(dev);
        }
      }
      catch (Exception e1)
      {
        if (XLog.isLoggable(XLog.SEVERE))
        {
          // A bad device file is only logged; the device is left out, and user agents that would
          // match it fall through to later devices.
          XLog.zIMPLerror("com.pelrara.sync.caf.devcap", "DevicesCollection", "<init>", 88, 0,
                          "Exception parsing Device:" + deviceXml, e1);
        }

      }
    }
  }

  /**
   * Creates an empty collection
   */
  public DevicesCollection()
  {
    _devices = new ArrayList<Device>();
  }

  /**
   * This method returns the appropriate instance of DevCapCollection every time
   * called based for the user agent
   *
   * @param UserAgent user agent string
   * @return devcap the device capabilities for this user agent
   */
  public DevCapCollection getDeviceCapsForUserAgent(final String UserAgent)
  {
    if (UserAgent == null)
    {
      return null;
    }
    // The cache holds keys weakly, so entries can vanish when a UserAgent string is no longer
    // referenced elsewhere; a miss just repeats the search. WeakHashMap is not synchronized.
    final Object cacheHit;
    synchronized (_cachedLookups)
    {
      cacheHit = _cachedLookups.get(UserAgent);
    }
    if (cacheHit instanceof DevCapCollection)
    {
      return (DevCapCollection) cacheHit;
    }
    Device matchDevice = null;

    // The first match in file order wins, so more specific grammars must come before broader ones.
    for (int i = 0; i < _devices.size(); i++)
    {
      Device dev = _devices.get(i);
      // skip missing device entries
      if (dev == null)
      {
        continue;
      }
      if (WildCardEval.evaluate(dev.getSearchGrammar(), UserAgent))
      {
        matchDevice = dev;
        break;
      }
    }

    if (matchDevice == null)
    {
      // A user agent with no match is not cached, so each later call scans the whole list again.
      return null;
    }
    addDevCapForDeviceToCache(UserAgent, matchDevice.getDevCaps());
    return (matchDevice.getDevCaps());
  }

  /**
   * Clears the cached user agent lookups
   */
  public void clearCachedLookup()
  {
    synchronized (_cachedLookups)
    {
      _cachedLookups.clear();
    }
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return _devices.toString();
  }

  /**
   * Adds a new entry for this device in the weak hash map
   *
   * @param UserAgent user agent string
   * @param devcap devcap for this user agent
   */
  public void addDevCapForDeviceToCache(final String UserAgent, final DevCapCollection devcap)
  {
    synchronized (_cachedLookups)
    {
      _cachedLookups.put(UserAgent, devcap);
    }
  }

}
