/*
 * Crashes a fresh thread with an uncaught throwable, lets the default handler installed by the app
 * write its log and exit, then opens ErrorLog and reads the text it shows. A security manager
 * refuses System.exit by throwing and counts the attempt, so the JVM survives. The previous
 * manager is put back in finally. Both a RuntimeException and an Error must appear in the log.
 */
package com.dalvolin.husubao.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.manager.CrashHandler;
import com.dalvolin.husubao.ui.ErrorLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    /** Keeps the test JVM alive: the handler ends the process with System.exit. */
    private static final class NoExit extends SecurityManager {
        /**
         * Written on the crashing thread and read by the test thread after join.
         */
        volatile int exits;

        /**
         * Every other permission is allowed, so only exiting is affected.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            exits++;
            // Throwing is what stops the exit; the exception ends up on the crashing thread, not
            // the test thread.
            throw new SecurityException("exit " + status);
        }
    }

    private static String crashAndReadLog(final Throwable crash) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        // Installed by the application at start (the error-log setting is on by default).
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // Restored in finally, so later tests in the same JVM run under the original manager even
        // if an assertion fails.
        SecurityManager previous = System.getSecurityManager();
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Thread.run cannot throw checked exceptions, so callers must pass an Error or
                    // a RuntimeException for these casts.
                    if (crash instanceof Error) {
                        throw (Error) crash;
                    }
                    throw (RuntimeException) crash;
                }
            };
            thread.start();
            // The handler runs on the crashing thread; join waits for it to finish before the exit
            // count is checked.
            thread.join();
            // The handler shut the app down.
            assertEquals(1, noExit.exits);
        } finally {
            System.setSecurityManager(previous);
        }
        // Built only after the crash, so it reads the log the handler has just written.
        ErrorLog screen = Robolectric.buildActivity(ErrorLog.class).setup().get();
        return ((TextView) screen.findViewById(R.id.text_content)).getText().toString();
    }

    @Test
    public void anUncaughtExceptionLeavesTheErrorLogThatErrorLogShows() throws Exception {
        String log = crashAndReadLog(new IllegalStateException("崩溃一"));
        assertTrue(log, log.contains("java.lang.IllegalStateException: 崩溃一"));
    }

    @Test
    public void anUncaughtErrorIsLoggedToo() throws Exception {
        String log = crashAndReadLog(new StackOverflowError("崩溃二"));
        assertTrue(log, log.contains("java.lang.StackOverflowError: 崩溃二"));
    }
}
