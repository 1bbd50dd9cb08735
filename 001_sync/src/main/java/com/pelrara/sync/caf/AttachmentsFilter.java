/*
 * Answers three attachment questions for sync from a parsed FilterString and an administrator size
 * cap: whether attachments are included, the largest size allowed in bytes, and whether a file
 * type is accepted. Each query looks either at the single filter or at the top-level entries of a
 * compound filter. It takes the first entry with the type code it needs (2 for inclusion, 1 for
 * size, 0 for file type) and stores the answer in a cache field, so later calls skip the walk. A
 * null filterString, from a null or unparsable source, means no attachments. Custom serialization
 * writes only filterString, isActive and adminMaxSize.
 */
package com.pelrara.sync.caf;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AttachmentsFilter implements Serializable
{
  private static final long serialVersionUID = -3594906397355766091L;
  private FilterString filterString = new FilterString();
  private boolean isActive = true;
  /**
   * Held in bytes, because the constructors take kilobytes and multiply by 1024, so the default
   * MAX_SIZE of 20480 becomes 20971520. With the no-argument constructor it stays 0, which makes
   * getMaxSize return 0.
   */
  private int adminMaxSize = 0;
  /**
   * Cache fields stay null until their query first works out a value.
   */
  private Integer cachedMaxSize = null;
  private Set<String> cachedFileTypes = null;
  private Boolean cachedIncludeAttachments = null;
  /**
   * Default admin limit in kilobytes, used by the one-argument constructor.
   */
  public static final int MAX_SIZE = 20480;

  public AttachmentsFilter() {
  }
  public AttachmentsFilter(String filterStringSource) {
    this(filterStringSource, MAX_SIZE);
  }

  public AttachmentsFilter(String filterStringSource, int adminDefinedMaxSize) {
    this.adminMaxSize = (adminDefinedMaxSize * 1024);

    // A parse failure does not leave the constructor: it is logged and sets filterString to null,
    // the same state a null source gives.
    try
    {
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.caf", "AttachmentsFilter", "<init>", 90, 0, "Attempting to parse attachment filter string: " + filterStringSource + " with AdminMax:" + this.adminMaxSize + " bytes");
      if (filterStringSource != null) {
        this.filterString = new FilterString(filterStringSource);
      } else {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.caf", "AttachmentsFilter", "<init>", 101, 0, "Passed Filter is null");
        this.filterString = null;
      }
    } catch (Exception e) {
      this.filterString = null;
      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.caf", "AttachmentsFilter", "<init>", 109, 0, "Couldn't parse attachment filter", e);
    }
  }

  public boolean getAttachments()
  {
    boolean retValue = false;

    if (this.filterString == null) {
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.caf", "AttachmentsFilter", "getAttachments", 126, 0, "filterString is null, so defaulting to no attachment behavior.");
      retValue = false;
    } else if (this.cachedIncludeAttachments != null)
    {
      retValue = this.cachedIncludeAttachments.booleanValue();
    }
    else {
      // For a compound filter only top-level plain filters are checked, and the first one of type
      // 2 decides; nested compound entries are skipped.
      if (this.filterString.getType())
      {
        FilterString[] filterStrings = this.filterString.getCompoundFilter().getFilterString();
        for (int i = 0; i < filterStrings.length; i++) {
          if ((filterStrings[i].getType()) || (filterStrings[i].getFilter().getType() != 2))
            continue;
          this.cachedIncludeAttachments = valueOf(filterStrings[i].getFilter().getAttachments());
          break;
        }
      }
      else if (this.filterString.getFilter().getType() == 2) {
        this.cachedIncludeAttachments = valueOf(this.filterString.getFilter().getAttachments());
      }

      // If nothing matched, the cache stays null, so the search runs again on every call and the
      // answer stays false.
      if (this.cachedIncludeAttachments != null)
        retValue = this.cachedIncludeAttachments.booleanValue();
      else {
        retValue = false;
      }
    }

    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLexiting("com.pelrara.sync.caf", "AttachmentsFilter", "getAttachments", 174, 0, retValue);
    return retValue;
  }

  public FilterString getFilterString() {
    return this.filterString;
  }

  public long getMaxSize(DeviceType devType)
  {
      if (this.filterString == null) {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLexiting("com.pelrara.sync.caf", "AttachmentsFilter", "getMaxSize", 199, 0, "ret=" + this.adminMaxSize, "no filter, so no attachments");
        return this.adminMaxSize;
      }
      // This check comes before the cache, so a zero admin limit always yields 0 whatever the
      // filter says.
      if (0 == this.adminMaxSize) {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLexiting("com.pelrara.sync.caf", "AttachmentsFilter", "getMaxSize", 206, 0, "ret=" + this.adminMaxSize, "admin max size is zero, so no attachments");
        return this.adminMaxSize;
      }

      // The cached value is set by the device type of the first call that reaches the computation;
      // later calls return it whatever devType they pass.
      if (this.cachedMaxSize != null) {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLexiting("com.pelrara.sync.caf", "AttachmentsFilter", "getMaxSize", 212, 0, "ret=" + this.cachedMaxSize.intValue(), "cached");
        return this.cachedMaxSize.intValue();
      }

      int userValue = this.adminMaxSize;
      if (this.filterString.getType()) {
        CompoundFilter compoundFilter = this.filterString.getCompoundFilter();
        FilterString[] filterStrings = compoundFilter.getFilterString();
        for (int i = 0; i < filterStrings.length; i++) {
          if ((filterStrings[i].getType()) || (filterStrings[i].getFilter().getType() != 1))
            continue;
          // The filter size is in kilobytes; a size of 512 gives 524288 bytes.
          userValue = filterStrings[i].getFilter().getSize() * 1024;
          break;
        }
      }
      else if (this.filterString.getFilter().getType() == 1) {
        userValue = this.filterString.getFilter().getSize() * 1024;
      }

      // A negative filter size, such as -1, falls back to the admin limit.
      if (userValue <= -1) {
        userValue = this.adminMaxSize;
      }
      // Symbian and Windows Mobile devices never exceed the admin limit
      if ((null != devType) && ((devType.isSymbianDevice()) || (devType.isWMDevice())))
        this.cachedMaxSize = Integer.valueOf(Math.min(userValue, this.adminMaxSize));
      else {
        // With a null devType or any other device type, the filter value is used even when it is
        // larger than the admin limit.
        this.cachedMaxSize = Integer.valueOf(userValue);
      }
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.caf", "AttachmentsFilter", "getMaxSize", 270, 0, "ret=" + this.cachedMaxSize.intValue(), "adminMaxSize=" + this.adminMaxSize, "userValue=" + userValue, "filterString=" + this.filterString);
      }

      return this.cachedMaxSize.intValue();
  }

  public boolean isAcceptableType(String fileType)
  {
    boolean retValue = false;
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.caf", "AttachmentsFilter", "isAcceptableType", 287, 0, fileType);
    }

    if (this.filterString == null)
      retValue = false;
    else if (this.cachedFileTypes != null)
    {
      // An empty cached set means no type restriction, so every type is accepted.
      if (!this.cachedFileTypes.isEmpty())
        retValue = this.cachedFileTypes.contains(fileType.toLowerCase(Locale.ENGLISH));
      else {
        retValue = true;
      }
    }
    else
    {
      if (this.filterString.getType()) {
        this.cachedFileTypes = new HashSet<>();
        FilterString tmp = this.filterString;
        FilterString[] filterStrings = tmp.getCompoundFilter().getFilterString();

        // The walk stops at the first entry that is either a nested compound filter or a type-0
        // filter. A nested compound filter's whole set replaces the cache, and a type-0 filter
        // adds its one lower-cased value; other entries are skipped.
        for (int i = 0; i < filterStrings.length; i++) {
          if (filterStrings[i].getType())
          {
            this.cachedFileTypes = filterStrings[i].getCompoundFilter().toHashSet();
            break;
          }

          if (filterStrings[i].getFilter().getType() == 0) {
            this.cachedFileTypes.add(filterStrings[i].getFilter().getCompValue().toLowerCase());
            break;
          }
        }
      } else {
        // A single type-0 filter with a null value leaves an empty set, which accepts every type.
        if (this.filterString.getFilter().getType() == 0) {
          this.cachedFileTypes = new HashSet<>();
          if (this.filterString.getFilter().getCompValue() != null)
            this.cachedFileTypes.add(this.filterString.getFilter().getCompValue().toLowerCase());
        }
        else {
          // A single filter of another type leaves the cache null, so this branch runs again on
          // each call and every type is accepted.
          retValue = true;
        }
      }
      if ((this.cachedFileTypes == null) || (this.cachedFileTypes.isEmpty()))
        retValue = true;
      else {
        // Matching ignores case: a cached pdf matches an argument of PDF.
        retValue = this.cachedFileTypes.contains(fileType.toLowerCase(Locale.ENGLISH));
      }
    }
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLexiting("com.pelrara.sync.caf", "AttachmentsFilter", "isAcceptableType", 355, 0, retValue);
    return retValue;
  }

  public boolean isActive() {
    return this.isActive;
  }

  /**
   * False only when the source was null or failed to parse; the no-argument constructor gives
   * true.
   */
  public boolean notNull() {
    return this.filterString != null;
  }

  /**
   * Only filterString, isActive and adminMaxSize are serialized; the cached results are worked out
   * again after reading.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    this.filterString = ((FilterString)in.readObject());
    this.isActive = in.readBoolean();
    this.adminMaxSize = in.readInt();
  }

  public void setActive(boolean active) {
    this.isActive = active;
  }

  public int getAdminMaxSize() {
    return this.adminMaxSize;
  }

  /**
   * Returns "null" when filterString is null.
   */
  public String toString() {
    return String.valueOf(this.filterString);
  }

  /**
   * Writes filterString, isActive and adminMaxSize in the same order that readObject reads them,
   * so the two must change together.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(this.filterString);
    out.writeBoolean(this.isActive);
    out.writeInt(this.adminMaxSize);
  }

  /**
   * Returns the shared Boolean constants rather than new objects, for storing in the cache field.
   */
  public Boolean valueOf(boolean bool) {
    return bool ? Boolean.TRUE : Boolean.FALSE;
  }

}
