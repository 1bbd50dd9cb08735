package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Stats;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.logging.Level;

/**
 * This is a helper class to assert that something is the way that it's
 * expected to be.
 */
public final class Assertion {
    private Assertion(){}

    // ////////////////////////////////////////////////////////////
    // private helper which actually throws exception
    private final static void fail( String s ){
        // Passing a null level sends the message down the SEVERE branch of the two-argument form.
        fail(s, null);
    }

    /**
     * Every failure is logged before it is thrown, so the stack trace reaches the log even when a
     * caller catches and swallows the exception.
     */
    private final static void fail( String s, Level level ){
        AssertionException assertionException
         = new AssertionException(null == s? "anonymous": s);
        Writer wrt = new StringWriter();
        PrintWriter pwrt = new PrintWriter(wrt);
        final Thread thread = Thread.currentThread();
        pwrt.print("Assertion failing [" + new Date()
                   + "] thread=" + System.identityHashCode(thread)
                   + " " + thread + " ");
        // The trace comes from the new exception, so it points at the assertion call site rather
        // than at the logging code.
        assertionException.printStackTrace(pwrt);
        // Null and SEVERE take the error branch; any other level not matched below, such as
        // CONFIG, also ends up logged as an error.
        if (null != level  &&  ! Level.SEVERE.equals(level)) {
            if (Level.WARNING.equals(level)) {
                if ( XLog.isLoggable(XLog.WARNING) )
                    XLog.zIMPLwarning( "com.pelrara.sync.TSS.Util", "Assertion", "fail", 68, 0, wrt.toString() );
            } else if (Level.INFO.equals(level)) {
                if ( XLog.isLoggable(XLog.INFO) )
                    XLog.zIMPLinfo( "com.pelrara.sync.TSS.Util", "Assertion", "fail", 72, 0, wrt.toString() );
            } else if (Level.FINE.equals(level)) {
                if ( XLog.isLoggable(XLog.FINE) )
                    XLog.zIMPLfine( "com.pelrara.sync.TSS.Util", "Assertion", "fail", 76, 0, wrt.toString() );
            } else if (Level.FINER.equals(level)) {
                if ( XLog.isLoggable(XLog.FINER) )
                    XLog.zIMPLfiner( "com.pelrara.sync.TSS.Util", "Assertion", "fail", 80, 0, wrt.toString() );
            } else if (Level.FINEST.equals(level)) {
                if ( XLog.isLoggable(XLog.FINEST) )
                    XLog.zIMPLfinest( "com.pelrara.sync.TSS.Util", "Assertion", "fail", 84, 0, wrt.toString() );
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "Assertion", "fail", 89, 0, wrt.toString());
            }
        } else {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "Assertion", "fail", 64, 0, wrt.toString());
        }
        // This always throws whatever the level is; the level only picks where the message is
        // logged.
        throw assertionException;
    }

    /*
     * If <code>c</code> is false, then generate an Assertion failure
     * @param c is a condition to evaluate, true means ok, false means generate an assert
     * @param s is a string to report if we generate an assert
     * @throw AssertionException
     * @return true when <code>c</code> evaluates to true, ie no fail
     */
    static public boolean t( boolean c, String  s ) {
        // Never returns false; a false condition throws, so the result can sit inside a Java
        // assert or an expression.
        if (false == c)
            fail(s);
        return true;
    }

    /*
     * If <code>c</code> is false, then generate an Assertion failure
     * @param c is a condition to evaluate, true means ok, false means generate an assert
     * @param s is a string to report if we generate an assert
     * @throw AssertionException unless <code>c</code> is true
     * @return true when <code>c</code> evaluates to true, ie no fail
     */
    static public boolean t( boolean c, String  s, Level level ) {
        // The level only affects logging; a false condition still throws.
        if (false == c)
            fail( s, level);
        return true;
    }

    /**
     * Same as t(boolean c, String s)
     * except that it does not test the expression, just triggers.
    */
    static public void always( String  s ) {
        // Throws unconditionally, for code paths that must never be reached.
        fail( s );
    }

    /**
     * Assert that c is true. If c is false, generate an AssertionException
     * that prints out s.
     * @param c must always be true.
     * @param s string describing what went wrong.
     * @throws AssertionException if c is false.
     */
    static public boolean exprIsTrue( boolean c, String s ) {
        // Behaves the same as t(boolean, String).
        if (false == c)
            fail(s);
        return true;
    }

    /*
     * NOTE: All isEqual functions need to have a combination of a UNIQUE composition
     *       with regards to their support of checking one or more iterations of types
     *       for similarly compatible types of variables.
     *       This is required because java does some implict converstion of similarly
     *       compatable types.
     * NOTE: The 'function' for differentiating unique implementations of isEqual is
     *       based upon the parameter number and types, not including the trailing
     *       text string parameter.
     *       By default, if the types an paramters are the same and the trailing text string
     *       parameter is accidentally not provided by the caller, in most cases when
     *       the isEqual function is called, either that call will behalted in an
     *       AssertionException with no user defined text string and never return true,
     *       or due to different types/definitions and java type conversion, no error will
     *       trigger and it will return true with preference to like definitions w/o
     *       the added text string parameter - using those definition first, if they exist.
     *
     */

    /**
     * reports back with true if v1 == v2.
     * If v1 != v2, then an AssertionException is generated.
     * @throws AssertionException
     */
    public static boolean isEqual( long v1, long v2 ) {
    	// A null message adds no suffix to the failure text.
    	return isEqual(v1,v2,null);
    }

    public static boolean isEqual( long v1, long v2, String message ) {
    	if (v1 != v2) {
    		// An empty message is treated as null, so the text never ends in a bare ": ".
    		if (message != null && message.isEmpty()) {
    			message = null;
    		}
            fail(   "isEqual(long " + v1 + ", long "+ v2 + ")"
            		+ (message != null? ": " + message : ""));
        }
        return true;
    }

    /**
     * @see isEqual in Assertion
     *
     * @param v1	string
     * @param v2	string
     */
    public static boolean isEqual( String v1, String v2 ) {
        // A null v1 throws NullPointerException here instead of AssertionException; a null v2 just
        // counts as not equal.
        if (!v1.equals(v2) ) {
            fail(
                   "isEqual(String " + v1 + ", String "
                   + v2 + ")" );
        }
        return true;
    }

    /**
     * @see isEqual in Assertion
     *
     * @param v1	integer
     * @param v2	integer
     */
    public static boolean isEqual( int v1, int v2, int v3) {
        // Passes when v1 equals either v2 or v3, not all three; for example (5, 7, 5) passes. The
        // failure text calls the values String even though they are ints.
        if( v1 != v2 && v1 != v3 ) {
            fail(
                   "isEqual(String " + v1 + ", String "
                   + v2 + ","
                   + "String " + v3 + ")");
        }
        return true;
    }

    /**
     * @see isEqual in Assertion
     *
     * @param v1	string
     * @param v2	string
     * @param v3	string
     */
    public static boolean isEqual( String v1, String v2, String v3) {
    	// Passes when v1 equals either v2 or v3; a null v1 throws NullPointerException.
    	if( !v1.equals(v2) && !v1.equals(v3)) {
            fail(
                   "isEqual(String " + v1 + ", String "
                   + v2 + ","
                   + "String " + v3 + ")");
        }
        return true;
    }
    /**
     * reports back with true if v1 <= v2, otherwise generates an AssertionException.
     *
     * @throws AssertionException
     */
    public static boolean isLessThanOrEqual( long v1, long v2 ) {
        if (v1 > v2 )
            fail(  "isLessThanOrEqual(long " + v1 + ", long "+ v2 + ")" );
        return true;
    }

    /**
     * Is v within range of min and max
     *
     * @param val value being tested
     * @param min minumum acceptible value
     * @param max maximum acceptible value
     * @throws AssertionException
     */
    public static boolean inRange( long val, long min, long max ) {
        // Both bounds are inclusive, so inRange(5, 5, 10) passes. If min is greater than max,
        // every value fails.
        if( val > max || val < min ) {
            fail("not inRange(val=" + val + ", min=" + min + ", max=" + max + ")");
        }
        return true;
    }

    /**
     * Assert that v is not null.  Report back with true if
     * the object is not null, otherwise generate an AssertionException with
     * a static string indicating that it fired, but with no user string.
     * @throws AssertionException if v == null
     */
    public static boolean isNotNull( Object v ) {
        if( v == null ) {
            fail( "Null Check Assertion failing" );
        }
        return true;
    }

    /**
    * @see isNotNull in Assertion
    *
    * @param v Object that is test to confirm that it's not null.
    * @param s String returned if test fails that contains a reason for the failure.
    * @return true if the object is not null, otherwise it fails.
    * @throws AssertionException if v == null
    */
    public static boolean isNotNull( Object v, String s ) {
        if( v == null ) {
            fail( s );
        }
        return true;
    }

    // /////////////////////////////////////////////////////////
    // major problem: unhandled exception

    /**
     * If exception e is not an AssertionException, then generate a AssertionException with
     * a stack trace as it's string it describes an unhandled exception in the catch
     * block.
     * @param e the exception we are examining, it's stack trace may be the text
     *        of the exception we throw
     * @throws AssertionException unless e is already an AssertionException
     */
    static public void exception( Exception e )
    {
        // Rethrows an existing AssertionException as it is, so it is not wrapped or logged a
        // second time.
        if (e instanceof AssertionException){
            throw (AssertionException)e;
        }
        Writer wrt = new StringWriter();
        PrintWriter pwrt = new PrintWriter(wrt);
        final Thread thread = Thread.currentThread();
        pwrt.print("Unhandled exception thread="
                   + System.identityHashCode(thread) + " " + thread + "]: "  );
        e.printStackTrace(pwrt);
        String msg = wrt.toString();
        if ( XLog.isLoggable(XLog.SEVERE) )
            XLog.zIMPLerror( "com.pelrara.sync.TSS.Util", "Assertion", "exception", 328, 0, msg);
        // The new exception's message is the full logged text, including the original stack trace;
        // the original exception is not kept as the cause.
        throw new AssertionException( msg );
    }


    /**
     * An Assertion has failed. Record this fact and fail this request.
     *
     * @param s human readable string that represents what's wrong.
     *
     */
    public static void failure( String s )
    {
        // The counter goes up before the throw, so every failure is counted.
        Stats.inc( "TSS.Assert.Failed" );
        fail( s );
    }

    /**
     * An unexpected exception has occurred.
     * Nearly identical to "exception" above.
     *
     * @param e the unexpected exception
     */
    public static void except( Exception e )
    {
        // Checked before the counter so that an assertion already raised is not counted as an
        // unexpected exception.
        if (e instanceof AssertionException){
            throw (AssertionException)e;
        }
        Stats.inc( "TSS.Assert.Exception" );
        // exception() always throws, so this method never returns normally.
        exception( e );
    }
}
