/*
 * Parses name and value pairs: it splits on any character of aSeparator, cuts each token at its
 * first character 61, trims both sides and uppercases names in English; a later duplicate name
 * overwrites, and a token without that character throws.
 */
package com.pelrara.sync.TSS.Util;

import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

public class PropertiesRepresent {
   public Properties getFromRepresentation(String aRepresent, String aSeparator) {
      Properties props = new Properties();
      StringTokenizer st = new StringTokenizer(aRepresent, aSeparator);

      while(st.hasMoreTokens()) {
         String tok = st.nextToken();
         String name = tok.substring(0, tok.indexOf(61)).trim();
         String value = tok.substring(tok.indexOf(61) + 1).trim();
         props.setProperty(name.toUpperCase(Locale.ENGLISH), value);
      }

      return props;
   }
}
