/*
 * Receives network-check events; the nested implementation writes each one to the Android log.
 */
package com.dalvolin.husubao.netcheck;

import android.util.Log;

public interface NetCheckListener {

    void onEvent(NetCheckEvent event);


    class LogNetCheckListener implements NetCheckListener {

        public LogNetCheckListener() {
        }

        @Override
        public void onEvent(NetCheckEvent event) {
            // The code is printed as at least four hex digits, so 4097 becomes 0x1001; success
            // goes to debug level and failure to error level.
            String s = String.format("0x%04x desc:%s", event.getCode(), event.getDescription());
            if (event.isSuccess()) {
                Log.d("NetworkCheck", s);
            } else {
                Log.e("NetworkCheck", s);
            }
        }
    }

}
