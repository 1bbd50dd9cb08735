/*
 * Groups change counters by device name: each add appends to that device's list, which is created
 * on first use, so arrival order is kept.
 */
package com.pelrara.sync.TSS.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PrimeSyncChangeCounters {
   private final Map<String, List<ChangeCounter>> changeCounters = new HashMap<>();

   public void addChangeCounter(String deviceName, ChangeCounter cc) {
      List<ChangeCounter> aList = this.changeCounters.get(deviceName);
      if (aList == null) {
         List<ChangeCounter> newArray = new ArrayList<>(1);
         newArray.add(cc);
         this.changeCounters.put(deviceName, newArray);
      } else {
         aList.add(cc);
      }

   }

   /**
    * Returns the map's live key view rather than a copy, so later adds show up in it.
    */
   public Set<String> deviceNameSet() {
      return this.changeCounters.keySet();
   }

   public List<ChangeCounter> changeCounterList(String deviceName) {
      return this.changeCounters.get(deviceName);
   }
}
