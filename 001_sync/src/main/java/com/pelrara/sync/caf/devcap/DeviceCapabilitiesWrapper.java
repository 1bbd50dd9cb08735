package com.pelrara.sync.caf.devcap;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFNestedException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * This reads the device capabilities XML file and initializes the static variables for it
 *
 */
public final class DeviceCapabilitiesWrapper
{
  /**
   * The singleton instance
   */
  private static DeviceCapabilitiesWrapper _instance = new DeviceCapabilitiesWrapper();

  /**
   * The devices read from the device capabilities file
   */
  private DevicesCollection _devCollection;

  /**
   * Return a instance of DeviceCapabilitiesWrapper object
   *
   * @return DeviceCapabilitiesWrapper instance
   */
  public static DeviceCapabilitiesWrapper getInstance()
  {
    // The instance is created eagerly, but the collection stays null until startup is called.
    return _instance;
  }

  /**
   * Constructs a new instance of this object.
   */
  private DeviceCapabilitiesWrapper()
  {
  }

  /**
   * This reads the device capabilities file and stores it for further use
   *
   * @throws CAFException
   */
  public void startup() throws CAFException
  {
    String methodName = "startup";
    if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLentering("com.pelrara.sync.caf.devcap", "DeviceCapabilitiesWrapper", methodName, 52, 0);
    }

    // This runs before any file access, so the status message is set even if loading fails.
    MainTaskUtil.setInitializationStatusMessage(null, true);


    /*
     * Handle the device capabilities file
     */
    String xmlFile;
    xmlFile = new StringBuilder()
      .append(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString())
      .append("/")
      .append("Devices.xml")
      .toString();

    // This is always true, because the builder never returns null; the parse always runs.
    if (xmlFile != null)
    {

      try
      {
        // The collection is replaced only on success; if parsing fails, the previous collection is
        // kept and the error is wrapped.
        _devCollection = new DevicesCollection(xmlFile);
      }
      catch (FileNotFoundException e)
      {
        throw new CAFNestedException(e.toString(), e);
      }
      catch (SAXException e)
      {
        throw new CAFNestedException(e.toString(), e);
      }
      catch (IOException e)
      {
        throw new CAFNestedException(e.toString(), e);
      }
    }

    if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLexiting("com.pelrara.sync.caf.devcap", "DeviceCapabilitiesWrapper", methodName, 79, 0,
                        _devCollection == null ? "_devCollection=null" : _devCollection.toString());
    }
  }

  /**
   * Replaces the instance with a fresh one for debugging
   */
  public static void debugStartup()
  {
    // The new instance has no collection, so getDevCollection returns null until startup runs on
    // it; references obtained earlier still point at the old instance.
    _instance = new DeviceCapabilitiesWrapper();
  }

  /**
   * Shuts down this object.
   *
   * @param msTimeToWait how many milliseconds have before it should complete.  A negative value implies the shutdown
   *     is allowed to take as long as it needs.
   */
  public void shutdown(final long msTimeToWait)
  {
    // The wait time is ignored; after this call, getDevCollection returns null until startup runs
    // again.
    _devCollection = null;
  }

  /**
   * Returns the _devCollection
   *
   * @return _devCollection
   */
  public DevicesCollection getDevCollection()
  {
    return _devCollection;
  }

  /**
   * Sets the _devCollection
   *
   * @param dc The collection to set
   */
  public void setDevCollection(final DevicesCollection dc)
  {
    _devCollection = dc;
  }

}
