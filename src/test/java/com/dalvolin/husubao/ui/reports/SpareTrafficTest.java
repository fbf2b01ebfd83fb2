/*
 * Checks that traffic posted for one installed app shows up in three places on the SpareTraffic
 * screen: the month total, the app's row in the ranking list, and today's bar in the history
 * histogram. The app is installed with uid 10077 and the traffic is posted under that uid, so
 * AppListController has to map the uid to the package before the screen reads its data. The main
 * looper is idled after posting and after building the screen so that posted work has run.
 */
package com.dalvolin.husubao.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.SpareTraffic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpareTrafficTest {

    private static final String PACKAGE = "com.android.browser";

    @Test
    public void postedTrafficShowsInMonthTotalRankingAndHistogram() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.install(PACKAGE, null, 10077);
        AppListController controller = AppListController.getInstance();
        controller.init(0);
        // 300000 bytes shown in K is 300000 / 1024 = 292.96875, which rounds to '292.97'.
        controller.postTraffic(10077, 300000, 20);
        shadowOf(Looper.getMainLooper()).idle();

        SpareTraffic screen = Robolectric.buildActivity(SpareTraffic.class).setup().get();
        // A second of looper time lets the screen's posted work fill its views before they are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertEquals("292.97", ((TextView) screen.findViewById(R.id.text_traffic)).getText().toString());
        assertEquals("K", ((TextView) screen.findViewById(R.id.text_traffic_unit)).getText().toString());

        ListView ranking = (ListView) screen.findViewById(R.id.list_app);
        String appTraffic = null;
        for (int i = 0; i < ranking.getAdapter().getCount(); ++i) {
            if (PACKAGE.equals(((AppEntry) ranking.getAdapter().getItem(i)).getPackageName())) {
                // The row view is built through the adapter, so its text is read as the list would
                // show it.
                View row = ranking.getAdapter().getView(i, null, ranking);
                appTraffic = ((TextView) row.findViewById(R.id.text_spare_traffic)).getText().toString();
            }
        }
        assertEquals("292.97", appTraffic);

        screen.findViewById(R.id.menu_history).performClick();
        LinearLayout histogram = (LinearLayout) screen.findViewById(R.id.histogram);
        // The histogram's last child is today's bar.
        View today = histogram.getChildAt(histogram.getChildCount() - 1);
        // Drawing onto a bitmap-backed canvas lets the shadow record the text the bar draws, in
        // the order drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        today.draw(canvas);
        // The bar's label above it, the day below.
        assertEquals("292.97K", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertEquals("今日", shadowOf(canvas).getDrawnTextEvent(1).text);
    }
}
