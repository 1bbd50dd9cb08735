/*
 * Turns parsed vCard properties into field entries on an UpdateContact, picking a device-specific
 * subclass through newInstance. Each property is routed by its name through the propertyHandlers
 * map to a handler whose set method writes one or more name/value pairs, each followed by its
 * charset and encoding entries. Many single-value handlers remove their own map entry after the
 * first property, so later properties with that name make process return false. Telephone and
 * email properties carrying a reference number are held in per-handler slot lists and written only
 * when postProcess runs. The ctcap map decides which reference parameters are honoured, and the
 * maker's version and the device preference decide whether type words come from the value list or
 * from bare parameters.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Parameter;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DevProfileConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class VCardToActionFields extends AbstractXToYFields {
   /**
    * Being private, this constructor cannot be called from any subclass, so each subclass goes
    * through the protected three-argument constructor that fills the handler map.
    */
   private VCardToActionFields() {}

   /**
    * Symbian and Apple SyncML devices both get the Nokia variant, which also receives the device
    * type; of the rest, Android SyncML devices get the Android variant and every other device
    * falls through to the WM variant.
    */
   public static VCardToActionFields newInstance(UpdateContact _contactObject, VCardMaker _maker, Map<String, String> _ctcap, DeviceType deviceType) {
      // The Nokia test comes first, so a device type that reports both Apple and Android SyncML
      // still ends up with the Nokia variant.
      if (!deviceType.isSymbianDevice() && !deviceType.isAppleSyncMLDevice()) {
         return (VCardToActionFields)(deviceType.isAndroidSyncMLDevice() ? new AndroidVCardToActionFields(_contactObject, _maker, _ctcap) : new WMVCardToActionFields(_contactObject, _maker, _ctcap));
      } else {
         return new NokiaVCardToActionFields(_contactObject, _maker, _ctcap, deviceType);
      }
   }

   /**
    * Writes the name/value pair and then exactly two more elements, charset and encoding, so each
    * pair added here is followed by both entries.
    */
   protected void setNameValuePair(String name, RawValue value, String charset, String encoding) {
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLfinest("com.pelrara.sync.converter.vcard", "VCardToActionFields", "setNameValuePair", 67, 0, "Field = " + name + " [" + charset + "/" + encoding + "]");
      }

      // The pair is added before the two trailing elements; readers of the contact object depend
      // on that order.
      this.contactObject.addFieldPair(name, value);
      // A null charset or encoding is stored as an empty RawValue rather than skipped, which keeps
      // the element count per field fixed.
      if (charset == null) {
         this.contactObject.addElementAt(5, new RawValue(""));
      } else {
         this.contactObject.addElementAt(5, new RawValue(charset));
      }

      if (encoding == null) {
         this.contactObject.addElementAt(6, new RawValue(""));
      } else {
         this.contactObject.addElementAt(6, new RawValue(encoding));
      }

   }

   /**
    * Same as the String-keyed overload, for fields identified by a numeric id instead of a name.
    */
   protected void setNameValuePair(int name, RawValue value, String charset, String encoding) {
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLfinest("com.pelrara.sync.converter.vcard", "VCardToActionFields", "setNameValuePair", 89, 0, "Field = " + name + " [" + charset + "/" + encoding + "]");
      }

      this.contactObject.addFieldPair(name, value);
      if (charset == null) {
         this.contactObject.addElementAt(5, new RawValue(""));
      } else {
         this.contactObject.addElementAt(5, new RawValue(charset));
      }

      if (encoding == null) {
         this.contactObject.addElementAt(6, new RawValue(""));
      } else {
         this.contactObject.addElementAt(6, new RawValue(encoding));
      }

   }

   /**
    * Reads CHARSET and ENCODING from the property, each null when absent, and passes them with the
    * property's value unchanged.
    */
   protected void setSimpleStringValuePair(int name, Property prop) {
      String charset = prop.getSimpleParameter("CHARSET");
      String encoding = prop.getSimpleParameter("ENCODING");
      String value = prop.getValue();
      this.setNameValuePair(name, new RawValue(value), charset, encoding);
   }

   protected void setSimpleStringValuePair(String name, Property prop) {
      String charset = prop.getSimpleParameter("CHARSET");
      String encoding = prop.getSimpleParameter("ENCODING");
      String value = prop.getValue();
      this.setNameValuePair(name, new RawValue(value), charset, encoding);
   }

   /**
    * Picks the field for the ref-th property of a given type: table ids for the first slots, then
    * a built name for overflow slots.
    */
   protected void setPlainMultipleValue(int type, Property prop, int ref, int[][] TYPE_TO_SCA, String[][] TYPE_TO_STR) {
      // Each row of TYPE_TO_SCA lists the numeric ids available for that type, so ref is
      // zero-based and must be non-negative here.
      if (ref < TYPE_TO_SCA[type].length) {
         this.setSimpleStringValuePair(TYPE_TO_SCA[type][ref], prop);
      } else {
         // Overflow slots get a name made from the row's prefix and suffix around the one-based
         // slot number; with a row of two ids, ref 2 yields prefix + "3" + suffix.
         this.setSimpleStringValuePair(TYPE_TO_STR[type][0] + (ref + 1) + TYPE_TO_STR[type][1], prop);
      }

   }

   /**
    * Mirrors setPlainMultipleValue's slot choice but writes an empty value, so a gap in a
    * referenced list still occupies its field.
    */
   protected void setBlankValue(int type, int ref, int[][] TYPE_TO_SCA, String[][] TYPE_TO_STR) {
      if (ref < TYPE_TO_SCA[type].length) {
         this.setBlankValue(TYPE_TO_SCA[type][ref]);
      } else {
         this.setBlankValue(TYPE_TO_STR[type][0] + (ref + 1) + TYPE_TO_STR[type][1]);
      }

   }

   /**
    * Blank values pass empty strings for charset and encoding, not null, though both end up as
    * empty RawValues.
    */
   protected void setBlankValue(int sca) {
      RawValue blank = new RawValue("");
      this.setNameValuePair(sca, blank, "", "");
   }

   protected void setBlankValue(String str) {
      RawValue blank = new RawValue("");
      this.setNameValuePair(str, blank, "", "");
   }

   // Stores a {type, prop} pair at the given reference slot, padding missing slots with empty placeholders.
   protected void setRefMultipleValue(int type, Property prop, int refNumber, int listNumber, List<Object[]>[] lists) {
      // Lists are created lazily with room for three entries the first time a list index is used.
      List<Object[]> refList = lists[listNumber];
      if (refList == null) {
         refList = new ArrayList<>(3);
         lists[listNumber] = refList;
      }

      // Example: on an empty list with refNumber 2, two empty Object[0] placeholders are added and
      // then the pair lands at index 2, keeping list index equal to the zero-based reference.
      if (refNumber >= refList.size()) {
         for(int i = refList.size(); i < refNumber; ++i) {
            refList.add(new Object[0]);
         }

         refList.add(new Object[]{type, prop});
      } else {
         // A reference already inside the list replaces whatever was there, whether a placeholder
         // or an earlier pair with the same reference.
         refList.set(refNumber, new Object[]{type, prop});
      }

   }

   /**
    * Registering an id that already has a handler replaces the old one.
    */
   protected final void addHandler(String id, VCardToActionFields.IVCardFieldHandler handler) {
      this.propertyHandlers.put(id, handler);
   }

   /**
    * A null array registers nothing; each id in it maps to the same handler object, so state kept
    * in that handler is shared across all of its ids.
    */
   protected final void addHandler(String[] id, VCardToActionFields.IVCardFieldHandler handler) {
      if (null != id) {
         for(int i = 0; i < id.length; ++i) {
            this.propertyHandlers.put(id[i], handler);
         }
      }

   }

   /**
    * Null ids are ignored so callers can pass lookups directly.
    */
   protected final void removeHandler(String id) {
      if (null != id) {
         this.propertyHandlers.remove(id);
      }

   }

   /**
    * Returns whatever the handler reports; false means either no handler is registered for the
    * name or the handler declined the property.
    */
   public boolean process(Property prop) {
      // Lookup is by the exact property name, so aliases must each be registered separately.
      VCardToActionFields.IVCardFieldHandler fh = (VCardToActionFields.IVCardFieldHandler)this.propertyHandlers.get(prop.getName());
      if (fh != null) {
         return fh.set(prop);
      } else {
         return false;
      }
   }

   /**
    * Reads the device preference stored under the first VCard4Format key from the thread's
    * session.
    */
   public static String getPref(DispatchThreadData dtData) {
      CAFSession caf = dtData.getCAFSession();
      String pref = null;

      try {
         pref = caf.getDevicePreference(DevProfileConstants.VCard4Format[0]);
      } catch (NullPointerException e) {
         pref = "0";
      }

      return pref;
   }

   /**
    * Returns false rather than throwing when the session or its device type is missing.
    */
   public static boolean isAndroidOrApple(DispatchThreadData dtData) {
      CAFSession caf = dtData.getCAFSession();
      if (null == caf) {
         return false;
      } else {
         DeviceType deviceType = caf.getTssDeviceType();
         if (null == deviceType) {
            return false;
         } else {
            return deviceType.isSyncMLDeviceAndroidOrApple();
         }
      }
   }

   /**
    * Fields are set before the handlers are registered; subclasses can add or remove handlers
    * after this constructor returns.
    */
   protected VCardToActionFields(UpdateContact _contactObject, VCardMaker _maker, Map<String, String> _ctcap) {
      this.contactObject = _contactObject;
      this.maker = _maker;
      this.ctcap = _ctcap;
      // One handler instance per property name is created here, so counters inside handlers
      // persist for the life of this converter.
      this.addHandler("FN", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.FileAsName()));
      this.addHandler("N", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Name()));
      this.addHandler("NICKNAME", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Nickname()));
      this.addHandler("BDAY", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Birthday()));
      this.addHandler("PHOTO", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Photo()));
      this.addHandler("ADR", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Address()));
      this.addHandler("TEL", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Telephone()));
      this.addHandler("EMAIL", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Email()));
      this.addHandler("TZ", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Timezone()));
      this.addHandler("LABEL", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Label()));
      this.addHandler("TITLE", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Title()));
      this.addHandler("ORG", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Organization()));
      // Both category names share one Categories instance.
      this.addHandler(new String[]{"CATEGORIES", "X-STARFISH-CATEGORIES"}, (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Categories()));
      this.addHandler("NOTE", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.BodyNotes()));
      this.addHandler("SOUND", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.SoundText()));
      this.addHandler("URL", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.WebPage()));
      this.addHandler("KEY", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.PublicKey()));
      this.addHandler("X-STARFISH-USER", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.User()));
      this.addHandler("ROLE", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Profession()));
      this.addHandler("X-STARFISH-YOMIORG", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.YomiCompanyName()));
      this.addHandler("X-STARFISH-YOMIN", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.YomiName()));
      this.addHandler("UID", (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.UID()));
      this.addHandler(new String[]{"X-STARFISH-CLASS", "CLASS"}, (VCardToActionFields.IVCardFieldHandler)(new VCardToActionFields.Classification()));
   }

   /**
    * Adds ctcap-based checks for parameter support and for reading a property's reference number.
    */
   protected abstract class VCardFieldHandler implements VCardToActionFields.IVCardFieldHandler {
      /**
       * Keyed by parameter name only, so an entry here answers for that parameter on any property.
       */
      protected Map<String, Boolean> supportedParmsMap = Collections.synchronizedMap(new HashMap(3));

      protected VCardFieldHandler() {
      }

      /**
       * When the map has an entry for the parameter it wins; otherwise support means getCTCAPValue
       * finds a ParamName entry for this property and parameter.
       */
      protected boolean isSupported(String prop, String parm) {
         Boolean support;
         if ((support = this.supportedParmsMap.get(parm)) == null) {
            support = new Boolean(null != VCardToActionFields.this.getCTCAPValue(new String[]{prop, "ParamName", parm}));
         }

         return support;
      }

      /**
       * Adds a TYPE parameter only when ctcap lists that type for the property, so unsupported
       * types are silently left off.
       */
      protected void setOptionalPropertyType(Property prop, String type) {
         if (this.isSupported(prop.getName(), type)) {
            prop.addParameter(new Parameter("TYPE", type));
         }

      }

      /**
       * Returns the parsed reference, or -1 when neither reference parameter is supported, the
       * supported one is absent, or its value is not an integer.
       */
      protected int getRefrenceNumber(Property prop) {
         boolean isSyncMLRef = this.isSupported(prop.getName(), "X-SYNCMLREF");
         boolean isStarfishEnum = this.isSupported(prop.getName(), "X-STARFISH-ENUM");
         String refStr = null;
         // X-SYNCMLREF takes priority; X-STARFISH-ENUM is read only when X-SYNCMLREF is not
         // supported, even if the property carries X-SYNCMLREF anyway.
         if (isSyncMLRef) {
            refStr = prop.getSimpleParameter("X-SYNCMLREF");
         } else if (isStarfishEnum) {
            refStr = prop.getSimpleParameter("X-STARFISH-ENUM");
         }

         if (refStr == null) {
            return -1;
         } else {
            int ref = -1;

            try {
               ref = Integer.parseInt(refStr);
            } catch (NumberFormatException ne) {
               if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.converter.vcard", "VCardToActionFields$VCardFieldHandler", "getRefrenceNumber", 414, 0, ne);
               }
            }

            return ref;
         }
      }
   }

   /**
    * Writes the FN value to field -213 and then unregisters itself, so only the first FN property
    * is used.
    */
   protected class FileAsName implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "FN";

      public boolean set(Property prop) {
         VCardToActionFields.this.setSimpleStringValuePair(-213, prop);
         VCardToActionFields.this.propertyHandlers.remove("FN");
         return true;
      }
   }

   /**
    * Splits the N value into structured parts and maps up to five of them to numeric fields.
    */
   protected class Name implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "N";

      public boolean set(Property prop) {
         String charset = prop.getSimpleParameter("CHARSET");
         String encoding = prop.getSimpleParameter("ENCODING");
         // A value yielding no parts makes set return false and keeps the handler registered for a
         // later N.
         String[] parts = VCardToActionFields.this.maker.getStructuredParts(prop.getValue());
         // cases fall through so every available part is stored
         switch(parts.length) {
         case 0:
            return false;
         case 1:
            break;
         // Five or more parts start here and fall through, writing parts 4 down to 1; any part
         // past index 4 is ignored.
         default:
            VCardToActionFields.this.setNameValuePair(-166, new RawValue(parts[4]), charset, encoding);
         case 4:
            VCardToActionFields.this.setNameValuePair(-11, new RawValue(parts[3]), charset, encoding);
         case 3:
            VCardToActionFields.this.setNameValuePair(-3, new RawValue(parts[2]), charset, encoding);
         case 2:
            VCardToActionFields.this.setNameValuePair(-2, new RawValue(parts[1]), charset, encoding);
            break;
         }

         // Part 0 is written in every case that reaches here; for two parts, part 1 goes to -2 and
         // part 0 to -1.
         VCardToActionFields.this.setNameValuePair(-1, new RawValue(parts[0]), charset, encoding);
         VCardToActionFields.this.propertyHandlers.remove("N");
         return true;
      }
   }

   /**
    * Handles up to two nicknames, either by explicit reference or by arrival order.
    */
   protected class Nickname extends VCardToActionFields.VCardFieldHandler {
      public static final String PROPERTY_ID = "NICKNAME";
      protected int count = 0;

      protected Nickname() {
         super();
      }

      public boolean set(Property prop) {
         int ref = this.getRefrenceNumber(prop);
         // Without a usable reference the counter is pre-incremented, so the first NICKNAME
         // becomes 1 and the second 2; explicit references do not advance the counter.
         if (ref <= 0) {
            ref = ++this.count;
         }

         switch(ref) {
         case 1:
            VCardToActionFields.this.setSimpleStringValuePair(-53, prop);
            break;
         case 2:
            VCardToActionFields.this.setSimpleStringValuePair(-58, prop);
            // The handler is removed only after the second slot is filled; a property with
            // reference 1 never removes it.
            VCardToActionFields.this.propertyHandlers.remove("NICKNAME");
            break;
         // References above 2 are rejected, leaving the handler in place.
         default:
            return false;
         }

         return true;
      }
   }

   /**
    * Converts the date text through VCardUtils.convertDate before storing it in field -32, then
    * unregisters so only the first BDAY counts.
    */
   protected class Birthday implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "BDAY";

      public boolean set(Property prop) {
         String charset = prop.getSimpleParameter("CHARSET");
         String encoding = prop.getSimpleParameter("ENCODING");
         String value = prop.getValue();
         VCardToActionFields.this.setNameValuePair(-32, new RawValue(VCardUtils.convertDate(value)), charset, encoding);
         VCardToActionFields.this.propertyHandlers.remove("BDAY");
         return true;
      }
   }

   /**
    * Accepts a photo with no TYPE, JPEG or GIF, comparing case-insensitively, and stores all three
    * in the same field -55.
    */
   protected class Photo implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "PHOTO";

      public boolean set(Property prop) {
         String type = prop.getSimpleParameter("TYPE");
         String charset = prop.getSimpleParameter("CHARSET");
         String encoding = prop.getSimpleParameter("ENCODING");
         String value = prop.getValue();
         if (type == null || "JPEG".equalsIgnoreCase(type)) {
            VCardToActionFields.this.setNameValuePair(-55, new RawValue(value), charset, encoding);
            VCardToActionFields.this.propertyHandlers.remove("PHOTO");
            return true;
         } else if ("GIF".equalsIgnoreCase(type)) {
            VCardToActionFields.this.setNameValuePair(-55, new RawValue(value), charset, encoding);
            VCardToActionFields.this.propertyHandlers.remove("PHOTO");
            return true;
         } else {
            // Any other TYPE returns false and keeps the handler registered, so a later PHOTO of
            // an accepted type can still be taken.
            return false;
         }
      }
   }

   /**
    * Writes up to seven structured ADR parts into the field row chosen by the address type; this
    * handler never unregisters, so every ADR property is written.
    */
   protected class Address implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "ADR";

      public boolean set(Property prop) {
         int type = this.getType(prop);
         String charset = prop.getSimpleParameter("CHARSET");
         String encoding = prop.getSimpleParameter("ENCODING");
         String[] parts = VCardToActionFields.this.maker.getStructuredParts(prop.getValue());
         // cases fall through so every available part is stored
         switch(parts.length) {
         case 0:
            return false;
         case 1:
            break;
         // Seven or more parts start here and fall through down to part 1, each using the column
         // of the same index in the type's row of ADR_TYPE_TO_SCA.
         default:
            VCardToActionFields.this.setNameValuePair(Constants.ADR_TYPE_TO_SCA[type][6], new RawValue(parts[6]), charset, encoding);
         case 6:
            VCardToActionFields.this.setNameValuePair(Constants.ADR_TYPE_TO_SCA[type][5], new RawValue(parts[5]), charset, encoding);
         case 5:
            VCardToActionFields.this.setNameValuePair(Constants.ADR_TYPE_TO_SCA[type][4], new RawValue(parts[4]), charset, encoding);
         case 4:
            VCardToActionFields.this.setNameValuePair(Constants.ADR_TYPE_TO_SCA[type][3], new RawValue(parts[3]), charset, encoding);
         case 3:
            VCardToActionFields.this.setNameValuePair(Constants.ADR_TYPE_TO_SCA[type][2], new RawValue(parts[2]), charset, encoding);
         case 2:
            VCardToActionFields.this.setNameValuePair(Constants.ADR_TYPE_TO_SCA[type][1], new RawValue(parts[1]), charset, encoding);
            break;
         }

         // Part 0 always uses column 0 of the row, and an empty parts array never reaches this
         // line.
         VCardToActionFields.this.setNameValuePair(Constants.ADR_TYPE_TO_SCA[type][0], new RawValue(parts[0]), charset, encoding);
         return true;
      }

      /**
       * Returns a row index: 0 for no recognised type, 1 WORK, 2 HOME, 3 POSTAL, checked in that
       * order so WORK wins over HOME.
       */
      protected int getType(Property prop) {
         int type = 0;
         String pref = VCardToActionFields.getPref(Dispatch.getDispatchThreadData());
         // Version 2 always reads bare parameters; version 4 reads them only when the preference
         // is "0"; version 3, and version 4 with any other preference including null, read the
         // property's value list.
         if (VCardToActionFields.this.maker.getVersion() != 2 && (!"0".equals(pref) || VCardToActionFields.this.maker.getVersion() != 4)) {
            // The value list must really be an ArrayList or this cast throws ClassCastException.
            ArrayList<String> values = (ArrayList) prop.getValues();
            if (values.contains("WORK")) {
               ++type;
            } else if (values.contains("HOME")) {
               type += 2;
            } else if (values.contains("POSTAL")) {
               type += 3;
            }
         } else if (prop.getSimpleParameter("WORK") != null) {
            ++type;
         } else if (prop.getSimpleParameter("HOME") != null) {
            type += 2;
         } else if (prop.getSimpleParameter("POSTAL") != null) {
            type += 3;
         }

         return type;
      }
   }

   /**
    * Maps TEL properties to per-type phone fields, writing unreferenced ones at once and deferring
    * referenced ones to postProcess.
    */
   protected class Telephone extends VCardToActionFields.VCardFieldHandler implements AbstractXToYFields.PostProcessor {
      public static final String PROPERTY_ID = "TEL";
      /**
       * Per-type counters of unreferenced numbers; every type returned by getType must be below
       * TEL_TYPE_TO_STR's length.
       */
      protected int[] counts = new int[Constants.TEL_TYPE_TO_STR.length];
      /**
       * Slot lists for referenced numbers, indexed either by type or, when X-SYNCMLREF is
       * supported, all in list 0.
       */
      protected List<Object[]>[] lists = new List[Constants.TEL_TYPE_TO_STR.length];

      protected Telephone() {
         super();
      }

      /**
       * Always returns true, so every TEL property is taken and the handler stays registered.
       */
      public boolean set(Property prop) {
         int type = this.getType(prop);
         int smlref = this.getRefrenceNumber(prop);
         if (smlref <= 0) {
            // Post-increment makes refs zero-based per type: the first two HOME numbers get refs 0
            // and 1.
            int ref = this.counts[type]++;
            VCardToActionFields.this.setPlainMultipleValue(type, prop, ref, Constants.TEL_TYPE_TO_SCA, Constants.TEL_TYPE_TO_STR);
         } else {
            // With X-SYNCMLREF all references share list 0, so references are unique across types;
            // otherwise each type has its own reference space.
            boolean isSyncMLRef = this.isSupported("TEL", "X-SYNCMLREF");
            if (isSyncMLRef) {
               VCardToActionFields.this.setRefMultipleValue(type, prop, smlref - 1, 0, this.lists);
            } else {
               VCardToActionFields.this.setRefMultipleValue(type, prop, smlref - 1, type, this.lists);
            }

            // Registers this handler for the post-processing pass; it is called once for each
            // referenced TEL property.
            VCardToActionFields.this.addPostProcess(this);
         }

         return true;
      }

      /**
       * Type 16 is a sentinel for no location or kind found, and is turned into 1 before
       * returning.
       */
      protected int getType(Property prop) {
         // The location checks run first and CELL or FAX then refine them; CELL is tested before
         // FAX, so a number with both counts as a cell.
         int type = 16;
         String pref = VCardToActionFields.getPref(Dispatch.getDispatchThreadData());
         if (VCardToActionFields.this.maker.getVersion() != 2 && (!"0".equals(pref) || VCardToActionFields.this.maker.getVersion() != 4)) {
            ArrayList<String> values = (ArrayList) prop.getValues();
            if (values.contains("WORK")) {
               type = 1;
            } else if (values.contains("HOME")) {
               type = 2;
            } else if (values.contains("PAGER")) {
               type = 6;
            } else if (values.contains("CAR")) {
               type = 7;
            } else if (values.contains("ISDN")) {
               type = 10;
            } else if (values.contains("X-STARFISH-RADIO")) {
               type = 12;
            } else if (values.contains("X-STARFISH-TELEX")) {
               type = 13;
            } else if (values.contains("X-STARFISH-TTY-TTD")) {
               type = 14;
            } else if (values.contains("VIDEO")) {
               type = 15;
            }

            // Example: WORK with CELL becomes 5, HOME with CELL becomes 4, and CELL with anything
            // else, including PAGER, becomes 3.
            if (values.contains("CELL")) {
               if (type == 1) {
                  type = 5;
               } else if (type == 2) {
                  type = 4;
               } else {
                  type = 3;
               }
            } else if (values.contains("FAX")) {
               if (type == 1) {
                  type = 8;
               } else if (type == 2) {
                  type = 9;
               } else {
                  type = 11;
               }
            }

            // Only this sentinel maps to 1, so an untyped number ends up in the same row as WORK.
            if (type == 16) {
               type = 1;
            }
         } else {
            // Only this parameter branch can yield type 0: VOICE alone gives 0, while VOICE with
            // WORK gives 1 and with CELL gives 3.
            if (prop.getSimpleParameter("VOICE") != null) {
               type = 0;
            }

            if (prop.getSimpleParameter("WORK") != null) {
               type = 1;
            } else if (prop.getSimpleParameter("HOME") != null) {
               type = 2;
            } else if (prop.getSimpleParameter("PAGER") != null) {
               type = 6;
            } else if (prop.getSimpleParameter("CAR") != null) {
               type = 7;
            } else if (prop.getSimpleParameter("ISDN") != null) {
               type = 10;
            } else if (prop.getXSimpleParameter("X-STARFISH-RADIO") != null) {
               type = 12;
            } else if (prop.getXSimpleParameter("X-STARFISH-TELEX") != null) {
               type = 13;
            } else if (prop.getXSimpleParameter("X-STARFISH-TTY-TTD") != null) {
               type = 14;
            } else if (prop.getSimpleParameter("VIDEO") != null) {
               type = 15;
            }

            if (prop.getSimpleParameter("CELL") != null) {
               if (type == 1) {
                  type = 5;
               } else if (type == 2) {
                  type = 4;
               } else {
                  type = 3;
               }
            } else if (prop.getSimpleParameter("FAX") != null) {
               if (type == 1) {
                  type = 8;
               } else if (type == 2) {
                  type = 9;
               } else {
                  type = 11;
               }
            }

            if (type == 16) {
               type = 1;
            }
         }

         return type;
      }

      /**
       * Walks every list in index order; full entries are written with their slot index as ref,
       * and placeholder slots get blank fields.
       */
      public void postProcess() {
         for(int j = 0; j < this.lists.length; ++j) {
            for(int i = 0; this.lists[j] != null && i < this.lists[j].size(); ++i) {
               Object[] type_prop = this.lists[j].get(i);
               // Only two-element entries hold a {type, prop} pair; padding entries are empty
               // arrays.
               if (type_prop.length == 2) {
                  int type = (Integer)type_prop[0];
                  Property prop = (Property)type_prop[1];
                  VCardToActionFields.this.setPlainMultipleValue(type, prop, i, Constants.TEL_TYPE_TO_SCA, Constants.TEL_TYPE_TO_STR);
               } else {
                  VCardToActionFields.this.setBlankValue(j, i, Constants.TEL_TYPE_TO_SCA, Constants.TEL_TYPE_TO_STR);
               }
            }
         }

      }
   }

   /**
    * Maps EMAIL properties to typed address fields, like Telephone, and in postProcess also fills
    * field -118 and pads the type-0 row up to three slots.
    */
   protected class Email extends VCardToActionFields.VCardFieldHandler implements AbstractXToYFields.PostProcessor {
      public static final String PROPERTY_ID = "EMAIL";
      protected int[] counts = new int[Constants.EMAIL_TYPE_TO_STR.length];
      protected List<Object[]>[] lists = new List[Constants.EMAIL_TYPE_TO_STR.length];
      protected Property firstProp = null;

      protected Email() {
         super();
      }

      /**
       * Returns true for every EMAIL property; referenced ones are written only when postProcess
       * runs.
       */
      public boolean set(Property prop) {
         int type = this.getType(prop);
         int smlref = this.getRefrenceNumber(prop);
         if (smlref <= 0) {
            int ref = this.counts[type]++;
            VCardToActionFields.this.setPlainMultipleValue(type, prop, ref, Constants.EMAIL_TYPE_TO_SCA, Constants.EMAIL_TYPE_TO_STR);
         } else {
            boolean isSyncMLRef = this.isSupported("EMAIL", "X-SYNCMLREF");
            if (isSyncMLRef) {
               VCardToActionFields.this.setRefMultipleValue(type, prop, smlref - 1, 0, this.lists);
            } else {
               VCardToActionFields.this.setRefMultipleValue(type, prop, smlref - 1, type, this.lists);
            }

            VCardToActionFields.this.addPostProcess(this);
         }

         return true;
      }

      /**
       * Returns 0 for no type, 1 WORK, 2 HOME, 3 CELL, 4 PREF; the Android and Apple branch adds
       * version-3 rules driven by the shared otherEmailAddresses counter.
       */
      protected int getType(Property prop) {
         int type = 0;
         String pref = VCardToActionFields.getPref(Dispatch.getDispatchThreadData());
         boolean isAndroidOrApple = VCardToActionFields.isAndroidOrApple(Dispatch.getDispatchThreadData());
         if (VCardToActionFields.this.maker.getVersion() != 2 && (!"0".equals(pref) || VCardToActionFields.this.maker.getVersion() != 4)) {
            ArrayList<String> values = (ArrayList) prop.getValues();
            // The counter lives on the outer converter, so its value depends on every EMAIL
            // property handled before this one.
            if (isAndroidOrApple) {
               // WORK, or version 3 with PREF, always gives type 1 and bumps the counter; a
               // version-3 INTERNET address also does while the counter is at most 1.
               if (values.contains("WORK") || VCardToActionFields.this.maker.getVersion() == 3 && values.contains("PREF") || VCardToActionFields.this.maker.getVersion() == 3 && values.contains("INTERNET") && VCardToActionFields.this.otherEmailAddresses <= 1) {
                  ++VCardToActionFields.this.otherEmailAddresses;
                  type = 1;
               } else if (!values.contains("HOME") && (VCardToActionFields.this.maker.getVersion() != 3 || !values.contains("INTERNET") || VCardToActionFields.this.otherEmailAddresses != 2)) {
                  if (values.contains("CELL")) {
                     type = 3;
                  } else if (values.contains("PREF")) {
                     type = 4;
                  }
               } else {
                  type = 2;
               }
            } else if (values.contains("WORK")) {
               type = 1;
            } else if (values.contains("HOME")) {
               type = 2;
            } else if (values.contains("CELL")) {
               type = 3;
            } else if (values.contains("PREF")) {
               type = 4;
            }
         } else if (prop.getSimpleParameter("WORK") != null) {
            type = 1;
         } else if (prop.getSimpleParameter("HOME") != null) {
            type = 2;
         } else if (prop.getSimpleParameter("CELL") != null) {
            type = 3;
         } else if (prop.getSimpleParameter("PREF") != null) {
            type = 4;
         }

         return type;
      }

      /**
       * Writes every referenced address, tracking the longest list to decide how much padding is
       * needed.
       */
      public void postProcess() {
         boolean setPref = false;
         int max = 0;

         for(List<Object[]> element : this.lists) {
            // max is the longest list's size, placeholders included.
            if (element != null && max < element.size()) {
               max = element.size();
            }

            for(int i = 0; element != null && i < element.size(); ++i) {
               Object[] type_prop = element.get(i);
               if (type_prop.length == 2) {
                  int type = (Integer)type_prop[0];
                  Property prop = (Property)type_prop[1];
                  VCardToActionFields.this.setPlainMultipleValue(type, prop, i, Constants.EMAIL_TYPE_TO_SCA, Constants.EMAIL_TYPE_TO_STR);
                  // Only the first written address with a non-empty value is also copied to field
                  // -118; later addresses leave it unchanged.
                  if (!setPref && prop.getValue() != null && prop.getValue().length() > 0) {
                     setPref = true;
                     VCardToActionFields.this.setSimpleStringValuePair(-118, prop);
                  }
               }
            }
         }

         // Fills type-0 slots from max up to index 2 with blanks; with a longest list of one
         // entry, refs 1 and 2 are blanked, and no padding happens when max is 3 or more.
         if (max < 3) {
            for(int i = max; i < 3; ++i) {
               VCardToActionFields.this.setBlankValue(0, i, Constants.EMAIL_TYPE_TO_SCA, Constants.EMAIL_TYPE_TO_STR);
            }
         }

      }
   }

   /**
    * Stores TZ under the literal name "TZ" and unregisters, so only the first TZ is kept.
    */
   protected class Timezone implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "TZ";

      public boolean set(Property prop) {
         VCardToActionFields.this.setSimpleStringValuePair("TZ", prop);
         VCardToActionFields.this.propertyHandlers.remove("TZ");
         return true;
      }
   }

   /**
    * Stays registered, so every LABEL is written under one of three named fields.
    */
   protected class Label implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "LABEL";

      /**
       * WORK is checked before HOME, and anything without either parameter, including a TYPE=WORK
       * form, goes to "Other Label".
       */
      public boolean set(Property prop) {
         if (prop.getSimpleParameter("WORK") != null) {
            VCardToActionFields.this.setSimpleStringValuePair("Work Label", prop);
         } else if (prop.getSimpleParameter("HOME") != null) {
            VCardToActionFields.this.setSimpleStringValuePair("Home Label", prop);
         } else {
            VCardToActionFields.this.setSimpleStringValuePair("Other Label", prop);
         }

         return true;
      }
   }

   /**
    * Counts titles across the whole contact: the first goes to field -47 and later ones to "Job
    * Title 2", "Job Title 3" and so on.
    */
   protected class Title implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "TITLE";
      protected int count = 0;

      public boolean set(Property prop) {
         ++this.count;
         if (1 == this.count) {
            VCardToActionFields.this.setSimpleStringValuePair(-47, prop);
         } else {
            VCardToActionFields.this.setSimpleStringValuePair("Job Title " + this.count, prop);
         }

         return true;
      }
   }

   /**
    * Splits the ORG value into at most three used parts, then unregisters after the first property
    * that yields parts.
    */
   protected class Organization implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "ORG";

      public boolean set(Property prop) {
         String charset = prop.getSimpleParameter("CHARSET");
         String encoding = prop.getSimpleParameter("ENCODING");
         // An ORG value giving no parts returns false and leaves the handler registered.
         String[] parts = VCardToActionFields.this.maker.getStructuredParts(prop.getValue());
         // cases fall through so every available part is stored
         switch(parts.length) {
         case 0:
            return false;
         case 1:
            break;
         // Three or more parts write part 2, then fall through to part 1; part 0 is written below
         // for every non-empty split.
         default:
            VCardToActionFields.this.setNameValuePair(-158, new RawValue(parts[2]), charset, encoding);
         case 2:
            VCardToActionFields.this.setNameValuePair(-135, new RawValue(parts[1]), charset, encoding);
            break;
         }

         VCardToActionFields.this.setNameValuePair(-4, new RawValue(parts[0]), charset, encoding);
         VCardToActionFields.this.propertyHandlers.remove("ORG");
         return true;
      }
   }

   /**
    * Stores the category value unchanged in field -46.
    */
   protected class Categories implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "CATEGORIES";
      public static final String PROPERTY_ID_2 = "X-STARFISH-CATEGORIES";

      public boolean set(Property prop) {
         VCardToActionFields.this.setSimpleStringValuePair(-46, prop);
         // Removes only the name actually seen, so after CATEGORIES the X-STARFISH-CATEGORIES
         // alias stays registered and can overwrite or add to the field.
         VCardToActionFields.this.propertyHandlers.remove(prop.getName());
         return true;
      }
   }

   /**
    * Keeps only the first NOTE, in field -45.
    */
   protected class BodyNotes implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "NOTE";

      public boolean set(Property prop) {
         VCardToActionFields.this.setSimpleStringValuePair(-45, prop);
         VCardToActionFields.this.propertyHandlers.remove("NOTE");
         return true;
      }
   }

   /**
    * Treats a SOUND with an X-IRMC-N parameter as structured name text and any other SOUND as
    * base64 audio; it never unregisters.
    */
   protected class SoundText implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "SOUND";

      public boolean set(Property prop) {
         String type = prop.getSimpleParameter("X-IRMC-N");
         String charset = prop.getSimpleParameter("CHARSET");
         String encoding = prop.getSimpleParameter("ENCODING");
         // Without X-IRMC-N the property is handed to a fresh SoundAudio, whose result becomes
         // this handler's result.
         if (type == null) {
            return VCardToActionFields.this.new SoundAudio().set(prop);
         } else {
            // Parts 4 to 2 go to named fields and parts 1 and 0 to ids -184 and -185, the same two
            // ids YomiName writes.
            String[] parts = VCardToActionFields.this.maker.getStructuredParts(prop.getValue());
            // cases fall through so every available part is stored
            switch(parts.length) {
            case 0:
               return false;
            case 1:
               break;
            default:
               VCardToActionFields.this.setNameValuePair("SOUND_X-IRMC-N_SUFFIX", new RawValue(parts[4]), charset, encoding);
            case 4:
               VCardToActionFields.this.setNameValuePair("SOUND_X-IRMC-N_TITLE", new RawValue(parts[3]), charset, encoding);
            case 3:
               VCardToActionFields.this.setNameValuePair("SOUND_X-IRMC-N_MIDDLE", new RawValue(parts[2]), charset, encoding);
            case 2:
               VCardToActionFields.this.setNameValuePair(-184, new RawValue(parts[1]), charset, encoding);
               break;
            }

            VCardToActionFields.this.setNameValuePair(-185, new RawValue(parts[0]), charset, encoding);
            return true;
         }
      }
   }

   /**
    * Decodes the value with Property.Encodings.base64Decode and stores the result in field -126,
    * keeping the property's own CHARSET and ENCODING entries.
    */
   protected class SoundAudio implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "SOUND";

      public boolean set(Property prop) {
         String charset = prop.getSimpleParameter("CHARSET");
         String encoding = prop.getSimpleParameter("ENCODING");
         String value = prop.getValue();
         // The decoded value is what is stored; the ENCODING parameter is still recorded alongside
         // it unchanged.
         VCardToActionFields.this.setNameValuePair(-126, new RawValue(Property.Encodings.base64Decode(value)), charset, encoding);
         return true;
      }
   }

   /**
    * Stores each URL in the home, work or other web field chosen by getType; the handler stays
    * registered.
    */
   protected class WebPage implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "URL";

      public boolean set(Property prop) {
         VCardToActionFields.this.setSimpleStringValuePair(this.getType(prop), prop);
         return true;
      }

      /**
       * Uses the same version and preference test as the other getType methods to choose between
       * value-list and parameter checks.
       */
      protected int getType(Property prop) {
         String pref = VCardToActionFields.getPref(Dispatch.getDispatchThreadData());
         // In the value-list path HOME wins over WORK, and anything else becomes WEB_OTHER.
         if (VCardToActionFields.this.maker.getVersion() != 2 && (!"0".equals(pref) || VCardToActionFields.this.maker.getVersion() != 4)) {
            ArrayList<String> values = (ArrayList) prop.getValues();
            if (values.contains("HOME")) {
               return Constants.WEB_HOME;
            } else {
               return !values.contains("WORK") ? Constants.WEB_OTHER : Constants.WEB_WORK;
            }
         } else if (prop.getSimpleParameter("HOME") != null) {
            return Constants.WEB_HOME;
         } else if (prop.getSimpleParameter("WORK") != null) {
            return Constants.WEB_WORK;
         } else if (prop.getSimpleParameter("X-STARFISH-HOME") != null) {
            return Constants.WEB_HOME;
         } else {
            return prop.getSimpleParameter("X-STARFISH-WORK") != null ? Constants.WEB_WORK : Constants.WEB_OTHER;
         }
      }
   }

   /**
    * Keeps only the first KEY under the name "Public Key".
    */
   protected class PublicKey implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "KEY";

      public boolean set(Property prop) {
         VCardToActionFields.this.setSimpleStringValuePair("Public Key", prop);
         VCardToActionFields.this.propertyHandlers.remove("KEY");
         return true;
      }
   }

   /**
    * Places X-STARFISH-USER values into the slots of USER_REF_TO_SCA by reference or by arrival
    * order.
    */
   protected class User extends VCardToActionFields.VCardFieldHandler {
      public static final String PROPERTY_ID = "X-STARFISH-USER";
      protected int count = 0;

      protected User() {
         super();
      }

      public boolean set(Property prop) {
         int ref = this.getRefrenceNumber(prop);
         // Post-increment here, unlike Nickname, so counted values start at slot 0, while an
         // explicit reference of 1 lands in slot 1.
         if (ref <= 0) {
            ref = this.count++;
         }

         // References or counts past the table's end return false without writing anything.
         if (ref < Constants.USER_REF_TO_SCA.length) {
            VCardToActionFields.this.setSimpleStringValuePair(Constants.USER_REF_TO_SCA[ref], prop);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Keeps only the first ROLE, in field -160.
    */
   protected class Profession implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "ROLE";

      public boolean set(Property prop) {
         VCardToActionFields.this.setSimpleStringValuePair(-160, prop);
         VCardToActionFields.this.propertyHandlers.remove("ROLE");
         return true;
      }
   }

   /**
    * Keeps only the first X-STARFISH-YOMIORG, in field -183.
    */
   protected class YomiCompanyName implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "X-STARFISH-YOMIORG";

      public boolean set(Property prop) {
         VCardToActionFields.this.setSimpleStringValuePair(-183, prop);
         VCardToActionFields.this.propertyHandlers.remove("X-STARFISH-YOMIORG");
         return true;
      }
   }

   /**
    * Uses at most two structured parts: part 1 to field -184 and part 0 to field -185, then
    * unregisters.
    */
   protected class YomiName implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "X-STARFISH-YOMIN";

      public boolean set(Property prop) {
         String charset = prop.getSimpleParameter("CHARSET");
         String encoding = prop.getSimpleParameter("ENCODING");
         String[] parts = VCardToActionFields.this.maker.getStructuredParts(prop.getValue());
         switch(parts.length) {
         case 0:
            return false;
         case 1:
            break;
         // Parts beyond index 1 are ignored; no fall-through is needed with only two fields.
         default:
            VCardToActionFields.this.setNameValuePair(-184, new RawValue(parts[1]), charset, encoding);
            break;
         }

         VCardToActionFields.this.setNameValuePair(-185, new RawValue(parts[0]), charset, encoding);
         VCardToActionFields.this.propertyHandlers.remove("X-STARFISH-YOMIN");
         return true;
      }
   }

   /**
    * Keeps only the first UID, in field -265.
    */
   protected class UID implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "UID";

      public boolean set(Property prop) {
         VCardToActionFields.this.setSimpleStringValuePair(-265, prop);
         VCardToActionFields.this.propertyHandlers.remove("UID");
         return true;
      }
   }

   /**
    * Stores the classification value in field -155.
    */
   protected class Classification implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "X-STARFISH-CLASS";
      public static final String PROPERTY_ID_2 = "CLASS";

      public boolean set(Property prop) {
         VCardToActionFields.this.setSimpleStringValuePair(-155, prop);
         // Removal by the property's own name leaves the other alias registered, just as in
         // Categories.
         VCardToActionFields.this.propertyHandlers.remove(prop.getName());
         return true;
      }
   }

   /**
    * Changes the Property's value in place before storing it, so the caller's object holds
    * "Person" or "Group" afterwards.
    */
   protected class Kind implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "KIND";
      protected int count = 0;

      public boolean set(Property prop) {
         ++this.count;
         if (1 == this.count) {
            // Only "individual", in any case, becomes "Person"; every other value, including null,
            // becomes "Group".
            if ("individual".equalsIgnoreCase(prop.getValue())) {
               prop.setValue("Person");
               VCardToActionFields.this.setSimpleStringValuePair(-312, prop);
            } else {
               prop.setValue("Group");
               VCardToActionFields.this.setSimpleStringValuePair(-312, prop);
            }
         } else {
            // Later KIND properties keep their original value under "Kind2", "Kind3" and so on,
            // with no space before the number.
            VCardToActionFields.this.setSimpleStringValuePair("Kind" + this.count, prop);
         }

         return true;
      }
   }

   /**
    * Stores the first value in field -310 and later ones as "List Name2", "List Name3" and so on.
    */
   protected class Group implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "FN";
      protected int count = 0;

      public boolean set(Property prop) {
         ++this.count;
         if (1 == this.count) {
            VCardToActionFields.this.setSimpleStringValuePair(-310, prop);
         } else {
            VCardToActionFields.this.setSimpleStringValuePair("List Name" + this.count, prop);
         }

         return true;
      }
   }

   /**
    * Stores the first MEMBER in field -311 and later ones as "Member2", "Member3" and so on, so
    * every member is kept.
    */
   protected class Member implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "MEMBER";
      protected int count = 0;

      public boolean set(Property prop) {
         ++this.count;
         if (1 == this.count) {
            VCardToActionFields.this.setSimpleStringValuePair(-311, prop);
         } else {
            VCardToActionFields.this.setSimpleStringValuePair("Member" + this.count, prop);
         }

         return true;
      }
   }

   /**
    * Stores the first X-DESCRIPTION in field -313 and later ones as "List Description2" and
    * onward.
    */
   protected class Description implements VCardToActionFields.IVCardFieldHandler {
      public static final String PROPERTY_ID = "X-DESCRIPTION";
      protected int count = 0;

      public boolean set(Property prop) {
         ++this.count;
         if (1 == this.count) {
            VCardToActionFields.this.setSimpleStringValuePair(-313, prop);
         } else {
            VCardToActionFields.this.setSimpleStringValuePair("List Description" + this.count, prop);
         }

         return true;
      }
   }

   /**
    * Contract for property handlers: set writes the property's fields and returns true when it
    * accepted the property, false when it declined it.
    */
   protected interface IVCardFieldHandler {
      boolean set(Property prop);
   }
}
