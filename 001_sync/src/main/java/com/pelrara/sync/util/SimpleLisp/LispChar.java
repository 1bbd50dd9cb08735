package com.pelrara.sync.util.SimpleLisp;

/**
 LispChar is the character primitive.
 <br><br>
*/
public class LispChar extends Constant {
	/** Newline character literal as string */
	public static final String NEWLINE 		= "newline";
	/** Newline character bare-char */
	public static final char SNEWLINE			= '\n';
	/** Space character literal as string */
	public static final String SPACE 			= "space";
	/** Space character bare-char */
	public static final char SSPACE 			= ' ';
	/** Backspace character literal as string */
	public static final String BACKSPACE 	= "backspace";
	/** Backspace character bare-char */
	public static final char SBACKSPACE 	= '\b';
	/** Tab character literal as string */
	public static final String TAB 				= "tab";
	/** Tab character bare-char */
	public static final char STAB 				= '\t';
	/** Formfeed character literal as string */
	public static final String FORMFEED 	= "formfeed";
	/** Formfeed character bare-char */
	public static final char SFORMFEED 		= '\f';
	/** Return character literal as string */
	public static final String RETURN 		= "return";
	/** Return character bare-char */
	public static final char SRETURN 			= '\r';
	/** Rubout character literal as string */
	public static final String RUBOUT 		= "rubout";
	/** Rubout character bare-char */
	public static final char SRUBOUT			= 127;
	/** Literal marker for a character */
	public static final String CHARMARKER	= "#\\";
	
/**
 The actual wrapped character.
*/
 	private Character character;

/**
 This constructor takes a literal in the LispChar form
 #\char or #\name or c where c is any ASCII character
 that is readable in your display.
*/
	public LispChar(String string) {
		// Any string not starting with the marker is read as a bare char, so only its first
		// character counts; an empty string throws here.
		char c = 0;
		if (string.startsWith(CHARMARKER)) {

			// get the name
			String work = string.substring(2);

			// Names match without regard to case, so "#\Space" and "#\SPACE" both give a space;
			// any other text keeps only the character after the marker.
			if (work.equalsIgnoreCase(SPACE))
				c = SSPACE;
			else if (work.equalsIgnoreCase(NEWLINE))
				c = SNEWLINE;
			else if (work.equalsIgnoreCase(BACKSPACE))
				c = SBACKSPACE;
			else if (work.equalsIgnoreCase(TAB))
				c = STAB;
			else if (work.equalsIgnoreCase(FORMFEED))
				c = SFORMFEED;
			else if (work.equalsIgnoreCase(RETURN))
				c = SRETURN;
			else if (work.equalsIgnoreCase(RUBOUT))
				c = SRUBOUT;
			else
				//get the actual character
				c = string.charAt(2);
		} else
			c = string.charAt(0);

		// Decoding is done once here; every later comparison works on the wrapped char value.
		character = new Character(c);
	}

/**
 This constructor wraps a bare character.
*/
	public LispChar(char character) {
		this.character = new Character(character);
	}

/**
 Copy constructor.
*/
	public LispChar(LispChar aChar) {
		// The Character reference is shared, not rebuilt; this is harmless because Character is
		// immutable.
		character = aChar.character;
	}
	
/**
 Clone (deep copy) this object.
*/
	public Object clone() {
		return new LispChar(this);
	}

/**
 Get the actual Character wrapped
 by this.
*/	
	public Character getCharacter() {
		return character;
	}
	
/**
 Set the actual Character wrapped
 by this.
*/
	public void setCharacter(Character aCharacter) {
		character = aCharacter;
	}

/**
 check this == that
*/
	public boolean eq(Constant num) {
		// Type 3 is the code this class returns from getType, so the cast below is only done on
		// another LispChar.
		if (num.getType() == LISP_CHAR) {
			LispChar val = (LispChar)num;
			return character.charValue() == val.character.charValue();
		}
		else
			return num.eq(this);
	}

/**
 check this >= that
*/
	public boolean ge(Constant num) {
		if (num.getType() == LISP_CHAR) {
			LispChar val = (LispChar)num;
			return character.charValue() >= val.character.charValue();
		}
		else
			return num.le(this);
	}

/**
 Get our type.
*/
	public int getType() {
		return LISP_CHAR;
	}

/**
 Get our type name.
*/
	public String getTypeName() {
		return "UNICODE-CHARACTER";
	}

/**
 check this > that
*/
	public boolean gt(Constant num) {
		if (num.getType() == LISP_CHAR) {
			LispChar val = (LispChar)num;
			return character.charValue() > val.character.charValue();
		}
		else
			return num.lt(this);
	}

/**
 check this <= that
*/
	public boolean le(Constant num) {
		if (num.getType() == LISP_CHAR) {
			LispChar val = (LispChar)num;
			return character.charValue() <= val.character.charValue();
		}
		else
			return num.ge(this);
	}

/**
 check this < that
*/
	public boolean lt(Constant num) {
		if (num.getType() == LISP_CHAR) {
			LispChar val = (LispChar)num;
			return character.charValue() < val.character.charValue();
		}
		else
			return num.gt(this);
	}

/**
 Convert to a LispNumber.
*/
	public BaseNumber toBaseNumber() {
		// Gives the character's code point, so 'A' becomes 65.
		return new BaseNumber(character.charValue());
	}

/**
 Get the character as a String.
*/
	public String toString() {
		return toStringBuilder(new StringBuilder()).toString();
	}
	
/**
 Get the character as a String.
*/
	public StringBuilder toStringBuilder(StringBuilder sb) {
		sb.append(CHARMARKER);
		// Named characters are written back under their names, so output read by the string
		// constructor gives the same char.
		switch (character) {
			case SSPACE:
				sb.append(SPACE);
				break;
			case SNEWLINE:
				sb.append(NEWLINE);
				break;
			case SBACKSPACE:
				sb.append(BACKSPACE);
				break;
			case STAB:
				sb.append(TAB);
				break;
			case SFORMFEED:
				sb.append(FORMFEED);
				break;
			case SRETURN:
				sb.append(RETURN);
				break;
			case SRUBOUT:
				sb.append(RUBOUT);
				break;
			default:
				sb.append(character.charValue());
		}
		return sb;
	}
}
