/*
 * Declares the five comparisons every constant must answer against another constant.
 */
package com.pelrara.sync.util.SimpleLisp;

public abstract class Constant extends Expression
{
    
    public abstract boolean eq(Constant num);

    public abstract boolean ge(Constant num);

    public abstract boolean gt(Constant num);

    public abstract boolean le(Constant num);

    public abstract boolean lt(Constant num);
}
