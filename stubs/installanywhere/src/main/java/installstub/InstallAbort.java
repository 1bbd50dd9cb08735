/*
 * Part of the stand-in for the installer host (see Installer): the end of an installation asked
 * for by abortInstallation. It is neither an Exception nor an Error, so the custom code's own
 * catch blocks let it pass up to the runner, which ends the run with its exit code.
 */
package installstub;

final class InstallAbort extends Throwable {

    private static final long serialVersionUID = 1L;

    final int exitCode;

    InstallAbort(int exitCode) {
        super("installation aborted with exit code " + exitCode, null, false, false);
        this.exitCode = exitCode;
    }

    /** Throws the abort from a method that cannot declare it (the proxies' abortInstallation). */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException raise(Throwable t) throws T {
        throw (T) t;
    }
}
