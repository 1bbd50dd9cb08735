/*
 * Single callback that receives a refreshed server map and may throw.
 */
package com.pelrara.sync.util;

public interface SaaSTravelerServersMapListener {

    public void saaSTravelerServerMapRefreshed(Object serverMap) throws Exception;
}
