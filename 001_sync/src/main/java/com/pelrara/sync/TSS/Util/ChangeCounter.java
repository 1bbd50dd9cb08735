package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;

/**
 * Per-folder change tallies for one device and data type; the counters are unsynchronized.
 */
public final class ChangeCounter
{
  private int inserts;
  private int updates;
  private int deletes;
  private int statusFlags;
  private final String data_type, data_folder, device_name;
  private final int data_typeID;
  /**
   * Creates a new ChangeCounter Object with origininal DCT Type and Folder.
   * 
   * @param aNewDeviceName Device Name
   * @param aNewType Original DCT/DataType
   * @param aNewFolder original DCT Folder
   */
  public ChangeCounter( final String aNewDeviceName, final String aNewType, final String aNewFolder )
    {
      data_type = aNewType;
      // The type ID is fixed at construction, so it cannot go out of step with data_type.
      data_typeID = ActionConversion.oldToNewType( aNewType );
      data_folder = aNewFolder;
      device_name = aNewDeviceName;
      inserts = 0;
      updates = 0;
      deletes = 0;
    }
  
  /**
   * Increment Insert Count
   * 
   */
   public void incInsertCnt() { inserts++; }
   /**
    * Increment Update Count
    */
   public void incUpdateCnt() { updates++; }
   /**
    * Increment Delete Count
    */
   public void incDeleteCnt() { deletes++; }
   
   public void incStatusFlagsCnt() { statusFlags++; }
   
   /**
    * Get Insert Count
    * @return Integer Insert Count
    */
  public int getInsertCnt() { return inserts; }
  /**
   * Get Real Update Count
   * @return Real Update Count, masked with 0x1 for type ID -253
   */
  public int getUpdateRealCnt() 
  { 
	  int realUpdateCount = updates;
	  
	  if( ActionConstants.FIELD_TYPE_DEVICE_PREFERENCE_ID == getTypeID() )
	  {
		  // For type ID -253 only the low bit of updates counts, so the result is 0 or 1; for
		  // example, 3 updates give 1 and 4 give 0.
		  realUpdateCount = updates &  0x1;
	  }
	  
	  return realUpdateCount;
  }
  
  /**
   * Get Update Count
   * @return Integer Update Count
   */
  public int getUpdateCnt() { return updates; }
  /**
   * Get Delete Count
   * @return Integer Delete Count
   */
  public int getDeleteCnt() { return deletes; }
  
  public int getStatusFlagsCnt() { return statusFlags; }

  /**
   * Get Total number of Records
   * 
   * @return total number of changes
   */
  public int getRecordCnt() { return inserts + getUpdateRealCnt() + deletes + statusFlags; }
  
  /**
   * Explicitly set Insert Count
   * @param aNewInsertCount New Insert Counter
   */
  public void setInsertCnt( final int aNewInsertCount ) { inserts = aNewInsertCount; }
  /**
   * Explicitly set Updaet Counter
   * 
   * @param aNewUpdtCount New Update Counter
   */
   public void setUpdateCnt( final int aNewUpdtCount ) { updates = aNewUpdtCount; }
   /**
    * Explicitly set Delete Counter
    * @param aNewDelCount New Delete Counter
    */
   public void setDeleteCnt( final int aNewDelCount ) { deletes = aNewDelCount; }
   public void setStatusFlagsCnt( final int aNewStatusFlagsCnt ) { statusFlags = aNewStatusFlagsCnt; }
   
   /**
    * Get Folder
    * @return Folder
    */
  public String getFolder() { return data_folder; }
  /**
   * Get Data DTYPE type
   * 
   * @return DTYPE type String
   */
  public String getType() { return data_type; }
  /**
   * Get Backend Database ID type
   * 
   * @return Backend DB ID type
   */
  public int getTypeID() { return data_typeID; }
  
  @Override
  public String toString() 
  {
    // The type and folder are joined with no separator between them.
    return 
      data_type + data_folder + " INS: " + inserts + " UPD: " + getUpdateRealCnt() + " DEL: " + deletes + " FLG: " + statusFlags;  
  }

public String getDeviceName() {
	return device_name;
}

} // class ChangeCounter
