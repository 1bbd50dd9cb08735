package com.pelrara.sync.util.SimpleLisp;

/**
 LispString is the general string primitive.
*/
public class LispString extends Constant {
	/**
	 This is the actual characters of the string given for the literal.
	*/
	private String value = null;

	/**
	 Construct a string using a symbol.
	*/
	public LispString(Symbol string) {
		value = string.getName();
	}

	/**
	 Construct a string using an actual string.
	*/
	public LispString(String string) {
		//mark this as a raw string - no processing on it
		value = string;
	}

	/**
	 Copy constructor.
	*/
	public LispString(LispString s) {
		value = s.value;
	}
	
	/**
	 Clone (deep copy) this object.
	*/
	public Object clone() {
		return new LispString(this);
	}

	/**
	 Get the actual String wrapped
	 by this.
	*/	
	public String getValue() {
		return value;
	}
	
	/**
	 Set the actual String wrapped
	 by this.
	*/
	public void setValue(String aValue) {
		value = aValue;
	}

	/**
	 Check this == that
	*/
	public boolean eq(Constant num) {
		// Compares by text, so any Constant whose toString matches counts as equal.
		return value.equals(num.toString());
	}

	/**
	 Check this >= that
	*/
	public boolean ge(Constant num) {
		return value.compareTo(num.toString()) >= 0;
	}

/**
 Get our type.
*/
	public int getType() {
		return LISP_STRING;
	}

/**
 Get our type name.
*/
 	public String getTypeName() {
		// Length is part of the name, for example "UNICODE-STRING:5" for "hello".
		return "UNICODE-STRING:" + value.length();
	}

	/**
	 Check this > that
	*/
	public boolean gt(Constant num) {
		return value.compareTo(num.toString()) > 0;
	}

	/**
	 Check this <= that
	*/
	public boolean le(Constant num) {
		return value.compareTo(num.toString()) <= 0;
	}

	/**
	 Check this < that
	*/
	public boolean lt(Constant num) {
		return value.compareTo(num.toString()) < 0;
	}

	/**
	 Get the raw string value.
	*/
	public String toString() {
		return value;
	}

/**
 Get the string in quoted form.
*/
	public StringBuilder toStringBuilder(StringBuilder sb) {
		return sb.append("\"").append(value).append("\"");
	}
}
