/*
 * Writes installer log entries through the CustomError service: exception or Error traces, plain
 * error lines, warnings and trace messages. Each core method appends its text, then sets the
 * description that labels the entry, then calls log(). A null logger makes the method do nothing.
 * The proxy overloads fetch CustomError from an InstallerProxy, UninstallerProxy or
 * CustomCodePanelProxy and delegate. Actions, uninstall actions and panels can therefore all log
 * the same way.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class InstallLogger {

   /**
    * Appends ex.toString() and then one line per stack frame, all with code 97, so the full trace
    * sits under one description.
    */
   public static void logError(String description, Exception ex, CustomError logger) {
      if(logger != null) {
         logger.appendError(ex.toString(), 97);
         final StackTraceElement[] elements = ex.getStackTrace();
         for(int i = 0; i < elements.length; i++) {
            logger.appendError(elements[i].toString(), 97);
         }
         logger.setLogDescription(description);
         logger.log();
      }
   }

   /**
    * Same as the Exception version, but accepts Error throwables, which are not Exceptions.
    */
   public static void logError(String description, Error er, CustomError logger) {
      if(logger != null) {
         logger.appendError(er.toString(), 97);
         final StackTraceElement[] elements = er.getStackTrace();
         for(int i = 0; i < elements.length; i++) {
            logger.appendError(elements[i].toString(), 97);
         }
         logger.setLogDescription(description);
         logger.log();
      }
   }

   /**
    * A single error line with the same code 97 and no stack trace.
    */
   public static void logError(String description, String message, CustomError logger) {
      if(logger != null) {
         logger.appendError(message, 97);
         logger.setLogDescription(description);
         logger.log();
      }
   }

   /**
    * Same steps as the plain error overload, but appends with code 98 instead of 97.
    */
   public static void logWarning(String description, String message, CustomError logger) {
      if(logger != null) {
         logger.appendError(message, 98);
         logger.setLogDescription(description);
         logger.log();
      }
   }

   /**
    * Uses appendMessage instead of appendError, so the text is logged as an ordinary message.
    */
   public static void trace(String description, String message, CustomError logger) {
      if(logger != null) {
         logger.appendMessage(message);
         logger.setLogDescription(description);
         logger.log();
      }
   }

   /**
    * The service lookup result is cast to CustomError; a null result leads the core method to skip
    * logging.
    */
   public static void logError(String description, Exception ex, InstallerProxy proxy) {
      logError(description, ex, (CustomError)proxy.getService(CustomError.class));
   }

   public static void logError(String description, Exception ex, UninstallerProxy proxy) {
      logError(description, ex, (CustomError)proxy.getService(CustomError.class));
   }

   /**
    * The CustomCodePanelProxy overloads let panels such as those here log without holding an
    * installer proxy.
    */
   public static void logError(String description, Exception ex, CustomCodePanelProxy proxy) {
      logError(description, ex, (CustomError)proxy.getService(CustomError.class));
   }

   public static void logError(String description, Error er, InstallerProxy proxy) {
      logError(description, er, (CustomError)proxy.getService(CustomError.class));
   }

   public static void logError(String description, Error er, UninstallerProxy proxy) {
      logError(description, er, (CustomError)proxy.getService(CustomError.class));
   }

   public static void logError(String description, Error er, CustomCodePanelProxy proxy) {
      logError(description, er, (CustomError)proxy.getService(CustomError.class));
   }

   public static void logError(String description, String message, InstallerProxy proxy) {
      logError(description, message, (CustomError)proxy.getService(CustomError.class));
   }

   public static void logError(String description, String message, UninstallerProxy proxy) {
      logError(description, message, (CustomError)proxy.getService(CustomError.class));
   }

   public static void logError(String description, String message, CustomCodePanelProxy proxy) {
      logError(description, message, (CustomError)proxy.getService(CustomError.class));
   }

   public static void logWarning(String description, String message, InstallerProxy proxy) {
      logWarning(description, message, (CustomError)proxy.getService(CustomError.class));
   }

   public static void logWarning(String description, String message, UninstallerProxy proxy) {
      logWarning(description, message, (CustomError)proxy.getService(CustomError.class));
   }

   public static void logWarning(String description, String message, CustomCodePanelProxy proxy) {
      logWarning(description, message, (CustomError)proxy.getService(CustomError.class));
   }

   public static void trace(String description, String message, InstallerProxy proxy) {
      trace(description, message, (CustomError)proxy.getService(CustomError.class));
   }

   public static void trace(String description, String message, UninstallerProxy proxy) {
      trace(description, message, (CustomError)proxy.getService(CustomError.class));
   }

   public static void trace(String description, String message, CustomCodePanelProxy proxy) {
      trace(description, message, (CustomError)proxy.getService(CustomError.class));
   }
}
