/*
 * Drives InformationCenter over four messages of different types put into the shared InfoManager.
 * It checks the list order, the screen each type opens, the read flag set on opening, deleting one
 * message from the context menu and deleting all of them from the options menu. The screen reads
 * the same InfoManager instance the test checks, so the list and the store must agree after each
 * step. External storage is marked mounted before anything is stored.
 */
package com.dalvolin.husubao.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.data.InformationData;
import com.dalvolin.husubao.data.MonthlyReport;
import com.dalvolin.husubao.ui.Information;
import com.dalvolin.husubao.ui.InformationCenter;
import com.dalvolin.husubao.ui.QAQuestion;
import com.dalvolin.husubao.ui.TrafficReport;
import com.dalvolin.husubao.ui.vpnRevokeDesc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InformationCenterTest {

    @Test
    public void messagesOpenByTypeAreMarkedReadAndDeleted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InfoManager infos = InfoManager.INSTANCE;
        // The month report is built from a MonthlyReport of 1 MiB (1048576 bytes); the other three
        // messages carry the times 3000, 2000 and 1000.
        InformationData report = InformationData.fromMonthReport(new MonthlyReport(2024, 5, 1048576, null));
        InformationData spared = new InformationData(null, InformationData.TYPE_SPARED, "节省流量", "本月已节省3M", 3000);
        InformationData kill = new InformationData(null, InformationData.TYPE_SERVICE_KILL, "防止加速服务被中断", "", 2000);
        InformationData qa = new InformationData(null, InformationData.TYPE_QA, "常见问题", "", 1000);
        for (InformationData data : new InformationData[]{qa, kill, report, spared}) {
            // addInfo returns true for each new message; false here would mean it was not stored.
            assertTrue(infos.addInfo(data));
        }

        InformationCenter centre = Robolectric.buildActivity(InformationCenter.class).setup().visible().get();
        ListView list = (ListView) centre.findViewById(R.id.list_message);
        // Newest first, each opening its own screen.
        InformationData[] order = {report, spared, kill, qa};
        Class<?>[] screens = {TrafficReport.class, Information.class, vpnRevokeDesc.class, QAQuestion.class};
        // For each row in turn, the item must match, a click must start the screen listed for its
        // type, and the message must already be read before the next row.
        for (int i = 0; i < order.length; ++i) {
            assertEquals(order[i], list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            Intent next = shadowOf(centre).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertTrue(order[i].isRead());
            // Row 1 is the spared-traffic message, the only one whose screen is built, to check
            // that its content reaches the Information screen.
            if (i == 1) {
                Information information = Robolectric.buildActivity(Information.class, next).setup().get();
                assertEquals("本月已节省3M", ((TextView) information.findViewById(R.id.text_content)).getText().toString());
            }
        }
        // All four messages were opened, so none is left unread.
        assertEquals(0, infos.getUnreadCount());

        // The context menu deletes the message long-pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the month report, first in the list; the first context menu item deletes it,
        // leaving 3 rows.
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(infos.getInfo(report.uuid));
        assertEquals(3, list.getAdapter().getCount());

        // The options menu deletes all after the confirm.
        shadowOf(centre).clickMenuItem(R.id.action_recovery);
        // In this dialog, button_cancel is the button the test clicks to go ahead with deleting
        // everything.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(infos.isEmpty());
        // With the store empty, the screen shows the text_message view and hides the list.
        assertEquals(View.VISIBLE, centre.findViewById(R.id.text_message).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
