package com.dalvolin.husubao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.widget.TextView;

import com.dalvolin.husubao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

/**
 * Runs in a sandbox of its own (the graphics mode sets it apart): exiting stops the app's
 * threads, UserActionManager's for good, for every later test of a shared sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingExitTest {

    /** Thrown in place of System.exit, so the test stops short of it. */
    private static class ExitCalled extends SecurityException {
    }

    @Test
    public void exitAsksFirstAndConfirmedReachesAppExiter() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.button_exit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(setting.getString(R.string.exit_mess),
                ((TextView) dialog.findViewById(R.id.text_mess)).getText().toString());
        assertFalse(setting.isFinishing());

        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
        try {
            dialog.findViewById(R.id.button_cancel).performClick();
            fail("AppExiter not reached");
        } catch (ExitCalled expected) {
            // AppExiter closed the screens before it exits.
            assertTrue(setting.isFinishing());
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
