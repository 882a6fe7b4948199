/*
 * Stand-in for the device's VPN system under Robolectric, which has none: VpnService.protect(DatagramSocket)
 * needs the platform's socket internals. This shadow keeps each socket it is asked to protect and answers
 * true. It extends Robolectric's ShadowVpnService, so ShadowVpnService.setPrepareResult still works.
 */
package com.garveren.browser.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.class)
public class ShadowTunnelVpnService extends ShadowVpnService {
    private final List<DatagramSocket> protectedSockets = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // Unlike VpnService, nothing is kept out of the tunnel here, and false is never returned.
        protectedSockets.add(socket);
        return true;
    }

    public List<DatagramSocket> getProtectedSockets() {
        return protectedSockets;
    }
}
