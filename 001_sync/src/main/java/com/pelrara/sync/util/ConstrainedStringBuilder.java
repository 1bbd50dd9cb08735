package com.pelrara.sync.util;

import java.io.UnsupportedEncodingException;

/**
 * The <code>ConstrainedStringBuilder</code> keeps track of a
 * running buffer of characters, but truncates the contents
 * once a maximum size limit is reached 
 * 
 */
public class ConstrainedStringBuilder {
	
	public static final String TRUNCATION_STRING = "\nTrace buffer exceeds limit and is truncated.\n";
	
	private final StringBuilder buf = new StringBuilder();
	private final int maxSizeBytes;
	private int numBytes;
	private boolean isMaxSizeBytesReached = false;

	/**
	 * Constructor for ConstrainedStringBuilder
	 * @param _maxSizeBytes maximum number of bytes allowed
	 */
	public ConstrainedStringBuilder(int _maxSizeBytes) {
		this.maxSizeBytes = _maxSizeBytes;
	}

	/**
	 * Has this buffer met its maximum?
	 * @return has this buffer met its maximum?
	 */
	public boolean isMaxSizeBytesReached() {
		return this.isMaxSizeBytesReached;
	}

	/**
	 * {@link StringBuilder#setLength(int)}
	 * @param newLength new length of the buffer
	 */
	public void setLength(int newLength) {
		// The byte count is recomputed from the remaining text, and clearing the buffer also
		// clears the truncated flag.
		this.buf.setLength(newLength);
		try {
			this.numBytes = this.buf.toString().getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			this.numBytes = this.buf.toString().getBytes().length;
		}
		if (newLength == 0) {
			this.isMaxSizeBytesReached = false;
		}
	}

	/**
	 * {@link StringBuilder#toString()}
	 * @return {@link StringBuilder#toString()}
	 */
	@Override
	public String toString() {
		return this.buf.toString();
	}

	/**
	 * {@link StringBuilder#append(String)}
	 * 
	 * This method will append the string to the buffer if the 
	 * buffer hasn't reached its maximum.  Once it does, the
	 * append operation is no longer performed.
	 * 
	 * @param str string to be appended
	 * @return this, with the string (if necessary) appended.
	 */
	public ConstrainedStringBuilder append(String str) {
		// Once truncated, the buffer ignores every later append. Null and empty strings are
		// no-ops.
		if (this.isMaxSizeBytesReached || (null == str) || str.isEmpty()) {
			return this;
		}

		int numStrBytes;
		try {
			// The limit is in UTF-8 bytes, not chars, so multi-byte text fills it sooner.
			numStrBytes = str.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			numStrBytes = str.getBytes().length;
		}

		// An append that exactly reaches the limit is kept whole and does not mark the buffer
		// full.
		if ((numBytes + numStrBytes) <= maxSizeBytes) {
			this.buf.append(str);
			numBytes += numStrBytes;
		} else {
			this.isMaxSizeBytesReached = true;
			
			// Truncation estimates bytes per char by integer division. For 10 chars in 20 bytes
			// with 6 bytes left, 6/2 keeps 3 chars. The marker text is appended beyond the limit.
			this.buf.append(str.substring(0, Math.min(str.length(), (maxSizeBytes - numBytes) / (numStrBytes / str.length()))));
			this.buf.append(TRUNCATION_STRING);
		}
		return this;
	}
	
	/**
	 * Append a char value
	 * @param chr char
	 * @return ConstrainedStringBuilder
	 */
	public ConstrainedStringBuilder append(char chr) {
		return append(String.valueOf(chr));
	}
	
	/**
	 * Append a boolean value
	 * @param bValue boolean
	 * @return ConstrainedStringBuilder
	 */
	public ConstrainedStringBuilder append(boolean bValue) {
		return append(String.valueOf(bValue));
	}
	
	/**
	 * Append an int value
	 * @param iValue int
	 * @return ConstrainedStringBuilder
	 */
	public ConstrainedStringBuilder append(int iValue) {
		return append(String.valueOf(iValue));
	}
	
	/**
	 * Append a long value
	 * @param lValue long
	 * @return ConstrainedStringBuilder
	 */
	public ConstrainedStringBuilder append(long lValue) {
		return append(String.valueOf(lValue));
	}

	/**
	 * Append a float value
	 * @param fValue float
	 * @return ConstrainedStringBuilder
	 */
	public ConstrainedStringBuilder append(float fValue) {
		return append(String.valueOf(fValue));
	}

	/**
	 * Append a double value
	 * @param dValue double
	 * @return ConstrainedStringBuilder
	 */
	public ConstrainedStringBuilder append(double dValue) {
		return append(String.valueOf(dValue));
	}
	
	/**
	 * Append an Object value
	 * @param obj Object
	 * @return ConstrainedStringBuilder
	 */
	public ConstrainedStringBuilder append(Object obj) {
		return (null != obj) ? append(obj.toString()) : this;
	}
	
	/**
	 * Append an array of char values
	 * @param chars array of char
	 * @return ConstrainedStringBuilder
	 */
	public ConstrainedStringBuilder append(char[] chars) {
		return (null != chars) ? append(String.valueOf(chars)) : this;
	}
	
	/**
	 * Append a range of an array of char values
	 * @param chars array of char
	 * @param offset int
	 * @param len int
	 * @return ConstrainedStringBuilder
	 */
	public ConstrainedStringBuilder append(char[] chars, int offset, int len) {
		// An offset or length outside the array throws from String.valueOf before anything is
		// appended.
		return (null != chars) ? append(String.valueOf(chars, offset, len)) : this;
	}
}
