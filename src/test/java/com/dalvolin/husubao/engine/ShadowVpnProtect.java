package com.dalvolin.husubao.engine;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * Test shadow of the system's VPN service, standing in for the device in every test (listed in
 * robolectric.properties): Robolectric's covers protect(Socket) only, and the real
 * protect(DatagramSocket) needs Android's socket internals. The socket keeps its normal route, as
 * a protected socket does.
 */
@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
