/*
 * Records which parts of a synced event a transform truncated, and lets that record travel as
 * bytes through Java serialization. The record has four parts: a set of field-type codes truncated
 * as a whole, a map of truncation details, an all-truncated flag and the string the transform
 * returned. The map holds details keyed either by field type or by exception time.
 * getRememberByteArray writes a version tag, then the string, set and map, and the byte-array
 * constructor reads them back in that same order. A write failure or an output over the size limit
 * collapses to a small marker that the constructor reads back as "everything truncated".
 */
package com.pelrara.sync.caf.transforms;

import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransformRememberObject implements Serializable {

    private static final long serialVersionUID = 3256444720182999348L;

    /**
     * Tags written first into every stream; the byte-array constructor uses the tag to pick which
     * layout follows, and any other tag makes the object invalid.
     */
    private static final String VERSION = "1"; //$NON-NLS-1$
    // marker written when everything is treated as truncated
    private static final String ALL_TRUNCATED_VERSION = "2"; //$NON-NLS-1$

    /**
     * The largest truncated string that we will store
     */
    public static final int LARGEST_REMEMBER_STRING = 20000;

    private boolean m_allTruncated = false;

    /**
     * Holds field-type codes such as the constants near the end of the class; a code here means
     * that field counts as truncated for the master event and every exception.
     */
    private Set<Integer> m_truncatedFields = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Holds two kinds of entries: an Integer field type mapping to TruncationInfo
     * (setOtherTruncationInfo), and an exception time mapping to its own HashMap of field type to
     * TruncationInfo (setEventHashCode).
     */
    private Map<Object, Object> m_hashCodeMap = Collections.synchronizedMap(new HashMap<Object, Object>());
    private boolean m_isValid = false;

    /**
     * The String that the transform returned that we are keeping track of
     */
    private String truncationString = ""; //$NON-NLS-1$

    public TransformRememberObject() {
        m_isValid = true;
    }

    /**
     * A null or empty array is treated as "nothing remembered" and gives a valid, empty object,
     * matching the null that getRememberByteArray returns when it has nothing to store.
     */
    public TransformRememberObject(byte[] inputByteArray) {
        if (inputByteArray == null || inputByteArray.length == 0) {
            m_isValid = true;
            return;
        }

        ByteArrayInputStream baosItem = new ByteArrayInputStream(inputByteArray);
        ObjectInputStream objosItem = null;
        try {
            // Reads the version tag first, then only the parts that version wrote; the stream must
            // come from getRememberByteArray or getTooLargeRememberObjectByteArray.
            objosItem = new ObjectInputStream(baosItem);
            String testVersion = (String) objosItem.readObject();
            if (VERSION.equals(testVersion)) {
                truncationString = (String) objosItem.readObject();
                // The deserialized set and map are copied into fresh synchronized collections, so
                // later mutation goes through wrappers this object created.
                m_truncatedFields = Collections.synchronizedSet(new HashSet<Integer>((Set<Integer>) objosItem.readObject())); // Set<Integer>
                m_hashCodeMap = Collections.synchronizedMap(new HashMap<Object, Object>((Map<Object, Object>) objosItem.readObject()));
                m_isValid = true;
            }
            /* too large to remember */
            else if (ALL_TRUNCATED_VERSION.equals(testVersion)) {
                m_allTruncated = true;
                m_isValid = true;
            } else {
                m_isValid = false;
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.transforms", "TransformRememberObject", "<init>", 91, 0, ("Invalid or corrupted TruncatorRememberString")); //$NON-NLS-1$
                }
            }

        } catch (StreamCorruptedException sce) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.transforms", "TransformRememberObject", "<init>", 97, 0, ("Invalid or corrupted TruncatorRememberString: StreamCorruptedException"), sce); //$NON-NLS-1$ //$NON-NLS-2$
            }
            m_isValid = false;
        } catch (IOException ioe) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.transforms", "TransformRememberObject", "<init>", 102, 0, ("Invalid or corrupted TruncatorRememberString: IOException"), ioe); //$NON-NLS-1$ //$NON-NLS-2$
            }
            m_isValid = false;
        } catch (ClassNotFoundException cnfe) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.transforms", "TransformRememberObject", "<init>", 107, 0, ("Invalid or corrupted TruncatorRememberString: ClassnotFound"), cnfe); //$NON-NLS-1$ //$NON-NLS-2$
            }
            m_isValid = false;
        }
    }

    public TransformRememberObject(String truncatedString) {
        this();
        truncationString = truncatedString;
    }

    /**
     * Return the byte array associated with this object.
     * If nothing is remembered, return null; if there is a problem or the result is too large,
     * return the too-large marker array.
     * 
     * @return
     */
    public byte[] getRememberByteArray() {
        // Only the set and map are checked, so an object holding just a truncation string or just
        // the all-truncated flag returns null.
        if (m_hashCodeMap.isEmpty() && m_truncatedFields.isEmpty())
            return null;

        ByteArrayOutputStream baosItem = new ByteArrayOutputStream();
        ObjectOutputStream objosItem = null;

        try {
            objosItem = new ObjectOutputStream(baosItem);

            objosItem.writeObject(VERSION);
            objosItem.writeObject(truncationString);
            objosItem.writeObject(m_truncatedFields);
            objosItem.writeObject(m_hashCodeMap);
            objosItem.flush();

        } catch (StreamCorruptedException sce) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.transforms", "TransformRememberObject", "getRememberByteArray", 156, 0, ("StreamCorrupted for Object"), sce); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return getTooLargeRememberObjectByteArray();

        } catch (IOException ioe) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.transforms", "TransformRememberObject", "getRememberByteArray", 161, 0, ("IOException for Object"), ioe); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return getTooLargeRememberObjectByteArray();
        }

        // The size check runs after full serialization. For example, an output of 25000 bytes is
        // discarded and replaced by the marker array.
        byte[] retVal = baosItem.toByteArray();

        if (retVal.length > LARGEST_REMEMBER_STRING) {
            return getTooLargeRememberObjectByteArray();
        }

        return retVal;
    }

    /**
     * Get the Too Large ByteArray. If something goes wrong, then return null.
     * 
     * @return
     */
    public static byte[] getTooLargeRememberObjectByteArray() {
        ByteArrayOutputStream baosItem = new ByteArrayOutputStream();
        ObjectOutputStream objosItem = null;

        try {
            objosItem = new ObjectOutputStream(baosItem);

            objosItem.writeObject(ALL_TRUNCATED_VERSION);

        } catch (IOException ioe) {
            // the marker could not be written
            return null;
        }

        byte[] retval = baosItem.toByteArray();
        if (retval.length > LARGEST_REMEMBER_STRING) {
            // the marker itself is too large
            return null;
        }

        return retval;
    }

    public boolean isFieldTruncated(int fieldType) {
        if (m_truncatedFields == null){
        	return false;
        }

        // The int is autoboxed, and Integer.equals matches by value, so 5 finds eventSummary.
        return m_truncatedFields.contains(fieldType);
    }

    public boolean isAnyFieldTruncated() {
        // True when any of the three sources reports truncation: the flag, any map entry of either
        // kind, or any whole-field code.
        return m_allTruncated || !isEventHashMapEmpty() || (m_truncatedFields != null && !m_truncatedFields.isEmpty());
    }

    private boolean isEventHashMapEmpty() {
        return (m_hashCodeMap == null || m_hashCodeMap.isEmpty());
    }

    public void setFieldTruncated(int fieldType) {
        // Boxing here lets the int form and the named setters share the same Integer-keyed set.
        setFieldTruncated(Integer.valueOf(fieldType));
    }

    private void setFieldTruncated(Integer fieldType) {
        if (m_truncatedFields == null){
        	m_truncatedFields = Collections.synchronizedSet(new HashSet<Integer>());
        }

        m_truncatedFields.add(fieldType);
    }

    public String getTruncationString() {
        return truncationString;
    }

    public void setTruncationString(String string) {
        truncationString = string;
    }

    @Override
    public String toString() {
        return "RememberObject:" + truncationString + " Set:" + (m_truncatedFields == null ? null : m_truncatedFields.toString()) + " HashCodeMaps: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + (m_hashCodeMap == null ? null : m_hashCodeMap.toString());
    }

    public boolean isValid() {
        return m_isValid;
    }

    /**
     * Field-type codes 1 to 5, used both as members of m_truncatedFields and as keys inside the
     * per-exception maps.
     */
    public static final Integer eventDescription = Integer.valueOf(1);
    public static final Integer eventAlarm = Integer.valueOf(2);
    public static final Integer eventLocation = Integer.valueOf(3);
    public static final Integer eventAttendees = Integer.valueOf(4);
    public static final Integer eventSummary = Integer.valueOf(5);

    /**
     * Pairs a string's hash code with the index where it was cut. Instances are stored as map
     * values and serialized with the map.
     */
    private final class TruncationInfo implements Serializable {
        private static final long serialVersionUID = 3617856365368916274L;
        //A hashCode of the String assiociated to the hashCodeInfo object
        public int hashCode;
        //The Index of the truncation of the String associated to this hashCode object
        public int truncationIndex;

        public TruncationInfo(int hc, int ti) {
            hashCode = hc;
            truncationIndex = ti;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{hc="); //$NON-NLS-1$
            sb.append(hashCode);
            sb.append(", ti="); //$NON-NLS-1$
            sb.append(truncationIndex);
            sb.append((')'));
            return sb.toString();
        }
    }

    /**
     * Stores one entry per field type directly in the top-level map, so a later call for the same
     * type replaces the earlier hash code and index.
     */
    public void setOtherTruncationInfo(int fieldType, int hashCode, int truncationIndex) {
        if (m_hashCodeMap == null) {
            m_hashCodeMap = Collections.synchronizedMap(new HashMap<Object, Object>());
        }

        m_hashCodeMap.put(Integer.valueOf(fieldType), new TruncationInfo(hashCode, truncationIndex));
    }

    /**
     * Returns -1 when there is no map or no entry for the type; otherwise the stored hash code.
     */
    public int getOtherHashCode(int fieldType) {
        if (m_hashCodeMap == null) {
            return -1;
        }

        TruncationInfo retVal = (TruncationInfo) m_hashCodeMap.get(Integer.valueOf(fieldType));
        if (retVal == null) {
            return -1;
        }

        return retVal.hashCode;
    }

    public int getOtherTruncationIndex(int fieldType) {
        if (m_hashCodeMap == null) {
            return -1;
        }

        TruncationInfo retVal = (TruncationInfo) m_hashCodeMap.get(Integer.valueOf(fieldType));
        if (retVal == null) {
            return -1;
        }

        return retVal.truncationIndex;

    }

    public void setEventHashCode(TSSDateFormat ExceptionTime, Integer eventFieldType, int hashCode, int truncationIndex) {
        if (m_hashCodeMap == null) {
            m_hashCodeMap = Collections.synchronizedMap(new HashMap<Object, Object>());
        }

        // Fetches or creates the exception's inner map, then puts it back. The put is needed when
        // the map is new, and is harmless otherwise. For example, two calls with the same time and
        // types 1 and 3 leave one inner map with two entries.
        HashMap<Object, Object> exceptMap = (HashMap<Object, Object>) m_hashCodeMap.get(ExceptionTime);
        if (exceptMap == null) {
            exceptMap = new HashMap<Object, Object>();
        }
        exceptMap.put(eventFieldType, new TruncationInfo(hashCode, truncationIndex));
        m_hashCodeMap.put(ExceptionTime, exceptMap);

    }

    /**
     * Both lookups must succeed. A missing exception time or field type yields -1 rather than an
     * exception.
     */
    public int getEventHashCode(TSSDateFormat ExceptionTime, Integer eventFieldType) {
        if (m_hashCodeMap == null) {
            return -1;
        }

        HashMap<Object, Object> exceptMap = (HashMap<Object, Object>) m_hashCodeMap.get(ExceptionTime);

        if (exceptMap == null) {
            return -1;
        }

        TruncationInfo retVal = (TruncationInfo) exceptMap.get(eventFieldType);
        if (retVal == null) {
            return -1;
        }

        return retVal.hashCode;
    }

    public int getEventTruncationIndex(TSSDateFormat ExceptionTime, Integer eventFieldType) {
        if (m_hashCodeMap == null) {
            return -1;
        }

        HashMap<Object, Object> exceptMap = (HashMap<Object, Object>) m_hashCodeMap.get(ExceptionTime);

        if (exceptMap == null) {
            return -1;
        }

        TruncationInfo retVal = (TruncationInfo) exceptMap.get(eventFieldType);
        if (retVal == null) {
            return -1;
        }

        return retVal.truncationIndex;
    }

    /**
     * With the map present, truncation is reported in this order: the all-truncated flag, a
     * whole-field code for eventFieldType, then an entry for that type under the given exception
     * time. An unboxing NullPointerException occurs if eventFieldType is null.
     */
    public boolean isEventTruncated(TSSDateFormat ExceptionTime, Integer eventFieldType) {
        if (m_hashCodeMap == null) {
            return false;
        }
        if (isAllTruncated()) {
            return true;
        }
        if (isFieldTruncated(eventFieldType)) 
            return true;

        HashMap<Object, Object> exceptMap = (HashMap<Object, Object>) m_hashCodeMap.get(ExceptionTime);

        if (exceptMap == null) {
            return false;
        }

        Object retVal = exceptMap.get(eventFieldType);
        if (retVal == null) {
            return false;
        }
        return true;
    }

    public void setAlarmsTruncated() {
        setFieldTruncated(eventAlarm);
    }

    public void setSummaryTruncated() {
        setFieldTruncated(eventSummary);
    }

    public void setAttendeesTruncated() {
        setFieldTruncated(eventAttendees);
    }

    public boolean isAllTruncated() {
        return m_allTruncated;
    }
    /**
     * Mark every field as truncated
     * */
    public void setAllTruncated() {
        m_allTruncated = true;
    }

    /**
     * Looks only at the per-exception map, ignoring the all-truncated flag and whole-field codes,
     * unlike isEventTruncated.
     */
    public boolean isEventFieldTruncated(TSSDateFormat format, Integer fieldType) {
        if (m_hashCodeMap == null) {
            return false;
        }
        
        HashMap<Object, Object> retVal = (HashMap<Object, Object>) m_hashCodeMap.get(format);
        if (retVal == null) {
            return false;
        }
        
        return retVal.containsKey(fieldType);
    }

    public void setDescriptionsTruncated() {
        setFieldTruncated(eventDescription);
    }

    public void setLocationsTruncated() {
        setFieldTruncated(eventLocation);
    }

    /**
     * Unboxes and delegates to the int form, so a null argument throws NullPointerException.
     */
    public boolean isFieldTruncated(Integer integer) {
        return isFieldTruncated(integer.intValue());
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean retVal = true;
        if (!(obj instanceof TransformRememberObject)) {
            return false;
        }
        TransformRememberObject tro = (TransformRememberObject) obj;
        
        retVal &= (tro.m_isValid == this.m_isValid);
        retVal &= (tro.m_allTruncated == this.m_allTruncated);
        retVal &= (tro.truncationString.equals(this.truncationString));
        
        if (tro.m_hashCodeMap == null) {
            retVal &= (this.m_hashCodeMap == null);
        } else {
            retVal &= (tro.m_hashCodeMap.size() == this.m_hashCodeMap.size());
        }
        if (tro.m_truncatedFields == null) {
            retVal &= (this.m_truncatedFields == null);
        } else {
            //Set<Integer>
            retVal &= tro.m_truncatedFields.equals(this.m_truncatedFields);
        }
        return retVal;
    }
    @Override
    public int hashCode() {
        // Uses Object's identity hash, independent of the fields compared in equals.
        return super.hashCode();
    }
   
}
