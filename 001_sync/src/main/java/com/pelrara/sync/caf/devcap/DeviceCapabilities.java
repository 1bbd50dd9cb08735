package com.pelrara.sync.caf.devcap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is an encapsulation of DeviceCapabilities for each device
 * device capacity element(ctcap) contains the information for maximum size
 * for email, contact and calendar
 */
public final class DeviceCapabilities
{

  /** Canonical Content Type */
  private String cttype;

  /** 
   * Device Properties
   */
  private final DeviceProperties props = new DeviceProperties(10);

  /**
   * Obtains the capability type and creates a list of properties
   *@param ctcapNode the node for the ctcap entry.
   */
  public DeviceCapabilities(final Node ctcapNode) 
  {
    // Child nodes include text and whitespace nodes; only elements named CTType or Property, in
    // any case, are used.
    NodeList nodes = ctcapNode.getChildNodes();
    for (int i = 0; i < nodes.getLength(); ++i)
    {
      Node currentNode = nodes.item(i);
      if (currentNode.getNodeName().equalsIgnoreCase("CTType"))
      {
        // If there are several CTType children, the last one wins; if there is none, the type
        // stays null. A CTType element with no child throws NullPointerException.
        cttype = currentNode.getFirstChild().getNodeValue();
      }
      else if (currentNode.getNodeName().equalsIgnoreCase("Property"))
      {
        // A Property child without a PropName causes add to throw NullPointerException, which
        // aborts construction of this object.
        props.add(currentNode.getChildNodes());
      }
    }
  }

  /**
   * @return the cttype
   */
  public String getCttype()
  {
    return cttype;
  }

  /**
   * This method for checking a property in DeviceProperties hashtable 
   * calls the {@link com.pelrara.sync.caf.devcap.DeviceProperties#getDeviceProperty(String) getDeviceProperty}
   *  method of the DeviceProperties class.
   * @param propName is the name of the property you want to retrieve
   * @return DevicePropValue is the properties associated with Canonical Property Name
   */
  public DevicePropValue getDeviceProperty(final String propName)
  {
    return props.getDeviceProperty(propName);
  }

  /**
   * @return representation of this instance.
   */
  @Override
  public String toString()
  {
    return cttype + props.toString();
  }

  /**
   * There is a method in DeviceProperty which can be used to obtain MaxSize, this is to hide 
   * implementation from the users and provides an easier access to these values
   * @param propName the property name.
   * @return -1 if the property does not exist, otherwise its MaxSize.
   */
  public int getDevicePropertyMaxSize(final String propName)
  {
    // The name lookup ignores case, because the keys are stored in upper case.
    DevicePropValue pr = props.getDeviceProperty(propName);
    if (pr == null)
    {
      return -1;
    }
    // A property given without MaxSize returns Integer.MAX_VALUE, not -1, so -1 here means only
    // that the property is missing.
    return pr.getMaxSize();
  }

  /**
   * There is a method in DeviceProperty which can be used to obtain the maximum number of an occurrence, this is to hide
   * implementation from the users and provides an easier access to these values
   * @param propName the property name.
   * @return -1 if the property does not exist, otherwise its MaxOccur.
   */
  public int getDevicePropertyMaxCount(final String propName)
  {
    DevicePropValue pr = props.getDeviceProperty(propName);
    if (pr == null)
    {
      return -1;
    }
    // A property given without MaxOccur likewise returns Integer.MAX_VALUE.
    return pr.getMaxOccur();
  }
  
  /**
   * @see com.pelrara.sync.caf.devcap.DeviceProperties#getSmallestMaxSize()
   * @return int maximum size.
   */
  public int getSmallestMaxSize()
  {
    // Returns Integer.MAX_VALUE when no properties were declared.
    return props.getSmallestMaxSize();
  }
  
  /**
   * Function works in pretty much the same way as the one for MaxSize, it simply
   * Returns a boolean based on presence of the property
   * @param propName the property name.
   * @return NoTruncate flag if present, false.
   */
  public boolean getDevicePropertyNoTruncate(final String propName)
  {
    DevicePropValue pr = props.getDeviceProperty(propName);
    
    if (pr == null)
    {
      // A missing property counts as truncatable.
      return false;
    }
    
    return pr.isNoTruncate();    
  }
  
  /**
   * Function works in pretty much the same way as the one for MaxSize, it checks to see 
   * if the property exists and returns the value of the Multiline flag.
   * @param propName the property name.
   * @return NoMultiline flag if present, false. 
   */
  public boolean getDevicePropertyNoMultiline(final String propName)
  {
    DevicePropValue pr = props.getDeviceProperty(propName);
    
    if (pr == null)
    {
      // A missing property counts as allowing multiline data.
      return false;
    }
    
    return pr.isNoMultiline();    
  }
}
