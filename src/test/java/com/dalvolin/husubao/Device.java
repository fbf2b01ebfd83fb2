package com.dalvolin.husubao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalvolin.husubao.thread.NetManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The device the tests run on: one connected network, installed apps, the main looper. */
public final class Device {

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Connects the network of the given type and subtype (mobile class) and tells NetManager. */
    public static void connect(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(type, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        NetManager.getInstance().onConnectivityChange();
        idle();
    }

    public static PackageInfo install(String packageName, String label, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.uid = uid;
        shadowOf(app().getPackageManager()).installPackage(pi);
        return pi;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or 15 s of real time have passed. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
        return condition.call();
    }

    /** Runs the main looper, its clock kept in step with real time, until done or 40 s passed. */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        long last = System.nanoTime();
        long end = last + TimeUnit.SECONDS.toNanos(40);
        while (!done.call() && System.nanoTime() < end) {
            Thread.sleep(20);
            long ms = (System.nanoTime() - last) / 1000000;
            last += ms * 1000000;
            shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }
}
