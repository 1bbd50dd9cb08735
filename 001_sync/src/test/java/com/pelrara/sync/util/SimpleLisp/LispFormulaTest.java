/*
 * Runs small field map formulas through FieldMapEntry and Lisp.evalL, then compares the printed
 * result with the expected text. The formulas cover string substitution, optional parameters,
 * macros, loops, comparing characters with numbers, and number literals.
 */
package com.pelrara.sync.util.SimpleLisp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import com.pelrara.sync.dca.config.FieldMapEntry;

import org.junit.jupiter.api.Test;

/**
 * A field map formula is compiled into a lambda of "field" and called with each field value, as
 * FieldMapEntry and Converter do during a sync.
 */
class LispFormulaTest
{
    /**
     * Each call builds a new FieldMapEntry and a new Lisp, so every formula is evaluated by an
     * interpreter that has not run any earlier one.
     */
    private static String apply(String formula, String value)
    {
        FieldMapEntry entry = new FieldMapEntry("Memo", "guid");
        entry.setFieldFormula(formula);
        return new Lisp().evalL(value, entry.getFieldFormula()).toString();
    }

    @Test
    void substReplacesTheMatchItemInAStringField()
    {
        assertEquals("555-123-4567", apply("(subst \"-\" \" \" field)", "555 123 4567"));
    }

    @Test
    void procedureWithOptionalParametersBindsEachParameter()
    {
        assertEquals("(\"1\" \"x\" nil)",
                apply("((lambda (a &optional b c) (list a b c)) field \"x\")", "1"));
    }

    @Test
    void macroRunsItsBodyWithTheArgumentsSubstituted()
    {
        assertEquals("(\"1\" \"y\")", apply("(defmacro m (x) (list x \"y\")) (m field)", "1"));
    }

    @Test
    void dotimesLoopsAsOftenForEachFieldValue()
    {
        FieldMapEntry entry = new FieldMapEntry("Memo", "guid");
        // The formula resets n to 0 before the loop, so each field value must print 3; a count
        // carried over from the first value would print 6 for the second.
        entry.setFieldFormula("(setq n 0) (dotimes (i 3) (setq n (+ n 1))) n");
        assertEquals("3", new Lisp().evalL("a", entry.getFieldFormula()).toString());
        assertEquals("3", new Lisp().evalL("b", entry.getFieldFormula()).toString());
    }

    @Test
    void charactersOrderAgainstNumbersByTheirCode()
    {
        // #\a compares as its code 97, so >= and <= hold whichever side the character is on, while
        // the strict > and < fail.
        assertEquals("T", apply("(>= #\\a 97)", "x"));
        assertEquals("nil", apply("(> #\\a 97)", "x"));
        assertEquals("T", apply("(>= 97 #\\a)", "x"));
        assertEquals("nil", apply("(> 97 #\\a)", "x"));
        assertEquals("T", apply("(<= #\\a 97)", "x"));
        assertEquals("nil", apply("(< #\\a 97)", "x"));
    }

    @Test
    void negativeAndDecimalLiteralsAreNumbers()
    {
        // -1.5 must be read as one negative decimal number, not as a symbol, so that -1.5 + 2
        // prints 0.5.
        assertEquals("0.5", apply("(+ -1.5 2)", "x"));
        Locale locale = Locale.getDefault();
        // A German default locale writes decimals with a comma, yet 1.5 must still parse and 1.5 +
        // 1 must print 2.5; the finally block restores the previous locale so later tests do not
        // run under the German one.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            assertEquals("2.5", apply("(+ 1.5 1)", "x"));
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }
}
