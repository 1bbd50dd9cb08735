/*
 * Holds one synced record: its record and device identifiers, folder and info-type field IDs with
 * their looked-up names, several time stamps, a deleted flag, and a map from field ID to
 * ValuePair, plus a FieldOptionsVO for each field. Field values can arrive as a packed byte array
 * that the second constructor decodes pair by pair. serializeForGUD and deserializeFromGUD write
 * and read the same layout: a version byte, a pair count, then each ValuePair's own encoding. Both
 * field maps are guarded by locking the map object itself, while the other mutable flags and
 * references are plain fields with no locking.
 */
package com.pelrara.sync.TSS.TypeData;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.AssertionException;
import com.pelrara.sync.TSS.Util.SCAUtil;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class UserRecord {
   public static final short MERGE_DEFAULT = 0;
   public static final short MERGE_SERVER_WINS = 1;
   public static final short MERGE_CLIENT_WINS = 2;
   public static final short OPTION_DELETE = 4;
   /**
    * Version 3 is what serializeForGUD writes; readers treat any version of 2 or more as having an
    * encoded pair count, and any lower version as having a plain four-byte int count.
    */
   public static final byte VERSION_2 = 2;
   public static final byte VERSION_3 = 3;
   private final GUDRecordID m_recordID;
   private final TSSDate modTimeInDevice;
   private final TSSDate modTimeInGud;
   private final TSSDate timeSyncInDevice;
   private final boolean m_deleted;
   private DeviceRecordID m_deviceRecordID;
   private String m_folder;
   private final String m_infoType;
   private final FieldID m_folder_id;
   private final FieldID m_infoType_id;
   private final TSSAccountID m_ownerID;
   private boolean needsRefiltering = Boolean.FALSE;
   private boolean moved = Boolean.FALSE;
   /**
    * Keyed by each pair's GUD field ID, so adding a second pair for the same field replaces the
    * first one.
    */
   private final Map<FieldID, ValuePair> m_fieldValuePairs = new HashMap<>();
   /**
    * Gets a flag-0 entry whenever a pair is added through addValuePairs; addFieldOption can
    * replace that entry afterwards.
    */
   private final Map<FieldID, FieldOptionsVO> myFieldOptions = new HashMap<>();
   /**
    * Stays null when the record is built from raw data; only the first constructor or
    * setTransformRememberArray gives it a value.
    */
   private byte[] m_TransformRememberArray;
   private final GUDRecordID m_folderRecordID;
   private final DeviceRecordID m_folderDeviceRecordID;
   private boolean m_outOfDate = false;
    private byte[] myShortValue;

   /**
    * Builds a record with no field values; pairs are added afterwards through addValuePairs.
    * Folder and info-type names are always looked up from their IDs here, whereas the raw-data
    * constructor skips the lookup for an ID whose value is zero.
    */
   public UserRecord(GUDRecordID recordID, TSSDate modTimeInDevice, TSSDate modTimeInGud, boolean deleted, TSSDate timeSyncInDevice, DeviceRecordID deviceRecordID, FieldID folder_id, FieldID infoType_id, TSSAccountID ownerID, byte[] tsRemember, GUDRecordID folderRecordID, DeviceRecordID folderDeviceRecordID) {
      this.m_recordID = recordID;
      this.m_folderRecordID = folderRecordID;
      this.modTimeInDevice = modTimeInDevice;
      this.modTimeInGud = modTimeInGud;
      this.timeSyncInDevice = timeSyncInDevice;
      this.m_deleted = deleted;
      this.m_deviceRecordID = deviceRecordID;
      this.m_folderDeviceRecordID = folderDeviceRecordID;
      this.m_folder_id = folder_id;
      this.m_infoType_id = infoType_id;
      this.m_folder = OreDB.fieldIDToFieldName(folder_id);
      this.m_infoType = OreDB.fieldIDToFieldName(infoType_id);
      this.m_ownerID = ownerID;
      this.m_TransformRememberArray = tsRemember;
   }

   /**
    * Decodes rawData into value pairs, and null or empty rawData gives a record with no pairs. An
    * AssertionException or IOException while reading is logged at SEVERE and rethrown as
    * RecordCorruptedException, so a partly read record is never returned to the caller.
    */
   public UserRecord(GUDRecordID recordID, TSSDate modTimeInDevice, TSSDate modTimeInGud, boolean deleted, TSSDate timeSyncInDevice, DeviceRecordID deviceRecordID, byte[] rawData, FieldID folder_id, FieldID infoType_id, TSSAccountID ownerID, GUDRecordID folderRecordID, DeviceRecordID folderDeviceRecordID) throws RecordCorruptedException {
      this.m_recordID = recordID;
      this.m_folderRecordID = folderRecordID;
      this.modTimeInDevice = modTimeInDevice;
      this.modTimeInGud = modTimeInGud;
      this.timeSyncInDevice = timeSyncInDevice;
      this.m_TransformRememberArray = null;
      this.m_deleted = deleted;
      this.m_deviceRecordID = deviceRecordID;
      this.m_folderDeviceRecordID = folderDeviceRecordID;
      if (rawData != null && rawData.length != 0) {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawData, 0, rawData.length));

         try {
            byte version = in.readByte();
            int size;
            // Example: a leading byte of 3 means the count is read as an encoded value, while a
            // leading byte of 1 means it is read as a four-byte int.
            if (version >= VERSION_2) {
               size = (new SCAUtil.EncodedValue(in)).intValue();
            } else {
               size = in.readInt();
            }

            for(int i = 0; i < size; ++i) {
               // Each pair reads its own bytes from the shared stream in turn, so the count must
               // match the number of encoded pairs or a later read runs past the end and fails.
               this.addValuePairs(new ValuePair(in, version));
            }
         } catch (AssertionException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.TSS.TypeData", "UserRecord", "<init>", 162, 0, "corrupt UserRecord " + recordID.getValue() + ";e=" + e + ";owner#" + ownerID.getValue());
            }

            throw new RecordCorruptedException(recordID, "corrupt UserRecord " + recordID.getValue() + ": " + e);
         } catch (IOException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.TSS.TypeData", "UserRecord", "<init>", 167, 0, "corrupt UserRecord " + recordID.getValue() + ";e=;owner#" + ownerID.getValue());
            }

            throw new RecordCorruptedException(recordID, "corrupt UserRecord " + recordID.getValue() + ": " + e);
         }
      }

      this.m_folder_id = folder_id;
      this.m_infoType_id = infoType_id;
      // An ID whose value is 0 yields a null name instead of a lookup.
      this.m_folder = folder_id.getValue() != 0L ? OreDB.fieldIDToFieldName(folder_id) : null;
      this.m_infoType = infoType_id.getValue() != 0L ? OreDB.fieldIDToFieldName(infoType_id) : null;
      this.m_ownerID = ownerID;
   }

   public void setNeedsRefiltering(boolean needsRefiltering) {
      this.needsRefiltering = needsRefiltering;
   }

   public boolean needsRefiltering() {
      return this.needsRefiltering;
   }

    public void setShortValue(byte[] aShortValue) {
        myShortValue = aShortValue;
    }


    public byte[] getShortValue() {
        return myShortValue;
    }

   /**
    * Replaces any pair already stored for the same field and resets that field's options to a
    * fresh flag-0 entry. Options set earlier through addFieldOption are therefore lost, so
    * addFieldOption has to be called after the pair is added.
    */
   public void addValuePairs(ValuePair valuePair) {
      synchronized (this.m_fieldValuePairs) {
         this.m_fieldValuePairs.put(valuePair.getGUDFieldID(), valuePair);
      }
      synchronized(myFieldOptions) {
        myFieldOptions.put(valuePair.getGUDFieldID(), new FieldOptionsVO((short) 0));
      }

   }

    public void addFieldOption(FieldID aFieldID, FieldOptionsVO aDataVO) {
        synchronized (myFieldOptions) {
            myFieldOptions.put(aFieldID, aDataVO);
        }
    }

    public FieldOptionsVO getFieldOption(FieldID aFieldID) {
        synchronized (myFieldOptions) {
            return myFieldOptions.get(aFieldID);
        }
    }

   /**
    * Returns the internal map itself, not a copy; the lock is held only for the return, not while
    * the caller reads or changes the map.
    */
   public Map<FieldID, ValuePair> getValuePairs() {
      synchronized(this.m_fieldValuePairs) {
         return this.m_fieldValuePairs;
      }
   }

   public TSSDate getModTimeInDevice() {
      return this.modTimeInDevice;
   }

   public TSSDate getTimeSyncInDevice() {
      return this.timeSyncInDevice;
   }

   public TSSDate getModTimeInGud() {
      return this.modTimeInGud;
   }

   public GUDRecordID getRecordID() {
      return this.m_recordID;
   }

   public DeviceRecordID getDeviceRecordID() {
      return this.m_deviceRecordID;
   }

   public String getFolder() {
      return this.m_folder;
   }

   public FieldID getFolderID() {
      return this.m_folder_id;
   }

   public String getInfoType() {
      return this.m_infoType;
   }

   public FieldID getInfoTypeID() {
      return this.m_infoType_id;
   }

   public TSSAccountID getOwnerID() {
      return this.m_ownerID;
   }

   /**
    * True only when a device record ID is set and its value is non-empty; a null ID, a null value
    * or an empty value all count as not on the device.
    */
   public boolean isInDevice() {
      return this.m_deviceRecordID != null && this.m_deviceRecordID.getValue() != null && this.m_deviceRecordID.getValue().length() != 0;
   }

   public boolean isDeleted() {
      return this.m_deleted;
   }

   /**
    * Writes a version-3 header, the pair count taken from size(), and then each pair in the
    * collection's iteration order, so the collection must not change during the call. An
    * IOException is passed to Assertion.except, and null is returned if that call comes back.
    */
   public static byte[] serializeForGUD(Collection<ValuePair> v) {
      Iterator<ValuePair> e = v.iterator();
      int size = v.size();

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(VERSION_3);
         SCAUtil.writeEncoded(size, out);

         while(e.hasNext()) {
            ValuePair vp = e.next();
            vp.serializeA03(out);
         }

         return bytes.toByteArray();
      } catch (IOException ex) {
         Assertion.except(ex);
         return null;
      }
   }

   /**
    * Reads only the header now; each pair is decoded lazily as the returned iterator is advanced.
    */
   public static Iterator<ValuePair> deserializeFromGUD(byte[] values) throws IOException {
      return new ValuePairEnumeration(values);
   }

   public String toString() {
      return "m_recordId=" + this.m_recordID;
   }

   public byte[] getTransformRememberArray() {
      return this.m_TransformRememberArray;
   }

   public void setTransformRememberArray(byte[] remember) {
      this.m_TransformRememberArray = remember;
   }

   /**
    * Sums the value length of every stored pair while holding the map lock; an empty record gives
    * 0.
    */
   public int getValuePairLengths() {
      Iterator<?> it;
      Object itNext;
      int retVal = 0;
      synchronized(this.m_fieldValuePairs) {
         for (it = this.m_fieldValuePairs.values().iterator(); it.hasNext(); ) {
            itNext = it.next();

            if (itNext instanceof ValuePair) {
               retVal += ((ValuePair)itNext).getValue().getLength();
            }
         }
      }
      return retVal;
   }

   public GUDRecordID getFolderRecordID() {
      return this.m_folderRecordID;
   }

   public DeviceRecordID getFolderDeviceRecordID() {
      return this.m_folderDeviceRecordID;
   }

   public void setFolder(String m_folder) {
      this.m_folder = m_folder;
   }

   public boolean isMoved() {
      return this.moved;
   }

   public void setMoved(boolean moved) {
      this.moved = moved;
   }

   public void setDeviceRecordID(DeviceRecordID recordID) {
      this.m_deviceRecordID = recordID;
   }

   public void setOutOfDate(boolean b) {
      this.m_outOfDate = b;
   }

   public boolean getOutOfDate() {
      return this.m_outOfDate;
   }

   /**
    * Walks the packed pairs in stream order: m_current counts the pairs handed out, and hasNext
    * stops at the count read from the header.
    */
   private static class ValuePairEnumeration implements Iterator<ValuePair> {
      private final DataInputStream m_in;
      private final int m_count;
      private int m_current;
      private final byte m_version;

      protected ValuePairEnumeration(byte[] values) throws IOException {
         this.m_in = new DataInputStream(new ByteArrayInputStream(values));
         this.m_version = this.m_in.readByte();
         if (this.m_version >= VERSION_2) {
            this.m_count = (new SCAUtil.EncodedValue(this.m_in)).intValue();
         } else {
            this.m_count = this.m_in.readInt();
         }

         this.m_current = 0;
      }

      public void remove() {
         throw new UnsupportedOperationException();
      }

      public boolean hasNext() {
         return this.m_current < this.m_count;
      }

      /**
       * The counter advances before the read, so a failed read still uses up one slot. An
       * IOException surfaces as NoSuchElementException without its cause, and a call made past the
       * count still tries to read from the stream.
       */
      public ValuePair next() throws NoSuchElementException {
         try {
            ++this.m_current;
            return new ValuePair(this.m_in, this.m_version);
         } catch (IOException e) {
            throw new NoSuchElementException();
         }
      }
   }

   /**
    * The flag is fixed when the object is created, while charset and encoding start null and can
    * be set later.
    */
   public static class FieldOptionsVO {
        private final short myOptionFlag;
        private String myCharset;
        private String myEncoding;


        public FieldOptionsVO(short aOptionFlag) {
            myOptionFlag = aOptionFlag;
        }


        public void setCharset(String aCharset) {
            myCharset = aCharset;
        }


        public String getCharset() {
            return myCharset;
        }


        public void setEncoding(String aEncoding) {
            myEncoding = aEncoding;
        }


        public String getEncoding() {
            return myEncoding;
        }


        public short getOptionFlag() {
            return myOptionFlag;
        }


        /**
         * Reports only the flag; charset and encoding are left out.
         */
        public String toString() {
        return String.valueOf(myOptionFlag);
    }

   }
}
