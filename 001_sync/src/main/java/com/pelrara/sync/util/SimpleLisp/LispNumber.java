package com.pelrara.sync.util.SimpleLisp;

/**
 LispNumber is the numeric primitive object.
 This is an abstract class. It has no actual value, but
 simply conforms subtypes to our way of thinking.
 It is not typed, since we don't know the type.
 It is made abstract so the methods which convert it
 can be instantiated natively (i.e. BigInteger.pow(BigFloat)
 makes no sense - it must be a BigInteger returned, *not* a BigFloat).
*/
public abstract class LispNumber extends Constant {
	/**
	 * Numeric subtype code, 0 until a subclass sets it.
	 */
	protected int type = LISP_UNKNOWN;

/**
 add this, a LispNumber;
 and that, a LispNumber;
 return a LispNumber
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object.
*/
	abstract public LispNumber add(LispNumber num);
	
/**
 subtract this, a LispNumber;
 and that, a LispNumber;
 return a LispNumber
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object
*/
	abstract public LispNumber sub(LispNumber num);
	
/**
 multiply this, a LispNumber;
 and that, a LispNumber;
 return a LispNumber
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object
*/
	abstract public LispNumber mult(LispNumber num);
	
/**
 divide this, a LispNumber;
 and that, a LispNumber;
 return a LispNumber
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object
*/
	abstract public LispNumber divide(LispNumber num);
	
/**
 remainder this, a LispNumber;
 and that, a LispNumber;
 return a LispNumber
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object
*/
	abstract public LispNumber rem(LispNumber num);

/**
 negate this, a LispNumber;
 return a LispNumber
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object
*/
	abstract public LispNumber minus();
	
/**
 absolute value of this, a LispNumber;
 return a LispNumber
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object
*/
	abstract public LispNumber abs();
	
/**
 1/this, a LispNumber;
 return a LispNumber
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object
*/
	abstract public LispNumber multInverse();
	
/**
 smallest of this, a LispNumber;
 and that, a LispNumber
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object
*/
	abstract public LispNumber min(LispNumber num);
	
/**
 greatest of this, a LispNumber;
 and that, a LispNumber
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object
*/
	abstract public LispNumber max(LispNumber num);

/**
 square root of this, a LispNumber;
 here we suggest the native type be cast back
 to a LispNumber, not left as an Object
*/
	abstract public LispNumber sqrt();

/**
 place the value of another number
 into this.
*/
	abstract public void set(LispNumber value);
	
/**
 conversion of <tt>this</tt> to floating point.
*/
	abstract public LispNumber toFloat();

/**
 round the value
*/
	abstract public LispNumber round();

/**
 truncate the value
*/
	abstract public LispNumber truncate(LispNumber num);

/**
	Raise 'this' to the power 'pow'.  This is 'this ^ pow'.
*/
	abstract public LispNumber expt(LispNumber pow);
}
