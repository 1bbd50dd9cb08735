/*
 * Starts the sync server through static calls: it creates the session manager, initializes the
 * specific field cache, notifies the external routine hook, sets the started flag and registers
 * the duplicate checkers named in configuration. Any failure is logged and rethrown as an
 * UnrecoverableError. Because the flag is set before registration, a failure in that last step
 * still leaves isStarted returning true.
 */
package com.pelrara.sync.TSS.AppSrv;

import com.pelrara.sync.TSS.CoreEngine.DuplicateCheckerFactory;
import com.pelrara.sync.TSS.CoreEngine.SpecificFieldCache;
import com.pelrara.sync.TSS.ExtRoutine.ExtRoutine;
import com.pelrara.sync.TSS.Util.UnrecoverableError;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionMgr;

public final class SIServer
{
	private static boolean m_started = false;

	public static SessionMgr sessionMgr;

	public static void start()
	{
		try
		{
			sessionMgr = new SessionMgr();
			// Initialize the specific field cache early at startup.
			SpecificFieldCache.init();

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.AppSrv", "SIServer", "start", 51, 0, "Email alarm service has been created.");
			}

			ExtRoutine.get().serverStarted();

			m_started = true;
			DuplicateCheckerFactory.get().registerDuplicateCheckers(Configuration.NTS_TSS_REGISTER_DUPLICATE_CHECKERS.getString());	
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.AppSrv", "SIServer", "start", 58, 0, "Truesync Server started.  DuplicateCheckerFactory=" + DuplicateCheckerFactory.get());
			}
		}
		catch (UnrecoverableError ure)
		{
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.AppSrv", "SIServer", "start", 67, 0, ure);
			}
			// Wrapped again so the message marks the failure as coming from startup, with the
			// original error kept as the cause.
			throw new UnrecoverableError("Unrecoverable error starting TrueSync Server e=" + ure.getMessage(), ure);
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.AppSrv", "SIServer", "start", 62, 0, e);
			}
			throw new UnrecoverableError("Cannot start TrueSync Server e=" + e.getMessage(), e);
		}
	}

	public static void queueThreadPoolWork(Runnable r)
	{
		// Runs the work on the calling thread and returns only after it finishes.
		r.run();
	}

	public static boolean isStarted()
	{
		return m_started;
	}
}
