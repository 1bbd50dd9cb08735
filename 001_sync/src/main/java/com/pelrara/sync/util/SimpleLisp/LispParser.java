package com.pelrara.sync.util.SimpleLisp;

import java.text.NumberFormat;
import java.util.Locale;

/**
 LispParser reads lisp expressions from a string.
 Each call to <code>next</code> returns the next atom or
 full list, resolving symbols against the given EvalSpace.

@see EvalSpace
@see List
@see Symbol
*/
public class LispParser implements Cloneable{
/**
 Starting char of a list.
*/
	public static final char STARTLIST = '(';
/**
 Ending char of a list.
*/
	public static final char ENDLIST = ')';
/**
 Quoting, string and escape characters.
*/
	public static final char QUOTE = '\'';
	public static final char DBLQUOTE = '"';
	public static final char BACKQUOTE = '`';
	public static final char ESCAPE = '\\';
	public static final char POUNDSIGN = '#';

	private static final String SQUOTE = "QUOTE";
	private static final String SBACKQUOTE = "BACKQUOTE";
	private static final String SFUNCTION = "FUNCTION";

/**
 The string to be parsed.
*/
	private String string = null;
/**
 The current location in our string.
*/
	private int location = 0;

/**
 Construct a parser object without setting our string.
*/
	public LispParser() {
	}

/**
 Construct a parser object and assign it the string
 that we are to reading from.
*/
	public LispParser(String aString) {
		string = aString;
	}

/**
 Return the current location that this
 parser is reading from.
*/
	public int getLocation() {
		return location;
	}

/**
 Append a string to our string.
*/
	public void append(String appendstring) {
		// Text is added after the end, so the current read position stays valid.
		string = string + appendstring;
	}
	
/**
 Clone the parser.
 We won't clone the symbol space.
*/
	public Object clone() {
		// Only text and position are copied; the copy reads on its own from the same point.
		LispParser o = new LispParser();
		o.string = this.string;
		o.location = this.location;
		return o;
	}

/**
 Parse the next atom.
*/
	public Expression getAtom(EvalSpace space) throws Exception {
		int loc1 = location, loc;
		char c;
		String s;

		// if it's a string
		if (string.charAt(location) == DBLQUOTE) {
			// find the closing quote, skipping escaped ones
			while ((++location < string.length()) &&
						((string.charAt(location) != DBLQUOTE) ||
						 (string.charAt(location - 1) == ESCAPE)));
			
			// get the string without the quotes
			s = string.substring(loc1 + 1, location++);
			
			// check to see if we have escape characters
			if (s.indexOf(ESCAPE) >= 0) {
				// Every backslash is dropped and the char after it kept, so \" becomes ".
				StringBuilder ns = new StringBuilder();
				for (int i = 0; i < s.length(); ++i)
					if (s.charAt(i) != ESCAPE)
						ns.append(s.charAt(i));
				s = ns.toString();
			}
			
			return new LispString(s);
		}
			
		// An atom ends at whitespace, a paren or the end of text; the first char is taken even if
		// it is a delimiter.
		for (loc = location + 1; ((loc < string.length()) && !Character.isWhitespace(c = string.charAt(loc)) && (c != ENDLIST) && (c != STARTLIST)); ++loc);
		location = loc;
		s = string.substring(loc1, location);

		// if it's a character literal
		if (s.startsWith(LispChar.CHARMARKER))
			return new LispChar(s);

		int i = 0;
		boolean isNum = true;
		// A leading '+' or '-' is skipped before the digit check.
		if ((s.charAt(0) == '+') || (s.charAt(0) == '-'))
			++i;

		char d;
		// Only digits and '.' pass; anything else falls through to symbol lookup.
		for (; i < s.length() && isNum; isNum = (((d = s.charAt(i++)) <= '9') && (d >= '0')) || (d == '.'));
		if (isNum) {
			// Parsing uses '.' as the decimal point, as the check above does, whatever the default
			// locale; a failed parse, such as a lone '-', falls back to symbol handling.
			NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
			try {
				Number n = nf.parse(s);
				// Whole numbers come back as Long and are narrowed to int, so large values lose
				// their high bits.
				if (n instanceof Long)
					return new BaseNumber(n.intValue());
				else
					return new BaseNumber(n.floatValue());
			} catch (Exception e) {
			}
		}
		
		// if the value is not quoted, then translate to upper case
		s = s.toUpperCase(Locale.ENGLISH);
 		
 		// check to see if this is a defined primitive first
 		// or it may have defined value,
 		// or it may not be defined
 		
 		Expression sym;
 		
 		// is it a defined procedure?
 		sym = space.getPrimitive(s);

		// Primitives win over bound values of the same name.
		if (sym == null) {
 			// is it a defined value
			sym = space.get(s);
			
			if (sym == null) {
				// not defined anywhere
				// create it here
				sym = new Symbol(s);
				// Unknown names are added to the space, so each later read gets the same Symbol.
				space.set(s, sym);
			}
		}

		return sym;
	}

/**
 Get the next full list starting at our current location
 and move the location to the end of the full list.
 
@return A List, possibly with another nested list, or,
if a () returned, then an empty list.
@see #getAtom
@see #next
@see List
*/
	public List getList(EvalSpace space) throws Exception {
		List l;
		// Step past the opening paren.
		++location;

		skipSpace();
		l = getPlainList(space, new List());
		// Step past the closing paren; with no closing paren location goes one past the end.
		++location;

		return l;
	}

/**
 Fill in a known container with a list from a string
 in the *same* manner as getList would.
*/
	public List getPlainList(EvalSpace space, List list) throws Exception {
		// Stops at ')' or at the end of text, so an unclosed list ends quietly.
		while ((location < string.length()) &&
					 (string.charAt(location) != ENDLIST)) {
			list.add(next(space));
			skipSpace();
		}

		return list;
	}

/**
 Return true if there are any unparsed expressions in our string
 past a certain point.
*/
	public boolean hasNext() {
		// Also moves location past whitespace, a side effect later reads depend on.
		skipSpace();
		return (location < string.length());
	}

/**
 Assign a new string to this parser.
 We will be at location 0 after this call, and we must
 manually call next for any new execution of the string.
*/
	public void newString(String newstring) {
		string = newstring;
		location = 0;
	}

/**
 Fetch the next atom or full list.
 This will get the next value, be it a quoted string,
 a number, a symbol, or the list.
 @return Either an atom or a full list.
 @see #getAtom
 @see List
*/
	public Expression next(EvalSpace space) throws Exception {
		if (string == null)
			return null;

		skipSpace();
		if (location < string.length()) {

			char c = string.charAt(location);

			// the next value is a list, so return it all
			if (c == STARTLIST)
				return getList(space);
			else if (c == QUOTE) {
				// we read a quote, this means return the next
				// expression
				++location;
				List l = new List();
				// 'x is read as (QUOTE x) with the QUOTE procedure in head position.
				LispProcedure q = space.getProcedure(SQUOTE);
				l.add(q);
				l.add(next(space));
				return l;
			} else if (c == BACKQUOTE) {
				// we read a backquote, this means return the next
				// expression
				++location;
				List l = new List();
				l.add(new Symbol(SBACKQUOTE));
				// The quote depth in the space is raised only while the backquoted expression is
				// read.
				space.incQuotes();
				l.add(next(space));
				space.decQuotes();
				return l;
			} else if ((c == POUNDSIGN) && ((location + 1) < string.length()) &&
						(string.charAt(location + 1) == QUOTE)) {
				// Two steps past the "#'" pair; the form is then read as (FUNCTION x).
				++location;
				// we read a function quote,
				// this means return the next
				// expression
				++location;
				List l = new List();
				LispProcedure q = space.getProcedure(SFUNCTION);
				l.add(q);
				l.add(next(space));
				return l;
			} else
				// else get the next atom
				return getAtom(space);
		}

		return null;
	}

/**
 Return our pointer to the beginning of the string.
 Use this to restart from the beginning but not have
 to call newString or setString again with the string.
*/
	public void resetPointer() {
		location = 0;
	}

/**
 Skip the current white space, stopping at the end of the string.
*/
	public void skipSpace() {
		while ((location < string.length()) &&
					 Character.isWhitespace(string.charAt(location)))
			++location;
	}
}
