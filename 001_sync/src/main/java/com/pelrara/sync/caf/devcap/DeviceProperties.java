package com.pelrara.sync.caf.devcap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstracts the device based capabilities
 */
public final class DeviceProperties
{
  /** Property values keyed by upper case property name */
  private final Map<String, DevicePropValue> props;

  /**
   * Creates a new DeviceProperties Map containing MaxSize and MaxCount for each
   * property
   * 
   * @param mapSize
   *          how big of map to make
   */
  DeviceProperties(final int mapSize)
  {
    // Access is synchronized both by the wrapper and by explicit blocks on the same map object, so
    // iteration in getSmallestMaxSize is consistent with put.
    props = Collections.synchronizedMap(new HashMap<String, DevicePropValue>(mapSize));
  }

  /**
   * Appends the property name and its capabilities to the local map
   * 
   * @param list
   *          list of node for the property.
   */

  public void add(final NodeList list)
  {
    String propName = null;
    // Integer.MAX_VALUE stands for no limit when the element is absent.
    int MaxSize = Integer.MAX_VALUE;
    int MaxOccur = Integer.MAX_VALUE;
    boolean NoTruncate = false;
    boolean NoMultiline = false;

    for (int i = 0; i < list.getLength(); i++)
    {
      Node currentNode = list.item(i);

      if (currentNode.getNodeName().equalsIgnoreCase("PropName"))
      {
        propName = currentNode.getFirstChild().getNodeValue();
      }
      else if (currentNode.getNodeName().equalsIgnoreCase("MaxSize"))
      {
        // A value that is not a number throws NumberFormatException, which fails the whole device
        // in DevicesCollection.
        MaxSize = Integer.parseInt(currentNode.getFirstChild().getNodeValue());
      }
      else if (currentNode.getNodeName().equalsIgnoreCase("MaxOccur"))
      {
        MaxOccur = Integer.parseInt(currentNode.getFirstChild().getNodeValue());
      }
      else if (currentNode.getNodeName().equalsIgnoreCase("NoTruncate"))
      {
        // The presence of the element sets the flag; its content is not read.
        NoTruncate = true;
      }
      else if (currentNode.getNodeName().equalsIgnoreCase("NoMultiline"))
      {
        NoMultiline = true;
      }
    }
    if (null == propName)
    {
      // Throwing here rejects a property without a name before it is put in the map.
      throw new NullPointerException();
    }

    synchronized (props)
    {
      /* upper case with a fixed locale so the key does not depend on the default locale */
      props.put(propName.toUpperCase(Locale.ENGLISH), new DevicePropValue(MaxSize, MaxOccur, NoTruncate, NoMultiline));
    }
  }

  /**
   * Creates a public method checking a property in a local hashtable.
   * 
   * @param propName
   *          is the name of the property you want to be retrieved
   * @return the device property values or null
   */
  // the key should be case insensitive therefore converting it to upper case
  public DevicePropValue getDeviceProperty(final String propName)
  {
    synchronized (props)
    {
      // A null propName throws NullPointerException here.
      Object retVal = props.get(propName.toUpperCase(Locale.ENGLISH));
      if (retVal instanceof DevicePropValue)
      {
        return (DevicePropValue) retVal;
      }
      return null;
    }

  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    String s;
    synchronized (props)
    {
      s = props.entrySet().toString();
    }
    return s;
  }

  /**
   * @return the smallest MaxSize value (in number of bytes) contained in all of
   *         the {@link com.pelrara.sync.caf.devcap.DevicePropValue DevicePropValue}
   *         elements this <Code> DeviceProperties </Code> instance contains.
   *         <br>
   *         Ex, if this <Code> DeviceProperties </Code> contains two
   *         DevicePropValue with MaxSizes 72 and 256, this method will return
   *         72, if contains only one DevicePropValue, this method return its MaxSize
   */
  public int getSmallestMaxSize()
  {
    int smallestMaxSize = Integer.MAX_VALUE;

    synchronized (props)
    {
      Iterator<DevicePropValue> col = props.values().iterator();
      while (col.hasNext())
      {
        DevicePropValue val = col.next();
        // Example: MaxSizes of 72, 256 and an unset value (Integer.MAX_VALUE) give 72; an empty
        // map gives Integer.MAX_VALUE.
        if (val.getMaxSize() < smallestMaxSize)
        {
          smallestMaxSize = val.getMaxSize();
        }
      }
    }
    return smallestMaxSize;
  }

}
