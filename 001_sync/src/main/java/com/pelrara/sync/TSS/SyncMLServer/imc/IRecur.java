package com.pelrara.sync.TSS.SyncMLServer.imc;

import java.util.StringTokenizer;

/**
 * This class represents an ical recurrence property 
 *
 */
public class IRecur extends Property {
   /**
    * Splits the value into NAME=VALUE[,VALUE...] parts separated by ';' and
    * adds one parameter per value, each under its part's name.
    */
   public IRecur(String val) {
      super(null, null, "RECUR", null, val);
      // Delimiters are returned as tokens, so "FREQ=DAILY;BYDAY=MO,TU" yields FREQ, =, DAILY, ;,
      // BYDAY, =, MO, ",", TU.
      StringTokenizer st = new StringTokenizer(val, "=,;", true);
      String name = null;
      while (st.hasMoreTokens()) {
         String tok = st.nextToken();
         if ("=".equals(tok) || ",".equals(tok))
            continue;
         if (";".equals(tok)) {
            name = null;
            continue;
         }
         // The first token after a ';' is the name; later ones become parameters, e.g. BYDAY=MO
         // and BYDAY=TU.
         if (name == null)
            name = tok;
         else
            addParameter(new Parameter(name, tok));
      }
   }
}
