/*
 * Defines an Error subclass that carries an optional message and cause.
 */
package com.pelrara.sync.TSS.Util;

/**
 * Because it extends Error, a catch of Exception will not intercept it.
 */
public class UnrecoverableError extends Error {
   private static final long serialVersionUID = 4371327767289819588L;

   public UnrecoverableError() {}

   public UnrecoverableError(String s) {
      super(s);
   }

   public UnrecoverableError(String s, Throwable throwable) {
      super(s, throwable);
   }
}
