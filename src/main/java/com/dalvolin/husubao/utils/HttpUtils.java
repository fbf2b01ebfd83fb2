/*
 * Wraps HTTP access: a GET over URLConnection that returns the body bytes, a POST over the Apache
 * client that returns the response entity, and a status-code probe. GET and POST both build their
 * URL with UrlParamsBuilder. The builder appends a hex MD5 key made from a secret plus the current
 * Unix-seconds timestamp, then app, ver and any caller parameters. Failures are swallowed and
 * become null, or 0 for the probe, so callers must check the result. An entity from
 * executeHttpPost can be turned into bytes with HttpEntityToBytes.
 */
package com.dalvolin.husubao.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpUtils {
    private final static String TAG = "HttpUtils";

    /**
     * Prefixed to the timestamp string before hashing in UrlParamsBuilder; it is not final, so it
     * can be reassigned at run time.
     */
    private static String REQUEST_KEY = "REQUEST_KEY_PLACEHOLDER";
    /**
     * Both limits are in milliseconds (6 s) and are applied to every request this class makes.
     */
    private static final int CONNECT_TIMEOUT = 6 * 1000;
    private static final int SO_TIMEOUT = 6 * 1000;

    /**
     * Gates request logging; executeHttpPost also uses it to decide whether to print exception
     * stack traces, while executeHttpGet and getHttpCode print them regardless.
     */
    public static boolean LOG = false;


    /**
     * Copies the stream into memory in 1000-byte chunks until read returns no bytes; the stream is
     * not closed here, so the caller owns it.
     */
    public static final byte[] input2byte(InputStream inStream) throws IOException {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1000];
        int rc = 0;
        while ((rc = inStream.read(buff, 0, 1000)) > 0) {
            swapStream.write(buff, 0, rc);
        }
        byte[] in2b = swapStream.toByteArray();
        return in2b;
    }

    /**
     * Execute http get, network exceptions have been ignored (null is returned).
     */
    public static byte[] executeHttpGet(String key, String appVer, String url, Map<String, String> params) {
        // The URL is built fresh on each call, so the timestamp and key reflect the moment of the
        // request.
        String requestUrl = new UrlParamsBuilder(url, key, appVer, params).toString();
        InputStream inStream = null;
        URLConnection connection = null;
        try {
            connection = new URL(requestUrl).openConnection();
            if (LOG) {
                Log.i(TAG, "Try to HTTP get ...");
                Log.i(TAG, requestUrl);
            }
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(SO_TIMEOUT);
            // getInputStream performs the request; an error status (400 and above) throws
            // IOException, which the catch turns into a null result.
            inStream = connection.getInputStream();
            return input2byte(inStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs on success too, after the body has already been copied into the
            // returned array.
            if (connection != null)
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Execute http post (content type is xml), exceptions (including status code) have been ignored.
     */
    public static HttpEntity executeHttpPost(String key, String appVer, String url, Map<String, String> params, byte[] requestContent) {
        UrlParamsBuilder builder = new UrlParamsBuilder(url, key, appVer, params);
        HttpPost httpPost = new HttpPost(builder.toString());
        httpPost.setHeader("Content-Type", "text/xml");
        // A null or empty body sends a POST with no entity.
        if (requestContent != null && requestContent.length > 0) {
            httpPost.setEntity(new ByteArrayEntity(requestContent));
        }
        // A new client is created for each call, and its timeouts are set through the client's
        // params.
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
        client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, SO_TIMEOUT);
        if (LOG) {
            Log.i(TAG, "Try to http post ...");
            Log.i(TAG, httpPost.getURI().toString());
        }
        HttpResponse httpResponse = null;
        try {
            httpResponse = client.execute(httpPost);
        } catch (Exception e) {
            if (LOG) {
                e.printStackTrace();
            }
            return null;
        }
        // Only 200 counts as success; other 2xx codes such as 204 also return null.
        int code = httpResponse.getStatusLine().getStatusCode();
        if (code == HttpStatus.SC_OK) {
            // The client is not shut down on this path because the caller still has to read the
            // entity's content, which streams over the connection.
            return httpResponse.getEntity();
        } else {
            if (LOG) {
                Log.w(TAG, "HTTP post received status code: " + code);
            }
            // On a non-200 status the client is shut down, releasing its connection before null is
            // returned.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    public static byte[] HttpEntityToBytes(HttpEntity httpEntity) {
        // getContentLength is -1 when the length is unknown, so a response of unknown length
        // returns null, as does an empty one.
        int length = Long.valueOf(httpEntity.getContentLength()).intValue();
        if (length > 0) {
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream(length);
            try {
                httpEntity.writeTo(byteArrayOut);
                return byteArrayOut.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Redirects are disabled so that a 301 or 302 is reported as that code rather than as the
     * target's code; 0 means the request itself failed.
     */
    public static int getHttpCode(String urlStr) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS,
                false);
        httpClient.getParams().setParameter(
                HttpConnectionParams.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
        httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,
                SO_TIMEOUT);
        HttpGet get = new HttpGet(urlStr);
        int code = 0;
        try {
            HttpResponse response = httpClient.execute(get);
            code = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shutdown runs whether or not execute threw.
            httpClient.getConnectionManager().shutdown();
        }
        return code;
    }

    /**
     * Builds url?key=md5hex&timestamp=seconds&app=...&ver=...&(extra params)
     */
    public static class UrlParamsBuilder {
        /**
         * Holds the URL being built; paramCount decides whether the next separator is '?' or '&'.
         */
        private final StringBuilder sb;
        private int paramCount;

        public UrlParamsBuilder(String url, String key, String appVer, Map<String, String> params) {
            sb = new StringBuilder(url.length() + 256);
            sb.append(url);
            // Unix time in seconds, e.g. 12345678 ms becomes "12345"; the same string feeds the
            // hash and the timestamp parameter, so the two always match.
            String timeStamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
            // The key is the hex-encoded MD5 of the secret followed by the timestamp.
            byte[] bs = MD5.digest(REQUEST_KEY + timeStamp);
            String keyStr = StringUtils.toHexString(bs);
            append("key", keyStr);
            append("timestamp", timeStamp);
            // The caller's key argument is sent as "app", while the "key" parameter carries the
            // hash.
            append("app", key);
            append("ver", appVer);
            // A null params map just means no extra parameters; the four fixed ones are always
            // present.
            if (params == null) {
                return;
            }
            // Extra parameters follow the map's iteration order; a caller key equal to key,
            // timestamp, app or ver is appended a second time rather than replacing the first.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                append(entry.getKey(), entry.getValue());
            }
        }

        public UrlParamsBuilder append(String key, String value) {
            // The first parameter after the base URL uses '?' and every later one uses '&', which
            // assumes url carries no query string of its own.
            char delim = paramCount == 0 ? '?' : '&';
            sb.append(delim);
            sb.append(Uri.encode(key));
            sb.append('=');
            // A null or empty value produces "name=" with nothing after the equals sign.
            if (!TextUtils.isEmpty(value)) {
                sb.append(Uri.encode(value));
            }
            paramCount++;
            return this;
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

}
