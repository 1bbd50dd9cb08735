package com.pelrara.sync.caf;

/**
 * Adds no behaviour of its own. Its type is what marks a status that permits a duplicate, and
 * toString tags it so that shows in logs.
 */
public class AllowDuplicateStatus extends Status{ 

   private static final long serialVersionUID = -653563204703660415L;
   /** Construct a default status
   */
   public AllowDuplicateStatus(){
   }
    
   /** Construct a status with a type and error code
   */
   public AllowDuplicateStatus(short typeValue, short errorCode){
      super(typeValue, errorCode);
   }
    
   /** Construct a status from type, errcode, and description
   */
   public AllowDuplicateStatus(short typeValue, short errorCode, String errDesc){
      super(typeValue, errorCode, errDesc);
   }

   /** Construct a status from type, errcode, and actionType
   */
   public AllowDuplicateStatus(short typeValue, short errorCode, short actionType){
      super(typeValue, errorCode, actionType);
   }

   /** Construct a status from all possible elements.
   */
   public AllowDuplicateStatus(short typeValue, short errorCode, short actionType, String errDesc){
      super(typeValue, errorCode, actionType, errDesc);
   }

   /** Construct a status from another status.
   */
   public AllowDuplicateStatus(Status stat){
      super(stat);
   }

      
   /** Returns a printable representation of object.
   */
   public String toString(){
      return "[AllowDuplicateStatus]" + super.toString();
   }
   
}
