package com.pelrara.sync.dca.events;

import com.pelrara.sync.util.AddressCacheManager;

import java.util.Comparator;

/**
 * Compares two addresses by their canonical names, so one person written as an internet
 * address on one side and as a Notes name on the other compares equal.
 */
final class CanonicalNameCompare implements Comparator<String> {
      public String toString() {
         return "CanonicalNameCompare";
      }

      /**
       * Addresses are compared after mapping to canonical names, ignoring case; a null name sorts
       * before any other, and two nulls are equal.
       */
      public int compare(String o1, String o2) {
         // Both names are mapped through the address cache on every call, so a sort does two
         // look-ups per comparison. The mapped names are then compared ignoring case.
         o1 = AddressCacheManager.getInstance().getCanonicalName(o1, false, "CanonicalNameCompare");
         o2 = AddressCacheManager.getInstance().getCanonicalName(o2, false, "CanonicalNameCompare");
         if (null == o1) {
            return null == o2 ? 0 : -1;
         } else {
            return null == o2 ? 1 : o1.compareToIgnoreCase(o2);
         }
      }
   }
