/*
 * Finds the launcher activity through the package manager instead of naming it, so the manifest
 * decides what starts. The test then passes the activity's queued service intent to
 * DNSVpnServiceTest.startTunnel and reads the shadowed builder to confirm that a tunnel was set
 * up.
 */
package com.garveren.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garveren.browser.service.DNSVpnService;
import com.garveren.browser.service.DNSVpnServiceTest;
import com.garveren.browser.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

/**
 * The app's start, with Robolectric as the phone: the manifest's launcher activity is launched with VPN
 * consent already given, and the service start that it sends is delivered to the service.
 * README: mvn -B test -Dtest=LaunchTest
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void theLauncherActivityBringsUpTheDnsVpn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null prepare result tells the activity that consent is already given, so it starts the
        // service without asking.
        ShadowVpnService.setPrepareResult(null);
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Launched " + activity.getClass().getName());
        assertTrue(activity instanceof DnsActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Takes the one start intent the activity queued; if the activity queued none, the intent
        // is null.
        ServiceController<DNSVpnService> controller = DNSVpnServiceTest.startTunnel(shadowOf(app).getNextStartedService());
        ShadowVpnServiceBuilder vpn = DNSVpnServiceTest.builderOf(controller.get());
        System.out.println("DNS VPN up: session " + vpn.getSession() + ", address " + vpn.getAddress() + ", DNS servers " + vpn.getDnsServers());
        assertEquals("DNSVpnService", vpn.getSession());
        // The descriptor must still be valid, which shows that the service kept the tunnel open
        // after establishing it.
        assertTrue(vpn.getTunnel().getFileDescriptor().valid());
        controller.destroy();
    }
}
