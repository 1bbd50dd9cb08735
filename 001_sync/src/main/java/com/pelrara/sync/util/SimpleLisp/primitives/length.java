/*
 * Counts the elements of the list argument and returns the size as a new BaseNumber, so (a b c)
 * gives 3.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BaseNumber;
import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.UnaryListProc;

public class length extends UnaryListProc{
    public Expression evalList(EvalSpace space,List list)throws Exception{
        return new BaseNumber(list.size());
    }
}
