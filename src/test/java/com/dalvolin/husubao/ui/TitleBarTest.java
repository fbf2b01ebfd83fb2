/*
 * Checks that the settings screen's custom action bar shows the settings title and that its back
 * button finishes the screen.
 */
package com.dalvolin.husubao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dalvolin.husubao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleBarTest {

    @Test
    public void titleBarShowsTheTitleAndItsBackButtonClosesTheScreen() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // The title and the back button live in the action bar's custom view, not in the
        // activity's content.
        View bar = setting.getActionBar().getCustomView();
        assertEquals(setting.getString(R.string.setting),
                ((TextView) bar.findViewById(R.id.actionbar_title)).getText().toString());
        bar.findViewById(R.id.action_back).performClick();
        assertTrue(setting.isFinishing());
    }
}
