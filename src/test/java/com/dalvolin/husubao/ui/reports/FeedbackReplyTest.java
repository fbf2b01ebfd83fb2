/*
 * Checks, against a local ManagerServer, that a feedback reply waiting on the server reaches the
 * main page as an unread-reply dialog, and that confirming the dialog opens Feedback and clears
 * the unread state. Each test gets a fresh server on a free port, and its URL is handed to
 * VersionChecker before any activity starts. The server is stopped after each test. The test walks
 * the real launch path: AppStart, then the activity AppStart starts next, then the dialog's
 * confirm button.
 */
package com.dalvolin.husubao.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.FeedbackManager;
import com.dalvolin.husubao.thread.VersionChecker;
import com.dalvolin.husubao.ui.AppStart;
import com.dalvolin.husubao.ui.Feedback;
import com.dalvolin.husubao.ui.MainActivity;
import com.dalvolin.husubao.utils.Utils;
import com.dalvolin.standin.ManagerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeedbackReplyTest {

    private ManagerServer server;

    @Before
    public void startServer() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
        // can take that port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // Set before the server starts and before any activity runs, so every manager request in
        // the test goes to this server.
        VersionChecker.setManagerUrl("http://localhost:" + port);
        server = new ManagerServer(null).start(port);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the first shown dialog that is still showing and whose text_mess view holds the
     * unread-reply text, or null; dialogs without that view are skipped.
     */
    private static Dialog unreadDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(R.id.text_mess);
            if (dialog.isShowing() && text != null && "您的反馈有了新的回复，快去看看吧".equals(text.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void replyFromServerShowsUnreadDialogOnMainPageThatOpensFeedback() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppSettings.getInstance().setFirstEnterMain(false);
        // The reply is keyed by the value Utils.getIMSI() returns, so it is filed under this
        // device's identity as the app reports it.
        server.addReply(Utils.getIMSI(), UUID.randomUUID(), "已修复，请更新到最新版本");

        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        // Advancing the main looper's clock by a second runs AppStart's timed work, after which it
        // has started the next activity read below.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent next = shadowOf(start).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Dialog dialog = null;
        // The reply is fetched off the main thread, so each round sleeps in real time and then
        // idles the looper; at most 200 rounds of 50 ms, about 10 s, pass before the assertion
        // fails.
        for (int i = 0; i < 200 && dialog == null; ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = unreadDialog();
        }
        assertNotNull(dialog);

        dialog.findViewById(R.id.button_confirm).performClick();
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Feedback.class.getName(), feedback.getComponent().getClassName());
        // Building the Feedback screen is the step expected to clear the unread flag, which is
        // checked right after its setup.
        Robolectric.buildActivity(Feedback.class, feedback).setup();
        assertFalse(FeedbackManager.Holder.INSTANCE.hasUnread());
    }
}
