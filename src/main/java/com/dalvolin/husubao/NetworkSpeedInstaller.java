/*
 * Installs and launches a bundled native helper. refreshNetworkSpeed first sends a wake-up
 * datagram to a local UDP port and waits for that send. It then copies the network_speed asset
 * over a fixed path in the app's data directory, marks it executable, and runs it with the app
 * version name plus the value from getUserSerial when there is one. Each step swallows its own
 * errors, so the method returns normally even if the copy or launch fails. It blocks until the
 * helper process exits.
 */
package com.dalvolin.husubao;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dalvolin.husubao.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class NetworkSpeedInstaller {

    private static final String networkSpeedPath = "data/data/com.dalvolin.husubao/network_speed";

    public static void refreshNetworkSpeed(Context context) {
        wakeService();
        copyAsset(context, networkSpeedPath);
        String versionName = Utils.getVersionName(context);
        String processId = getUserSerial(context);
        // Without a serial the helper gets only the version name; otherwise the serial follows it
        // as a second argument.
        if (TextUtils.isEmpty(processId)) {
            runCommand(networkSpeedPath, versionName);
        } else {
            runCommand(networkSpeedPath, versionName, processId);
        }
    }

    public static void wakeService() {
        // Sending on a separate thread keeps socket I/O off the calling thread, which Android
        // forbids on the main thread. The join still makes the caller wait for the send.
        Thread thread = new WakeupThread();
        thread.start();
        try {
            // An interrupt ends the wait early and is swallowed, so the copy can begin before the
            // datagram has gone out.
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    private static void copyAsset(Context context, String file) {
        boolean isSuccess = false;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open("network_speed");
            // false truncates the target, so a previous copy is replaced rather than appended to.
            os = new FileOutputStream(file, false);
            // Copies in 16 KB chunks until read returns a negative count at end of stream.
            byte[] buf = new byte[16 * 1024];
            while (true) {
                int count = is.read(buf);
                if (count < 0) {
                    break;
                }
                os.write(buf, 0, count);
            }
            isSuccess = true;
        } catch (IOException e) {
        } finally {
            Utils.close(is);
            Utils.close(os);
        }
        File f = new File(file);
        if (isSuccess) {
            // 赋以可执行权限
            if (f.exists()) {
                // Grants execute permission to the owner only, since the second argument is true.
                f.setExecutable(true, true);
            }
        } else {
            // After any I/O failure the partial file is deleted, so a truncated binary is not left
            // behind.
            f.delete();
        }
    }

    private static void runCommand(String... args) {
        Process proc = null;
        try {
            // The first argument is the executable path; the rest are passed to it unchanged.
            proc = new ProcessBuilder(args).start();
            try {
                // Blocks until the helper exits. The destroy in finally then releases the process,
                // and also ends it if the wait was interrupted.
                proc.waitFor();
            } catch (InterruptedException e) {
            }
        } catch (IOException e) {
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
    }

    private static class WakeupThread extends Thread {
        @Override
        public void run() {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                InetSocketAddress addr = new InetSocketAddress("127.0.0.1",
                        16999);
                socket.send(new DatagramPacket(new byte[8], 8, addr));
            } catch (SocketException e) {
            } catch (IOException e) {
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    private static String getUserSerial(Context context) {
        // myUserHandle and getSerialNumberForUser are reached by reflection, and only from API 17
        // on. Below that level, or if any reflective step throws one of the caught exceptions,
        // null is returned and the helper runs without this argument.
        if (Build.VERSION.SDK_INT < 17) {
            return null;
        }

        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            // This is unlikely to happen, but let us be safe.
            return null;
        }

        String result;
        try {
            long serialNumber;
            // get myUserHandle() and its serial number via reflection
            Object object = android.os.Process.class.getMethod("myUserHandle").invoke(android.os.Process.class);
            serialNumber =
                    (long) userManager.getClass().getMethod("getSerialNumberForUser",
                            object.getClass()).invoke(userManager, object);
            // For example, serial 0 becomes "0", which is not empty, so it is still passed to the
            // helper.
            result = String.valueOf(serialNumber);
        } catch (NoSuchMethodException ex) {
            result = null;
        } catch (IllegalArgumentException ex) {
            result = null;
        } catch (IllegalAccessException ex) {
            result = null;
        } catch (InvocationTargetException ex) {
            result = null;
        }
        return result;
    }
}
