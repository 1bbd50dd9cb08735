/*
 * Holds a fixed pair of a MappedURI and a database UID; toString joins both and needs a non-null
 * MappedURI.
 */
package com.pelrara.sync.caf;

public class BackendDBInfo
{
  private final MappedURI _muri;
  private final long _databaseUID;

  public BackendDBInfo(MappedURI muri, long databaseUID)
  {
    this._muri = muri;
    this._databaseUID = databaseUID;
  }

  public MappedURI getMappedURI() {
    return this._muri;
  }

  public long getDatabaseUID() {
    return this._databaseUID;
  }

  public String toString() {
    return "MappedURI=" + this._muri.toString() + " and DatabaseUID=" + this._databaseUID;
  }
}
