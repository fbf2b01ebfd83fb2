/*
 * Turns acceleration on from the centre ring. A tap opens AccelSecondPageActivity, whose button
 * brings up a first-time help dialog, and a tap on that asks for the system consent screen for a
 * result. Each test launches with consent withheld so that request is made, then hands the page a
 * result through receiveResult. Setting the prepare result to null before an OK result lets the
 * service open the tunnel. The tests check the ring's labels, the detail button, the service
 * timer, and the mode that a confirmed second tap starts and that ends on its own after 15 device
 * minutes.
 */
package com.dalvolin.husubao.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.SuperModeManager;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.ui.MainActivity;
import com.dalvolin.husubao.ui.accel.AccelSecondPageActivity;
import com.dalvolin.husubao.ui.helper.VpnStarter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The centre ring turns acceleration on through the pre-acceleration page and the VPN consent. */
@RunWith(RobolectricTestRunner.class)
public class RingTest {

    /**
     * Destroys the service a launch created and clears the shadow prepare result, so each test
     * starts without a tunnel.
     */
    @After
    public void tearDown() {
        MainPage.shutDown();
    }

    /** Taps the ring until the page it opens (AccelSecondPageActivity) is asked for, then opens it. */
    private static AccelSecondPageActivity tapRingToAccelPage(final MainActivity main) throws Exception {
        // The ring is tapped only once it draws "点击加速". awaitStart keeps drawing the ring while it
        // waits for the page request.
        final View ring = main.findViewById(R.id.centerView);
        assertTrue(MainPage.idleUntil(ring, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainPage.drawnText(ring).contains("点击加速");
            }
        }));
        MainPage.tapCentre(ring);
        ShadowActivity.IntentForResult asked = MainPage.awaitStart(main, AccelSecondPageActivity.class.getName(), ring);
        final AccelSecondPageActivity page =
                Robolectric.buildActivity(AccelSecondPageActivity.class, asked.intent).setup().get();
        final Button button = (Button) page.findViewById(R.id.app_accel_button);
        // The page's button is clicked only after it becomes enabled.
        assertTrue(MainPage.idleUntil(null, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isEnabled();
            }
        }));
        button.performClick();
        // The first-time help covers the screen; a tap on it goes on to the system's consent.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0).performClick();
        return page;
    }

    /**
     * Returns the consent intent because receiveResult needs it to match the request that is still
     * pending. It also checks that the request carried VpnStarter.VPN_REQUEST_CODE.
     */
    private static Intent consentAskedBy(Activity page) throws Exception {
        ShadowActivity.IntentForResult asked = MainPage.awaitStart(page, MainPage.CONSENT_SCREEN, null);
        assertEquals(VpnStarter.VPN_REQUEST_CODE, asked.requestCode);
        return asked.intent;
    }

    @Test
    public void tapWithConsentStartsTheTunnelAndThePageShowsAccelerationOn() throws Exception {
        final MainActivity main = MainPage.launch(false);
        AccelSecondPageActivity page = tapRingToAccelPage(main);
        Intent consent = consentAskedBy(page);
        // While consent is still pending, the tunnel must not be up.
        assertFalse(HuDalvoLinService.isRunning());

        // With prepare now answering null, as it does once consent exists, an OK result lets the
        // service open the tunnel.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(page).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(HuDalvoLinService.isRunning());

        final View ring = main.findViewById(R.id.centerView);
        assertTrue(MainPage.idleUntil(ring, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainPage.drawnText(ring).contains("开启极速模式");
            }
        }));
        assertEquals(View.VISIBLE, main.findViewById(R.id.accel_detail_button).getVisibility());
        final TextView timer = (TextView) main.findViewById(R.id.service_timer_value);
        final String before = timer.getText().toString();
        // The timer is read once the ring shows "开启极速模式". The test then waits for its text to
        // change and checks that it has moved past "00:00:00".
        assertTrue(MainPage.idleUntil(null, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !timer.getText().toString().equals(before);
            }
        }));
        assertNotEquals("00:00:00", timer.getText().toString());
    }

    @Test
    public void refusedConsentLeavesAccelerationOff() throws Exception {
        final MainActivity main = MainPage.launch(false);
        AccelSecondPageActivity page = tapRingToAccelPage(main);
        Intent consent = consentAskedBy(page);

        // After a cancelled result, two device seconds pass so that any late start would show
        // before the checks.
        shadowOf(page).receiveResult(consent, Activity.RESULT_CANCELED, null);
        MainPage.idle(Duration.ofSeconds(2));
        assertFalse(HuDalvoLinService.isRunning());
        View ring = main.findViewById(R.id.centerView);
        assertTrue(MainPage.drawnText(ring).contains("点击加速"));
        assertEquals(View.GONE, main.findViewById(R.id.accel_detail_button).getVisibility());
    }

    @Test
    public void secondTapConfirmedStartsTheFifteenMinuteMode() throws Exception {
        final MainActivity main = MainPage.launch(false);
        AccelSecondPageActivity page = tapRingToAccelPage(main);
        // Consent is given as in the test above, so the ring reaches "开启极速模式" before the second
        // tap.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(page).receiveResult(consentAskedBy(page), Activity.RESULT_OK, null);
        final View ring = main.findViewById(R.id.centerView);
        assertTrue(MainPage.idleUntil(ring, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainPage.drawnText(ring).contains("开启极速模式");
            }
        }));

        MainPage.tapCentre(ring);
        // The first time, the ring asks before it starts the mode.
        assertTrue(MainPage.idleUntil(ring, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The close image picks out this mode dialog from any other dialog that might be
                // the latest.
                return d != null && d.isShowing() && d.findViewById(R.id.imag_super_mode_dialog_close) != null;
            }
        }));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        assertTrue(MainPage.idleUntil(ring, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The mode counts as started once SuperModeManager reports itself running, and
                // only then is the ring's "极速模式" text awaited.
                return SuperModeManager.INSTANCE.isRunning();
            }
        }));
        assertTrue(MainPage.idleUntil(ring, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainPage.drawnText(ring).contains("极速模式");
            }
        }));
        // The mode ends by itself after 15 minutes.
        MainPage.idle(Duration.ofMinutes(15));
        // Idling moves only the device clock, so the 15 minutes pass at once.
        assertFalse(SuperModeManager.INSTANCE.isRunning());
    }
}
