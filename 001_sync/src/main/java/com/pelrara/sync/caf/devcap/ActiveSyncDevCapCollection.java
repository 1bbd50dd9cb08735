package com.pelrara.sync.caf.devcap;

/**
 * This is a class for Outlook/ActiveSync clients. Fields have a fixed size, and
 * truncation and multi line support depend on whether the content type is email.
 */
public final class ActiveSyncDevCapCollection extends DevCapCollection 
{

  /** Size for fields */
  private final int m_maxSize;

  /**
   * Creates new instance of the ActiveSyncDevCapCollection object
   *
   * @param maxSize size for fields.
   */
  public ActiveSyncDevCapCollection(final int maxSize)
  {
    // A negative size is stored as given; the shared instance built by DevCapCollection passes -1,
    // so every size query on it returns -1.
    m_maxSize = maxSize;
  }


  /* (non-Javadoc)
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#getDeviceMaxCount(java.lang.String, java.lang.String)
   */
  @Override
  public int getDeviceMaxCount(final String cttype, final String propName)
  {
    // No occurrence limit is known for any content type, so -1 is returned, the same value the
    // base class gives for an unknown content type.
    return -1;
  }

  /* (non-Javadoc)
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#getDeviceMaxSize(java.lang.String, java.lang.String)
   */
  @Override
  public int getDeviceMaxSize(final String cttype, final String propName)
  {
    // The same size is returned for every content type and property name; the arguments are
    // ignored.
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
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#supportsTruncation(java.lang.String)
   */
  @Override
  public boolean supportsTruncation(final String cttype)
  {
    // Only the one-argument form is fixed to false; the two-argument form below depends on the
    // content type, so callers get different answers depending on which overload they use.
    return false;
  }

  /*
   * Multi Line is supported for everything except email
   * (non-Javadoc)
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#supportsMultiline(java.lang.String, java.lang.String)
   */
  @Override
  public boolean supportsMultiline(final String cttype, final String propName)
  {
    // Comparing with the constant first means a null cttype counts as not email and so returns
    // true instead of throwing.
    return !CTTYPE_EMAIL.equals(cttype);
  }

  /**
   * Truncation is supported only for email
   */
  @Override
  public boolean supportsTruncation(final String cttype, final String propName)
  {
    // A null cttype returns false here.
    return CTTYPE_EMAIL.equals(cttype);
  }

  /*
   * (non-Javadoc)
   * @see com.pelrara.sync.caf.devcap.DevCapCollection#toString()
   */
  @Override
  public String toString()
  {
    return "ActiveSyncDevCapCollection";
  }
}
