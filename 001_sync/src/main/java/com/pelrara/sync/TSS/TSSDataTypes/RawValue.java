package com.pelrara.sync.TSS.TSSDataTypes;

import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.SCAUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.StreamedDataInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * Class RawValue is a wrapper around byte[], String or TSSEvent objects.
 */

public final class RawValue implements Serializable {

	private static final long serialVersionUID = 4750446737899185434L;
    public static final int RAWVALUE_TYPE_BYTEARRAY = 1; public static final int RAWVALUE_TYPE_STRING = 2; public static final int RAWVALUE_TYPE_INTEGER = 3;
    public static final int RAWVALUE_TYPE_LONG = 4; public static final int RAWVALUE_TYPE_DATE = 5; public static final int RAWVALUE_TYPE_TIME = 6;
    public static final int RAWVALUE_TYPE_BOOLEAN = 7; public static final int RAWVALUE_TYPE_TSSEVENT = 8;public static final int RAWVALUE_TYPE_LIST = 9;
    public static final int RAWVALUE_TYPE_MAP = 10;public static final int RAWVALUE_TYPE_LOCALE = 11;public static final int RAWVALUE_TYPE_STREAMED_DATA_INFO = 12;

	private int			m_rawDataType = RAWVALUE_TYPE_BYTEARRAY;		// data type of the raw value

	private long 		m_long_rawValue;								// this is the raw value
	private byte[]		m_byteArray_rawValue;

	private TSSEvent	m_rawTSSEvent = null;			
	private int			m_version;										// Version of the class as set during the construction
	private byte[]		m_bytes;										// RawValue.m_bytes copied from byte[]

	private String strValue = null;
	private Object m_objValue = null;
	
	private boolean m_bCouldBeB64 = true;

	/**
	 * Override the equals, hashCode to make this value usable in Maps.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof RawValue))
			return false;
		
		final RawValue obj = (RawValue) o;
		
		if (m_objValue != null)
		{
			return m_objValue.equals(obj.m_objValue);
		}
		else
		{
			if (m_bytes == null)
				m_bytes = getByteArray();
			
			if (obj.m_bytes == null)
				obj.m_bytes = obj.getByteArray();
			return Arrays.equals(m_bytes, obj.m_bytes);
		}
	}
	
	@Override
	public int hashCode()
	{
		if (m_objValue != null)
		{
			return m_objValue.hashCode();
		}
		else
		{
			if (m_bytes == null)
				m_bytes = getByteArray();
			int hash;
			try {
				hash = new String(m_bytes, "ISO-8859-1").hashCode();
			} catch (UnsupportedEncodingException e) {
				if(XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.TSS.TSSDataTypes", "RawValue", "hashCode", 124,
							0, e);
				}
				hash = 0;
			}
			return hash;
		}
	}


	/**
	 * RawValue(DataInputStream in,int actionObjectVersion) 
	 * @param in DataInputStream
	 * @param actionObjectVersion int
	 * @throws IOException
	 */
	public RawValue(DataInputStream in,int actionObjectVersion) throws IOException {

		switch(actionObjectVersion){
		case 2:
			m_version = 2;
			int lenAO2 = in.readInt();
			m_bytes = readBytes(in, lenAO2);
			m_byteArray_rawValue = m_bytes;
			break;
		case 3:
			readObject(in);
			break;
		default: Assertion.always("Invalid Action Object version in RawValue");
		}
	}

	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid RawValue length " + len);
		}
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	/**
	 * Integer
	 * @param value
	 */
	public RawValue(int value) {
		m_version = 2;
		setRawValue(value);
		m_rawDataType = RAWVALUE_TYPE_INTEGER;
	}
	

	/**
	 * Long
	 * @param value
	 */
	public RawValue(long value) {
		m_version = 3;
		setRawValue(value);
		m_rawDataType = RAWVALUE_TYPE_LONG;
	}
	
	/**
	 * TSSDate
	 * @param date
	 */
	public RawValue(TSSDate date) {
		m_version = 3;
		if(date==null){
			setRawValue(0L);
		}else{
			setRawValue(date.getTime()); // Store as a long (millisecond value)
		}
		m_rawDataType = RAWVALUE_TYPE_DATE;
	}

	/**
	 * Boolean
	 * @param value
	 */
	public RawValue(boolean value) {
		m_version = 2;
		m_bytes = new byte[1];
		if(value){
			m_long_rawValue = 1;
			m_bytes[0] = '\u0001';
		}else{
			m_long_rawValue = 0;
			m_bytes[0] = '\0';
		}
		m_rawDataType = RAWVALUE_TYPE_BOOLEAN;
	}

    /**
     * String
     * @param value
     */
    public RawValue(String value) 
    {
        m_version = 3;
        if (value == null) {
        	m_byteArray_rawValue = new byte[0];
        } else {
        	m_byteArray_rawValue = null;
        	strValue = value;
        }
        m_rawDataType = RAWVALUE_TYPE_STRING;
        m_bytes = m_byteArray_rawValue;
    }

    /**
     * String with a flag telling whether it could be Base 64 encoded on the wire.
     * @param value
     * @param bCouldBeB64 False if the String must not be treated as Base 64 encoded
     */
    public RawValue(String value, boolean bCouldBeB64)
    {
    	this(value);
    	m_bCouldBeB64 = bCouldBeB64;
    }
    
    /**
     * Test if this RawValue could have been encoded onto the wire by encoding it to Base 64.
     * @return true if this RawValue could be B64 on the wire
     */
    public boolean couldBeB64Encoded() { return m_bCouldBeB64; } 
    
    /** 
	 * Return any RawValue of String type as a String.  Byte array values are returned
	 * using UTF8 encoding.
	 * 
	 * @return String value
	 */
    private String getStringValue()
    {
        if (strValue != null)
            return strValue;
        if (m_rawTSSEvent != null)
            return m_rawTSSEvent.toString();
        try {
            return new String(m_byteArray_rawValue, "UTF8");
        } catch (UnsupportedEncodingException e) {
            Assertion.except(e);
            return null;
        }
    }
    
    /** 
	 * Return any RawValue (bytearray, string, TSSEvent) 
	 * as a byte array. For TSSEvents serializes the contents into a byte array
	 * 
	 * @return byte array value
	 */
	public byte[] getByteArray(){
		if (m_byteArray_rawValue != null) {
			return m_byteArray_rawValue;
		}
		else if(m_rawTSSEvent != null){
			byte[] dummy = null;
			ByteArrayOutputStream buf = new ByteArrayOutputStream(
					m_rawTSSEvent.getOutputBufferSize());
			try {
				m_rawTSSEvent.serialize(new DataOutputStream(buf));
			} catch (IOException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.TSSDataTypes", "RawValue",
							"getByteArray", 319, 0, e);
				}
			}
			dummy = buf.toByteArray();
			m_byteArray_rawValue = dummy;
			return m_byteArray_rawValue;
		} else {
			try {
				if (strValue != null)
					return strValue.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				Assertion.except(e);
			}
			return m_bytes;
		}
	}
		
	/**
	 * Byte array
	 * @param b
	 */
	public RawValue(byte[] b) {
		m_version = 3;
		m_byteArray_rawValue = b;
		m_bytes = m_byteArray_rawValue;
		m_rawDataType = RAWVALUE_TYPE_BYTEARRAY;
	}

	/**
	 * A TSSEvent
	 * @param value
	 */
	public RawValue(TSSEvent value) 
	{
		m_version = 3;
		m_rawTSSEvent = value;
		m_rawDataType = RAWVALUE_TYPE_TSSEVENT;
	}

	/**
	 * Map
	 * @param mapObject
	 */
	public RawValue(Map mapObject) 
	{
		m_version = 3;
		
		m_objValue = mapObject;
		m_rawDataType = RAWVALUE_TYPE_MAP;
	}

	/**
	 * Locale
	 * @param localeObject
	 */
	public RawValue(Locale localeObject)
	{
		m_version = 3;
		m_objValue = localeObject;
		m_rawDataType = RAWVALUE_TYPE_LOCALE;
	}

	/**
	 * StreamedDataInfo
	 * @param sdi
	 */
	public RawValue(StreamedDataInfo sdi)
	{
		m_version = 3;
		m_objValue = sdi;
		m_rawDataType = RAWVALUE_TYPE_STREAMED_DATA_INFO;
	}

	/**
	 * List
	 * @param listObject
	 */
	public RawValue(List listObject) 
	{
		m_version = 3;
		m_objValue = listObject;
		m_rawDataType = RAWVALUE_TYPE_LIST;
	}

	/**
	 * Set rawValue length == 4
	 * @param value
	 */
	private void setRawValue(int value) 
	{
		try 
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream(4);
			DataOutputStream out = new DataOutputStream(buf);
			out.writeInt(value);
			m_byteArray_rawValue = buf.toByteArray();
			m_bytes = m_byteArray_rawValue;
		} catch (IOException e) {
			Assertion.except(e);
		}
		m_long_rawValue = value;
		m_rawDataType = RAWVALUE_TYPE_INTEGER;
	}

	/**
	 * Sets rawValue length == 8
	 * @param value
	 */
	private void setRawValue(long value) 
	{
		try 
		{	
			ByteArrayOutputStream buf = new ByteArrayOutputStream(8);
			DataOutputStream out = new DataOutputStream(buf);
			out.writeLong(value);
			m_byteArray_rawValue = buf.toByteArray();
			m_bytes = m_byteArray_rawValue;
		} catch (IOException e) 
		{
			Assertion.except(e);
		}
		m_long_rawValue = value;
		m_rawDataType = RAWVALUE_TYPE_LONG;
	}

	/**
	 * toString
	 */
	public String toString()
	{
		String s ="";
		if(m_version == 2){
			s = new String(m_bytes);
			switch(m_rawDataType){
			case RAWVALUE_TYPE_INTEGER: {s = String.valueOf(m_long_rawValue); break;}
			case RAWVALUE_TYPE_BOOLEAN:
				if(1 == m_bytes[0]){s ="1";}else{s = "0";}
				break;
			case RAWVALUE_TYPE_LONG:{s = String.valueOf(m_long_rawValue); break;}
			
			}
		}else{
			switch(m_rawDataType)
			{
			    case RAWVALUE_TYPE_TIME:
			    case RAWVALUE_TYPE_DATE:
			    case RAWVALUE_TYPE_INTEGER:
			    case RAWVALUE_TYPE_LONG: {s = String.valueOf(m_long_rawValue); break;}
				case RAWVALUE_TYPE_BOOLEAN: {s = String.valueOf(m_long_rawValue); break;}
			    case RAWVALUE_TYPE_STRING: {
			        s = getStringValue();
			        break;
			    }
				case RAWVALUE_TYPE_BYTEARRAY:{s = getStringValue(); break;}
				case RAWVALUE_TYPE_MAP:
				case RAWVALUE_TYPE_LOCALE:
				case RAWVALUE_TYPE_LIST:
					{
						if (null != m_objValue)
							s = m_objValue.toString();
						break;
					}
				default:
			}			
		}
		
		return s;
	}

	/**
	 * Raw value as bytes, prepended by type.
	 * @return byte[]
	 */
	public byte[] byteValue(){
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream(2);
			DataOutputStream out = new DataOutputStream(buf);
			serialize(out);
			return buf.toByteArray();
		} catch (IOException e) {
			Assertion.except(e);
		}
		return null;
	}

	/**
	 * Raw value bytes only, without the type info.
	 * @return byte[]
	 */
	public byte[] getByteValue(){
		ByteArrayOutputStream buf = new ByteArrayOutputStream(4);
		DataOutputStream out = new DataOutputStream(buf);
		if(m_version == 3){
			try {
				switch(m_rawDataType)
				{

				case RAWVALUE_TYPE_INTEGER: {out.writeLong((int)m_long_rawValue); break;}
				case RAWVALUE_TYPE_DATE: {out.writeLong(m_long_rawValue); break;}
				case RAWVALUE_TYPE_TIME: {out.writeLong(m_long_rawValue); break;}
				case RAWVALUE_TYPE_BOOLEAN: {out.writeInt((int)m_long_rawValue); break;}
				case RAWVALUE_TYPE_LONG: {out.writeLong(m_long_rawValue); break;}
				case RAWVALUE_TYPE_BYTEARRAY: 
				case RAWVALUE_TYPE_TSSEVENT: 
					{
						out.write(getByteArray()); 
						break;
					}
				case RAWVALUE_TYPE_STRING: 
				    if(this.isOldVersion()) {
				        out.write(getByteArray());
                        break;
				    } else {
				        out.write(getByteArray());
                        break;
				    }
				}
			} catch (IOException e) {Assertion.except(e);}
		}else{
			try {
				if(m_rawDataType == RAWVALUE_TYPE_BOOLEAN){
					out.write(m_bytes[0]);}
				else{
					out.write(m_bytes);}
			} catch (IOException e) {Assertion.except(e);}
		}
		return buf.toByteArray();
	}
	
	/**
	 * Raw value as byte array for image values
	 * @return byte[]
	 */
	public byte[] imageByteValue () 
	{
		if (m_rawDataType == RAWVALUE_TYPE_BYTEARRAY) 
		{
			return getByteArray();
		}
		else
		{
			return m_bytes;		// DXTBD: We need to understand this case and why we got to it. 
		}
	}
	
	/**
	 * Bytelength of the raw value
	 * @return int
	 */
	public int getLength(){
		int m_length;
		switch(m_rawDataType)
		{
		case RAWVALUE_TYPE_BYTEARRAY: {m_length = getByteArray().length; break;}
        case RAWVALUE_TYPE_STRING: {m_length = getStringValue().length(); break;}
		case RAWVALUE_TYPE_INTEGER: {m_length = 4; break;}
		case RAWVALUE_TYPE_DATE: {m_length = 8; break;}
		case RAWVALUE_TYPE_TIME: {m_length = 8; break;}
		case RAWVALUE_TYPE_BOOLEAN: {m_length = 1; break;}
		case RAWVALUE_TYPE_LONG: {m_length = 8; break;}
		case RAWVALUE_TYPE_TSSEVENT: {
			if(null == m_rawTSSEvent){m_length = 0;}else{	m_length = m_rawTSSEvent.getObjectSize();}; 
			break;}
		case RAWVALUE_TYPE_MAP: 
		case RAWVALUE_TYPE_LIST: 
		case RAWVALUE_TYPE_LOCALE: 
		case RAWVALUE_TYPE_STREAMED_DATA_INFO: 
			{m_length = 1; break;}
		default: {m_length = m_bytes.length; break;}
		}
		return m_length;
	}
		
	/**
	 * toBoolean
	 * @return boolean
	 */
	public boolean toBoolean() {
		boolean isV2 = m_version == 2;
		boolean isBoolType = m_rawDataType == RAWVALUE_TYPE_BOOLEAN;
		if(isV2 && isBoolType)
		{
			return m_bytes[0] == 1;
		} else
		{
			return this.toLong() == 1;
		}
	}
	
	/**
	 * toDate
	 * @return TSSDate
	 */
	public TSSDate toTSSDate() {
		if(m_version == 2){
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(m_bytes));
				return new TSSDate(in.readLong());
			} catch (IOException e) {
				Assertion.except(e);
				return null;
			}
		} else{
	        switch(m_rawDataType)
	        {
	            case RAWVALUE_TYPE_BYTEARRAY:
	            case RAWVALUE_TYPE_TSSEVENT: {
	                try 
	                {
	                	DataInputStream in = new DataInputStream(new ByteArrayInputStream(getByteArray()));
	                	long millis = in.readLong();
	                    return new TSSDate(millis);
	                }
	                catch (IOException e) 
	                {
	                    Assertion.except(e);
	                    break;
	                }
	            }
	            case RAWVALUE_TYPE_STRING: {
	                return new TSSDate(Long.parseLong(this.getStringValue()));
	            }
	            case RAWVALUE_TYPE_LONG: 
	            case RAWVALUE_TYPE_TIME:
	            case RAWVALUE_TYPE_DATE: {
	        		return new TSSDate(m_long_rawValue);
	        	}
			}			
		}
		return null;
	}
	
	/**
	 * Type is integer or long?
	 * @return
	 */
	public boolean isNumber(){
		return (m_rawDataType == RAWVALUE_TYPE_LONG || m_rawDataType == RAWVALUE_TYPE_INTEGER);
	}
	
	/**
	 * toInt
	 * @return int
	 */
	public int toInt() 
	{
		Integer result = 0;
		if(m_version == 3)
		{
			switch(m_rawDataType)
			{
	            case RAWVALUE_TYPE_BYTEARRAY: 
	            case RAWVALUE_TYPE_TSSEVENT: 
	            {
	            	/**
	            	 * If a long integer is stored, use the integer, instead of throwing an exception.
	            	 */
	        		result = (int)this.toLong();
	            	break;
	            }
                case RAWVALUE_TYPE_STRING: {
                    try {
                        result = Integer.valueOf(this.getStringValue());
                    }
                    catch (NumberFormatException ne) {
                        result = 0;
                    }
                    break;
                }
	            case RAWVALUE_TYPE_INTEGER: 
	            case RAWVALUE_TYPE_LONG: 
		        case RAWVALUE_TYPE_TIME:
		        case RAWVALUE_TYPE_DATE: 
			    case RAWVALUE_TYPE_BOOLEAN: 
			    {
				result = (int)m_long_rawValue;
			    }
			}						
		}
		else
		{
			result = (int)bytesToLong();
			if(m_rawDataType == RAWVALUE_TYPE_BOOLEAN){
				if(1 == m_bytes[0]){result=1;}
				else{result = 0;}
			}
		}
		
		return result;
	}

	/**
	 * bytesToLong - length of 1,2,4 or 8 bytes.
	 * @return
	 */
	private long bytesToLong(){

		m_byteArray_rawValue = this.getByteArray();
		if(m_byteArray_rawValue == null){
			return 0;
		}	
		long result = 0;
		try{ 
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(m_byteArray_rawValue));
			if(m_byteArray_rawValue.length ==8){
				result = in.readLong(); 
			} else if(m_byteArray_rawValue.length ==4){
				result = in.readInt(); 
			} else if(m_byteArray_rawValue.length ==2){
				result = in.readChar(); 
			}else{
				result = in.readByte() & 0xff; 
			}
		}catch (IOException e){
			Assertion.except(e);
		}
		return result;
	}
	
	/**
	 * toLong
	 * @return long
	 */
	public long toLong()
	{
		long result = m_long_rawValue;
		if(m_version == 3)
		{
			switch(m_rawDataType)
			{
	            case RAWVALUE_TYPE_BYTEARRAY: 
	            case RAWVALUE_TYPE_TSSEVENT: 
	            {
	        		result = this.bytesToLong();
	            	break;
	            }
			    case RAWVALUE_TYPE_STRING: 
			    {
			        result = Long.valueOf(this.getStringValue());
                    break;
			    }
			}						
		}
		else
		{
			if(m_rawDataType == RAWVALUE_TYPE_BOOLEAN)
			{
				if(1 == m_bytes[0])
				{
					result = 1;
				}
				else
				{
					result = 0;
				}
			} else 
			{
				result = this.bytesToLong();
			}
		}
		
		return result;
	}
	
	/**
	 * Writes the encoded raw value to the stream.
	 * @param tempByteArray
	 * @throws IOException
	 */
	public void serialize(DataOutputStream tempByteArray) throws IOException {
		switch(m_rawDataType)
		{
	   		case RawValue.RAWVALUE_TYPE_STRING:
	   		    if(this.isOldVersion()) {
	                SCAUtil.writeEncoded(getStringValue(), tempByteArray);
	                break;
	   		    }
	   		    // newer versions write strings as binary
	   		case RawValue.RAWVALUE_TYPE_BYTEARRAY:
	   		case RawValue.RAWVALUE_TYPE_TSSEVENT:	
	   		case RawValue.RAWVALUE_TYPE_LIST:
	   		case RawValue.RAWVALUE_TYPE_STREAMED_DATA_INFO:
				SCAUtil.writeEncoded(getByteArray() , tempByteArray);
	   			break;
			case RawValue.RAWVALUE_TYPE_BOOLEAN:
			case RawValue.RAWVALUE_TYPE_INTEGER:
			case RawValue.RAWVALUE_TYPE_LONG:
			case RawValue.RAWVALUE_TYPE_DATE:
			case RawValue.RAWVALUE_TYPE_TIME:
				SCAUtil.writeEncoded( m_long_rawValue, tempByteArray);
			break;
			default:
			    if (XLog.isLoggable(XLog.SEVERE)) {
		            XLog.zIMPLerror("com.pelrara.sync.TSS.TSSDataTypes", "RawValue", "serialize", 905, 0, 
		                    "Invalid serialization for data type " + this.m_rawDataType);
		      	}
		}
	}
	
	/* returns source not modifiable ... */
	public DataInputStream getDataInputStream() {
		if(m_byteArray_rawValue == null) {
			m_byteArray_rawValue = getByteArray();
		}
		
		if(m_byteArray_rawValue != null) {
			return new DataInputStream (new ByteArrayInputStream(m_byteArray_rawValue, 0, m_byteArray_rawValue.length));
		}
		
		return new DataInputStream (new ByteArrayInputStream(m_bytes, 0, m_bytes.length));
	}
	
	public String debugOut(){
		StringBuilder out = new StringBuilder(32);
		switch(this.m_rawDataType){
		case RAWVALUE_TYPE_BYTEARRAY: out.append("TYPE_BYTEARRAY length=");
		
		byte[] ba = this.getByteArray();
		out.append(ba == null ? 0 : this.getByteArray().length);
		break;
		case RAWVALUE_TYPE_STRING: out.append("TYPE_STRING value=");
		out.append(getStringValue()); break;
		case RAWVALUE_TYPE_INTEGER: out.append("TYPE_INTEGER valueHex="); out.append(Integer.toHexString((int)m_long_rawValue)); break;
		case RAWVALUE_TYPE_LONG: out.append("TYPE_LONG valueHex="); out.append(Long.toHexString(m_long_rawValue)); break;
		case RAWVALUE_TYPE_DATE: out.append("TYPE_DATE valueHex="); out.append(Long.toHexString(m_long_rawValue)); break;
		case RAWVALUE_TYPE_TIME: out.append("TYPE_TIME valueHex="); out.append(Long.toHexString(m_long_rawValue)); break;
		case RAWVALUE_TYPE_BOOLEAN: out.append("TYPE_BOOLEAN valueHex="); out.append(Long.toHexString(m_long_rawValue)); break;
		case RAWVALUE_TYPE_TSSEVENT: out.append("TYPE_TSSEVENT="); out.append( (null != m_rawTSSEvent) ? (Object) m_rawTSSEvent : "null"); break;
		case RAWVALUE_TYPE_LIST: out.append("TYPE_LIST="); out.append( (null != getListValue()) ? (Object) getListValue() : "null"); break;
		case RAWVALUE_TYPE_MAP: out.append("TYPE_MAP="); out.append( (null != getMapValue()) ? (Object) getMapValue() : "null"); break;
		case RAWVALUE_TYPE_LOCALE: out.append("TYPE_LOCALE="); out.append( (null != getLocaleValue()) ? (Object) getLocaleValue() : "null"); break;
		case RAWVALUE_TYPE_STREAMED_DATA_INFO: out.append("TYPE_STREAMED_DATA_INFO="); out.append( (null != getStreamedDataInfo()) ? (Object) getStreamedDataInfo() : "null"); break;
		}		
		
		if( m_version == 0  && XLog.isLoggable(XLog.SEVERE))
		{
			XLog.zIMPLerror("com.pelrara.sync.TSS.TSSDataTypes", "RawValue", "debugOut", 989, 0, "RawValue version invalid.");
		}
		return out.toString();
	}
	
	/**
	 * Is this a int value
	 * @return true if TYPE_INTEGER
	 */
	public boolean isInteger(){return m_rawDataType == RAWVALUE_TYPE_INTEGER;}

	/**
	 * Is this a long value
	 * @return true if TYPE_LONG
	 */
	public boolean isLong(){return m_rawDataType == RAWVALUE_TYPE_LONG;}


	/**
	 * isNumeric - long or int
	 * @return true if isLong() or isInteger()
	 */
	public boolean isNumeric(){ return isLong() || isInteger();}
	
	/**
	 * Is this a bytearray value
	 * @return true if TYPE_BYTEARRAY or TYPE_TSSEVENT
	 */
	public boolean isByteArray(){return m_rawDataType == RAWVALUE_TYPE_BYTEARRAY || m_rawDataType == RAWVALUE_TYPE_TSSEVENT;}
	

	/**
	 * Is this a string value
	 * @return true if TYPE_STRING
	 */
	public boolean isString(){return m_rawDataType == RAWVALUE_TYPE_STRING;}

	/**
	 * Is this a list value
	 * @return true if TYPE_LIST 
	 */
	public boolean isList(){return m_rawDataType == RAWVALUE_TYPE_LIST;}
	
	/**
	 * Is this a map value
	 * @return true if TYPE_MAP 
	 */
	public boolean isMap(){return m_rawDataType == RAWVALUE_TYPE_MAP;}
	
	/**
	 * Is this a Locale value
	 * @return true if TYPE_LOCALE 
	 */
	public boolean isLocale(){return m_rawDataType == RAWVALUE_TYPE_LOCALE;}
	
	/**
	 * Is this a StreamedDataInfo value
	 * @return true if TYPE_STREAMED_DATA_INFO
	 */
	public boolean isStreamedDataInfo(){return m_rawDataType == RAWVALUE_TYPE_STREAMED_DATA_INFO;}
	
	
	/**
	 * Is this a date
	 * @return true if TYPE_DATE
	 */
	public boolean isDate(){return m_rawDataType == RAWVALUE_TYPE_DATE;}
	
	
	/**
	 * get the data type of this RawValue
	 * @return int
	 */
	public int getDataType(){ return m_rawDataType; } 
	
	public boolean isOldVersion(){
		return m_version == 2;
	}
	
	/**
	 * Marks a byte array value as a string value.
	 */
	public void setByteArrayToString(){
		Assertion.t( this.isByteArray(), "RawValue isnt bytearray");
		m_rawDataType = RAWVALUE_TYPE_STRING;
	}

    /**
     * Writes object to the stream.
     * 
     * @param out a stream where to write data
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        serialize(new DataOutputStream(out));
	}

    /**
     * Reads object from the stream.
     * 
     * @param in a stream where data to read
     * @throws IOException 
     */
    private void readObject(ObjectInputStream in) throws IOException {
        readObject(new DataInputStream(in));
	}

    /**
     * Reads object from the stream.
     * 
     * @param in a stream where data to read
     * @throws IOException 
     */
	private void readObject(DataInputStream in) throws IOException {
	    m_version = 3;
	    SCAUtil.EncodedValue enc = new SCAUtil.EncodedValue(in);
	    if(enc.isString()){
	        // our string values are saved as a byte array
	        m_byteArray_rawValue = enc.bytesValue();
	        m_bytes = m_byteArray_rawValue;
	        m_rawDataType = RAWVALUE_TYPE_BYTEARRAY;
	    } 

	    if(enc.isNumber()){
	        m_long_rawValue = enc.longValue();
	        ByteArrayOutputStream buf = new ByteArrayOutputStream(4);
	        DataOutputStream out = new DataOutputStream(buf);
	        out.writeLong(m_long_rawValue);
	        m_bytes = buf.toByteArray();
	        m_rawDataType = RAWVALUE_TYPE_LONG;
	    }
	}

	
	public TSSEvent getTSSEvent( Calendar cal ) 
	{
		// For a TSSEvent raw value return its cached event or create one from its byte array
		//
		if ( m_rawTSSEvent != null )
			return m_rawTSSEvent;
		
	    if ( cal != null )
			return new TSSEvent( this, cal );
	    
	    return new TSSEvent( this, new GregorianCalendar() );
	}
	
	public Map getMapValue()
	{
		return (Map) m_objValue;
	}
	
	public Locale getLocaleValue()
	{
		return (Locale) m_objValue;
	}
		
	public StreamedDataInfo getStreamedDataInfo()
	{
		return (StreamedDataInfo) m_objValue;
	}
	public List getListValue()
	{
		return (List) m_objValue;
	}

	public void setTSSEvent(TSSEvent e) {
		m_version = 3;
		m_rawDataType = RAWVALUE_TYPE_TSSEVENT;
		m_rawTSSEvent = e;
	}
}
