/*
 * Tests the recommended-app download against a DownloadServer that serves a fixed random payload
 * on port 443 with a PKCS#12 key store from the test resources. The helper starts the server,
 * mounts external storage, connects Wi-Fi, clicks the download button and idles until the button
 * offers install or a toast appears. One test checks the install intent and the saved bytes. The
 * other advertises an MD5 that does not match the served bytes and checks that the file is deleted
 * and a failure is reported.
 */
package com.dalvolin.husubao.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.Button;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.standin.DownloadServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecommendedDownloadTest {

    private DownloadServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns 300 KiB (307,200 bytes) from a seeded Random; the same seed always gives the same
     * bytes, so apk(3) can be rebuilt to take its MD5 while apk(2) is what gets served.
     */
    private static byte[] apk(long seed) {
        byte[] data = new byte[300 * 1024];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Opens the page with the download server answering and clicks its download button. */
    private Button download(byte[] served, String md5) throws Exception {
        server = new DownloadServer("gamemaster.apk", served, "2.0", md5)
                .start(443, getClass().getResourceAsStream("/game-example.p12"), "standin".toCharArray());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        RecommendedActivity activity = Robolectric.buildActivity(RecommendedActivity.class).setup().get();
        final Button button = (Button) activity.findViewById(R.id.button_download);
        assertEquals("开始下载", button.getText().toString());
        button.performClick();
        // Idles until finished() holds; because that also accepts a toast, the failure path ends
        // the wait too.
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished(button);
            }
        });
        return button;
    }

    /** Offered for install, or a failure toast. */
    private static boolean finished(Button button) {
        // The latest toast text is null until some toast has been shown, so either success or any
        // toast ends the wait.
        return "立即安装".equals(button.getText().toString()) || ShadowToast.getTextOfLatestToast() != null;
    }

    private static File savedApk() {
        return new File(Environment.getExternalStorageDirectory(), "vendor/update/cn.wsds.gamemaster.apk");
    }

    @Test
    public void theAppDownloadsPassesItsMd5AndIsOfferedForInstall() throws Exception {
        byte[] served = apk(1);
        Button button = download(served, null);
        assertEquals("立即安装", button.getText().toString());
        // The install intent is read from the application's started activities.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(savedApk().getPath(), install.getData().getPath());
        // The file on external storage must equal the served bytes exactly.
        assertArrayEquals(served, Files.readAllBytes(savedApk().toPath()));
    }

    @Test
    public void aCorruptDownloadIsDeletedAndReported() throws Exception {
        // Serves apk(2) but announces the MD5 of apk(3), so the check after download fails.
        Button button = download(apk(2), DownloadServer.md5Hex(apk(3)));
        // The button returns to its starting text rather than offering install.
        assertEquals("开始下载", button.getText().toString());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(savedApk().exists());
    }
}
