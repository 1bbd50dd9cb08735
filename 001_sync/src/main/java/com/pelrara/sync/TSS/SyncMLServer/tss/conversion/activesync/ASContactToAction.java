/*
 * Turns the child nodes of an ActiveSync contact XML element into numbered field/value pairs on an
 * UpdateContact. Each node goes through process, which looks up a handler by tag name in
 * propertyHandlers and falls back to Generic. Generic uses the static _mapping table from tag name
 * to field ID. The special handlers cover birthday, anniversary, picture, categories, children,
 * body and the three email addresses. Each handled tag is removed from the copied ctcap, so
 * clearMissingNodes must run after all nodes are processed: it blanks the fields that ctcap still
 * lists.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;

public class ASContactToAction extends AbstractXToElement
{
  /**
   * Fallback for any node name with no entry in propertyHandlers, including special tags whose
   * handler has already unregistered itself.
   */
  final IActiveSyncFieldHandler genericHandler = new Generic();
  final DeviceType deviceType;
  /**
   * Hours added to each parsed date in parseASDate before year, month and day are extracted; read
   * from configuration once per instance.
   */
  private final int HRS_SHIFT = Configuration.NTS_AS_BDAY_SHIFT.getInt();
  
  /**
   * Set in the constructor before the Email handler is built, because Email reads it while
   * initializing its ids array.
   */
  boolean windowsAS = false;
  
  /**
   * Leaves deviceType null, a case that parseASDate checks for.
   */
  private ASContactToAction() {deviceType = null;}
  
  protected ASContactToAction(UpdateContact _contactObject, Map<String, String> _ctcap, 
      DeviceType _dt)
  {
    contactObject = _contactObject;
    // A private copy, so removals during processing leave the caller's map alone;
    // ConcurrentHashMap also lets removeFromCTCAP run while clearMissingNodes iterates its keys,
    // and rejects null keys or values in _ctcap.
    ctcap = new ConcurrentHashMap<String, String>(_ctcap);
    deviceType = _dt;
    // _dt must be non-null or this line throws NullPointerException.
    windowsAS = deviceType.isWindowsActiveSyncDevice();
    addHandler(Birthday.PROPERTY_ID, new Birthday());
    addHandler(Picture.PROPERTY_ID, new Picture());
    addHandler(Categories.PROPERTY_ID, new Categories());
    addHandler(Body.PROPERTY_ID, new Body());
    addHandler(Anniversary.PROPERTY_ID, new Anniversary());
    addHandler(Children.PROPERTY_ID, new Children());
    // One Email instance is registered under all three address tags, so its setPrimary flag is
    // shared across them.
    Email email = new Email();
    addHandlers(email.getIDs(), email);
    
  }
  
  public static ASContactToAction newInstance(UpdateContact _contactObject, Map<String, String> _ctcap, 
      DeviceType _dt)
  {
    return new ASContactToAction(_contactObject, _ctcap, _dt);
  }
  
  /**
   * adds a field to the contact object
   * @param name the name of the field
   * @param value the raw value of the field to set.
   */
  protected void setNameValuePair(int name, RawValue value, String charset, String encoding)
  {
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                       "ASContactToAction",
                       "setNameValuePair",
                       106,
                       0,
                       "Field = " + name + " [" + charset + "/" + encoding + "]");
    contactObject.addFieldPair(name, value);
    if (charset == null)
    {
      contactObject.addElementAt(5, new RawValue(""));
    }
    else
    {
      contactObject.addElementAt(5, new RawValue(charset));
    }
    if (encoding == null)
    {
      contactObject.addElementAt(6, new RawValue(""));
    }
    else
    {
      contactObject.addElementAt(6, new RawValue(encoding));
    }
  }
  
  /**
   * set the values of a field that are simple and require no special
   * conversion processing.
   * @param name the field name
   * @param node the XML node containing the value
   */
  protected void setSimpleStringValuePair(int name, Node node)
  {
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                         "ASContactToAction",
                         "setSimpleStringValuePair",
                         136,
                         0, node.getTextContent());
    // getTextContent returns the concatenated text of all descendants, not just the first text
    // child.
    String value = node.getTextContent();
    setNameValuePair(name, new RawValue(value), null, null);
  }
  
  /**
   * Passing empty strings gives the same result as passing null, because setNameValuePair turns
   * null into an empty value.
   */
  protected void setBlankValue(int sca)
  {
    RawValue blank = new RawValue("");
    setNameValuePair(sca, blank, "", "");
  }
  
  protected final void addHandlers(String[] ids, IActiveSyncFieldHandler handler)
  {
    // A null array registers nothing; a repeated id replaces the handler registered earlier under
    // it.
    if (ids != null)    for (String s: ids)
      addHandler(s, handler);
  }
    
  protected final void addHandler(String id, IActiveSyncFieldHandler handler)
  {
    propertyHandlers.put(id, handler);
  }

  /**
   * Returns the handler's result; false means Generic met an unmapped element tag or Email
   * received a name it doesn't list.
   */
  public boolean process(Node node)
  {
    String propID = node.getNodeName();    
    IActiveSyncFieldHandler fh = (IActiveSyncFieldHandler)propertyHandlers.get(propID);
    // Special handlers unregister themselves after one use, so a second Birthday node goes to
    // Generic; Birthday is not in _mapping, so that call logs and returns false.
    if (fh != null) return fh.set(node);
    return genericHandler.set(node);
  }
  
  /**
   * The first four removals mean Spouse, AssistantName, ManagerName and, on Windows devices,
   * Picture are never blanked when the device omits them.
   */
  public void clearMissingNodes()
  {
    removeFromCTCAP("Spouse");
    removeFromCTCAP("AssistantName");
    removeFromCTCAP("ManagerName");
    if (deviceType.isWindowsActiveSyncDevice())
    removeFromCTCAP("Picture");
    Iterator<String> ctcapIterator = ctcap.keySet().iterator();
    while (ctcapIterator.hasNext())
    {
      String nodeName = ctcapIterator.next();
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                         "ASContactToAction",
                         "clearMissingNodes",
                         227,
                         0, nodeName);
      if (isSupportedNode(nodeName))
      {
        IActiveSyncFieldHandler fh = (IActiveSyncFieldHandler)propertyHandlers.get(nodeName);
        // Body.clear does nothing, so a missing Body leaves the body field untouched.
        if (fh != null) fh.clear(nodeName);
        else            genericHandler.clear(nodeName);
      }      
    }
  }
  
  protected class Email implements IActiveSyncFieldHandler
  {
    /**
     * The index of each id selects its field in map. On non-Windows devices Email1Address sits at
     * index 2 and maps to -5; on Windows devices it sits at index 1 and maps to -39.
     */
    private final String[] ids = { "Email3Address",
      !windowsAS ? "Email2Address" : "Email1Address",
      !windowsAS ? "Email1Address" : "Email2Address"};
    
    /**
     * The first three entries pair with ids by index; the fourth, which matches the -118 used in
     * clear, receives the primary address.
     */
    private final int[] map = { -44, -39 , -5, -118};
    
    /**
     * Becomes true once field map[3] is written, either with an address in set or as a blank in
     * clear, so that field is written at most once per conversion.
     */
    private boolean setPrimary = false;
    
    public boolean set(Node node)
    {
      int i = 0;
      // Case-insensitive linear search; leaving the loop with i equal to ids.length means the tag
      // is not an email tag.
      for (; i < ids.length && !ids[i].equalsIgnoreCase(node.getNodeName()); i++);
      if (i == ids.length)
      {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                            "ASContactToAction$Email",
                            "set",
                            287,
                            0, node.getNodeName());
        return false;
      }
      String val = node.getTextContent();

        if (null != val)
        {
          // The address is run through AddressCacheManager.decodeILNTMailSubstitution before it is
          // stored.
          val = AddressCacheManager.decodeILNTMailSubstitution(val);
          setNameValuePair(map[i], new RawValue(val), null, null);
          // The first non-empty address in document order becomes primary; if Email3Address "a@x"
          // comes first, it fills both map[0] and map[3], and later addresses don't change map[3].
          if (!setPrimary && val.length() > 0)
          {
            setPrimary = true;
            setNameValuePair(map[3], new RawValue(val), null, null);
          }
        }
        else
        {
          setBlankValue(map[i]);
        }
      
      // Unregistering sends a repeated tag to Generic, and removing it from ctcap keeps
      // clearMissingNodes from blanking the value just set.
      propertyHandlers.remove(ids[i]);
      removeFromCTCAP(ids[i]);
      return true;
    }

    public String[] getIDs()
    {
      return ids;
    }
    
    public void clear(String nodeName)
    {    
      // If no address was set, the primary field is blanked along with the missing slot; an
      // unknown nodeName then affects only the primary field.
      if (!setPrimary)
      {
        setBlankValue(-118);
        setPrimary = true;
      }
      for (int i = 0; i < ids.length; i++)
        if (ids[i].equalsIgnoreCase(nodeName))
        {
          setBlankValue(map[i]);
          return;
        }
    }
  }  
  
  protected interface IActiveSyncFieldHandler
  {
    public boolean set(Node node);
    public void clear(String nodeName);
  }
  
  protected class Generic implements IActiveSyncFieldHandler
  {
    public static final String PROPERTY_ID = "";
    
    /**
     * Mapped tags are stored as plain text; text and comment nodes, such as whitespace between
     * elements, return true without effect; any other unmapped element is logged and returns
     * false.
     */
    public boolean set(Node node)
    {
      // containsKey is case-sensitive, so tag names must match the _mapping keys exactly, unlike
      // the case-insensitive match in Email.
      if (_mapping.containsKey(node.getNodeName()))
      {
        setSimpleStringValuePair(_mapping.get(node.getNodeName()), node);
        removeFromCTCAP(node.getNodeName());
      }
      else if (Node.TEXT_NODE != node.getNodeType() && Node.COMMENT_NODE != node.getNodeType())
      {
        if (XLog.isLoggable(XLog.FINE))
          XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                         "ASContactToAction$Generic",
                         "set",
                         364,
                         0, "Unexpected tag = " + node.getNodeName());
        return false;
      }
      return true;
    }

    public void clear(String nodeName)
    {
      // Unmapped names are only logged; no field is written.
      if (_mapping.containsKey(nodeName))
      {
        setBlankValue(_mapping.get(nodeName));
      }
      else if (XLog.isLoggable(XLog.FINE))
          XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                         "ASContactToAction$Generic",
                         "clear",
                         379,
                         0, "Unexpected tag = " + nodeName);
    }
    
  }
  
  protected class Birthday implements IActiveSyncFieldHandler
  {
    public static final String PROPERTY_ID = "Birthday";
    public boolean set(Node node)
    {
      String date = node.getTextContent();
      // A null value or one shorter than 10 characters is blanked; this also guarantees the
      // substring calls at the end of parseASDate stay in range.
      if (null != date && date.length() >= 10)
      {
        String str = parseASDate(date);
        if (str != null)
          setNameValuePair(-32, new RawValue(str), null, null);
        else
          setBlankValue(-32);
      }
      else
        setBlankValue(-32);
      propertyHandlers.remove(Birthday.PROPERTY_ID);
      removeFromCTCAP(Birthday.PROPERTY_ID);
      return true;
    }

    public void clear(String nodeName)
    {
      setBlankValue(-32);
    }
  }
  
  protected class Picture implements IActiveSyncFieldHandler
  {
    public static final String PROPERTY_ID = "Picture";
    public boolean set(Node node)
    {
      // The raw text content is stored as is, with no decoding.
      setNameValuePair(-55, new RawValue(node.getTextContent()), null, null);
      propertyHandlers.remove(Picture.PROPERTY_ID);
      removeFromCTCAP(Picture.PROPERTY_ID);
      return true;
    }

    public void clear(String nodeName)
    {
      setBlankValue(-55);
    }
  }
  
  protected class Categories implements IActiveSyncFieldHandler
  {
    public static final String PROPERTY_ID = "Categories";
    public boolean set(Node node)
    {
      // Joins the non-empty Category children with commas: Category "Work", Category "", Category
      // "VIP" give "Work,VIP"; with no such children an empty value is written.
      StringBuilder categoryList = new StringBuilder();
      for (int x = 0; x < node.getChildNodes().getLength(); x++)
      {
        Node item = node.getChildNodes().item(x);
        if ("Category".equalsIgnoreCase(item.getNodeName()))
        {
          String categoryStr = item.getTextContent();
          if ((null != categoryStr) && (categoryStr.length() > 0))
          {
            if (categoryList.length() > 0)
              categoryList = categoryList.append(",").append(categoryStr);
            else
              categoryList = categoryList.append(categoryStr);
          }
        }
        else
          if (Node.TEXT_NODE != item.getNodeType() && Node.COMMENT_NODE != item.getNodeType() && XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                           "ASContactToAction$Categories",
                           "set",
                           482,
                           0, "Unexpected tag " + item.getNodeName() + " as a child of tag " + node.getNodeName());
      }
      setNameValuePair(-46, new RawValue(categoryList.toString()), null, null);
      removeFromCTCAP(Categories.PROPERTY_ID);
      // The child tag is removed as well, so clearMissingNodes doesn't pass it to Generic, which
      // would only log it.
      removeFromCTCAP("Category");
      propertyHandlers.remove(Categories.PROPERTY_ID);
      return true;
    }

    public void clear(String nodeName)
    {
      setBlankValue(-46);
    }
  }
  
  protected class Body implements IActiveSyncFieldHandler
  {
    public static final String PROPERTY_ID = "Body";
    public boolean set(Node node)
    {
      Map<String, Object> bodyNodeMap = Util.getChildNodeMap(node);
      Node dataNode = (Node)bodyNodeMap.get("Data");
      Node typeNode = (Node)bodyNodeMap.get("Type");
      // When both Data and Type children exist, only Data's text is stored; a Type other than "1"
      // is logged but still stored; otherwise the whole node's text is used.
      if ((null != dataNode) && (null != typeNode))
      {
        String type = typeNode.getTextContent();
        if (!"1".equals(type) && XLog.isLoggable(XLog.FINE))
          XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                         "ASContactToAction$Body",
                         "set",
                         520,
                         0, "Unexpected data type for contact body. TYPE=" + type);
        setSimpleStringValuePair(-45,dataNode);
      }
      else
        setSimpleStringValuePair(-45,node);      
      propertyHandlers.remove(Body.PROPERTY_ID);
      removeFromCTCAP(Body.PROPERTY_ID);
      return true;
    }

    public void clear(String nodeName)
    {
    }
  }
  
  protected class Anniversary implements IActiveSyncFieldHandler
  {
    public static final String PROPERTY_ID = "Anniversary";
    public boolean set(Node node)
    {
      String date = node.getTextContent();
      if (null != date && date.length() >= 10)
      {
        String str = parseASDate(date);
        if (str != null)
          setNameValuePair(-48, new RawValue(str), null, null);
        else
          setBlankValue(-48);
      }
      else
        setBlankValue(-48);
      propertyHandlers.remove(Anniversary.PROPERTY_ID);
      removeFromCTCAP(Anniversary.PROPERTY_ID);
      return true;
    }

    public void clear(String nodeName)
    {
      setBlankValue(-48);
    }
  }
  
  protected class Children implements IActiveSyncFieldHandler
  {
    public static final String PROPERTY_ID = "Children";
    public boolean set(Node node)
    {
      // Same joining as Categories, over Child elements: Child "Ann", Child "Bo" give "Ann,Bo".
      StringBuilder childrenList = new StringBuilder();
      for (int x = 0; x < node.getChildNodes().getLength(); x++)
      {
        Node item = node.getChildNodes().item(x);
        if ("Child".equalsIgnoreCase(item.getNodeName()))
        {
          String categoryStr = item.getTextContent();
          if ((null != categoryStr) && (categoryStr.length() > 0))
          {
            if (childrenList.length() > 0)
              childrenList = childrenList.append(",").append(categoryStr);
            else
              childrenList = childrenList.append(categoryStr);
          }
        }
        else
          if (Node.TEXT_NODE != item.getNodeType() && Node.COMMENT_NODE != item.getNodeType() && XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                           "ASContactToAction$Children",
                           "set",
                           614,
                           0, "Unexpected tag " + item.getNodeName() + " as a child of tag " + node.getNodeName());
      }
      setNameValuePair(-33, new RawValue(childrenList.toString()), null, null);
      removeFromCTCAP(Children.PROPERTY_ID);
      removeFromCTCAP("Child");
      propertyHandlers.remove(Children.PROPERTY_ID);
      return true;
    }

    public void clear(String nodeName)
    {
      setBlankValue(-33);
    }
  }
  
  /**
   * Returns yyyyMMdd. When deviceType is non-null and its specific type is neither 405 nor 410,
   * the first 16 characters are parsed as GMT and HRS_SHIFT hours are added; with a shift of 2,
   * "1980-05-14T23:00:00.000Z" becomes 1980-05-15 01:00 and yields "19800515". DateFormat.parse
   * ignores text after the pattern.
   */
  final String parseASDate(String date)
  {
    if (null != deviceType && 405 != deviceType.getSpecificDeviceType() && 410 != deviceType.getSpecificDeviceType()) 
    {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm",Locale.ENGLISH);
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      try
      {
        Date dt  = (sdf.parse(date));
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        gc.setTime(dt);
        gc.add(GregorianCalendar.HOUR, HRS_SHIFT);
        // Pads month and day to two digits, so May 5 becomes "05" and "05".
        DecimalFormat df = new DecimalFormat("00");
        //API uses 0-11 for months, compensate that
        String strDate = gc.get(GregorianCalendar.YEAR) + df.format(gc.get(GregorianCalendar.MONTH) + 1) + df.format(gc.get(GregorianCalendar.DAY_OF_MONTH));
        return strDate;
      }
      catch (Exception e)
      {
        if (XLog.isLoggable(XLog.SEVERE))
          XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                          "ASContactToAction",
                          "parseASDate",
                          670,
                          0, e);
      }
    }
    // Reached for excluded or null device types and after a parse failure; it copies the date
    // digits without shifting, so "1980-05-14..." gives "19800514".
    return date.substring(0,4) + date.substring(5,7) + date.substring(8,10);
  }
  
  /**
   * Static table shared by all instances, filled once in the static block and only read
   * afterwards; Generic uses it both to set values and to blank missing tags.
   */
  static final Map<String,Integer> _mapping = new HashMap<String, Integer>();
  static
  {
    _mapping.put("AccountName", -134);
    _mapping.put("AssistantName", -128);
    _mapping.put("AssistnamePhoneNumber", -130);
    _mapping.put("BusinessCity", -15);
    _mapping.put("BusinessFaxNumber", -27);
    _mapping.put("BusinessPostalCode", -17);
    _mapping.put("BusinessState", -16);
    _mapping.put("BusinessStreet", -12);
    _mapping.put("BusinessPhoneNumber", -6);
    _mapping.put("Business2PhoneNumber", -35);
    _mapping.put("BusinessCountry", -18);
    _mapping.put("CarPhoneNumber", -9);
    _mapping.put("CompanyName", -4);
    _mapping.put("CompanyMainPhone", -50);
    _mapping.put("CustomerId", -141);
    _mapping.put("Department", -135);
    _mapping.put("FileAs", -213);
    _mapping.put("FirstName", -2);
    _mapping.put("GovernmentId", -143); 
    _mapping.put("HomeCity", -22);
    _mapping.put("HomeCountry", -25);
    _mapping.put("HomeFaxNumber", -28);
    _mapping.put("HomePhoneNumber", -7);
    _mapping.put("Home2PhoneNumber", -36);
    _mapping.put("HomePostalCode", -24);
    _mapping.put("HomeState", -23);
    _mapping.put("HomeStreet", -19);
    _mapping.put("IMAddress", -29);
    _mapping.put("IMAddress2", -38);
    _mapping.put("IMAddress3", -43);
    _mapping.put("JobTitle", -47);
    _mapping.put("LastName", -1);
    _mapping.put("ManagerName", -154);
    _mapping.put("MiddleName", -3);
    _mapping.put("MobilePhoneNumber", -56);
    _mapping.put("MMS", -170);
    _mapping.put("NickName", -53);
    _mapping.put("OfficeLocation", -158);
    _mapping.put("OtherCity", -104);
    _mapping.put("OtherCountry", -107);
    _mapping.put("OtherPostalCode", -106);
    _mapping.put("OtherState", -105);
    _mapping.put("OtherStreet", -101);
    _mapping.put("PagerNumber", -10);
    _mapping.put("RadioPhoneNumber", -161);
    _mapping.put("Spouse", -31);
    _mapping.put("Suffix", -166);
    _mapping.put("Title", -11);
    _mapping.put("WebPage", -30);
    
    // Yomi Fields
    _mapping.put("YomiFirstName", -184);
    _mapping.put("YomiLastName", -185);
    _mapping.put("YomiCompanyName", -183);
  }
}
