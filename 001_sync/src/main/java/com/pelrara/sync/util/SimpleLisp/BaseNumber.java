/*
 * Wraps one boxed Java int, long, float or double in a Lisp number whose inherited type code
 * records which of the four it is. Each binary operation has two overloads. The LispNumber one
 * checks the other operand's type code and, for a non-base number, hands the work to that
 * operand's own method with the operands swapped. Otherwise it casts and calls the BaseNumber
 * overload, which computes in the wider of the two kinds (double over float over long over int).
 * Comparisons and equality always go through doubleValue. Most operations return a new object, but
 * max, min, round and toFloat can return an existing operand, and set and setNumber change this
 * object in place.
 */
package com.pelrara.sync.util.SimpleLisp;

public class BaseNumber extends LispNumber
{
    /**
     * Shared instance holding Math.PI as a double.
     */
    public final static BaseNumber PI = new BaseNumber(Math.PI);

    /**
     * The boxed value. Every constructor and setter changes it together with the inherited type
     * field, and the arithmetic switches on that field rather than on the boxed class.
     */
    private Number number = null;

    public BaseNumber(double d)
    {
        number = new Double(d);
        type = LISP_DOUBLE;
    }

    public BaseNumber(float f)
    {
        number = new Float(f);
        type = LISP_FLOAT;
    }

    public BaseNumber(long l)
    {
        number = l;
        type = LISP_LONG;
    }

    public BaseNumber(int i)
    {
        number = i;
        type = LISP_INT;
    }

    /**
     * A string containing a '.' is parsed as a float, so "3.5" gives FLOAT 3.5. Anything else goes
     * through Integer.parseInt, so "42" gives INTEGER 42, while "1e5" or "9999999999" throw
     * NumberFormatException.
     */
    public BaseNumber(String string)
    {
        if (string.indexOf('.') >= 0)
        {
            number = new Float(string);
            type = LISP_FLOAT;
        }
        else
        {
            number = Integer.parseInt(string);
            type = LISP_INT;
        }
    }

    /**
     * Copies value and type only when the argument has one of the four number types; any other
     * argument leaves this object with no value set here.
     */
    public BaseNumber(LispNumber num)
    {
        int t = num.getType();
        if (t == LISP_INT || t == LISP_FLOAT
                        || t == LISP_LONG || t == LISP_DOUBLE)
        {
            setNumber(((BaseNumber) num).getNumber());
            type = ((BaseNumber) num).type;
        }
    }

    public Number getNumber()
    {
        return number;
    }
    
    /**
     * The result keeps the operand's kind. Under Java rules Math.abs(Integer.MIN_VALUE) stays
     * negative.
     */
    public LispNumber abs()
    {
        switch (type)
        {
            case LISP_INT:    return new BaseNumber(Math.abs(number.intValue()));
            case LISP_LONG:    return new BaseNumber(Math.abs(number.longValue()));
            case LISP_FLOAT:    return new BaseNumber(Math.abs(number.floatValue()));
            case LISP_DOUBLE:    return new BaseNumber(Math.abs(number.doubleValue()));
        }

        // Reached only when the type code is none of the four number types.
        return new BaseNumber(0);
    }

    public LispNumber add(LispNumber num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            // A non-base number is asked to add this one itself, which relies on addition being
            // commutative.
            return num.add(this);
        }

        return add((BaseNumber) num);
    }

    /**
     * Picks the widest kind present. For example, INTEGER 3 plus FLOAT 1.5 takes the float branch
     * and gives FLOAT 4.5, and INTEGER 2 plus LONG 5 gives LONG 7. Int and long sums wrap on
     * overflow, so Integer.MAX_VALUE + 1 becomes Integer.MIN_VALUE.
     */
    public LispNumber add(BaseNumber num)
    {
        if (type >= LISP_INT && type <= LISP_DOUBLE
                        && num.type >= LISP_INT
                        && num.type <= LISP_DOUBLE)
        {
            if ((type == LISP_DOUBLE) || (num.type == LISP_DOUBLE))
            {
                return new BaseNumber(number.doubleValue()
                                + num.number.doubleValue());
            }
            else if ((type == LISP_FLOAT) || (num.type == LISP_FLOAT))
            {
                return new BaseNumber(number.floatValue()
                                + num.number.floatValue());
            }
            else if ((type == LISP_LONG) || (num.type == LISP_LONG))
            {
                return new BaseNumber(number.longValue()
                                + num.number.longValue());
            }
            return new BaseNumber(number.intValue()
                            + num.number.intValue());
        }
        else
        {
            // Either operand outside the numeric range from LISP_INT to LISP_DOUBLE yields INTEGER
            // 0 instead of an error.
            return new BaseNumber(0);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
        // Returns a new BaseNumber that shares the same boxed value and type, built by the copy
        // constructor.
        return new BaseNumber(this);
    }

    public LispNumber divide(LispNumber denominator)
    {
        int t = denominator.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            // For a non-base denominator, this / d is computed as (1/d) * this, using the
            // denominator's own multInverse and mult.
            return denominator.multInverse().mult(this);
        }

        return divide((BaseNumber) denominator);
    }

    /**
     * A double on either side gives a double quotient. Every other pair of number types, including
     * two ints, gives a float, so INTEGER 7 divided by INTEGER 2 gives FLOAT 3.5. Floating
     * division by zero yields infinity or NaN under Java rules rather than throwing.
     */
    public LispNumber divide(BaseNumber denominator)
    {
        try
        {
            if (type >= LISP_INT && type <= LISP_DOUBLE
                            && denominator.type >= LISP_INT
                            && denominator.type <= LISP_DOUBLE)
            {
                if ((type == LISP_DOUBLE)
                                || (denominator.type == LISP_DOUBLE))
                {
                    return new BaseNumber(number.doubleValue()
                                    / denominator.number.doubleValue());
                }
                else if ((type == LISP_FLOAT)
                                || (denominator.type == LISP_FLOAT))
                {
                    return new BaseNumber(number.floatValue()
                                    / denominator.number.floatValue());
                }
                else if ((type == LISP_LONG)
                                || (denominator.type == LISP_LONG))
                {
                    return new BaseNumber(number.floatValue()
                                    / denominator.number.floatValue());
                }
                else if ((type == LISP_INT)
                                || (denominator.type == LISP_INT))
                {
                    return new BaseNumber(number.floatValue()
                                    / denominator.number.floatValue());
                }
            }
            
            return new BaseNumber(0);
        }
        catch (Exception ex)
        {
            // Any exception raised while dividing is rethrown as a DivideByZeroException that
            // carries the original stack trace.
            DivideByZeroException dividByZeroEx = new DivideByZeroException("in Number.multInverse");
            dividByZeroEx.setStackTrace(ex.getStackTrace());

            throw dividByZeroEx;
        }
    }

    /**
     * Equality is asked back of the other operand when it is not a base number, except for type
     * code 3, which is turned into a base number through LispChar.toBaseNumber first.
     */
    public boolean eq(Constant num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            if (t == 3)
                return eq(((LispChar)num).toBaseNumber());

            return num.eq(this);
        }

        return eq((BaseNumber) num);
    }

    public boolean eq(BaseNumber num)
    {
        // Compares as doubles, so INTEGER 2 equals FLOAT 2.0 and LONG 2.
        return number.doubleValue() == num.number.doubleValue();
    }

    /**
     * Returns null, not an error, when the exponent is not a base number.
     */
    public LispNumber expt(LispNumber exp)
    {
        int t = exp.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            return null;
        }

        return expt((BaseNumber) exp);
    }

    public LispNumber expt(BaseNumber exp)
    {
        // Always computed by Math.pow in doubles, so 2 to the 3 gives DOUBLE 8.0 even for two
        // ints.
        return new BaseNumber(Math.pow(number.doubleValue(), exp.number
                        .doubleValue()));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.Constant#ge(com.pelrara.sync.util.SimpleLisp.Constant)
     */
    public boolean ge(Constant num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            // A character is compared by its code, as in eq; asking it back would recurse.
            if (t == LISP_CHAR)
                return ge(((LispChar)num).toBaseNumber());

            // The operands are swapped, so this >= x is asked as x <= this.
            return num.le(this);
        }

        // Both sides are compared as doubles, whatever their kinds.
        return number.doubleValue() >= ((BaseNumber) num).number.doubleValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.Expression#getType()
     */
    public int getType()
    {
        return type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.Expression#getTypeName()
     */
    public String getTypeName()
    {
        // Gives the printable name of the number kind; any other code falls through to "UNKNOWN
        // NUMBER".
        switch (type)
        {
            case LISP_INT:   return "INTEGER";
            case LISP_FLOAT:   return "FLOAT";
            case LISP_LONG:   return "LONG";
            case LISP_DOUBLE:   return "DOUBLE";
        }
        
        return "UNKNOWN NUMBER";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.Constant#gt(com.pelrara.sync.util.SimpleLisp.Constant)
     */
    public boolean gt(Constant num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            // A character is compared by its code, as in eq; asking it back would recurse.
            if (t == LISP_CHAR)
                return gt(((LispChar)num).toBaseNumber());

            // The operands are swapped, so this > x is asked as x < this.
            return num.lt(this);
        }

        // Compared as doubles, as in ge.
        return number.doubleValue() > ((BaseNumber) num).number.doubleValue();
    }

    /**
     * Only ints and longs can be even; a float or double such as 4.0 is reported as neither even
     * nor odd.
     */
    public boolean isEven()
    {
        if (type == LISP_INT || type == LISP_LONG)
        {
            // Testing the low bit also works for negatives in two's complement, so -4 is even and
            // -3 is odd.
            return 0 == (number.longValue() & 1L);
        }

        return false;
    }

    public boolean isDouble()
    {
        return type == LISP_DOUBLE;
    }
    
    public boolean isFloat()
    {
        return type == LISP_FLOAT;
    }
    
    public boolean isInteger()
    {
        return type == LISP_INT;
    }
    
    public boolean isLong()
    {
        return type == LISP_LONG;
    }
    

    public boolean isOdd()
    {
        if (type == LISP_INT || type == LISP_LONG)
        {
            return 0 != (number.longValue() & 1L);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.Constant#le(com.pelrara.sync.util.SimpleLisp.Constant)
     */
    public boolean le(Constant num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            // A character is compared by its code, as in eq; asking it back would recurse.
            if (t == LISP_CHAR)
                return le(((LispChar)num).toBaseNumber());

            // The operands are swapped, so this <= x is asked as x >= this.
            return num.ge(this);
        }

        // Compared as doubles, as in ge.
        return number.doubleValue() <= ((BaseNumber) num).number.doubleValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.Constant#lt(com.pelrara.sync.util.SimpleLisp.Constant)
     */
    public boolean lt(Constant num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            // A character is compared by its code, as in eq; asking it back would recurse.
            if (t == LISP_CHAR)
                return lt(((LispChar)num).toBaseNumber());

            // The operands are swapped, so this < x is asked as x > this.
            return num.gt(this);
        }

        // Compared as doubles, as in ge.
        return number.doubleValue() < ((BaseNumber) num).number.doubleValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#max(com.pelrara.sync.util.SimpleLisp.LispNumber)
     */
    public LispNumber max(LispNumber num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            // The other operand handles the comparison; max is symmetric, so the swap does not
            // change the result.
            return num.max(this);
        }

        return max((BaseNumber) num);
    }

    /**
     * Returns one of the two operands itself, not a copy. On a tie the strict comparison picks the
     * argument, so max(2, 2.0) returns the FLOAT 2.0.
     */
    public LispNumber max(BaseNumber num)
    {
        if (number.doubleValue() > num.number.doubleValue())
            return this;
        return num;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#min(com.pelrara.sync.util.SimpleLisp.LispNumber)
     */
    public LispNumber min(LispNumber num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            return num.min(this);
        }

        return min((BaseNumber) num);
    }

    /**
     * Returns one of the two operands itself; on a tie the argument is returned.
     */
    public LispNumber min(BaseNumber num)
    {
        if (number.doubleValue() < num.number.doubleValue())
            return this;
        return num;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#minus()
     */
    public LispNumber minus()
    {
        // The result keeps the operand's kind. Negating Integer.MIN_VALUE or Long.MIN_VALUE wraps
        // back to the same value under Java rules.
        switch (type)
        {
            case LISP_INT:   return new BaseNumber(-number.intValue());
            case LISP_LONG:   return new BaseNumber(-number.longValue());
            case LISP_FLOAT:   return new BaseNumber(-number.floatValue());
            case LISP_DOUBLE:   return new BaseNumber(-number.doubleValue());
        }

        return new BaseNumber(0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#mult(com.pelrara.sync.util.SimpleLisp.LispNumber)
     */
    public LispNumber mult(LispNumber num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            return num.mult(this);
        }

        return mult((BaseNumber) num);
    }

    /**
     * Uses the same widening as add, so INTEGER 3 times FLOAT 0.5 gives FLOAT 1.5. Int and long
     * products wrap on overflow.
     */
    public LispNumber mult(BaseNumber num)
    {
        if (type >= LISP_INT && type <= LISP_DOUBLE
                        && num.type >= LISP_INT
                        && num.type <= LISP_DOUBLE)
        {
            if ((type == LISP_DOUBLE) || (num.type == LISP_DOUBLE))
            {
                return new BaseNumber(number.doubleValue()
                                * num.number.doubleValue());
            }
            else if ((type == LISP_FLOAT) || (num.type == LISP_FLOAT))
            {
                return new BaseNumber(number.floatValue()
                                * num.number.floatValue());
            }
            else if ((type == LISP_LONG) || (num.type == LISP_LONG))
            {
                return new BaseNumber(number.longValue()
                                * num.number.longValue());
            }
            return new BaseNumber(number.intValue()
                            * num.number.intValue());
        }
        else
        {
            return new BaseNumber(0);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#multInverse()
     */
    public LispNumber multInverse()
    {
        // Ints and floats invert in float and longs and doubles in double, so INTEGER 4 gives
        // FLOAT 0.25. An inverse of zero follows floating rules and gives infinity.
        try
        {
            switch (type)
            {
                case LISP_INT:   return new BaseNumber((float)1.0 / number.floatValue());
                case LISP_FLOAT:   return new BaseNumber((float)1.0 / number.floatValue());
                case LISP_LONG:   return new BaseNumber((double)1.0 / number.doubleValue());
                case LISP_DOUBLE:   return new BaseNumber((double)1.0 / number.doubleValue());
            }

            return new BaseNumber(0);
        }
        catch (Exception ex)
        {
            DivideByZeroException dividByZeroEx = new DivideByZeroException("in Number.multInverse");
            dividByZeroEx.setStackTrace(ex.getStackTrace());

            throw dividByZeroEx;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#rem(com.pelrara.sync.util.SimpleLisp.LispNumber)
     */
    public LispNumber rem(LispNumber num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            throw new NoFloatException("Don't know how to perform rem with "
                            + num);
        }

        return rem((BaseNumber) num);
    }

    public LispNumber rem(BaseNumber num)
    {
        // Only ints and longs are accepted, on both sides; a float or double on either side throws
        // NoFloatException.
        if ((type == LISP_INT || type == LISP_LONG)
                        && (num.type == LISP_INT || num.type == LISP_LONG))
        {
            // Zero is checked explicitly because integer remainder by zero would otherwise raise a
            // plain ArithmeticException.
            if (num.number.longValue() == 0)
            {
                throw new DivideByZeroException("in rem");
            }
            if ((type == LISP_LONG) || (num.type == LISP_LONG))
            {
                // Java's % takes the sign of the dividend, so -7 rem 3 gives -1 and 7 rem -3 gives
                // 1.
                return new BaseNumber(number.longValue() % num.number.longValue());
            }
            return new BaseNumber(number.intValue() % num.number.intValue());
        }
        else
        {
            throw new NoFloatException("in rem");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#round()
     */
    public LispNumber round()
    {
        // Integers are returned as the same object. Floats and doubles go through
        // Math.round(double), which returns a long, so 2.5 gives LONG 3 and -2.5 gives LONG -2.
        if (type == LISP_INT || type == LISP_LONG)
            return this;

        if (type >= LISP_FLOAT && type <= LISP_DOUBLE)
            return new BaseNumber(Math.round(number.doubleValue()));

        return new BaseNumber(0);
    }

    /**
     * Mutates this object to share the other's boxed value and type. A non-base argument leaves it
     * unchanged.
     */
    public void set(LispNumber num)
    {
        int t = num.getType();
        if (t == LISP_INT || t == LISP_FLOAT
            || t == LISP_LONG || t == LISP_DOUBLE)
        {
            this.number = ((BaseNumber) num).number;
            this.type = ((BaseNumber) num).type;
        }
    }

    /**
     * Set our value
     */
    public void setNumber(Number num)
    {
        // The type is derived from the boxed class, so an Integer gives LISP_INT and a Double
        // gives LISP_DOUBLE.
        number = num;
        if (number instanceof Integer)
        {
            type = LISP_INT;
        }
        else if (number instanceof Long)
        {
            type = LISP_LONG;
        }
        else if (number instanceof Float)
        {
            type = LISP_FLOAT;
        }
        else if (number instanceof Double)
        {
            type = LISP_DOUBLE;
        }
        else
        {
            // Any other Number subclass, such as a Short, is stored with this code, and the
            // type-switched operations then take their fallback branches.
            type = LISP_UNKNOWN; // No such type
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#sqrt()
     */
    public LispNumber sqrt()
    {
        // Ints and floats give a float root and longs and doubles a double root. A negative
        // operand gives NaN under Math.sqrt.
        if (type == LISP_INT || type == LISP_FLOAT)
        {
            return new BaseNumber((float) Math.sqrt(number.doubleValue()));
        }
        else if (type == LISP_LONG || type == LISP_DOUBLE)
        {
            return new BaseNumber(Math.sqrt(number.doubleValue()));
        }
        return new BaseNumber(0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#sub(com.pelrara.sync.util.SimpleLisp.LispNumber)
     */
    public LispNumber sub(LispNumber num)
    {
        // Subtraction is addition of the negated argument, so a non-base argument goes through its
        // own minus and then through add's dispatch.
        return add(num.minus());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#toFloat()
     */
    public LispNumber toFloat()
    {
        // An INTEGER becomes a FLOAT and a LONG becomes a DOUBLE, so 3 gives 3.0. Floats and
        // doubles are returned as the same object.
        if (type == LISP_INT)
        {
            return new BaseNumber(number.floatValue());
        }
        else if (type == LISP_LONG)
        {
            return new BaseNumber(number.doubleValue());
        }
        
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Delegates to the boxed value, so INTEGER 3 prints "3" and FLOAT 1.5 prints "1.5".
        return number.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.Expression#toStringBuilder(java.lang.StringBuilder);
     */
    public StringBuilder toStringBuilder(StringBuilder sb)
    {
        return sb.append(toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sync.util.SimpleLisp.LispNumber#truncate(com.pelrara.sync.util.SimpleLisp.LispNumber)
     */
    public LispNumber truncate(LispNumber num)
    {
        int t = num.getType();

        if (t != LISP_INT && t != LISP_FLOAT
            && t != LISP_LONG && t != LISP_DOUBLE)
        {
            return null;
        }

        return truncate((BaseNumber) num);
    }

    /**
     * Divides as doubles and casts to int, which drops the fraction toward zero: 7 and 2 give
     * INTEGER 3, and -7 and 2 give INTEGER -3. A non-base argument gets null from the LispNumber
     * overload.
     */
    public LispNumber truncate(BaseNumber num)
    {
        double f = number.doubleValue() / num.number.doubleValue();
        return new BaseNumber((int) (f));
    }
}
