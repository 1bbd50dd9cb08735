package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.ConstrainedStringBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;

public final class StringUtil
{
	private StringUtil()
	{
		//nothing
	}

	/**
	 * Convert byte[] to a string representation of the byte[] in hex
	 * Limits the total bytes processed by the maxLength parameter
	 *
	 * @param bytes - bytes to convert
	 * @param maxLength - max number of bytes to process
	 * @return
	 */
	public static String bytesToHex(byte[] bytes, int maxLength)
	{
		// maxLength larger than the array is clamped. A zero or negative length gives "".
		int len = Math.min(bytes.length, maxLength);
		if (len == 0)
		{
			return "";
		}

		StringBuilder outx = new StringBuilder(len*2);
		for (int ix = 0; ix < len; ++ix)
		{
			byteToHex(bytes[ix], outx);
		}
		return outx.toString();
	}


    public static byte[] toByteArray(String hex)
    {
        int length = hex.length();
        
        // An odd-length string is read with an implied leading zero. "ABC" becomes { 0x0A, 0xBC }.
        if(length%2 == 1) {
        	hex = "0" + hex;
        	length = length + 1;
        }
        
        byte[] number = new byte[hex.length() / 2];
        
        
        for(int i = 0; i < hex.length(); i += 2)
        {
            // Each pair is parsed as base 16. A non-hex pair throws NumberFormatException to the
            // caller.
            int j = Integer.parseInt(hex.substring(i, i+2), 16);
            number[i/2] = (byte) (j & 0xFF);
        
        }
        return number;
    }
	
	/**
	 * Convert byte[] to a string representation of the byte[] in hex
	 *
	 * @param bytes - bytes to convert
	 * @return
	 */
	public static String bytesToHex(byte[] bytes)
	{
		return bytesToHex(bytes, bytes.length);
	}

	/**
	 * Write a byte in uppercase hex to a StringBuilder
	 *
	 * @param b - byte
	 * @param stringBuffer - destination buffer
	 */
	public static void byteToHex(byte b, StringBuilder stringBuffer)
	{
		String hex = "0123456789ABCDEF";
		// b is sign-extended by >>, so the & 0xF is needed to keep the index in 0..15. For
		// example, (byte)0xF0 gives "F0".
		stringBuffer.append(hex.charAt(b >> 4 & 0xF));
		stringBuffer.append(hex.charAt(b & 0xF));
	}

	/**
	 * Write a byte in lowercase hex to a StringBuilder
	 *
	 * @param b - byte
	 * @param stringBuffer - destination buffer
	 */
	public static void byteToHexDump(byte b, StringBuilder stringBuffer)
	{
		String hex = "0123456789abcdef";
		stringBuffer.append(hex.charAt(b >> 4 & 0xF));
		stringBuffer.append(hex.charAt(b & 0xF));
	}

	/**
	 * Write a byte in lowercase hex to a ConstrainedStringBuilder
	 *
	 * @param b - byte
	 * @param stringBuffer - destination buffer
	 */
	public static void byteToHexDump(byte b, ConstrainedStringBuilder stringBuffer)
	{
		String hex = "0123456789abcdef";
		stringBuffer.append(hex.charAt(b >> 4 & 0xF));
		stringBuffer.append(hex.charAt(b & 0xF));
	}

	/**
	 * Format the byte[] in the format:
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 0001                                01
	 *
	 * @param  bytes  bytes to format
	 * @return formatted String
	 */
	public static String bytesToHexDump(byte[] bytes)
	{
		if (null == bytes)
		{
			return "null";
		}

		StringBuilder sb = new StringBuilder(3*bytes.length + (bytes.length/2));
		bytesToHexDump(bytes, 0, bytes.length, sb);
		return sb.toString();
	}

	/**
	 * Format the byte[] in the format:
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 0001                                01
	 *
	 * @param  bytes  bytes to format
	 * @param  sb  StringBuilder to write the formatted text to
	 */
	public static void bytesToHexDump(byte[] bytes, StringBuilder sb)
	{
		if (null == bytes)
		{
			sb.append("null");
			return;
		}
		bytesToHexDump(bytes, 0, bytes.length, sb);
	}

	/**
	 * Format the byte[] in the format:
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 0001                                01
	 *
	 * @param  bytes  bytes to format
	 * @param  start  index for first byte
	 * @param  end    index after the last byte
	 * @return formatted String
	 */
	public static String bytesToHexDump(byte[] bytes, int start, int end)
	{
		if (null == bytes)
		{
			return "null";
		}

		StringBuilder sb = new StringBuilder(3*bytes.length + (bytes.length/2));
		bytesToHexDump(bytes, start, end, sb);
		return sb.toString();
	}

	/**
	 * Format the byte[] in the format:
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 00010203 04050607 08090a0b 0c0d0e0f  0123456789ABCDEF
	 * 0001                                01
	 *
	 * @param  bytes  bytes to format
	 * @param  start  index for first byte
	 * @param  end    index after the last byte
	 * @param  sb     StringBuilder to write the formatted text to
	 */
	public static void bytesToHexDump(byte[] bytes, int start, int end, StringBuilder sb)
	{
    	if (null == bytes)
    	{
    		sb.append("null");
    		return;
    	}
		try
		{
			int length = end - start;
			if (bytesToHexDumpOutputSizeEstimate(length) > XLogManager.getInstance().getMaxTraceRecordSize())
			{
				// Cap each half so the two halves together stay within the trace record size. At
				// about 55/16 output characters per byte, two halves cost 110/16 per byte, and 6
				// bytes are held back for the omitted-count line. Example: a limit of 1100 gives
				// 1100*16/110 - 6 = 154 bytes from each end. Each half then estimates to under
				// half the limit, so the recursive calls print in full and do not split again.
				int totalCount = (XLogManager.getInstance().getMaxTraceRecordSize() * 16) / 110 - 6;  // (max size * ratio of bytes to characters) - room for formatting
				bytesToHexDump(bytes, start, start + totalCount, sb);
				sb.append('\n');
				// This assumes the dump is longer than two halves, which the size check above
				// ensures.
				sb.append(length - (2 * totalCount));
				sb.append(" bytes omitted");
				bytesToHexDump(bytes, end - totalCount, end, sb);
			}
			else
			{
				StringBuilder chars = new StringBuilder();
				for (int i=0; i < (end - start); ++i)
				{
					// At the start of every 16-byte line, flush the character column of the
					// previous line, then start a new line. The first flush writes nothing but the
					// newline.
					if (0 == (i % 16))
					{
						sb.append(chars.toString());
						sb.append('\n');
						chars.setLength(0);
						chars.append(' ');
					}
					if (0 == (i%4))
					{
						sb.append(' ');
					}
					byteToHexDump(bytes[i + start], sb);
					// The byte is read as an unsigned 0..255 value and shown as that Latin-1 char.
					// Control characters become '.' so the dump stays on one line per 16 bytes.
					if (Character.isISOControl((char)(bytes[i + start] & 0xFF)))
					{
						chars.append('.');
					}
					else
					{
						chars.append((char)(bytes[i + start] & 0xFF));
					}
				}
				// Pad a short last line with blanks, 2 per missing byte plus the group spaces, so
				// its character column lines up with the full lines above.
				for (int i = ((end - start) % 16); i < 16; ++i)
				{
					if (0 == (i%4))
					{
						sb.append(' ');
					}
					sb.append("  ");
				}
				sb.append(chars.toString());
			}
		}
		catch (Exception e)
		{
			// Any failure, such as start or end outside the array, is written into the output
			// rather than thrown, because this is a trace helper.
			sb.append("\nException encountered trying to dump bytes.  bytes.length=" + bytes.length + ", start=" + start + ", and end=" + end + ".  Exception: " + e);
		}
	}

	/**
	 * Estimate the number of bytes a call to bytesToHexDump will generate.
	 * This provides an upper limit on the number of bytes bytesToHexDump will output for the specified number of input bytes.
	 *
	 * @param numberOfBytesToBeDumped    The number of bytes being considered for a bytesToHexDump call.
	 *
	 * @return                           The number of bytes needed to handle formatted output of numberOfBytesToBeDumped bytes of hex dump output when dumping the input bytes.
	 */
	public static int bytesToHexDumpOutputSizeEstimate(int numberOfBytesToBeDumped)
	{
		// A full 16-byte line is a newline, four groups of a space plus 8 hex digits, then a space
		// and 16 characters: 1 + 36 + 17 = 54 characters. Using 55 per 16 bytes keeps this an
		// upper bound.
		return (numberOfBytesToBeDumped * 55) / 16;
	}

	/**
	 * Converts an hex dump string to byte[].  The expected format is the same as bytesToHexDump returns.
	 * @param hexDumpStr : String to convert
	 * @return
	 */
	public static byte[] hexDumpToBytes(String hexDumpStr)
	{
		if(null == hexDumpStr || hexDumpStr.isEmpty())
			return null;

		try
		{
			// initialize bytes to an upper bound of the final length...
			byte[] bytes = new byte[hexDumpStr.length()/2];
			int indexBytes = 0;

			String[] strs = hexDumpStr.split("\\n");
			for(String s: strs)
			{
				if(!s.isEmpty())
				{
					// get rid of leading and trailing white space
					s = s.trim();

					// keep only the hex columns
					s = s.substring(0, 35);

					// get rid of blank spaces
					s = s.replaceAll(" ", "");

					for (int i=0; i < s.length(); i+=2)
					{
						bytes[indexBytes++] = (byte)Integer.parseInt(s.substring(i, i+2), 16);
					}
				}
			}

			// copy the actual length into a new byte array to return...
			byte[] bytesFinal = new byte[indexBytes];
			System.arraycopy(bytes, 0, bytesFinal, 0, indexBytes);
			return bytesFinal;
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
						"com.pelrara.sync.TSS.Util",
						"StringUtil",
						"hexDumpToBytes",
						343,
						0,
						"Unable to convert hex dump to bytes:\n" + hexDumpStr,
						e);
			}
			return null;
		}
	}

	/**
	 * Return a non-null String (one that is empty, at the very least)
	 *
	 * @param instr - input to check
	 * @return - same as input or empty string if input is null
	 */
	public static String notNullString(String instr)
	{
		if (instr != null)
		{
			return instr;
		}
		return "";
	}

	/**
	 * This single shared array is returned for empty input. A caller that writes into it changes
	 * what later callers get.
	 */
	private static final String[] NULL_STRING_ARRAY = {""};

	/**
	 * Convert an array of Strings to a csv string
	 *
	 * @param String[] arrayIn
	 * @return String  comma separated string
	 */
	public static String arrayToCsvString(String[] arrayIn)
	{
		if (arrayIn == null || arrayIn.length == 0)
		{
			return null;
		}
		StringBuilder buff = new StringBuilder();

		for (int ix = 0; ix < arrayIn.length; ++ix)
		{
			if (ix > 0)
			{
				buff.append(',');
			}
			buff.append(arrayIn[ix]);
		}
		return buff.toString();
	}

    /**
     * 
     * removeDuplicate
     *    takes the comma delimitered string, duplicate items are removed
     * 
     
     * @param String csvIn - the comma delimited string to process
     * @param String separator the string separator
     * 
     */
    public static String removeDuplicateFromCsvString(String csvIn, String separator)
    {
    	String local_sep = ",";
    	if (null != separator) 
    	{
    		local_sep = separator;
    	}
    	
    	// separator is used as a regular expression, so characters such as '|' or '.' need
    	// escaping by the caller.
    	String[] strArr = csvIn.split(local_sep);
    	// A HashSet keeps no order, so the output order can differ from the input. Every value,
    	// including the last, is followed by the separator, e.g. "a,b,a" may give "b,a,".
    	java.util.Set<String> set = new java.util.HashSet<String>(Arrays.asList(strArr));
    	String[] result = new String[set.size()];
    	set.toArray(result);
    	StringBuilder sb = new StringBuilder();
    	for(String value : result)
    	{
    		sb.append(value).append(local_sep);
    	}
    	return sb.toString();
    }
	
	/**
	 * Convert a csv string to an array of strings
	 *
	 * @param String  comma separated string
	 * @return String[] arrayIn
	 */
	public static String[] csvStringToArray(String csvIn)
	{
		return csvStringToArray(csvIn, false);
	}

    /**
     * Convert a csv string to an array of strings
     *
     * @param String  comma separated string
     * @return String[] arrayIn
     */
    public static String[] csvStringToArray(String csvIn, boolean removeQuotes)
    {
    	if (null == csvIn || isBasicallyEmpty(csvIn))
    	{
    		return NULL_STRING_ARRAY;
    	}

    	// The array has one slot per comma plus one. Commas are not quote-aware, so "a,\"b,c\""
    	// yields three fields.
    	int count = 0;
    	// first count # of commas
    	for (int ix = 0, size = csvIn.length(); ix < size; ++ix)
    	{
    		if (csvIn.charAt(ix) == ',')
    		{
    			++count;
    		}
    	}
    	String[] array = new String[count+1];
    	for (int jx = 0, ix = 0, end = 0; jx < (array.length); ix = end + 1, ++jx)
    	{
    		// Once the last comma has been used, count reaches 0 and end keeps its old value,
    		// which is then below ix. The else branch then takes the rest of the string. "a,,b"
    		// gives "a", "", "b" because end == ix marks an empty field.
    		if (count > 0)
    		{
    			end = csvIn.indexOf(',', ix); 
    		}
    		if (end  > ix)
    		{
    			array[jx] = notNullString(csvIn.substring(ix, end)).trim();
    		}
    		else if (end == ix)
    		{
    			array[jx] = "";
    		}
    		else
    		{
    			array[jx] = notNullString(csvIn.substring(ix)).trim();
    		}
            int sz = array[jx].length();
            // Quotes are stripped only when a trimmed field both starts and ends with '"'. A lone
            // quote character (length 1) is kept.
            if (removeQuotes && sz > 1)
            {
                if (array[jx].charAt(0) == '"' &&
                    array[jx].charAt(sz-1) == '"')
                {
                    array[jx] = array[jx].substring(1, sz-1);
                }
            }
            --count;
    	}
    	return array;
    }

    /**
     * Match a string value against a filter (case insensitive, '*' as wildcard)
     *
     * @param pattern  filter to match against
     * @param value    value to check
     * @return true if the value matches the filter
     */
    public static boolean match(String pattern, String value)
    {
    	// Both sides are upper-cased with a fixed locale, so matching ignores case the same way on
    	// every platform default.
    	pattern = pattern.toUpperCase(Locale.ENGLISH);
    	value = value.toUpperCase(Locale.ENGLISH);
    	if ("".equals(pattern))
    	{
    		return pattern.equals(value);
    	}

    	// parse the pattern
    	String[] tokens = parsePattern(pattern);

    	// check if pattern starts with '*'
    	if (pattern.charAt(0) != '*')
    	{
    		// pattern does NOT start with '*', value must start with
    		// the first token
    		if (!value.startsWith(tokens[0]))
    		{
    			return false;
    		}
    	}

    	// check if pattern ends with '*'
    	if (!pattern.endsWith("*"))
    	{
    		if (!value.endsWith(tokens[tokens.length-1]))
    		{
    			return false;
    		}
    	}

    	// check the in-middle tokens
    	int index = 0;
    	// Tokens must appear in order without overlapping. Each search starts just past the
    	// previous match, so "A*A" does not match "A".
    	for (int i = 0; i < tokens.length; i++)
    	{
    		index = value.indexOf(tokens[i], index);
    		if (index == -1)
    		{
    			return false;
    		}
    		index += tokens[i].length();
    	}

    	return true;
    }

    private static String[] parsePattern(String pattern)
    {
    	// tokenize the string into tokens separated by '*'
    	List<String> tokens = new ArrayList<String>();
    	StringTokenizer tokenizer = new StringTokenizer(pattern, "*");
    	while (tokenizer.hasMoreTokens())
    	{
    		tokens.add(tokenizer.nextToken());
    	}

    	return tokens.toArray(new String[tokens.size()]);
    }


	/**
	 * Escape input as a Reg Ex literal
	 *
	 * @param str String
	 * @return String
	 */
	public static String literalizeRegEx(String str)
	{
		if ((null == str) || (1 > str.length()))
		{
			return str;
		}
		StringBuilder buf = new StringBuilder(str.length() + 10);
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '$':
				case '^':
				case '.':
				case '?':
				case '*':
				case '+':
				case '(':
				case ')':
				case '[':
				case '{':
				case '}':
				case '\\':
				case '|':
			buf.append('\\').append(c);
			break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}

    /**
     * Convert non-printable characters of a string to (#hex) form
     */
    public static String toHex(String s)
    {
        StringBuilder buf = new StringBuilder(s.length());
        for (int i=0; i<s.length(); ++i) {
            char c = s.charAt(i);
            // Only printable ASCII 0x20..0x7E is kept as is. Other chars become their code in
            // uppercase hex without leading zeros, e.g. a tab becomes "(#9)" and 'é' becomes
            // "(#E9)".
            if ((c>=' ') && (c<='~')) {
                buf.append(c);
            } else {
                int tmp = (int)c;
                if (tmp == 0) {
                    buf.append("(#0)");
                } else {
                    StringBuilder tmpBuf = new StringBuilder();
                    // The digits are produced least significant first, so the loop below writes
                    // them in reverse.
                    while (tmp != 0) {
                        tmpBuf.append("0123456789ABCDEF".charAt(tmp%16));
                        tmp /= 16;
                    }
                    buf.append("(#");
                    for (int j=tmpBuf.length()-1; j>=0; --j) {
                        buf.append(tmpBuf.charAt(j));
                    }
                    buf.append(')');
                }
            }
        }
        return buf.toString();
    }

    /**
     * Convert exception trace to string
     */
    public static String toString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return t.toString() + '\n' + sw.toString();
    }
    
	@SuppressWarnings("deprecation")
	public static String setCharAt(String s, int i, char c)
	{
		return s.substring(0, i) + c + s.substring(i+1);
	}

	/**
	 * Return true if string passed in is null, zero length or
	 * contains entirely white space.
	 *
	 * @param str String to evaluate
	 * @return boolean
	 */
	public static boolean isBasicallyEmpty(String str)
	{
		boolean isEmpty = true;
		if (null == str || 1 > str.length())
		{
			return isEmpty;
		}
		for (int lcv = 0; lcv < str.length(); ++lcv)
		{
			if (!Character.isWhitespace(str.charAt(lcv)))
			{
				isEmpty = false;
				break;
			}
		}
		return isEmpty;
	}
	
	/**
	 * Hash of text with each character's case folded as equalsIgnoreCase does, so strings that
	 * equalsIgnoreCase finds equal hash alike.
	 */
	public static int foldedHash(String text)
	{
		int hash = 0;
		for (int i = 0; i < text.length(); i++)
		{
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(text.charAt(i)));
		}
		return hash;
	}

	/**
	* Utility method that can be reused to check if a String can be considered valid.  Non-null and not empty
	* 
	* @param str - String to validate
	* @return True if the input is not empty or null, False if empty or null
	*/
	public static boolean isValid(String str)
	{
		if(str != null && !str.isEmpty())
		{
			return true;
		}
		return false;
	}

    /**
     * Utility method to see if an input String is maybe Base64 encoded 
     *<br>Once an equals(=) is seen, only further equals characters 
     *may follow 
     *<br>
     * @param eString the  inputString
     * @return boolean indicating if this string can be considered Base 64 encoded 
     */
    public static boolean maybeBase64Encoded(String eString) 
    {
    	// Base64 text is a whole number of 4-char blocks, so any other length, or an empty string,
    	// is rejected at once.
    	if(null == eString || (0 == eString.length()  || (0 != (eString.length() % 4))))
    	{
    		return false;
    	}
    	boolean hitEqual = false;
    	for (int i = 0; i < eString.length(); i++)
    	{
    		char evaluateChar = eString.charAt(i);

    		// Spaces are accepted as well as the Base64 alphabet, and isLetterOrDigit also accepts
    		// non-ASCII letters. After any '=' only more '=' may follow.
    		if (Character.isLetterOrDigit(evaluateChar) 
    				|| '+' == evaluateChar 
    				|| '/' == evaluateChar
    				|| ' ' == evaluateChar)
    		{
    			if (hitEqual)
    			{
    				return false;
    			}
    		}
    		else if ('=' == evaluateChar)
    		{
    			hitEqual = true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Creates a String from a byte array that was originally encoded using UTF-8.  If any exception occurs
     * during this conversion then the input byte[] will be interpreted with the platform default CharSet.
     * 
     * @param data  Correctly UTF-8 encoded bytes.
     * @return  String  String object that has a representation of the input encoding.  Will contain the
     *                   "null" (lowercase) for a null byte[] input.
     */
    public static String safeGetUTF8String(byte[] data) 
    {
    	if (null == data)
    	{
    		return "null";
    	}
    	return safeGetUTF8String(data, 0, data.length);
    }	

    /**
     * Creates a String from a byte array that was originally encoded using UTF-8.  If any exception occurs
     * during this conversion then the input byte[] will be interpreted with the platform default CharSet.
     * 
     * @param data   Correctly UTF-8 encoded bytes
     * @param start  Offset into data where the encoded bytes start
     * @param length  Number of encoded bytes from data to use to build the String
     * 
     * @return  String  String object that has a representation of the input encoding.
     *                   Will contain the "null" (lowercase) for a null byte[] input.
     */
    public static String safeGetUTF8String(byte[] data, int start, int length) 
    {
    	if (null == data)
    	{
    		return "null";
    	}

    	try
    	{
    		// If the decode throws, the error is logged and the same range is decoded again below
    		// with the platform default charset.
    		return new String(data, start, length, "UTF-8");
    	}
    	catch (Exception x) 
    	{
    		if (XLog.isLoggable(XLog.SEVERE))
    		{
    			XLog.zIMPLerror(
    					"com.pelrara.sync.TSS.Util",
    					"StringUtil",
    					"safeGetUTF8String",
    					787,
    					0,
    					x);
    		}
    	}		

    	String data_conv = new String(data, start, length);  // with platform default CharSet
    	return data_conv;
    }

    /**
     * Returns a byte[] based on the input String and the Charset encoding specified by the user.
     * 
     * @param data The string data to convert to bytes.
     * @param charset The name of the Charset for encoding of the byte[].
     * @return byte[] representation of Data using the specified Charset.  Will contain a zero-length byte[] for a null input.
     */
    public static byte[] safeGetBytes(String data, String charset) 
    {
    	if (null == data)
    	{
    		return new byte[0];
    	}

    	try
    	{
    		// An unknown charset name falls back to the platform default encoding after logging.
    		return data.getBytes(charset);
    	}
    	catch (java.io.UnsupportedEncodingException x) 
    	{
    		if (XLog.isLoggable(XLog.SEVERE))
    		{
    			XLog.zIMPLerror(
    					"com.pelrara.sync.TSS.Util",
    					"StringUtil",
    					"safeGetBytes",
    					816,
    					0,
    					x);
    		}
    	}		

    	return data.getBytes();  // Use default platform encoding
    }

    /**
     * Returns the number of bytes required to store the String using UTF-8 encoding.  
     * Note: will not detect all possible encoding errors
     * 
     * @param s  The string being analyzed
     * @return   The number of bytes needed to store the String with UTF-8 encoding.  Returns zero if input is null.
     */
    public static int getUTF8ByteCount(String s)
    {
    	if(null == s)
    	{
    		return 0;
    	}
    	return getUTF8ByteCount(s, 0, s.length());
    }

    /**
     * Returns the number of bytes required to store the substring of the input string from start (inclusive)
     * to end (exclusive) using UTF-8 encoding.
     * Note: will not detect all possible encoding errors
     * 
     * @param s The string being analyzed
     * @param start The starting point for the substring analysis
     * @param end The ending point for the substring analysis
     * @return   The number of bytes needed to store the substring with UTF-8 encoding.  Returns zero if input is null.
     */
    public static int getUTF8ByteCount(String s, int start, int end)
    {
    	if (null == s)
    	{
    		return 0;
    	}

    	// end is exclusive and is not checked against the string length. An end past the length
    	// throws from codePointAt.
    	if(end < start)
    	{
    		throw new IllegalArgumentException("End (" + end + ") cannot be less than Start (" + start + ")");
    	}

    	int byteCount = 0;
    	
		if(s != null)
		{
			for(int i = start; i < end; i++)
			{
				// A code point at or above 65536 is a surrogate pair in the String. It takes 4
				// UTF-8 bytes, and the extra i++ skips its low surrogate so it is not counted
				// again. Example: "a" plus U+1F600 gives 1 + 4 = 5.
				int codePoint = s.codePointAt(i);
				if(codePoint < 128)
				{
					byteCount += 1;
				}
				else if (codePoint < 2048)
				{
					byteCount += 2;
				}
				else if (codePoint < 65536)
				{
					byteCount += 3;
				}
				else
				{
					byteCount += 4;
					i++;
				}
			}
		}
		return byteCount;
	}

    /**
	 * Returns the length in raw bytes of the input String, stopping at the String character index which
	 *  causes the total bytes to meet byteCountUTF8, or when the end of the input String is reached, 
	 *  whichever occurs first, and treating the raw bytes of the input String as encoded in the UTF8 character set.
	 *  <p>
	 *  <b>  It is the caller's responsibility to ensure that the input string, consisting of raw bytes, is, at minimum, 
	 *         at least byteCountUTF8 in length.</b>
	 *  </p>
	 * 
	 * @param s The string being analyzed
	 * @param start The character index at which to start analyzing the String (inclusive)
	 * @param end The character index at which to stop analyzing the String (exclusive: ending point is end - 1)
	 * @param byteCountUTF8  The number of UTF8 bytes to evaluate.  Must be greater than zero.
	 * @return  The length in raw bytes of the specified substring which equate to byteCountUTF8 UTF8 bytes.
	 */
	public static int getRawByteCountForUTF8ByteCount( String s, int start, int end, int byteCountUTF8 )
	{
    	if (null == s)
    	{
    		return 0;
    	}

	    if( end < start )
	    {
	    	throw new IllegalArgumentException("End (" + end + ") cannot be less than Start (" + start + ")");
	    }
	    
	    if( 1 > byteCountUTF8 )
	    {
	    	throw new IllegalArgumentException("byteCountUTF8 (" + byteCountUTF8 + ") must be a positive int");
	    }
	    
	    int byteCount = 0;
	    int iIncrement = 0;
	    int byteCountIncrement = 0;
	    
	    // i advances one char per iteration, plus one more (iIncrement) after a supplementary code
	    // point, so a surrogate pair is consumed as one unit.
	    for( int i = start; i < end; i += iIncrement, i++ )
	    {
	        byteCountIncrement = 0;
	        iIncrement = 0;
	        int codePoint = s.codePointAt( i );
	        if( codePoint < 128 )
	        {
	            byteCountIncrement = 1;
	        }
	        else if( codePoint < 2048 )
	        {
	            byteCountIncrement = 2;
	        }
	        else if( codePoint < 65536 )
	        {
	            byteCountIncrement = 3;
	        }
	        else
	        {
	            byteCountIncrement = 4;
	            iIncrement = 1;
	        }
	        
	        // The char that would reach or exceed the limit is excluded. The result is the number
	        // of chars whose UTF-8 size stays strictly below byteCountUTF8. Example: "ab" with a
	        // limit of 2 returns 1, and "a" + 'é' with a limit of 2 also returns 1.
	        if( (byteCount + byteCountIncrement) >= byteCountUTF8 )
	        {
	            return (i - start);
	        }
	        
	        byteCount += byteCountIncrement;
	    }
	    
	    // The whole range fit below the limit.
	    return (end - start);
	}

    

    /**
     * Parse an argument string that distinguishes between quoted and non-quoted argument.
     * Args that contain the delimiter, must be enclosed in quotes
     * Args may also be not enclosed in quotes, but cannot contain any quotes or delimiters.
     *
     * For example:
     *  For the inputs Arg1=hello,Arg2=world
     * will return two args: "Arg1=hello" and "Arg2=world"
     *    results[0] = "Arg1=hello"
     *    results[1] = "Arg2=world"
     *
     * For the input a="b,c"
     *    results[0] = "a=b,c"  // the quotes are dropped, the delimiter inside them is kept
     *
     * If the arguments are entered like a="b,c",d=e
     *    results[0] = "a=b,c"
     *    results[1] = "d=e"
     *
     * If the arguments are entered like a=b,c=d
     *    results[0] = "a=b"
     *    results[1] = "c=d"
     *
     * Illegal usages of quotes will also yield valid results.
     * If the argument contains an opening quote and has no ending quote
     * then the entire string past that will be collapsed into one arg.
     * Quotes themselves are never part of the results.
     * For example:
     *    "a=b,c\"d,e\"f" yields two args: "a=b" and "cd,ef"
     *
     * @param args String argument as entered by user to CLI plugin.
     * @param quote character that is used to delimit quoted arg.
     * @param delimiter character that terminates unquoted arg.
     * @return List<String> results
     */
    public static List<String> parseQuotedArgs(String args, char quote, char delimiter)
    {
      List<String> results = new ArrayList<String>();
      StringBuilder token = new StringBuilder();
      boolean   insideQuotes = false;

      // A quote char only toggles the state and is never stored. Delimiters are literal while the
      // state is inside quotes. An unclosed quote makes the rest of the input one token.
      for( int i=0; i<args.length(); i++)
      {
        char c = args.charAt(i);

        // if char is delimiter...
        if( c == delimiter )
        {
          if( insideQuotes )
          {
            // ignore delimiters inside quotes.
            token.append(c);
          }
          else
          {
            // save the token.
            // empty tokens are skipped
            if( token.length() > 0 )
            {
              results.add(token.toString());
              token = new StringBuilder();
            }
          }
        }
        else if( c == quote )
        {
          // toggle insideQuotes.
          insideQuotes = !insideQuotes;
        }
        else
        {
          // keep appending char to token
          token.append(c);
        }
      }

      // save the last token in the arg
      if( token.length() > 0 )
      {
        results.add(token.toString());
      }

      return results;
    }



  	private static final Pattern normalizeCanonicalPatternBlank = Pattern.compile("^CN=", (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.CANON_EQ));
  	private static final Pattern normalizeCanonicalPatternBangBang = Pattern.compile("!!CN=", (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.CANON_EQ));
  	private static final Pattern normalizeCanonicalPatternSlash = Pattern.compile("(/OU=)|(/O=)|(/C=)", (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.CANON_EQ));

  	/**
  	 * normalizeCanonicalAddress
  	 *    Canonical (aka Exchange) Addresses are like:
  	 *       /O=org1/OU=first administrative group/CN=Recipients/CN=user1
  	 *       /O=org2/OU=unit1/CN=Recipients/OU=unit2/CN=Mailboxes!!/cn=user2
  	 *
  	 *    We do not want to display these. Remove excess slash segments, and
  	 *    remove and CN= segments
  	 *
  	 * @param address
  	 * @return String address
  	 */
  	public static String normalizeCanonicalAddress(String address)
  	{
  		if (null == address)
  			return null;	// don't throw, just return null

  		// The replacements run in order: a leading "CN=" is removed, then "!!CN=" becomes "!!",
  		// then each "/OU=", "/O=" or "/C=" becomes "/". Example:
  		// "/O=org1/OU=g/CN=Recipients/CN=user1" becomes "/org1/g/CN=Recipients/CN=user1". Only
  		// those three slash forms are rewritten.
  		return normalizeCanonicalPatternSlash.matcher(normalizeCanonicalPatternBangBang.matcher(normalizeCanonicalPatternBlank.matcher(address).replaceAll("")).replaceAll("!!")).replaceAll("/");
  	}

  	/**
  	 * normalizeAddressForComparisons
  	 *    strips the passed in <code>String</code> down into a name (canonical address) or
  	 *    internet (SMTP like) address.
  	 *
  	 * @param address String address
  	 * @return String address - PLEASE NOTE, WE MAY BE RETURNING PACE ENCODED ADDRESSES WITH THE "xn--" PREFIX!
  	 */
  	public static String normalizeAddressForComparisons(String address)
  	{
  		if (null == address)
  			return null;	// don't throw, just return null

  		String normalized = null;
  		if (AddressCacheManager.isInternetAddress(address))
    	{
    		try
    		{
    			// The false argument turns off strict parsing. Any parse or encode failure keeps
    			// the raw address, which is still lower-cased below.
    			InternetAddress inetAddr = new InternetAddress(address, false);
          normalized = AddressCacheManager.encodeInternetAddressForIDN(inetAddr.getAddress(), false);
      	}
    		catch (Exception e)
    		{
    			// could not be parsed or encoded, use the address as is
    			normalized = address;
    		}
    	}

    	else
    	{
    		int indexOfAt = address.indexOf('@');
    		// Only an '@' after the first character splits off a domain. An address starting with
    		// '@' is normalized whole.
    		if (0 < indexOfAt)
    		{
    			normalized = normalizeCanonicalAddress(address.substring(0, indexOfAt));
    		}
    		else
    		{
    			normalized = normalizeCanonicalAddress(address);
    		}
    	}
  		// The result is lower-cased with a fixed locale, so comparisons do not depend on the
  		// platform default.
  		return normalized.toLowerCase(Locale.ENGLISH);
  	}

  	/**
  	 * getDisplayNameFromCanonicalAddress
  	 *    Optionally normalizes the canonical address; when compact, keeps only the part
  	 *    before the first slash of each "!!" separated address.
  	 * @param user String
  	 * @param bNormalize boolean
  	 * @param isDisplayNameCompact boolean
  	 * @return String
  	 */
  	public static String getDisplayNameFromCanonicalAddress(String user, boolean bNormalize, boolean isDisplayNameCompact)
  	{
  		String _user = bNormalize ? normalizeCanonicalAddress(user) : user;
  		if (null == _user)
  			return null;

  		if (!isDisplayNameCompact)
  		{
  			return _user;
  		}

  		StringBuilder sb = new StringBuilder(256);
  		String[] addresses = _user.split("!!");
  		for (String addr : addresses)
  		{
  			if (0 < sb.length())
  			{
  				sb.append("!!");
  			}
  			// Each "!!" separated part keeps only the text before its first '/'. A part that
  			// starts with '/' contributes an empty string.
  			int indexSlash = addr.indexOf('/');
  			if (-1 == indexSlash)
  			{
  				sb.append(addr);
  			}
  			else
  			{
  				sb.append(addr.substring(0, indexSlash));
  			}
  		}
  		return sb.toString();
  	}

  	/**
  	 * removeDisplayName removes any display name (thus, the part that begins with a double quote, etc)
  	 * If the passed in address cannot be parsed as an Internet address, it is returned AS IS.
  	 * For example, "Jane Example" &lt;jane@mail.example&gt;<br>
  	 * should return jane@mail.example
  	 *
  	 * @param address
  	 * @return String address
  	 */
  	public static String removeDisplayName(String address)
  	{
  		try
  		{
  			InternetAddress inetAddress = new InternetAddress(address, false);
  			return inetAddress.getAddress();
  		}
    	catch (Exception e)
    	{
    		return address;
    	}
  	}

  	/**
  	 * removeInternetDomain returns the local part of the passed in address, without
  	 * any display name and without the part that begins with <code>@</code>.
  	 * If the address is not in Internet format, it is returned unchanged.
  	 * For example, "Jane Example" &lt;jane@mail.example&gt;<br>
  	 * should return jane
  	 *
  	 * @param address
  	 * @return String address
  	 */
  	public static String removeInternetDomain(String address)
  	{
  		try
  		{
  			InternetAddress inetAddress = new InternetAddress(address, false);
  			String rv = inetAddress.getAddress();
  			if (null == rv)
  				return address;
  			int indexAt = rv.indexOf('@');
  			if (-1 == indexAt)
  				return address;
  			return rv.substring(0, indexAt);
  		}
    	catch (Exception e)
    	{
    		return address;
    	}
  	}

  	/**
   	  * cldDAddressToNormal
  		* input:  "Jane Example" /O=ORG/OU=UNIT/CN=RECIPIENTS/CN=JANE <jane@mail.example>
   	  *         "Shared" /O=ORG/OU=UNIT/CN=RECIPIENTS/CN=SHARED <sharedcalendar%jdoe@mail.example>
   	  * output: jane@mail.example
  		*         sharedcalendar@jdoe@mail.example
   	  *
   	  * @param address String
   	  */
  		public static String cldDAddressToNormal(String address)
  		{
  		  if(XLog.isLoggable(XLog.FINEST))
  		  {
  		  	XLog.zIMPLfinest(
  						"com.pelrara.sync.TSS.Util",
  						"StringUtil",
  						"cldDAddressToNormal",
  						1224,
  						0,
  						"before : " + address);
  		  }

  		  // Only addresses with a '/' after the first character are rewritten. Any other address
  		  // is returned unchanged.
  		  if (address.indexOf('/') > 0)
  		  {
  		      String after = address;
  					int start = address.indexOf('<');
  					int end = address.lastIndexOf('>');
  					// Nested angle brackets are peeled from the outside in. Each pass takes the
  					// text between the first '<' and the last '>' of the current value. On the
  					// first pass the indices come from address, which is the same string as after.
  					while (start != -1 && end != -1)
  					{
  					  after = after.substring(start + 1, end);
  					  start = after.indexOf('<');
  					  end = after.lastIndexOf('>');
  					}
  		      after = after.replace('%', '@');

  		      if(XLog.isLoggable(XLog.FINEST))
  		      {
  		      	XLog.zIMPLfinest(
  									"com.pelrara.sync.TSS.Util",
  									"StringUtil",
  									"cldDAddressToNormal",
  									1239,
  									0,
  									"after : " + after);
  		      }
  		      return after;
  		  }
  		  else
  		  {
  		     return address;
  		  }
  		}

  		// 	read a text file and create a string from it

  		public static String getFileAsString(String file) throws IOException  	{ return getFileAsString(file, "\r\n"); }
  		
  		public static String getFileAsString(String file, String eol) throws IOException
  		{
  			File f = new File(file);
  	    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));

  	    // The file length is only a capacity hint, so a file that does not exist still fails when
  	    // it is opened above.
  	    StringBuilder sb = new StringBuilder(f.exists() ? (int)f.length() + 512 : 0);
  	    String c;

  	    // readLine drops the original line ends. Every line, including the last, is followed by
  	    // eol, so "\n" and "\r\n" files give the same result.
  	    while ((c = br.readLine()) != null)
  	    {
  	      sb.append(c);
  	      sb.append(eol);
  	    }
  	    br.close();
  	    return sb.toString();
  		}
  		
  	    /**
  	     * foldBase64
  	     * 
  	     * This routine will take a String and check the length
  	     * If string is at least 76 characters long then return the String with max lines of 75 characters.
  	     * This is a char[] operations, separating by CRLF after every 75 characters.
  	     *
  	     * @param s String  Data to fold (ie "fold me" to bunches of 75 characters with CrLF whitespace.
  	     * @return String foldedString
  	     */
  	    public static String foldBase64(String s)
  	    {
  	      char  c;
  	      
  	      if( s == null )
  	      {
	        if( XLog.isLoggable( XLog.FINEST ) )
	        {
	          XLog.zIMPLexiting(
	            "com.pelrara.sync.TSS.Util",
	            "StringUtil",
	            "foldBase64",
	            1297,
	            0,
	            "Null parameter passed" );
	        }
  	        return "";
  	      }
  	      
  	      // Strings of up to 75 chars fit on one line and are returned as is.
  	      if (s.length() < 76)
  	      {
  	        // no need to fold, return the s String as is
  	        return s;
  	      }

  	      StringBuilder  sb = new StringBuilder(s.length() + 10);
  	      for (int i=0; i< s.length(); ++i)
  	      {
  	        c = s.charAt(i);
  	        // break string up at a max line of 75 characters
  	        if (((i%75)==0) && (i!=0))
  	        {
  	          sb.append("\r\n");
  	        }
  	        sb.append(c);
  	      }
  	      return sb.toString();
  	    }
  		
  	    public static boolean equalsOrNull(String s1, String s2)
  	    {
  	    	// null and "" count as equal to each other. A non-empty s1 must equal s2 exactly.
  	    	if (null != s1 && !s1.isEmpty())
  	    	{
  	    		return s1.equals(s2);
  	    	}
  	    	return (null == s2 || s2.isEmpty());
  	    }

  	  	public static boolean equalsIgnoreWhite(String s1, String s2)
  	  	{
  	  		if (null == s1 && null == s2)
  	  			return true;
  	  		if ((null == s1 && null != s2) ||
  	  				(null != s1 && null == s2))
  	  			return false;
  	  		int i = 0;
  	  		int j = 0;
  	  		// Whitespace is skipped on either side independently, so "a b" equals "ab".
  	  		// Non-whitespace chars must match in order and case.
  	  		while(i < s1.length() && j < s2.length())
  	  		{
  	  			if (Character.isWhitespace(s1.charAt(i)))
  	  				++i;
  	  			else if (Character.isWhitespace(s2.charAt(j)))
  	  				++j;
  	  			else if (s1.charAt(i) == s2.charAt(j))
  	  			{
  	  				++i;
  	  				++j;
  	  			}
  	  			else
  	  			{
  	  				return false;
  	  			}
  	  		}
  	  		// advance through remaining white space
  	  		while(i < s1.length())
  	  		{
  	  			if (Character.isWhitespace(s1.charAt(i)))
  	  				++i;
  	  			else
  	  				return false;
  	  		}
  	  		while(j < s2.length())
  	  		{
  	  			if (Character.isWhitespace(s2.charAt(j)))
  	  				++j;
  	  			else
  	  				return false;
  	  		}
  	  		return true;
  	  	}

  	    // returns the trimmed text following headerName up to the next CRLF, or null if there is
  	    // no blank line ending the headers or the header name is not found
  	    public static String getHeaderValue(byte[] bytes, String headerName)
  	    {
  	    	if (null == bytes || null == headerName)
  	    	{
  	    		return null;
  	    	}
  	    	// find end of header
  	    	int endIndex = indexOf(bytes, "\r\n\r\n".getBytes(), 0);
  	    	if (-1 == endIndex)
  	    	{
  	    		return null;
  	    	}
  	    	// The header name is searched for across the whole array, not only up to endIndex, and
  	    	// both strings are converted with the platform default charset.
  	    	int hdrIndex = indexOf(bytes, headerName.getBytes(), 0);
  	    	if (-1 == hdrIndex)
  	    		return null;

  	    	// This advances by the char count of headerName, which equals its byte count only for
  	    	// single-byte text.
  	    	hdrIndex += headerName.length();
  	    	int length = indexOf(bytes, "\r\n".getBytes(), hdrIndex);
  	    	if (-1 != length)
  	    	{
  	    		return new String(bytes, hdrIndex, length - hdrIndex).trim();
  	    	}
  	    	return null;
  	   	}

    // Knuth-Morris-Pratt search of needle in haystack from start
    public static int indexOf(byte[] haystack, byte[] needle, int start)
    {
      int end = haystack.length;
      int j = 0;

      // If start is negative or the needle cannot fit between start and the end of haystack, the
      // result is -1.
      if (start<0 || start>end-needle.length)
      {
        return -1;
      }

      int[] failure = computeFailure(needle);

      for(int i = start; i < end; ++i)
      {
        // On a mismatch, fall back to the longest needle prefix that is also a suffix of what has
        // matched so far, so haystack bytes are never re-read.
        while ((j > 0) && (needle[j] != haystack[i]))
        {
          j = failure[j-1];
        }
        if (needle[j] == haystack[i])
        {
          ++j;
        }
        if (j == needle.length)
        {
          // i is the last matched byte, so the match begins needle.length - 1 before it.
          return i - needle.length + 1;
        }
      }
      return -1;
    }

    private static int[] computeFailure(byte[] pattern)
    {
      int[] failure = new int[pattern.length];
      int j = 0;
      // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
      // suffix. Example: "abab" gives 0,0,1,2.
      for (int i = 1; i < pattern.length; ++i)
      {
        while ((j > 0) && (pattern[j] != pattern[i]))
        {
          j = failure[j - 1];
        }
        if (pattern[j] == pattern[i])
        {
          j++;
        }
        failure[i] = j;
      }
      return failure;
    }

    public static int indexOfCI(byte[] haystack, byte[] needle, int start)
    {
      int end = haystack.length;
      int j = 0;

      if (start<0 || start>end-needle.length)
      {
        return -1;
      }

      int[] failure = computeFailure(needle);

      for(int i = start; i < end; ++i)
      {
        // The case folding is one way: a haystack byte matches if it equals the needle byte, or if
        // it plus 32 equals a lowercase ASCII letter in the needle. Needle letters must therefore
        // be lowercase to match either case. The failure table is built from the exact bytes.
        while ((j > 0) && !(needle[j] == haystack[i] || (needle[j] == (haystack[i]+32) && needle[j]>='a' && needle[j]<='z')))
        {
          j = failure[j-1];
        }
        if (needle[j] == haystack[i] || (needle[j] == (haystack[i]+32) && needle[j]>='a' && needle[j]<='z'))
        {
          ++j;
        }
        if (j == needle.length)
        {
          return i - needle.length + 1;
        }
      }
      return -1;
    }

    public static int indexOf(byte[] haystack, byte needle, int start)
    {
      int end = haystack.length;

      if (start<0 || start>=end)
      {
        return -1;
      }
      for(int i = start; i < end; ++i)
      {
        if (needle==haystack[i])
        {
          return i;
        }
      }
      return -1;
    }

    public static int lastIndexOfCI(byte[] haystack, byte[] needle, int end)
    {
      // The scan runs from the last position where needle fits, down to end, which here is the
      // lowest start index allowed.
      int start = haystack.length - needle.length;
      int j = 0;

      if (end<0 || start<end)
      {
        return -1;
      }

      for(int i = start; i >= end; --i)
      {
        // The same one-way folding as indexOfCI applies here: needle letters should be lowercase.
        for(j = 0; j < needle.length && ((needle[j] == haystack[i+j] || (needle[j] == haystack[i+j]+32) && needle[j]>='a' && needle[j]<='z')); ++j) {}
        if (j == needle.length)
        {
          return i;
        }
      }
      return -1;
    }

  	   /**
  	    * s is padded with character at the end (append) or the front until it reaches length. A
  	    * longer s is never truncated.
  	    */
  	   public static String getStringWithFixedLength( String s, int length, boolean append, char character )
   	   {
   	 	  StringBuilder sb = new StringBuilder( length );
   	 	  sb.append( s );
   	 	  while( sb.length() < length )
   	 	  {
   	 	      if( append )
   	 	      {
   	 	    	  sb.append( character );
   	 	      }
   	 	      else
   	 	      {
   	 	    	  sb.insert( 0, character );
   	 	      }
        }
   	 	  return sb.toString();
   	   }

	   public static List<String> convertStringsToStringList( String items, char separator )
	   {
		   List<String> list = new ArrayList<String>();
		   String[] listItems = items.split( String.valueOf( separator ) );
		   for( String item : listItems )
		   {
			   list.add( item.trim() );
		   }
		   return list;
	   }

	    public static String removeMiddle(String str)
	    {
	    	return removeMiddle(str, 3);
	    }
	    
	    public static String removeMiddle(String str, int edgeSize)
	    {
	    	if (edgeSize < 1)
	    	{
	    		// An edgeSize of 1 is accepted. Only values below 1 are rejected.
	    		throw new IllegalArgumentException("edgeSize must be > 1 but was " + edgeSize);
	    	}
	    	
	    	int strLen = str.length();
	    	// Strings no longer than both edges are returned whole. Example: "abcdefgh" with
	    	// edgeSize 3 gives "abc...fgh".
	    	if ((strLen < 3) || (strLen <= (edgeSize * 2)))
	    	{
	    		return str;
	    	}
	    	StringBuilder truncatedString = new StringBuilder((edgeSize * 2) + 3);
	    	truncatedString.append(str.substring(0, edgeSize));
	    	truncatedString.append("...");
	    	truncatedString.append(str.substring(strLen - edgeSize));
	    	return truncatedString.toString();
	    }

	    /**
	     * Searches the cookieJar input string for a cookie with the given cookieName.  If cookieName is found,
	     * the corresponding value will be extracted and returned.
	     * 
	     * @param cookieName The cookie to search for and pull the value from.
	     * @param cookieJar  The String representation of the HTTP header Set-Cookie data.
	     * @return The cookie value (without its key=), or null if the cookie was not found.
	     */
	    public static String getCookieValue(String cookieName, String cookieJar)
	    {
	    	String cookieValue = null;
	    	
	    	if(isValid(cookieName) && isValid(cookieJar))
	    	{
	    		String[] cookies = cookieJar.split(";");
		    	for(String cookie : cookies)
		    	{
		    		String cookieTrimmed = cookie.trim();
		    		// The name must be followed directly by '='. If the jar holds the cookie more
		    		// than once, the last occurrence wins.
		    		if(cookieTrimmed.startsWith(cookieName + '='))
		    		{
		    			cookieValue = cookieTrimmed.substring(cookieName.length() + 1, cookieTrimmed.length());
		    		}
		    	}
	    	}
	    	
	    	return cookieValue;
	    }

	    /**
	     * Appends the current time to sb in the form yyyymmddhhmmssmmm
	     * 
	     * @param isIncludeYear boolean whether to include the year
	     * @param sb StringBuilder to append to, yyyymmddhhmmssmmm when isIncludeYear, else mmddhhmmssmmm 
	     */
	  private static void getCurrentTimeString(boolean isIncludeYear, StringBuilder sb)
	  {
		  Calendar now = Calendar.getInstance();

		  int intVal = 0;

		  if (isIncludeYear)
		  {
			  intVal = now.get(Calendar.YEAR);
			  sb.append(intVal);		  
		  }

		  // Calendar months are 0-based. Each field is zero-padded to 2 digits, and milliseconds
		  // to 3, so every field has a fixed width.
		  intVal = now.get(Calendar.MONTH) + 1;  /* "0-base" to 1-base */
		  if (10 > intVal)
		  {
			  sb.append('0');
		  }
		  sb.append(intVal);

		  intVal = now.get(Calendar.DAY_OF_MONTH);
		  if (10 > intVal)
		  {
			  sb.append('0');
		  }
		  sb.append(intVal);

		  intVal = now.get(Calendar.HOUR_OF_DAY);
		  if (10 > intVal)
		  {
			  sb.append('0');
		  }
		  sb.append(intVal);

		  intVal = now.get(Calendar.MINUTE);
		  if (10 > intVal)
		  {
			  sb.append('0');
		  }
		  sb.append(intVal);

		  intVal = now.get(Calendar.SECOND);
		  if (10 > intVal)
		  {
			  sb.append('0');
		  }
		  sb.append(intVal);

		  intVal = now.get(Calendar.MILLISECOND);
		  if (10 > intVal)
		  {
			  sb.append("00");
		  }
		  else if (100 > intVal)
		  {
			  sb.append('0');
		  }
		  sb.append(intVal);
	  }

	    /**
	     * Utility method to return the current time as a String of the form yyyymmddhhmmssmmm
	     * 
	     * @param isIncludeYear boolean whether to include year in the returned String
	     * 
	     * @return String yyyymmddhhmmssmmm when isIncludeYear, else mmddhhmmssmmm 
	     */
	  public static String getCurrentTimeString(boolean isIncludeYear)
	  {
		  StringBuilder sb = new StringBuilder(64);
		  
		  getCurrentTimeString(isIncludeYear, sb);
		  
		  return sb.toString();
	  }
}
