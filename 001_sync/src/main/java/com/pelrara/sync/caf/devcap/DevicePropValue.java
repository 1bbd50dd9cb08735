package com.pelrara.sync.caf.devcap;

/**
 * This represents a single Property and its properties
 *
 */
public final class DevicePropValue
{

  /** Maximum size of an occurrence for this property on device */
  private final int MaxSize;

  /** Maximum number of occurrences for this property on device */
  private final int MaxOccur;

  /** Flag to indicate if element  maxsize is not met then truncation is not supported. */
  private final boolean NoTruncate;

  /** Flag to indicate  if the SyncAdapter can send multiline data */
  private final boolean NoMultiline;

  /**
   * Creates an new instance of the DevicePropValue object.
   * @param MaxSize size of the field in the property
   * @param MaxOccur number of occurances of this field
   * @param NoTruncate flag to indicate if truncation is supported
   * @param NoMultiline flag to indicate if the device supports multiline fields
   */
  public DevicePropValue(final int MaxSize, final int MaxOccur, final boolean NoTruncate, final boolean NoMultiline)
  {
    // A value of Integer.MAX_VALUE in either size field means the device file gave no limit.
    this.MaxOccur = MaxOccur;
    this.MaxSize = MaxSize;
    this.NoTruncate = NoTruncate;
    this.NoMultiline = NoMultiline;
  }
 
  /**
   * @return MaxOccur 
   */
  public int getMaxOccur()
  {
    return MaxOccur;
  }

  /**
   * @return MaxSize 
   */
  public int getMaxSize()
  {
    return MaxSize;
  }

  /**
   * @return NoTruncate
   */
  public boolean isNoTruncate()
  {
    return NoTruncate;
  }

  /**
   * @return NoMultiline 
   */
  public boolean isNoMultiline()
  {
    return NoMultiline;
  }
  
  /**
   * @return representation of this instance. 
   */
  @Override
  public String toString()
  {
    // Used in log output through the toString of the enclosing collections.
    return "MaxSize:" + MaxSize + " MaxOccur:" + MaxOccur
      + " NoTruncate:" + NoTruncate + " NoMultiline:" + NoMultiline;
  }
}
