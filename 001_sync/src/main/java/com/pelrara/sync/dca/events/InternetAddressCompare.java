/*
 * Orders address strings by the internet addresses that AddressCacheManager resolves them to,
 * comparing the resolved strings with String.compareTo.
 */
package com.pelrara.sync.dca.events;

import com.pelrara.sync.util.AddressCacheManager;

import java.util.Comparator;

final class InternetAddressCompare implements Comparator<String> {
      public String toString() {
         return "InternetAddressCompare";
      }

      public int compare(String o1, String o2) {
         o1 = AddressCacheManager.getInstance().getInternetAddress(o1, false, true, false, false, "InternetAddressCompare");
         o2 = AddressCacheManager.getInstance().getInternetAddress(o2, false, true, false, false, "InternetAddressCompare");
         // An address that resolves to null sorts before any resolved one, and two null results
         // compare equal: null against "a@x" gives -1.
         if (null == o1) {
            return null == o2 ? 0 : -1;
         } else {
            return null == o2 ? 1 : o1.compareTo(o2);
         }
      }
   }
