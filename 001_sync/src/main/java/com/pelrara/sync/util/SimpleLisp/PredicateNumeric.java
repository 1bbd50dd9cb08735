package com.pelrara.sync.util.SimpleLisp;

/**This class is a performance enhancement or eliminate some redundant code. It is intended to be used when the only parameter passed is to be evaluated for some condition. The test is guaranteed to occur with an expression that evaluates to a LispNumber.
 * */
public abstract class PredicateNumeric extends Predicate {
    
    /* (non-Javadoc)
     * @see com.pelrara.sync.util.SimpleLisp.Predicate#test(com.pelrara.sync.util.SimpleLisp.EvalSpace, com.pelrara.sync.util.SimpleLisp.Expression)
     */
    public boolean test(EvalSpace space, Expression obj) throws Exception {
        // A non-number argument is not an error here; it simply tests false and the call yields
        // NIL.
        if( obj instanceof LispNumber ) {
            return test((LispNumber)obj);
        }
        return false;
    }
    /**
     * This method operates on the number provide
     *
     * @param  first  the LispNumber to operate on
     * @return the the test result TRUE or FALSE
     */
    public abstract boolean test(LispNumber first);
}
