/*
 * Empty marker interface implemented by LispException and by NoFloatException, an
 * ArithmeticException.
 */
package com.pelrara.sync.util.SimpleLisp;

public interface LispExceptionMarker {
}
