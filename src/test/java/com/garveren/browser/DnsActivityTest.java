/*
 * Drives DnsActivity under Robolectric and checks the start and stop calls it sends to
 * DNSVpnService. Each test sets what VpnService.prepare reports through ShadowVpnService, launches
 * the activity, runs a second of looper time, then pops the queued service intents in order.
 */
package com.garveren.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garveren.browser.service.DNSVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DnsActivityTest {

    /**
     * The shadow application queues every startService and stopService call, so each getNext call
     * pops the oldest one, or null when none is left.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private static DnsActivity launchAndWaitOneSecond() {
        DnsActivity activity = Robolectric.buildActivity(DnsActivity.class).setup().get();
        // Moves the paused main looper's clock forward one second, so work the activity posted
        // with a delay of up to a second runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Fails unless the intent targets DNSVpnService, then gives its start/stop extra, or -1 when
     * the intent lacks it.
     */
    private static int stateOf(Intent intent) {
        assertEquals(DNSVpnService.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra(DNSVpnService.DNS_START_STOP_STATE_KEY, -1);
    }

    @Test
    public void consentIsAskedForAndOnlyAGrantStartsTheService() {
        Intent consent = new Intent("android.net.vpn.action.CONSENT");
        // A non-null prepare result means consent is still needed, so the activity must launch
        // this intent for a result, with request code 0, instead of starting the service.
        ShadowVpnService.setPrepareResult(consent);
        ShadowActivity activity = shadowOf(launchAndWaitOneSecond());

        ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
        assertEquals(consent, asked.intent);
        assertEquals(0, asked.requestCode);
        assertNull(app.getNextStartedService());

        activity.receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(app.getNextStartedService());

        // Consent now counts as given, so the OK reply must lead to a start intent carrying
        // DNS_START_SERVICE.
        ShadowVpnService.setPrepareResult(null);
        activity.receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(DNSVpnService.DNS_START_SERVICE, stateOf(app.getNextStartedService()));
    }

    @Test
    public void aRunningServiceIsStoppedBeforeTheNewStart() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), DNSVpnService.class);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Makes the activity manager list DNSVpnService as already running, which is what leads to
        // the stop-then-start order below.
        shadowOf(am).setServices(Collections.singletonList(running));
        ShadowVpnService.setPrepareResult(null);
        launchAndWaitOneSecond();

        // Expected order: a stop command, then a stopService call, then a new start command, and
        // nothing after it.
        assertEquals(DNSVpnService.DNS_STOP_SERVICE, stateOf(app.getNextStartedService()));
        assertEquals(DNSVpnService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(DNSVpnService.DNS_START_SERVICE, stateOf(app.getNextStartedService()));
        assertNull(app.getNextStartedService());
    }
}
