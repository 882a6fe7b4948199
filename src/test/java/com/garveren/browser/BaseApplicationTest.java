/*
 * Checks under Robolectric that the manifest's application class is BaseApplication and that, by
 * the time a test runs, Bugly is set up with a 5000 init delay, automatic upgrade checks, no
 * automatic download on Wi-Fi, and the expected app ID and channel.
 */
package com.garveren.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void startSetsUpBuglyWithUpgradeChecksAndTheManifestChannel() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        assertEquals(5000, Beta.initDelay);
        assertTrue(Beta.autoCheckUpgrade);
        assertFalse(Beta.autoDownloadOnWifi);
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        assertEquals("FirefoxMarket", Bugly.getAppChannel());
    }
}
