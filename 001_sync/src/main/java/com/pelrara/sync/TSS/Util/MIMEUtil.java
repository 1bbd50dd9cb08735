package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for MIME description.
 * 
 */
public final class MIMEUtil {
    /** the default name for mail messages embedded within other messages */
    public static final String UNTITLED_MESSAGE_ATTACHMENT = "Untitled.eml";
    
    /** the maximum length of attachment subject */  
    private static final int MAX_ATTACHMENT_SUBJECT_LENGTH = 64;
    
    /** RFC2047 begin string */
    private static final String RFC2047_BEGIN = "=?";
    
    /** RFC2047 end string */
    private static final String RFC2047_END = "?=";
    
    /** whitespace chars */
    private static final String WHITESPACE_CHARS = " \t";

	private MIMEUtil() {};

	/**
	 * Gets the FileName for the MimePart.
	 *
	 * The name is determined in the following order: 1. The RFC 2231 file name specified in the
	 * Content-Disposition header. 2. An RFC 2047 encoded name attribute of the Content-Type header.
	 * 3. The file name as determined by the MimePart.
	 *
	 * @param part The MimePart.
	 * @return The FileName.
	 * @exception MessagingException if message header is missing
	 */
     public static String getFileNameFromMimePart(MimePart part) throws MessagingException {
    	 
    	// set defaults
    	String result = null;
		String[] disp = part.getHeader("Content-Disposition");
		
		// Check RFC 2231 file name first since it may contain extended information
        if (null != disp && disp.length > 0)
            result = retrieveRFC2231FileName(disp[0]);
        
        // An RFC 2231 name from Content-Disposition wins. Content-Type is consulted only when it
        // yields nothing.
        if (null != result)
            return result;
                    
		String contentType = part.getContentType();

		if (contentType == null) {
			return null;
		}

		// check for presence of an rfc2047-encoded "name" attribute
		int iName = contentType.indexOf("name==?");
		// Only a Content-Type name written as an unquoted encoded word ("name==?...") is decoded
		// here. Every other form is left to MimePart.getFileName.
		if (iName == -1) {
			// for a plain "name=" use getFileName
			return part.getFileName();
		}

		// name= attribute present with an rfc2047-encoded name, e.g.:
		// Content-Type: application/rtf;
		//       name==?windows-1252?Q?ertragsdokumente.rtf?=
		// the name ends at the next parameter delimiter or at the end of the header
		
		int iEnd = contentType.indexOf(';', iName);				
		
		if (iEnd == -1)
			iEnd = contentType.length();
				
		// FINALLY, decode rfc2047 from "=?" until end of CT string
        result = decodeRfc2047(contentType.substring(iName + "name=".length(), iEnd));
        
		return result;
     }

    /**
     * Retrieves the attachment file name information from the Content_Disposition representation for the MimePart.
     * Typically the file name information in this class of affixed Content_Disposition is based on RFC2231.
     * e.g. <pre>
     *     Content-Disposition: attachment;
     *     filename==?iso-8859-1?Q?=5Brun=5D85=2Eexe=3F=3D?=;                
     * </pre>
     * 
     * Names containing "/" are supported by temporarily replacing the "/" before parsing.
     * 
     * Section 3 of RFC2231 splits the filename across multiple parameters; those parts are concatenated.
     * 
     * @param disp is the "Content_Disposition" header field of the MimePart message attachment.
     * @return a names if one can be determined, or null if not determined.
     */
    public static String retrieveRFC2231FileName(String disp) {
        try {
            // there are a number of techniques in which affixed filename is split or base 64 or other encoded
            // in the Content-Disposition value based on RFC 2231. ParameterList is the jre web mail implementation
            int paramInd = disp.indexOf(';');
            if (paramInd < 0)
                return null;
            
            String fullParam = disp.substring(paramInd);
            
            // quote RFC 2047 encoded words written directly after "=" so ParameterList accepts them
            fullParam = fullParam.replaceAll("==\\?(.+?\\?.+?\\?.+)\\?=", "=\"=?$1?=\"");
            
            // now initialize a result and try to parse the parameter list
            Map<String, String> mapFileParams = new HashMap<String, String>();

            try {
                // ParameterList has problems with filename containing "/", so a temporary token
                // is substituted for it while parsing
                String token = calculateTempReplacementForSlash(fullParam);
                
                ParameterList pl = null;

                if (null == token) {
                    pl = new ParameterList(fullParam);
                } else {
                    // Every "/" is swapped for the token before parsing, and line 147 swaps it
                    // back in each value. The token is chosen so that it never already occurs in
                    // the input, which means restoring it cannot turn other text into "/".
                    pl = new ParameterList(fullParam.replaceAll("/", StringUtil.literalizeRegEx(token)));
                }
                
                for (Enumeration paramNames = pl.getNames(); paramNames.hasMoreElements();) {
                    String name = paramNames.nextElement().toString();
                    if (null == token) {
                        // Keys are lower-cased with a fixed locale so that the "filename*..."
                        // lookups below match whatever case the header used.
                        mapFileParams.put(name.toLowerCase(Locale.ENGLISH), pl.get(name));
                    } else {
                        mapFileParams.put(name.toLowerCase(Locale.ENGLISH), 
                                          pl.get(name).replaceAll(StringUtil.literalizeRegEx(token), "/") );
                    }
                }
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.TSS.Util", "MIMEUtil",
                                   "retrieveRFC2231FileName", 168, 0, "ParameterList could not parse " + fullParam, e);
                }
            }
            
            if (mapFileParams.isEmpty()) {
                return null;
            }

            String value;
            // The order of the checks sets precedence: plain continuations (filename*0) win over
            // encoded continuations (filename*0*), which win over a single encoded filename*. A
            // plain "filename" parameter is never returned here.
            String section0 = mapFileParams.get("filename*0");
            if (section0 != null) {
                // Case #3: RFC 2231 section 3
                // Filename is specified across multiple sections.
                // Prefix "filename" with "*#" e.g. "filename*9", and not encoded so just used.
                value = section0;
                return getrfc2231Section3Filename(value, mapFileParams);
            }

            String section0Encoded = mapFileParams.get("filename*0*");
            if (section0Encoded != null) {
                // Case #4.1: RFC 2231 section 4.1
                // Filename is specified by multiple sections containing both percent
                // or non-percent encoded information.
                // Only the first parameter has the filename character set or encoding
                // information. Subsequent parameters derive it from the first one.
                value = section0Encoded;
                return getrfc2231Section41Filename(value, mapFileParams);
            }

            // Case #4: RFC 2231 section 4
            // Filename is encoded and is specified by a single parameter
            value = mapFileParams.get("filename*");
            if (value == null) {
                // Case #2: Failed to retrieve encoded or multiple or base-64 filename
                return null;
            }
            
            return getrfc2231Section4Filename(value);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.Util", "MIMEUtil",
                               "retrieveRFC2231FileName", 198, 0,
                               "Exception retrieving RFC 2231 file name for " + disp, e);
            }
            return null;
        }
    }
    
    /**
     * 
     * @param input is a value that may be processed by ParameterList and require replace of "/" 
     * @return a temporary string to use to maintain "/" in the name
     */
    private static String calculateTempReplacementForSlash(String input) {
        if ((null == input) || input.isEmpty() || (-1 == input.indexOf('/')) ) {
            return null;
        }
        
        String token = "RepSlash";
        // Each pass appends the current time in milliseconds, so the candidate keeps growing until
        // it no longer appears in the input, for example "RepSlash" becomes
        // "RepSlash1700000000000".
        while (-1 != input.indexOf(token)) {
            token = token + Long.toString(System.currentTimeMillis());
        }
        
        return token;
    }

    /**
     * This identifies a file name obtained from RFC2231 encoding Case #3
     * 
     * @param value is the raw information for the filename
     * @param mapFileParams are the parameters info to ParameterList
     * @return the concatenated file name.
     */
    private static String getrfc2231Section3Filename(String value, Map<String, String> mapFileParams) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "MIMEUtil", 
                    "getrfc2231Section3Filename", 299, 0, value);
        }
        StringBuilder sb = new StringBuilder(value.length());
        int index = 1;
        // Sections are joined in index order, starting at filename*0. The first missing index ends
        // the join, so with filename*0, filename*1 and filename*3 present, filename*3 is ignored.
        do {
            sb.append(removeQuotes(value));
            value = mapFileParams.get("filename*" + index);
            index++;
        } while (value != null);
        return sb.toString();
    }
    
    /**
     * Removes the surrounding double quotes from a quoted string.
     * 
     * @param s is the string possibly prepended by a double quote
     * @return the shortened string if passed a quoted string, else the original string.
     */
    private static String removeQuotes(String s) {
        // Any value that starts with a quote and has at least two characters loses its first and
        // last character. The last character is not checked, so a lone "x" becomes an empty
        // string.
        if (s.startsWith("\"") && s.length() > 1) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }
    
    /**
     * This identifies a file name obtained from multiline RFC2231 encoding with percent decoding Case #4.1
     * 
     * @param value is the raw information for the filename
     * @param mapFileParams are the parameters info to ParameterList
     * @return the file name as an RFC 2047 encoded word.
     */
    private static String getrfc2231Section41Filename(String value, Map<String, String> mapFileParams)
    throws IllegalArgumentException, IOException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "MIMEUtil",
                               "getrfc2231Section41Filename", 255, 0, value);
        }
        
        // Decoded bytes from all sections are collected first and Base64-encoded once at the end,
        // so a multi-byte character split across two sections stays intact.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(value.length());
        // UTF-8 applies only when no section carries a charset'language' prefix.
        String charSet = "UTF-8";
        int noencodingIndex = -1;

        int index = 1;
        do {
            // Only a section with two apostrophes sets the charset. For example
            // "iso-8859-1'en'%E4b" gives charset iso-8859-1 and data "%E4b". A later section that
            // also has a prefix replaces the charset for all bytes.
            noencodingIndex = value.indexOf('\'');
            int secondIndex = value.indexOf('\'', noencodingIndex + 1);
            if ((noencodingIndex >= 0) && (secondIndex >= 0)) {
                charSet = value.substring(0, noencodingIndex);
                value = value.substring(secondIndex + 1);
                bos.write(percentDecode(value));

            } else {
                bos.write(percentDecode(value));
            }
        
            // The encoded form filename*N* is tried before the plain form filename*N for each
            // index. Collection stops at the first index where neither exists.
            value = mapFileParams.get("filename*" + index + "*");
            if (value == null) {
                value = mapFileParams.get("filename*" + index);
            }

            index++;
        } while (value != null);
        // The result is still an RFC 2047 encoded word and not the decoded name. For example the
        // bytes of "ab" in UTF-8 give "=?UTF-8?B?YWI=?=", and callers must decode it.
        String encoded = "=?" + charSet + "?B?" + 
                         Base64.encode(bos.toByteArray()) + "?=";
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "MIMEUtil",
                               "getrfc2231Section41Filename", 284, 0, encoded);
        }
        return encoded;
    }
    
 
    /**
     * This identifies a file name obtained from single parameter RFC2231 encoding with percent decoding Case #4
     * 
     * @param value is the single component that is the file name.
     * @return the file name as an RFC 2047 encoded word, or null if invalid.
     */
    private static String getrfc2231Section4Filename(String value) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "MIMEUtil",
                               "getrfc2231Section4Filename", 336, 0, value);
        }
        
        String encoded;
        int noencodingIndex = value.indexOf('\'');
        int secondIndex = value.indexOf('\'', noencodingIndex + 1);
        // A value without both apostrophes of the charset'language'data form is rejected with
        // null. No default charset is assumed here, unlike the multi-section case.
        if ((noencodingIndex < 0) || (secondIndex < 0)) {
            // invalid string.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "MIMEUtil",
                                   "getrfc2231Section4Filename", 342, 0, value, 
                                   noencodingIndex, secondIndex);
            }
            return null;
        }
        String data = value.substring(secondIndex + 1);
        String charSet = value.substring(0, noencodingIndex);
        
        byte[] bytes = percentDecode(data);
        // Like the multi-section case, this returns an encoded word such as "=?UTF-8?B?...?=", not
        // the plain name.
        encoded = "=?" + charSet + "?B?" + Base64.encode(bytes) + "?=";
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "MIMEUtil",
                               "getrfc2231Section4Filename", 350, 0, encoded);
        }
        return encoded;
    }

    

    /**
     * Retrieves the attachment file name information from the Content_Disposition representation for the MimePart.
     * Only the RFC2231 "filename*" parameter is considered; its value is decoded with the character set it names.
     *                    
     * @param disp is the "Content_Disposition" header field of the MimePart message attachment.
     * @return a names if one can be determined, or null if not determined.
     */
     public static String retrieveRFC2231FileNameAsUTF8(String disp) {
        try {
            // there are a number of techniques in which affixed filename is split or base 64 or other encoded
            // in the Content-Disposition value based on RFC 2231. ParameterList is the jre web mail implementation
            int paramInd = disp.indexOf(';');
            if (paramInd < 0)
                return null;
            // Unlike retrieveRFC2231FileName, nothing is quoted or slash-escaped before parsing,
            // so input that ParameterList rejects ends in the catch at line 386 and returns null.
            ParameterList pl = new ParameterList(disp.substring(paramInd));
        
            String filenameStar = pl.get("filename*");
            if (filenameStar == null) {
                return null;
            }
        
            int noencodingIndex = filenameStar.indexOf('\'');
            int secondIndex = filenameStar.indexOf('\'', noencodingIndex + 1);
            if ((noencodingIndex < 0) || (secondIndex < 0)) {                
                if (XLog.isLoggable(XLog.FINEST)) {
                    // invalid string.
                    XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "MIMEUtil",
                            "retrieveRFC2231FileNameAsUTF8",
                            385, 0, filenameStar, noencodingIndex, secondIndex);
                }
                return null;
            }
            String data = filenameStar.substring(secondIndex + 1);
            String charSet = filenameStar.substring(0, noencodingIndex);
            
            byte[] bytes = percentDecode(data);

            // compose filename
            String encoded = new String(bytes, charSet);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "MIMEUtil",
                                  "retrieveRFC2231FileNameAsUTF8",
                                  393, 0, encoded);
            }
            return encoded;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.Util", "MIMEUtil",
                               "retrieveRFC2231FileNameAsUTF8",
                               399, 0, "Exception retrieving filename from '" + disp + "'", e);
            }
            return null;
        }
    }
    
    /**
     * Retrieves the attachment file name information for a .eml attachment structured according to RFC822.
     * This method is expected to be called only when insufficient file name can be deduced from
     * other information regarding the attachment, for example content-disposition header.
     *                    
     * @param mimeAttachmentDataBytes is the MIME attachment content.
     * @return a UTF-8 encoded name.
     */

    public static String retrieveOutlookRFC822FileName(byte[] mimeAttachmentDataBytes) {
        
        String subject = "Subject: ";
        // process up to 64K; it would be a strange MIME message that takes 64K for the headers section
        String mimeAttachmentData = new String(mimeAttachmentDataBytes, 0,
                                               Math.min(mimeAttachmentDataBytes.length, 65536) );
        String fileName = UNTITLED_MESSAGE_ATTACHMENT;
        int subjectIndex;
        
        // "Subject: " counts only at the very start or right after CRLF, so a body line or another
        // header that merely contains the text is skipped. Positions 1 and 2 never match.
        if (((subjectIndex = mimeAttachmentData.indexOf(subject)) != -1)  && 
            ((subjectIndex == 0) || (subjectIndex > 2) && 
              mimeAttachmentData.substring(subjectIndex - 2, subjectIndex).equals("\r\n")) ) {
            // get the subject line and trim off cr + lf
            
            int subjectStart = subjectIndex + subject.length();            
            int subjectEnd   = mimeAttachmentData.indexOf("\r\n", subjectStart); 
            
            String messageSubject = "";
            // With no CRLF after the subject, the subject runs to the end of the scanned text.
            if (subjectEnd < 0) {
                subjectEnd = mimeAttachmentData.length();
                messageSubject = mimeAttachmentData.substring(subjectStart, subjectEnd);
                
            } else {
                // take care of multiline-subject (starting with space or tab)
                messageSubject = mimeAttachmentData.substring(subjectStart, subjectEnd);                
                int idxNextLine = subjectEnd + "\r\n".length();
                
                // A folded subject continues on lines that start with a space or tab. Exactly one
                // leading whitespace character is dropped from each continuation line.
                if (idxNextLine < mimeAttachmentData.length() &&
                    WHITESPACE_CHARS.indexOf(mimeAttachmentData.charAt(idxNextLine)) >= 0) {
                    StringBuilder msgSubj = new StringBuilder(messageSubject);
                    
                    while (idxNextLine < mimeAttachmentData.length() && 
                           WHITESPACE_CHARS.indexOf(mimeAttachmentData.charAt(idxNextLine)) >= 0) {
                        
                        subjectStart = idxNextLine + 1;
                        subjectEnd   = mimeAttachmentData.indexOf("\r\n", subjectStart);
                        idxNextLine = subjectEnd + "\r\n".length();

                        // An unterminated or empty continuation line ends the unfolding; its text
                        // is not appended.
                        if (subjectEnd > subjectStart) {
                            msgSubj.append(mimeAttachmentData.substring(subjectStart, subjectEnd));
                                
                        } else {
                            break;
                        }
                    }
                    messageSubject = msgSubj.toString();
                }
            }
            
            if (!messageSubject.isEmpty()) {
                // decode subject if necessary
                messageSubject = decodeRfc2047(messageSubject);
                // replace illegal file name characters: / : * ? " < > |
                messageSubject = messageSubject.replaceAll("[\\/:*?\"<>|]", " ").trim();
            }
            if (!messageSubject.isEmpty()) {
                    int subLen = messageSubject.length();
                    if (subLen > MAX_ATTACHMENT_SUBJECT_LENGTH) {
                        subLen = MAX_ATTACHMENT_SUBJECT_LENGTH;                    
                    }
                    while (true) {
                        // The post-decrement means this pass uses subLen characters, while subLen
                        // already holds one less. The log below adds 1 back for that reason.
                        fileName = messageSubject.substring(0, subLen--) + ".eml";
                        try {
                            // encode file name as an RFC 2047 word in UTF-8
                            fileName = MimeUtility.encodeWord(fileName, "UTF-8", "B");
                            // shorten the subject until the encoding fits into a single word
                            if (fileName.lastIndexOf("=?UTF-8") > 0) {
                                if (subLen > 0) {
                                    continue;
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "MIMEUtil",
                                                 "retrieveOutlookRFC822FileName",
                                                 493, 0, "Failed to encode file name: " + fileName, e);
                            }
                            fileName = UNTITLED_MESSAGE_ATTACHMENT;
                        }
                        
                        // The subject was shortened to nothing without fitting in one word, so the
                        // default name is used.
                        if (subLen <= 0) {
                            fileName = UNTITLED_MESSAGE_ATTACHMENT;
                            
                        } else if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "MIMEUtil",
                                             "retrieveOutlookRFC822FileName",
                                             501, 0,
                                             subLen + 1 + " bytes of subject encoded for filename '" + 
                                             messageSubject.substring(0, subLen + 1) + ".eml'" );
                        }
                        break;
                    }
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "MIMEUtil",
                              "retrieveOutlookRFC822FileName", 511, 0, fileName);
        }
        return fileName;
    }

    /**
     * Performs percent decoding on a given string
     * @param data the string to perform percent decoding on
     * @return decoded data
     * @throws IllegalArgumentException upon data seeming invalid
     */
    private static byte[] percentDecode(String data)
    throws IllegalArgumentException {
        // rfc2231 specifies % notation for embedded byte-data
        int len = data.length();
        // Output is never longer than the input, because each "%XX" yields one byte and every
        // other character one byte, so the array is sized by the input length and trimmed at the
        // end.
        byte retval[] = new byte[len];
        int j = 0;
        for (int i = 0; i < len; i++) {
            if (data.charAt(i) == '%') {
                // A "%" needs two following characters. For example "ab%4" throws, while "a%20b"
                // gives the three bytes 'a', 0x20, 'b'.
                if (i + 2 >= len) {
                    throw new IllegalArgumentException(data);
                }
                // Non-hex digits make parseInt throw NumberFormatException, which is an
                // IllegalArgumentException.
                int nibble = Integer.parseInt(data.substring(i + 1, i + 3), 16);
                retval[j++] = (byte)nibble;
                i += 2;
            } else {
                // Non-"%" characters keep only their low 8 bits, so characters above U+00FF are
                // not preserved.
                retval[j++] = (byte)data.charAt(i);
            }
        }
        byte finalRet[] = new byte[j];
        System.arraycopy(retval, 0, finalRet, 0, j);
        return finalRet;
    }
    
    /* 
     * decode given rfc2047-encoded string. String may contain multiple rfc2047-encoded sections
     * @param encodedString
     * @return decoded string 
     */
    public static String decodeRfc2047(String encodedString) {
        final String METHOD_NAME = "decodeRfc2047";
        int beginString = encodedString.indexOf(RFC2047_BEGIN);
        if (beginString < 0) {
            return encodedString;
        }

        // find charset
        int charsetEnd = encodedString.indexOf('?', beginString + RFC2047_BEGIN.length());
        if (charsetEnd < 0) {
            return encodedString;
        }
        
        // find encoding
        int encodingEnd = encodedString.indexOf('?', charsetEnd + 1);
        if (encodingEnd < 0) {
            return encodedString;
        }

        // make sure there's a terminating sequence
        int endString =  encodedString.indexOf(RFC2047_END, encodingEnd + 1);
        if (endString < 0) {
            return encodedString;
        }

        // Only encoded words are appended. Text before the first word and text between or after
        // words is not copied into the result.
        StringBuilder sb = new StringBuilder();
        while (endString > 0 ) {
            // if there's an encoded string remaining then end pos should be greater
            String part = encodedString.substring(beginString, endString + RFC2047_END.length());
            String decodedPart = null;
            try {
                decodedPart = MimeUtility.decodeWord(part);
            } catch (Exception e) {
                // A word that cannot be decoded is kept in its raw encoded form, so one bad word
                // does not lose the rest.
                decodedPart = part;
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.Util",
                                     "MIMEUtil",
                                     METHOD_NAME,
                                     616, 0, "Failed to decode RFC2047 string - " + part, e);
                }
            }
            
            sb.append(decodedPart);            
             
            // The loop ends as soon as a later word lacks its charset "?", encoding "?" or the
            // closing "?=".
            beginString = encodedString.indexOf(RFC2047_BEGIN, endString);
            endString = -1;
            if (beginString > 0) {
                charsetEnd = encodedString.indexOf('?', beginString + RFC2047_BEGIN.length());
                if (charsetEnd > 0) {
                    encodingEnd = encodedString.indexOf('?', charsetEnd + 1);
                    if (encodingEnd > 0) {
                        endString =  encodedString.indexOf(RFC2047_END, encodingEnd+1);
                    }
                }
            }
        }
        
        return sb.toString();
    }

    /**
     * Decode Text Field in MIME Object.
     *
     * @param mimeMessageString mime object in string representation
     * @return decoded subject
     */
    public static String decodeText(String mimeMessageString) {

        final String METHOD_NAME = "decodeText";
        final String ENCODING_START = "=?";
        final String ENCODING_END = "?="; //$NON-NLS-1$

        if (mimeMessageString == null) {
            return null;
        }

        int indexStart = 0, indexEnd = 0;

        try {
            indexStart = mimeMessageString.indexOf(ENCODING_START);

            if (indexStart < 0) {
                return mimeMessageString;
            }

            StringBuilder decodedSubject = new StringBuilder(mimeMessageString.length());

            while (indexStart >= 0) {

                // Plain text between the end of the previous word and this one is kept. On the
                // first pass indexEnd is 0, so any prefix is copied.
                if (indexStart > 0 && indexEnd >= 0) {
                    decodedSubject.append(mimeMessageString.substring(indexEnd, indexStart));
                }

                indexEnd = mimeMessageString.indexOf(ENCODING_END, indexStart);

                int marks = StringUtils.countMatches(
                                                    mimeMessageString.substring(indexStart,
                                                                        indexEnd + ENCODING_END.length()),
                                                                            "?");

                // we only want a decoded word if we have the token 4 times

                if (marks < 4) {
                    indexEnd = mimeMessageString.indexOf(ENCODING_END, indexEnd + ENCODING_END.length());
                }

                // A missing "?=" makes indexEnd -1 (or 1 after the skip above), and the whole
                // input is returned undecoded.
                if (indexEnd < ENCODING_START.length()) {
                    // this means that it wasn't encoded
                    return mimeMessageString;
                }

                String text = mimeMessageString.substring(indexStart, indexEnd + ENCODING_END.length());

                decodedSubject.append(MimeUtility.decodeText(text));

                // move past the end of the encoded word
                indexStart = mimeMessageString.indexOf(ENCODING_START, indexEnd);
                // This moves indexEnd past "?=", so the next plain-text copy starts after the
                // word.
                indexEnd += ENCODING_START.length();
            }

            if (indexEnd < mimeMessageString.length()) {
               decodedSubject.append(mimeMessageString.substring(indexEnd));
            }

            return decodedSubject.toString();
        } catch (Exception exception) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.Util",
                                "MIMEUtil",
                                METHOD_NAME,
                                701, 0,
                                "Failed to decode (" + mimeMessageString  + ") so will use original string",
                                exception);
            }
        }
        // On any failure the original string is returned, so callers always get text back for
        // non-null input.
        return mimeMessageString;
    }
   
    /**
     * Extracts the content of the BODY element, or of the HTML element if there is no BODY.
     *
     * @param htmlTextBytes the HTML text
     * @param charSet the character set of the HTML text
     * @return the extracted content, or the input if nothing could be extracted
     */
    public static byte[] getHTMLBody(byte[] htmlTextBytes, String charSet) {
        final String METHOD_NAME = "getHTMLBody";
        
        if (null == htmlTextBytes) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.Util",
                                  "MIMEUtil",
                                  METHOD_NAME,
                                  716, 0, "htmlTextBytes is null");
            }
            return htmlTextBytes;
        }

        // The tag strings are converted with charSet to compare them with the raw bytes, so
        // without a charset no search is attempted.
        if (null == charSet || charSet.isEmpty()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.Util",
                                  "MIMEUtil",
                                  METHOD_NAME,
                                  722, 0, "charSet is null or empty: " + charSet );
            }
            return htmlTextBytes;
        }

        final String BEGIN_HTML        = "<html";
        final String BEGIN_BODY        = "<body";
        final String END_BODY          = "</body>";
        final String END_HTML          = "</html>";
                      
        int sBeginHtml = -1;
        int eBeginHtml = -1;
        
        int sBeginBody = -1;
        int eBeginBody = -1;
        
        int sEndBody   = -1;    
        int sEndHtml   = -1;    
        
        try {
            // The searches are chained: body is searched after the end of the html start tag, and
            // the closing tags after the body start. Each search depends on the index found before
            // it.
            sBeginHtml = StringUtil.indexOfCI(htmlTextBytes, BEGIN_HTML.getBytes(charSet), 0);
            eBeginHtml = StringUtil.indexOf(htmlTextBytes, (byte)'>', sBeginHtml);
            
            sBeginBody = StringUtil.indexOfCI(htmlTextBytes, BEGIN_BODY.getBytes(charSet), eBeginHtml);
            eBeginBody = StringUtil.indexOf(htmlTextBytes, (byte)'>', sBeginBody);
            
            sEndBody   = StringUtil.lastIndexOfCI(htmlTextBytes, END_BODY.getBytes(charSet), eBeginBody + 1);
            sEndHtml   = StringUtil.lastIndexOfCI(htmlTextBytes, END_HTML.getBytes(charSet), sEndBody > 0 ?
                    sEndBody + END_BODY.length() : 0);
        
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.Util",
                                 "MIMEUtil",
                                 METHOD_NAME, 742, 0,
                                 "<html>(" + sBeginHtml + "," + eBeginHtml +"), <body>(" +
                                 sBeginBody + "," + eBeginBody + "), </body>(" +
                                 sEndBody + "), </html>(" + sEndHtml + ")");
            }
          
            // The body start tag must close before </body>. The copied range excludes both tags,
            // from just after ">" of <body ...> up to the byte before </body>.
            if ((eBeginBody > 0) && (eBeginBody < sEndBody)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.TSS.Util",
                                      "MIMEUtil",
                                      METHOD_NAME,
                                      746, 0, "BODY found");
                }
                return Arrays.copyOfRange(htmlTextBytes, eBeginBody + 1, sEndBody);
            
            } else if ((eBeginHtml > 0) && (eBeginHtml < sEndHtml)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.TSS.Util",
                                      "MIMEUtil",
                                      METHOD_NAME,
                                      751, 0, "no BODY found but HTML found");
                }
                return Arrays.copyOfRange(htmlTextBytes, eBeginHtml + 1, sEndHtml);
            } 
                
        } catch (Exception e) {
            // Logging tries to show the HTML in its own charset and falls back to the default
            // charset if that name is unsupported.
            try {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.Util",
                                    "MIMEUtil",
                                    METHOD_NAME,
                                    759, 0,
                                    "Unabled to locate HTML Body in " + new String(htmlTextBytes, charSet), e);
                }
            } catch (UnsupportedEncodingException uee) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.Util",
                                    "MIMEUtil",
                                    METHOD_NAME,
                                    763, 0,
                                    "Unabled to locate HTML Body in " + new String(htmlTextBytes), e);
                }
            }
        }            
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Util",
                              "MIMEUtil",
                              METHOD_NAME,
                              767, 0, "no BODY or HTML found, so returning input");
        }

        // The input array itself is returned when no body or html section is found, not a copy.
        return htmlTextBytes;
    }
}
