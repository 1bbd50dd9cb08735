package com.pelrara.sync.TSS.SyncMLServer.imc;

/**
 * A property of a vCard 3.0 / 4.0 or iCalendar object, as read and written by IParser and
 * IParserv4.
 *
 * A <code>Property</code> is a name-value pair that may have parameters; a parameter with
 * several values is held as several parameters of the same name.
 */
public class IProperty extends Property
{
  /**
   * Creates a new Property
   *
   * @param group The Property's group
   * @param name The Property's name
   * @param parameters The Property's parameters
   * @param value The Property's value
   */
  public IProperty(DataObject container, String group, String name, Parameter[] parameters, String value)
  {
    // Parameters, when given, are copied one by one into the property's own list, so the caller
    // may reuse the array afterwards.
    super(container, group, name, parameters, value);
  }

  /**
   * Creates a new IProperty without a group or parameters
   *
   * @param name The property's name
   * @param value The property's value
   */
  public IProperty(DataObject container, String name, String value)
  {
    // Group and parameters are null, so toString writes only the name, a colon and the value.
    this(container, null, name, null, value);
  }

  /**
   * Creates a new IProperty without a group, parameters, or value.  Values
   * can be added with setValue, and parameters can be added with addParameter.
   *
   * @param name The property's name
   */
  public IProperty(DataObject container, String name)
  {
    // The value stays null until setValue is called; toString would write the text null after the
    // colon until then.
    this(container, null, name, null, null);
  }
}
