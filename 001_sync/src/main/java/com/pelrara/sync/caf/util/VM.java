package com.pelrara.sync.caf.util;

import com.pelrara.sync.logging.XLog;

import java.lang.reflect.Method;

/**
 * Utility class for dumping java VM information.
 */
public final class VM
{
	/**
	 * Default constructor
	 */
	private VM()
	{
	}
	
	/**
	 * Does a Java HeapDump.
	 * @param isXLogAllowed if true, use XLog
	 */
	public static void heapDump(boolean isXLogAllowed)
	{
		callDump("HeapDump", isXLogAllowed);
	}

	/**
	 * Does a Java Dump.
	 * @param isXLogAllowed if true, use XLog
	 */
	public static void javaDump(boolean isXLogAllowed)
	{
		callDump("JavaDump", isXLogAllowed);
	}

	/**
	 * Does a System Dump.
	 * @param isXLogAllowed if true, use XLog
	 */
	public static void systemDump(boolean isXLogAllowed)
	{
		callDump("SystemDump", isXLogAllowed);
	}

	/**
	 * Calls a static dump method of com.ibm.jvm.Dump by reflection.
	 * @param methodName name of the dump method to call
	 * @param isXLogAllowed if true, use XLog
	 */
	private static void callDump(String methodName, boolean isXLogAllowed)
	{
		if(isXLogAllowed && XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.caf.util", "VM", "callDump", 43, 0, methodName);
		}
    	long sTime = System.currentTimeMillis();
    	try
		{
    		// The class is looked up by name, so this compiles and runs on any VM; where it is
    		// absent, only the ClassNotFoundException branch runs.
    		Class<?> clazz = Class.forName("com.ibm.jvm.Dump");
			Method method = clazz.getMethod(methodName);
			// The dump methods are static, so the receiver passed to invoke is ignored.
			method.invoke(clazz);
		}
		catch(ClassNotFoundException e)
		{
			// Without XLog the failure still reaches standard output, so a missing dump facility
			// is never fully silent.
			if(isXLogAllowed)
			{
    			if(XLog.isLoggable(XLog.INFO))
    			{
    				XLog.zIMPLinfo("com.pelrara.sync.caf.util", "VM", "callDump", 59, 0, e);
    			}
			}
			else
			{
				System.out.println("com.ibm.jvm.Dump not found");
			}
    	}
		catch(Exception e)
		{
			if(isXLogAllowed)
			{
    			if(XLog.isLoggable(XLog.SEVERE))
    			{
    				XLog.zIMPLerror("com.pelrara.sync.caf.util", "VM", "callDump", 70, 0, e);
    			}
			}
			else
			{
				e.printStackTrace();
			}
		}
		// The elapsed time is logged even when the dump failed.
		if(isXLogAllowed && XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.caf.util", "VM", "callDump", 80, 0, methodName, (System.currentTimeMillis() - sTime) + "ms");
		}
    }
}
