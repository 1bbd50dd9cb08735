/*
 * Reads the text of vCard/vCalendar-style objects from either a character Reader or a raw byte
 * stream, one character at a time through read(), which first drains a three-slot pushback stack.
 * getToken splits names and parameters on the delimiters . ; : =, while getValue, getBase64Value
 * and getQuotedPrintableValue each read one property value and stop at its line end, dropping
 * folded line breaks. For a byte stream, getValue first calls setCharset, which buffers the bytes
 * of one logical line and decodes them through a Reader in the requested charset. read() then
 * drains that Reader and switches back to the byte stream, handing out the one byte saved from the
 * next line.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 *
 * This class is a very simple tokenizer for use with VXXX objects
 */
class VTokenizer 
{
    /**
     * Current character source; null while reading raw bytes directly from instream, where each
     * byte value (0 to 255) is returned as one character.
     */
    private Reader in;
    private InputStream instream;
    /**
     * Holds the byte stream while in decodes a buffered line; non-null only between setCharset and
     * the end of that line's Reader.
     */
    private InputStream instreamPushback = null;
    /**
     * First byte of the line that follows the buffered one, or -1 when the byte stream ended
     * inside that line.
     */
    private int instreamPushbackChar;

    /**
     * Pushback stack with pushbackChar on top, returned first; -1 marks an empty slot.
     */
    private int pushbackChar = -1;
    private int pushbackChar1 = -1;
    private int pushbackChar2 = -1;
    private boolean atEOF = false;

    /**
     * construct from a character stream
     */
    protected VTokenizer(Reader in) 
    {
        this.instream = null;
        this.in = in;
    }

    /**
     * construct from a byte stream
     */
    protected VTokenizer(InputStream instream) 
    {
        this.instream = instream;
        this.in = null;
    }

    /**
     * Has an effect only for a byte source and a non-null charset; it must not be called again
     * until read() has drained the previous buffered line.
     */
    private void setCharset(String charset) throws IOException 
    {
        if (instream == null) return;
        if (charset == null) return;
        if (instreamPushback != null)
            throw new RuntimeException("VParser.java error: instreamPushback != null");
        instreamPushbackChar = -1;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Starts false, so a line start is only detected after a LF; the first byte of the value
        // is never treated as one.
        boolean atBeginningOfLine = false;
        while ((c = instream.read()) >= 0) {
            // A byte after LF that is not space or tab starts a new property, so it ends the
            // buffered value; space or tab after LF is a folded continuation and stays in the
            // buffer.
            if (atBeginningOfLine && c != 32 && c != 9) {
                instreamPushbackChar = c;
                break;
            }
            atBeginningOfLine = (c == '\n');
            line.write(c);
        }
        this.instreamPushback = instream;
        this.instream = null;

        try {
            in = new InputStreamReader(new ByteArrayInputStream(line.toByteArray()), charset);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.imc",
                                "VTokenizer","setCharset", 957, 0,"Charset "+charset+" is unknown. Charset is ignored.", e);
            }
            // Falls back to the platform default charset, so the value is still read rather than
            // failing.
            this.in = new InputStreamReader(new ByteArrayInputStream(line.toByteArray()));
        }
    }

    // reads one character, or -1 at EOF
    private int read() throws IOException 
    {
        int c;
        // Pushed-back characters come before any stream and leave atEOF unchanged.
        if (pushbackChar >= 0) 
        {
            c = pushbackChar;
            pushbackChar = pushbackChar1;
            pushbackChar1 = pushbackChar2;
            pushbackChar2 = -1;
            return c;
        }
        if (in != null) 
        {
            c = in.read();
            if(c >= 0) return c;
            if (this.instreamPushback == null) {
                this.atEOF = true;
                return c;
            }
            // at end of 'in', switch back to 'instream'
            in = null; instream = instreamPushback;
            instreamPushback = null;
            // When the byte stream ended inside the buffered line, instreamPushbackChar is -1 and
            // the read below reports EOF instead.
            if (instreamPushbackChar >= 0) return instreamPushbackChar;
        }
        c = instream.read();
        this.atEOF = c < 0;
        return c;
    }

    // push back a character (one can do this up to 3 times)
    protected void pushback(int c) 
    {
        // The stack holds three characters; a fourth push would overwrite one, so it throws
        // instead.
        if (pushbackChar2 >= 0)
            throw new RuntimeException("VParser.java error: pushbackChar >= 0: " +
            "tried to pushback more than three chars");
        // A pushed-back character is still to be read, so the tokenizer is no longer at end of
        // stream.
        atEOF = false;
        // Pushes are LIFO: pushback(c), pushback('\n'), pushback('\r') make the following reads
        // return '\r', '\n', c.
        pushbackChar2 = pushbackChar1;
        pushbackChar1 = pushbackChar;
        pushbackChar = c;
    }

    // are we at the end of stream?
    protected boolean atEOF() 
    {
        return atEOF;
    }

    // skips white space other than newline
    protected void skipWS() throws IOException 
    {
        while (true) 
        {
            int c = read();
            if (atEOF()) return;
            switch (c) 
            {
                case ' ':
                case '\t':
                    break;
                default:
                    pushback(c);
                    return;
            }
        }
    }

    // skips white space (including newline)
    protected void skipWSLS() throws IOException 
    {
        while (true) 
        {
            int c = read();
            if (atEOF) return;
            switch (c) 
            {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    // folding linear white space
                    break;
                default:
                    pushback(c);
                    return;
            }
        }
    }

    // skips a folded line break
    protected void skipFolding() throws IOException 
    {  	
        int c = read();
        if (atEOF()) return;
        if (c == '\r') 
        {
            // CR
            c = read(); if (atEOF()) return;
            if (c == '\n') 
            {
                // CRLF
                c = read(); if (atEOF()) return;
                if (c == ' ' || c == '\t') 
                {
                    // linefolding: skip whitespace
                } 
                else 
                {
                    this.pushback(c); pushback('\n'); pushback('\r');
                    // that was it
                }
            } 
            else 
            {
                // CR<other char>: strange
                pushback(c); pushback('\r');
            }
        } 
        else if (c == '\n') 
        {
            // LF, plain Unix
            c = read(); if (atEOF()) return;
            if (c == ' ' || c == '\t') 
            {
                // linefolding: skip whitespace
            } 
            else 
            {
                pushback(c); pushback('\n');
            }
        } 
        else 
        {
            // regular character (i.e., no newline)
            pushback(c);
        }
    }

    /**
     * Gets a token
     *
     * Skips leading white space and line folding.
     * Returns null at EOF.
     */
    protected String getToken() throws IOException 
    {

        // Leading blanks and one fold are dropped; a bare line break is left pushed back, so it
        // becomes the first character of a token and is returned as a one-character string.
        skipWS();
        skipFolding();
        if (atEOF()) return null;
        int c = read();
        if (atEOF()) return null;
        switch (c) 
        {
            // Delimiters are returned as tokens of their own, so "BEGIN:VCARD" yields "BEGIN", ":"
            // and "VCARD" on successive calls.
            case '.':
                return ".";
            case ';':
                return ";";
            case ':':
                return ":";
            case '=':
                return "=";
            default:
                break;
        }
        StringBuilder sb = new StringBuilder();
        sb.append((char)c);

        stop:
        while (true) 
        {
            c = read();
            if (atEOF) break stop;
            switch (c) 
            {
                case ' ':
                case '\t':
                case ';':
                case ':':
                case '=':
                case '.':
                case '\r':
                case '\n':
                    // finish
                    pushback(c);
                    break stop;
                default:
                    // catenate
                    sb.append((char)c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Gets a string up to an empty line.
     */
    protected String getBase64Value() throws IOException 
    {
        StringBuilder sb = new StringBuilder();
        // handle CR,LF,CRLF,CRLFCR
        int state = 0;
        
        while (true) 
        {
            int c = read();
            if (atEOF()) break;
            
            switch (c) 
            {
                case '\r':
                    // CR after a line break moves to state 3 so that CRLF CRLF counts as an empty
                    // line, the same as LF LF.
                    if (2 == state) 
                    {
                        state = 3;
                    } 
                    else 
                    {
                        state = 1;
                    }
                    continue;
                case '\n':
                    switch (state) 
                    {
                        case 1:
                        default:
                            state = 2;
                            continue;
                        case 2:
                        case 3:
                            return sb.toString();
                    }
                // A space right after a line break marks a folded continuation and is dropped;
                // elsewhere it falls through and is appended. Example: "QUJD\r\n REVG\r\n\r\n"
                // traces to "QUJDREVG".
                case ' ':
                    switch (state) 
                    {
		        case 2:
		        case 3:
                            state = 0;
                            continue;
                        default:
                            break;
                    }
                default:
                    break;
            }
            // Line-break characters never reach the buffer; only ordinary characters reset the
            // state and are appended.
            state = 0;
            sb.append((char)c);
        }
        // At EOF the characters collected so far are returned, which is an empty string when
        // nothing was read.
        return sb.toString();
    }

    /**
     * Get the value of a property.
     */
    protected String getValue(String charset) throws IOException 
    {
        try
        {
            setCharset(charset);
            StringBuilder sb = new StringBuilder();
            while (true) 
            {
                int c = read();
                if (atEOF()) break;
                switch (c) 
                {
                    // CR is dropped everywhere, so CRLF and LF endings give the same value.
                    case '\r':
                        // CR
                        continue;
                    case '\n':
                        // LF
                        c = read();
                        if (atEOF()) return sb.toString();
                        // Folding keeps one blank: "abc\r\n   def" gives "abc def", because the
                        // first blank is appended and skipWS drops the rest.
                        if (c == ' ' || c == '\t') 
                        {
                            // linefolding
                            sb.append((char)c);
                            skipWS();
                            continue;
                        } 
                        else 
                        {
                            // The first character of the next line goes back on the stack so the
                            // next getToken starts with it.
                            pushback(c);
                            // that was it
                            return sb.toString();
                        }
                    default:
                        sb.append((char)c);
                }
            }
            return sb.toString();
        } 
        finally 
        {
            setCharset(null);
        }
    }

    /**
     * Get the value of a quoted-printable property.
     * The string is returned in Unicode
     */
    protected String getQuotedPrintableValue(String charset) throws IOException
    {
        try
        {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // States: 0 = plain text, 1 = after CR, 4 = after '=', 5 = after '=' CR, 7 = after '='
            // and one hex digit.
            int state = 0; // 4 = after '=', 7 = after '=' and one hex digit
            int hexDigit=0;
            stop:
            while (true) 
            {
                int c = read();
                if (atEOF()) {
                    break;
                }
                switch (c) 
                {
                    case '\r':
                        // CR
                        switch (state) 
                        {
                            case 4: state = 5; break;
                            // The pending single digit is written as its value (0 to 15) in one
                            // byte before the line end is handled.
                            case 7: bs.write(hexDigit); state=1; break;
                            default: state = 1;
                        }
                        continue;
                    case '\n':
                        // LF
                        switch (state) 
                        {
                            case 4:
                            // '=' at line end is a soft break: reading continues on the next line
                            // and neither the '=' nor the break is output.
                            case 5:  // soft line break
                            state = 0; continue;//continue with next character
                            case 7: bs.write(hexDigit); break;
                        }
                        // Any other LF ends the value; the break itself is not written.
                        break stop;
                    case 'A':
                    case 'a':
                    case 'B':
                    case 'b':
                    case 'C':
                    case 'c':
                    case 'D':
                    case 'd':
                    case 'E':
                    case 'e':
                    case 'F':
                    case 'f':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        switch (state) 
                        {
                            case 4:
                                hexDigit = getHexValue(c);
                                state = 7;
                                break;
                            case 7:
                                // Two digits form one byte: "=C3" gives 0xC3, and "=C3=A9" decoded
                                // as UTF-8 gives one character.
                                int x = (hexDigit<<4)|getHexValue(c);
                                bs.write(x);
                                state = 0;
                                break;
                            default:
                                // Hex characters outside an escape are ordinary text and are
                                // written unchanged.
                                bs.write(c);
                                state = 0;
                                break;
                        }
                        break;
                    case '=':
                        if (state==7) 
                        {
                            // flush the pending single hex digit
                            bs.write(hexDigit);
                        }
                        state = 4;
                        break;
                    default:
                        if (state==7) bs.write(hexDigit);
                        bs.write(c);
                        state = 0;
                }
            }
            // Bytes are decoded only here, with ISO-8859-1 when no charset is given; an unknown
            // charset name raises UnsupportedEncodingException, which is an IOException.
            return new String(bs.toByteArray(),charset==null?"ISO-8859-1":charset);
        } 
        finally 
        {
            setCharset(null);
        }
    }

    /**
     * Gets the hex value of a character. Returns a number between 0 and 15,
     * or -1 on error. No surrounding whitespace is allowed.
     */
    private int getHexValue(int c) 
    {
        switch (c) 
        {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return c-'0';
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
                return c-'A'+10;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                return c-'a'+10;
        }
        return -1;
    }
}
