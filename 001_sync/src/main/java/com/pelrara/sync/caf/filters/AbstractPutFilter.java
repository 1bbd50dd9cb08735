/*
 * Base for upload filters; keeps the filter info typed as PutFilterInfo so subclasses use it
 * without casting.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.util.IEnumObject;

public abstract class AbstractPutFilter extends AbstractFilter {

  protected PutFilterInfo _putFilterInfo;
  
  public AbstractPutFilter(IEnumObject src, PutFilterInfo putFilterInfo) {
    super(src, putFilterInfo);
    this._putFilterInfo = putFilterInfo;
  }
}
