/*
 * A batch source: Next fills the given array and returns how many slots it filled.
 */
package com.pelrara.sync.caf.util;

import com.pelrara.sync.caf.CAFException;

public interface IEnumObject {
	int Next(Object[] results) throws CAFException;

}
