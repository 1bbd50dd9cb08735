package com.pelrara.sync.servlet;

import java.io.Serializable;

/**
 * Information about a document being streamed up to us.
 */
public class StreamedDataInfo
 implements Serializable
{
  private static final long serialVersionUID = -5792666584837171097L;
  private static final String CLASS_NAME = "StreamedDataInfo"; //$NON-NLS-1$
  
  /**
   * NONE is the default encoding until setDataEncoding is called.
   */
  public enum eEncoding {NONE, BASE64};
  
  // The key used to get at the data
  private byte key[] = null;
  // The RefId for the data
  private String refId = null;
  // The size of the data
  private int dataSize = 0;
  // The data encoding
  private eEncoding dataEncoding = eEncoding.NONE;
  // Indicates whether we are dealing with a partial or a complete streaming document
  private boolean streamingCompleted = false;
  // The file unid if this is an attachment
  private String unid = null;
  // Whether we're dealing with an attachment
  private boolean isAttachment = true;
  // The data type
  private String type = null;
  // The user ID
  private String userId = null;
  // The device ID
  private String deviceId = null;
  
  /** 
   * Method will get the key for the data
   * @return the key
   */
  public byte[] getKey()
  {
    // The array is returned as held, with no copy, so changes by the caller show up in this
    // object.
    return key;
  }
  public void setKey(byte[] key)
  {
    // The array is stored as given, with no copy.
    this.key = key;
  }
  /**
   * @return the dataSize
   */
  public int getDataSize()
  {
    return dataSize;
  }
  /**
   * @param dataSize the dataSize to set
   */
  public void setDataSize(int dataSize)
  {
    this.dataSize = dataSize;
  }
  /**
   * @return the refId
   */
  public String getRefId()
  {
    return refId;
  }
  /**
   * @param refId the refId to set
   */
  public void setRefId(String refId)
  {
    this.refId = refId;
  }
  /**
   * @return the dataEncoding
   */
  public eEncoding getDataEncoding()
  {
    return dataEncoding;
  }
  /**
   * @param dataEncoding the dataEncoding to set
   */
  public void setDataEncoding(eEncoding dataEncoding)
  {
    this.dataEncoding = dataEncoding;
  }
  /**
   * @return the streamingCompleted
   */
  public boolean isStreamingCompleted()
  {
    return streamingCompleted;
  }
  /**
   * @param _streamingCompleted the streamingCompleted to set
   */
  public void setStreamingCompleted(boolean _streamingCompleted)
  {
    this.streamingCompleted = _streamingCompleted;
  }
  /**
   * @return the unid
   */
  public String getUnid()
  {
    return unid;
  }
  /**
   * @param unid the unid to set
   */
  public void setUnid(String unid)
  {
    this.unid = unid;
  }
  /**
   * @return the isAttachment
   */
  public boolean isAttachment()
  {
    return isAttachment;
  }
  /**
   * @param isAttachment the isAttachment to set
   */
  public void setAttachment(boolean isAttachment)
  {
    this.isAttachment = isAttachment;
  }
  /**
   * @return the type
   */
  public String getType()
  {
    return type;
  }
  /**
   * @param type the type to set
   */
  public void setType(String type)
  {
    this.type = type;
  }
  /**
   * @return the userId
   */
  public String getUserId()
  {
    return userId;
  }
  /**
   * @param userId the userId to set
   */
  public void setUserId(String userId)
  {
    this.userId = userId;
  }
  /**
   * @return the deviceId
   */
  public String getDeviceId()
  {
    return deviceId;
  }
  /**
   * @param deviceId the deviceId to set
   */
  public void setDeviceId(String deviceId)
  {
    this.deviceId = deviceId;
  }
  
  
  /**
   * Describes the fields of this object.
   * @return a readable description of this object
   */
  @Override
  public String toString()
  {
    // The key is turned into text with the platform default charset, so the printed value depends
    // on the JVM's locale; the byte count prints as 0 when the key is null.
    return CLASS_NAME+": Key("+(null==key?"0":key.length)+" bytes)="+(null==key?"null":(new String(key)))
            +", RefId="+refId
            +", DataSize="+dataSize
            +", isAttachment="+isAttachment
            +", unid="+unid
            +", type="+type
            +", userId="+userId
            +", deviceId="+deviceId
            +", Encoding="+dataEncoding
            +", StreamingCompleted="+streamingCompleted;
  }
  
  
  
  
}
