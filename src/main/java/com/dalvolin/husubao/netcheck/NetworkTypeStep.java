/*
 * Checks the active connection type in a single poll and reports it through events. For Wi-Fi it
 * also needs an intranet IP and an HTTP probe that is not redirected. The result is
 * STATUS_CONTINUE unless there is no connection or a Wi-Fi check fails, and either case stops the
 * whole check. begin, stop and reset are empty because the step keeps no state between polls.
 */
package com.dalvolin.husubao.netcheck;

import com.dalvolin.husubao.OnOffState;
import com.dalvolin.husubao.data.SignalStrengthMonitor;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.repair.AirplaneMode;
import com.dalvolin.husubao.thread.NetManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkTypeStep extends NetCheckStep {

    public NetworkTypeStep() {
    }

    @Override
    public void stop() {

    }

    @Override
    public void begin() {

    }

    @Override
    public void reset() {
    }

    @Override
    public int getNextAction() {
        // This event is sent on every poll, before the type is known.
        dispatchEvent(NetCheckEvent.STEP_NETWORK_STATE, true, "检查网络状态");

        // Values other than -1 and 1 through 4 continue without any type event.
        switch (NetManager.getCurrentNetworkClass()) {
            // no network connection
            case -1:
                checkAirplaneMode();
                return STATUS_STOP;
            case 2:
                // Mobile types are reported under the STEP_WIFI code too, with the label as the
                // description.
                reportNetworkClass("2G");
                break;
            case 3:
                reportNetworkClass("3G");
                break;
            case 4:
                reportNetworkClass("4G");
                break;
            // WIFI
            case 1:
                if (!checkIntranetIp()) {
                    return STATUS_STOP;
                }
                break;
            default:
                break;
        }
        return STATUS_CONTINUE;
    }

    private boolean checkIntranetIp() {
        boolean result = false;
        dispatchEvent(NetCheckEvent.STEP_WIFI, true, "WIFI");
        dispatchEvent(NetCheckEvent.STEP_INTRANET_IP, true, "获取内网IP");
        String intranetIp = SignalStrengthMonitor.getInstance().getIntranetIp();
        // A missing intranet IP fails the check without probing the network.
        if (intranetIp != null) {
            dispatchEvent(NetCheckEvent.STEP_INTERNET_CHECK, true, intranetIp);
            if (checkInternetAccess()) {
                result = true;
            }
        }
        return result;
    }

    private boolean checkInternetAccess() {
        HttpClient httpclient = new DefaultHttpClient();
        // Redirects are turned off so a 3xx reply stays visible. For example, 302 gives a web-auth
        // failure event and false, while 200 or 404 give true. An exception is only printed and
        // also yields true.
        httpclient.getParams().setParameter("http.protocol.handle-redirects", false);
        HttpGet httpget = new HttpGet("http://www.baidu.com");
        try {
            HttpResponse response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES && statusCode < HttpStatus.SC_BAD_REQUEST) {
                dispatchEvent(NetCheckEvent.STEP_WEB_AUTH, false, "需要WEB认证");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the client is shut down on every path, including the early
            // return.
            httpclient.getConnectionManager().shutdown();
        }
        return true;
    }

    private boolean reportNetworkClass(String networkClass) {
        dispatchEvent(NetCheckEvent.STEP_WIFI, true, networkClass);
        return true;
    }

    /**
     * Both branches are failure events; airplane mode differs from other no-connection cases only
     * in the description.
     */
    private void checkAirplaneMode() {
        if (AirplaneMode.getState(AppContext.getInstance()) == OnOffState.On) {
            dispatchEvent(NetCheckEvent.STEP_WIFI, false, "已开启飞行模式");
        } else {
            dispatchEvent(NetCheckEvent.STEP_WIFI, false, "没有网络连接");
        }
    }

}
