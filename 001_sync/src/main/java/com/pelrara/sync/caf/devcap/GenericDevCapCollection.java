package com.pelrara.sync.caf.devcap;

/**
 * This is a generic class for all windows mobile clients
 */
public final class GenericDevCapCollection extends DevCapCollection
{
  /** Max size for the property value */
  private final int m_maxSize;

  /**
   * Creates new instance of GenericDevCapCollection object
   *
   * @param maxSize the max size to set
   */
  public GenericDevCapCollection(final int maxSize)
  {
    // The shared instance created in DevCapCollection uses -1, and every size query on it returns
    // that value.
    m_maxSize = maxSize;
  }

  /* (non-Javadoc)
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#getDeviceMaxCount(java.lang.String, java.lang.String)
   */
  @Override
  public int getDeviceMaxCount(final String cttype, final String propName)
  {
    return -1;
  }

  /* (non-Javadoc)
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#getDeviceMaxSize(java.lang.String, java.lang.String)
   */
  @Override
  public int getDeviceMaxSize(final String cttype, final String propName)
  {
    return m_maxSize;
  }

  /* (non-Javadoc)
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#getSmallestMaxSize(java.lang.String)
   */
  @Override
  public int getSmallestMaxSize(final String cttype)
  {
    return m_maxSize;
  }

  /*
   * Always return false for Truncation
   * (non-Javadoc)
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#supportsTruncation(java.lang.String, java.lang.String)
   */
  @Override
  public boolean supportsTruncation(final String cttype, final String propName)
  {
    // Unlike the base class, which allows truncation, and unlike ActiveSyncDevCapCollection, which
    // allows it for email, this class always returns false for every content type. The
    // one-argument form is not overridden and still returns true.
    return false;
  }


  /*
   * Always return false for Multi Line
   * (non-Javadoc)
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#supportsMultiline(java.lang.String, java.lang.String)
   */
  @Override
  public boolean supportsMultiline(final String cttype, final String propName)
  {
    // Multiline is refused for every content type and property.
    return false;
  }

  /*
   * (non-Javadoc)
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#toString()
   */
  @Override
  public String toString()
  {
    return "GenericDevCapCollection";
  }
}
