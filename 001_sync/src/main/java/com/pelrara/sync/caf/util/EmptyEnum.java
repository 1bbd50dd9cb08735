package com.pelrara.sync.caf.util;

/** class for an empty enumeration
 */
public class EmptyEnum implements IEnumObject {
	@Override
	public int Next(Object[] chunk)
	{
		// Always reports zero objects, so a consumer ends on its first read.
		return 0;
	}
}
