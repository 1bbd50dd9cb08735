/*
 * Reads iCalendar/vCalendar text character by character from a Reader and splits it into property
 * names, separators, parameter values and property values. Every method reads through read() and
 * gives back look-ahead characters through a three-slot pushback stack, so a caller can peek at up
 * to three characters and return them. Line folding (CR LF or a bare LF followed by a space or
 * tab) is removed inside names and values by calling skipFolding() before each character. The
 * token methods share the pushback slots and the atEOF flag, so each one leaves the first
 * character it does not consume on the stack for the next call.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

import java.io.IOException;
import java.io.Reader;

/**
 *	iCalendar/vCalendar Tokenizer.
 */
class ITokenizerv4
{
		/**
		 * Source stream; only read() pulls characters from it.
		 */
		private final Reader	in;
		/**
		 * Three-slot pushback stack with the top in pushback: read() returns it and shifts
		 * pushback1 and pushback2 up, and -1 marks an empty slot.
		 */
		private int				pushback;
		private int				pushback1;
		private int				pushback2;
		/**
		 * Set by read() when the stream returns a negative value and cleared by pushback(), so it
		 * reflects the last stream read unless characters have been pushed back since.
		 */
		private boolean			atEOF;

		protected ITokenizerv4( final Reader inStream ) {
				in = inStream;

				pushback = -1;
				pushback1 = -1;
				pushback2 = -1;
				atEOF = false;
		}

		/**
		 * Returns the top pushed-back character if there is one, else the next stream character;
		 * pushing 'a' then 'b' makes the next two reads return 'b' then 'a'.
		 */
		int read() throws IOException {
				if (pushback >= 0) {
						final int item = pushback;

						pushback = pushback1;
						pushback1 = pushback2;
						pushback2 = -1;
						return (item);
				} else {
						final int item = in.read();

						atEOF = (item < 0);
						return (item);
				}
		}

		/**
		 * 	Push back a character.  A maximum of three characters can be pushed back 
		 */
		protected void pushback( final int ch ) {
				// A filled last slot means all three slots are in use, so a fourth pushback before
				// any read throws.
				if (pushback2 < 0) {
						atEOF = false;
						pushback2 = pushback1;
						pushback1 = pushback;
						pushback = ch;
				} else {
						throw new RuntimeException(
								"IParser.java error: try to pushback more than 3 chars");
				}
		}

		/**
		 * 	Are we at the end of file.
		 */
		protected boolean atEOF() {
				return (atEOF);
		}

		/**
		 * 	Skip whitespace.
		 */
		protected void skipWS() throws IOException {
				// Consumes spaces and tabs and pushes back the first other character; at EOF it
				// returns with nothing pushed back.
				for (;;) {
						final int ch = read();

						if (atEOF()) {
								break;
						}

						switch (ch) {
							case ' ':
							case '\t':
								continue;

							default:
								pushback(ch);
								break;
						}

						break;
				}
		}

		/**
		 * 	Skip to the next character after one of the separators
		 * 	or to 'EOF'.
		 */
		protected int skipToSeparator() throws IOException {
				// Consumes characters up to and including the first of : ; = , . and returns that
				// separator, or -1 at EOF.
				for (;;) {
						final int ch = read();

						if (atEOF()) {
								return (-1);
						}

						switch (ch) {
							case ':':
							case ';':
							case '=':
							case ',':
							case '.':
								return (ch);

							default:
								break;
						}
				}
		}

		/**
		 *	Skip white space and line separators.
		 */
		protected void skipWSLS() throws IOException {
				// Like skipWS but also consumes CR and LF, so it crosses blank lines.
				for (;;) {
						final int ch = read();

						if (this.atEOF()) {
								break;
						}

						switch (ch) {
							case ' ':
							case '\t':
							case '\r':
							case '\n':
								continue;

							default:
								pushback(ch);
								break;
						}

						break;
				}
		}

		/**
		 *	Skip a 'line-folding' sequence
		 */
		protected void skipFolding() throws IOException {
				int ch;

				ch = read();
				if (atEOF() == true) {
						return;
				}
				// For CR LF followed by a space or tab, all three characters are consumed;
				// otherwise the characters read are pushed back in reverse so they come out in
				// their original order, which can fill all three slots.
				if (ch == '\r') {
						ch = read();
						if (atEOF() == true) {
								return;
						}
						if (ch != '\n') {
								pushback(ch);
								pushback('\r');
								return;
						}
						ch = read();
						if (atEOF() == true) {
								return;
						}
						if ((ch == ' ') || (ch == '\t')) {
								return;
						}
						pushback(ch);
						pushback('\n');
						pushback('\r');
				} else if (ch == '\n') {
						ch = read();
						if (atEOF() == true) {
								return;
						}
						if ((ch == ' ') || (ch == '\t')) {
								return;
						}
						pushback(ch);
						pushback('\n');
				} else {
						pushback(ch);
				}
		}

		/**
		 * 	Get a property name.
		 * 	@return null if not property name found, else String
		 * 	@throws IOException
		 */
		protected String getName() throws IOException {
				this.skipWS();
				if (this.atEOF()) {
						return (null);
				}
				final int first = read();

				if (this.atEOF()) {
						return (null);
				}
				// Names start with a letter, digit or '-'; any other first character is pushed
				// back and null is returned.
				switch (first) {
					case '-':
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
							break;

					default:
							pushback(first);
							return (null);
				}

				final StringBuilder sb = new StringBuilder();

				for (int ch = first;;) {
						sb.append((char) ch);
						// Folding is removed between characters, so 'DT', CR LF, space, 'START'
						// yields DTSTART; the first character outside the name set is pushed back.
						skipFolding();
						ch = read();
						if (this.atEOF()) {
								break;
						}
						switch (ch) {
							case '-':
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
									continue;

							default:
									break;
						}
						pushback(ch);
						break;
				}
				return (sb.toString());
		}

		/**
		 * 	Get a separator.  This is skipWS() followed by a separator check.
		 *
		 *	@return -1 to indicate no separator is found.
		 */
		protected int getSeparator() throws IOException {
				this.skipWS();
				final int ch = read();

				if (this.atEOF()) {
						return (-1);
				}

				switch (ch) {
					case ':':
					case ';':
					case '=':
					case ',':
					case '.':
							return (ch);

					default:
							pushback(ch);
							return (-1);
				}
		}

		/**
		 * 	Get a parameter value.
		 *
		 * @return null if no value found.
		 */
		protected String getParamValue() throws IOException {
				this.skipFolding();
				final int first = read();

				if (this.atEOF()) {
						return (null);
				}

				// A leading double quote selects quoted mode and is not kept in the result.
				final boolean quoted = (first == '"');

				final char ch = (char) first;

				// A control character or ; : , at the start means there is no value; it is pushed
				// back for the caller.
				if (Character.isISOControl(ch)
					|| ((first == ';') || (first == ':') || (first == ','))) {
						pushback(first);
						return (null);
				}

				final StringBuilder sb = new StringBuilder();

				// Unquoted values end before a control character, ; : , or a double quote, which
				// is pushed back; '=' does not end a value.
				if (quoted == false) {
						for (int ch2 = first;;) {
								sb.append((char) ch2);
								this.skipFolding();
								ch2 = read();

								if (this.atEOF()) {
										break;
								}

								final char ch2b = (char) ch2;

								if (Character.isISOControl(ch2b)
									|| ((ch2 == ';')
										|| (ch2 == ':') || (ch2 == ',') || (ch2 == '"'))) {
										pushback(ch2);
										break;
								}
						}
				} else {
						for (;;) {
								this.skipFolding();
								final int ch2 = read();

								if (this.atEOF()) {
										break;
								}

								final char ch2b = (char) ch2;

								if (Character.isISOControl(ch2b)) {
										pushback(ch2);
										break;
								}

								// The closing quote is consumed and not kept, while separators
								// inside the quotes stay as text, so a quoted a;b gives a;b.
								if (ch2 == '"') {
										break;
								}

								sb.append((char) ch2);
						}
				}
				return (sb.toString());
		}

		/**
		 * 	Get the property Values
		 *
		 * @return null if no value found.
		 */
		protected String getValue( final boolean structuredValue ) throws
			IOException {
				this.skipFolding();
				int ch2 = read();

				if (this.atEOF()) {
						return (null);
				}

				final char ch2b = (char) ch2;

				// A leading control character other than CR, LF or tab means there is no value,
				// and null is returned.
				if (Character.isISOControl(ch2b) && (ch2 != '\r') && (ch2 != '\n')
					&& (ch2 != '\t')) {
						return (null);
				}

				final StringBuilder sb = new StringBuilder();

				// The first character goes back on the stack so the loop below handles it with the
				// same escape rules as the rest.
				pushback(ch2);

				for (;;) {
						this.skipFolding();
						ch2 = read();

						if (this.atEOF()) {
								break;
						}

						final char ch2b2 = (char) ch2;

						// The value ends at a control character other than tab and 0x0e, so an
						// unfolded CR or LF stops it and stays on the stack.
						if (Character.isISOControl(ch2b2) && (ch2 != '\t')
							&& (ch2 != 0x0e)) {
								pushback(ch2);
								break;
						}

						if (ch2 == '\\') {
								// check the next char for an escaped item;
								ch2 = read();

								// A backslash followed by n or N becomes CR LF in the result.
								if (!this.atEOF() && ((ch2 == 'n') || (ch2 == 'N'))) {
										sb.append("\r\n");
								} else {
										// In structured mode the backslash is kept: a doubled
										// backslash stays doubled, and any other following
										// character is pushed back and read again by the loop, so
										// backslash-semicolon gives a backslash and then a
										// semicolon.
										if (structuredValue == true) {
												sb.append('\\');

												if (ch2 == '\\') {
														sb.append('\\');
												} else {
														pushback(ch2);
												}
										} else {
												// In plain mode the backslash is dropped and the
												// next character is kept, so backslash-comma gives a
												// comma.
												sb.append((char) ch2);
										}
								}
						} else {
								sb.append((char) ch2);
						}
				}
				return (sb.toString());
		}


}
