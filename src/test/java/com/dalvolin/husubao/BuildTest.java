package com.dalvolin.husubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.dalvolin.husubao.ui.dialog.OneButtonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildTest {

    @Test
    public void oneButtonDialogInflatesItsLayoutAndReportsTheConfirm() {
        Application app = RuntimeEnvironment.getApplication();
        app.setTheme(R.style.AppTheme);
        OneButtonDialog dialog = new OneButtonDialog(app);
        final boolean[] confirmed = {false};
        dialog.setOnCloseListener(new OneButtonDialog.CloseListener() {
            @Override
            public void onClose(DialogInterface d, boolean isEvent) {
                confirmed[0] = isEvent;
            }
        });
        dialog.setMessage("hello");
        dialog.show();
        assertEquals("hello", ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        dialog.findViewById(R.id.button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }
}
