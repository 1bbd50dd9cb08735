package com.pelrara.sync.TSS.SyncMLServer.imc;

/**
 * A vObject transport property
 *
 * A <code>Property</code> is a name-value pair that may have parameters.
 * Its value can be any String.
 */
public class VProperty extends Property
{
  /**
   * Creates a new Property
   *
   * @param group The Property's group
   * @param name The Property's name
   * @param parameters The Property's parameters
   * @param value The Property's value
   */
  public VProperty(DataObject container, String group, String name, Parameter[] parameters, String value)
  {
    // Each property holds a reference to the DataObject that contains it, and the parser passes
    // the object being built.
    super(container, group, name, parameters, value);
  }

  /**
   * Creates a new VProperty without a group
   *
   * @param name The property's name
   * @param value The property's value
   */
  public VProperty(DataObject container, String name, String value)
  {
    // No group and no parameters. The value may be null and can be set later.
    this(container, null, name, null, value);
  }

  /**
   * Creates a new VProperty without a group, parameters, or value.  Values
   * can be added with setValue, and parameters can be added with addParameter.
   *
   * @param name The property's name
   */
  public VProperty(DataObject container, String name)
  {
    this(container, null, name, null, null);
  }
}
