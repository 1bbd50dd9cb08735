/*
 * Abstract, Cloneable holder of public fields describing one GUID map row.
 */
package com.pelrara.sync.db;

public abstract class GuidMapResultSet implements Cloneable
{
	public long cafGUID;
	public String guid;
	public long tsAccountID;
	public int infotype;
	public String folder;
	public int fcount;
}
