package com.pelrara.sync.push;

import com.pelrara.sync.logging.XLog;

public final class Utilities {

	private static long sysTime = 0;
	
	private Utilities() {
		super();
	}
	
	/**
	 * Gets the currently set system time, which can differ from the actual system time to facilitate testing
	 * @return long - system time in milliseconds
	 */
	public static long getSysTime() {
		// 0 is the sentinel meaning "not overridden", so a fixed time of exactly 0 cannot be
		// simulated. The field is neither volatile nor synchronized.
		if (0 == sysTime) {
			return System.currentTimeMillis();
		}
		return sysTime;
	}
	
	/**
	 * Sets the system time, which can differ from the actual system time to facilitate testing; 0 uses the actual time
	 * @param _sysTime - the sysTime to set in milliseconds
	 */
	public static void setSysTime(long _sysTime) {
		sysTime = _sysTime;
	}	
	
	/**
	 * Return the value of the 2 bytes
	 * @param high - most significant byte
	 * @param low - least significant byte
	 * @return long - the value representing the 2 bytes
	 */
	public static long read2byteInt(byte high, byte low) {
		// Masking stops sign extension: high=(byte)0x80, low=0x01 gives 0x8001 = 32769 rather than
		// a negative value.
		long hi = high & 0xFF;
		long lo = low & 0xFF;
		return (hi << 8) | lo;
	}
	
	/**
	 * Return the value of the 4 bytes
	 * @param byte0 - most significant byte
	 * @param byte1
	 * @param byte2
	 * @param byte3 - least significant byte
	 * @return long - the value representing the 4 bytes
	 */
	public static long read4byteLong(byte byte0, byte byte1, byte byte2, byte byte3) {
		// Big-endian and unsigned: bytes FF FF FF FF give 4294967295, never -1.
		long b0 = (byte0 & 0xFF);
		long b1 = (byte1 & 0xFF);
		long b2 = (byte2 & 0xFF);
		long b3 = (byte3 & 0xFF);
		return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
	}
	
    /**
     * Converts a byte array to a String of two-character "hexadecimal"
     * strings.  For example 127 would be converted to "7f".
     * 
     * @param data - the byte array to convert
     * @return the contiguous String of 2-character hex strings, or null if data has fewer than 2 bytes
     */
	public static String convertBytesTo2CharStrings(byte[] data) {
		if (null == data) {
			return null;
		}

		int dataLength = data.length;
		// A single-byte array returns null, not a one-byte string.
		if (dataLength < 2) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder(dataLength * 2);
		
        String character = null;
		for (int i = 0; i < dataLength; i++) {
			// Negative bytes become 8-char strings like "ffffff80", and only the last two chars
			// are kept. 127 gives "7f" and 5 is padded to "05".
			character = Integer.toHexString(data[i]);
			
			final int charLength = character.length();
			if (charLength < 2) {
				sb.append('0');
				sb.append(character);
			}
			else if (charLength > 2) {
				sb.append(character.substring(character.length() - 2));
			}
			else {
				sb.append(character);
			}
		}
		return sb.toString();
	}
	
    /**
     * Converts a contiguous string of double-hex characters into a byte array, with each 
     * 2 characters translating into 1 byte.
     * 
     * @param data - the contiguous string to convert
     * @return the byte array that corresponds to the string, or null if the string is invalid
     */
	public static byte[] convert2CharStringsToBytes(String data) {
		
		if (null == data) {
			return null;
		}
		
		int dataLength = data.length();
		// Inputs under 4 chars, meaning fewer than 2 bytes, are rejected to mirror
		// convertBytesTo2CharStrings.
		if (dataLength < 4) {
			if(XLog.isLoggable(XLog.WARNING)){
				XLog.zIMPLwarning("com.pelrara.sync.push",Utilities.class.getSimpleName(),"convert2CharStringsToBytes",155,0,data + " is invalid because it is too short");
			}
			return null;
		}
		if (0 != dataLength % 2) {
			if(XLog.isLoggable(XLog.WARNING)){
				XLog.zIMPLwarning("com.pelrara.sync.push",Utilities.class.getSimpleName(),"convert2CharStringsToBytes",160,0,data + " is invalid because it is not a multiple of 2 hex characters long");
			}
			return null;
		}
		
		byte[] bytes = new byte[dataLength/2];
		for (int i = 0; i < dataLength; i+=2) {
			try {
				String str2Chars = data.substring(i,i+2);
				try {
                    // Integer.parseInt accepts a sign, so a pair like "-1" parses to -1 and is
                    // stored as 0xFF rather than rejected.
                    bytes[i/2] = (byte) Integer.parseInt(str2Chars, 16);
                } catch (NumberFormatException nfe)
                {
                    if(XLog.isLoggable(XLog.WARNING))
                    {
                        XLog.zIMPLwarning("com.pelrara.sync.push",Utilities.class.getSimpleName(),"convert2CharStringsToBytes",176,0,str2Chars + " at index " + i + " in " + data + " is invalid",nfe);
                    }
                    return null;
                }
			} catch (Exception e) {
				if(XLog.isLoggable(XLog.WARNING)){
					XLog.zIMPLwarning("com.pelrara.sync.push",Utilities.class.getSimpleName(),"convert2CharStringsToBytes",182,0,data + " was invalid",e);
				}
			}
		}
		return bytes;
	}

	
	//null safe equals
	public static boolean equals( Object obj1, Object obj2){
		if( obj1 == obj2 )
			return true;
		if( null == obj1 || null == obj2 )
			return false;
		return obj1.equals( obj2 );
	}
	
}
