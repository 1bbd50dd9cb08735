package com.pelrara.sync.dca.fieldmap;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.QStringTokenizer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import lotus.domino.local.DateTime;

public final class Value implements Cloneable {
	final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
	final SimpleDateFormat formatter2 = new SimpleDateFormat("M/d/y", Locale.ENGLISH);
	
	List<Object> data = null;
	int dataType = 0;
	String fieldName = null;
	
	List<Object>[] alternate = null;

	boolean htmlBody = false;
	
	public static final int VALUE_TYPE_UNDEFINED = 0;
	public static final int VALUE_TYPE_BINARY = 1; // byte array
	public static final int VALUE_TYPE_BOOLEAN = 2; // Boolean
	public static final int VALUE_TYPE_DATE = 3; // Date
	public static final int VALUE_TYPE_TIME = 4; // Date
	public static final int VALUE_TYPE_NUMERIC = 5; // double
	public static final int VALUE_TYPE_RICHTEXT = 6; // String
	public static final int VALUE_TYPE_TEXT = 7; // String
	public static final int VALUE_TYPE_NAME = 8; // String
	public static final int VALUE_TYPE_EMAILADDR = 9; // String
	public static final int VALUE_TYPE_KEYWORD = 10; // String
	public static final int VALUE_TYPE_LIST = 11;
	public static final int VALUE_TYPE_MIME = 12;
	
	public static final String[] VALUE_TYPES = new String[] {
	        "UNDEFINED", "BINARY", "BOOLEAN", "DATE", "TIME",
	        "NUMERIC", "RICHTEXT", "TEXT", "NAME",
	        "EMAIL", "KEYWORD", "LIST"};
	
	public static final String STR_TRUE = "1";
	public static final String STR_FALSE = "0";

	private String contentType;
	
	/**
	 * Creates a Value based on the requested type. A new array object
	 * is instantiated and the calling method can add objects to this
	 * value. Keep in mind that the calling method needs to be very
	 * aware of how to interpret the type of object being input into
	 * this method. The caller should use a class constant to specify
	 * this type.
	 * 
	 * @param t The data type of this value.
	 */
	public Value(int t) {
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		formatter2.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		data = new ArrayList<Object>();
		dataType = t;
	}
	
	/**
	 * Creates a Value Object based on the given Data Type and
	 * List object.
	 * 
	 * @param dataType Data Type of the List Object.
	 * @param init_List List object to store in Object.
	 * @throws CAException Thrown when the list is null.
	 */
	public Value(int dataType, List<Object> init_List) throws CAException {
		init(dataType, init_List);
	}
	
	/**
	 * Creates a Value Object based on the given Data Type and
	 * RawValue, then converts it to the requested type.
	 * 
	 * @param dataType Data Type of the RawValue Object.
	 * @param raw_value RawValue object to store in Object.
	 * @param toConvertType the key of the data type to convert the data to.
	 * @throws CAException Thrown when invalid data is supplied.
	 */
	public Value(int dataType, RawValue raw_value, int toConvertType) throws CAException {
		init(dataType, raw_value);
		convertData(toConvertType);
	}
	
	/**
	 * Creates a Value Object based on a String object, then converts
	 * it to the requested type.
	 * 
	 * @param string String object to store in Object.
	 * @param toConvertType the key of the data type to convert the data to.
	 * @throws CAException Thrown when invalid data is supplied.
	 */
	public Value(String string, int toConvertType) throws CAException {
		init(string);
		convertData(toConvertType);
	}
	
	/**
	 * Returns <code>true</code>if the List of objects contained within
	 * this Value Object equals the List of objects contained in the
	 * argument.
	 * 
	 * @param that Object to test against.
	 * @return <code>true</code> if this Value Object equals passed in
	 * List Object, <code>false</code> otherwise
	 */
	public boolean equals(Object that) {
		// This casts without checking, so comparing with null or a non-Value throws. Only the data
		// lists are compared; the type and field name are ignored.
		List<Object> thisV = getValues();
		List<Object> thatV = ((Value)that).getValues();
		
		return thisV.equals(thatV);
	}
	
	public int hashCode() {
		return getValues().hashCode();
	}

	/**
	 * Add an alternate representation for this data value. This is
	 * useful when a file converter wishes to convert in or out
	 * the value (in it's own instance) and to have multiple
	 * representations for this data. A simple example is an Integer
	 * that wants to convert to a String and also allow for conversions
	 * to human readable values.<br>
	 * <br>
	 * This allows for the storing of conversions without a multitude
	 * of datatypes that Handlers are really limited to understanding.
	 * 
	 * @param values Values to add as alternate representation.
	 * @param type The type of this data value to store as.
	 */
	public void addAlternateRepresentation(List<Object> values, int type) {
		// Only types 0 to 9 are accepted here. KEYWORD, LIST and MIME are
		// silently ignored here.
		if (type < 0 || type > 9) {
			return;
		}
		
		if (alternate == null) {
			alternate = new List[VALUE_TYPE_MIME + 1];
		}

		alternate[type] = values;
	}
	
	/**
	 * Add an alternate representation for this data value. This is
	 * useful when a file converter wishes to convert in or out
	 * the value (in it's own instance) and to have multiple
	 * representations for this data. A simple example is an Integer
	 * that wants to convert to a String and also allow for conversions
	 * to human readable values.<br>
	 * <br>
	 * This allows for the storing of conversions without a multitude
	 * of datatypes that Handlers are really limited to understanding.
	 * 
	 * @param values Value to add as alternate representation.
	 * @param type The type of this data value to store as.
	 * @param loc The alternate representation index to store the
	 * value at. If location is negative the value is appended to
	 * <code>alternate[type]</code>, otherwise the entry at that index
	 * in <code>alternate[type]</code> is overwritten.
	 */
	public void addAlternateRepresentation(List<Object> values, int type, int loc) {
		if (type < 0 || type > 9) {
			return;
		}
		
		if (alternate == null) {
			alternate = new List[VALUE_TYPE_MIME + 1];
		}
		
		if (alternate[type] == null) {
			alternate[type] = new ArrayList<Object>();
		}
		
		// The stored element here is the whole values list. With loc at 0 or above, loc must
		// already exist in alternate[type], or set throws.
		if (loc >= 0) {
			alternate[type].set(loc, values);
		} else {
			alternate[type].add(values);
		}
	}
	
	
	/**
	 * Appends a value to the end of the object corresponding to
	 * this value.
	 * 
	 * @param newObject The object to add to the value. Note that
	 * the calling method is responsible for guaranteeing that this
	 * is of the correct type for the handler.
	 */
	public void appendValue(Object newObject) {
		data.add(newObject);
	}
	
	/**
	 * Inserts a value to the index of the object corresponding to
	 * this value.
	 * 
	 * @param newObject The object to insert to the value. Note that
	 * the calling method is responsible for guaranteeing that this
	 * is of the correct type for the handler.
	 * @param index The index of where you want to insert the new object.
	 */
	public void insertValue(Object newObject, int index) {
		// An index equal to size() is ignored instead of appending, so insertValue cannot add to
		// the end or to an empty value.
		if( index < size() )
			data.add(index,newObject);
	}
	
	/**
	 * Appends another Value's Value list to the end of the Value list
	 * corresponding to this value.
	 * 
	 * @param newValueList The value list to append to the current value list.
	 * Note that the value list must be of the correct type for the
	 * handler.
	 */
	public void appendValueList(Value newValueList) {
		// the value list type must be the same
		if( (newValueList != null) && (newValueList.getType() == getType()) ) {
			if( newValueList.getValues() != null )
				data.addAll(newValueList.getValues());
		}
	}
	
	/**
	 * Clears all the alternate representations for this object and makes
	 * it available for gc.
	 */
	public void clearAlternateRepresentations() {
		alternate = null;
	}
	
	/**
	 * Returns a clone of the Value object, by creating
	 * a new copy of the ArrayList and its content.
	 * 
	 * @return Cloned copy of Value
	 */
	public Object clone() {
		Value newValue = null;
		List<Object> newList = new ArrayList<Object>();
		
		Iterator<Object> iterate = getValues().iterator();
		while (iterate.hasNext()) {
			Object obj = iterate.next();
			Object objCopy = null;
			if (obj != null) {
				switch (getType()) {
				case Value.VALUE_TYPE_BINARY:
					objCopy = new byte[((byte[])obj).length];
					System.arraycopy(obj, 0, objCopy, 0, ((byte[])obj).length);
					break;
				case Value.VALUE_TYPE_BOOLEAN:
					objCopy = valueOf(((Boolean)obj).booleanValue());
					break;
				case Value.VALUE_TYPE_DATE:
				case Value.VALUE_TYPE_TIME:
					objCopy = ((Date)obj).clone();
					break;
				case Value.VALUE_TYPE_NUMERIC:
					objCopy = new Double(((Double)obj).doubleValue());
					break;
				case Value.VALUE_TYPE_RICHTEXT:
				case Value.VALUE_TYPE_TEXT:
				case Value.VALUE_TYPE_NAME:
				case Value.VALUE_TYPE_EMAILADDR:
				case Value.VALUE_TYPE_KEYWORD:
				case Value.VALUE_TYPE_LIST:
					objCopy = obj;
					break;
				default:
					objCopy = obj;
					break;
				}
				newList.add(objCopy);
			}
		}
		
		try {
			newValue = new Value(getType(), newList);
			newValue.fieldName = fieldName;
			newValue.contentType = contentType;
			newValue.htmlBody = htmlBody;
		} catch (CAException e) {
			// The list built here is never null, so this path is not expected to be taken.
			return null;
		}
		
		return newValue;
	}

	/**
	 * This method allows for the conversion of a data value according to
	 * the desired type. The current data is kept as an alternate
	 * representation, and an existing alternate representation of the
	 * target type is reused instead of converting again.
	 * 
	 * @param t The type of data value to convert to.
	 * @throws CAException Thrown if the conversion is not supported or fails.
	 */
	public void convertData(int t) throws CAException {
		// When the types already match, or there is no data, the list is left as is. Only the type
		// is set and the text line endings are normalised below.
		if (dataType != t && size() > 0) {
			List<Object> newData = null;
			
			// The array has one slot for each type up to MIME.
			if (alternate == null) {
				alternate = new List[VALUE_TYPE_MIME + 1];
			}
			
			// The current list is kept under its own type before converting. A later conversion
			// back to this type then reuses it unchanged instead of converting again.
			alternate[dataType] = data;

			// A cached alternate of the target type wins over a fresh conversion. If the data
			// changed after that alternate was stored, the stale alternate is what comes back.
			if (alternate[t] != null) {
				newData = alternate[t];
			} else {
				newData = new ArrayList<Object>();
				
				String strobj = null;
				Date dateobj = null;
				Calendar cal = null;
				long l;
				int yr, mo, dt;

				Object obj = null;
				// Converting e-mail addresses to names can append entries to the
				// data list, so the loop is bounded to avoid running forever.
				long maxLoopCount = size() * 10000;
				// The counter allows about 10000 passes per original entry. E-mail to name
				// conversion can grow the data list, so size() is re-read on every pass, and this
				// cap stops the loop if entries keep being added.
				for(int i=0; i<size() && 0<maxLoopCount; i++) {
					maxLoopCount--;
					try {
						obj = data.get(i);
						switch (dataType) {
						case Value.VALUE_TYPE_EMAILADDR:
							if (t == Value.VALUE_TYPE_NAME) {
								// one address string may hold several names; extra ones are appended
								List<String> dominoNames = rfc822ToNames((String) obj);
								if (!dominoNames.isEmpty()) {
									// The first parsed name replaces the current entry. Any
									// further names are appended to data, so later passes of this
									// loop convert them too, each starting from its own address
									// string.
									obj = dominoNames.remove(0);
									if (!dominoNames.isEmpty()) {
										data.addAll(dominoNames);
									}
								}
								break;
							}
							// other targets are handled like text
						case Value.VALUE_TYPE_BINARY:
						case Value.VALUE_TYPE_RICHTEXT:
						case Value.VALUE_TYPE_TEXT:
						case Value.VALUE_TYPE_KEYWORD:
							try {
								if (dataType == Value.VALUE_TYPE_BINARY) {
									strobj = new String((byte[]) obj, "UTF-8");
								} else {
									strobj = (String) obj;
								}
							} catch (Exception e) {
								if (XLog.isLoggable(XLog.SEVERE))
									XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "Value","convertData",414,0,
											"Exception for data type "+dataType+" trying to process obj="+obj+".  Empty string will be used instead.",e);
								strobj = "";
						}

							switch (t) {
							case Value.VALUE_TYPE_BINARY:
								obj = strobj.getBytes("UTF-8");
								break;
							case Value.VALUE_TYPE_BOOLEAN:
								if (strobj.equals(Value.STR_FALSE)) {
									obj = Boolean.FALSE;
								} else if (strobj.equals(Value.STR_TRUE)) {
									obj = Boolean.TRUE;
								} else {
								obj= Boolean.valueOf(strobj);
								}
								break;
							case Value.VALUE_TYPE_DATE:
								// Both an empty string and "0" mean there is no date. Otherwise
								// yyyyMMdd is tried first and M/d/y second, both in GMT; if the
								// second parse also fails, the exception aborts the conversion.
								if( (!"" .equals(strobj)) && (!"0".equals(strobj)) ) {
									try {
										obj = formatter.parse(strobj);
									} catch (Exception e) {
										// try the other date format
										obj = formatter2.parse(strobj);
									}
								} else {
									obj = null;
								}
								break;
							case Value.VALUE_TYPE_TIME:
								try {
									if( obj instanceof DateTime ) {
										DateTime odt = (DateTime) obj;
										obj = odt.toJavaDate();
									} else {
										// The text is taken as seconds since the epoch, so "1.5e9"
										// becomes 1500000000000 ms. Zero, negative or empty input
										// gives no entry, and unparsable text becomes the current
										// time.
										if (strobj.length() > 0 && !"0".equals(strobj)) {
											l = (long) Double.parseDouble(strobj);
											if (l > 0) {
												l *= 1000;
												obj = new Date(l);
											} else {
												obj = null;
											}
										} else {
											obj = null;
										}
									}
								} catch (Exception e) {
									// On a parse failure the value falls back to the current time
									// instead of failing the conversion.
									obj = new Date();
								}
								break;
							case Value.VALUE_TYPE_NUMERIC:
								if (strobj.length() > 0) {
									obj = Double.valueOf(strobj);
								} else {
									obj = null;
								}
								break;
							case Value.VALUE_TYPE_RICHTEXT:
							case Value.VALUE_TYPE_TEXT:
							case Value.VALUE_TYPE_NAME:
							case Value.VALUE_TYPE_EMAILADDR:
							case Value.VALUE_TYPE_KEYWORD:
								// convert from CR or LF to CR+LF
								obj= convertCRorLFtoCRLF(strobj);
								break;
							default:
								throw new CAException((short) 302, (short) 23, null,
									getConversionErrorMsg(dataType, t, fieldName) );
							}
							break;

						case Value.VALUE_TYPE_BOOLEAN:
							switch (t) {
							case Value.VALUE_TYPE_BINARY:
								obj = ((Boolean) obj).booleanValue() ? Value.STR_TRUE : Value.STR_FALSE;
								obj = ((String) obj).getBytes();
								break;
							case Value.VALUE_TYPE_BOOLEAN:
								break;
							case Value.VALUE_TYPE_NUMERIC:
								boolean b = ((Boolean)obj).booleanValue();
								obj = new Double(b ? 1.0 : 0.0);
								break;
							case Value.VALUE_TYPE_RICHTEXT:
							case Value.VALUE_TYPE_TEXT:
							case Value.VALUE_TYPE_EMAILADDR:
							case Value.VALUE_TYPE_KEYWORD:
								obj = ((Boolean) obj).booleanValue() ? Value.STR_TRUE : Value.STR_FALSE;
								break;
							default:
								throw new CAException((short) 302, (short) 23, null,
									getConversionErrorMsg(dataType, t, fieldName) );
							}
							break;

						case Value.VALUE_TYPE_DATE:
							dateobj = (Date) obj;
							switch (t) {
							case Value.VALUE_TYPE_BINARY:
								obj = getDate(dateobj);
								obj = ((String) obj).getBytes();
								break;
							case Value.VALUE_TYPE_DATE:
								break;
							case Value.VALUE_TYPE_TIME:
								break;
							case Value.VALUE_TYPE_NUMERIC:
								// The calendar uses the default time zone, while DATE text is
								// formatted and parsed in GMT. The day can therefore differ near
								// midnight.
								cal = new GregorianCalendar();
								cal.setTime(dateobj);
								
								// Calendar.MONTH is zero based, so 15 March 2020 encodes as
								// 20200215. The NUMERIC to DATE branch reads this same layout back
								// with cal.set.
								l = cal.get(Calendar.YEAR);
								l = (l * 100) + cal.get(Calendar.MONTH);
								l = (l * 100) + cal.get(Calendar.DAY_OF_MONTH);
								
								obj = new Double(l);
								break;
							case Value.VALUE_TYPE_RICHTEXT:
							case Value.VALUE_TYPE_TEXT:
							case Value.VALUE_TYPE_KEYWORD:
								obj = getDate(dateobj);
								break;
							default:
								throw new CAException((short) 302, (short) 23, null,
									getConversionErrorMsg(dataType, t, fieldName) );
							}
							break;

						case Value.VALUE_TYPE_TIME:
							Date timeObj = (Date) obj;
							switch (t) {
							case Value.VALUE_TYPE_BINARY:
								// TIME is exchanged as whole seconds since the epoch, and the
								// milliseconds are truncated.
								obj = new Long((timeObj.getTime()) / 1000);
								obj = obj.toString();
								obj = ((String) obj).getBytes();
								break;
							case Value.VALUE_TYPE_DATE:
							case Value.VALUE_TYPE_TIME:
								break;
							case Value.VALUE_TYPE_NUMERIC:
								obj = new Double((timeObj.getTime()) / 1000);
								break;
							case Value.VALUE_TYPE_RICHTEXT:
							case Value.VALUE_TYPE_TEXT:
							case Value.VALUE_TYPE_KEYWORD:
								obj = new Long((timeObj.getTime()) / 1000);
								obj = obj.toString();
								break;
							default:
								throw new CAException((short) 302, (short) 23, null,
									getConversionErrorMsg(dataType, t, fieldName) );
							}
							break;

						case Value.VALUE_TYPE_NUMERIC:
							Double dblobj = (Double) obj;
							switch (t) {
							case Value.VALUE_TYPE_BINARY:
								obj = dblobj.toString();
								obj = ((String) obj).getBytes();
								break;
							case Value.VALUE_TYPE_BOOLEAN:
								l = (dblobj).longValue();
								obj = valueOf(l != 0);
								break;
							case Value.VALUE_TYPE_DATE:
								// value is year*10000 + month*100 + day
								l = (dblobj).longValue();
								yr = (int) (l/10000);
								mo = (int) ((l-(yr*10000))/100);
								dt = ((int) l)%100;
								cal = new GregorianCalendar();
								cal.set(yr, mo, dt);
								obj = cal.getTime();
								break;
							case Value.VALUE_TYPE_TIME:
								l = (dblobj).longValue();
								// Numeric time is in seconds, so 1500000000 becomes 1500000000000
								// ms.
								l *= 1000; // val is in seconds!
								obj = new Date(l);
								break;
							case Value.VALUE_TYPE_NUMERIC:
								break;
							case Value.VALUE_TYPE_RICHTEXT:
							case Value.VALUE_TYPE_TEXT:
							case Value.VALUE_TYPE_KEYWORD:
								obj = dblobj.toString();
								break;
							default:
								throw new CAException((short) 302, (short) 23, null,
									getConversionErrorMsg(dataType, t, fieldName) );
							}
							break;

						case Value.VALUE_TYPE_NAME:
							switch (t) {
							case Value.VALUE_TYPE_BINARY:
								obj = ((String) obj).getBytes("UTF-8");
								break;
							case Value.VALUE_TYPE_RICHTEXT:
								break;
							case Value.VALUE_TYPE_TEXT:
								break;
							case Value.VALUE_TYPE_NAME:
								break;
							case Value.VALUE_TYPE_EMAILADDR:
								obj = nameToRfc822((String)obj);
								break;
							case Value.VALUE_TYPE_KEYWORD:
								break;
							default:
								throw new CAException((short) 302, (short) 23, null,
									getConversionErrorMsg(dataType, t, fieldName) );
							}
							break;
						default:
							throw new CAException((short) 302, (short) 23, null,
								getConversionErrorMsg(dataType, t, fieldName) );
						}
						
						// Entries that convert to null are dropped, so the new list can be shorter
						// than the source. For example, an empty date string or a TIME value of 0
						// seconds is dropped.
						if( obj != null ) { // don't add if Date, etc can't be converted
							newData.add(obj);
						}
					} catch (Exception e) {
						String debugInfo = getConversionErrorMsg(dataType, t, fieldName);
						Class<?> clazz;
						if( obj != null ) {
							clazz = obj.getClass();
							debugInfo += (" real type = " + clazz.getName() );
						}
						if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap","Value","convertData",779,0,
								debugInfo,e);
						throw new CAException((short) 302, (short) 23, debugInfo + e.toString(), e);
					}
				}
			}
			
			data = newData;
		}
		
		// change type after conversion
		dataType = t;
		if (dataType == Value.VALUE_TYPE_TEXT)
		{
			for (int i = 0; i < data.size(); i++) 
			{
				String tempData= (String) data.get(i);
				tempData = convertCRorLFtoCRLF(tempData);
				data.set(i, tempData);
			}
		}
	} // convertData
	
	private String getConversionErrorMsg(int dataType, int t, String fieldName)
	{
		StringBuilder buff = new StringBuilder(64 );
		buff.append("Convert Value from Type=").append(getTypeName(dataType));
		buff.append('(').append(dataType).append(')');
		buff.append(" to Type=").append(getTypeName(t)).append('(').append(t).append(')');
		if (fieldName != null) {
			buff.append(" for field '").append(fieldName).append('\'');
		}
		return buff.toString();
	}	
	/**
	 * Text that already contains both CR and LF anywhere is returned unchanged, even if some line
	 * breaks in it are bare. Otherwise each CR, LF, CR LF or LF CR pair becomes a single CR LF;
	 * for example, "a\nb" becomes "a\r\nb".
	 */
	private String convertCRorLFtoCRLF(String str)
	{
		//  check if it already has both
		if (   
		    str == null 
			|| str.length() == 0 
			|| (str.lastIndexOf('\n') > -1 && str.lastIndexOf('\r') > -1) 
			) {
			return str;
		}

		StringBuilder strBuffer = new StringBuilder();
		char  ch, crlf[] = {'\r', '\n'}, chars[] = str.toCharArray();
		
		int i, len = str.length();

		for (i = 0; i < len; i++) 
		{
			ch = chars[i];
			if (ch == '\r')
			{
				//  if that is a lf following this cr, use it and skip it
				if (i < len - 1 && chars[i + 1] == '\n') 
				{
					i++;
				}
				strBuffer.append(crlf);
			}
			else if (ch == '\n') 
			{
				//  if that is a cr following this lf, use it and skip it
				if (i < len - 1 && chars[i + 1] == '\r') 
				{
					i++;
				}
				strBuffer.append(crlf);
			}
			else
			{
				strBuffer.append(ch);
			}				
		}
		return strBuffer.toString();
	}

	/**
 	 * Find the index in the value data of the specified object node.
 	 * This does not cast or parse.
	 * 
	 * @param compareObject The Object to be compared.
	 * @return The index of the Object found in the list of 
	 * data Values. Will return -1 if none found.
	 */
	public int findValueIndex(Object compareObject) {
		int position = -1;
		boolean found = false;
		Object obj = null;

		for (int i = 0; i < size() && (false == found); i++) {
			obj = getValueAt(i);

			// A null entry throws a NullPointerException here, because the entry, not the
			// argument, is the receiver of equals.
			if(obj.equals(compareObject)) {
				position = i;
				found = true;
			}
		}

		return position;
	}
	
	/**
	 * Get the List of objects that represent an alternate data
	 * value but of differing datatype.
	 * 
	 * @param type The alternate type to retreive.
	 * @return The list of objects of this value in alternate
	 * representation. Returns <code>null</code> if no List
	 * of alternate objects exists for the given type. The
	 * valid types are:<br>
	 * VALUE_TYPE_BINARY<br>
	 * VALUE_TYPE_BOOLEAN<br>
	 * VALUE_TYPE_DATE<br>
	 * VALUE_TYPE_TIME<br>
	 * VALUE_TYPE_NUMERIC<br>
	 * VALUE_TYPE_RICHTEXT<br>
	 * VALUE_TYPE_TEXT<br>
	 * VALUE_TYPE_NAME<br>
	 * VALUE_TYPE_EMAILADDR.
	 */
	public List<Object> getAlternateRepresentation(int type) {
		if (alternate != null) {
			return alternate[type];
		} else {
			return null;
		}
	}
	
	private String getDate(Date d) {
		return formatter.format(d);
	}
	
	/**
	 * Gets the Field Name assigned to this Value Object.
	 * 
	 * @return Field Name
	 */
	public String getFieldName() {
		return fieldName;
	}
	
	public Object getFirstValue() {
		Object obj = null;
		if( size() > 0 ) {
			obj = data.get(0);
		}
		
		return obj;
	}
	
	public Object getLastValue() {
		Object obj = null;
		if( size() > 0 ) {
			obj = data.get(data.size()-1);
		}
		
		return obj;
	}

	/**
	 * Gets the data type stored within this value.
	 * 
	 * @return A class constant indicating the type of this value.
	 */
	public int getType() {
		return dataType;
	}

	
	public static String getTypeName(int type)
	{
		return VALUE_TYPES[type];
	}
	
	/**
	 * Gets the Object corresponding to the index of the vector storing
	 * the value.
	 * 
	 * @param index Index number of the data vector.
	 * @return Object corresponding to the Index number, <code>null</code> if
	 * the index is out of bounds.
	 */
	public Object getValueAt(int index) {
		if (index < size()) {
			return data.get(index);
		}
		
		return null;
	}
	
	public int getValueCount() {
		return size();
	}
	
	/**
	 * Gets the complete vector for this value.
	 * 
	 * @return Vector
	 */
	public List getValues() {
		return data;
	}

	/**
	 * Initialises the Value Object with a Data Type and a List of
	 * objects.
	 * 
	 * @param dataType Data Type of the List of objects.
	 * @param init_List List of objects to store.
	 * @throws CAException Thrown if the list is null.
	 */
	public void init(int dataType, List<Object> init_List) throws CAException {
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		formatter2.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		if (init_List != null) {
			data = init_List;
			this.dataType = dataType;
		} else {
			String debugInfo = "Init Value Exception, List=null, dataType="+getTypeName(dataType);
			throw new CAException((short) 301, (short) 23, null, debugInfo);
		}
	}

	/**
	 * Initialises the Value Object with a Data Type and a RawValue Object.
	 * 
	 * Processing is based on the data type set in the RawValue object.
	 * A string may hold text or a name; if the requested type is text,
	 * rich text, e-mail address or name, that type is kept, otherwise
	 * text is assumed.
	 * 
	 * @param dataType Data Type of the RawValue Object.
	 * @param init_RawValue RawValue Object containing the data to store.
	 * @throws CAException Thrown if invalid data is supplied.
	 */
	public void init(int dataType, RawValue init_RawValue) throws CAException {
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		formatter2.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		String debugInfo;
		if (init_RawValue != null) {
			data = new ArrayList<Object>();

			int rawvalType = init_RawValue.getDataType();
			Date dt = null;

			// Types 1 and 2 are strings, 3 and 4 integers, 5 a date, 6 a time and 7 a boolean.
			// Every numeric form is stored as a Double.
			switch (rawvalType) {
				case 1:
				case 2:
					// Get the String from the RawValue, setting it into arraylist...
					String str = init_RawValue.toString();
					data.add(str);

					// Keep a string-based requested type, otherwise assume text.
					if (dataType == Value.VALUE_TYPE_TEXT
						|| dataType == Value.VALUE_TYPE_RICHTEXT
						|| dataType == Value.VALUE_TYPE_EMAILADDR
						|| dataType == Value.VALUE_TYPE_NAME)
					{
						this.dataType = dataType;
					}
					else
					{
						this.dataType = Value.VALUE_TYPE_TEXT;
					}

					break;
				case 3:
					data.add(new Double(init_RawValue.toInt()));
					this.dataType = Value.VALUE_TYPE_NUMERIC;
					break;
				case 4:
					data.add(new Double(init_RawValue.toLong()));
					this.dataType = Value.VALUE_TYPE_NUMERIC;
					break;
				case 5:
					String val = init_RawValue.toString();
					
					if( !"" .equals(val) ) {
						// Text longer than eight characters is read as epoch seconds; shorter text
						// is yyyyMMdd or M/d/y in GMT. If both formats fail, the raw value as
						// seconds is used instead.
						if( val.length() > 8 ) {
							long l = Long.parseLong(val);
							l *= 1000;
							dt = new Date(l);
						} else {
							try {
								try {
									dt = formatter.parse(val);
								} catch (Exception e) {
									dt = formatter2.parse(val);
								}
							} catch (Exception e) {
								if (XLog.isLoggable(XLog.SEVERE))
									XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap","Value","init",1079,0,e);
							}
						}
					}
					if( dt != null ) {
						data.add(dt);
					} else {
						data.add(new Date(init_RawValue.toLong() * 1000));
					}
					
					this.dataType = Value.VALUE_TYPE_DATE;
					
					break;
				case 6: // Time
				{
					long ldt = init_RawValue.toLong();
					String str2 = init_RawValue.toString();
					// A zero numeric form with non-empty text is taken as seconds written in the
					// text. Bad text throws NumberFormatException, not CAException.
					if( 0==ldt && !"" .equals(str2) )
					{
						ldt = Long.parseLong(str2);
					}
					dt = new Date(ldt*1000);
					data.add(dt);
					this.dataType = Value.VALUE_TYPE_TIME;
					break;
				}
				case 7:
					data.add(valueOf(init_RawValue.toBoolean()));
					this.dataType = Value.VALUE_TYPE_BOOLEAN;
					break;
				default:
					debugInfo = "Init with invalid RawValue type, RawValueType=" + init_RawValue.getDataType() + ", RawValue=" + init_RawValue;
					throw new CAException((short) 301, (short) 23, null, debugInfo);
				}
		} else {
			debugInfo = "Init Value Exception, RawValue=null";
			throw new CAException((short) 301, (short) 23, null, debugInfo);
		}
		
	}

	/**
	 * Initialises the Value Object with a String of data. This
	 * implies that the data type of the string is text.
	 * 
	 * @param initString String holding the data to store.
	 * @throws CAException Thrown if the input string is null.
	 */
	public void init(String initString) throws CAException {
		if( initString != null ) {
			data = new ArrayList<Object>();
			data.add(initString);
			dataType = Value.VALUE_TYPE_TEXT;
		} else {
			
			String debugInfo = "Init Value Exception, Init String=" + initString;
			throw new CAException((short) 301, (short) 23, null, debugInfo);
		}
	}
	public String nameToRfc822(String dominoName) {
		return dominoName;
	}
	
	/**
	 * Map this value's entries to keywords.
	 * @param converterInfo Info used for the mapping.
	 */
	public void mapValue2Keyword(ConverterInfo converterInfo, String language) {
		try {
			convertData(Value.VALUE_TYPE_KEYWORD);
			String mappedvalue;
			for (int i=0; i<size(); i++) {
				mappedvalue = converterInfo.getKeyword(fieldName, language,
								data.get(i).toString());
				data.set(i, mappedvalue);
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.fieldmap","Value", "mapValue2Keyword",1215,0, e.toString(), e);
		}
	}

	public void mapValue2Sync(ConverterInfo converterInfo, String language) {
		try {
			convertData(Value.VALUE_TYPE_KEYWORD);
			String mappedvalue;
			for (int i=0; i<size(); i++) {
				mappedvalue = converterInfo.getSyncValue(fieldName, language, data.get(i).toString());
				data.set(i, mappedvalue);
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.fieldmap","Value", "mapValue2Sync",1235,0, e.toString(), e);
		}
	}

	/**
	 * Parse the value string passed in and return the ValueType constant int.
	 * 
	 * @param typeName String name of the value type to parse (starting with match)
	 * @return int constant of the ValueType, VALUE_TYPE_UNDEFINED if not found,
	 * VALUE_TYPE_TEXT if the name is null.
	 */
	public static int parseValueType(String typeName)
	{
		// A null name gives TEXT, and matching is by prefix in table order, so "TEXTAREA" gives
		// TEXT and "DATETIME" gives DATE. No match gives UNDEFINED.
		int type = Value.VALUE_TYPE_TEXT;
		if( typeName != null ) {
			String typeNAME = typeName.toUpperCase(Locale.ENGLISH);
			// Starting at BINARY keeps "UNDEFINED" from ever matching. MIME has no name in
			// VALUE_TYPES, so it cannot be parsed, and getTypeName(12) throws.
			for( type=Value.VALUE_TYPE_BINARY; type < Value.VALUE_TYPES.length; type++ ) {
				if( typeNAME.startsWith(Value.VALUE_TYPES[type]) ) {
					break;
				}
			}
			if( type >= Value.VALUE_TYPES.length ) {
				// log unknown value types
				type = Value.VALUE_TYPE_UNDEFINED;
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.dca.fieldmap","Value", "parseValueType",1264,0, "**** Could not identify value type = '" + typeName+"'");
			}
		}
		
		return type;
	}

	public void removeValue(Object newObject) {
		data.remove(newObject);
	}

	/**
	 * Set the name of the field associated with this Value.
	 * 
	 * @param fn Fieldname of the value stored in this Value
	 * object.
	 */
	public void setFieldName(String fn) {
		fieldName = fn;
	}

	public void removeValueAt(int position) {
		// only allow valid referencing
		if (position < size() ) {
			data.remove(position);
		}
	}
	
	/**
	 * Sets the data type for this data value.
	 * 
	 * @param t The integer type to set for this value.
	 */
	public void setType(int t) {
		dataType = t;
	}
	
	/**
	 * Sets the Value data Object at the specified position to the
	 * specified Object. Does <b>NOT</b> check to make sure object is
	 * correct type.
	 * 
	 * @param object Object to put at specified location in value
	 * data.
	 * @param index Position in the date to put the Object.
	 */
	public void setValueAt(Object object, int index) {
		// only allow valid referencing
		if (index < size() ) {
			data.set(index, object);
		}
	}

	/**
	 * Returns the number of data items within this value.
	 * 
	 * @return Size of data vector on this value.
	 */
	public int size() {
		if (data != null) {
			return data.size();
		}
		
		return 0;
	}
	
	/**
	 * Converts the string form of this value (see {@link #toString()})
	 * into a byte array.
	 * 
	 * @return byte[] of the converted string.
	 */
	public byte[] toByteArray() {
		byte[] bytes = null;
		
		String str = this.toString();
		if (str != null) {
			bytes = str.getBytes();
		}
		
		return bytes;
	}
	
	public String toString() {
		String string = null;
		String separator = new String(",");
		
		string = toString(separator);
		
		return string;
	}
	
	/**
	 * Converts the value objects into a String indicating each
	 * element of data in this value, joined by the given
	 * <code>separator</code>.
	 * 
	 * @return A String object, an empty string if there is no data.
	 */
	public String toString(String separator) {
		StringBuilder stringElements = null;
		
		String[] stringArray = toStringArray();
		
		// The array is null only when there is no data, and then the result is the empty string.
		if( stringArray != null ) {
			stringElements = new StringBuilder();
			for( int i=0; i < stringArray.length; i++ ) {
				stringElements.append(stringArray[i]);
				if( i != stringArray.length - 1 ) {
					stringElements.append(separator);
				}
			}
		}
		else
			return "";
		return stringElements.toString();
	}
	
	public String[] toStringArray()
	{
		String[] stringArray = null;
		
		if( size() > 0 ) {
			stringArray = new String[size()];

			Iterator<Object> iterator = data.iterator();
			Object obj = null;
			int i = 0;
			
			while( iterator.hasNext() ) {
				obj = iterator.next();
				try
				{
					// KEYWORD and unknown types leave their slot null. A failing entry does not
					// advance i either, so the next entry takes its slot and the array may end
					// with nulls.
					switch( dataType ) {
						case Value.VALUE_TYPE_BINARY:
							if (obj instanceof String) {
								stringArray[i] = (String) obj;
							} else if (obj instanceof byte[]) {
								stringArray[i] = new String((byte[]) obj, "UTF-8");
							} else {
								stringArray[i] = obj.toString();
							}
							break;
						case Value.VALUE_TYPE_BOOLEAN:
						case Value.VALUE_TYPE_NUMERIC:
							stringArray[i] = obj.toString();
							break;
						case Value.VALUE_TYPE_DATE:
							stringArray[i] = getDate((Date)obj);
							break;
						case Value.VALUE_TYPE_TIME:
							Date d = (Date)obj;
							// An epoch of 0 stands for no time and renders as an empty string.
							if( d.getTime() != 0 ) {
								stringArray[i] = ((Date) obj).toString();
							} else {
								stringArray[i] = "";
							}
							break;
						case Value.VALUE_TYPE_RICHTEXT:
						case Value.VALUE_TYPE_TEXT:
						case Value.VALUE_TYPE_NAME:
						case Value.VALUE_TYPE_EMAILADDR:
							stringArray[i] = (String) obj;
							break;
					}
					i++;
				}
				catch( Exception e )
				{
					StringBuilder debugInfo = new StringBuilder();
					debugInfo.append("Error converting item to string");
					debugInfo.append("\n");
					debugInfo.append("Item type is ").append(getType());
					debugInfo.append(" and class is ").append(obj.getClass().getName());
					debugInfo.append(" Obj=").append(obj);

					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap","Value", "toStringArray",1486,0, debugInfo.toString(), e);
				}
			}
		}
		return stringArray;
	}
	
	/**
	 * Creates a new RawValue Object based on THIS Value object's data type.
	 * Text-like values are returned as the whole list joined into one string,
	 * other types as their first element.
	 * 
	 * @return New RawValue Object containing the data within this
	 * Value Object, <code>null</code> if no data or data type conversion
	 * not supported.
	 */
	public RawValue toTSSRawValue() {
		return toTSSRawValue(-1);
	}
	
	
	/**
	 * Creates a new RawValue Object based on THIS Value object's data type.<br><br>
	 * If <code>fromRepeatIndex</code> is -1 and the value holds text, rich text,
	 * names or e-mail addresses, the whole list joined by commas is returned.
	 * Otherwise a RawValue for the first element of the list is returned.
	 * If the index is below -1 or not below the list size, <code>null</code>
	 * is returned.
	 * 
	 * @return New RawValue Object containing the data within this
	 * Value Object, <code>null</code> if no data or data type conversion
	 * not supported.
	 */
	public RawValue toTSSRawValue(int fromRepeatIndex) {
		RawValue rawValue = null;
		if (size() <=0 || fromRepeatIndex < -1 || fromRepeatIndex >= size()) {
			return null;
		}
		
		// With -1, text-like values are joined with commas into one RawValue. Any other index,
		// including a valid positive one, is reset to 0, so only the first entry is returned.
		if( fromRepeatIndex == -1 ) {
			if( dataType == Value.VALUE_TYPE_TEXT
				|| dataType == Value.VALUE_TYPE_RICHTEXT
				|| dataType == Value.VALUE_TYPE_NAME
				|| dataType == Value.VALUE_TYPE_EMAILADDR )
			{
				rawValue = new RawValue(toString());
			}
			else
				fromRepeatIndex = 0;
		}
		else
			fromRepeatIndex = 0;
				
		if( fromRepeatIndex >= 0 ) {
			switch( dataType ) {
				case Value.VALUE_TYPE_BINARY:
					rawValue = new RawValue((byte[]) data.get(fromRepeatIndex));
					break;
				case Value.VALUE_TYPE_BOOLEAN:
				{
					Boolean bool = (Boolean) data.get(fromRepeatIndex);
					rawValue =  new RawValue(bool.booleanValue());
					break;
				}
				case Value.VALUE_TYPE_DATE:
					rawValue = new RawValue(getDate((Date) data.get(fromRepeatIndex)));
					break;
				case Value.VALUE_TYPE_TIME:
					Date timeValue = (Date) data.get(fromRepeatIndex);
					rawValue = new RawValue(new TSSDate(timeValue));
					break;
				case Value.VALUE_TYPE_NUMERIC:
					rawValue = new RawValue(((Double) data.get(fromRepeatIndex)).longValue());
					break;
				case Value.VALUE_TYPE_RICHTEXT:
				case Value.VALUE_TYPE_TEXT:
				case Value.VALUE_TYPE_NAME:
				case Value.VALUE_TYPE_EMAILADDR:
					rawValue = new RawValue((String)data.get(fromRepeatIndex));
					break;
				// KEYWORD yields a null RawValue.
				case Value.VALUE_TYPE_KEYWORD:
					break;
			}
		}
		
		return rawValue;
	}
	
	/**
	 * Convert THIS value to the specified type, then call
	 * <code>toTSSRawValue(int fromRepeatIndex)</code> with the
	 * <code>fromRepeatIndex</code> given to return a RawValue based.
	 * See that method for details of using the incoming argument.
	 * 
	 * @param t The converter type to get the RawValue in.
	 */
	public RawValue toTSSRawValue(int fromRepeatIndex, int t) throws CAException {
		convertData(t);
		return toTSSRawValue(fromRepeatIndex);
	}
	
	/**
	 * Returns a shared <code>Boolean</code> instance representing the
	 * specified <code>boolean</code> value.
	 *
	 * @param      bool   a boolean value.
	 * @return     a <code>Boolean</code> instance representing
	 *             <code>bool</code>.
	 */
	public Boolean valueOf(boolean bool) {
		return (bool ? Boolean.TRUE : Boolean.FALSE);
	}
	
	/**
	* Parses an Internet (RFC822) address list and adds one name per address
	* to <code>names</code>. If an address has a personal part (and no '/'),
	* the name is written as <code>"personal" &lt;address&gt;</code> with inner
	* quotes escaped, otherwise the bare address is used.
	* 
	* @param rfc822Name of type String containing the address list in RFC822 format
	* @param names list receiving the parsed names
	* @return <code>false</code> if an address has no '@' sign, <code>true</code> otherwise
	*/
	private static boolean rfc822ToName(String rfc822Name, List<String> names) throws AddressException {
		InternetAddress[] ia = InternetAddress.parse( rfc822Name, true );
		String aName;
		String addr;
		String pers;
		for (int i=0; i<ia.length; i++) {
			addr = ia[i].getAddress();

			// Don't allow email addresses without an "@" sign.
			if (null == addr || -1 == addr.indexOf( '@' )) {
				if( XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.dca.fieldmap","Value", "rfc822ToName",1626,0, addr );
				return false;
			}

			pers = ia[i].getPersonal();
			// A name with a personal part is written as "personal" <addr>, with each unescaped
			// inner quote given a backslash. An address that contains '/' always stays bare.
			if( null != pers && !pers.isEmpty() && addr.indexOf( '/' ) < 0 ) {
				aName = "\"" + pers.replaceAll("(?<!\\\\)\"", "\\\\\"") + "\" <"+addr+">";
			} else {
				aName = addr;
			}
			names.add(aName);
		}
		
		return true;
	}	
	
	public static List<String> rfc822ToNames(String rfc822Name) {
		// Allows for null names.
		List<String> dominoNames = new ArrayList<String>();
		
		if (StringUtil.isBasicallyEmpty(rfc822Name)) {
			return dominoNames;
		}
		
		boolean parsed = true;
		try {
			parsed = rfc822ToName(rfc822Name, dominoNames);
		} catch (javax.mail.internet.AddressException tryagain) {
			parsed = false;
		}
		
		// If the whole list fails to parse, every comma-separated token (commas inside quotes do
		// not split) is retried on its own. A token that still fails falls back to the text
		// between angle brackets.
		if( !parsed ) {
			dominoNames.clear();
			// parse each comma separated entry on its own
			QStringTokenizer st = new QStringTokenizer(rfc822Name, ",", false, "\"");
			while (st.hasMoreTokens()) {
				String name = st.nextToken();
				List<String> dominoNamesWorking = new ArrayList<String>();
				try {
					parsed = rfc822ToName(name, dominoNamesWorking);
				} catch (javax.mail.internet.AddressException tryagain2) {
					parsed = false;
				}
				if (parsed) {
					dominoNames.addAll(dominoNamesWorking);
				} else {
					dominoNames.add(basicParseName(name));
				}
			}
		}
		return dominoNames;
	}
	
	private static String basicParseName(String name)	{
		String parsedName = name;
		// For "Ann <a@b>" the second token, "a@b", is taken. With no text before the bracket, as
		// in "<a@b>", the only token is used.
		if (name.indexOf( '<' ) >= 0) {
			StringTokenizer st2 = new StringTokenizer(name, "<>");
			if (st2.hasMoreTokens()) {
				String first = st2.nextToken();
				String second = null;
				if (st2.hasMoreTokens()) {
					second = st2.nextToken();
				}
				if (null == second) {
					parsedName = first;
				} else {
					parsedName = second;
				}
			}
		}
		return parsedName;
	}
	
	
	public static boolean isInternetAddress(String address){
		try {
			InternetAddress.parse( address, true );
		} catch( Exception noie ){
			return false;
		}
		return true;
	}

	
	/**
	 * Returns whether or not this is HTML body or not.
	 * @return HTML body type or not.
	 */
	public boolean isHtmlBody() {
		return htmlBody;
	}
	
	
	/**
	 * Sets whether or not this is HTML body type.
	 * @param isHtmlBody Is html body type or not.
	 * 
	 */
	public void setHtmlBody(boolean isHtmlBody) {
		this.htmlBody = isHtmlBody;
	}
	
	public void setContentType(String cType) {
		contentType = cType;
	}

	public String getContentType() {
		return contentType;
	}
}
