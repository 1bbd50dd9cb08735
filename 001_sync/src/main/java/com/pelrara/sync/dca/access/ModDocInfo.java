/*
 * Holds one changed note's sync record: its note ID and UNID, change flags, modified time in
 * milliseconds, and a synchronized map from negative item keys to values. Folder UNIDs live under
 * -301 and -305, a received time in seconds under -245, and a folder path and role under -302 and
 * -303. The constructor stores folder UNIDs only for notes that are not deleted. fixup then uses
 * getReceivedDate and the native folder lookup to decide whether to skip the note, and may fill in
 * the current folder. equals and hashCode depend only on infoType and noteID, while compareTo
 * orders records by folder depth, path and role.
 */
package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModDocInfo implements Comparable<ModDocInfo> {
   static final String CLASS_NAME = "ModDocInfo";
   private final int noteID;
   private final String unid;
   //negative item class value
   private int infoType = ActionConstants.FIELD_TYPE_EMAIL_ID;
   private final boolean deleted;
   private final boolean softDeleted;
   private final boolean unread;
   //is this a difference in unread/read from last CAF after adjusting for new changes
   private boolean unreadStateChange = false;
   private final String form;
   private final long modifiedTime;
   private final boolean modDocChange;
   private boolean folderMoveChange;
   /**
    * getFieldMappings hands out this live map, so entries callers add through it or putItem show
    * up in every getter and in toString.
    */
   private final Map<Integer,Object> fieldMappings = Collections.synchronizedMap(new HashMap<Integer,Object>());
   static final DecimalFormat numFormat = new DecimalFormat();

   static{
      // Pads the folder-depth prefix used by compareTo to at least two digits. Depth 3 becomes
      // "03", so as a string it sorts before depth 10 ("10").
      numFormat.setMinimumIntegerDigits(2);
   }

   final String apptUNID;

   public ModDocInfo(int inNoteID, String inUNID, int docInfoType, boolean isDeleted, boolean isSoftDeleted,
         boolean isUnread, boolean isModDocChange,
         boolean reqUnreadStateChange, int modifiedTimeSecs, int modifiedTimeMSecs,
         String docForm, boolean isFolderMove, String currentFolderUNID, String removeFolderUNID,
         String _apptUNID) {
      this.noteID = inNoteID;
      this.unid = inUNID;
      this.infoType = docInfoType;
      this.deleted = isDeleted;
      this.softDeleted = isSoftDeleted;
      this.unread = isUnread;
      // Both parts are widened to long before the multiply, so large second counts do not overflow
      // int. For example, 1700000000 s and 250 ms give 1700000000250.
      this.modifiedTime = (long)modifiedTimeSecs * 1000L + (long)modifiedTimeMSecs;
      this.unreadStateChange = reqUnreadStateChange;
      this.modDocChange = isModDocChange;
      // Deleted notes never count as folder moves, and the folder UNIDs below are not stored for
      // them.
      this.folderMoveChange = !this.deleted && isFolderMove;
      if(!this.deleted) {
         this.setCurrentFolderUNID(currentFolderUNID);
         this.setRemoveFolderUNID(removeFolderUNID);
      }

      this.form = docForm;
      this.apptUNID = _apptUNID;
   }

   public int getNoteID() {
      return this.noteID;
   }

   public String getUNID() {
      return this.unid;
   }

   public boolean getDeleted() {
      return this.deleted;
   }

   public boolean isUnread() {
      return this.unread;
   }

   public boolean isNeedsProcessing() { 
      // True when any one of the four change flags is set; deletion alone is enough.
      return this.isModDocChange() || this.isUnreadStateChange() || this.getDeleted() || this.isFolderMoveChange();
   }

   public boolean isModDocChange() {
      return this.modDocChange;
   }

   public boolean isFolderMoveChange() {
      return this.folderMoveChange; 
   }

   public boolean isUnreadStateChange() {
      return this.unreadStateChange; 
   }

   public boolean isDeleted() {
      return this.deleted; 
   }

   public boolean isSoftDeleted() {
      return this.softDeleted;
   }

   public long getLastModifiedDate() {
      return this.modifiedTime;
   }

   public String getRemovedFromFolderUNID() {
      // Returns "" rather than null when the key is absent; use hasRemoveFolderUNID to tell
      // absence apart.
      return (String)(null == this.fieldMappings.get(-305)?"":this.fieldMappings.get(-305));
   }

   public boolean hasRemoveFolderUNID() {
      return null != this.fieldMappings.get(-305);
   }

   public boolean hasCurrentFolderUNID() {
      return null != this.fieldMappings.get(-301);
   }

   public String getCurrentFolderUNID() {
      return (String)(null == this.fieldMappings.get(-301)?"":this.fieldMappings.get(-301));
   }
   
   public final void setCurrentFolderUNID(String newCurrentFolderUNID){
      // The old value is removed first, so a null or empty argument clears the entry. This setter
      // never stores an empty string.
      this.fieldMappings.remove(Integer.valueOf(-301));

      if(null != newCurrentFolderUNID && !newCurrentFolderUNID.isEmpty()){
         this.fieldMappings.put(-301, newCurrentFolderUNID);
      }
   }

   public final void setRemoveFolderUNID(String removeFolderUNID){
      this.fieldMappings.remove(Integer.valueOf(-305));

      if(null != removeFolderUNID && !removeFolderUNID.isEmpty()){
         this.fieldMappings.put(-305, removeFolderUNID);
      }
   }
   
   public long getReceivedDate(){
      long receivedDate = 0L;
      // Only email records get a received date; every other type returns 0.
      if (ActionConstants.FIELD_TYPE_EMAIL_ID == this.infoType){
         try{
            if (this.fieldMappings.containsKey(-245)){
               // The -245 value must be a decimal string of seconds, so "1700000000" becomes
               // 1700000000000 ms. A non-String value or unparsable text throws and is caught
               // below.
               receivedDate = Long.parseLong((String)this.fieldMappings.get(-245));
               // Convert from seconds to milliseconds
               receivedDate *= 1000L;
            }
            // Fall back to the modified time of the MDI when no received date is set
            if (0L == receivedDate){
               receivedDate = this.modifiedTime;
            }
         }catch(Exception ex){
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.dca.access", CLASS_NAME, "getReceivedDate", 291, 0, "Invalid received data in MDI="+this, ex);
            }
            // After a failure the result is 0, not the modified time, so fixup will skip the mail
            // whenever the cutoff is after the epoch.
            receivedDate = 0L;
         }
      }

      return receivedDate;
   }

   public String getApptUNID(){
      return this.apptUNID;
   }

   public static boolean isEmailChangeWithoutFolderInfo(int infoType, String currentFolderUNID, String removeFolderUNID, boolean isFolderMoveChange, boolean isDeleted){

      // Static form so the test can be applied to raw values; null and "" folder UNIDs count the
      // same.
      return (
               (infoType == ActionConstants.FIELD_TYPE_EMAIL_ID)
               && (!isFolderMoveChange)
               && ((null == currentFolderUNID) || (0 == currentFolderUNID.length()))
               && ((null == removeFolderUNID) || (0 == removeFolderUNID.length()))
               && (!isDeleted)
             );
   }

   public boolean isEmailChangeWithoutFolderInfo(){
      // The folder getters return "" for absent keys, so the length checks in the static form
      // apply.
      return isEmailChangeWithoutFolderInfo(this.getInfoType(), this.getCurrentFolderUNID(), this.getRemovedFromFolderUNID(), this.isFolderMoveChange(), this.isDeleted());
   }

   /**
    * Returns true when the caller should skip this record. It can also set the current folder as a
    * side effect. Non-email records always return false.
    */
   public boolean fixup(ContentStore cs, Timestamp earliestDateInterested){
      boolean needToSkip = false;

      if(ActionConstants.FIELD_TYPE_EMAIL_ID == this.getInfoType()){
         long receivedDate = this.getReceivedDate();

         //Skip email that was received earlier than earliestInterestedDate.
         if(receivedDate < earliestDateInterested.getTime()){
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.dca.access", CLASS_NAME, "fixup", 352, 0, "Skipping b/c Received Date("+receivedDate+")="+new Date(receivedDate)+" is earler than interested Date("+earliestDateInterested.getTime()+")="+new Date(earliestDateInterested.getTime())+" MDI="+this);
            }
            needToSkip = true;
         }

         //Without folder info, look up the folder that holds the note; skip it if none is found.
         if(!needToSkip && this.isEmailChangeWithoutFolderInfo()){
             StringBuilder folderUNID = new StringBuilder();

             // The lookup fills folderUNID. If it reports found but leaves the builder empty,
             // setCurrentFolderUNID only clears the entry.
             boolean wasFound = Dispatch.getNativeAccess().findFolderForNoteId(cs.getServerName(), cs.getDatabaseName(), this.getNoteID(), folderUNID);

             if(wasFound){
                this.setCurrentFolderUNID(folderUNID.toString());
             }
             else{
                if (XLog.isLoggable(XLog.FINEST)) {
                   XLog.zIMPLfinest("com.pelrara.sync.dca.access", CLASS_NAME, "fixup", 372, 0, "Skipping b/c no Folder Info Available MDI="+this);
                }
                needToSkip = true;
             }
          }
      }

      return needToSkip;
   }

   public boolean equals(Object other) {
      if (!(other instanceof ModDocInfo))
         return false;

      ModDocInfo obj = (ModDocInfo) other;

      // Unless you think there will be more than 100 items per
      // entry, this works fine for where you'd need the equality
      // operator.
      return (obj.hashCode() == this.hashCode());
   }

   public int hashCode() {
      int hashCode = this.infoType;
      if(0 > hashCode) {
         hashCode = -1 * hashCode;
      }
      // Uses the absolute infoType plus noteID times 100. For example, infoType -3 and noteID 5
      // give 3 + 500 = 503.
      return hashCode + (this.noteID * 100);
   }

   public Boolean valueOf(boolean bool) {
      return bool?Boolean.TRUE:Boolean.FALSE;
   }

   public String toString() {
      return toString( XLogManager.getInstance().getPrivacyInfo() );
   }

   public String toString( SessionPrivacyInfo privacyInfo) {
      StringBuilder sb = new StringBuilder(256);
      // The note ID is printed in hex.
      sb.append("UNID=").append(this.unid).append(" NoteID=").append(Integer.toHexString(this.noteID));
      sb.append(", infoType").append(this.infoType).append(", form=").append(this.form);
      sb.append(", ").append("Deleted=").append(this.deleted);
      sb.append(", ").append("SoftDeleted=").append(this.softDeleted);
      sb.append(", ").append("Unread=").append(this.unread);
      sb.append(", ").append("unreadOnlyChange=").append(this.isUnreadOnlyChange());
      sb.append(", ").append("unreadStateChange=").append(this.unreadStateChange);
      sb.append(", ").append("modDocChange=(").append(this.modDocChange);
      sb.append("), folderMoveChange=").append(this.folderMoveChange);
      sb.append(", ").append("Modified Time(").append(modifiedTime).append(")=").append(new Date(this.modifiedTime));

      sb.append(", ").append("apptUNID=").append(this.apptUNID);

      sb.append(" fieldMappings={");

      // Keys are copied into a HashSet first, so the print order is the set's iteration order, not
      // insertion order.
      Set<Integer> keys = new HashSet<Integer>();
      keys.addAll(this.fieldMappings.keySet());

      boolean bFirstTime = true;
      Iterator<Integer> iter = keys.iterator();

      while(iter.hasNext()) {
         if (!bFirstTime) {
             sb.append(", ");
         } else bFirstTime = false;

         Integer key = iter.next();

         // Values under -242 and -306 are masked only when a privacy info object is given and it
         // marks that key private. The no-argument toString takes this object from the log
         // manager.
         if(null != privacyInfo &&
                 ((-242 == key && privacyInfo.isPrivate(-242)) ||
                 (-306 == key && privacyInfo.isPrivate(-306)))){
            sb.append(key).append('=').append("@@@ Sensitive Data Removed @@@");
         }
         else{
            sb.append(key).append('=').append(this.fieldMappings.get(key));
         }

      }

      sb.append('}');

      return sb.toString();
   }

   public boolean isUnreadOnlyChange() {
      // True only when the read/unread flip is the sole change: no folder move, deletion or
      // content change.
      return this.unreadStateChange && !this.folderMoveChange && !this.deleted && !this.modDocChange;
   }

   public void setUnreadChange(boolean unreadChange) {
      this.unreadStateChange = unreadChange;
   }

   public void setFolderMoveChange(boolean change) {
      this.folderMoveChange = change;
   }

   public String getForm() {
      return form;
   }

   public int getInfoType() {
      return infoType;
   }

   public void setInfoType(int newInfoType) {
      this.infoType = newInfoType;
   }

   public void putItem(int key, Object value) {
      this.fieldMappings.put(key, value);
   }
    
   public Map<Integer,Object> getFieldMappings(){
      return this.fieldMappings;
   }

   /**
    * Returns true if processing of moditem summary is available for this modditem
    * @return true if processing of moditem summary is available for this modditem
    */
   public boolean isSummaryProcessAvailable() {
      // A deleted record qualifies whatever its type; otherwise only the email, folder and contact
      // types do.
      return (this.deleted || this.infoType == ActionConstants.FIELD_TYPE_EMAIL_ID ||
              this.infoType == ActionConstants.FIELD_TYPE_FOLDER_ID ||
              this.infoType == ActionConstants.FIELD_TYPE_CONTACT_ID);
   }

   /**
    * Orders by folder depth, then by full folder path (or UNID when neither has a path) and folder role.
    *
    * @param mdi
    */
   public int compareTo(ModDocInfo mdi) {
      // Ordering key: the -302 path, or both UNIDs when neither record has a path. When only one
      // has a path, the other compares as "".
      String folderThis = (String)this.fieldMappings.get(-302);
      String folderThat = (String)mdi.getFieldMappings().get(-302);

      if(null == folderThis && null == folderThat){
         folderThis = this.unid;
         folderThat = mdi.getUNID();
      }
      else {
         if (null == folderThis)
            folderThis = "";
         if (null == folderThat)
            folderThat = "";
      }

      //prefix the path with its depth in the folder hierarchy
      int countThis = 0, startPos = 0;
      // Counts backslashes found after index 0 to get the depth. For example, "A\\B\\C" gives 2,
      // so the key is "02A\\B\\C". Shallower paths therefore sort first while depths stay below
      // 100.
      startPos = folderThis.indexOf('\\',startPos);
      while(startPos>0){
         countThis++;
         startPos = folderThis.indexOf('\\',startPos+1);
      }
      StringBuilder sbThis = new StringBuilder(ModDocInfo.numFormat.format(countThis));
      sbThis.append(folderThis);

      int countThat = 0; startPos = 0;
      startPos = folderThat.indexOf('\\',startPos);
      while(startPos>0){
         countThat++;
         startPos = folderThat.indexOf('\\',startPos+1);
      }
      StringBuilder sbThat = new StringBuilder(ModDocInfo.numFormat.format(countThat));
      sbThat.append(folderThat);

      // The -303 value is appended after the path, so it only separates records whose
      // depth-prefixed paths are equal.
      String roleThis = (String)this.fieldMappings.get(-303);
      String roleThat = (String)mdi.getFieldMappings().get(-303);

      if(null != roleThis)
         sbThis.append(roleThis);

      if(null != roleThat)
         sbThat.append(roleThat);

      // Plain lexicographic comparison of the built keys.
      return sbThis.toString().compareTo(sbThat.toString());
   }
}
