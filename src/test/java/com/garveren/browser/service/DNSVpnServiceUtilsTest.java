/*
 * Checks that getAppMetaData returns the manifest's meta-data string for a known key, and null
 * both for an empty key and for a key the manifest does not declare.
 */
package com.garveren.browser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DNSVpnServiceUtilsTest {

    @Test
    public void getAppMetaDataReadsTheManifestChannel() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("FirefoxMarket", DNSVpnServiceUtils.getAppMetaData(context, "BUGLY_APP_CHANNEL"));
        // An empty key gives null rather than an exception.
        assertNull(DNSVpnServiceUtils.getAppMetaData(context, ""));
        assertNull(DNSVpnServiceUtils.getAppMetaData(context, "NO_SUCH_KEY"));
    }
}
