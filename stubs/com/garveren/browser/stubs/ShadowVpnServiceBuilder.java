/*
 * Stand-in for the device's VPN system under Robolectric, which has none: VpnService.Builder needs the
 * platform's address parsing and tun device. This shadow keeps the session, address and DNS servers it is
 * given, and establish returns a real ParcelFileDescriptor, on a temporary file, that stands for the tun device.
 */
package com.garveren.browser.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realBuilder;
    private String session;
    private String address;
    private int prefixLength;
    private final List<String> dnsServers = new CopyOnWriteArrayList<>();
    private volatile ParcelFileDescriptor tunnel;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Keeps only the latest pair, unchecked; VpnService.Builder rejects a bad address or
        // prefix and allows several.
        this.address = address;
        this.prefixLength = prefixLength;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Never null here; VpnService.Builder returns null when the app is not prepared.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return tunnel = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    public String getSession() {
        return session;
    }

    public String getAddress() {
        return address + "/" + prefixLength;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    /** The descriptor that the last establish returned, or null before the first. */
    public ParcelFileDescriptor getTunnel() {
        return tunnel;
    }
}
