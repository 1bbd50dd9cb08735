/*
 * Splits input read from a Reader into names, separators, parameter values and values, one
 * character at a time. Every read goes through a three-character pushback buffer, so methods that
 * look ahead, skipFolding most of all, can restore what they consumed, and atEOF is the shared end
 * flag that callers check after each read. Line breaks followed by a space or tab count as
 * folding, and names, parameter values and values read straight across them.
 * getQuotedPrintableValue collects "=XY" escapes as bytes and decodes them with a given charset.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Each get or skip method leaves the first character it did not consume unread or in the pushback
 * buffer for the next call, so calls on one instance must follow input order.
 */
class ITokenizer {

	// the next chars from the buffer
	// -1 means not set
	private int pushbackChar = -1, pushbackChar1 = -1, pushbackChar2 = -1;

	private Reader in;
	/**
	 * When this is not null, readQuotedPrintable moves to it once the Reader runs dry, first
	 * returning instreamPushbackChar if that is not negative.
	 */
	private InputStream instreamPushback = null;
	private int instreamPushbackChar;

	private InputStream instream;

	// -------------------------------------------------------------------------
	protected ITokenizer(Reader in) { this.in = in; }

	// -------------------------------------------------------------------------
	int read() throws IOException {

		// Pushed-back characters come out most recent first: after pushback('a') and then
		// pushback('b'), read returns 'b', then 'a', then the Reader's next char.
		if (pushbackChar >= 0) {
			int c = pushbackChar;
			pushbackChar     = pushbackChar1;
			pushbackChar1    = pushbackChar2;
			pushbackChar2    = -1;
			return c;
		}
		int c = in.read();
		// Only a real read sets the flag; a pushed-back character leaves it false, as pushback set
		// it.
		atEOF = (c < 0);

		return c;
	}

	// -------------------------------------------------------------------------
	protected void pushback(int c) {
		// Three characters is the limit, and skipFolding can use all three when it restores a CR
		// LF and the character after it.
		if (pushbackChar2 >= 0) {
			throw new RuntimeException("IParser.java error: try to pushback more than 3 chars");
		}
		// A pushed-back character is still pending, so end of file must not be reported until it
		// is read again.
		atEOF = false;
		pushbackChar2    = pushbackChar1;       // maybe -1
		pushbackChar1    = pushbackChar;        // maybe -1
		pushbackChar     = c;
	}

	// -------------------------------------------------------------------------
	// set by the read routines; atEOF() returns true at end of file.
	private boolean atEOF = false;

	// -------------------------------------------------------------------------
	protected boolean atEOF() { return atEOF; }

	// -------------------------------------------------------------------------
	protected void skipWS() throws IOException {
		for(;;) {
			// Only spaces and tabs are skipped here, while skipWSLS also skips CR and LF.
			int c = read();
			if (atEOF()) return;

			switch (c) {
			case ' ' :
			case '\t':
				continue;
			default:
				pushback(c);
				return;
			}
		}
	}

	protected int skipToSeparator() throws IOException {
		for(;;){
			// Consumes and discards everything up to and including the first of . : ; = , and
			// returns it; "abc;x" returns ';' and leaves "x", and end of file returns -1.
			int c = read();
			if (atEOF()) return(-1);
			switch (c) {
			case '.' :	return c;
			case ':' :	return c;
			case ';' :	return c;
			case '=' :	return c;
			case ',' : return c;
			}
		}
	}
	// -------------------------------------------------------------------------
	protected void skipWSLS() throws IOException {
		for(;;) {
			int c = read();
			if (atEOF()) return;

			switch (c) {
			case '\r' :
			case '\n' :
			case '\t':
			case ' ' :
				continue;
			default:
				pushback(c);
				return;
			}
		}
	}

	// -------------------------------------------------------------------------
	protected void skipFolding() throws IOException {
		// Consumes a line break only when a space or tab follows, and that blank goes too, so
		// "\r\n X" leaves 'X' next; "\r\nX" is pushed back whole in reading order.
		int c = read();
		if (atEOF()) return;

		if (c == '\r') {
			c = read();
			if (atEOF()) return;
			if (c == '\n') {
				c = read();
				if (atEOF()) return;
				if(c != '\t' && c != ' ') {
					pushback(c);
					pushback('\n');		// push \r\n back
					pushback('\r');
				}
				return;
			}
			pushback(c);
			pushback('\r'); 	// push \r back
			return;
		} else if (c == '\n') {
			c = read();
			if (atEOF()) return;
			if(c != '\t' && c != ' ') {
				pushback(c);
				pushback('\n');		// push \n back
			}
			return;
		}
		pushback(c);
	}

	// -------------------------------------------------------------------------
	protected String getName() throws IOException {
		int c;

		// Leading blanks are skipped; a first character outside letters, digits and '-' is pushed
		// back and null returned.
		skipWS();
		if (atEOF()) return null;
		c = read();
		if (atEOF()) return null;
		switch (c) {
		case 'a':
		case 'b':
		case 'c':
		case 'd':
		case 'e':
		case 'f':
		case 'g':
		case 'h':
		case 'i':
		case 'j':
		case 'k':
		case 'l':
		case 'm':
		case 'n':
		case 'o':
		case 'p':
		case 'q':
		case 'r':
		case 's':
		case 't':
		case 'u':
		case 'v':
		case 'w':
		case 'x':
		case 'y':
		case 'z':
		case 'A':
		case 'B':
		case 'C':
		case 'D':
		case 'E':
		case 'F':
		case 'G':
		case 'H':
		case 'I':
		case 'J':
		case 'K':
		case 'L':
		case 'M':
		case 'N':
		case 'O':
		case 'P':
		case 'Q':
		case 'R':
		case 'S':
		case 'T':
		case 'U':
		case 'V':
		case 'W':
		case 'X':
		case 'Y':
		case 'Z':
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
		case '-':
			StringBuilder sb = new StringBuilder();
			sb.append( (char) c);
			for(;;) {
				// Folding between characters is dropped, so "NA\r\n ME" yields "NAME".
				skipFolding();
				c = read();
				if (atEOF()) return sb.toString();
				switch (c) {
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
			case 'g':
			case 'h':
			case 'i':
			case 'j':
			case 'k':
			case 'l':
			case 'm':
			case 'n':
			case 'o':
			case 'p':
			case 'q':
			case 'r':
			case 's':
			case 't':
			case 'u':
			case 'v':
			case 'w':
			case 'x':
			case 'y':
			case 'z':
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
			case 'G':
			case 'H':
			case 'I':
			case 'J':
			case 'K':
			case 'L':
			case 'M':
			case 'N':
			case 'O':
			case 'P':
			case 'Q':
			case 'R':
			case 'S':
			case 'T':
			case 'U':
			case 'V':
			case 'W':
			case 'X':
			case 'Y':
			case 'Z':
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
			case '-':
				sb.append( (char) c);
				continue;
			default:
				pushback(c);
				return sb.toString();
				}
			}
		default:
			pushback(c);
			return null;
		}
	}

	protected int getSeparator() throws IOException {
		// Returns the separator after optional blanks; any other character is pushed back and -1
		// returned.
		skipWS();
		int c = read();
		if (atEOF()) return(-1);
		switch (c) {
		case '.' :	return c;
		case ':' :	return c;
		case ';' :	return c;
		case '=' :	return c;
		case ',' : return c;
		default:
			pushback(c);
			return(-1);
		}
	}

	protected String getParamValue() throws IOException {
		skipFolding();
		int c = read();
		if (atEOF()) return null;

		boolean quoted = c == '\"';
		// A control character or ; : , at the start is pushed back and gives null, so an empty
		// unquoted value is null and not "".
		if(Character.isISOControl((char)c) || c == ';' || c == ':' || c == ',') {
			pushback(c);
			return null;
		}

		StringBuilder sb = new StringBuilder();

		if(!quoted) {
			sb.append( (char) c);
			for(;;) {
				skipFolding();
				c = read();
				if (atEOF())    break;
				// An unquoted value stops before a control character, ; : , or a quote, which
				// stays unread.
				if(Character.isISOControl((char)c) || c == ';' || c == ':' || c == ',' || c == '\"') {
					pushback(c);
					break;
				}
				sb.append( (char) c);
			}
		} else {
			for(;;) {
				skipFolding();
				c = read();
				if (atEOF()) break;
				if(Character.isISOControl((char)c)) {
					pushback(c);
					break;
				}
				// The closing quote is consumed but not kept, and neither is the opening one:
				// "\"a,b\";" returns "a,b" and leaves ';'.
				if(c == '\"') break;
				sb.append( (char) c);
			}

		}

		return sb.toString();
	}

	// reads the value up to the next control character (tab and U+000E excepted)
	protected String getValue(boolean isStructured) throws IOException {
		skipFolding();

		int c = read();
		if(atEOF()) return null;
		// CR and LF pass this check so that a fold at the start is removed by skipFolding in the
		// loop; an unfolded break then yields "".
		if(Character.isISOControl((char)c) && c != '\r' && c != '\n' && c != '\t')
			return null;

		StringBuilder sb = new StringBuilder();
		// Pushed back so the loop's skipFolding sees this character first.
		pushback(c);

		for(;;) {
			skipFolding();
			c = read();
			if (atEOF()) break;
			if (Character.isISOControl((char)c) && c!='\t' && c!=14) {
				pushback(c);
				break;
			}

			if(c == '\\') {
				c = read();
				if (atEOF() || !(c == 'n' || c == 'N')) {
					// Structured values keep the backslash for a later split: "\;" stays "\;",
					// "\\" stays "\\", and a pushed-back char is appended on the next pass.
					if (isStructured) {
						sb.append('\\');
						if (c == '\\') {
							sb.append('\\');
						} else {
							pushback(c);
						}
					} else {
						// Outside structured values the backslash is dropped, so "\;" becomes ";".
						sb.append( (char) c);
					}
					continue;
				}
				// Both "\n" and "\N" become CR LF.
				sb.append("\r\n");
				continue;
			}

			sb.append( (char) c);
		}
		return sb.toString();
	}

	// read from pushback, or Reader or instream
	private int readQuotedPrintable() throws IOException {

		// Same pushback order as read, but atEOF is only set when no further source is left.
		if (pushbackChar >= 0) {
			int c = pushbackChar;
			pushbackChar     = pushbackChar1;
			pushbackChar1    = pushbackChar2;
			pushbackChar2    = -1;
			return c;
		}
		if (in != null) {
			int c = in.read();
			if (c >= 0) {
				return c;
			}
			if (instreamPushback == null) {
				atEOF = true;
				return c;
			}
			in = null;
			instream = instreamPushback;
			instreamPushback = null;
			if (instreamPushbackChar >= 0) {
				return instreamPushbackChar;
			}
		}
		int c = instream.read();
		atEOF = (c < 0);
		return c;
	}

	/**
	 * Maps a hex digit to 0 to 15, 'd' giving 13; anything else gives -1.
	 */
	private int getHexValue(int c) {
		switch (c) {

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
			return c - '0';

		case 'A':
		case 'B':
		case 'C':
		case 'D':
		case 'E':
		case 'F':
			return (c - 'A') + 10;

		case 'a':
		case 'b':
		case 'c':
		case 'd':
		case 'e':
		case 'f':
			return (c - 'a') + 10;

		}

		return -1;
	}


	protected String getQuotedPrintableValue(String charset) throws IOException {

		// QP-Values continue over soft line breaks ("=" at the end of a line)
		// and end at a hard line break or at end of file

		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// States track how far an "=XY" escape or a line break has got; CR is never written to the
		// output.
		final int AT_NORMAL = 0;
		final int AT_CR     = 1;
		final int AT_EQ     = 4;    // after "="
		final int AT_EQCR   = 5;    // after "=\r"
		final int AT_EQX    = 7;    // first hex digit of "=xy"
		int state = AT_NORMAL;
		int hexDigit = 0;

		for (;;) {
			int c = readQuotedPrintable();

			if (atEOF) {
				// A null charset decodes the bytes as ISO-8859-1.
				return new String(bs.toByteArray(), charset == null ? "ISO-8859-1" : charset);
			}

			switch (c) {
			case '=':
				// A new '=' after a single hex digit writes that digit's value as a byte before
				// starting the next escape.
				if (state == AT_EQX) bs.write(hexDigit);
				state = AT_EQ;
				break;

			case '\r':
				switch (state) {
				// "=\r" waits for LF, which makes it a soft line break.
				case AT_EQ:
					state = AT_EQCR;
					break;
				case AT_EQX:
					bs.write(hexDigit);
					// no break
				default:
					state = AT_CR;
					break;
				}
				break;

			case '\n':
				switch (state) {
				case AT_EQ:
				case AT_EQCR:
					// soft line break
					state = AT_NORMAL;
					break;
				// A pending single hex digit is written before the hard break ends the value.
				case AT_EQX:
					bs.write(hexDigit);
					// no break
				default:
					// hard line break ends the value
					return new String(bs.toByteArray(), charset == null ? "ISO-8859-1" : charset);
				}
				break;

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
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
				switch (state) {
				case AT_EQ:
					// In "=3D" the '3' is held as 3 and the 'D' writes (3 << 4) | 13, which is
					// 0x3D.
					hexDigit = getHexValue(c);
					state = AT_EQX;
					break;
				case AT_EQX:
					bs.write((hexDigit << 4) | getHexValue(c));
					state = AT_NORMAL;
					break;
				default:
					// A hex character outside an escape is literal text and is written as its own
					// code.
					bs.write(c);
					state = AT_NORMAL;
					break;
				}
				break;

			default:
				// A non-hex character after "=" drops the '=' and keeps the character; after one
				// hex digit, that digit's value goes first.
				if (state == AT_EQX) bs.write(hexDigit);
				bs.write(c);
				state = AT_NORMAL;
				break;
			}
		}
	}

}
