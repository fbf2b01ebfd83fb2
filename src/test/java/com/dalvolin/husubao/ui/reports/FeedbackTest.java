/*
 * Exercises the Feedback screen's submit path against a local ManagerServer. A sent message
 * reaches /feedbackAdd as a protobuf UserFeedback, blank text is refused on the spot, and a
 * message that fails to send is kept in the screen's history. Setup points VersionChecker at a
 * fresh server on a free port, tells NetManager the connectivity changed, then builds the screen;
 * submit fills the three fields and clicks the button. Sending runs off the main thread, so the
 * tests poll in real time and idle the main looper to see the results.
 */
package com.dalvolin.husubao.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.FeedbackRecord;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.VersionChecker;
import com.dalvolin.husubao.ui.Feedback;
import com.dalvolin.standin.ManagerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private ManagerServer server;
    private Feedback screen;

    @Before
    public void openScreen() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        VersionChecker.setManagerUrl("http://localhost:" + port);
        server = new ManagerServer(null).start(port);
        // Called after the URL is set and the server is up, so the network manager picks up the
        // connection state before the screen is built.
        NetManager.getInstance().onConnectivityChange();
        screen = Robolectric.buildActivity(Feedback.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The app field is filled on every submit, so the content the server gets is the message, a
     * newline, '&' and the app name.
     */
    private void submit(String message) {
        ((EditText) screen.findViewById(R.id.feedback_msg)).setText(message);
        ((EditText) screen.findViewById(R.id.edit_add_support_app)).setText("微信");
        ((EditText) screen.findViewById(R.id.feedback_contact)).setText("qq 10001");
        screen.findViewById(R.id.feedback_submit).performClick();
    }

    @Test
    public void feedbackSentReachesTheServerAndIsThanked() throws Exception {
        // The record count is taken first so the test can check that a successful send leaves the
        // stored history unchanged.
        int before = FeedbackRecord.FeedbackRecordStore.INSTANCE.getRecords().size();
        submit("加速后网页打不开");
        // Polls the server's log of /feedbackAdd bodies every 100 ms, up to 100 times (about 10
        // s), stopping at the first body.
        for (int i = 0; i < 100 && server.received("/feedbackAdd").isEmpty(); ++i) {
            Thread.sleep(100);
        }
        List<byte[]> received = server.received("/feedbackAdd");
        assertEquals(1, received.size());
        // Each body is a serialized UserFeedback; its content joins the message and the app field
        // with '\n&' between them.
        Data.UserFeedback sent = Data.UserFeedback.parseFrom(received.get(0));
        assertEquals("加速后网页打不开\n&微信", sent.getContent());
        assertEquals("qq 10001", sent.getContact());

        // The submit button is enabled again once the reply is handled; idling the looper lets
        // that main-thread callback run, for at most 100 × 50 ms, about 5 s.
        for (int i = 0; i < 100 && !screen.findViewById(R.id.feedback_submit).isEnabled(); ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("感谢：网速大师已经收到您的意见， 我们会尽快回复您",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_mess)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.feedback_msg)).getText().toString());
        assertEquals(before, FeedbackRecord.FeedbackRecordStore.INSTANCE.getRecords().size());
    }

    @Test
    public void emptyFeedbackIsRefusedWithTheCodesMessage() {
        int before = FeedbackRecord.FeedbackRecordStore.INSTANCE.getRecords().size();
        // Three spaces count as blank: the screen shows the toast, empties the field, leaves the
        // button enabled and stores no record.
        submit("   ");
        assertEquals("您还没有发表意见哦", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) screen.findViewById(R.id.feedback_msg)).getText().toString());
        assertTrue(screen.findViewById(R.id.feedback_submit).isEnabled());
        assertEquals(before, FeedbackRecord.FeedbackRecordStore.INSTANCE.getRecords().size());
    }

    @Test
    public void feedbackThatFailsToSendStaysListedInTheHistory() throws Exception {
        // With the server stopped the request fails, which is the path that keeps the message in
        // the history.
        server.stop();
        submit("测速结果不准");
        // Same wait as in the sending test: until the button is enabled again, idling the main
        // looper each round.
        for (int i = 0; i < 100 && !screen.findViewById(R.id.feedback_submit).isEnabled(); ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("发送失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // Back on the screen, the unsent feedback is listed at once.
        screen = Robolectric.buildActivity(Feedback.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.records_group).getVisibility());
        ListView records = (ListView) screen.findViewById(R.id.list_records);
        // The failed message is expected as the adapter's last item, with content in the same
        // message, newline, '&', app form.
        FeedbackRecord last = (FeedbackRecord) records.getAdapter().getItem(records.getAdapter().getCount() - 1);
        assertEquals("测速结果不准\n&微信", last.content);
        assertFalse(screen.findViewById(R.id.text_no_feedback_records).getVisibility() == View.VISIBLE);
    }
}
