/*
 * Static helpers shared across the app: comparators that order app lists, HTTP helpers, device and
 * package lookups, analytics bucketing and per-UID traffic readers. Several comparators share
 * compareSpare. It takes traffic totals from the FlowStore held by AppListController when one
 * exists, and otherwise from each app's own total. The HTTP helpers first ask NetManager whether a
 * network is connected. The POST helper also appends a key query built from an MD5 of a constant
 * and the current time in seconds. FlowStats tries the /proc/uid_stat files first and falls back
 * to TrafficStats when the file path yields no usable count.
 */
package com.dalvolin.husubao.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalvolin.husubao.data.LockScreenFlowInfo;
import com.dalvolin.husubao.data.FlowStore;
import com.dalvolin.husubao.data.AccelApp;
import com.dalvolin.husubao.data.AppEntry;
import com.dalvolin.husubao.data.NotificationQueue;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.AppListController;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public final class Utils {

    /**
     * getIMSI returns this value when neither the subscriber id nor the device id passes
     * isIMSIValid, so that method never returns null.
     */
    public static final String IMSI_EMPTY = "000000000000000";

    /**
     * Walks the interfaces in enumeration order and returns the name of the first one that has any
     * non-loopback address. It returns null when there is no such interface or when the
     * enumeration throws SocketException. This is an instance method, so it needs a Utils object.
     */
    public String getNetworkInterFaceName() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {

                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {

                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return intf.getName();
                    }
                }
            }
        } catch (SocketException ex) {
        }

        return null;
    }

    /**
     * 返回当前是几月
     *
     * @return
     */
    public static int currentMonth() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so the +1 gives 1 to 12; for example, March is 2 and
        // becomes 3.
        return c.get(Calendar.MONTH) + 1;
    }

    /**
     * Each rule is tried in turn, and the first one that tells the two apps apart decides: running
     * apps first, then games, then the most recently used, then more traffic through compareSpare.
     */
    public static class AppComparator_GameAndRunningFirst implements Comparator<AccelApp> {

        @Override
        public int compare(AccelApp lhs, AccelApp rhs) {
            // When both arguments are the same object they are equal, and none of the lookups
            // below are needed.
            if (lhs == rhs) {
                return 0;
            }

            /** 将处于有效运行状态的应用排到前面 */
            boolean lhsIsRunning = lhs.isRunning();
            boolean rhsIsRunning = rhs.isRunning();
            if (lhsIsRunning != rhsIsRunning) {
                // A negative result places lhs earlier, so whichever side is running or is a game
                // leads.
                return lhsIsRunning ? -1 : 1;
            }

            /** 将所有游戏应用排到前面 */
            boolean lhsIsGame = lhs.isGame();
            boolean rhsIsGame = rhs.isGame();
            if (lhsIsGame != rhsIsGame) {
                return lhsIsGame ? -1 : 1;
            }

            /** 最近使用过的，排到前面 */
            long dt = rhs.getLastUseTime() - lhs.getLastUseTime();
            // dt is rhs minus lhs, so a later rhs time gives a positive dt and returns 1, putting
            // rhs first. For example, lhs 100 and rhs 200 give dt 100 and rhs leads. Comparing the
            // sign avoids casting the long difference to int.
            if (dt != 0) {
                return (dt > 0) ? 1 : -1;
            }

            /** 流量使用越多的排前面 */
            return compareSpare(lhs, rhs);
        }
    }

    /**
     * Entries with uid -1 sort after all others. The rest are ordered by total bytes, largest
     * first.
     */
    public static class ComparatorLockScreenRanking implements
            Comparator<LockScreenFlowInfo> {

        @Override
        public int compare(LockScreenFlowInfo lhs, LockScreenFlowInfo rhs) {
            if (lhs.getUid() == -1) {
                return 1;
            } else if (rhs.getUid() == -1) {
                return -1;
            }
            // For example, lhs 500 and rhs 300 give diff -200, so the result is -1 and lhs comes
            // first. Only the sign of the long is used, because casting a large difference to int
            // could flip it.
            long diff = rhs.getTotalBytes() - lhs.getTotalBytes();
            return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
        }

    }

    /**
     * Orders flow items by totalFlow, largest first, using the same sign-only test on the long
     * difference.
     */
    public static class ComparatorCurrentRanking implements
            Comparator<FlowStore.AppFlowItem> {

        @Override
        public int compare(FlowStore.AppFlowItem lhs, FlowStore.AppFlowItem rhs) {
            long diff = rhs.totalFlow - lhs.totalFlow;
            return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
        }

    }

    /**
     * Orders entries in three steps: first by the unread order from the notice batch, then by
     * traffic through compareSpare, then by the server-given sort order.
     */
    public static class ComparatorRanking implements Comparator<AppEntry> {

        /**
         * This may be null. In that case the unread step is skipped and ordering starts at
         * traffic.
         */
        private final NotificationQueue.NoticeBatch newAppList;

        public ComparatorRanking(NotificationQueue.NoticeBatch newAppList) {
            this.newAppList = newAppList;
        }

        @Override
        public int compare(AppEntry lhs, AppEntry rhs) {
            /** 将未读的放到前边 */
            if (newAppList != null) {
                // Any non-zero result from the batch's key comparison decides the order on its
                // own, before traffic is looked at.
                int newFlagCompare = newAppList.compareByKey(lhs.getPackageName(), rhs.getPackageName());
                if (newFlagCompare != 0) {
                    return newFlagCompare;
                }
            }

            /** 将使用流量高的放前边 */
            int c = compareSpare(lhs, rhs);
            // When traffic ties, the rule that follows uses rhs minus lhs, so a larger sort order
            // leads. For example, lhs 3 and rhs 5 give 2, and rhs comes first.
            if (c != 0) {
                return c;
            }

            /** 流量相等的，按后台返回的顺序进行排序处理 */
            return rhs.getSortOrder() - lhs.getSortOrder();
        }

    }

    /**
     * Orders apps by use count, highest first, using the int difference rhs minus lhs.
     */
    public static class ComparatorAppUsage implements Comparator<AccelApp> {
        @Override
        public int compare(AccelApp lhs, AccelApp rhs) {
            return rhs.getUseCount() - lhs.getUseCount();
        }
    }

    /**
     * Running apps go before apps that are not running. Two running apps, or two idle ones,
     * compare equal, so a stable sort keeps their earlier order.
     */
    public static class ComparatorSpeed implements Comparator<AccelApp> {

        @Override
        public int compare(AccelApp lhs, AccelApp rhs) {
            return compareRun(lhs, rhs);
        }

    }

    /**
     * Returns -1 when a has more traffic, so heavier apps sort first. For example, a at 10 MB and
     * b at 2 MB gives -1. The FlowStore is fetched again on every call, so the totals follow
     * whatever AppListController currently holds.
     */
    public static int compareSpare(AccelApp a, AccelApp b) {
        long a_flow, b_flow;
        FlowStore fs = AppListController.getInstance().getTrafficStats();
        if (fs != null) {
            a_flow = fs.getAppTotalFlow(a.getPackageName());
            b_flow = fs.getAppTotalFlow(b.getPackageName());
        } else {
            a_flow = a.getTotalFlow();
            b_flow = b.getTotalFlow();
        }
        return (a_flow > b_flow) ? -1 : ((a_flow < b_flow) ? 1 : 0);
    }

    /**
     * The result is -1 only when a alone is running and 1 only when b alone is running; every
     * other case gives 0.
     */
    private static int compareRun(AccelApp a, AccelApp b) {
        boolean a_isRunning = a.isRunning(), b_isRunning = b.isRunning();

        if (a_isRunning && b_isRunning)
            return 0;

        if (a_isRunning)
            return -1;

        if (b_isRunning)
            return 1;

        return 0;
    }

    /**
     * Returns true when any connected network reports a type name equal to "WIFI", ignoring case.
     * It returns false when the connectivity service or its network list is missing.
     */
    private boolean isWifiActive(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].isConnected()) {
                        String typeName = info[i].getTypeName();

                        if (typeName != null) {
                            if ("WIFI".compareToIgnoreCase(typeName) == 0) {
                                return true;
                            }
                        }

                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the response body with "\n" appended after each line read, so the result always ends
     * in a newline when the body is not empty. It returns null when NetManager reports no network,
     * or when any exception occurs, because the catch block swallows it.
     */
    public static String executeHttpGet(String uri) {
        HttpURLConnection con = null;
        String ret = null;
        InputStreamReader isr = null;

        if (!NetManager.getInstance().isNetworkConnected()) {
            return ret;
        }

        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            // Asks the server not to keep the connection alive, which matches the disconnect done
            // in the finally block.
            con.setRequestProperty("Connection", "close");
            con.setConnectTimeout(3000);
            isr = new InputStreamReader(con.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            StringBuffer buffer = new StringBuffer();
            String line = "";

            while ((line = br.readLine()) != null) {
                buffer.append(line).append("\n");
            }

            ret = buffer.toString();
        } catch (Exception e) {
        } finally {
            // The connection is disconnected and the reader is closed whether or not the read
            // succeeded.
            if (con != null) {
                con.disconnect();
            }

            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * The prefix that is concatenated with the timestamp before hashing in
     * buildHttpRequestKeyString.
     */
    private static final String HTTP_REQUEST_KEY_STRING = "YOUR_HTTP_REQUEST_KEY";

    /**
     * The timestamp is in whole seconds, and the same value is both hashed and sent. The query
     * becomes "key=<32 hex chars>&timestamp=T", where the key is the MD5 of the constant followed
     * by T in decimal.
     */
    private static String buildHttpRequestKeyString() {
        Long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        String key = getMD5(HTTP_REQUEST_KEY_STRING + timestamp);
        // For example, 12345678 ms gives T = 12345, and the query becomes "key=" followed by the
        // MD5 of the constant plus "12345", then "&timestamp=12345".
        return String.format("key=%s&timestamp=%d", key, timestamp);
    }

    /**
     * The key query is joined to uri with "?", and the result is sent as text/xml. The request
     * waits up to 10 s to connect and 60 s for socket reads. On status 200 the entity is returned
     * still open, and the caller must read or consume it. Any other status drains the entity,
     * shuts down the client and throws HttpException with the code.
     */
    public static HttpEntity executeHttpPost(String uri, byte[] data)
            throws HttpException, ClientProtocolException, IOException {

        String fullUri = String.format("%s?%s", uri, buildHttpRequestKeyString());
        HttpPost post = new HttpPost(fullUri);
        post.setHeader("Content-Type", "text/xml");

        // The body is attached only when data is non-empty; null or zero-length data sends a POST
        // with no entity.
        if (data != null && data.length > 0) {
            ByteArrayEntity raqEntity = new ByteArrayEntity(data);

            post.setEntity(raqEntity);
        }

        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 10 * 1000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                60 * 1000);

        HttpResponse response = httpClient.execute(post);

        int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK) {
            HttpEntity errEntity = response.getEntity();
            if (errEntity != null) {
                errEntity.consumeContent();
            }
            httpClient.getConnectionManager().shutdown();
            throw new HttpException(String.format("StatusCode=%d", status));
        }

        return response.getEntity();
    }

    public static String getVersionName() {
        // AppContext.getInstance() is passed on as the Context, so this overload depends on that
        // singleton being set up.
        Context ctx = AppContext.getInstance();

        return getVersionName(ctx);
    }

    /**
     * Returns the versionName of this app's own package, or null when the package lookup throws
     * NameNotFoundException.
     */
    public static String getVersionName(Context ctx) {
        String versionName = null;

        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returns the raw response stream, and the caller must close it. On success the connection is
     * left open for that stream. The method returns null when offline, when the URL is malformed,
     * or on IOException, which also disconnects.
     */
    public static InputStream executeHttp(String uri) {
        InputStream in = null;
        HttpURLConnection con = null;

        if (!NetManager.getInstance().isNetworkConnected()) {
            return in;
        }

        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Connection", "close");
            con.setConnectTimeout(10000);
            in = con.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (con != null) {
                con.disconnect();
            }
        }

        return in;
    }

    /**
     * Hashes the UTF-8 bytes and returns 32 lowercase hex characters. b & 0xFF turns a signed byte
     * such as -1 into 255, which becomes "ff". The zero padding matters because toHexString drops
     * leading zeros: 0x0a would give "a" instead of "0a". Both checked exceptions become
     * RuntimeException, since Java platforms must support MD5 and UTF-8.
     */
    public static String getMD5(String s) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] bytes = m.digest(s.getBytes("UTF-8"));
            StringBuilder digest = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                if ((b & 0xFF) < 0x10) {
                    digest.append("0");
                }
                digest.append(Integer.toHexString(b & 0xFF));
            }
            return digest.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Tries the subscriber id first, then the device id, and settles on IMSI_EMPTY, so the result
     * is never null.
     */
    public static String getIMSI() {
        TelephonyManager telManager = (TelephonyManager) AppContext
                .getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String sIMSI = telManager.getSubscriberId();
        if (!isIMSIValid(sIMSI)) {
            sIMSI = telManager.getDeviceId();
            if (!isIMSIValid(sIMSI)) {
                sIMSI = IMSI_EMPTY;
            }
        }
        return sIMSI;
    }

    /**
     * Accepts only a non-null string of 1 to 24 characters, all ASCII digits 0-9. For example,
     * "12ab" fails at 'a', and an empty string fails the length check. The result is a boxed
     * Boolean.
     */
    public static Boolean isIMSIValid(String imsi) {
        if (imsi == null) {
            return false;
        }

        int length = imsi.length();
        if (length == 0 || length > 24) {
            return false;
        }

        char ch;
        for (int i = 0; i < length; ++i) {
            ch = imsi.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * XORs each byte in place with a repeating key. Applying execute twice to the same array
     * restores the original bytes, so the same call both encodes and decodes.
     */
    public static class Decoder {

        // XOR key, cycled over the data
        private static final byte[] KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        public static void execute(byte[] data) {
            if (data == null) {
                return;
            }
            for (int i = 0, j = 0; i < data.length; i++) {
                // j walks the key and wraps at KEY.length. With the seven-byte key, data index 7
                // uses KEY[0] again. The array passed in is modified and nothing new is allocated.
                data[i] = (byte) (data[i] ^ KEY[j++]);
                if (j >= KEY.length) {
                    j = 0;
                }
            }
        }
    }

    /**
     * 检测指定程序是否处于前台运行中
     *
     * @param packageName
     * @param context
     * @return
     */
    public static boolean isApplicationShowing(String packageName,
                                               Context context) {
        boolean result = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Returns false when the process list is null.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return result;
        }
        // A match is an exact processName equal to packageName with foreground importance. The
        // loop does not stop early, but result stays true once set.
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.processName.equals(packageName)
                    && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                result = true;
            }
        }

        return result;
    }

    public static void judgeSendSms(String deviceId, String userId, Context con) {

    }

    /**
     * Returns mobile-network bytes received plus bytes sent, as TrafficStats counts them since
     * boot, boxed as a Long.
     */
    public static Long getFlow() {
        return TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
    }

    /**
     * Looks up this app's own PackageInfo. When the lookup fails it returns a blank PackageInfo
     * whose fields hold their defaults, such as a null versionName and a versionCode of 0.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        if (pi == null) {
            pi = new PackageInfo();
            // 防止后面进行空指针引用
        }

        return pi;
    }

    /**
     * Starts a VIEW activity on a file Uri with the APK MIME type, so the system package installer
     * handles it. FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context start it.
     */
    public static void installApk(Context c, File apkFile) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(apkFile),
                "application/vnd.android.package-archive");
        c.startActivity(intent);
    }

    public static void switchTask(Context con, String packageName) {
        ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 running tasks, brings the first one whose top activity belongs to
        // packageName to the front, and does nothing when none match.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
        if (taskList != null) {
            for (ActivityManager.RunningTaskInfo info : taskList) {
                if (info.topActivity.getPackageName().equals(packageName)) {
                    am.moveTaskToFront(info.id, 0);
                    return;
                }
            }
        }
    }

    public static long curTime() {
        // Seconds since the epoch, with the milliseconds dropped by integer division.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Builds a JSON string with "mac" and "device_id". The device id falls back to the MAC address
     * when empty, and then to Settings.Secure.ANDROID_ID. Any exception, including JSON errors,
     * makes the method return null.
     */
    public static String getDeviceInfo(Context context) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);

            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = android.provider.Settings.Secure.getString(
                        context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int getProcessId(Context con) {
        int pid = 0;
        ActivityManager am = (ActivityManager) con
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the pid of the process whose name is exactly the app package, or 0 when there is
        // none or the list is null.
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.processName.equals("com.dalvolin.husubao")) {
                    pid = info.pid;
                    break;
                }
            }
        }

        return pid;
    }

    /**
     * Sorts a byte count into megabyte bands, with each upper bound inclusive, and reports the
     * band as the event's value through MobclickAgent.onEvent.
     */
    public static void statisticsTrafficByUm(Context c, String event, long flow) {
        String sub_event = "0";

        if (flow == 0l) {
            sub_event = "0";
        } else if (flow <= 2 * 1024 * 1024l && flow > 0) {
            sub_event = "0-2";
        } else if (flow <= 5 * 1024 * 1024l) {
            sub_event = "2-5";
        } else if (flow <= 10 * 1024 * 1024l) {
            sub_event = "5-10";
        } else if (flow <= 20 * 1024 * 1024l) {
            sub_event = "10-20";
        } else if (flow <= 50 * 1024 * 1024l) {
            sub_event = "20-50";
        } else if (flow <= 100 * 1024 * 1024l) {
            sub_event = "50-100";
        } else if (flow <= 500 * 1024 * 1024l) {
            sub_event = "100+";
        } else {
            sub_event = "500+";
        }

        MobclickAgent.onEvent(c, event, sub_event);
    }

    /**
     * Reads the UMENG_CHANNEL string from the application's manifest meta-data. It returns null
     * when that meta-data or key is absent, or when the lookup throws.
     */
    public static String getChannelId() {
        Context con = AppContext.getInstance();
        ApplicationInfo ai;
        String channel = null;
        try {
            ai = con.getPackageManager().getApplicationInfo(con.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    channel = bundle.getString("UMENG_CHANNEL");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return channel;
    }

    /**
     * Runs the shell command "getprop " plus item and returns the first line of its output. It
     * returns null on IOException. The reader is closed and the process destroyed in every case.
     */
    public static String getSystemProperty(String item) {
        String ret = null;

        BufferedReader br = null;
        Process p = null;
        try {
            p = Runtime.getRuntime()
                    .exec("getprop " + item);
            br = new BufferedReader(new InputStreamReader(
                    p.getInputStream()), 256);
            ret = br.readLine();
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return ret;
    }

    /**
     * Help Function for close objects, equi to invoke the "close" function but not need to catch exceptions
     *
     * @param obj
     */
    public static void close(Closeable obj) {
        // Null is ignored, so this can be called from a finally block whether or not the resource
        // was ever opened.
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {

            }
        }
    }

    public static String getLabelByUid(int uid, Context context) {
        String label = null;

        PackageManager pm = context.getPackageManager();
        // The UID is resolved to a name first. If that name does not resolve to an installed
        // application, NameNotFoundException is caught and the label stays null.
        final String packageName = pm.getNameForUid(uid);
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            label = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return label;
    }

    public static LockScreenFlowInfo createSystemFlowInfo(long rxBytes,
                                                          long txBytes) {
        LockScreenFlowInfo sysFlowInfo = new LockScreenFlowInfo();

        // Uid -1 marks the system-wide entry, which ComparatorLockScreenRanking sorts after the
        // per-app entries.
        sysFlowInfo.setUid(-1);
        // Only mobile receive and send byte counts are set on the system entry; all other fields
        // keep the defaults of a new LockScreenFlowInfo.
        sysFlowInfo.setMobileRxBytes(rxBytes);
        sysFlowInfo.setMobileTxBytes(txBytes);
        return sysFlowInfo;
    }

    /**
     * Get the UID flow: read from file "/proc/uid_stat/<UID>/tcp_rcv/snd" when available, otherwise from
     * TrafficStats.
     */
    public static final class FlowStats {

        /**
         * Both sources are built once per FlowStats. over18 takes a snapshot of the /proc/uid_stat
         * listing in its constructor, so UIDs that appear later are answered by TrafficStats.
         */
        private final FlowStats_OsVer18 over18;
        private final FlowStats_Normal normal;

        public FlowStats() {
            over18 = new FlowStats_OsVer18();
            normal = new FlowStats_Normal();
        }

        /**
         * The file value is used only when it is positive. Zero or -1, for example when the UID
         * has no directory, falls through to TrafficStats.
         */
        public long getUidRxBytes(int uid) {
            long ret = over18.getUidRxBytes(uid);
            if (ret <= 0) {
                ret = normal.getUidRxBytes(uid);
            }
            return ret;
        }

        /**
         * Here only a negative file value falls back, so a 0 read from tcp_snd is returned as is.
         */
        public long getUidTxBytes(int uid) {
            long ret = over18.getUidTxBytes(uid);
            if (ret < 0) {
                ret = normal.getUidTxBytes(uid);
            }
            return ret;
        }

        /**
         * Each call lists /proc/uid_stat again, so a new instance sees UIDs added since earlier
         * ones were made.
         */
        public static FlowStats create() {
            return new FlowStats();
        }

    }

    /**
     * Hands per-UID receive and send counts straight to the TrafficStats counters.
     */
    private static final class FlowStats_Normal {
        public long getUidRxBytes(int uid) {
            return TrafficStats.getUidRxBytes(uid);
        }

        public long getUidTxBytes(int uid) {
            return TrafficStats.getUidTxBytes(uid);
        }
    }

    /**
     * Read flow data from "/proc/uid_stat/<UID>/tcp_rcv/snd".
     */
    private static final class FlowStats_OsVer18 {

        /**
         * Matches the -1 that the getters below return when the UID has no directory.
         */
        public static final int UNSUPPORTED = -1;

        /**
         * Names of the entries in /proc/uid_stat, one per UID. The list is empty when the
         * directory is missing or cannot be listed, because File.list() then returns null.
         */
        private final List<String> fileNames;

        public FlowStats_OsVer18() {
            String[] names = new File("/proc/uid_stat").list();
            if (names != null) {
                fileNames = Arrays.asList(names);
            } else {
                fileNames = new ArrayList<String>();
            }
        }

        private boolean hasFlow(int uid) {
            // The UID is matched by its decimal text; for example, uid 10057 matches the entry
            // "10057".
            return fileNames.contains(String.valueOf(uid));
        }

        public long getUidRxBytes(int uid) {
            if (hasFlow(uid)) {
                return readFlowByFile(String.format("/proc/uid_stat/%d", uid), "tcp_rcv");
            }
            return -1;
        }

        public long getUidTxBytes(int uid) {
            if (hasFlow(uid)) {
                return readFlowByFile(String.format("/proc/uid_stat/%d", uid), "tcp_snd");
            }
            return -1;
        }

        /**
         * Returns -1 when the file is missing or not a regular file, when reading fails, or when
         * the first line is not a number. An empty file gives a null line, and Long.valueOf then
         * throws NumberFormatException, which is caught here too.
         */
        private long readFlowByFile(String path, String filename) {
            long ret = -1;
            File file = new File(path, filename);
            if (!file.isFile() || !file.exists()) {
                return ret;
            }
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                ret = Long.valueOf(reader.readLine());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return ret;
        }

    }

}
