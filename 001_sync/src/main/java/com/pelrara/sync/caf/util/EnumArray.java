/*
 * Walks an array or a list in order, one element per call. generate returns that element, and Next
 * writes it into the first chunk slot and returns 1. Both return their end value once the source
 * runs out.
 */
package com.pelrara.sync.caf.util;

import java.util.List;

public class EnumArray implements IEnumObject {
	private List<Object>objList = null;
	private Object [] objArr = null;
	private int index;
	private final int maxIndex;

	public EnumArray(Object [] _objArr) {
		objArr = _objArr;
		index = -1;
		maxIndex = objArr.length - 1;
	}

	public EnumArray(List<Object> _objList) {
		objList = _objList;
		index = -1;
		maxIndex = objList.size() - 1;
	}

	public Object generate() {
		index++;
		// Both methods advance the same index, which starts at -1. Mixing calls to them hands out
		// each element only once, and an empty source ends on the first call.
		if(index > maxIndex)
		{
			return null;
		}
		if (objList != null)
		{
			return objList.get(index);
		}
		if (objArr != null)
		{
			return objArr[index];
		}
		return null;
	}

	@Override
	public int Next(Object[] chunk)
	{
		index++;
		if(index > maxIndex)
		{
			return 0;
		}
		if (objList != null)
		{
			chunk[0] = objList.get(index);
		} else if (objArr != null)
		{
			chunk[0] = objArr[index];
		} else
		{
			chunk[0] = null;
		}
		return 1;
	}
}
