package com.pelrara.sync.converter.vcard;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * public class with support for the user to do date conversions, etc.
 *
 */
public final class VCardUtils {
   private VCardUtils() {}
   
   /**
    * converts a date string into RFC 3339 format
    *
    * @param inputDate the date string in the long or medium date format of any
    * available locale
    * @return the date in RFC3339 format (YYYY-MM-DD)
    * if the date cannot be interpreted, the the original string is returned
    */
   public static String convertDate(String inputDate) {
      // An empty string is returned unchanged without trying any locale; a null input throws here.
      if ( inputDate.length() == 0 ) {
         return inputDate;
      }

      // Due to multiple locales it is necessary to try multiple formats
      Locale[] locales = Locale.getAvailableLocales();
      // The output is always yyyy-MM-dd, whichever locale format managed to parse the input.
      SimpleDateFormat helper = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      // The first locale whose LONG style parses the input wins, so the locale order decides
      // ambiguous dates. MEDIUM is only tried after every LONG attempt has failed.
      for (int i = 0; i < locales.length; i++) {
         try {
            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, locales[i]);
            return helper.format(df.parse( inputDate ));   
            
         } catch (Exception e) {
         }
      }
      
      // fall back to the medium date style
      for (int i = 0; i < locales.length; i++) {
         try {
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locales[i]);
            return helper.format(df.parse( inputDate ));   
            
         } catch (Exception e) {
         }
      }
      return inputDate;
   }
}
