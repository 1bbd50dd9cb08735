package com.pelrara.sync.caf.util;

import java.util.ArrayList;
import java.util.Iterator;

/** Class to convert between java Enumeration and Iterator to IEnumObject interfaces
 */
public class EnumOnEnumerator implements IEnumObject {
	protected Iterator<Object> enumeration;

	/** constructor taking array of objects
	 * @param lObjects array of object
	 */
	public EnumOnEnumerator(Object[] lObjects)
	{
		// Copies references into a new list, so later changes to the array do not affect this
		// enumeration.
		int count = lObjects.length;
		ArrayList<Object> pVec = new ArrayList<Object>(count);
		for(int i = 0;i < count;i++) {
			pVec.add(lObjects[i]);
		}
		enumeration = pVec.iterator();
	}

	/** constructor taking an iterator
	 * @param aEnum an iterator
	 */
	public EnumOnEnumerator(Iterator<Object> aEnum)
	{
		enumeration = aEnum;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sync.caf.util.IEnumObject#Next(java.lang.Object[])
	 */
	@Override
	public int Next(Object[] chunk)
	{
		int count=chunk.length;
		int pos=0;
		// Returns fewer than chunk.length only when the iterator is exhausted.
		while(pos < count && enumeration.hasNext()) {
			chunk[pos++] = enumeration.next();
		}
		return pos;
	}
}
