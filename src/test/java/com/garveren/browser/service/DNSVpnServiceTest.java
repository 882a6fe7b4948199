/*
 * Starts DNSVpnService directly with command intents and watches its worker thread through the two
 * stub shadows: one records the sockets the worker protects, the other records the builder's
 * settings and the tunnel descriptor. The worker runs on its own thread, so every check that
 * depends on it polls through await. LaunchTest reuses the public helpers.
 */
package com.garveren.browser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garveren.browser.stubs.ShadowTunnelVpnService;
import com.garveren.browser.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DNSVpnServiceTest {

    /**
     * Builds an intent carrying only the start/stop extra, the one input these tests vary.
     */
    private static Intent command(int state) {
        return new Intent().putExtra(DNSVpnService.DNS_START_STOP_STATE_KEY, state);
    }

    /** Waits up to ten seconds for the worker thread to bring about the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and returns when the condition holds or the deadline passes, without
        // failing, so callers assert the condition again afterwards.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    /** Starts the service and waits until its worker has protected the tunnel's socket. */
    public static ServiceController<DNSVpnService> startTunnel(Intent intent) throws InterruptedException {
        // Runs create and then startCommand with flags 0 and start ID 1, the order the system uses
        // for a first start.
        ServiceController<DNSVpnService> controller = Robolectric.buildService(DNSVpnService.class, intent).create().startCommand(0, 1);
        ShadowTunnelVpnService vpn = Shadow.extract(controller.get());
        // A protected socket is the sign that the worker thread is up and running.
        await(() -> !vpn.getProtectedSockets().isEmpty());
        return controller;
    }

    public static ShadowVpnServiceBuilder builderOf(DNSVpnService service) {
        // Reads the service's private field named builder by reflection and returns the shadow
        // behind it.
        return Shadow.extract(ReflectionHelpers.getField(service, "builder"));
    }

    private static void assertWorkerEnds(DNSVpnService service, DatagramSocket socket) throws InterruptedException {
        // A stop is seen only through its effects: the socket is closed and the tunnel descriptor
        // is no longer valid.
        await(socket::isClosed);
        assertTrue(socket.isClosed());
        assertFalse(builderOf(service).getTunnel().getFileDescriptor().valid());
    }

    @Test
    public void startHoldsTheOpenDnsTunnelUntilStopped() throws Exception {
        // Captured before the start, so the test can prove that starting the service keeps the
        // default uncaught exception handler in place.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        DNSVpnService service = startTunnel(command(DNSVpnService.DNS_START_SERVICE)).get();
        assertSame("the app's crash handler stays", appHandler, Thread.getDefaultUncaughtExceptionHandler());
        ShadowVpnServiceBuilder builder = builderOf(service);
        assertEquals("DNSVpnService", builder.getSession());
        assertEquals("192.168.0.1/24", builder.getAddress());
        assertEquals(Arrays.asList("208.67.222.222", "208.67.220.220"), builder.getDnsServers());
        DatagramSocket socket = ((ShadowTunnelVpnService) Shadow.extract(service)).getProtectedSockets().get(0);
        assertEquals(new InetSocketAddress("127.0.0.1", 8087), socket.getRemoteSocketAddress());

        // Gives the worker 300 ms in which it could end on its own. The tunnel and socket must
        // still be open afterwards, and the service must not have stopped itself.
        Thread.sleep(300);
        assertTrue(builder.getTunnel().getFileDescriptor().valid());
        assertFalse(socket.isClosed());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Start ID 2 follows the 1 used by startTunnel.
        service.onStartCommand(command(DNSVpnService.DNS_STOP_SERVICE), 0, 2);
        assertWorkerEnds(service, socket);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anIntentWithoutTheExtraStartsAndANullIntentStops() throws Exception {
        DNSVpnService service = startTunnel(new Intent()).get();
        DatagramSocket socket = ((ShadowTunnelVpnService) Shadow.extract(service)).getProtectedSockets().get(0);
        assertTrue(builderOf(service).getTunnel().getFileDescriptor().valid());

        service.onStartCommand(null, 0, 2);
        assertWorkerEnds(service, socket);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
