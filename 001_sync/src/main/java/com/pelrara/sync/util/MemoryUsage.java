/*
 * Builds text reports of JVM heap use, and of native memory use when the native layer reports it,
 * for logging or diagnostics. getMemoryUsage writes a multi-line summary and
 * getMemoryUsageSingleLine writes the same figures on one line. Both read byte counts from
 * Runtime, round them to whole MB, and add the NativeMemory object from Dispatch only when it is
 * non-null. In verbose mode the singleton's getMemoryUsageDetail report goes in front of the
 * summary. That report walks the java.lang.management beans for memory pools, collectors, the JIT
 * compiler, the OS, threads, the runtime and memory managers. The percent and byte helpers give
 * the same Runtime figures as plain numbers.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class MemoryUsage
{
    /**
     * Shared formatter that prints thread CPU and user times in seconds; the static block below
     * fixes it to exactly three decimals, so 2.5 prints as 2.500.
     */
    private static final NumberFormat numFmter = NumberFormat.getInstance();
    /**
     * Added to a byte count before dividing by ONEMEG so that the truncating cast rounds to the
     * nearest MB: 1,572,864 bytes (1.5 MB) plus 524,288 gives 2,097,152, which yields 2, while 1.4
     * MB yields 1.
     */
    public static final double HALFMEG = (512*1024);
    public static final double ONEMEG = (1024*1024);

    static {
        numFmter.setMaximumFractionDigits(3);
        numFmter.setMinimumFractionDigits(3);
    }

	/**
	 * Eager singleton; it exists because getMemoryUsageDetail and its helpers are instance methods
	 * that the static entry point needs to reach.
	 */
	private static MemoryUsage memoryUsage = new MemoryUsage();


	public static MemoryUsage getInstance() {
	  return memoryUsage;
	}



	/**
	 * Returns the multi-line summary; with verbose set, the full management-bean detail is placed
	 * first, followed by a newline.
	 */
	public static String getMemoryUsage(boolean verbose)
	{
		StringBuilder sb = new StringBuilder(400);

		// Java memory usage
		long maxMem = Runtime.getRuntime().maxMemory();
		long maxMemMB = (long)((maxMem * 1.0 + HALFMEG) / ONEMEG);  // rounds up or down

		long totalMem = Runtime.getRuntime().totalMemory();
		long totalMemMB = (long)((totalMem * 1.0 + HALFMEG) / ONEMEG);  // rounds up or down

		// Used heap is committed heap minus its free part, not the maximum heap size.
		long currentJavaMem = getJavaCurrentMemory();
		long currentJavaMemMB = (long)((currentJavaMem * 1.0 + HALFMEG) / ONEMEG);  // rounds up or down

		// Available counts memory the heap can still grow into, so it can exceed
		// Runtime.freeMemory. The MB figure is taken from the already rounded values, so it can
		// differ by one MB from rounding availMem directly.
		long availMem = maxMem - currentJavaMem;
		long availMemMB = maxMemMB - currentJavaMemMB;

		// Rounded to the nearest percent: with a 1024 MB max and 256 MB used, 768/1024 is 0.75,
		// and 75 + 0.5 truncates to 75. The used percentage printed below is 100 minus this, so
		// the two always add to 100.
		long maxAvailablePct 	= (long)((availMem * 1.0 / (maxMem * 1.0)) * 100 + .5);

		// May be null when no native figures are available; every native section below is then
		// left out of the report.
		NativeMemory nativeMemory = Dispatch.getNativeAccess().getCMemoryUsage();

		sb.append("\nJava Memory Usage").append("\n\tMax Total \t").append(maxMemMB).append(" MB")
			.append("\n\tCurrent Total Allocated \t").append(totalMemMB).append(" MB")
			.append("\n\tAvailable \t\t").append(availMemMB).append(" MB")
			.append(" (").append(maxAvailablePct).append(" percent of Max Total)")
			.append("\n\tUsed \t" ).append(currentJavaMemMB).append(" MB")
			.append(" (").append(100 - maxAvailablePct).append(" percent of Max Total)\n");

		if (null != nativeMemory)
			sb.append(nativeMemory.toString());

		sb.append("Current Usage").append("\n\tJava \t\t").append(currentJavaMemMB).append(" MB\n");

		if (null != nativeMemory)
			sb.append("\tC \t\t").append(nativeMemory.getMemUsage()).append(" MB\n");

	    // Both inserts go at index 0, so the newline is inserted first and the detail is then put
	    // before it, leaving the detail, a newline and then the summary.
	    if (verbose) {
            sb.insert(0, '\n');
            sb.insert(0, MemoryUsage.getInstance().getMemoryUsageDetail());
        }

		return sb.toString();
	}

	/**
	 * Uses the same figures as getMemoryUsage, but prints "N/A" for the C usage when no native
	 * figures exist and never includes the verbose detail.
	 */
	public static String getMemoryUsageSingleLine()
	{
		StringBuilder sb = new StringBuilder(400);

		// Java memory usage
		long maxMem = Runtime.getRuntime().maxMemory();
		long maxMemMB = (long)((maxMem * 1.0 + HALFMEG) / ONEMEG);  // rounds up or down

		long totalMem = Runtime.getRuntime().totalMemory();
		long totalMemMB = (long)((totalMem * 1.0 + HALFMEG) / ONEMEG);  // rounds up or down

		long currentJavaMem = getJavaCurrentMemory();
		long currentJavaMemMB = (long)((currentJavaMem * 1.0 + HALFMEG) / ONEMEG);  // rounds up or down

		long availMem = maxMem - currentJavaMem;
		long availMemMB = maxMemMB - currentJavaMemMB;

		long maxAvailablePct 	= (long)((availMem * 1.0 / (maxMem * 1.0)) * 100 + .5);

		NativeMemory nativeMemory = Dispatch.getNativeAccess().getCMemoryUsage();

		// The brace opened here is closed by the text appended at the end of the chain below, with
		// the native single-line text following after it.
		sb.append("Current Usage Java={").append(currentJavaMemMB).append(" MB C=");

		if (null != nativeMemory)
			sb.append(nativeMemory.getMemUsage());
		else
			sb.append("N/A");

		sb.append(" MB  Java Memory Usage Max Total=").append(maxMemMB).append(" MB")
			.append(" Current Total=").append(totalMemMB).append(" MB")
			.append(" Free=").append(availMemMB).append(" MB")
			.append(" (").append(maxAvailablePct).append(" percent of Max Total)")
			.append(" Allocated=" ).append(currentJavaMemMB).append(" MB")
			.append(" (").append(100 - maxAvailablePct).append(" percent of Max Total)} ");

		if (null != nativeMemory)
			sb.append(nativeMemory.toStringSingleLine());

		return sb.toString();
	}

	/**
	 * Counts free committed memory plus the room still left to grow: with max 1000, total 400 and
	 * free 100, (100 + 600) / 1000 gives 70. The int cast truncates rather than rounds.
	 */
	public static int percentFree2MaxMemory()
	{
		float freeMem = Runtime.getRuntime().freeMemory();
		float totalMem = Runtime.getRuntime().totalMemory();
		float maxMem = Runtime.getRuntime().maxMemory();

		// freeMem = free space in total memory managed (committed) by VM + VM can expand by (maxMem - totalMem)
		// so percentFree is a calculation of how far the VM can expand beyond it's current committed memory
		return (int)(((freeMem + maxMem - totalMem) / maxMem) * 100);
	}

	/**
	 * Used committed memory against the maximum: with the same 400 total and 100 free, 300 / 1000
	 * gives 30. Because both this and percentFree2MaxMemory truncate, the two can sum to 99.
	 */
	public static int percentUse2MaxMemory()
	{
		float freeMem = Runtime.getRuntime().freeMemory();
		float totalMem = Runtime.getRuntime().totalMemory();
		float maxMem = Runtime.getRuntime().maxMemory();

		return (int)(((totalMem - freeMem) / maxMem) * 100);
	}

	/**
	 * Maximum heap minus used heap, so it includes memory the JVM has not committed yet.
	 */
	public static long getJavaAvailableMemory()
	{
		return Runtime.getRuntime().maxMemory() - getJavaCurrentMemory();
	}

	public static long getJavaFreeMemory()
	{
		return Runtime.getRuntime().freeMemory();
	}

	public static long getJavaCurrentMemory()
	{
		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	}

	/**
	 * Builds the detail report in this order: one line per memory pool, one per garbage collector,
	 * JIT, OS, then thread data, followed by runtime, memory manager and pool sections appended by
	 * the helpers.
	 */
	private String getMemoryUsageDetail()
	{
		StringBuilder retStr = new StringBuilder(256);

		List<MemoryPoolMXBean> memPools =
			 ManagementFactory.getMemoryPoolMXBeans();

		// Report on java memory, thru the MXBean facility.
		CompilationMXBean compilationBeam = ManagementFactory.getCompilationMXBean();
		List<GarbageCollectorMXBean> garbagePool = ManagementFactory.getGarbageCollectorMXBeans();
		OperatingSystemMXBean osBeam = ManagementFactory.getOperatingSystemMXBean();
		ThreadMXBean threadBeam = ManagementFactory.getThreadMXBean();

		for( int i=0; i<memPools.size(); i++ )
		{
			StringBuilder sb = new StringBuilder(150);

			sb.append( "Java Mem(" ).append( i ).append( ") " );

			MemoryPoolMXBean memBeam = memPools.get( i );

			// Each getter has its own try so that an unsupported attribute skips only itself. The
			// label is appended before the getter runs, so a throwing getter leaves its label with
			// no value.
			try
			{
				sb.append( "Threshold=" ).append( memBeam.getCollectionUsageThreshold() );
			}
			catch( UnsupportedOperationException e ){}

			try
			{
				sb.append( " Threshold.Count=" ).append( memBeam.getCollectionUsageThresholdCount() );
			}
			catch( UnsupportedOperationException e ){}

			try
			{
				sb.append( " Name=" ).append( memBeam.getName() );
			}
			catch( UnsupportedOperationException e ){}

			try
			{
				// Manager names are appended space-separated with no label of their own.
				String[] names = memBeam.getMemoryManagerNames();
				for( int j=0; j<names.length; j++ )
				{
					sb.append( ' ' ).append( names[j] );
				}
			}
			catch( UnsupportedOperationException e ){}

			try
			{
				sb.append( " Usage=" ).append( memBeam.getUsage() );
			}
			catch( UnsupportedOperationException e ){}

			try
			{
				sb.append( " Type=" ).append( memBeam.getType() );
			}
			catch( UnsupportedOperationException e ){}

			try
			{
				sb.append( " CollectionUsage=" ).append( memBeam.getCollectionUsage() );
			}
			catch( UnsupportedOperationException e ){}

			try
			{
				sb.append( " UsageThreshold=" ).append( memBeam.getUsageThreshold() );
			}
			catch( UnsupportedOperationException e ){}

                retStr.append(sb).append('\n');
			}

		// garbageCollector
		for( int i=0; i<garbagePool.size(); i++ )
		{
			StringBuilder sbGarbage = new StringBuilder("Java Mem Garbage(").append(i).append(") ");

			GarbageCollectorMXBean garbageBeam = garbagePool.get(i);

			try {
				sbGarbage.append(" Names=").append(garbageBeam.getName());
			} catch (UnsupportedOperationException e) { }

			try {
				sbGarbage.append(" CollectionCount=").append(garbageBeam.getCollectionCount());
			} catch (UnsupportedOperationException e) { }

			try {
				sbGarbage.append(" CollectionTimet=").append(garbageBeam.getCollectionTime());
			} catch (UnsupportedOperationException e) { }

			try {
				String[] names = garbageBeam.getMemoryPoolNames();
				// Each pool name is tagged with the collector index i, so all names of one
				// collector carry the same number.
				for(int j=0; j<names.length; j++ )
					sbGarbage.append(" MemoryPoolNames(").append(i)
							.append(") Name=").append(names[j]);
			} catch (UnsupportedOperationException e) { }

                retStr.append(sbGarbage).append('\n');
			}

		//JITMBeam
		StringBuilder sbCompilation = new StringBuilder(100);

		sbCompilation.append( "Java Mem compilationBeam " );

		try
		{
			sbCompilation.append( " Name=" ).append( compilationBeam.getName() );
		}
		catch( UnsupportedOperationException e ){}

		try
		{
			sbCompilation.append( " TotalCompilationTime=" ).append( compilationBeam.getTotalCompilationTime() );
		}
		catch( UnsupportedOperationException e ){}

		retStr.append(sbCompilation).append('\n');

		// OperationSystemMXBean
		StringBuilder sbOSBean = new StringBuilder("Java Mem OS Beam");

		try {
			sbOSBean.append(" Names=").append(osBeam.getName());
		} catch (UnsupportedOperationException e) { }

		try {
			sbOSBean.append(" Arch=").append(osBeam.getArch());
		} catch (UnsupportedOperationException e) { }

		try {
			sbOSBean.append(" AvailableProcessors=").append(osBeam.getAvailableProcessors());
		} catch (UnsupportedOperationException e) { }

		try {
			sbOSBean.append(" SystemLoadAverage=").append(osBeam.getSystemLoadAverage());
		} catch (UnsupportedOperationException e) { }

		try {
			sbOSBean.append(" osBeam.getVersion=").append(osBeam.getVersion());
		} catch (UnsupportedOperationException e) { }

		retStr.append(sbOSBean).append('\n');


		// ThreadMBeam
		StringBuilder sbThreadBeam = new StringBuilder(500);
		sbThreadBeam.append("Java Mem Thread Beam");

		try {
			sbThreadBeam.append(" CurrentThreadCpuTime=").append(threadBeam.getCurrentThreadCpuTime());
		} catch (UnsupportedOperationException e) { }

		try {
			sbThreadBeam.append(" getCurrentThreadUserTime=").append(threadBeam.getCurrentThreadUserTime());
		} catch (UnsupportedOperationException e) { }

		try {
			sbThreadBeam.append(" DaemonThreadCount=").append(threadBeam.getDaemonThreadCount());
		} catch (UnsupportedOperationException e) { }

		try {
			sbThreadBeam.append(" PeakThreadCount=").append(threadBeam.getPeakThreadCount());
		} catch (UnsupportedOperationException e) { }

		try {
			sbThreadBeam.append(" ThreadCount=").append(threadBeam.getThreadCount());
		} catch (UnsupportedOperationException e) { }

		sbThreadBeam.append(" isCurrentThreadCpuTimeSupported=").append(threadBeam.isCurrentThreadCpuTimeSupported());

		sbThreadBeam.append(" isThreadCpuTimeEnabled=").append(threadBeam.isThreadCpuTimeEnabled());

		sbThreadBeam.append(" isThreadCpuTimeSupported=").append(threadBeam.isThreadCpuTimeSupported());

		sbThreadBeam.append(" isObjectMonitorUsageSupported=").append(threadBeam.isObjectMonitorUsageSupported());

		sbThreadBeam.append(" isSynchronizerUsageSupported=").append(threadBeam.isSynchronizerUsageSupported());

		sbThreadBeam.append(" isThreadContentionMonitoringEnabled=")
		            .append(threadBeam.isThreadContentionMonitoringEnabled());

		sbThreadBeam.append(" isThreadContentionMonitoringSupported=")
		            .append(threadBeam.isThreadContentionMonitoringSupported());

		// The count, the id array and the info array come from three separate calls, so they can
		// disagree when threads start or end between them.
		int totalThreadCount = threadBeam.getThreadCount();
		long[] threadIds = threadBeam.getAllThreadIds();
		ThreadInfo[] threadInfo = threadBeam.getThreadInfo(threadIds);

		sbThreadBeam.append('\n');
		// threads may end between the count and the info snapshot
		for( int iThreadCount=0; iThreadCount < totalThreadCount && iThreadCount < threadInfo.length; iThreadCount++ )
		{
			// getThreadInfo returns a null entry for an id whose thread is no longer alive, and
			// that entry is skipped.
			if( null == threadInfo[iThreadCount] )
			{
				continue;
			}

			// generally accepted truth is stack traces run bottom-up.
			StackTraceElement[] stackTrcElts = threadInfo[iThreadCount].getStackTrace();

			// hope it runs bottom up, so get last entry
			String currentLocation = null;
			if( null != stackTrcElts && stackTrcElts.length > 0 )
			{
				// Element 0 of a stack trace is the most recent call, so the last element taken
				// here is the oldest frame of the thread.
				currentLocation = stackTrcElts[ stackTrcElts.length-1 ].toString();
			}

			sbThreadBeam.append( "Thread[" );
			sbThreadBeam.append( iThreadCount ).append( "] Name=" ).append( threadInfo[iThreadCount].getThreadName() );

			if( null != currentLocation )
			{
				sbThreadBeam.append(" Where=").append(currentLocation);
			}
			// getThreadCpuTime reports nanoseconds, so dividing by 1e9 gives seconds:
			// 2,500,000,000 ns prints as 2.500. The id comes from threadIds at the same index as
			// threadInfo, which relies on getThreadInfo keeping the input order.
			sbThreadBeam.append(" CpuTimeSecs=")
						.append(numFmter.format(
								threadBeam.getThreadCpuTime(threadIds[iThreadCount]) / 1000000000.0));

			sbThreadBeam.append( " UserTimeSecs=" )
						.append( numFmter.format( threadBeam.getThreadUserTime( threadIds[iThreadCount] ) / 1000000000.0 ) );

			sbThreadBeam.append( " Block(Count,Time)=" )
						.append( threadInfo[iThreadCount].getBlockedCount() )
						.append( ", " )
						.append( threadInfo[iThreadCount].getBlockedTime() );

			sbThreadBeam.append( " Wait(Count,Time)=" )
						.append( threadInfo[iThreadCount].getWaitedCount() )
						.append( ", " )
						.append( threadInfo[iThreadCount].getWaitedTime() );

			sbThreadBeam.append( " isNative=" ).append( threadInfo[iThreadCount].isInNative() );
			sbThreadBeam.append( " isSuspended=" ).append( threadInfo[iThreadCount].isSuspended() );

			// Lock name and owner name are null, and the owner id is -1, when the thread is not
			// blocked on or waiting for a lock.
			sbThreadBeam.append( " LockName=" ).append( threadInfo[iThreadCount].getLockName() );
			sbThreadBeam.append( " LockOwnerId=" ).append( threadInfo[iThreadCount].getLockOwnerId() );
			sbThreadBeam.append( " LockOwnerName=" ).append( threadInfo[iThreadCount].getLockOwnerName() );

			sbThreadBeam.append( " toString=" ).append( threadInfo[iThreadCount].toString() );
		}
		retStr.append(sbThreadBeam).append('\n');

		// write out the runtime, memory usages, java.lang.management, etc
		getRunTimeUsage(retStr);
		getMemoryManagerUsage(retStr);
		getMemoryPoolUsage(retStr);

		return retStr.toString();
	}

	private void getRunTimeUsage(StringBuilder retStr)
	{
		// Java Runtime Information
		RuntimeMXBean runTimeMXBean = ManagementFactory.getRuntimeMXBean();

		retStr.append("\nRuntime Name=").append(runTimeMXBean.getName());
		retStr.append(" Spec Name=").append(runTimeMXBean.getSpecName());
		// The start time is epoch milliseconds, so Date shows it as a calendar time. The uptime is
		// a duration in milliseconds, so the Date prints it as that span after the epoch.
		retStr.append(" StartTime=").append(new Date(runTimeMXBean.getStartTime()));
        retStr.append(" Up Time=").append(new Date(runTimeMXBean.getUptime())).append('\n');
	}

	private void getMemoryManagerUsage(StringBuilder retStr)
	{
		// Memory Management Information
		List<MemoryManagerMXBean> memMgmtMXBeans = ManagementFactory.getMemoryManagerMXBeans();

		// Writes one line per memory manager, then its pool names, each indented on its own line.
		for (int i = 0; i < memMgmtMXBeans.size(); i++)
		{
			MemoryManagerMXBean memMgrBean = memMgmtMXBeans.get(i);

			retStr.append("\nMem Mgmt Bean=").append(memMgrBean.toString());
			retStr.append(" Name=").append(memMgrBean.getName());
			retStr.append(" isValid=").append(memMgrBean.isValid());

			String memPoolNames[] = memMgrBean.getMemoryPoolNames();
			for (int j=0; j<memPoolNames.length; j++)
				retStr.append("\n\tName[").append(j).append("]=").append(memPoolNames[j]);
		}

		retStr.append('\n');
	}

	private void getMemoryPoolUsage(StringBuilder retStr)
	{
		// Memory Pool Information
		java.lang.management.MemoryUsage memUsage;
		List<MemoryPoolMXBean> memPoolBeans = ManagementFactory.getMemoryPoolMXBeans();

		// The loop stops at once if the bean list is null.
		for (int i = 0; null != memPoolBeans && i < memPoolBeans.size(); i++)
		{

			MemoryPoolMXBean memPoolBean = memPoolBeans.get(i);

			retStr.append("\nMemory Pool Bean=").append(memPoolBean.toString());
			retStr.append(" Name=").append(memPoolBean.getName());
			retStr.append(" isValid=").append(memPoolBean.isValid());

			// Both appends share one try: if the threshold count is unsupported, the usage
			// threshold is skipped too, the label " Collection Usage Count=" stays without a
			// value, and the exception is only logged at FINEST.
			try
			{
				retStr.append(" Collection Usage Count=").append(memPoolBean.getCollectionUsageThresholdCount());
				retStr.append(" usage Threshold=").append(memPoolBean.getUsageThreshold());
			}
			catch (UnsupportedOperationException unsupportedOpEx)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "MemoryUsage", "getMemoryPoolUsage", 567, 0, unsupportedOpEx.toString());
				}
			}

			// getCollectionUsage returns null for pools that do not support it, and the null check
			// leaves the field out for them.
			memUsage = memPoolBean.getCollectionUsage();
			if (null != memUsage)
				retStr.append(" Mem Usage=").append(memUsage);

			String memMgrNames[] = memPoolBean.getMemoryManagerNames();
			for (int j=0; (null != memMgrNames && j<memMgrNames.length); j++)
				retStr.append("\n\tMem Mgr Name[").append(j).append("]=").append(memMgrNames[j]);
		}

		retStr.append('\n');
	}
}
