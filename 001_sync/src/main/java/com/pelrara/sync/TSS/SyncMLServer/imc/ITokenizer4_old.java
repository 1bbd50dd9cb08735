package com.pelrara.sync.TSS.SyncMLServer.imc;

import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Variant that can read raw bytes and decode a stretch of them in a chosen charset before
 * returning to the byte stream.
 */
class ITokenizer4_old {

	// to switch to character set
	private InputStream instreamPushback = null;
	private int instreamPushbackChar;

	private Reader in;
	private InputStream instream;

	protected ITokenizer4_old(Reader in) {
		instream = null;
		this.in = in;
	}

	protected ITokenizer4_old(InputStream instream) {
		this.instream = instream;
		in = null;
	}

	/**
	 * Does nothing when the input is already a Reader or the charset is null, so the null calls in
	 * the finally blocks only end a switch that has already been used up.
	 */
	private void setCharset(String charset) throws IOException {
		if (instream == null) {
			return;
		}

		if (charset == null) {
			return;
		}

		// try to switch to a new character set
		// 1. buffer all bytes up to an "\nX" (X not a white space) or end of file
		// 2. decode the buffered bytes using the new character set
		// 3. afterwards continue with X and the remaining instream

		if (instreamPushback != null) {
			// Only one charset switch can be active; a second call before the buffered text is
			// used up throws.
			throw new RuntimeException("VParser.java error: instreamPushback != null");
		}
		instreamPushbackChar = -1;

		// read all bytes to a buffer
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		boolean atBeginningOfLine = false;
		for (;;) {
			int c = instream.read();
			if (c < 0) {
				break;
			}
			// Bytes are buffered up to a line start that is not a blank or tab, so folded
			// continuation lines decode in the same charset. That first byte is held back, not
			// buffered.
			if (atBeginningOfLine) {
				switch (c) {
				case ' ':
				case 9:
					break;
				default:
					instreamPushbackChar = c;
					break;
				}
				if (instreamPushbackChar >= 0) {
					break;
				}
			}
			atBeginningOfLine = (c == '\n');
			line.write(c);
		}

		// switch to new Reader and reset pushback
		instreamPushback = instream;
		instream = null;
		try {
			in = new InputStreamReader(new ByteArrayInputStream(line.toByteArray()),
					charset);
		} catch (Exception ex) {           // unknown charset: fall back to the default one
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.imc",
						"ITokenizer4_old", "setCharset", 646, 0,
						"Charset " + charset + " is unknown. Charset is ignored."
						, ex);
			}
			in = new InputStreamReader(new ByteArrayInputStream(line.toByteArray()));
		}
	}

	// the next chars from the buffer
	// -1 means not set
	private int pushbackChar = -1, pushbackChar1 = -1, pushbackChar2 = -1;

	private boolean atEOF = false;

	/**
	 * read from pushback, or Reader or instream
	 */
	private int read() throws IOException {

		// Order matters: pushback first, then the decoding Reader, then the raw stream. When no
		// byte is held back (-1), reading falls through to the stream.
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
		// When the stream is the source, a byte value is returned as a character.
		int c = instream.read();
		atEOF = (c < 0);
		return c;
	}

	protected void pushback(int c) {
		if (pushbackChar2 >= 0) {
			throw new RuntimeException("VParser.java error: pushbackChar >= 0: tried to pushback more than three chars");
		}
		atEOF = false;
		pushbackChar2    = pushbackChar1;       // maybe -1
		pushbackChar1    = pushbackChar;        // maybe -1
		pushbackChar     = c;
	}

	protected boolean atEOF() { return atEOF; }

	protected void skipWS() throws IOException {
		for(;;) {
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

	protected void skipFolding() throws IOException {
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

	protected String getToken() throws IOException {

		skipWS();
		// Blanks after a fold are not skipped; a token may begin with the blank that follows the
		// fold.
		skipFolding();

		if (atEOF()) return null;
		int c = read();
		if (atEOF()) return null;

		switch (c) {
		// '=', ';', ':' and '.' are single-character tokens. Any other run stops at white space, a
		// line break or one of them, which is pushed back.
		case '=':
			return "=";
		case ';':
			return ";";
		case ':':
			return ":";
		case '.':
			return ".";
		default:
			StringBuilder sb = new StringBuilder();
			sb.append( (char) c);
			for(;;) {
				c = read();
				if (atEOF()) return sb.toString();
				switch (c) {
				case ' ' :
				case '\t':
				case '\r' :
				case '\n' :
				case '=':
				case ';':
				case ':':
				case '.':
					pushback(c);
					break;
				default:
					sb.append( (char) c);
					continue;
				}
				break;
			}
			return sb.toString();
		}
	}

	// read a base64 value, dropping line breaks and folding blanks
	protected String getBase64Value() throws IOException {

		StringBuilder sb = new StringBuilder();
		final int AT_NORMAL     = 0;
		final int AT_CRLF       = 2;
		final int AT_CRLFCR     = 3;
		final int AT_CR         = 1;

		int state = AT_NORMAL;
		for (;;) {
			int c = read();
			if(atEOF()) break;

			// After CRLF or LF a character other than a blank or line break starts the next line;
			// it is pushed back and the value ends.
			if (state == AT_CRLF && c != ' ' && c != '\r' && c != '\n') {
				pushback(c);
				break;
			}

			switch (c) {
			case '\r':
				// A CR after a line break keeps the line-break state, so that "\n\r\n" (an empty
				// line) ends the value.
				state = (AT_CRLF == state) ? AT_CRLFCR : AT_CR;
				continue;

			case '\n':
				switch (state) {
				case AT_CRLF:
				case AT_CRLFCR:
					// An empty line ends the value, and its line break is consumed.
					return sb.toString();
				default:
					state = AT_CRLF;
					continue;
				}

			case ' ':
				// a blank after a line break is folding and gets dropped
				switch (state) {
				case AT_CRLF:
				case AT_CRLFCR:
					state = AT_NORMAL;
					continue;
				}
				break;
			default:
				break;
			}

			// any other character, we reset the state
			state = AT_NORMAL;
			sb.append( (char) c);
		}

		return sb.toString();
	}

	protected String getValue(String charset) throws IOException {

		try {
			// switch to (new) character set
			setCharset(charset);

			StringBuilder sb = new StringBuilder();
			for(;;) {
				int c = read();
				if(atEOF()) break;

				switch (c) {
				// CR is dropped everywhere; only LF decides folding.
				case '\r': continue;
				case '\n':
					// unfold: a line break followed by a blank continues the value
					c = read();
					if (atEOF()) break;
					if (c != ' ' && c != '\t') {
						pushback(c);
						break;
					}
					// The folding blank itself is kept, and further blanks and tabs are skipped.
					sb.append( (char) c);
					skipWS();
					continue;

					default:
						sb.append( (char) c);
						continue;
				}
				break;
			}
			return sb.toString();

		} finally {          // switch back to auto charset detection
			setCharset(null);
		}
	}

	protected String getQuotedPrintableValue(String charset)
	throws IOException {

		try {
			// QP-Values continue over soft line breaks ("=" at the end of a line)
			// and end at a hard line break or at end of file

			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			final int AT_NORMAL = 0;
			final int AT_CR     = 1;
			final int AT_EQ     = 4;    // after "="
			final int AT_EQCR   = 5;    // after "=\r"
			final int AT_EQX    = 7;    // first hex digit of "=xy"
			int state = AT_NORMAL;
			int hexDigit = 0;

			for (;;) {
				int c = read();

				if (atEOF) {
					// The bytes are decoded with the given charset, or ISO-8859-1 when it is null,
					// not with the charset used by setCharset.
					return new String(bs.toByteArray(), charset == null ? "ISO-8859-1" : charset);
				}

				switch (c) {
				case '=':
					if (state == AT_EQX) bs.write(hexDigit);
					state = AT_EQ;
					break;

				case '\r':
					switch (state) {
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
						hexDigit = getHexValue(c);
						state = AT_EQX;
						break;
					case AT_EQX:
						bs.write((hexDigit << 4) | getHexValue(c));
						state = AT_NORMAL;
						break;
					default:
						bs.write(c);
						state = AT_NORMAL;
						break;
					}
					break;

					default:
						if (state == AT_EQX) bs.write(hexDigit);
						bs.write(c);
						state = AT_NORMAL;
						break;
				}
			}
		} finally {          // switch back to auto charset detection
			setCharset(null);
		}

	}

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

		case 'a':
		case 'b':
		case 'c':
		case 'd':
		case 'e':
		case 'f':
			return (c - 'a') + 10;

		case 'A':
		case 'B':
		case 'C':
		case 'D':
		case 'E':
		case 'F':
			return (c - 'A') + 10;

		}

		return -1;
	}

}
