package com.dalvolin.husubao.engine;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * Test shadow of the system's VPN builder, standing in for the device in every test (listed in
 * robolectric.properties): Robolectric's builder cannot parse addresses or establish a tunnel on
 * the JVM. establish() gives the read end of a pipe as the tunnel descriptor and keeps it, or
 * null while consent is missing.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    static ParcelFileDescriptor established;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // As on a device: no tunnel while the user's consent is missing (prepare gives an intent).
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        established = ParcelFileDescriptor.createPipe()[0];
        return established;
    }
}
