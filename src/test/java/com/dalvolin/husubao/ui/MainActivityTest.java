/*
 * Tests the main screen's menu. The message action opens InformationCenter, the first three
 * overflow rows open their screens by position, and row 3 shows the exit confirmation. Each
 * overflow click reopens the popup, because clicking a row is followed by a fresh menu click.
 */
package com.dalvolin.husubao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opens the overflow popup through its menu item, finds the list in the latest popup window
     * the application shadow recorded, clicks the row at the given position and idles so the
     * resulting start or dialog happens.
     */
    private static void clickOverflowItem(MainActivity main, int position) {
        shadowOf(main).clickMenuItem(R.id.action_overflow);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.main_menu_list);
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuOpensMessageCentreAndOverflowItemsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_message);
        assertEquals(InformationCenter.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The array order must match the popup's row order, since index i is clicked as position
        // i.
        Class<?>[] screens = {Setting.class, Feedback.class, RecommendedActivity.class};
        for (int i = 0; i < screens.length; i++) {
            clickOverflowItem(main, i);
            assertEquals(screens[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Exit asks first.
        clickOverflowItem(main, 3);
        // Only the confirmation's message text is checked; nothing is answered, so the app does
        // not exit here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.exit_mess),
                ((TextView) dialog.findViewById(R.id.text_mess)).getText().toString());
    }
}
