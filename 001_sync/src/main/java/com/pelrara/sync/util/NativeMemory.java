/*
 * Holds one snapshot of memory figures, in MB by the output text, set through the constructor, and
 * turns them into a usage percentage and two text forms. The constructor fixes the allocated
 * amount, either as given or derived from the virtual figures. The setters can change the other
 * figures later, and that changes what getPctUsage and the text methods report. Both text methods
 * call getPctUsage, so they share its rules for choosing the base of the percentage.
 */
package com.pelrara.sync.util;

import java.text.NumberFormat;

/**
 * Encapsulates an allocation of native (C language) memory and provides utility methods for calculating 
 * this allocation relative to the system memory.  
 */

public class NativeMemory 
{
   /**
    * Lowest base, in MB, that getPctUsage uses when the smaller of total virtual and total
    * physical is zero.
    */
   private static final long TWO_GIG_MB = 2048;
   
   private long memoryLoad =	0;
   private long totalPhys =	0;
   private long availPhys =	0;
   private long totalPageFile =	0;
   private long availPageFile =	0;
   private long totalVirtual =	0;
   private long availVirtual =	0;
   /**
    * Final, unlike the other figures, so it keeps the value chosen in the constructor even if
    * setters later change the virtual figures.
    */
   private final long memUsage;
   /**
    * Shared formatter, fixed by the static block below to exactly three fraction digits.
    */
   private static final NumberFormat numFmter = NumberFormat.getInstance();
   static	{
      numFmter.setMaximumFractionDigits(3);
      numFmter.setMinimumFractionDigits(3);
   }
   
   public NativeMemory(	long _memoryLoad,
	 		long _totalPhys,
			long _availPhys,
			long _totalPageFile, 
			long _availPageFile,
			long _totalVirtual, 
			long _availVirtual,
			long _memUsage)
   {
      memoryLoad = _memoryLoad;
      totalPhys = _totalPhys;
      availPhys = _availPhys;
      totalPageFile = _totalPageFile;
      availPageFile = _availPageFile;
      totalVirtual = _totalVirtual;
      availVirtual = _availVirtual;
      // A usage of zero means it is derived from the virtual figures: a total of 4096 with 3072
      // available gives 1024.
      if	(0 == _memUsage)
	 memUsage = totalVirtual - availVirtual;
      else
	 memUsage = _memUsage;
   }
   public long getMemoryLoad() {
      return memoryLoad;
   }
   public void setMemoryLoad(long memoryLoad) {
      this.memoryLoad = memoryLoad;
   }
   public long getTotalPhys() {
      return totalPhys;
   }
   public void setTotalPhys(long totalPhys) {
      this.totalPhys = totalPhys;
   }
   public long getAvailPhys() {
      return availPhys;
   }
   public void setAvailPhys(long availPhys) {
      this.availPhys = availPhys;
   }
   public long getTotalPageFile() {
      return totalPageFile;
   }
   public void setTotalPageFile(long totalPageFile) {
      this.totalPageFile = totalPageFile;
   }
   public long getAvailPageFile() {
      return availPageFile;
   }
   public void setAvailPageFile(long availPageFile) {
      this.availPageFile = availPageFile;
   }
   public long getTotalVirtual() {
      return totalVirtual;
   }
   public void setTotalVirtual(long totalVirtual) {
      this.totalVirtual = totalVirtual;
   }
   public long getAvailVirtual() {
      return availVirtual;
   }
   public void setAvailVirtual(long availVirtual) {
      this.availVirtual = availVirtual;
   }
   public long getMemUsage() {
      return memUsage;
   }
   public int getPctUsage()
   {
      // This is the percent of total physical memory used by the process
      long cTotalAvailable = Math.min(totalVirtual, totalPhys);
      // The minimum is zero when either total is zero, for example when no virtual figure was
      // given; physical is then used, raised to 2048 if smaller, so a physical total of 0 gives a
      // base of 2048.
      if	(0 == cTotalAvailable)
      {
	 // Fall back to the physical memory, but assume at least 2 GB
	 cTotalAvailable = Math.max(TWO_GIG_MB, totalPhys);
      }
      // Integer math with the base divided by 100 first: virtual 8192, physical 4096 and usage
      // 1024 give a base of 4096, one percent of 40, and a result of 1024/40 = 25.
      int pctUsage = (int)(memUsage / (cTotalAvailable / 100)); 
      return	pctUsage;
   }
   
   /**
    *  Output the values in a one-line message format 
    */
   public String toStringSingleLine()
   {
	 StringBuilder sb = new StringBuilder(200);
	 sb.append("C Memory Usage={ ");
         // The virtual part is left out when its total is zero or negative; physical, allocation
         // and percent are always written.
         if	(totalVirtual > 0)
         {
	    sb.append("Virtual=").append(totalVirtual).append(" MB ");
         }
	 sb.append("Physical=").append(totalPhys);
	 sb.append(" MB Allocated=").append(memUsage).append(" MB (");
	 sb.append(getPctUsage()).append(" percent of Physical)}");
	 
	return	sb.toString();
   }
   @Override
   public String toString()
   {
	StringBuilder sb = new StringBuilder(200);
	sb.append("C Memory Usage\n");
        // Three layouts: the full block when a virtual total exists, only the allocation line when
        // just the usage is known, and otherwise the header alone.
        if	(totalVirtual > 0)
        {
	   sb.append("\tTotal Virtual \t").append(totalVirtual);
	   sb.append(" MB\n\tTotal Physical \t").append(totalPhys);
	   sb.append(" MB\n\tAllocated \t").append(memUsage).append(" MB (");
	   sb.append(getPctUsage()).append(" percent of Total Physical)\n");
        }
        else if  (memUsage > 0)
        	{
        	   sb.append("\tAllocated \t").append(memUsage).append(" MB (");
                   sb.append(getPctUsage()).append(" percent of Total Physical)\n");
        	}
	return	sb.toString();
   }
}
