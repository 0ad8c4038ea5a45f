/*
 * Receives exceptions that escape a thread's run method, through Java's uncaught-exception handler
 * interface.
 */
package garriRel.Debug;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    }
}
