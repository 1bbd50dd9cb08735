package com.pelrara.sync.caf.util;

import java.util.Stack;

/**
 * A utility class to evaluate a matching using a '*' or '?' wildcard.
 * Entries are added onto a stack when expanding a '*' character.
 * '?' matches with any character in the check string.
 * Examples:
 * A*C*E and ABCDE return true;
 * A*C? and ABCD return true;
 * A*D and ABCDE return false
 * 
 * 
 */
public final class WildCardEval
{
	/**
	 * Default constructor to disallow instantiation.
	 */
	private WildCardEval()
	{}
	
	/**
     * A wildcard matching function. Matches a string to another string (the regex)
     * with wildcard expansion in effect for '*' or '?' characters.
     * A '*' expands to match for any number of wildcard characters.  
     * A '?' character matches for any character in the check string.
     * 
     * So, A*C? will return true for ABCD, for example.
     *  
     * @param matchString the wild cards
     * @param checkString the string to compare against
     * @return <code>true</code> if the comparison is successful
     */
    public static boolean evaluate(String matchString, String checkString)
    {
        boolean bMatch = false;
        EvalStackItem esi;
        
        if(matchString == null || checkString == null)
        {
            return false;
        }
        
        // An empty pattern matches only an empty string; even "" against "abc" is false.
        if(matchString.length() == 0)
        {
            bMatch = (checkString.length() == 0);
        }
        else
        {
        	// We have a matchString (non-zero)
        	/////////////////////////////////////////////////////////////////////
            //
            // Initialize the evaluation stack
            //
            Stack<EvalStackItem> evalStack = new Stack<EvalStackItem>();
            // Each stack item is one pending route: a position in the pattern and a position in
            // the checked string.
            esi = new EvalStackItem(0, 0);
            evalStack.add(esi);

            //
            // Evaluate the stack
            //
            while( ! evalStack.empty() )
            {
                // Routes are explored depth first; the first route to reach both ends wins and
                // stops the search.
                esi = evalStack.pop();
                
                if(esi.matchPos == matchString.length() &&
                   esi.checkPos == checkString.length() )
                {
                    ////////////////////////////////////////
                    //
                    // Winner!
                    //
                    bMatch = true;
                    break;
                }

                // If we're already at the end of the checkString, but there
                // are more characters to check in the matchString, we can stop
                // searching unless they are all '*' characters.  We can prune
                // because once we hit the end, we can only add another '*' to
                // the stack.  Therefore, we can't make it all the way down
                // the matchString, and any other match routes we may find are
                // a subset of this match route.  So, it is safe to prune.
                //
                if(esi.checkPos >= checkString.length())
                {
                    // We've finished the checkString, but have more matchString
                    // to process.  From this point, we can only further expand
                    // '*'s, and we will never be able to get back to the 
                    // character following the last '*' we find, so we
                    // can only return a match if all the remaining characters
                    // are '*'s.
                    //
                    boolean mostlyFinished = true;
                    // Example: pattern "AB**" against "AB" reaches checkPos 2 with matchPos 2, and
                    // both remaining characters are '*', so it matches.
                    for (int index = esi.matchPos; index < matchString.length(); ++index)
                    {
                        if ('*' != matchString.charAt(index))
                        {
                            mostlyFinished = false;
                            break;
                        }
                    }

                    if (mostlyFinished)
                    {
                        bMatch = true;
                        break;
                    }
                    continue;
                }                

                // The pattern is used up but the checked string is not, so this route is dropped.
                if(esi.matchPos >= matchString.length())
                {
                    continue;
                }

                if (matchString.charAt(esi.matchPos) == '*')
                {
                    // If we're on a '*', we push two stack items:
                    // 1) a copy that lets the '*' consume one more character
                    //    of the checkString
                    // 2) the current item moved past the '*'
                    // This way the branches explore whether we increment into 
                    // the wild card or expand the wild card.
                    //
                    EvalStackItem split = new EvalStackItem(esi);
                    // The '*' stays at the same matchPos and swallows one more character, so one
                    // '*' can consume any number of characters, including none.
                    split.checkPos++;
                    evalStack.push(split);
                    esi.matchPos++;
                    // Pushed last so it is popped first: the route where '*' matches nothing is
                    // tried before the longer ones.
                    evalStack.push(esi);
                    continue;
                }

                if (matchString.charAt(esi.matchPos) == '?')
                {
                    esi.matchPos++;
                    esi.checkPos++;
                    evalStack.push(esi);
                    continue;
                }
                
                // A literal mismatch pushes nothing, so this route ends here.
                if( matchString.charAt(esi.matchPos) ==
                    checkString.charAt(esi.checkPos) )
                {
                    esi.matchPos++;
                    esi.checkPos++;
                    evalStack.push(esi);
                }
            }
        }

        return bMatch;
    }
}
