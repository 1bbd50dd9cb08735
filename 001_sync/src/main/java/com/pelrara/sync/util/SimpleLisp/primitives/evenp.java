/*
 * Evenness test. Only numbers of type 100 or 102 reach the BaseNumber cast and isEven; every other
 * number type gives false.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BaseNumber;
import com.pelrara.sync.util.SimpleLisp.LispNumber;
import com.pelrara.sync.util.SimpleLisp.PredicateNumeric;

public class evenp extends PredicateNumeric{
    public boolean test(LispNumber num){
        int t = num.getType();
        return (t==100||t==102)&&((BaseNumber)num).isEven();
    }
}
