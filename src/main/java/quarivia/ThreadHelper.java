/*
 * Installs a handler on the calling thread that logs any uncaught exception, with the thread's
 * name, through ConfigStore.logCrash; call it first in run.
 */
package quarivia;

/**
 * Set-up at the top of each worker thread: an uncaught exception is logged through the core.
 */
public class ThreadHelper {

    public static void init() {
        Thread.currentThread().setUncaughtExceptionHandler(
                (thread, e) -> ConfigStore.logCrash("FATAL,uncaught in " + thread.getName() + ": " + e));
    }
}
